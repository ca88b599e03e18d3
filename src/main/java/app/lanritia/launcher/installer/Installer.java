/*
 * Installs and updates the client through three folders from ConfigService. Artifacts are
 * downloaded into the temporal folder, unpacked or copied into the latest folder, and latest is
 * then copied over the current folder, from which the run script starts. A full install runs this
 * chain once with the whole remote list, while update only refreshes latest with the changed
 * entries and leaves current alone until upgrade is called. On non-Windows systems executable bits
 * are restored after each copy.
 */
package app.lanritia.launcher.installer;

import app.lanritia.launcher.service.OSInteractor;
import app.lanritia.launcher.util.ConfigService;
import app.lanritia.launcher.util.OsChecker;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.stage.Stage;

public class Installer {

    private ConfigService configService;
    private Downloader downloader;
    private OSInteractor osInteractor;
    private MetadataManager metadataManager;
    private Stage stage;

    public Installer(Stage stage, ConfigService configService, Downloader downloader, OSInteractor osInteractor, MetadataManager metadataManager) {

        this.configService = configService;
        this.downloader = downloader;
        this.metadataManager = metadataManager;
        this.stage = stage;
        this.osInteractor = osInteractor;

    }

    public void show() {
        try {
            InstallerController controller = new InstallerController(this.stage, this);
            controller.showAndCenter();
        } catch (Exception e) {
            throw new RuntimeException("Error lauching the installer", e);
        }
    }

    /**
     * The order matters: latest must be filled before upgrade copies it into current, default
     * settings come from the fresh latest folder, and the run script starts last. Any failure
     * stops the chain before the client is executed.
     */
    public void install() throws IOException{
        try {
            List<Metadata> metadata = this.metadataManager.getRemoteMetadata();
            update(metadata);
            upgrade();
            copyDefaultUserSettings();
            execute();
        } catch (Exception e) {
            throw e;
        }
    }

    private void copyDefaultUserSettings() throws IOException{

        // Settings shipped under latest/settings are copied into the user's settings folder,
        // overwriting files with the same relative path; if the folder is absent nothing is
        // copied.
        Path settingsSourceFolder = configService.getLatestFolder().resolve("settings");

        if(Files.exists(settingsSourceFolder)) {

            copyDirectory(settingsSourceFolder, configService.getUserSettingsFolder());

        }
    }

    public void execute() {
        try {
            Path path = configService.getCurrentFolder();

            // Windows runs run.bat; other systems run ./run.sh with a trailing &, both from the
            // current folder through OSInteractor.
            if(OsChecker.getOperatingSystemType() == OsChecker.OSType.Windows)
                osInteractor.executeCommand(path, "run.bat");
            else
                osInteractor.executeCommand(path, "./run.sh &");
        } catch (Exception e) {
            throw new RuntimeException("Error executing the run script", e);
        }
    }

    public void clean() {
        try {
            deleteAll(configService.getAppFolder());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void forceUpdate() {
        try {
            // Without latest/metadata.csv the latest metadata is empty, so every remote entry
            // counts as changed and update fetches all of them again.
            deleteAll(configService.getLatestFolder().resolve("metadata.csv"));
            update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void update() {

        try {

            List<Metadata> metadataList = this.metadataManager.getMetadataToBeUpdated();
            // Nothing is downloaded when every remote entry already matches latest; errors here
            // are only printed.
            if (!metadataList.isEmpty()) {
                update(metadataList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void update(List<Metadata> remoteMetadata) throws IOException {
        try {
            download(remoteMetadata);

            install(remoteMetadata);
        } catch (Exception e) {
            throw e;
        }
    }

    public void upgrade() {
        try {
            Path currentPath = configService.getCurrentFolder();

            copy(configService.getLatestFolder(), currentPath);

            changePermission(currentPath);
        } catch (Exception e) {
            throw new RuntimeException("Error upgrading the current folder", e);
        }
    }

    private void install(List<Metadata> remoteMetadata) throws IOException {
        try {
            Path latestPath = configService.getLatestFolder();

            // The latest folder is deleted and recreated before the artifacts are written into it.
            recreatePath(latestPath);

            installArtifacts(configService.getTemporalFolder(), latestPath, remoteMetadata);

            changePermission(latestPath);
        } catch (Exception e) {
            throw e;
        }
    }

    private void download(List<Metadata> remoteMetadata) throws IOException {
        try {
            Path temporalPath = configService.getTemporalFolder();

            // Clears earlier downloads so only this run's artifacts are in the temporal folder
            // when installArtifacts reads them by name.
            recreatePath(temporalPath);

            downloadArtifacts(temporalPath, remoteMetadata);

        } catch (Exception e) {
            throw e;
        }
    }

    private void recreatePath(Path path) throws IOException {
        deleteAll(path);
        Files.createDirectories(path);
    }

    private void downloadArtifacts(Path temporalPath, List<Metadata> remoteMetadata) {
        for (Metadata remoteData : remoteMetadata) {
            try {
                // The download address is the remote host joined with the entry's url, e.g. host +
                // /files/core.zip.
                downloader.downloadFile(configService.getRemoteHost() + remoteData.url(), temporalPath.toFile().getAbsolutePath());
            } catch (Exception e) {
                throw new RuntimeException("Error downloading the file " + remoteData.name(), e);
            }
        }
    }

    private void installArtifacts(Path temporalPath, Path destinationPath, List<Metadata> remoteMetadata) {

        for (Metadata remoteData : remoteMetadata) {
            try {

                // Archives are unpacked entry by entry under the destination; any other artifact
                // is copied as a single file, replacing an older one of the same name.
                if (remoteData.name().endsWith(".zip")) {
                    try (ZipFile zipFile = new ZipFile(temporalPath.resolve(Paths.get(remoteData.name())).toFile())) {
                        Enumeration<? extends ZipEntry> entries = zipFile.entries();
                        // cont counts the entries read so far, and only the first, at cont 0, is
                        // deleted before extraction. If that entry is the archive's top folder,
                        // e.g. jdk/, the whole old jdk folder is removed, so files missing from
                        // the new archive do not remain.
                        int cont = 0;
                        while (entries.hasMoreElements()) {
                            ZipEntry entry = entries.nextElement();
                            Path extractPath = resolveInside(destinationPath, entry.getName());

                            // The first entry is cleared before extracting over it
                            if(cont == 0)
                                deleteAll(extractPath);
                            cont++;

                            if (entry.isDirectory()) {
                                Files.createDirectories(extractPath);
                            } else {
                                // Parent folders are created because an archive may list a file
                                // before, or without, its directory entry.
                                Files.createDirectories(extractPath.getParent());
                                try (InputStream entryInputStream = zipFile.getInputStream(entry)) {
                                    Files.copy(entryInputStream, extractPath, StandardCopyOption.REPLACE_EXISTING);
                                }
                            }
                        }
                    }
                } else {

                    Path destinationFile = resolveInside(destinationPath, remoteData.name());

                    deleteAll(destinationFile);

                    Files.copy(temporalPath.resolve(Paths.get(remoteData.name())), destinationFile, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Exception e) {
                throw new RuntimeException("Error copying the file " + remoteData.name(), e);
            }
        }
    }

    /**
     * Normalizes base and name together and rejects any result outside base: with base
     * /app/latest, the name ../x resolves to /app/x and throws, while a/../b resolves to
     * /app/latest/b and passes.
     */
    private static Path resolveInside(Path base, String name) throws IOException {
        Path root = base.toAbsolutePath().normalize();
        Path resolved = root.resolve(name).normalize();
        if (!resolved.startsWith(root)) {
            throw new IOException("Entry is outside of the target folder: " + name);
        }
        return resolved;
    }

    /**
     * Only destination entries sharing a name with a top-level source entry are deleted, so each
     * is replaced as a whole; e.g. copying latest with jdk and run.sh over current removes
     * current/jdk and current/run.sh but keeps other entries in current.
     */
    public void copy(Path sourcePath, Path destinationPath) throws IOException {
        if (!Files.exists(destinationPath)) {
            Files.createDirectories(destinationPath);
        }

        try (var paths = Files.list(sourcePath)) {
            for (Path path : paths.toList()) {
                Path destination = destinationPath.resolve(path.getFileName());
                deleteAll(destination);
            }
        }

        copyDirectory(sourcePath, destinationPath);
    }

    /**
     * Walks source and creates each directory under target at the same relative path before its
     * files are copied, so source/jdk/bin/java lands at target/jdk/bin/java; existing files are
     * overwritten and extra files in target are kept.
     */
    private static void copyDirectory(Path source, Path target) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, target.resolve(source.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Path targetDir = target.resolve(source.relativize(dir));
                if (!Files.exists(targetDir)) {
                    Files.createDirectories(targetDir);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Deletes depth first because a directory can only be removed once it is empty; a missing path
     * is a no-op.
     */
    public void deleteAll(Path path) throws IOException {
        if (Files.exists(path)) {
            if (Files.isDirectory(path)) {
                try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(path)) {
                    for (Path entry : directoryStream) {
                        if (Files.isDirectory(entry)) {
                            deleteAll(entry);
                        } else {
                            Files.delete(entry);
                        }
                    }
                }
            }

            Files.deleteIfExists(path);
        }
    }

    /**
     * Files written from a zip stream or copied without attributes may lack the executable bit on
     * Unix-like systems, so jdk/bin/java and run.sh are marked executable when present; Windows
     * needs no change.
     */
    private void changePermission(Path dir) {

        try {

            if (OsChecker.getOperatingSystemType() != OsChecker.OSType.Windows) {

                if (Files.exists(Paths.get(dir.toFile().getAbsolutePath() + "/jdk/bin/java")))
                    osInteractor.executeCommand(dir, "chmod +x ./jdk/bin/java");

                if (Files.exists(Paths.get(dir.toFile().getAbsolutePath() + "/run.sh")))
                    osInteractor.executeCommand(dir, "chmod +x ./run.sh");

            }
        } catch (Exception e) {
            throw new RuntimeException("Error changing permissions", e);
        }
    }
}
