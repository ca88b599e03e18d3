/*
 * Runs one shell command in a given folder, through cmd on Windows and sh elsewhere, and waits for
 * it to finish. A nonzero exit becomes an IOException.
 */
package app.lanritia.launcher.service;

import app.lanritia.launcher.util.OsChecker;

import java.io.IOException;
import java.nio.file.Path;

public class OSInteractor {

    public void executeCommand(Path folder, String command) throws IOException, InterruptedException {
        ProcessBuilder processBuilder;

        if (OsChecker.getOperatingSystemType() == OsChecker.OSType.Windows)
            processBuilder = new ProcessBuilder("cmd", "/c", command);
        else
            processBuilder = new ProcessBuilder("sh", "-c", command);

        // The output goes to the launcher's own, so a command left in the background is never held up by a pipe
        Process process = processBuilder.directory(folder.toFile()).inheritIO().start();

        // waitFor returns when the shell exits, so with "sleep 5 &" sh ends at once while the job
        // keeps running.
        int exitCode = process.waitFor();
        if (exitCode != 0)
            throw new IOException("The command '" + command + "' ended with the exit code " + exitCode);
    }
}
