/*
 * A plain stand-in for the central unit the app talks to, not a rebuild of it: an HTTPS XML-RPC
 * server on a loopback port that answers the methods the app calls with the data of
 * centralunit.json (beside this file) and keeps what the app writes, so that reads give it back.
 * It also serves the Miele action URLs and intercom door locks it hands out ("{gateway}" in the
 * data file is its port), over plain HTTP on a second loopback port,
 * and starts the stand-in camera (CameraStandIn) that its camera info points at.
 * Its key pair is standin.p12; the app's trust store (res/raw/mystore) holds its certificate.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class CentralUnit {
    /** The folder of this file, its data file and its key. */
    public static final File DIR = new File(System.getProperty("standin.dir", "stubs/standin"));
    static final String[] TYPES = {"Music", "Music", "Video", "Photo", "Television"};
    /** The keys under which the climate unit types report their power. */
    static final List<String> POWER_KEYS = Arrays.asList("onoff", "OperationStatus", "power", "on/off");

    /** The data file's content; the app's writes change it. */
    public final HashMap<String, Object> data;
    /** Every call received, as method and arguments, e.g. "eManGetYear[E, 2024]". */
    public final List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final HttpsServer server;
    private final HttpServer gateway;
    /** The cameras of getCameraInfo; "{camera}" in the data file stands for its port. */
    public final CameraStandIn camera;

    /** Starts the stand-in on the loopback port given (0: any free port). */
    public static CentralUnit start(int port) throws Exception {
        return new CentralUnit(port);
    }

    @SuppressWarnings("unchecked")
    private CentralUnit(int port) throws Exception {
        camera = new CameraStandIn();
        gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        data = (HashMap<String, Object>) toJava(new JSONObject(new String(Files.readAllBytes(new File(DIR, "centralunit.json").toPath()), StandardCharsets.UTF_8)
                .replace("{camera}", String.valueOf(camera.getPort())).replace("{gateway}", String.valueOf(gateway.getAddress().getPort()))));
        camera.start(map(data, "getCameraInfo"));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handleRpc);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        gateway.createContext("/miele/", this::handleMiele);
        gateway.createContext("/door/", this::handleDoor);
        gateway.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        gateway.stop(0);
        camera.stop();
    }

    /** The TLS context of the stand-in servers, with the key pair of standin.p12. */
    static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "standin.p12"))) {
            store.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Makes a stand-in server on a port that the code names; while another run on this machine
     * holds that port, waits for it up to a minute.
     */
    static <T> T onFixedPort(java.util.concurrent.Callable<T> server) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try {
                return server.call();
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void handleRpc(HttpExchange exchange) throws java.io.IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse>");
        try {
            Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
            String method = call.getElementsByTagName("methodName").item(0).getTextContent().trim();
            List<Object> args = new ArrayList<>();
            Node params = call.getElementsByTagName("params").item(0);
            for (Element param : children(params)) {
                args.add(decode(children(param).get(0)));
            }
            calls.add(method + args);
            Object result;
            synchronized (data) {
                result = call(method, args);
            }
            sb.append("<params><param>");
            encode(sb, result);
            sb.append("</param></params>");
        } catch (Exception e) {
            HashMap<String, Object> fault = new HashMap<>();
            fault.put("faultCode", 1);
            fault.put("faultString", String.valueOf(e.getMessage()));
            sb.append("<fault>");
            encode(sb, fault);
            sb.append("</fault>");
        }
        reply(exchange, 200, "text/xml", sb.append("</methodResponse>").toString());
    }

    /** GET /door/<id>/open: the intercom opens its door lock (listed in doorsOpened). */
    private void handleDoor(HttpExchange exchange) throws java.io.IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length != 4 || !parts[3].equals("open")) {
            reply(exchange, 404, "text/plain", "unknown");
            return;
        }
        synchronized (data) {
            list(data, "doorsOpened").add(parts[2]);
        }
        reply(exchange, 200, "text/plain", "OK");
    }

    /** GET /miele/<id>/<action>: the appliance's gateway runs the action. */
    private void handleMiele(HttpExchange exchange) throws java.io.IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Map<String, Object> appliance = map(map(data, "miele"), parts[2]);
        if (appliance == null || parts.length < 4) {
            reply(exchange, 404, "text/plain", "unknown");
            return;
        }
        synchronized (data) {
            if (parts[3].startsWith("Light")) appliance.put("Light", parts[3].substring(5));
            else appliance.put("State", parts[3].equals("Start") ? "Running" : "Off");
        }
        reply(exchange, 200, "text/plain", "OK");
    }

    @SuppressWarnings("unchecked")
    private Object call(String method, List<Object> args) throws Exception {
        // Some callers pack the arguments of a write into one array.
        if (method.startsWith("write") && args.size() == 1 && args.get(0) instanceof List) {
            args = (List<Object>) args.get(0);
        }
        Object a0 = args.size() > 0 ? args.get(0) : null, a1 = args.size() > 1 ? args.get(1) : null, a2 = args.size() > 2 ? args.get(2) : null;
        Map<String, Object> registers = map(data, "registers");
        Map<String, Object> zone = a0 == null ? null : map(map(data, "zones"), String.valueOf(a0));
        String type = String.valueOf(a1);
        switch (method) {
            case "ping":
                return true;
            case "read": {
                HashMap<String, Object> out = new HashMap<>();
                for (Object name : a0 instanceof List ? (List<Object>) a0 : args) {
                    Object plans = map(data, "controllers").get(String.valueOf(name));
                    out.put(String.valueOf(name), plans != null ? plans : registers.getOrDefault(String.valueOf(name), "-1.0"));
                }
                return out;
            }
            case "writeValues":
                for (Map.Entry<String, Object> e : ((Map<String, Object>) a0).entrySet()) {
                    registers.put(e.getKey(), String.valueOf(e.getValue()));
                }
                return true;
            case "runScript":
                registers.putAll(map(map(data, "scripts"), String.valueOf(a0)));
                return true;
            case "RFgetStates": {
                HashMap<String, Object> out = new HashMap<>();
                for (Object id : (List<Object>) a0) {
                    out.put(String.valueOf(id), map(map(data, "rfStates"), String.valueOf(id)));
                }
                return out;
            }
            case "RFputAction":
                rfAction(String.valueOf(a0), (Map<String, Object>) a1);
                return true;
            case "RFputScene":
                for (Map.Entry<String, Object> e : map(map(data, "rfScenes"), String.valueOf(a0)).entrySet()) {
                    rfAction(e.getKey(), (Map<String, Object>) e.getValue());
                }
                return true;
            case "getStats":
                return map(map(data, "clims"), String.valueOf(a0));
            case "setValue": {
                // "power" (the all-off command) switches a unit whatever its own power key; the
                // unit keeps the value in the form getStats reports it.
                Map<String, Object> clim = map(map(data, "clims"), String.valueOf(a0));
                String key = type.equals("power") ? POWER_KEYS.stream().filter(clim::containsKey).findFirst().orElse(type) : type;
                clim.put(key, inFormOf(clim.get(key), a2));
                // An Atrea EC RD5 unit is switched by its mode: "off" stops it, another mode runs it at its requested power.
                if (type.equals("mode") && String.valueOf(map(data, "getClims").get(String.valueOf(a0))).startsWith("atrea_Duplex_EC_RD5")) clim.put("power", "off".equals(a2) ? 0 : clim.get("requested power"));
                return true;
            }
            case "camRec":
                map(data, "recording").put(String.valueOf(a0), (int) (System.currentTimeMillis() / 1000));
                return true;
            case "camKill":
                map(data, "recording").remove(String.valueOf(a0));
                return true;
            case "camGetRecStreamsInfo": {
                HashMap<String, Object> out = new HashMap<>();
                for (Map.Entry<String, Object> e : map(data, "recording").entrySet()) {
                    out.put(e.getKey(), (int) (System.currentTimeMillis() / 1000) - (Integer) e.getValue());
                }
                return out;
            }
            case "allOn":
                return allOn();
            case "getMieleDevices":
                return new ArrayList<>(map(data, "miele").keySet());
            case "getMieleInfo": {
                HashMap<String, Object> out = new HashMap<>();
                for (Object id : (List<Object>) a0) {
                    out.put(String.valueOf(id), mieleInfo(String.valueOf(id)));
                }
                return out;
            }
            case "setMieleDelayedAction":
                list(data, "mieleDelayed").add(a0);
                return true;
            case "unsetMieleDelayedAction":
                list(data, "mieleDelayed").remove(a0);
                return true;
            case "checkPassword":
                return a1 != null && a1.equals(map(data, "roomPasswords").get(String.valueOf(a0)));
            case "restartService":
                return data.get("password").equals(((Map<String, Object>) a0).get("password"));
            case "readUserData":
                return map(map(data, "userData"), String.valueOf(a0));
            case "writeUserData":
                if (!data.get("password").equals(((Map<String, Object>) a1).get("password"))) return false;
                map(data, "userData").put(String.valueOf(a0), ((Map<String, Object>) a1).get("data"));
                return true;
            case "getFilesAndDirs": {
                Object entry = map(data, "files").get(String.valueOf(a0));
                return entry != null ? entry : Arrays.asList(new ArrayList<>(), new ArrayList<>());
            }
            case "getPhoto":
                return fileExists(String.valueOf(a0)) ? image(Integer.parseInt(type), Integer.parseInt(String.valueOf(a2))) : "No such file or directory";
            case "getVideoScreenshot":
                return fileExists(String.valueOf(a0)) ? image(160, 120) : "No such file or directory";
            case "getImageInfo":
                return fileExists(String.valueOf(a0)) ? data.get("imageInfo") : "No such file or directory";
            case "getEpg":
                return epg(String.valueOf(a0));
            case "EPGtimer":
                if ("add".equals(a0)) list(data, "epgTimers").add(a1 + "@" + a2);
                else list(data, "epgTimers").remove(a1 + "@" + a2);
                return true;
            case "getStatusesOf": {
                HashMap<String, Object> out = new HashMap<>();
                for (String name : String.valueOf(a0).split(",")) {
                    out.put(name, "DOWN");
                    for (Object z : map(data, "zones").values()) {
                        Map<String, Object> m = (Map<String, Object>) z;
                        if (name.equals(m.get("name")) && Boolean.TRUE.equals(m.get("awake"))) {
                            out.put(name, Arrays.asList(m.get("type"), m.get("track") + " - " + m.get("state")));
                        }
                    }
                }
                return out;
            }
            case "getPlaylist": {
                List<Object> out = new ArrayList<>();
                List<Object> playlist = playlist(zone, type);
                for (int i = 0; i < playlist.size(); i++) {
                    out.add((i == current(zone, type) && !"Stopped".equals(zone.get("state")) && TYPES[Integer.parseInt(type)].equals(zone.get("type")) ? "#" : "") + playlist.get(i));
                }
                return out;
            }
        }
        if (zone != null) {
            return zoneCommand(method, zone, type, a2);
        }
        // Everything else is read from the data file: a method's entry, looked up further by
        // each argument that names a key of it.
        Object value = data.get(method.startsWith("eMan") && !method.equals("eManGetLabels") ? (method.endsWith("SumsAndPrices") ? "energySums" : "energy") : method);
        if (value == null) throw new Exception("Unknown method " + method);
        for (Object arg : args) {
            if (value instanceof Map && ((Map<String, Object>) value).containsKey(String.valueOf(arg))) {
                value = ((Map<String, Object>) value).get(String.valueOf(arg));
            }
        }
        return value;
    }

    /** Commands to a multimedia zone: (zoneIp, typeCode[, argument]). */
    private Object zoneCommand(String method, Map<String, Object> zone, String type, Object arg) throws Exception {
        List<Object> playlist = playlist(zone, type);
        int current = current(zone, type);
        switch (method) {
            case "sleep":
            case "wakeUp":
                zone.put("awake", method.equals("wakeUp"));
                return true;
            case "getVolume":
                return zone.get("volume");
            case "setVolume":
                zone.put("volume", String.valueOf(arg));
                return true;
            case "shuffle":
            case "repeat":
                if (!"?".equals(arg)) zone.put(method, "1".equals(String.valueOf(arg)));
                return zone.get(method);
            case "addToPlaylist":
                String path = String.valueOf(arg);
                if (path.endsWith("/")) {
                    for (Object file : (List<?>) ((List<?>) map(data, "files").get(path)).get(1)) playlist.add(path + file);
                } else {
                    playlist.add(path);
                }
                return true;
            case "deleteFromPlaylist":
                if ("all".equals(arg)) playlist.clear();
                else playlist.remove(Integer.parseInt(String.valueOf(arg)));
                return true;
            case "playVideo":
                // (zoneIp, path): a channel of the Television folder plays as television, any other file as video.
                arg = type;
                type = type.contains("/Television/") ? "4" : "2";
                playlist = playlist(zone, type);
                playlist.clear();
                playlist.add(String.valueOf(arg));
                current = 0;
                break;
            case "goto":
                current = Integer.parseInt(String.valueOf(arg));
                break;
            case "ff":
            case "jumpFf":
                current = current + 1;
                break;
            case "rw":
            case "jumpRw":
                current = current - 1;
                break;
            case "pause":
            case "stop":
                zone.put("state", method.equals("pause") ? "Paused" : "Stopped");
                return true;
            case "playIfPaused":
                break;
            default:
                throw new Exception("Unknown method " + method);
        }
        // A play command: the zone plays item current of the playlist of this type.
        current = playlist.isEmpty() ? 0 : Math.floorMod(current, playlist.size());
        map(zone, "current").put(type, current);
        zone.put("state", "Playing");
        zone.put("type", TYPES[Integer.parseInt(type) % TYPES.length]);
        zone.put("track", playlist.isEmpty() ? "" : playlist.get(current));
        return true;
    }

    @SuppressWarnings("unchecked")
    private List<Object> playlist(Map<String, Object> zone, String type) {
        return type.matches("\\d") ? (List<Object>) map(zone, "playlists").computeIfAbsent(type, k -> new ArrayList<>()) : new ArrayList<>();
    }

    private int current(Map<String, Object> zone, String type) {
        Object current = map(zone, "current").get(type);
        return current == null ? 0 : (Integer) current;
    }

    private void rfAction(String id, Map<String, Object> action) {
        Map<String, Object> state = map(map(data, "rfStates"), id);
        for (Map.Entry<String, Object> e : action.entrySet()) {
            if (e.getKey().startsWith("roll")) state.put("roll up", e.getKey().equals("roll up"));
            else state.put(e.getKey(), e.getValue());
        }
    }

    /** What is on: lights (non-zero registers), awake zones, recording cameras, running units. */
    @SuppressWarnings("unchecked")
    private HashMap<String, Object> allOn() throws Exception {
        HashMap<String, Object> inels = new HashMap<>(), zones = new HashMap<>(), clims = new HashMap<>(), miele = new HashMap<>();
        // A device that is on (its first register is not 0) is reported with all its registers.
        for (Object device : list(data, "allOnRegisters")) {
            List<Object> names = (List<Object>) device;
            if (Double.parseDouble(String.valueOf(map(data, "registers").get(names.get(0)))) == 0) continue;
            for (Object name : names) inels.put(String.valueOf(name), map(data, "registers").get(name));
        }
        for (Object z : map(data, "zones").values()) {
            Map<String, Object> m = (Map<String, Object>) z;
            if (Boolean.TRUE.equals(m.get("awake"))) zones.put(String.valueOf(m.get("name")), Arrays.asList(m.get("type"), m.get("track") + " - " + m.get("state")));
        }
        for (Map.Entry<String, Object> e : map(data, "clims").entrySet()) {
            for (String key : POWER_KEYS) {
                if (Arrays.asList("on", "ON", true, "1").contains(((Map<String, Object>) e.getValue()).get(key))) clims.put(e.getKey(), e.getValue());
            }
        }
        for (String id : map(data, "miele").keySet()) {
            if ("Running".equals(map(map(data, "miele"), id).get("State"))) miele.put(id, mieleInfo(id));
        }
        HashMap<String, Object> out = new HashMap<>();
        out.put("inels", inels);
        out.put("zones", zones);
        out.put("cams", call("camGetRecStreamsInfo", new ArrayList<>()));
        out.put("clims", clims);
        out.put("miele", miele);
        return out;
    }

    /**
     * A value written to a climate unit in the form of the value it replaces: a switch as a
     * boolean, as 1/0 or in the unit's words ("on"/"off", "ON"/"OFF", "1"/"0"), a number as text
     * with the unit's letter ("22C").
     */
    static Object inFormOf(Object old, Object value) {
        if (old instanceof Boolean && value instanceof Number) return ((Number) value).intValue() != 0;
        if (old instanceof Number && value instanceof Boolean) return (Boolean) value ? 1 : 0;
        if (!(old instanceof String) || value instanceof String) return value;
        for (String[] words : new String[][] {{"on", "off"}, {"ON", "OFF"}, {"1", "0"}}) {
            if (value instanceof Boolean && Arrays.asList(words).contains(old)) return words[(Boolean) value ? 0 : 1];
        }
        return value + (((String) old).matches("[\\d.,]+[A-Z]") ? ((String) old).replaceAll("[^A-Z]", "") : "");
    }

    /** An appliance's properties with the actions its gateway offers in its state. */
    private HashMap<String, Object> mieleInfo(String id) {
        HashMap<String, Object> info = new HashMap<>(map(map(data, "miele"), id));
        String action = "Running".equals(info.get("State")) ? "Stop" : "Start";
        HashMap<String, Object> actions = new HashMap<>();
        String url = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/miele/" + id + "/";
        actions.put(action, url + action);
        if ("Off".equals(info.get("Light"))) actions.put("Light On", url + "LightOn");
        else if (info.containsKey("Light")) actions.put("Light Off", url + "LightOff");
        info.put("actions", actions);
        return info;
    }

    /** Today's programmes of a channel: {recording flag, start in epoch seconds, title}. */
    private List<Object> epg(String channel) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        List<Object> programmes = new ArrayList<>();
        for (Object item : list(map(data, "getEpg"), channel)) {
            List<?> programme = (List<?>) item;
            long start = midnight.getTimeInMillis() / 1000 + 60L * (Integer) programme.get(0);
            programmes.add(Arrays.asList(list(data, "epgTimers").contains(channel + "@" + start) ? "1" : "0", start, programme.get(1)));
        }
        return Arrays.asList(programmes);
    }

    @SuppressWarnings("unchecked")
    private boolean fileExists(String path) {
        int slash = path.lastIndexOf('/') + 1;
        Object entry = map(data, "files").get(path.substring(0, slash));
        return entry != null && ((List<Object>) ((List<Object>) entry).get(1)).contains(path.substring(slash));
    }

    /** A JPEG picture of the size asked for. */
    static byte[] image(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 120, 200));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.ORANGE);
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> parent, String key) {
        return (Map<String, Object>) parent.get(key);
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> parent, String key) {
        Object value = parent.get(key);
        return value == null ? new ArrayList<>() : (List<Object>) value;
    }

    static Object toJava(Object json) {
        if (json instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (String key : (Iterable<String>) ((JSONObject) json)::keys) map.put(key, toJava(((JSONObject) json).opt(key)));
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).opt(i)));
            return list;
        }
        return json;
    }

    static List<Element> children(Node node) {
        List<Element> out = new ArrayList<>();
        for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) out.add((Element) child);
        }
        return out;
    }

    /** An XML-RPC value element to String, Integer, Long, Double, Boolean, byte[], List, HashMap. */
    static Object decode(Element value) {
        List<Element> typed = children(value);
        if (typed.isEmpty()) return value.getTextContent();
        Element t = typed.get(0);
        String text = t.getTextContent().trim();
        // No case handles dateTime.iso8601, so such an argument falls to default and reaches
        // call() as its raw text, a String, although XML-RPC defines it as a date and time value.
        switch (t.getTagName()) {
            case "i4":
            case "int":
                return Integer.valueOf(text);
            case "i8":
                return Long.valueOf(text);
            case "double":
                return Double.valueOf(text);
            case "boolean":
                return text.equals("1");
            case "base64":
                return Base64.getMimeDecoder().decode(text);
            case "nil":
                return null;
            case "struct": {
                HashMap<String, Object> map = new HashMap<>();
                for (Element member : children(t)) {
                    map.put(member.getElementsByTagName("name").item(0).getTextContent(), decode(children(member).get(1)));
                }
                return map;
            }
            case "array": {
                List<Object> list = new ArrayList<>();
                for (Element v : children(children(t).get(0))) list.add(decode(v));
                return list;
            }
            default:
                return t.getTextContent();
        }
    }

    static void encode(StringBuilder sb, Object o) {
        sb.append("<value>");
        if (o == null) {
            sb.append("<nil/>");
        } else if (o instanceof Integer) {
            // i8 and nil, for Long and null, are extensions that the core XML-RPC specification
            // does not define, so a client that reads only the core types cannot take such a
            // result.
            sb.append("<i4>").append(o).append("</i4>");
        } else if (o instanceof Long) {
            sb.append("<i8>").append(o).append("</i8>");
        } else if (o instanceof Number) {
            sb.append("<double>").append(((Number) o).doubleValue()).append("</double>");
        } else if (o instanceof Boolean) {
            sb.append("<boolean>").append((Boolean) o ? 1 : 0).append("</boolean>");
        } else if (o instanceof byte[]) {
            sb.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) o)).append("</base64>");
        } else if (o instanceof Map) {
            sb.append("<struct>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append("<member><name>").append(escape(String.valueOf(e.getKey()))).append("</name>");
                encode(sb, e.getValue());
                sb.append("</member>");
            }
            sb.append("</struct>");
        } else if (o instanceof Collection) {
            sb.append("<array><data>");
            for (Object item : (Collection<?>) o) encode(sb, item);
            sb.append("</data></array>");
        } else {
            sb.append("<string>").append(escape(String.valueOf(o))).append("</string>");
        }
        sb.append("</value>");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
