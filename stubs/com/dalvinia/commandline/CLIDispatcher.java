/*
 * Stand-in for the product's command-line dispatcher, which this repository does not hold. It has
 * only what CliLauncher calls: it logs what the launcher handed it, echoes the arguments and returns
 * the exit value.
 */
package com.dalvinia.commandline;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CLIDispatcher {

    private static final Log log = LogFactory.getLog(CLIDispatcher.class);

    public Integer mainViaCliLauncher(String[] args, String launcherVersion, File utilsFolder) {

        log.info("Started by CLI launcher " + launcherVersion + " with utils folder " + utilsFolder);

        if (args.length == 0) {
            System.err.println("Usage: cli-launcher COMMAND [ARGUMENT...]");
            return 1;
        }

        for (String arg : args) {
            System.out.println(arg);
        }

        return 0;
    }
}
