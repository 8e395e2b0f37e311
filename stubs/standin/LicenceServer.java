/*
 * A plain stand-in for the licence server (R.string.regServer points at it), not a rebuild of it:
 * an HTTPS server on a loopback port that takes the licence screen's requests and always refuses
 * the licence. POST /ihc/api/authorize (a licence code) is answered 403; POST /ihc/api/user (an
 * e-mail to be contacted at) is noted and answered 200 with "registered": false.
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LicenceServer {
    /** The bodies of the requests received, in order. */
    public final List<String> requests = new ArrayList<>();
    private final HttpsServer server;

    /**
     * Starts the stand-in on the loopback port given (the port of R.string.regServer); while another
     * run in parallel holds the port, waits for it up to a minute.
     */
    public static LicenceServer start(int port) throws Exception {
        return CentralUnit.onFixedPort(() -> new LicenceServer(port));
    }

    private LicenceServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(CentralUnit.sslContext()));
        server.createContext("/ihc/api/authorize", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            CentralUnit.reply(exchange, 403, "application/json", "{\"error\": \"licence refused\"}");
        });
        server.createContext("/ihc/api/user", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(body);
            JSONObject answer = new JSONObject();
            try {
                answer.put("email", new JSONObject(body).optString("email")).put("registered", false);
            } catch (Exception e) {
                CentralUnit.reply(exchange, 400, "application/json", "{\"error\": \"bad request\"}");
                return;
            }
            CentralUnit.reply(exchange, 200, "application/json", answer.toString());
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
