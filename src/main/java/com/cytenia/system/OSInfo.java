/*
 * Gathers the host name by running the hostname command, and the OS name together with the
 * distribution's display name from /etc/os-release; OS holds those two names side by side.
 */
package com.cytenia.system;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Facts about the machine shown in the compliance report.
 */
public final class OSInfo {

    private static final Logger logger = LogManager.getLogger();
    private static final String OS_RELEASE_FILE = "/etc/os-release";

    private OSInfo() {
    }

    public static String getHostname() {
        // A null from the command is passed on; otherwise the line break at the end of the output
        // is trimmed.
        String hostname = ProcessExecutor.runCommandToString("hostname");
        return hostname == null ? null : hostname.trim();
    }

    /**
     * The OS name (os.name, for example Linux) and the distribution's PRETTY_NAME.
     */
    public static OS getOs() {
        // The name comes from the JVM's os.name property; the platform name is read from the file
        // on each call.
        return new OS(System.getProperty("os.name"), readPrettyName());
    }

    private static String readPrettyName() {
        try {
            for (String line : Files.readAllLines(Paths.get(OS_RELEASE_FILE))) {
                if (line.startsWith("PRETTY_NAME=")) {
                    // 12 is the length of PRETTY_NAME=, and every double quote is removed, so
                    // PRETTY_NAME="Example OS 1" gives Example OS 1.
                    return line.substring(12).replace("\"", "").trim();
                }
            }
        } catch (IOException ex) {
            logger.log(Level.WARN, "", ex);
        }
        // An unreadable file, or one with no PRETTY_NAME line, gives an empty name rather than
        // null.
        return "";
    }

    public static class OS {

        private final String name;
        private final String platformName;

        public OS(String name, String platformName) {
            this.name = name;
            this.platformName = platformName;
        }

        public String getName() {
            return name;
        }

        public String getPlatformName() {
            return platformName;
        }
    }
}
