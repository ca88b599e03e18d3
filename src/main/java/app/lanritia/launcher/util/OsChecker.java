package app.lanritia.launcher.util;

import java.util.Locale;

public class OsChecker {

    public enum OSType {
        Windows, MacOS, Linux, Other
    }

    public static OSType getOperatingSystemType() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

        if (osName.contains("win"))
            return OSType.Windows;
        else if (osName.contains("mac") || osName.contains("darwin"))
            return OSType.MacOS;
        else if (osName.contains("nux"))
            return OSType.Linux;
        else return OSType.Other;
    }
}
