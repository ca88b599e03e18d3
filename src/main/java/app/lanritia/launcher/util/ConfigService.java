/*
 * Reads launcher settings from a bundled config.properties. Each value can be replaced by a JVM
 * system property, and the working folders are derived from a single app folder.
 */
package app.lanritia.launcher.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class ConfigService {

    private Properties properties = new Properties();

    public ConfigService() {
        try (InputStream inputStream = this.getClass().getResourceAsStream("/config.properties")) {
            // A missing resource is not an error: properties stays empty and every setting falls
            // back to a system property or a default.
            if (inputStream != null)
                properties.load(inputStream);
        } catch (IOException e) {
            // Only a read failure on a resource that exists stops construction.
            throw new RuntimeException("The configuration was not loaded", e);
        }
    }

    // A JVM system property of the same name takes precedence over config.properties
    private String getSetting(String name) {
        return System.getProperty(name, properties.getProperty(name));
    }

    public String getRemoteHost() {
        return getSetting("remoteHost");
    }

    public Path getAppFolder() {
        String appFolder = getSetting("appFolder");

        // An unset or blank appFolder falls back to the home folder, e.g. user.home /home/u gives
        // /home/u/.lanritia.
        if (appFolder == null || appFolder.isBlank())
            return Paths.get(System.getProperty("user.home"), ".lanritia");
        else return Paths.get(appFolder);
    }

    /**
     * These paths are rebuilt from getSetting on every call, so an appFolder system property set
     * after construction still moves all four folders.
     */
    public Path getCurrentFolder() {
        return getAppFolder().resolve("current");
    }

    public Path getLatestFolder() {
        return getAppFolder().resolve("latest");
    }

    public Path getTemporalFolder() {
        return getAppFolder().resolve("temporal");
    }

    public Path getUserSettingsFolder() {
        return getAppFolder().resolve("settings");
    }
}
