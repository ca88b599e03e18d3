/*
 * Runs the install, update, upgrade and launch jobs against a local HTTP server that serves a copy
 * of stubs/server. Each test changes that copy and its metadata.csv and then checks what
 * isUptoDate decides and what lands in latest/, current/ and temporal/. Metadata lines read
 * name;version;path, and a version bump is what marks a file as changed.
 */
package app.lanritia.launcher.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.lanritia.launcher.service.OSInteractor;
import app.lanritia.launcher.util.ConfigService;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherJobsTest {

    @TempDir
    Path temp;

    private Path server;
    private Path app;
    private HttpServer httpServer;
    private MetadataManager metadataManager;
    private Installer installer;
    private Launcher launcher;

    @BeforeEach
    void start() throws IOException {
        server = Files.createDirectory(temp.resolve("server"));
        app = temp.resolve("app");
        // The stubs are copied so that tests can rewrite or delete server files without touching
        // the repository.
        try (var files = Files.list(Paths.get("stubs/server"))) {
            for (Path file : files.toList())
                Files.copy(file, server.resolve(file.getFileName()));
        }
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpServer.createContext("/", exchange -> {
            // The leading slash is dropped so that the request path resolves inside server, e.g.
            // /run.sh maps to server/run.sh.
            Path file = server.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // Missing and empty files both answer 404 with no body; -1 tells HttpServer that no
            // body follows.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        httpServer.start();
        // Both properties must be set before ConfigService is built; the app folder itself does
        // not exist yet, which is the fresh-install state.
        System.setProperty("appFolder", app.toString());
        System.setProperty("remoteHost", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + httpServer.getAddress().getPort());

        // Joined as MainApp joins them; the install screens are not used here
        ConfigService configService = new ConfigService();
        Downloader downloader = new Downloader();
        OSInteractor osInteractor = new OSInteractor();
        metadataManager = new MetadataManager(downloader, configService);
        installer = new Installer(null, configService, downloader, osInteractor, metadataManager);
        launcher = new Launcher(configService, installer, osInteractor, metadataManager);
    }

    @AfterEach
    void stop() {
        // The system properties stay set after the server stops, and the next start overwrites
        // them.
        httpServer.stop(0);
    }

    private String action() {
        // Turns the returned state into its name, e.g. INSTALL, so tests can compare it with plain
        // strings.
        return String.valueOf(launcher.isUptoDate());
    }

    private void publish(String metadata) throws IOException {
        Files.writeString(server.resolve("metadata.csv"), metadata);
    }

    private static void zip(Path file, String name, String content) throws IOException {
        // Writes one entry; getBytes uses the platform charset, which is enough for ASCII content.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content.getBytes());
        }
    }

    @Test
    void firstInstallFillsLatestAndCurrentAndStartsTheClient() throws Exception {
        // With no app folder yet, the only possible answer is INSTALL.
        assertEquals("INSTALL", action());

        installer.install();

        for (String folder : new String[] {"latest", "current"}) {
            assertTrue(Files.isExecutable(app.resolve(folder + "/run.sh")));
            assertEquals(Files.readString(server.resolve("metadata.csv")), Files.readString(app.resolve(folder + "/metadata.csv")));
            assertTrue(Files.exists(app.resolve(folder + "/settings/settings.properties")));
        }
        assertTrue(Files.exists(app.resolve("settings/settings.properties")));
        Path runLog = app.resolve("current/run.log");
        // Waits up to 50 × 100 ms, about 5 seconds, for the started client to write run.log.
        for (int i = 0; i < 50 && !Files.exists(runLog); i++)
            Thread.sleep(100);
        assertTrue(Files.readString(runLog).contains("started"));
    }

    @Test
    void upToDateAnswersExecute() throws Exception {
        installer.install();

        assertEquals("EXECUTE", action());

        // Without the update server the installed client still starts
        httpServer.stop(0);
        assertEquals("EXECUTE", action());
    }

    @Test
    void aChangedPlainFileIsDownloadedAndUpgraded() throws Exception {
        installer.install();
        Files.writeString(server.resolve("run.sh"), "#!/bin/sh\necho version 2\n");
        // run.sh and metadata.csv go to version 2, while settings.zip stays at 1.
        publish("metadata.csv;2;/metadata.csv\nrun.sh;2;/run.sh\nsettings.zip;1;/settings.zip\n");

        // The check itself already downloads the changed file into latest/, as the next line
        // proves, before any upgrade.
        assertEquals("UPGRADE", action());
        assertEquals("#!/bin/sh\necho version 2\n", Files.readString(app.resolve("latest/run.sh")));

        installer.upgrade();

        assertEquals("EXECUTE", action());
        assertEquals("#!/bin/sh\necho version 2\n", Files.readString(app.resolve("current/run.sh")));
    }

    @Test
    void aChangedZipWaitsInLatestForTheNextStart() throws Exception {
        installer.install();
        zip(server.resolve("settings.zip"), "settings/settings.properties", "language=es\n");
        publish("metadata.csv;2;/metadata.csv\nrun.sh;1;/run.sh\nsettings.zip;2;/settings.zip\n");

        // A changed zip alone does not ask for an upgrade; the new content appears in latest/ only
        // after update().
        assertEquals("EXECUTE", action());
        installer.update();
        assertEquals("language=es\n", Files.readString(app.resolve("latest/settings/settings.properties")));

        assertEquals("UPGRADE", action());
        installer.upgrade();

        assertEquals("EXECUTE", action());
        assertEquals("language=es\n", Files.readString(app.resolve("current/settings/settings.properties")));
    }

    @Test
    void aForcedUpdateFetchesTheWholeReleaseAndUpgradesThatNeverEndUpToDateLeadToIt() throws Exception {
        installer.install();
        // temporal/ is emptied first, so the files found afterwards can only come from
        // forceUpdate.
        installer.deleteAll(app.resolve("temporal"));

        installer.forceUpdate();

        for (String name : new String[] {"metadata.csv", "run.sh", "settings.zip"})
            assertTrue(Files.exists(app.resolve("temporal/" + name)));
        assertEquals("EXECUTE", action());

        // A server whose metadata.csv does not list itself never leaves latest/ up to date
        publish("run.sh;2;/run.sh\nsettings.zip;1;/settings.zip\n");
        // Five rounds show that upgrading never brings this release back to EXECUTE.
        for (int round = 0; round < 5; round++) {
            assertEquals("UPGRADE", action());
            installer.upgrade();
        }
    }

    @Test
    void aFileThatFailsToExtractOrDownloadFailsTheUpdate() throws Exception {
        Files.writeString(server.resolve("settings.zip"), "not a zip");
        // A body that is not a zip must make the whole install fail rather than leave a partial
        // one.
        assertThrows(RuntimeException.class, installer::install);

        Files.copy(Paths.get("stubs/server/settings.zip"), server.resolve("settings.zip"), StandardCopyOption.REPLACE_EXISTING);
        installer.install();
        // With run.sh gone, the server answers 404 for the bumped file, so the download of the new
        // release fails.
        Files.delete(server.resolve("run.sh"));
        publish("metadata.csv;2;/metadata.csv\nrun.sh;2;/run.sh\nsettings.zip;1;/settings.zip\n");

        // latest/ is kept as it was, not replaced by a part of the new release
        assertEquals("UPGRADE", action());
        // latest/ still holds the old metadata.csv, the same one as current/.
        assertEquals(Files.readString(app.resolve("current/metadata.csv")), Files.readString(app.resolve("latest/metadata.csv")));
    }

    @Test
    void aBadMetadataLineIsNotLoaded() throws Exception {
        // The line has two fields where three are needed.
        publish("metadata.csv;1\n");

        assertEquals("The remote metadata was not loaded", assertThrows(RuntimeException.class, installer::install).getMessage());
    }

    @Test
    void aZipEntryOutsideTheFolderIsRefused() throws Exception {
        installer.install();
        // Relative to latest/ or temporal/, both direct children of app, the entry would resolve
        // to temp/escaped.txt.
        zip(server.resolve("settings.zip"), "../../escaped.txt", "outside");
        publish("metadata.csv;2;/metadata.csv\nrun.sh;1;/run.sh\nsettings.zip;2;/settings.zip\n");

        // update() must return normally here; the refusal shows only in the missing file.
        installer.update();

        assertFalse(Files.exists(temp.resolve("escaped.txt")));
    }
}
