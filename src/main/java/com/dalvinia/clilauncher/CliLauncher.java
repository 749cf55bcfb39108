/*
 * Starts a command-line tool by building a class path from versioned plugin folders and jars under
 * the working directory's "plugins" folder, then running a dispatcher class through reflection.
 * main first applies system properties, either from an optional properties file or as logging
 * defaults. getPluginFolders then picks the highest-build utility folder and its matching Windows
 * API folder, getPluginURLs turns those into class path URLs, and getNewestFileWithPrefix adds the
 * newest version of each fixed library. getPluginFolders and getPluginURLs fill the static
 * wpiutils_path and library_path, which the dispatcher call and the custom loader's findLibrary
 * read later, so those scans must run first. Version orders dotted version strings element by
 * element.
 */
package com.dalvinia.clilauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.StringTokenizer;

public class CliLauncher {

    /**
     * Set once by the static initializer from the JVM architecture; names the Windows API plugin
     * folder that sits beside the chosen utility folder.
     */
    public static String WINAPI_IDENTIFIER_PREFIX;

    /**
     * Prefix of the utility plugin folders, and of the jars inside them that join the class path.
     */
    public final static String PLUGIN_IDENTIFIER_PREFIX = "com.dalvinia.util_";

    /**
     * Handed to the dispatcher as the launcher's version.
     */
    public final static String CLI_LAUNCHER_VERSION_STRING = "5.0-1";

    /**
     * Last plugin folder found to hold a .dll file; findLibrary resolves native libraries only
     * here. It stays null until getPluginURLs sets it.
     */
    public static File library_path = null;

    /**
     * Utility folder with the highest build, set by getPluginFolders and passed to the dispatcher.
     */
    public static File wpiutils_path = null;

    static {
        // This is a substring test on os.arch: "amd64" selects the x64 prefix and "x86" selects
        // the 32-bit one.
        if(System.getProperty("os.arch").contains("64")) {
            WINAPI_IDENTIFIER_PREFIX = "com.dalvinia.util.winx64_";
        } else {
            WINAPI_IDENTIFIER_PREFIX = "com.dalvinia.util.win32_";
        }
    }

    public static void main(String[] args) {

        ClassLoader sysClassLoader = CliLauncher.class.getClassLoader();

        // Runs before any plugin class is loaded, so libraries loaded later read the properties
        // already set.
        loadCliSystemProperties();

        // Kept only if the dispatcher call returns; any exception also exits with -2.
        int exit_value = -2;

        try {

            File pluginsFolder = new File(System.getProperty("user.dir"), "plugins");
            // Plugin folder URLs are added first, and URLClassLoader searches its URLs in order,
            // so their classes come before the shared libraries added below.
            Collection<URL> urls = getPluginURLs(getPluginFolders(pluginsFolder));

            // Load minimal common
            urls.add(getNewestFileWithPrefix(pluginsFolder, "com.dalvinia.common-minimal_", ".jar").toURL());

            // Load freemarker
            urls.add(getNewestFileWithPrefix(pluginsFolder, "org.freemarker.freemarker_", ".jar").toURL());

            // Load all httpcomponents jars
            urls.addAll(getAllJarFilesIn(getNewestFileWithPrefix(pluginsFolder, "org.apache.httpcomponents.httpclient_", "")));

            // Load commons.codec
            urls.add(getNewestFileWithPrefix(pluginsFolder, "org.apache.commons.codec_", ".jar").toURL());

            // Pax-Logging
            urls.add(getNewestFileWithPrefix(pluginsFolder, "org.ops4j.pax.logging.pax-logging-api_", ".jar").toURL());
            urls.add(getNewestFileWithPrefix(pluginsFolder, "org.ops4j.pax.logging.pax-logging-service_", ".jar").toURL());

            // The parent is the launcher's own loader, so standard parent-first delegation looks
            // there before searching these URLs.
            URLClassLoader ucl = new URLClassLoader(urls.toArray(new URL[0]), sysClassLoader) {
                @Override
                protected String findLibrary(String name) {
                    try {
                        // Maps a name such as "foo" to "foo.dll" in library_path. Returning null,
                        // when the file is missing or its path can't be resolved, leaves the JVM
                        // to its default library search.
                        File dllpath = new File(library_path, name+".dll");
                        if(!dllpath.exists()) {
                            return null;
                        }
                        return dllpath.getCanonicalPath();
                    } catch (IOException e) {
                        return null;
                    }
                }
            };

            // Loaded by name through the new loader so the dispatcher and its dependencies resolve
            // against the plugin URLs.
            Class<?> CLIDispatcherClass = ucl.loadClass("com.dalvinia.commandline.CLIDispatcher");
            Object cd = CLIDispatcherClass.newInstance();
            // The dispatcher must expose a public mainViaCliLauncher(String[], String, File) that
            // returns an int; the Integer cast unboxes it into the exit code.
            Method mf = CLIDispatcherClass.getMethod("mainViaCliLauncher", String[].class, String.class, File.class);
            // args is wrapped in an Object array so it reaches the method as one String[]
            // argument.
            exit_value = (Integer) mf.invoke(cd, new Object[] { args, CLI_LAUNCHER_VERSION_STRING, wpiutils_path });

        } catch (Exception x) {
            x.printStackTrace();
            System.exit(-2);
        }

        System.exit(exit_value);
    }

    private static void loadCliSystemProperties() {

        // Resolved against the working directory.
        File property_file = new File("cli-system.properties");

        // When the file exists, the logging defaults in the else branch are skipped entirely; only
        // the properties the file lists are set.
        if(property_file.exists()) {

            Properties p = new Properties();

            FileInputStream in = null;

            // A read error leaves p with whatever was loaded before the failure, and those entries
            // are still applied below.
            try {
                in = new FileInputStream(property_file);
                p.load(in);
            } catch (IOException e) {
                // do nothing
            } finally {
                try {
                    if(in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    // we can't really do anything here
                }
            }

            // Each key becomes a JVM-wide system property, overwriting any value given on the
            // command line with -D.
            for(String property_name : p.stringPropertyNames()) {
                System.setProperty(property_name, p.getProperty(property_name));
            }

        } else {
            // Use SimpleLog and suppress "httpclient.wire" and http header output
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
            // Timestamps are turned on, and the wire and header loggers are raised to ERROR so
            // request and response traffic is not printed.
            System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
            System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "ERROR");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "ERROR");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers", "ERROR");
        }


    }

    private static Collection<File> getPluginFolders(File pluginsFolder) {

        if(pluginsFolder == null){
            return new ArrayList<File>();
        }

        Collection<File> pluginFolders = null;

        // Tracks the highest build seen; any parsed build of zero or more replaces the initial -1.
        int bestBuild = -1;

        // listFiles order is unspecified, and the test below is strictly greater, so among folders
        // with equal builds the first one listed is kept.
        for (File f : pluginsFolder.listFiles()) {
            String fileName = f.getName();
            if (f.isDirectory() && fileName.startsWith(PLUGIN_IDENTIFIER_PREFIX)) {

                String suffix = fileName.substring(PLUGIN_IDENTIFIER_PREFIX.length());
                int lastDot = fileName.lastIndexOf('.');
                // The build is the text after the last dot. For
                // "com.dalvinia.util_5.0.123" the build is 123 and the suffix is
                // "5.0.123". A non-numeric tail throws NumberFormatException.
                int build = Integer.parseInt(fileName.substring(lastDot + 1)); // Find the build number
                if (build > bestBuild) {
                    bestBuild = build;

                    // Each better build discards the earlier list, so the list ends with the
                    // chosen folder and its Windows API sibling, whose existence is not checked
                    // here.
                    pluginFolders = new ArrayList<File>();
                    pluginFolders.add(f);

                    wpiutils_path = f;

                    // The Windows API folder must share the same suffix, e.g.
                    // "com.dalvinia.util.winx64_5.0.123".
                    pluginFolders.add(new File(f.getParent(), WINAPI_IDENTIFIER_PREFIX + suffix));
                }
            }
        }

        return pluginFolders;
    }

    private static Collection<URL> getAllJarFilesIn(File dirFile) throws MalformedURLException {

        Collection<URL> jars = new ArrayList<URL>();
        Queue<File> queue = new LinkedList<File>();

        // The walk is breadth-first from dirFile itself. Plain files have a null listFiles and add
        // no children, so every .jar at any depth is collected, including the root if its own name
        // ends in .jar.
        queue.add(dirFile);

        while(queue.size() > 0) {

            File file = queue.poll();

            if(file.getName().endsWith(".jar")) {
                jars.add(file.toURL());
            }

            File[] children = file.listFiles();

            if(children != null) {
                queue.addAll(Arrays.asList(children));
            }

        }

        return jars;
    }

    private static Collection<URL> getPluginURLs(Collection<File> pluginsFolders) throws MalformedURLException {

        ArrayList<URL> urls = new ArrayList<URL>();

        for (File folder : pluginsFolders) {

            // The classes and lib directories join as directory URLs, so loose class files and
            // resources in them can be found.
            File classes = new File(folder, "classes");
            if (classes.exists()) {
                urls.add(classes.toURL());
            }

            File pLib = new File(folder, "lib");
            if (pLib.exists()) {
                urls.add(pLib.toURL());
            }

            File[] folderFiles = folder.listFiles();
            if (folderFiles != null) {
                for (File f : folderFiles) {
                    String fName = f.getName();
                    // Only jars carrying the utility prefix are taken from the folder's top level;
                    // other jars there are ignored.
                    if (fName.startsWith(PLUGIN_IDENTIFIER_PREFIX) && fName.endsWith(".jar")) {
                        urls.add(f.toURL());
                    }
                }
            }

            // Search for c-lib .dlls in plugin path...
            File[] dllCandidates = folder.listFiles();
            if (dllCandidates != null) {
                for(File f: dllCandidates) {
                    if(f.getName().endsWith(".dll")) {
                        // The break adds the folder once however many .dll files it holds; since
                        // folders are visited in order, library_path ends as the last folder with
                        // a .dll.
                        urls.add(folder.toURL());
                        library_path = folder;
                        break;
                    }
                }
            }

            {
                // Jars directly in lib are added one by one, because the lib directory URL added
                // earlier exposes only loose files, not jar contents.
                File folderLib = new File(folder, "lib");
                File[] libFiles = folderLib.listFiles();
                if (libFiles != null) {
                    for(File f : libFiles) {
                        if(f.getName().endsWith(".jar")) {
                            urls.add(f.toURL());
                        }
                    }
                }
            }

            {

                // Selenium jars sit one level deeper and are added the same way; a missing folder
                // yields null and adds nothing.
                File webDriverPlugins = new File(folder, "lib/selenium");
                File[] seleniumFiles = webDriverPlugins.listFiles();
                if (seleniumFiles != null) {
                    for (File f : seleniumFiles) {
                        if (f.getName().endsWith(".jar")) {
                            urls.add(f.toURL());
                        }
                    }
                }

            }

        }

        return urls;
    }

    /**
     * Returns the entry under parentPath named prefix + version + extension that has the greatest
     * Version, also searching prefixed subdirectories. If none matches, it prints a warning and
     * returns null.
     */
    private static File getNewestFileWithPrefix(File parentPath, String prefix, String extension) {

        File mostRecentFile = null;
        Version version = null;

        File[] listOfFiles = parentPath.listFiles();

        if (listOfFiles != null) {
            for (File f : listOfFiles) {
                if (f.getName().endsWith(extension) && f.getName().startsWith(prefix)) {
                    // For example, prefix "org.freemarker.freemarker_" with ".jar" turns
                    // "org.freemarker.freemarker_2.3.20.jar" into "2.3.20". With an empty
                    // extension this branch also matches directories, so the nested search below
                    // is reached only when an extension is given.
                    String versionString = f.getName().substring(prefix.length(), f.getName().length() - extension.length());
                    Version verCmp = new Version(versionString);

                    if (version == null || verCmp.compareTo(version) > 0) {
                        version = verCmp;
                        mostRecentFile = f;
                    }
                } else if (f.getName().startsWith(prefix) && f.isDirectory()) {
                    // A file found inside the directory counts only when it is newer than the
                    // best one so far.
                    File nestedFile = getNewestFileWithPrefix(f, prefix, extension);
                    if (nestedFile != null) {
                        // The nested result carries the same prefix and extension, so its version
                        // is cut out the same way.
                        Version verCmp = new Version(nestedFile.getName().substring(prefix.length(), nestedFile.getName().length() - extension.length()));
                        if (version == null || verCmp.compareTo(version) > 0) {
                            version = verCmp;
                            mostRecentFile = nestedFile;
                        }
                    }
                }
            }
        }

        if (mostRecentFile == null) {
            System.err.println("Warning: couldn't find: " + prefix + "*" + extension + " in " + parentPath.toString());
        }

        return mostRecentFile;
    }

    public static class Version implements Comparable<Version> {
        /**
         * Version parts, most significant first: an Integer for each all-digit token and a String
         * otherwise.
         */
        private final Comparable[] _elements;

        @SuppressWarnings({"unchecked"})
        public Version(String version) {

            // StringTokenizer drops empty tokens, so "5..0" gives two elements.
            StringTokenizer tokenizer = new StringTokenizer(version, ".");

            List<Comparable> elements = new ArrayList<Comparable>();
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();

                try {
                    // An all-digit token too large for int still makes Integer.valueOf throw, and
                    // the catch keeps it as a String.
                    if (tryIntParse(token)) {
                        elements.add(Integer.valueOf(token));
                    } else
                        elements.add(token);
                } catch (NumberFormatException e) {
                    elements.add(token);
                }
            }

            _elements = elements.toArray(new Comparable[elements.size()]);
        }

        /**
         * True only when s is non-empty and every character is a digit, checked from the last
         * character back to the first.
         */
        private static boolean tryIntParse(String s) {
            int len = s.length();
            if (len <= 0)
                return false;
            for (;;) {
                len--;
                if (Character.isDigit(s.charAt(len)) == false)
                    return false;
                if (len <= 0)
                    return true;
            }
        }

        @Override
        @SuppressWarnings({"unchecked"})
        public int compareTo(Version o) {
            // Quick case for comparing an instance with itself.
            if (this == o)
                return 0;

            // For each element in this version starting with the most
            // significant element.
            for (int i = 0; i < _elements.length; ++i) {
                // We have more elements in our version.
                if (i >= o._elements.length)
                    return 1;

                try {
                    // Integers compare numerically, so "5.0.10" beats "5.0.9" at index 2 (10 > 9),
                    // where a plain string comparison would not.
                    int result = _elements[i].compareTo(o._elements[i]);

                    if (result == 0)
                        // The elements are equivalent - test the next element.
                        continue;

                    return result;
                } catch (ClassCastException e) {
                    // Elements are of different types, compare the type names.

                    String source = _elements[i].getClass().getName();
                    String target = o._elements[i].getClass().getName();

                    // Integer against String compares "java.lang.Integer" with "java.lang.String",
                    // so a numeric part sorts below a text part at the same position; for example,
                    // "1.0" is less than "1.beta".
                    int result = source.compareTo(target);

                    // The types cannot be the same (this would imply the arg is
                    // of type
                    // Comparable<> with two different type parameters for
                    // T!)
                    assert (result != 0);

                    return result;
                }
            }

            // If after walking through all our parts, we are the same then the
            // number
            // of elements in the other version must also be the same.
            //
            // Otherwise, the other version has a greater number of
            // elements
            // and so this version is 'less'.

            return _elements.length - o._elements.length;
        }

        @Override
        public boolean equals(Object o) {
            // Elements compare with their types, so Integer 10 and String "10" differ, while "05"
            // and "5" are equal because both parse to 5.
            return o instanceof Version && Arrays.equals(_elements, ((Version) o)._elements);
        }

        @Override
        public int hashCode() {
            // Built from the same element array as equals, so equal versions hash alike.
            return Version.class.hashCode() ^ Arrays.hashCode(_elements);
        }

        @Override
        public String toString() {
            // The dotted form is rebuilt from the parsed elements, so leading zeros and empty
            // tokens are lost: "05..1" prints "5.1".
            if (_elements.length == 0)
                return "";

            StringBuilder sb = new StringBuilder();
            sb.append(_elements[0]);

            for (int i = 1; i < _elements.length; ++i) {
                sb.append('.');
                sb.append(_elements[i]);
            }

            return sb.toString();
        }
    }
}
