/*
 * Reads artifact lists from the remote host and from the metadata.csv files in the current and
 * latest folders, and reports which remote entries differ from latest. Each list is parsed from
 * lines of the form name;revision;url.
 */
package app.lanritia.launcher.installer;

import app.lanritia.launcher.util.ConfigService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MetadataManager {

    private Downloader downloader;
    private ConfigService configService;

    public MetadataManager(Downloader downloader, ConfigService configService) {

        this.downloader = downloader;
        this.configService = configService;
    }

    public List<Metadata> getRemoteMetadata() {
        try {
            return getMetadataFromString(downloader.downloadContent(configService.getRemoteHost() + "/metadata.csv"));
        } catch (Exception e) {
            throw new RuntimeException("The remote metadata was not loaded", e);
        }
    }

    public List<Metadata> getCurrentMetadata() {
        try {
            Path metadataPath = this.configService.getCurrentFolder().resolve("metadata.csv");

            if (Files.exists(metadataPath))
                return getMetadataFromString(Files.readString(metadataPath));
            else return Collections.emptyList();
        } catch (Exception e) {
            throw new RuntimeException("The current metadata was not loaded", e);
        }
    }

    public List<Metadata> getLatestMetadata() {
        try {
            Path metadataPath = this.configService.getLatestFolder().resolve("metadata.csv");

            if (Files.exists(metadataPath))
                return getMetadataFromString(Files.readString(metadataPath));
            else return Collections.emptyList();
        } catch (Exception e) {
            throw new RuntimeException("The latest metadata was not loaded", e);
        }
    }

    public List<Metadata> getMetadataToBeUpdated() {
        try {
            List<Metadata> remoteMetadata = getRemoteMetadata();
            List<Metadata> latestMetadata = getLatestMetadata();

            // Record equality compares all three fields, so core.zip;2;/core.zip is kept when
            // latest holds core.zip;1;/core.zip, and a new file absent from latest is kept as
            // well.
            return remoteMetadata.stream()
                    .filter(file -> !latestMetadata.contains(file))
                    .toList();
        } catch (Exception e) {
            // Without the remote metadata (no network) there is nothing to update, and the installed client still runs
            return Collections.emptyList();
        }
    }

    public List<Metadata> getMetadataFromString(String metadataString) {
        List<Metadata> metadata = new ArrayList<>();

        try {
            // Splitting drops trailing empty strings, so a final newline adds no entry. A line
            // with fewer than three fields fails with an index error, and extra fields are
            // ignored.
            String[] metadataLine = metadataString.split("\n");

            for (String text : metadataLine) {

                String[] metadataComponents = text.split(";");

                metadata.add(new Metadata(metadataComponents[0], metadataComponents[1], metadataComponents[2]));
            }
            return metadata;
        } catch (Exception e) {
            // A null string, which downloadContent returns for a non-200 response, also ends here,
            // so callers see a RuntimeException rather than null.
            throw new RuntimeException("The metadata was not parsed", e);
        }
    }
}
