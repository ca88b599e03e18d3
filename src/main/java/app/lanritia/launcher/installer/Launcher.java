/*
 * Decides at startup whether to show the installer, copy latest into current, or run the client,
 * by comparing the metadata files kept in the latest and current folders. Each upgrade checks
 * again through a recursive call that carries a counter.
 */
package app.lanritia.launcher.installer;

import app.lanritia.launcher.service.OSInteractor;
import app.lanritia.launcher.util.ConfigService;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Launcher {

    private ConfigService configService;
    private MetadataManager metadataManager;
    private Installer installer;
    private OSInteractor osInteractor;

    public Launcher(ConfigService configService, Installer installer, OSInteractor osInteractor, MetadataManager metadataManager) {

        this.configService = configService;
        this.installer = installer;
        this.osInteractor = osInteractor;
        this.metadataManager = metadataManager;
    }

    public Action isUptoDate() {

        // Both lists empty means nothing was ever installed. A non-empty list of changed entries
        // with no archive among them is downloaded at once and reported as an upgrade. Otherwise,
        // equal lists, compared element by element in order, mean the client can run as it is.
        List<Metadata> latestMetadata = this.metadataManager.getLatestMetadata();
        List<Metadata> currentMetadata = this.metadataManager.getCurrentMetadata();

        if(latestMetadata.isEmpty() && currentMetadata.isEmpty())
            return Action.INSTALL;

        List<Metadata> metadataToBeUpdated = this.metadataManager.getMetadataToBeUpdated();
        if(!metadataToBeUpdated.isEmpty() && !metadataToBeUpdated.stream().anyMatch(metadata -> metadata.name().endsWith(".zip"))) {

            installer.update();

            return Action.UPGRADE;
        }

        if(latestMetadata.equals(currentMetadata))
            return Action.EXECUTE;
        else
            return Action.UPGRADE;

    }

    public void launch(int cont) {

        // After too many upgrade attempts, force a fresh update and quit
        if(cont == 5) {
            installer.forceUpdate();
            System.exit(1);
        }

        switch (isUptoDate()) {
            case INSTALL:
                installer.show();
                break;
            case UPGRADE:
                installer.upgrade();
                launch(cont + 1);
                break;
            case EXECUTE:
                installer.execute();
                // While the client starts, new artifacts are fetched into latest after five
                // seconds; the next launch then finds latest different from current and upgrades.
                CompletableFuture.runAsync(()->{
                    try { Thread.sleep(5000);} catch (Exception e) {}
                    installer.update();
                    System.exit(0);
                });
                break;
        }
    }

    private static enum Action {
        INSTALL, UPGRADE, EXECUTE
    }

}
