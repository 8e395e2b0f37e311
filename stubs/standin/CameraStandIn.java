/*
 * A plain stand-in IP camera (a device, not a rebuild of one): an HTTP server on a loopback port,
 * started by the stand-in central unit, that plays every camera of its getCameraInfo data. For a
 * camera named N it serves a short MJPEG stream of frames it draws at /N/video.mjpg and takes
 * pan/tilt/zoom requests at /N/ptz?..., which it records in order. Each request needs the
 * camera's Basic credentials (its user and password there); without them it answers 401 with a
 * Basic challenge.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class CameraStandIn {
    /** Frames in one stream and the pause between two. */
    static final int FRAMES = 50, FRAME_MS = 100;

    /** The PTZ requests taken, as path?query, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private Map<String, Object> cameras;

    /** Takes a free loopback port; start() serves on it. */
    CameraStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Serves the cameras of a getCameraInfo map (name to its user, password, ...). */
    void start(Map<String, Object> cameras) {
        this.cameras = cameras;
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, Object> camera = path.length == 3 ? CentralUnit.map(cameras, path[1]) : null;
        if (camera == null) {
            CentralUnit.reply(exchange, 404, "text/plain", "no such camera");
            return;
        }
        String credentials = camera.get("user") + ":" + camera.get("password");
        if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + path[1] + "\"");
            CentralUnit.reply(exchange, 401, "text/plain", "unauthorized");
        } else if (path[2].equals("ptz")) {
            requests.add(exchange.getRequestURI().toString());
            CentralUnit.reply(exchange, 200, "text/plain", "OK");
        } else if (path[2].equals("video.mjpg")) {
            stream(exchange);
        } else {
            CentralUnit.reply(exchange, 404, "text/plain", "unknown");
        }
    }

    /** Multipart JPEG frames, each with its length, until FRAMES are sent or the viewer leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < FRAMES; i++) {
                byte[] jpeg = CentralUnit.image(320, 240);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(FRAME_MS);
            }
        } catch (Exception e) {
            // The viewer closed the connection.
        }
    }
}
