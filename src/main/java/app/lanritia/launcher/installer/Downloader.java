/*
 * Fetches resources over HTTP with java.net.http, either as a string for small text such as the
 * metadata list, or streamed to a file in a local folder. Each call builds its own HttpClient and
 * blocks until the response arrives.
 */
package app.lanritia.launcher.installer;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;

public class Downloader {

    public String downloadContent(String urlString) throws IOException, InterruptedException, URISyntaxException {
        HttpClient client = HttpClient.newHttpClient();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(urlString))
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() == HttpURLConnection.HTTP_OK) {
            return response.body();
        }
        // Any status other than 200 yields null rather than an exception, so callers must handle a
        // null body.
        return null;
    }


    public void downloadFile(String fileUrl, String destinationFolder) throws IOException, InterruptedException, URISyntaxException {
        HttpClient client = HttpClient.newHttpClient();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(fileUrl))
                .build();

        HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() == HttpURLConnection.HTTP_OK) {
            String fileName = Paths.get(new URI(fileUrl).getPath()).getFileName().toString();
            String filePath = Paths.get(destinationFolder, fileName).toString();

            try (InputStream inputStream = response.body();
                 FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                 BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {

                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    bufferedOutputStream.write(buffer, 0, bytesRead);
                }
            }
        } else {
            // Closes the unread body stream to release the connection before failing.
            response.body().close();
            throw new IOException("The file " + fileUrl + " was not downloaded, the server answered " + response.statusCode());
        }
    }

}
