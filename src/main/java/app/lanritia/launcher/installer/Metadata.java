/*
 * One artifact: file name, revision and download path relative to the remote host.
 */
package app.lanritia.launcher.installer;

public record Metadata(String name, String revision, String url) {
}
