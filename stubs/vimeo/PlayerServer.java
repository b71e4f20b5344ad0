/*
 * Stand-in for Vimeo's player server, which these machines can't reach: a plain HTTP server that
 * serves one folder. GET /video/<id>/config answers the player config with one progressive entry
 * for each .mp4 file in the folder whose name starts with <id> (404 when there is none); any other
 * GET serves that file. Start it with: java stubs/vimeo/PlayerServer.java FOLDER PORT
 */
package vimeo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerServer {
    private static final Pattern CONFIG = Pattern.compile("/video/([^/]+)/config");

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Matcher config = CONFIG.matcher(path);
            byte[] body = null;
            if (config.matches()) {
                String[] names = folder.list();
                Arrays.sort(names);
                StringBuilder progressive = new StringBuilder();
                String id = config.group(1);
                for (String name : names) {
                    if (name.startsWith(id) && name.endsWith(".mp4")) {
                        progressive.append(progressive.length() == 0 ? "" : ",")
                                .append("{\"url\":\"http://")
                                .append(exchange.getRequestHeaders().getFirst("Host"))
                                .append('/').append(name).append("\"}");
                    }
                }
                if (progressive.length() > 0) {
                    body = ("{\"request\":{\"files\":{\"progressive\":[" + progressive + "]}}}")
                            .getBytes(StandardCharsets.UTF_8);
                }
            } else {
                File file = new File(folder, path.substring(1));
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }
}
