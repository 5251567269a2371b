package ch.drareren.naturalist.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stub of the observation server, for the tests and the start command; it is no part of the app.
 * It is the JDK's own HTTPS server on 127.0.0.1 (an ephemeral port) with the self-signed
 * certificate of stub-keystore.p12, and it serves the data of stub-data.json in the wire format
 * of app.sync.DrarerenSync: GET and POST requests to base + name, the credentials in user_email
 * and the salted hash user_pw, JSON answers ("{base}" in its data becomes its address), "OK" for
 * what the app sends. It refuses wrong credentials with 401 (a visitor, without any, may read
 * the species, "around me" and "rare"), keeps what the app sends and serves it back in "my observations" and
 * "in verification" (a rare species), picks "around me" and "rare" by distance from the position
 * sent, answers the place search from its places, serves one tile image for every map tile and,
 * under media/, the pictures sent and the sounds of its data.
 */
public final class StubServer {

    /** Folder of the data file and the keystore; the system property stub.dir overrides it. */
    public static final String DIR = System.getProperty("stub.dir", "stubs/ch/drareren/naturalist/stub/");
    /** The keystore clients trust through javax.net.ssl.trustStore (type PKCS12). */
    public static final String KEYSTORE = DIR + "stub-keystore.p12";
    public static final String KEYSTORE_PASSWORD = "stubpass";

    /** The server sends a name in each of these languages, empty where it has none. */
    private static final List<String> LANGUAGES = Arrays.asList("latin", "english", "french", "german", "italian", "spanish", "catalan", "dutch", "czech", "danish", "estonian", "finnish", "lithuanian", "norwegian", "polish", "portuguese", "russian", "slovak", "swedish", "basque", "faeroe", "icelandic", "croatian", "serbian", "latvian");
    private static final List<String> RARE = Arrays.asList("rare", "veryrare", "never");
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Map<String, List<JsonNode>> received = new HashMap<>();
    private static final Map<String, byte[]> media = new HashMap<>();
    private static final Map<Long, ArrayNode> pictures = new HashMap<>();
    private static ObjectNode data;
    private static String baseUrl;
    private static long lastId = 2000;

    private StubServer() {
    }

    /** Starts the server once per class loader (each call reloads its data) and returns its base address, ending with "/". */
    public static synchronized String start() throws Exception {
        data = (ObjectNode) mapper.readTree(new File(DIR + "stub-data.json"));
        data.path("sounds").fields().forEachRemaining(sound -> media.put(sound.getKey(), Base64.getDecoder().decode(sound.getValue().asText())));
        if (baseUrl != null) {
            return baseUrl;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        // Started from a daemon thread, so that the server's own thread does not keep the JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        baseUrl = "https://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        return baseUrl;
    }

    /** The bodies the app sent to one name ("observations", "media", "place", ...), oldest first. */
    public static synchronized List<JsonNode> received(String name) {
        return new ArrayList<>(received.getOrDefault(name, new ArrayList<>()));
    }

    /** The data served, which a test may change (for example version.min_version). */
    public static synchronized ObjectNode data() {
        return data;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        try {
            answer = answer(exchange);
            if (answer == null) {
                status = 401;
                answer = new byte[0];
            }
        } catch (FileNotFoundException e) {
            status = 404;
            answer = new byte[0];
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** The answer to one request, or null when the credentials are wrong. */
    private static synchronized byte[] answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.contains("/tiles/")) {
            return Base64.getDecoder().decode(data.get("tile").asText());
        }
        if (path.contains("/media/")) {
            if (!media.containsKey(name)) {
                throw new FileNotFoundException(path);
            }
            return media.get(name);
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        ObjectNode user = null;
        for (JsonNode candidate : data.get("users")) {
            if (candidate.get("email").asText().equals(query.get("user_email"))
                    && hash(candidate.get("password").asText()).equals(query.get("user_pw"))) {
                user = (ObjectNode) candidate;
            }
        }
        // A visitor (no credentials at all) may read the species and the lists around a position.
        boolean visitor = query.getOrDefault("user_email", "").isEmpty() && query.getOrDefault("user_pw", "").isEmpty()
                && (name.equals("species") || name.equals("observations") && Arrays.asList("around", "rare").contains(query.get("type")));
        if (user == null && !visitor) {
            return null;
        }
        if (exchange.getRequestMethod().equals("POST")) {
            receive(name, read(exchange.getRequestBody()), user);
            return "OK".getBytes(StandardCharsets.UTF_8);
        }
        ObjectNode out = mapper.createObjectNode();
        switch (name) {
            case "login":
                out.set("user", user.get("user"));
                break;
            case "websites":
                out.set("websites", data.get("websites"));
                out.set("taxo_websites", data.get("taxo_websites"));
                break;
            case "species":
                species(out, query.get("taxo_websites"));
                break;
            case "maps":
                out.set("layers", data.get("layers"));
                break;
            case "protocol_sites":
                out.set("protocols", data.get("protocols"));
                out.set("sites", data.get("sites"));
                break;
            case "projects":
                out.set("projects", data.get("projects"));
                break;
            case "config":
                out.set("config", data.get("config"));
                out.set("mb_config", data.get("mb_config"));
                out.set("preferences", user.get("preferences"));
                break;
            case "version":
                out.setAll((ObjectNode) data.get("version"));
                out.put("time", System.currentTimeMillis() / 1000);
                break;
            case "observations":
                observations(out.putArray("observations"), query, user);
                break;
            case "geo_search":
                places(out.putArray("places"), query);
                break;
            default:
                throw new FileNotFoundException(path);
        }
        return mapper.writeValueAsString(out).replace("{base}", baseUrl).getBytes(StandardCharsets.UTF_8);
    }

    /** Keeps what the app sent; sent observations join the server's observations. */
    private static void receive(String name, JsonNode body, ObjectNode user) {
        received.computeIfAbsent(name, key -> new ArrayList<>()).add(body);
        if (name.equals("media")) {
            String file = (++lastId) + ".jpg";
            media.put(file, Base64.getDecoder().decode(body.path("image").asText()));
            pictures.computeIfAbsent(body.path("id_observation").asLong(), key -> mapper.createArrayNode())
                    .addObject().put("image_url", baseUrl + "media/" + file);
        } else if (name.equals("preferences")) {
            user.set("preferences", body);
        } else if (name.equals("observations")) {
            for (JsonNode row : body.path("observations")) {
                ObjectNode observation = ((ObjectNode) row).deepCopy();
                long id = ++lastId;
                JsonNode species = find("species", row.path("id_specie").asLong());
                observation.put("id", id).put("owner", user.get("email").asText())
                        .put("id_universal", species.path("websites").path(0).asInt(1) + "_" + id)
                        .put("observer_name", user.at("/user/user_firstname").asText() + " " + user.at("/user/user_lastname").asText())
                        .put("insert_date", System.currentTimeMillis());
                if (!row.path("estimation_code").isTextual()) {
                    observation.put("estimation_code", "EXACT_VALUE");
                }
                if (row.path("no_time").isNull() || row.path("no_time").isMissingNode()) {
                    observation.put("no_time", false);
                }
                ArrayNode images = pictures.remove(row.path("_id").asLong());
                observation.set("pictures", images == null ? mapper.createArrayNode() : images);
                observation.remove("_id");
                data.withArray("observations").add(observation);
            }
        }
    }

    /** Groups, families and species, each species used when its group's chosen website lists it. */
    private static void species(ObjectNode out, String taxoWebsites) {
        Map<Long, Long> chosen = new HashMap<>();
        for (String pair : (taxoWebsites == null ? "" : taxoWebsites).split(",")) {
            String[] groupWebsite = pair.split(":");
            if (groupWebsite.length == 2) {
                chosen.put(Long.valueOf(groupWebsite[0]), Long.valueOf(groupWebsite[1]));
            }
        }
        out.set("taxo_groups", data.get("taxo_groups"));
        out.set("families", data.get("families"));
        ArrayNode list = out.putArray("species");
        for (JsonNode species : data.get("species")) {
            Long website = chosen.get(find("families", species.get("id_family").asLong()).get("id_taxo_group").asLong());
            boolean used = false;
            for (JsonNode listed : species.get("websites")) {
                used |= website != null && listed.asLong() == website;
            }
            ObjectNode copy = ((ObjectNode) species).deepCopy();
            copy.remove("websites");
            for (String language : LANGUAGES) {
                if (!copy.has(language + "_name")) {
                    copy.put(language + "_name", "");
                }
            }
            list.add(copy.put("is_used", used));
        }
    }

    /** "mine", "verification" (mine, of a rare species), "around" and "rare" (near the position). */
    private static void observations(ArrayNode list, Map<String, String> query, ObjectNode user) {
        String type = query.get("type");
        double radius = data.get("radius_km").asDouble();
        for (JsonNode observation : data.get("observations")) {
            boolean mine = user != null && observation.path("owner").asText().equals(user.get("email").asText());
            boolean rare = RARE.contains(find("species", observation.path("id_specie").asLong()).path("rarity").asText());
            boolean near = (type.equals("around") || type.equals("rare"))
                    && distance(query, observation.path("latitude").asDouble(), observation.path("longitude").asDouble()) <= radius;
            if (type.equals("mine") ? mine : type.equals("verification") ? mine && rare : type.equals("rare") ? near && rare : near) {
                list.add(observation);
            }
        }
    }

    /** The places whose name holds the query, nearest first. */
    private static void places(ArrayNode list, Map<String, String> query) {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode place : data.get("places")) {
            if (place.get("name").asText().toLowerCase().contains(query.getOrDefault("query", "").toLowerCase())) {
                found.add(place);
            }
        }
        found.sort((a, b) -> Double.compare(distance(query, a.get("lat").asDouble(), a.get("lon").asDouble()),
                distance(query, b.get("lat").asDouble(), b.get("lon").asDouble())));
        list.addAll(found);
    }

    /** Kilometres from the lat and lon of the query to a point (haversine). */
    private static double distance(Map<String, String> query, double lat, double lon) {
        double lat0 = Math.toRadians(Double.parseDouble(query.getOrDefault("lat", "0")));
        double lon0 = Math.toRadians(Double.parseDouble(query.getOrDefault("lon", "0")));
        double dLat = Math.toRadians(lat) - lat0;
        double dLon = Math.toRadians(lon) - lon0;
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat0) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private static JsonNode find(String list, long id) {
        for (JsonNode row : data.get(list)) {
            if (row.get("id").asLong() == id) {
                return row;
            }
        }
        return mapper.createObjectNode();
    }

    /** The salted double hash the app sends as user_pw. */
    private static String hash(String password) {
        return "_" + md5("SALT_PLACEHOLDER" + md5(password));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request body, plain or gzip (the app declares gzip). */
    private static JsonNode read(InputStream in) throws IOException {
        byte[] body = in.readAllBytes();
        if (body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        return body.length == 0 ? mapper.createObjectNode() : mapper.readTree(body);
    }
}
