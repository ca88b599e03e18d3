/*
 * Classifies the host as Windows when os.name contains "win" in any case, and as Other otherwise,
 * including when os.name is unset.
 */
package app.lanritia.launcher.util;

import java.util.Locale;

public class OsChecker {

    public enum OSType {
        Windows, Other
    }

    public static OSType getOperatingSystemType() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

        return osName.contains("win") ? OSType.Windows : OSType.Other;
    }
}
