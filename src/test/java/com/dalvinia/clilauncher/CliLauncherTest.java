/*
 * Runs CliLauncher in a separate JVM against a copy of target/plugins and checks what it hands the
 * dispatcher, how it picks among util folders, how cli-system.properties changes logging and what
 * exit value it gives when plugins are missing. Each test first builds its working folder with
 * copyPlugins, then edits that folder and calls launch, which returns the exit value, stdout and
 * stderr. Stderr is given as the failure message, so a failed assertion shows the launcher's log.
 * The last test checks CliLauncher.Version directly, in this JVM.
 */
package com.dalvinia.clilauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the launcher as its users do: a child JVM in a working folder that holds a copy of the
 * build's target/plugins.
 */
class CliLauncherTest {

    /**
     * Name of the util folder as built in target/plugins; tests rename it or look for it in the
     * dispatcher's log line.
     */
    private static final String UTIL_FOLDER = "com.dalvinia.util_5.0.1";

    @TempDir
    Path dir;

    private static class Result {
        int exit;
        String out;
        String err;
    }

    private Result launch(String... args) throws Exception {
        // Uses the running JVM's own java binary with only target/classes on the class path, so no
        // plugin jar is on the class path the test gives the child.
        List<String> command = new ArrayList<String>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", new File("target/classes").getAbsolutePath(),
                "com.dalvinia.clilauncher.CliLauncher"));
        command.addAll(Arrays.asList(args));
        // Output goes to files outside the working folder, so it cannot be taken for a plugin.
        File out = File.createTempFile("launcher", ".out");
        File err = File.createTempFile("launcher", ".err");
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectOutput(out).redirectError(err).start();
        Result result = new Result();
        result.exit = process.waitFor();
        result.out = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        result.err = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        out.delete();
        err.delete();
        return result;
    }

    private Path copyPlugins() throws IOException {
        Path source = Paths.get("target/plugins");
        Path plugins = dir.resolve("plugins");
        try (Stream<Path> paths = Files.walk(source)) {
            // Files.walk lists a folder before its contents, and copying a folder creates an empty
            // one, so each parent exists before its files are copied; the source itself
            // relativizes to an empty path, which creates plugins.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, plugins.resolve(source.relativize(p).toString()));
            }
        }
        return plugins;
    }

    @Test
    void startPassesArgumentsAndReturnsDispatcherExitValue() throws Exception {
        Path plugins = copyPlugins();

        Result r = launch("status", "two words");
        assertEquals(0, r.exit, r.err);
        // \R splits on either line ending and split drops the trailing empty string, so each
        // argument must come out as exactly one line with its space kept.
        assertEquals(Arrays.asList("status", "two words"), Arrays.asList(r.out.split("\\R")));
        assertTrue(r.err.contains("5.0-1"), r.err);
        assertTrue(r.err.contains(UTIL_FOLDER), r.err);

        // With no arguments the stub dispatcher returns 1, which the launcher must pass on as its
        // exit value.
        assertEquals(1, launch().exit);

        // Empty folders with the common-minimal prefix, some listed after the jar, leave the jar in use.
        for (int i = 0; i < 10; i++) {
            Files.createDirectory(plugins.resolve("com.dalvinia.common-minimal_" + i + ".0"));
        }
        r = launch("status");
        assertEquals(0, r.exit, r.err);
    }

    @Test
    void newestUtilFolderIsPickedByBuildNumber() throws Exception {
        Path plugins = copyPlugins();
        // "5.0.9" sorts after "5.0.10" as text; only build 10 holds the dispatcher.
        Files.move(plugins.resolve(UTIL_FOLDER), plugins.resolve("com.dalvinia.util_5.0.10"));
        Files.createDirectory(plugins.resolve("com.dalvinia.util_5.0.9"));

        Result r = launch("status");
        assertEquals(0, r.exit, r.err);
        assertTrue(r.err.contains("com.dalvinia.util_5.0.10"), r.err);
    }

    @Test
    void cliSystemPropertiesReplaceLoggingDefaults() throws Exception {
        copyPlugins();

        Result r = launch("status");
        // Without cli-system.properties, each log line starts with a timestamp and carries an
        // [INFO] level.
        assertTrue(r.err.matches("(?s)\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3} .*\\[INFO\\].*"), r.err);

        // This file in the working folder switches logging to SimpleLog at warn, so the
        // dispatcher's info line disappears while stdout still holds the argument.
        Files.write(dir.resolve("cli-system.properties"), Arrays.asList(
                "org.apache.commons.logging.Log=org.apache.commons.logging.impl.SimpleLog",
                "org.apache.commons.logging.simplelog.defaultlog=warn"));
        r = launch("status");
        assertFalse(r.err.contains("[INFO]"), r.err);
        assertEquals("status", r.out.trim());
    }

    @Test
    void missingPluginsExitWithMinusTwo() throws Exception {
        // An exit value of -2 reads as 254 where only the low eight bits are kept; at this point
        // there is no plugins folder at all.
        assertEquals(254, launch("status").exit);

        Path plugins = copyPlugins();
        try (Stream<Path> paths = Files.list(plugins)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                if (p.getFileName().toString().startsWith("org.freemarker.freemarker_")) {
                    Files.delete(p);
                }
            }
        }
        Result r = launch("status");
        assertEquals(254, r.exit);
        assertTrue(r.err.contains("Warning: couldn't find: org.freemarker.freemarker_*.jar"), r.err);
    }

    @Test
    void versionOrdersNumericallyThenByType() {
        assertTrue(new CliLauncher.Version("1.10").compareTo(new CliLauncher.Version("1.9")) > 0);
        assertTrue(new CliLauncher.Version("1.2.1").compareTo(new CliLauncher.Version("1.2")) > 0);
        assertTrue(new CliLauncher.Version("1.2").compareTo(new CliLauncher.Version("1.2.1")) < 0);
        assertTrue(new CliLauncher.Version("1.2").compareTo(new CliLauncher.Version("1.beta")) < 0);
        // Leading zeros and empty parts do not count, and equal versions must hash alike.
        assertEquals(new CliLauncher.Version("1.01"), new CliLauncher.Version("1.1"));
        assertEquals(new CliLauncher.Version("1.01").hashCode(), new CliLauncher.Version("1.1").hashCode());
        assertEquals(new CliLauncher.Version("1.2"), new CliLauncher.Version("1..2"));
    }
}
