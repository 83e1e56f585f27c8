// Stand-in for the game server (a game's server is not rebuilt here): a small socket.io server on
// this machine that answers each request type the app sends, from what it is sent and what it
// holds, plus an HTTP endpoint that serves the battle-game zips and takes avatar uploads.
// Start it with the command in README.md.
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs a socket.io server that reads each "onRequest" text as JSON, parses its "packet" string and
 * switches on "type", answering with "onResponse" maps whose "content" is JSON text. Beside it, an
 * HTTP server keeps each PUT body in memory under its path, serves stored bodies back, and builds
 * a one-entry zip for games of type 2. Players from the data file get fresh tokens at each start.
 * New users, device and phone links, login codes (printed to the console) and recorded plays live
 * only in memory, so a restart loses them.
 */
public class GameServer {
    public static final String HOST = "127.0.0.1";
    public static final int SOCKET_PORT = 9092;
    public static final int HTTP_PORT = 9093;
    private static final String[] NICK_FIRST = {"快乐的", "勇敢的", "机智的", "安静的", "闪亮的", "飞奔的"};
    private static final String[] NICK_SECOND = {"小熊", "海豚", "狐狸", "熊猫", "企鹅", "松鼠"};

    private final ObjectMapper json = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final JsonNode data;
    private final Map<Long, ObjectNode> users = new ConcurrentHashMap<>();
    private final Map<String, Long> userByDevice = new ConcurrentHashMap<>();
    private final Map<String, Long> userByPhone = new ConcurrentHashMap<>();
    private final Map<String, String> loginCodes = new ConcurrentHashMap<>();
    /** Uploaded files by their path. */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Game starts, scores and records as they arrive, by request type. */
    private final Map<Integer, List<JsonNode>> plays = new ConcurrentHashMap<>();
    private long nextUid = 10000;

    public GameServer(File dataFile) throws IOException {
        data = json.readTree(dataFile);
        for (JsonNode player : data.get("players")) {
            ObjectNode user = ((ObjectNode) player).deepCopy();
            user.put("token", UUID.randomUUID().toString());
            users.put(user.get("uid").asLong(), user);
        }
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(new File(args.length > 0 ? args[0] : "stubs/server/data.json"));
        server.start();
        System.out.println("game server on " + HOST + ":" + SOCKET_PORT + ", files on " + HOST + ":" + HTTP_PORT);
    }

    public void start() throws IOException {
        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(SOCKET_PORT);
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer socketServer = new SocketIOServer(config);
        socketServer.addEventListener("onRequest", String.class, (client, text, ack) -> {
            JsonNode request = json.readTree(text);
            int type = request.get("type").asInt();
            JsonNode packet = json.readTree(request.get("packet").asText());
            handle(client, type, packet);
        });
        socketServer.start();

        HttpServer httpServer = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
        httpServer.createContext("/", this::serveHttp);
        httpServer.start();
    }

    /** What was sent under one request type (10005 starts, 10006 scores, 10007 records). */
    public List<JsonNode> getPlays(int type) {
        return plays.getOrDefault(type, new ArrayList<>());
    }

    /** The login code last made for a phone, as the console shows it. */
    public String getLoginCode(String phoneNo) {
        return loginCodes.get(phoneNo);
    }

    public byte[] getUpload(String path) {
        return uploads.get(path);
    }

    private void reply(SocketIOClient client, int type, Object content) {
        Map<String, Object> message = new HashMap<>();
        message.put("type", type);
        if (content != null) {
            message.put("content", content.toString());
        }
        client.sendEvent("onResponse", message);
    }

    private ObjectNode object() {
        return json.createObjectNode();
    }

    private String text(JsonNode packet, String field) {
        JsonNode value = packet.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private synchronized ObjectNode newUser(String devid) {
        ObjectNode user = object();
        user.put("uid", nextUid++);
        user.put("token", UUID.randomUUID().toString());
        user.put("level", 1);
        users.put(user.get("uid").asLong(), user);
        if (devid != null) {
            userByDevice.put(devid, user.get("uid").asLong());
        }
        return user;
    }

    /** Pushes a changed user to the device that asked, as a 10009 sync. */
    private void pushUser(SocketIOClient client, ObjectNode user) {
        reply(client, 10009, user);
    }

    private void handle(SocketIOClient client, int type, JsonNode packet) throws Exception {
        String devid = text(packet, "devid");
        switch (type) {
            case 10001: {
                ObjectNode nick = object();
                nick.put("nick", NICK_FIRST[random.nextInt(NICK_FIRST.length)] + NICK_SECOND[random.nextInt(NICK_SECOND.length)] + (100 + random.nextInt(900)));
                nick.put("ic", "http://" + HOST + ":" + HTTP_PORT + "/avatars/" + (1 + random.nextInt(20)) + ".png");
                reply(client, 10001, nick);
                break;
            }
            case 10004: {
                ObjectNode handshake = object();
                ObjectNode sdk = handshake.putObject("sdk");
                sdk.put("version", 1);
                sdk.put("code", "jsb");
                sdk.put("url", "http://" + HOST + ":" + HTTP_PORT + "/jsb.zip");
                handshake.set("share", data.get("share"));
                handshake.set("games", data.get("games"));
                reply(client, 10004, handshake);
                break;
            }
            case 10005:
            case 10006:
            case 10007:
                plays.computeIfAbsent(type, t -> new ArrayList<>()).add(packet);
                break;
            case 10008: {
                ObjectNode user = users.get(packet.path("uid").asLong(-1));
                if (user == null) {
                    reply(client, 10008, object().put("info", "用户不存在"));
                    break;
                }
                for (String field : new String[]{"icon", "nick", "constellation", "sign"}) {
                    if (text(packet, field) != null) {
                        user.put(field, text(packet, field));
                    }
                }
                user.put("sex", packet.path("sex").asInt(user.path("sex").asInt()));
                user.put("age", packet.path("age").asInt(user.path("age").asInt()));
                if (text(packet, "btday") != null) {
                    user.put("btday", text(packet, "btday").substring(0, 10));
                }
                if (text(packet, "phoneNo") != null) {
                    user.put("phoneNo", text(packet, "phoneNo"));
                    userByPhone.put(text(packet, "phoneNo"), user.get("uid").asLong());
                }
                reply(client, 10008, object().put("state", true));
                pushUser(client, user);
                break;
            }
            case 10009: {
                ObjectNode user = users.get(packet.path("uid").asLong(-1));
                if (user == null || !user.path("token").asText().equals(text(packet, "token"))) {
                    Long uid = devid == null ? null : userByDevice.get(devid);
                    user = uid == null ? null : users.get(uid);
                }
                reply(client, 10009, user);
                break;
            }
            case 10011: {
                Long uid = devid == null ? null : userByDevice.get(devid);
                ObjectNode user = uid == null ? newUser(devid) : users.get(uid);
                user.put("nick", text(packet, "nick"));
                user.put("icon", text(packet, "icon"));
                pushUser(client, user);
                break;
            }
            case 10013: {
                ObjectNode settings = object();
                settings.put("state", true);
                settings.put("bucket", "avatars");
                // A host name, not an IP: the upload SDK wants extra settings for an IP endpoint.
                settings.put("endpoint", "http://localhost:" + HTTP_PORT);
                settings.put("aid", "STS." + Long.toHexString(random.nextLong()));
                settings.put("sid", Long.toHexString(random.nextLong()));
                settings.put("token", UUID.randomUUID().toString());
                settings.put("basekey", "head/");
                reply(client, 10013, settings);
                break;
            }
            case 10014: {
                ArrayNode list = json.createArrayNode();
                long uid = packet.path("uid").asLong(-1);
                for (ObjectNode user : users.values()) {
                    if (user.get("uid").asLong() != uid && user.has("nick")) {
                        ObjectNode info = list.addObject().putObject("info");
                        info.put("uid", user.get("uid").asLong());
                        info.put("nick", user.get("nick").asText());
                        info.put("icon", user.path("icon").asText(""));
                    }
                }
                reply(client, 10014, list);
                break;
            }
            case 11000: {
                String phoneNo = text(packet, "phoneNo");
                if (phoneNo == null || !phoneNo.matches("(\\+?86)?[0-9]{11}")) {
                    reply(client, 11000, object().put("info", "手机号不正确"));
                    break;
                }
                String code = String.format("%06d", random.nextInt(1000000));
                loginCodes.put(phoneNo, code);
                System.out.println("login code for " + phoneNo + ": " + code);
                reply(client, 11000, object().put("state", true));
                break;
            }
            case 11001: {
                String phoneNo = text(packet, "phoneNo");
                String code = loginCodes.get(phoneNo);
                if (code == null || !code.equals(text(packet, "smsCode"))) {
                    reply(client, 11001, object().put("state", false).put("info", "验证码错误"));
                    break;
                }
                loginCodes.remove(phoneNo);
                Long uid = userByPhone.get(phoneNo);
                if (uid == null && devid != null && userByDevice.containsKey(devid)
                        && !users.get(userByDevice.get(devid)).has("phoneNo")) {
                    uid = userByDevice.get(devid);
                }
                ObjectNode user = uid == null ? newUser(null) : users.get(uid);
                user.put("phoneNo", phoneNo);
                userByPhone.put(phoneNo, user.get("uid").asLong());
                if (devid != null) {
                    userByDevice.put(devid, user.get("uid").asLong());
                }
                boolean perfect = user.hasNonNull("nick") && user.hasNonNull("constellation") && user.hasNonNull("btday");
                reply(client, 11001, object().put("state", true).put("uid", user.get("uid").asLong()).put("perfect", perfect));
                pushUser(client, user);
                break;
            }
            default:
                break;
        }
    }

    private void serveHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if ("PUT".equals(exchange.getRequestMethod())) {
            body = exchange.getRequestBody().readAllBytes();
            // Uploads may name their bucket first; the app reads them back without it.
            uploads.put(path.replaceFirst("^/avatars/", "/"), body);
            exchange.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
            exchange.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString());
            body = new byte[0];
        } else if (uploads.containsKey(path)) {
            body = uploads.get(path);
        } else if (path.startsWith("/games/") && path.endsWith(".zip") && gameZip(path) != null) {
            body = gameZip(path);
        } else {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The zip of the featured game at this URL path: its main.js, named for the game. */
    private byte[] gameZip(String path) throws IOException {
        for (JsonNode game : data.get("games")) {
            if (game.path("type").asInt() == 2 && game.path("url").asText().endsWith(path)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(out)) {
                    zip.putNextEntry(new ZipEntry("main.js"));
                    zip.write(("// " + game.get("name").asText() + " " + game.path("version").asInt() + "\n").getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
                return out.toByteArray();
            }
        }
        return null;
    }

    private static String md5(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
