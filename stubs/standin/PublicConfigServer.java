/*
 * A plain stand-in for the public configuration server (ParsePublicServerData.SERVER_ADDRESS), not
 * a rebuild of it: an HTTP server on a loopback port that serves the configuration files of each
 * user id from the folder it is given, GET /<userId>/rooms.cfg and /<userId>/export.pub reading
 * <folder>/<userId>/<file>; a file that is not there is answered 404. The code's host name
 * config.vendor.example is resolved to 127.0.0.1 by the test JVM's hosts file (src/test/hosts).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PublicConfigServer {
    /** The paths asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    /**
     * Serves the files under folder on the loopback port given (the port of the code's address);
     * while another run in parallel holds the port, waits for it up to a minute.
     */
    public static PublicConfigServer start(int port, File folder) throws Exception {
        return CentralUnit.onFixedPort(() -> new PublicConfigServer(port, folder));
    }

    private PublicConfigServer(int port, File folder) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            File file = new File(folder, path);
            if (path.contains("..") || !file.isFile()) {
                CentralUnit.reply(exchange, 404, "text/plain", "not found");
            } else {
                CentralUnit.reply(exchange, 200, "text/plain", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
