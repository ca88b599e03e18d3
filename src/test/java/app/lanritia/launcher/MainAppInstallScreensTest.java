/*
 * Starts the real UI, clicks through to an install that points at a dead update server, and checks
 * that the failure replaces the progress bar. The test also checks that the accept checkbox
 * enables and disables the launch button each time it is clicked.
 */
package app.lanritia.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainAppInstallScreensTest {

    @TempDir
    Path app;

    /**
     * Queues the task on the FX thread and blocks the test thread for at most 10 seconds. A
     * failure inside the task is rethrown as an ExecutionException and a hang as a
     * TimeoutException.
     */
    private static <T> T onFx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(10, TimeUnit.SECONDS);
    }

    private static Node find(String id) throws Exception {
        // Looks in the first open window only, so it relies on MainApp showing a single stage.
        return onFx(() -> Window.getWindows().get(0).getScene().lookup(id));
    }

    @Test
    void aFailedInstallShowsTheErrorInPlaceOfTheProgressBar() throws Exception {
        System.setProperty("appFolder", app.toString());
        // The socket only reserves a free port and is closed when the try ends, so remoteHost
        // names a port that is unlikely to have a listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("remoteHost", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed.getLocalPort());
        }
        // Platform.startup may run only once per JVM; a second call throws IllegalStateException.
        Platform.startup(() -> {});
        onFx(() -> { new MainApp().start(new Stage()); return null; });

        Button next = (Button) find("#installButton");
        onFx(() -> { next.fire(); return null; });
        CheckBox accept = (CheckBox) find("#acceptCheckbox");
        Button launch = (Button) find("#launchButton");
        assertTrue(launch.isDisable());
        onFx(() -> { accept.fire(); return null; });
        assertFalse(launch.isDisable());
        onFx(() -> { accept.fire(); return null; });
        assertTrue(launch.isDisable());
        // The box is checked again before launching, because the previous step left the button
        // disabled.
        onFx(() -> { accept.fire(); launch.fire(); return null; });

        HBox progressPane = (HBox) find("#progressPane");
        // Polls up to 100 times at 100 ms, about 10 seconds, because the install ends some time
        // after the click.
        for (int i = 0; i < 100 && !onFx(() -> progressPane.getChildren().get(0) instanceof Label); i++)
            Thread.sleep(100);
        Label error = onFx(() -> (Label) progressPane.getChildren().get(0));
        assertTrue(error.getText().startsWith("Something went wrong"));
        // A size of 1 shows that the label took the progress bar's place rather than being added
        // beside it.
        assertEquals(1, progressPane.getChildren().size());
    }
}
