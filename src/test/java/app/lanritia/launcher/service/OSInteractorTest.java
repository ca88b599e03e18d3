/*
 * Checks that executeCommand turns a nonzero exit into an IOException and that a command sent to
 * the background returns well before its five-second sleep ends. Both tests use sh syntax.
 */
package app.lanritia.launcher.service;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OSInteractorTest {

    @TempDir
    Path folder;

    @Test
    void aFailingCommandThrows() {
        // chmod fails on the missing file, so sh exits nonzero.
        assertThrows(IOException.class, () -> new OSInteractor().executeCommand(folder, "chmod +x ./missing.sh"));
    }

    @Test
    void aBackgroundedCommandReturnsAtOnce() {
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> new OSInteractor().executeCommand(folder, "sleep 5 &"));
    }
}
