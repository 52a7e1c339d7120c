/*
 * Stand-in for the OTA server: a small HTTP server on localhost, at the port and path of the
 * app's ota_server_url setting, over a folder of .zip packages.
 * - The check (GET <path>?device=..&build=..) answers the newest package whose
 *   META-INF/com/android/metadata names that device (pre-device=) as RomInfo JSON: buildNumber is
 *   its file name less .zip, build its post-build, path its download URL, wipe from ota-wipe=yes,
 *   releaseNotes from <name>.txt beside it. 204 when none fits.
 * - GET /files/<name> serves that package.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class OtaServerStandIn {

    private final File folder;
    private final HttpServer server;
    private final String filesUrl;

    public OtaServerStandIn(File folder, String checkUrl) throws IOException {
        this.folder = folder;
        URL url = new URL(checkUrl);
        filesUrl = "http://localhost:" + url.getPort() + "/files/";
        server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        server.createContext(url.getPath(), this::check);
        server.createContext("/files/", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void check(HttpExchange exchange) throws IOException {
        String device = null;
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            if (pair.startsWith("device=")) {
                device = URLDecoder.decode(pair.substring(7), "UTF-8");
            }
        }
        File newest = null;
        Properties newestMetadata = null;
        File[] packages = folder.listFiles((dir, name) -> name.endsWith(".zip"));
        for (File file : packages == null ? new File[0] : packages) {
            Properties metadata = metadata(file);
            if (metadata != null && Arrays.asList(metadata.getProperty("pre-device", "").split(",")).contains(device)
                    && (newest == null || file.lastModified() > newest.lastModified())) {
                newest = file;
                newestMetadata = metadata;
            }
        }
        if (newest == null) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        String name = newest.getName().substring(0, newest.getName().length() - 4);
        File notes = new File(folder, name + ".txt");
        JsonObject release = new JsonObject();
        release.addProperty("buildNumber", name);
        release.addProperty("build", newestMetadata.getProperty("post-build"));
        release.addProperty("path", filesUrl + newest.getName());
        release.addProperty("wipe", "yes".equals(newestMetadata.getProperty("ota-wipe")));
        if (notes.isFile()) {
            release.addProperty("releaseNotes", new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8));
        }
        byte[] body = release.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.getName().endsWith(".zip") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /** The package's metadata lines, or null when it has none */
    private static Properties metadata(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry("META-INF/com/android/metadata");
            if (entry == null) {
                return null;
            }
            Properties metadata = new Properties();
            try (InputStream in = zip.getInputStream(entry)) {
                metadata.load(in);
            }
            return metadata;
        } catch (IOException e) {
            return null;
        }
    }
}
