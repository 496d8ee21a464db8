/*
 * Stands in for the app's web service: the JSON-RPC server at Config.WEBSERVICE_URL, which cannot
 * be reached from here. It answers POSTs to /webservice.php the way WebserviceManager expects,
 * keeps accounts, lands, sprayings, observations, feedback and forum posts in memory for its run,
 * reads its reference data from stubs/webservice/data.json (relative to the working directory) and
 * serves a placeholder PNG for every image URL it hands out (/img/...).
 * Start alone: main(port), 0 picks any free port; it prints the /webservice.php URL.
 */
package stubs.webservice;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.MonthDay;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class WebserviceStub {

    /** A JSON-RPC error object; the codes are the ones MacrofarmExceptions knows. */
    static class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The app escapes every string with StringHelper, which writes \' for an apostrophe. */
    static final ObjectMapper JSON = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER).build();
    /** Days, hours and the hourly table follow the zone the app's weather table uses. */
    static final ZoneOffset ZONE = ZoneOffset.ofHours(2);
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final CoordinateTransform EOV = new CoordinateTransformFactory().createTransform(
            new CRSFactory().createFromParameters("EPSG:23700", "+proj=somerc +lat_0=47.14439372222222"
                    + " +lon_0=19.04857177777778 +k_0=0.99993 +x_0=650000 +y_0=200000 +ellps=GRS67"
                    + " +towgs84=52.17,-71.82,-14.9,0,0,0,0 +units=m +no_defs"),
            new CRSFactory().createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs"));

    final JsonNode data;
    final String base;
    int lastId = 1000;
    final Map<String, Integer> sessions = new HashMap<>();
    final List<ObjectNode> users = new ArrayList<>(), lands = new ArrayList<>(), sprayings = new ArrayList<>(),
            observations = new ArrayList<>(), feedbacks = new ArrayList<>(), mainTopics = new ArrayList<>(),
            topics = new ArrayList<>(), posts = new ArrayList<>();
    final Map<String, Integer> adCounts = new HashMap<>();
    /** Session of the request being served (the server serves one request at a time), and its new one. */
    String session, setCookie;

    WebserviceStub(JsonNode data, String base) throws RpcError {
        this.data = data;
        this.base = base;
        for (JsonNode u : data.get("users")) {
            register((ObjectNode) u);
        }
        for (JsonNode m : data.get("forumMainTopics")) {
            mainTopics.add(((ObjectNode) m).deepCopy());
        }
        for (JsonNode t : data.get("topics")) {
            ObjectNode topic = addTopic(users.get(0), t.get("main").asInt(), t.get("name").asText());
            for (JsonNode post : t.get("posts")) {
                addPost(users.get(0), topic.get("id").asInt(), post.asText(), 0);
            }
        }
    }

    /** Starts a stand-in on 127.0.0.1 at port (0 = any free one); returns its /webservice.php URL. */
    public static String start(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        String base = "http://127.0.0.1:" + server.getLocalPort();
        final WebserviceStub stub;
        try {
            stub = new WebserviceStub(JSON.readTree(Files.readAllBytes(Paths.get("stubs/webservice/data.json"))), base);
        } catch (RpcError e) {
            throw new IOException(e);
        }
        new Thread("webservice stand-in") {
            @Override
            public void run() {
                while (true) {
                    try (Socket socket = server.accept()) {
                        stub.serve(socket);
                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
        return base + "/webservice.php";
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    /**
     * One HTTP/1.1 exchange, then the connection closes. A plain socket rather than the JDK's
     * HttpServer, which rewrites header names to "Set-cookie": the app looks its cookie up in
     * HttpURLConnection.getHeaderFields() as "Set-Cookie", and the JVM's map there is case-sensitive.
     */
    void serve(Socket socket) throws IOException {
        socket.setSoTimeout(30000);
        InputStream in = new BufferedInputStream(socket.getInputStream());
        // Only an origin-form target such as /webservice.php is understood here. An absolute-form
        // target, which HTTP/1.1 servers must accept, falls to the 404 branch. A request line
        // without a target throws, and the connection closes without the 400 answer HTTP asks for.
        String path = line(in).split(" ")[1].split("\\?")[0];
        Map<String, String> headers = new HashMap<>();
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            String[] nameValue = header.split(":", 2);
            headers.put(nameValue[0].trim().toLowerCase(), nameValue.length > 1 ? nameValue[1].trim() : "");
        }
        // Only Content-Length sizes the body here. A chunked request, which HTTP/1.1 servers must
        // accept, is read as empty and answered with the -32700 parse error. A non-numeric or
        // negative length throws before any answer is written.
        byte[] body = new byte[Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0")];
        new DataInputStream(in).readFully(body);
        byte[] out;
        String head = "HTTP/1.1 200 OK\r\nContent-Type: ";
        // The request method is never checked, so GET and POST alike reach the JSON-RPC branch,
        // and a HEAD request gets a body, which HTTP does not send for HEAD.
        if (path.startsWith("/img/")) {
            out = png(path);
            head += "image/png\r\n";
        } else if (path.equals("/webservice.php")) {
            setCookie = null;
            out = JSON.writeValueAsBytes(rpc(body, headers.get("cookie")));
            head += "application/json; charset=utf-8\r\n" + (setCookie == null ? "" : "Set-Cookie: " + setCookie + "\r\n");
        } else {
            out = new byte[0];
            head = "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\n";
        }
        OutputStream os = socket.getOutputStream();
        os.write((head + "Content-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        os.write(out);
        os.flush();
    }

    static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("Connection closed in the request head");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** The envelope: always a JSON-RPC answer, errors included, so the app always gets HTTP 200. */
    ObjectNode rpc(byte[] body, String cookies) {
        ObjectNode answer = JSON.createObjectNode().put("jsonrpc", "2.0");
        JsonNode request = null;
        try {
            request = JSON.readTree(body);
        } catch (IOException e) {
            // stays null: a parse error
        }
        // A request with no id is a notification in JSON-RPC 2.0 and gets no reply there; here it
        // is answered anyway, with a null id.
        answer.set("id", request == null ? null : request.get("id"));
        try {
            // A batch, which JSON-RPC 2.0 answers with an array of responses, gets a single -32700
            // here. So does any valid JSON that is not an object, where the standard gives -32600
            // Invalid Request.
            if (request == null || !request.isObject()) {
                throw new RpcError(-32700, "Parse error");
            }
            // JSON-RPC 2.0 also allows params to be an array or to be left out, and it requires a
            // jsonrpc member of 2.0. Here only object params pass, and the jsonrpc member is never
            // read.
            if (!request.path("method").isTextual() || !request.path("params").isObject()) {
                throw new RpcError(-32600, "Invalid request");
            }
            session = cookie(cookies);
            answer.set("result", call(request.get("method").asText(), request.get("params")));
        } catch (RpcError e) {
            answer.putObject("error").put("code", e.code).put("message", e.getMessage());
        } catch (RuntimeException e) {
            answer.putObject("error").put("code", -32603).put("message", String.valueOf(e));
        }
        return answer;
    }

    /** Reads PHPSESSID from what HttpCookie.toString gives, joined by ";" (quotes and $ attributes allowed). */
    static String cookie(String header) {
        if (header != null) {
            for (String part : header.split("[;,]")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("PHPSESSID")) {
                    return kv[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    JsonNode call(String method, JsonNode p) throws RpcError {
        switch (method) {
            // accounts
            case "register": {
                if (text(p, "email").isEmpty() || text(p, "password").isEmpty()) {
                    throw new RpcError(-32602, "E-mail and password are needed");
                }
                register((ObjectNode) p);
                return yes();
            }
            case "login": {
                ObjectNode u = userByEmail(text(p, "email"));
                if (u == null || !u.get("password").asText().equals(text(p, "password"))) {
                    throw new RpcError(-201, "Wrong login");
                }
                sessions.remove(session);
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, u.get("id").asInt());
                setCookie = "PHPSESSID=" + token + "; Path=/";
                return yes();
            }
            case "logout":
                sessions.remove(session);
                return yes();
            case "profile":
                return me().deepCopy().without(Arrays.asList("id", "password", "push_token"));
            case "UpdateProfile": {
                ObjectNode u = me();
                checkPassword(u, text(p, "oldPassword"));
                ObjectNode other = userByEmail(text(p, "email"));
                if (other != null && other != u) {
                    throw new RpcError(-32602, "E-mail already registered");
                }
                if (!text(p, "newpassword").isEmpty()) {
                    u.put("password", text(p, "newpassword"));
                }
                u.put("email", text(p, "email")).put("name", text(p, "name"))
                        .put("warning_level", p.path("warning").asInt()).put("forecast_level", p.path("forecast").asInt())
                        .put("warning_level_push", p.path("warning_level_push").asInt())
                        .put("forecast_level_push", p.path("forecast_level_push").asInt());
                return yes();
            }
            case "forgotPassword": {
                ObjectNode u = userByEmail(text(p, "email"));
                if (u == null) {
                    throw new RpcError(-206, "Unknown e-mail");
                }
                // The e-mail that would carry the new password goes to the console.
                u.put("password", UUID.randomUUID().toString().substring(0, 8));
                System.out.println("forgotPassword: new password for " + u.get("email").asText() + ": "
                        + u.get("password").asText());
                return yes();
            }
            case "DeleteProfile": {
                int id = myId();
                users.remove(me());
                sessions.values().removeAll(Arrays.asList(id));
                for (ObjectNode land : mine(lands, id)) {
                    deleteLand(land);
                }
                return yes();
            }
            case "getUserSubtypes":
                return data.get("userSubtypes");
            case "sendPushToken":
                if (userOrZero() != 0) {
                    me().put("push_token", text(p, "token"));
                }
                return yes();
            // reference data
            case "getContent":
                return data.get("content");
            case "GetAds": {
                ArrayNode ads = JSON.createArrayNode();
                for (JsonNode ad : data.get("ads")) {
                    ads.add(((ObjectNode) ad.deepCopy()).put("caption", "").put("remark", "")
                            .put("image_url", img("ad-" + ad.get("id")))
                            .put("valid_from", today().withDayOfYear(1).toString())
                            .put("valid_to", today().plusYears(1).toString()));
                }
                return ads;
            }
            case "AddAdvertCount":
                for (JsonNode c : p.path("counts")) {
                    String key = c.path("id").asInt() + "/" + c.path("det_id").asInt();
                    Integer old = adCounts.get(key);
                    adCounts.put(key, (old == null ? 0 : old) + c.path("count").asInt());
                }
                return yes();
            case "Specs": {
                ArrayNode list = JSON.createArrayNode();
                for (JsonNode s : data.get("species")) {
                    list.add(((ObjectNode) s.deepCopy()).put("typeId", 0)
                            .put("Specname", ref("speciesTypes", s.get("specId").asInt()).get("name").asText()));
                }
                return list;
            }
            case "Spectype": {
                ArrayNode list = JSON.createArrayNode();
                for (JsonNode t : data.get("speciesTypes")) {
                    list.add(pick(t, "id", "name", "alternate_name"));
                }
                return list;
            }
            case "SpecTypeData": {
                JsonNode type = ref("speciesTypes", p.path("type_id").asInt());
                ObjectNode o = pick(type, "name", "alternate_name", "description");
                o.putArray("images").add(img("species-type-" + type.get("id")));
                ArrayNode stages = o.putArray("phenomonImages");
                for (JsonNode s : phenology(type.get("id").asInt())) {
                    stages.add(pick(s, "name").put("url", img("phenology-" + s.get("id"))).put("list_order", stages.size() + 1));
                }
                ArrayNode harms = o.putArray("harms");
                for (JsonNode h : harmsOf(type.get("id").asInt())) {
                    harms.add(pick(h, "id", "name", "harm_type_id"));
                }
                return o;
            }
            case "getPhenologyForSpeciesTypeid": {
                ArrayNode list = JSON.createArrayNode();
                for (JsonNode s : phenology(p.path("id").asInt())) {
                    list.add(pick(s, "id", "name"));
                }
                return list;
            }
            case "areasForFields":
                return data.get("districts");
            case "Harms": {
                ObjectNode o = JSON.createObjectNode();
                ArrayNode harms = o.putArray("Harms");
                for (JsonNode h : data.get("harms")) {
                    harms.add(pick(h, "id", "name", "harm_type_id", "harm_group_id"));
                }
                o.set("HarmGroups", data.get("harmGroups"));
                o.set("HarmTypes", data.get("harmTypes"));
                return o;
            }
            case "HarmData": {
                JsonNode h = ref("harms", p.path("harm_Id").asInt());
                ObjectNode o = pick(h, "id", "name", "scientific_name", "harm_type_id", "harm_group_id",
                        "description", "symptoms", "spread", "protection").put("alternate_name", "");
                ArrayNode species = o.putArray("species"), agents = o.putArray("Agent");
                for (JsonNode r : data.get("relations")) {
                    if (r.get("harm").asInt() == h.get("id").asInt()) {
                        JsonNode type = ref("speciesTypes", r.get("type").asInt());
                        species.add(pick(type, "id", "name", "alternate_name"));
                        agents.add(pick(h, "agents", "agents_quiescence").put("id", r.get("id").asInt())
                                .put("name", type.get("name").asText()));
                    }
                }
                o.putArray("images").add(img("harm-" + h.get("id"))).add(img("harm-" + h.get("id") + "-damage"));
                return o;
            }
            case "EOVtoGPS": {
                long x = p.path("EOVX").asLong(), y = p.path("EOVY").asLong();
                ProjCoordinate gps = new ProjCoordinate();
                try {
                    // EOV easting (Y, 400 000..950 000) is always the larger of the two.
                    EOV.transform(new ProjCoordinate(Math.max(x, y), Math.min(x, y)), gps);
                } catch (RuntimeException e) {
                    gps.x = gps.y = Double.NaN;
                }
                checkBounds(gps.y, gps.x);
                return JSON.createObjectNode().put("lat", round(gps.y, 6)).put("lng", round(gps.x, 6));
            }
            case "getWeatherMaps": {
                ObjectNode o = JSON.createObjectNode();
                Iterator<Map.Entry<String, JsonNode>> kinds = data.get("maps").fields();
                while (kinds.hasNext()) {
                    Map.Entry<String, JsonNode> kind = kinds.next();
                    ArrayNode maps = o.putArray(kind.getKey());
                    for (int day = 0; day < 2; day++) {
                        for (JsonNode name : kind.getValue()) {
                            int n = maps.size() + 1;
                            maps.addObject().put("url", img("map-" + kind.getKey() + "-" + n))
                                    .put("created", today().plusDays(day) + " 06:00").put("name", name.asText() + " (" + today().plusDays(day) + ")")
                                    .put("dayfromTuday", day).put("type", n);
                        }
                    }
                }
                return o;
            }
            case "getObservationType":
                return data.get("observationTypes");
            case "getFeedbackType":
                return data.get("feedbackTypes");
            case "getPestDevState":
                return data.get("pestDevStates");
            // lands
            case "CombinedFields": {
                ArrayNode list = JSON.createArrayNode();
                if (userOrZero() != 0) {
                    for (ObjectNode land : mine(lands, myId())) {
                        list.add(landData(land));
                    }
                }
                return list;
            }
            case "addOrUpdateLand": {
                int user = myId();
                checkBounds(p.path("lat").asDouble(), p.path("lon").asDouble());
                ref("districts", p.path("areaid").asInt());
                ObjectNode land = p.has("id") ? own(lands, p.path("id").asInt()) : newItem(lands, user);
                if (!land.has("plants")) {
                    land.putArray("plants");
                }
                land.put("name", text(p, "name")).put("lat", p.path("lat").asDouble()).put("lon", p.path("lon").asDouble())
                        .put("size", p.path("Size").asInt()).put("area", p.path("areaid").asInt());
                for (JsonNode plant : p.path("plants")) {
                    addPlant(land, plant.path("speciesid").asInt());
                }
                return yes();
            }
            case "deleteLand":
                return bool(deleteLand(find(mine(lands, myId()), p.path("landId").asInt())));
            case "deletePlantForField": {
                ObjectNode land = find(mine(lands, myId()), p.path("areaid").asInt());
                boolean removed = false;
                for (int i = land == null ? -1 : land.get("plants").size() - 1; i >= 0; i--) {
                    if (land.get("plants").get(i).asInt() == p.path("plantid").asInt()) {
                        ((ArrayNode) land.get("plants")).remove(i);
                        removed = true;
                    }
                }
                return bool(removed);
            }
            case "GetActualSpeciesPhenologyForLands": {
                ArrayNode list = JSON.createArrayNode();
                for (ObjectNode land : mine(lands, myId())) {
                    for (JsonNode plant : land.get("plants")) {
                        JsonNode s = ref("species", plant.asInt());
                        List<JsonNode> stages = phenology(s.get("specId").asInt());
                        // stage starts over three years, so the current one and the next are found at any date
                        List<LocalDate> starts = new ArrayList<>();
                        for (int year = -1; year <= 1; year++) {
                            for (JsonNode stage : stages) {
                                starts.add(MonthDay.parse("--" + stage.get("from").asText()).atYear(today().getYear() + year));
                            }
                        }
                        List<LocalDate> sorted = new ArrayList<>(starts);
                        sorted.sort(null);
                        int now = 0;
                        while (!sorted.get(now + 1).isAfter(today())) {
                            now++;
                        }
                        for (int i = now; i <= now + 1; i++) {
                            JsonNode stage = stages.get(starts.indexOf(sorted.get(i)) % stages.size());
                            list.addObject().put("name", stage.get("name").asText()).put("url", img("phenology-" + stage.get("id")))
                                    .put("species_group_id", s.get("groupID").asInt()).put("species_id", s.get("id").asInt())
                                    .put("list_order", stages.indexOf(stage) + 1).put("valid_from", sorted.get(i).toString())
                                    .put("valid_to", sorted.get(i + 1).minusDays(1).toString()).put("land_id", land.get("id").asInt());
                        }
                    }
                }
                return list;
            }
            // sprayings
            case "get_user_spraying_protection": {
                ArrayNode list = JSON.createArrayNode();
                if (userOrZero() != 0) {
                    for (ObjectNode s : mine(sprayings, myId())) {
                        ObjectNode o = list.addObject().put("id", s.get("id").asInt()).put("start_date", s.get("start").asText())
                                .put("end_date", s.get("end").asText()).put("land_id", s.get("land").asInt())
                                .put("landname", find(lands, s.get("land").asInt()).get("name").asText())
                                .put("species_id", s.get("species").asInt())
                                .put("species_name", ref("species", s.get("species").asInt()).get("name").asText())
                                .put("remark", s.get("remark").asText());
                        ArrayNode harms = o.putArray("harms");
                        for (JsonNode h : s.get("harms")) {
                            harms.add(pick(ref("harms", h.asInt()), "id", "name", "harm_type_id"));
                        }
                    }
                }
                return list;
            }
            case "add_user_spraying_protection": {
                ObjectNode land = own(lands, p.path("land_id").asInt());
                ObjectNode s = newItem(sprayings, myId()).put("land", land.get("id").asInt())
                        .put("species", ref("species", p.path("specoes_id").asInt()).get("id").asInt())
                        .put("start", text(p, "start_date")).put("end", text(p, "end_date")).put("remark", text(p, "remark"));
                ArrayNode harms = s.putArray("harms");
                for (JsonNode h : p.path("harm_id")) {
                    harms.add(ref("harms", h.asInt()).get("id").asInt());
                }
                return yes();
            }
            case "delete_user_spraying_protection":
                return bool(sprayings.remove(find(mine(sprayings, myId()), p.path("id").asInt())));
            // expert observations and feedback
            case "getObservation":
                return owned(observations);
            case "AddUpdateObservation": {
                ObjectNode o = p.has("id") ? own(observations, p.path("id").asInt()) : newItem(observations, myId());
                JsonNode s = ref("species", p.path("species_id").asInt()), harm = ref("harms", p.path("harm_id").asInt());
                JsonNode stage = ref("phenology", p.path("species_phenology_id").asInt());
                for (String key : Arrays.asList("species_id", "species_phenology_id", "harm_id", "severity",
                        "observation_type_id", "trap_count", "pest_development_state_id", "is_vke")) {
                    o.put(key, p.path(key).asInt());
                }
                for (String key : Arrays.asList("observation_date", "phenology_start_date", "first_appearance_date",
                        "gps_latitude", "gps_longitude")) {
                    o.put(key, text(p, key));
                }
                o.put("harm_name", harm.get("name").asText()).put("species_name", s.get("name").asText())
                        .put("speciesgroup_name", s.get("groupname").asText())
                        .put("spectype_name", ref("speciesTypes", s.get("specId").asInt()).get("name").asText())
                        .put("species_phenology_name", stage.get("name").asText());
                stamp(o);
                return yes();
            }
            case "DeleteObservation":
                return bool(observations.remove(find(mine(observations, myId()), p.path("id").asInt())));
            case "getFeedback":
                return owned(feedbacks);
            case "AddUpdateFeedback": {
                ObjectNode f = p.has("id") ? own(feedbacks, p.path("id").asInt()) : newItem(feedbacks, myId());
                f.put("harm_id", p.path("harm_id").asInt()).put("harm_name", ref("harms", p.path("harm_id").asInt()).get("name").asText())
                        .put("feedback_type_id", p.path("feedback_type_id").asInt())
                        .put("feedback_type", ref("feedbackTypes", p.path("feedback_type_id").asInt()).get("name").asText());
                for (String key : Arrays.asList("feedback_date", "first_appearance_date", "gps_latitude", "gps_longitude")) {
                    f.put(key, text(p, key));
                }
                stamp(f);
                return yes();
            }
            case "deleteFeedback":
                return bool(feedbacks.remove(find(mine(feedbacks, myId()), p.path("id").asInt())));
            // forum
            case "getForumMainTopic": {
                ArrayNode list = JSON.createArrayNode();
                list.addAll(mainTopics);
                return list;
            }
            case "addForumMainTopic":
                me();
                mainTopics.add(JSON.createObjectNode().put("id", ++lastId).put("name", text(p, "name")).put("is_for_expert", 0));
                return yes();
            case "getForumTopic": {
                ArrayNode list = JSON.createArrayNode();
                for (ObjectNode t : topics) {
                    if (t.get("main").asInt() == p.path("MainTopicId").asInt()) {
                        ObjectNode o = pick(t, "id", "name", "created_by", "created_by_name", "created", "featured", "closed", "deleted");
                        List<ObjectNode> inTopic = postsOf(t.get("id").asInt());
                        ObjectNode last = inTopic.isEmpty() ? JSON.createObjectNode().put("user_id", 0).put("user_name", "")
                                .put("created", t.get("created").asText()) : inTopic.get(inTopic.size() - 1);
                        list.add(o.put("db", inTopic.size()).put("last_post_by", last.get("user_id").asInt())
                                .put("last_post_by_Name", last.get("user_name").asText()).put("last_post", last.get("created").asText()));
                    }
                }
                return list;
            }
            case "AddForumTopic": {
                ObjectNode t = addTopic(me(), get(mainTopics, p.path("MainTopicId").asInt()).get("id").asInt(), text(p, "name"));
                t.put("featured", p.path("featured").asInt());
                addPost(me(), t.get("id").asInt(), text(p, "mesage"), 0);
                return yes();
            }
            case "getPostsFromTopic": {
                ArrayNode list = JSON.createArrayNode();
                for (ObjectNode post : postsOf(p.path("TopicId").asInt())) {
                    list.add(pick(post, "id", "message", "deleted", "replied_forum_post_id", "user_id", "user_name", "created", "modified")
                            .put("isyours", post.get("user_id").asInt() == userOrZero() ? 1 : 0));
                }
                return list;
            }
            case "AddForumPosts":
                addPost(me(), get(topics, p.path("TopicId").asInt()).get("id").asInt(), text(p, "mesage"), p.path("repliedid").asInt());
                return yes();
            case "UpdateForumPost": {
                ObjectNode post = find(mine(posts, "user_id", myId()), p.path("post_id").asInt());
                if (post != null) {
                    post.put("message", text(p, "newmessage")).put("modified", LocalDateTime.now(ZONE).format(STAMP));
                }
                return bool(post != null);
            }
            case "deleteForumPost": {
                ObjectNode post = find(mine(posts, "user_id", myId()), p.path("post_id").asInt());
                if (post != null) {
                    post.put("deleted", 1);
                }
                return bool(post != null);
            }
            case "searchForumWithString":
                return search(text(p, "String").toLowerCase(), p.path("isexpert").asInt() == 1);
            default:
                throw new RpcError(-32601, "Method not found: " + method);
        }
    }

    // --- accounts ---

    void register(ObjectNode p) throws RpcError {
        if (userByEmail(text(p, "email")) != null) {
            throw new RpcError(-32602, "E-mail already registered");
        }
        String expert = text(p, "expert_identifier");
        users.add(JSON.createObjectNode().put("id", ++lastId).put("email", text(p, "email")).put("password", text(p, "password"))
                .put("name", text(p, "name")).put("user_name", text(p, "email").split("@")[0])
                .put("user_type_id", expert.isEmpty() ? 2 : 1).put("is_vke", 0)
                .put("user_sub_type_id", p.path("user_sub_type_id").asInt()).put("expert_identifier", expert)
                .put("warning_level", 1).put("forecast_level", 1).put("warning_level_push", 0).put("forecast_level_push", 0));
    }

    ObjectNode userByEmail(String email) {
        for (ObjectNode u : users) {
            if (u.get("email").asText().equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** The logged-in user's id, or 0 when the request carries no live session. */
    int userOrZero() {
        Integer id = sessions.get(session);
        return id == null ? 0 : id;
    }

    /** The logged-in user, or -200 when the request carries no live session. */
    ObjectNode me() throws RpcError {
        ObjectNode u = find(users, userOrZero());
        if (u == null) {
            throw new RpcError(-200, "User is not logged in");
        }
        return u;
    }

    int myId() throws RpcError {
        return me().get("id").asInt();
    }

    static void checkPassword(ObjectNode user, String password) throws RpcError {
        if (!user.get("password").asText().equals(password)) {
            throw new RpcError(-205, "Wrong old password");
        }
    }

    // --- lands ---

    static void checkBounds(double lat, double lon) throws RpcError {
        if (!(lat >= 45.5 && lat <= 49 && lon >= 15.95 && lon <= 23)) {
            throw new RpcError(-250, "Coordinates outside the allowed area");
        }
    }

    void addPlant(ObjectNode land, int species) throws RpcError {
        ref("species", species);
        for (JsonNode plant : land.get("plants")) {
            if (plant.asInt() == species) {
                return;
            }
        }
        ((ArrayNode) land.get("plants")).add(species);
    }

    boolean deleteLand(ObjectNode land) throws RpcError {
        if (land != null) {
            sprayings.removeAll(mine(sprayings, "land", land.get("id").asInt()));
        }
        return lands.remove(land);
    }

    /** One CombinedFields entry: the land, its plants and harms, and its weather from today on. */
    ObjectNode landData(ObjectNode land) throws RpcError {
        double lat = land.get("lat").asDouble(), lon = land.get("lon").asDouble();
        ObjectNode o = JSON.createObjectNode().put("Landid", land.get("id").asInt())
                .put("Regionname", ref("districts", land.get("area").asInt()).get("name").asText())
                .put("Farmname", land.get("name").asText()).put("Size", land.get("size").asText())
                .put("Lat", land.get("lat").asText()).put("Lon", land.get("lon").asText())
                .put("url", img("land-" + land.get("id")));
        ArrayNode plants = o.putArray("PlantsData"), harms = o.putArray("HarmData");
        long midnight = today().atStartOfDay(ZONE).toEpochSecond();
        double[][] days = new double[10][];
        for (int d = 0; d < days.length; d++) {
            days[d] = aggregate(lat, lon, midnight + d * 86400L, 24);
        }
        for (JsonNode plant : land.get("plants")) {
            JsonNode s = ref("species", plant.asInt());
            String type = ref("speciesTypes", s.get("specId").asInt()).get("name").asText();
            plants.addObject().put("Plantid", s.get("id").asInt()).put("specTypeId", s.get("specId").asInt())
                    .put("landId", land.get("id").asInt()).put("Plantname", s.get("name").asText()).put("Planttype", type)
                    .put("bugWarning", 0).put("agentWarning", 0);
            for (JsonNode r : data.get("relations")) {
                if (r.get("type").asInt() != s.get("specId").asInt()) {
                    continue;
                }
                JsonNode h = ref("harms", r.get("harm").asInt());
                LocalDate[] window = season(h, lat);
                ObjectNode harm = harms.addObject().put("PlantId", s.get("id").asInt()).put("Plantname", s.get("name").asText())
                        .put("Planttype", type).put("HarmName", h.get("name").asText()).put("Harmtype", h.get("harm_type_id").asInt())
                        .put("Harmid", h.get("id").asInt()).put("IsOptional", r.get("optional").asInt())
                        .put("Start_date", window[0].toString()).put("End_date", window[1].toString()).put("position", harms.size() - 1);
                ArrayNode levels = harm.putArray("harmIconIndex");
                for (int d = 0; d < 7; d++) {
                    LocalDate date = today().plusDays(d);
                    int level = date.isBefore(window[0]) || date.isAfter(window[1]) ? 1 : favourable(h, days[d]) ? 4 : 2;
                    for (int ahead = 1; level == 2 && ahead <= 3; ahead++) {
                        level = favourable(h, days[d + ahead]) ? 3 : 2;
                    }
                    levels.add(level);
                }
            }
        }
        // hourly from today 00:00 up to 24 hours after the hour the land detail table starts at (now - 1)
        ArrayNode hourly = o.putArray("TudayWeather");
        int hours = 24 + Math.max(LocalDateTime.now(ZONE).getHour() - 1, 0);
        for (int i = 0; i < hours; i++) {
            long t = midnight + i * 3600L;
            double[] w = weather(lat, lon, t);
            hourly.addObject().put("order_id", i + 1).put("ValTime", t).put("T2", round(w[0], 1)).put("Prec", round(w[2], 1))
                    .put("PrecProb1h", Math.round(100 * clamp((w[1] - 0.45) / 0.4))).put("RHU2", Math.round(w[3]))
                    .put("WSpeed10", round(w[4], 1)).put("STL1", round(w[5], 1)).put("SMI1", round(w[6], 2))
                    .put("weather", code(w[1], w[2], w[0]));
        }
        ArrayNode sixHourly = o.putArray("WeekWeatherRecords");
        for (int i = 0; i < 28; i++) {
            long t = midnight + i * 6 * 3600L;
            double[] a = aggregate(lat, lon, t, 6), mid = weather(lat, lon, t + 3 * 3600L);
            sixHourly.addObject().put("order_id", i + 1).put("ValTime", t).put("Tmax6h", round(a[3], 1))
                    .put("Tmin6h", round(a[2], 1)).put("Prec6h", round(a[4], 1)).put("PrecProb", Math.round(100 * clamp((a[6] - 0.45) / 0.4)))
                    .put("RHU2", Math.round(a[1])).put("WSpeed6h", round(a[5], 1)).put("STL1", round(mid[5], 1))
                    .put("SMI1", round(mid[6], 2)).put("weather6h", code(a[6], a[4] / 6, a[0]));
        }
        ArrayNode warnings = o.putArray("warnings");
        for (int d = 0; d < 2; d++) {
            warn(warnings, d, "Erős szél", days[d][5] >= 5.5, days[d][5] >= 7,
                    "Széllökések " + Math.round(days[d][5] * 3.6) + " km/h körül.");
            warn(warnings, d, "Eső", days[d][4] >= 5, days[d][4] >= 10, Math.round(days[d][4]) + " mm csapadék várható.");
            warn(warnings, d, "Fagy", days[d][2] <= -5, days[d][2] <= -10, "Minimum " + Math.round(days[d][2]) + " °C.");
            warn(warnings, d, "Hőség", days[d][3] >= 30, days[d][3] >= 35, "Maximum " + Math.round(days[d][3]) + " °C.");
        }
        return o;
    }

    static void warn(ArrayNode warnings, int day, String name, boolean yellow, boolean orange, String description) {
        if (yellow) {
            warnings.addObject().put("name", name).put("description", description).put("level", orange ? 2 : 1).put("day", day);
        }
    }

    /** A harm's season around today, moved later by 5 days a degree of latitude north of 47°. */
    static LocalDate[] season(JsonNode harm, double lat) {
        LocalDate start = MonthDay.parse("--" + harm.get("season").get(0).asText()).atYear(today().getYear());
        LocalDate end = MonthDay.parse("--" + harm.get("season").get(1).asText()).atYear(today().getYear());
        if (end.isBefore(start)) {
            if (today().isAfter(end)) {
                end = end.plusYears(1);
            } else {
                start = start.minusYears(1);
            }
        }
        long shift = Math.round((lat - 47) * 5);
        return new LocalDate[]{start.plusDays(shift), end.plusDays(shift)};
    }

    /** Weather suits the harm: daily mean temperature in its range, and damp air for a pathogen. */
    static boolean favourable(JsonNode harm, double[] day) {
        return day[0] >= harm.get("temp").get(0).asDouble() && day[0] <= harm.get("temp").get(1).asDouble()
                && (harm.get("harm_type_id").asInt() == 2 || day[1] >= 70);
    }

    /**
     * The weather at one hour, from the place and the time alone: a seasonal mean, slow and fast
     * spells, a daily swing. {temperature °C, cloud 0..1, precipitation mm, humidity %, wind m/s,
     * soil temperature °C, soil moisture 0..1}.
     */
    static double[] weather(double lat, double lon, long t) {
        ZonedDateTime z = Instant.ofEpochSecond(t).atZone(ZONE);
        double h = t / 3600.0;
        double season = 11 - 12 * Math.cos(2 * Math.PI * (z.getDayOfYear() - 20) / 365.25) - 1.2 * (lat - 47);
        double spell = 3 * Math.sin(h / 20 + lon) + 1.5 * Math.sin(h / 8 + lat);
        double swing = 4 * Math.sin(2 * Math.PI * (z.getHour() - 9) / 24);
        double cloud = clamp(0.5 + 0.35 * Math.sin(h / 14 + lat + 2 * lon) + 0.15 * Math.sin(h / 5 + lon));
        return new double[]{season + spell + swing, cloud, cloud > 0.75 ? (cloud - 0.75) * 8 : 0,
                Math.max(20, Math.min(100, 55 + 35 * cloud - 2 * swing)), 1.5 + 3 * (1 + Math.sin(h / 11 + lat * lon)),
                season + spell / 2, 0.25 + 0.2 * (1 + Math.sin(h / 34 + lon))};
    }

    /** {mean temperature, mean humidity, min temperature, max temperature, precipitation sum, max wind, mean cloud} over hours from t. */
    static double[] aggregate(double lat, double lon, long t, int hours) {
        double[] a = {0, 0, Double.MAX_VALUE, -Double.MAX_VALUE, 0, 0, 0};
        for (int i = 0; i < hours; i++) {
            double[] w = weather(lat, lon, t + i * 3600L);
            a[0] += w[0] / hours;
            a[1] += w[3] / hours;
            a[2] = Math.min(a[2], w[0]);
            a[3] = Math.max(a[3], w[0]);
            a[4] += w[2];
            a[5] = Math.max(a[5], w[4]);
            a[6] += w[1] / hours;
        }
        return a;
    }

    /** A weather code the app has an icon for: clear 1 .. overcast 5, drizzle 101, rain 102, heavy rain 202, snow 107/108. */
    static int code(double cloud, double prec, double temperature) {
        if (prec > 0) {
            return temperature < 0 ? (prec > 0.5 ? 108 : 107) : prec > 2 ? 202 : prec > 0.5 ? 102 : 101;
        }
        return cloud < 0.2 ? 1 : cloud < 0.4 ? 2 : cloud < 0.6 ? 3 : cloud < 0.75 ? 4 : 5;
    }

    // --- expert records and forum ---

    void stamp(ObjectNode o) {
        String now = LocalDateTime.now(ZONE).format(STAMP);
        if (!o.has("created")) {
            o.put("created", now).put("created_by", o.get("user").asInt()).put("modified", "").put("modified_by", 0);
        } else {
            o.put("modified", now).put("modified_by", o.get("user").asInt());
        }
    }

    /** Every record, modifiable by its owner only. */
    ArrayNode owned(List<ObjectNode> records) throws RpcError {
        int me = myId();
        ArrayNode list = JSON.createArrayNode();
        for (ObjectNode o : records) {
            list.add(((ObjectNode) o.deepCopy().without("user")).put("modifiable", o.get("user").asInt() == me ? 1 : 0));
        }
        return list;
    }

    ObjectNode addTopic(ObjectNode user, int main, String name) {
        ObjectNode t = JSON.createObjectNode().put("id", ++lastId).put("main", main).put("name", name)
                .put("created_by", user.get("id").asInt()).put("created_by_name", user.get("name").asText())
                .put("created", LocalDateTime.now(ZONE).format(STAMP)).put("featured", 0).put("closed", 0).put("deleted", 0);
        topics.add(t);
        return t;
    }

    void addPost(ObjectNode user, int topic, String message, int replied) {
        posts.add(JSON.createObjectNode().put("id", ++lastId).put("topic", topic).put("message", message).put("deleted", 0)
                .put("replied_forum_post_id", replied).put("user_id", user.get("id").asInt())
                .put("user_name", user.get("name").asText()).put("created", LocalDateTime.now(ZONE).format(STAMP)).put("modified", ""));
    }

    List<ObjectNode> postsOf(int topic) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode post : mine(posts, "topic", topic)) {
            if (post.get("deleted").asInt() == 0) {
                list.add(post);
            }
        }
        return list;
    }

    /** Main topics, topics and posts whose name or text holds the words; the expert forum only for experts. */
    ObjectNode search(String words, boolean expert) {
        ObjectNode o = JSON.createObjectNode();
        ArrayNode mains = o.putArray("MTopic"), found = o.putArray("Topic"), hits = o.putArray("posts");
        for (ObjectNode m : mainTopics) {
            if (m.get("is_for_expert").asInt() == 1 && !expert) {
                continue;
            }
            String main = m.get("name").asText();
            if (main.toLowerCase().contains(words)) {
                mains.addObject().put("id", m.get("id").asInt()).put("name", main).put("forum_main_topic_name", main);
            }
            for (ObjectNode t : mine(topics, "main", m.get("id").asInt())) {
                if (t.get("name").asText().toLowerCase().contains(words)) {
                    found.addObject().put("id", t.get("id").asInt()).put("name", t.get("name").asText())
                            .put("forum_main_topic_id", m.get("id").asInt()).put("forum_main_topic_name", main);
                }
                for (ObjectNode post : postsOf(t.get("id").asInt())) {
                    if (post.get("message").asText().toLowerCase().contains(words)) {
                        hits.addObject().put("id", post.get("id").asInt()).put("forum_topic_id", t.get("id").asInt())
                                .put("forum_topic_name", t.get("name").asText()).put("forum_main_topic_id", m.get("id").asInt())
                                .put("forum_main_topic_name", main).put("message", post.get("message").asText())
                                .put("replied_forum_post_id", post.get("replied_forum_post_id").asInt())
                                .put("name", post.get("user_name").asText());
                    }
                }
            }
        }
        return o;
    }

    // --- helpers ---

    static LocalDate today() {
        return LocalDate.now(ZONE);
    }

    static JsonNode yes() {
        return bool(true);
    }

    static JsonNode bool(boolean b) {
        return JSON.getNodeFactory().booleanNode(b);
    }

    /** A string parameter; a missing one or null is "". */
    static String text(JsonNode p, String key) {
        return p.hasNonNull(key) ? p.get(key).asText() : "";
    }

    static ObjectNode pick(JsonNode from, String... keys) {
        ObjectNode o = JSON.createObjectNode();
        for (String key : keys) {
            o.set(key, from.get(key));
        }
        return o;
    }

    /** A reference data entry by id, or -32602. */
    JsonNode ref(String list, int id) throws RpcError {
        for (JsonNode o : data.get(list)) {
            if (o.get("id").asInt() == id) {
                return o;
            }
        }
        throw new RpcError(-32602, "No " + list + " with id " + id);
    }

    List<JsonNode> phenology(int type) {
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode s : data.get("phenology")) {
            if (s.get("type").asInt() == type) {
                list.add(s);
            }
        }
        return list;
    }

    List<JsonNode> harmsOf(int type) throws RpcError {
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode r : data.get("relations")) {
            if (r.get("type").asInt() == type) {
                list.add(ref("harms", r.get("harm").asInt()));
            }
        }
        return list;
    }

    static ObjectNode find(List<ObjectNode> list, int id) {
        for (ObjectNode o : list) {
            if (o.get("id").asInt() == id) {
                return o;
            }
        }
        return null;
    }

    static List<ObjectNode> mine(List<ObjectNode> list, int user) {
        return mine(list, "user", user);
    }

    static List<ObjectNode> mine(List<ObjectNode> list, String key, int value) {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode o : list) {
            if (o.get(key).asInt() == value) {
                found.add(o);
            }
        }
        return found;
    }

    /** A record by id, or -32602. */
    static ObjectNode get(List<ObjectNode> list, int id) throws RpcError {
        ObjectNode o = find(list, id);
        if (o == null) {
            throw new RpcError(-32602, "No record " + id);
        }
        return o;
    }

    /** The caller's own record by id, or -32602. */
    ObjectNode own(List<ObjectNode> list, int id) throws RpcError {
        return get(mine(list, myId()), id);
    }

    ObjectNode newItem(List<ObjectNode> list, int user) {
        ObjectNode o = JSON.createObjectNode().put("id", ++lastId).put("user", user);
        list.add(o);
        return o;
    }

    String img(String name) {
        return base + "/img/" + name + ".png";
    }

    /** A 64x64 PNG of one colour, the colour told by the path, so different images look different. */
    static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[64 * 64];
        Arrays.fill(pixels, Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.45f, 0.8f));
        image.setRGB(0, 0, 64, 64, pixels, 0, 64);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }

    static double round(double v, int digits) {
        double scale = Math.pow(10, digits);
        return Math.round(v * scale) / scale;
    }
}
