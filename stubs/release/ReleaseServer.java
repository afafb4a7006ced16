/*
 * Stand-in for the release server, which cannot be had here: it serves one folder on 127.0.0.1,
 * with HTTP Range, and a latest.json that it computes from the files in that folder.
 * Start: java stubs/release/ReleaseServer.java <folder> <port> <version> <launcherVersionCode> <launcherVersionName>
 */
package release;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

public final class ReleaseServer {
    private ReleaseServer() {}

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        publish(folder, args[2], Integer.parseInt(args[3]), args[4]);
        HttpServer server = serve(folder, Integer.parseInt(args[1]));
        System.out.println("serving " + folder + " on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Writes folder/latest.json: the version, each file's size and SHA-256, and the launcher's version. */
    public static void publish(File folder, String version, int launcherCode, String launcherName) throws Exception {
        StringBuilder json = new StringBuilder("{\"version\": \"" + version + "\", \"files\": {");
        File[] files = folder.listFiles(f -> f.isFile() && !f.getName().equals("latest.json"));
        Arrays.sort(files);
        String separator = "";
        for (File file : files) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file.toPath())) {
                byte[] buffer = new byte[1 << 16];
                for (int read; (read = in.read(buffer)) != -1;) digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            json.append(separator).append("\n  \"").append(file.getName()).append("\": {\"size\": ")
                    .append(file.length()).append(", \"sha256\": \"").append(hex).append("\"}");
            separator = ",";
        }
        json.append("},\n \"launcher\": {\"versionCode\": ").append(launcherCode)
                .append(", \"versionName\": \"").append(launcherName).append("\"}}\n");
        Files.write(new File(folder, "latest.json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Serves GET of each file in the folder; port 0 takes a free one. */
    public static HttpServer serve(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String name = exchange.getRequestURI().getPath().substring(1);
                File file = new File(folder, name);
                if (name.contains("/") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                send(exchange, file);
            }
        });
        server.start();
        return server;
    }

    /** A "bytes=N-" or "bytes=N-M" Range gives 206 from byte N; no Range gives 200 and the whole file. */
    private static void send(HttpExchange exchange, File file) throws IOException {
        long length = file.length(), start = 0, end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            start = Long.parseLong(bounds[0]);
            if (!bounds[1].isEmpty()) end = Math.min(end, Long.parseLong(bounds[1]));
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.sendResponseHeaders(range != null ? 206 : 200, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[1 << 16];
            for (int read; count > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, count))) != -1;) {
                out.write(buffer, 0, read);
                count -= read;
            }
        }
    }
}
