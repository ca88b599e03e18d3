/*
 * Starts the JavaFX application, configures the single window, builds one shared instance of each
 * service and hands control to Launcher. Launcher then decides whether to show the installer,
 * upgrade or run the installed client. The services are created in dependency order, so
 * MetadataManager exists before Installer and Launcher receive it.
 */
package app.lanritia.launcher;

import app.lanritia.launcher.installer.Downloader;
import app.lanritia.launcher.installer.Installer;
import app.lanritia.launcher.installer.Launcher;
import app.lanritia.launcher.installer.MetadataManager;
import app.lanritia.launcher.service.OSInteractor;
import app.lanritia.launcher.util.ConfigService;

import atlantafx.base.theme.PrimerLight;

import java.util.Locale;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MainApp extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Keeps the JavaFX runtime alive when no window is open, because on the run and upgrade
        // paths the stage is never shown and the process ends through System.exit instead.
        Platform.setImplicitExit(false);

        primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/icon.png")));

        primaryStage.initStyle(StageStyle.DECORATED);
        primaryStage.setTitle("Lanritia");
        primaryStage.setResizable(false);
        primaryStage.setIconified(false);
        // Closing the window ends the whole JVM; InstallerController replaces this handler once
        // installation starts.
        primaryStage.setOnCloseRequest(event->{System.exit(0); });
        Application.setUserAgentStylesheet(new PrimerLight().getUserAgentStylesheet());

        ConfigService configService = new ConfigService();
        Downloader downloader = new Downloader();
        OSInteractor osInteractor = new OSInteractor();

        MetadataManager metadataManager = new MetadataManager(downloader, configService);

        Installer installer = new Installer(primaryStage, configService, downloader, osInteractor, metadataManager);

        Launcher launcher = new Launcher(configService, installer, osInteractor, metadataManager);

        launcher.launch(0);
    }


    public static void main(String[] args) {
        try {
            Locale.setDefault(Locale.ENGLISH);

            launch(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
