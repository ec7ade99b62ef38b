// Stand-in for the reports API server (see README): answers the app's requests from the sightings
// in stubs/server/data.json, with times counted back from now.
package reportsapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Serves the app's HTTP requests on the loopback interface from one JSON file, which the
 * constructor reads once into config, species and sightings. start() binds the server, and one
 * handler at "/" picks a route by path: coloured PNGs under /images/, the config, species with
 * image URLs pointing back at this server, reports inside a box, scan jobs that are polled through
 * /data, and live sightings near a centre from /data and /map/data. Sighting times are counted
 * back from the moment of each request, so answers move with the clock. url() gives a usable
 * address only after start(), since port stays 0 until then.
 */
public final class ReportsServer {

    /** A sighting stays live this long after it was reported. */
    private static final long LIVE_MINUTES = 15;
    /**
     * Distance from the centre within which /data and /map/data report a sighting.
     */
    private static final double LIVE_RADIUS_METRES = 1000;

    /** The config that GET config answers; a run may change it, e.g. to switch live mode on. */
    public final JsonObject config;
    private final JsonArray pokemons;
    private final JsonArray sightings;
    /** Each request's path and query, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Polls so far of each scan job. */
    private final Map<String, AtomicInteger> jobs = new ConcurrentHashMap<>();
    /**
     * Both are set only by start(), so stop() needs start() first.
     */
    private HttpServer http;
    private int port;

    /**
     * The path is relative, so the run must start in the project root; a missing file throws
     * IOException.
     */
    public ReportsServer() throws IOException {
        try (Reader reader = new FileReader("stubs/server/data.json")) {
            JsonObject data = new Gson().fromJson(reader, JsonObject.class);
            config = data.getAsJsonObject("config");
            pokemons = data.getAsJsonArray("pokemons");
            sightings = data.getAsJsonArray("sightings");
        }
    }

    /** Listens on 127.0.0.1 at the given port (0 for a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        // Reads the bound port back, so a request for port 0 returns the port the system chose.
        this.port = http.getAddress().getPort();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    public int port() {
        return port;
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Every request is logged before routing; paths that match no route get 404 with status
     * "error".
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        requests.add(exchange.getRequestURI().toString());
        if (path.startsWith("/images/")) {
            // Drops every non-digit, so "/images/25.png" gives 25.
            send(exchange, 200, "image/png", image(Integer.parseInt(path.replaceAll("\\D", ""))));
            return;
        }
        JsonObject body = new JsonObject();
        int status = 200;
        if (path.equals("/config")) {
            // The shared config object itself is sent, so a property a run adds, such as en_li_a
            // in StartApp, shows in the next answer.
            body = config;
        } else if (path.equals("/pokemons")) {
            JsonArray list = new JsonArray();
            for (JsonElement element : pokemons) {
                // The copy keeps image_url out of the stored species; a numeric number 25 gets
                // url() + "images/25.png".
                JsonObject pokemon = element.getAsJsonObject().deepCopy();
                pokemon.addProperty("image_url", url() + "images/" + pokemon.get("number") + ".png");
                list.add(pokemon);
            }
            body.add("pokemons", list);
        } else if (path.equals("/reports")) {
            body.add("reports", reports(query));
        } else if (path.equals("/scan")) {
            // Ids run job-1, job-2 and so on from the map's size; jobs are never removed, so each
            // id is new.
            String jobId = "job-" + (jobs.size() + 1);
            jobs.put(jobId, new AtomicInteger());
            body.addProperty("jobId", jobId);
            body.addProperty("status", "success");
        } else if (path.equals("/data") && (query.get("job_id") == null || jobs.containsKey(query.get("job_id")))) {
            String jobId = query.get("job_id");
            // A job answers in_progress with no results on its first poll.
            if (jobId != null && jobs.get(jobId).getAndIncrement() == 0) {
                body.addProperty("jobStatus", "in_progress");
            } else {
                body.addProperty("jobStatus", "success");
                // Both centre parameters must be present and numeric, or number() throws.
                body.add("pokemon", live(number(query, "center_latitude"), number(query, "center_longitude")));
            }
            body.addProperty("status", "success");
        } else if (path.matches("/map/data/[^/]+/[^/]+")) {
            // "/map/data/51.5/-0.12" splits into "", "map", "data", "51.5", "-0.12", so parts 3
            // and 4 are latitude and longitude.
            String[] parts = path.split("/");
            body.addProperty("status", "success");
            body.add("pokemon", live(Double.parseDouble(parts[3]), Double.parseDouble(parts[4])));
        } else {
            status = 404;
            body.addProperty("status", "error");
        }
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonArray reports(Map<String, String> query) {
        double north = number(query, "northeast_latitude");
        double east = number(query, "northeast_longitude");
        double south = number(query, "southwest_latitude");
        double west = number(query, "southwest_longitude");
        // Compared as text, so "25" matches a sighting numbered 25 but "025" does not.
        String onlyNumber = query.get("pokemon_number");
        JsonArray reports = new JsonArray();
        for (int i = 0; i < sightings.size(); i++) {
            JsonObject sighting = sightings.get(i).getAsJsonObject();
            double lat = sighting.get("latitude").getAsDouble();
            double lng = sighting.get("longitude").getAsDouble();
            // Edges count as inside the box; all four corner parameters must be in the query.
            if (lat < south || lat > north || lng < west || lng > east
                    || onlyNumber != null && !onlyNumber.equals(sighting.get("pokemon_number").getAsString())) {
                continue;
            }
            JsonObject location = new JsonObject();
            location.addProperty("type", "Point");
            JsonArray coordinates = new JsonArray();
            // GeoJSON order: longitude first, then latitude.
            coordinates.add(lng);
            coordinates.add(lat);
            location.add("coordinates", coordinates);
            JsonObject report = new JsonObject();
            // The id is the sighting's 1-based index in the file, so it stays the same across
            // requests and matches the ids from live().
            report.addProperty("id", i + 1);
            report.add("pokemon_number", sighting.get("pokemon_number"));
            report.add("location_lat_lon", location);
            // Instant.toString gives ISO-8601 in UTC.
            report.addProperty("reported_at", reportedAt(sighting).toString());
            reports.add(report);
        }
        return reports;
    }

    /** The sightings still live within LIVE_RADIUS_METRES of the centre. */
    private JsonArray live(double centerLat, double centerLng) {
        JsonArray live = new JsonArray();
        for (int i = 0; i < sightings.size(); i++) {
            JsonObject sighting = sightings.get(i).getAsJsonObject();
            double lat = sighting.get("latitude").getAsDouble();
            double lng = sighting.get("longitude").getAsDouble();
            // About 111320 metres per degree of latitude; longitude degrees shrink by the cosine
            // of the centre latitude, so at 51.5° one hundredth of a degree east is about 1113 ×
            // 0.6225 ≈ 693 m.
            double metresNorth = (lat - centerLat) * 111320;
            double metresEast = (lng - centerLng) * 111320 * Math.cos(Math.toRadians(centerLat));
            // A sighting lives 15 minutes from reportedAt: minutes_ago 5 leaves about 10 minutes,
            // while minutes_ago 20 is already past and skipped, which is why is_alive can always
            // be true.
            Instant expiration = reportedAt(sighting).plusSeconds(LIVE_MINUTES * 60);
            if (Math.hypot(metresNorth, metresEast) > LIVE_RADIUS_METRES || expiration.isBefore(Instant.now())) {
                continue;
            }
            JsonObject report = new JsonObject();
            report.addProperty("id", i + 1);
            report.addProperty("latitude", lat);
            report.addProperty("longitude", lng);
            report.add("pokemonId", sighting.get("pokemon_number"));
            report.addProperty("is_alive", true);
            // Seconds since the Unix epoch.
            report.addProperty("expiration_time", expiration.getEpochSecond());
            live.add(report);
        }
        return live;
    }

    /**
     * Each call reads the clock anew, so two calls for one sighting can differ slightly.
     */
    private static Instant reportedAt(JsonObject sighting) {
        return Instant.now().minusSeconds(sighting.get("minutes_ago").getAsLong() * 60);
    }

    /** A small PNG of the species' colour, or grey for an unknown number. */
    private byte[] image(int number) throws IOException {
        // Grey when no species has this number; if several do, the last one wins, and its color
        // must be a string that Color.decode accepts, such as "#RRGGBB".
        Color color = Color.GRAY;
        for (JsonElement pokemon : pokemons) {
            if (pokemon.getAsJsonObject().get("number").getAsInt() == number) {
                color = Color.decode(pokemon.getAsJsonObject().get("color").getAsString());
            }
        }
        // A solid 32 by 32 square, filled pixel by pixel.
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A missing parameter makes parseDouble throw NullPointerException, and a non-numeric one
     * NumberFormatException.
     */
    private static double number(Map<String, String> query, String name) {
        return Double.parseDouble(query.get(name));
    }

    /**
     * Values are URL-decoded but keys are not; "a=1&b&c=x%20y" gives a → "1", b → "" and c → "x
     * y", and a repeated key keeps its last value.
     */
    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The body is complete before the headers go, so its exact length is sent; closing the
        // stream ends the exchange.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
