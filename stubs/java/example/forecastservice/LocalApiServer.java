/*
 * Local stand-in for the forecast service's API server, which cannot be reached here.
 *
 * It answers, on 127.0.0.1 port 80, whatever the Host header says:
 *   /api/touroku/sakura_touroku.html   entity=start_up   (host img.forecast-service.example)
 *   /api/data/sakurakaika/api.php      entity=spot_list, entity=info_list
 *                                                        (host ap.forecast-service.example)
 *   any other path: a tiny HTML page (the web pages of a.forecast-service.example).
 * The host names reach it through the hosts file stubs/hosts (-Djdk.net.hosts.file).
 *
 * Answers are JSON objects with "code" (1 success, 11 success with a message, 2 error,
 * 3 maintenance, 4 out of service), "message" and "result_list", computed from the request and
 * from the data files in stubs/data (or the directory named by -Dforecastservice.data):
 *   spots.tsv           one spot a line, tab-separated, first line the column names
 *   infos.tsv           one notice a line, tab-separated, first line the column names
 *   start_up.properties start_up settings (UTF-8)
 *
 * Start: LocalApiServer.start() from a test (once per JVM, daemon threads), or by hand from the
 * project directory:
 *   javac -d target/localapi stubs/java/example/forecastservice/LocalApiServer.java
 *   java -cp target/localapi example.forecastservice.LocalApiServer
 */
package example.forecastservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalApiServer {

    public static final int PORT = 80;

    static final String START_UP_PATH = "/api/touroku/sakura_touroku.html";
    static final String API_PATH = "/api/data/sakurakaika/api.php";

    /** Columns written as JSON numbers; every other column is a string. */
    static final List<String> NUMBER_COLUMNS =
            Arrays.asList("latitude", "longitude", "stage", "geo_catch_day", "view_type");

    private static LocalApiServer running;

    private final List<Map<String, String>> spots;
    private final List<Map<String, String>> infos;
    private final Properties startUp;
    private final Map<String, String> overrides = new ConcurrentHashMap<String, String>();

    private LocalApiServer(Path dataDir) throws IOException {
        spots = readTable(dataDir.resolve("spots.tsv"));
        infos = readTable(dataDir.resolve("infos.tsv"));
        startUp = new Properties();
        try (Reader reader = Files.newBufferedReader(dataDir.resolve("start_up.properties"), StandardCharsets.UTF_8)) {
            startUp.load(reader);
        }
    }

    /** Starts the server once per JVM and returns the running one. */
    public static synchronized LocalApiServer start() {
        if (running != null) {
            return running;
        }
        try {
            LocalApiServer server = new LocalApiServer(Paths.get(System.getProperty("forecastservice.data", "stubs/data")));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            http.createContext("/", server::handle);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "LocalApiServer");
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(executor);
            // The dispatcher thread takes its daemon flag from the thread that calls start().
            Thread starter = new Thread(http::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            running = server;
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException("LocalApiServer could not start on 127.0.0.1:" + PORT, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Overrides one start_up setting (a key of start_up.properties), e.g. ("maintenance", true). */
    public void setStartUp(String key, Object value) {
        overrides.put(key, String.valueOf(value));
    }

    /** Drops every override made with setStartUp. */
    public void reset() {
        overrides.clear();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("LocalApiServer listening on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String entity = query.get("entity");
            String body;
            if (START_UP_PATH.equals(path)) {
                body = "start_up".equals(entity) ? startUp(query) : error("不明なリクエストです。");
            } else if (API_PATH.equals(path)) {
                if ("spot_list".equals(entity)) {
                    body = spotList(query);
                } else if ("info_list".equals(entity)) {
                    body = infoList(query);
                } else {
                    body = error("不明なリクエストです。");
                }
            } else {
                send(exchange, "text/html; charset=UTF-8",
                        "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>page</title></head>"
                                + "<body><p>local page</p></body></html>");
                return;
            }
            send(exchange, "application/json; charset=UTF-8", body);
        } finally {
            exchange.close();
        }
    }

    private String startUp(Map<String, String> query) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        String year = query.get("year");
        if (Boolean.parseBoolean(setting("maintenance"))) {
            answer.put("code", 3);
            answer.put("message", setting("maintenance_message"));
        } else if (year != null && !year.equals(setting("season_year"))) {
            answer.put("code", 4);
            answer.put("message", setting("out_of_service_message"));
            answer.put("alert_button_text", setting("alert_button_text"));
            answer.put("alert_button_link", setting("alert_button_link"));
        } else {
            String version = query.get("app_version");
            if (version != null && version.length() > 0
                    && compareVersions(version, setting("latest_version")) < 0) {
                answer.put("code", 11);
                answer.put("message", setting("update_message"));
            } else {
                answer.put("code", 1);
                answer.put("message", "");
            }
            answer.put("share_format_visit", setting("share_format_visit"));
            answer.put("share_format_spot", setting("share_format_spot"));
            answer.put("share_format_app", setting("share_format_app"));
            answer.put("share_url", setting("share_url"));
            answer.put("share_hash_tag", setting("share_hash_tag"));
        }
        answer.put("result_list", new ArrayList<Map<String, String>>());
        return toJson(answer);
    }

    private String spotList(Map<String, String> query) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        String spotIds = query.get("spot_ids");
        String count = query.get("count");
        if (spotIds != null) {
            for (String id : spotIds.split(",")) {
                for (Map<String, String> spot : spots) {
                    if (spot.get("spot_id").equals(id.trim())) {
                        result.add(spot);
                    }
                }
            }
        } else if (count != null) {
            int n;
            try {
                n = Integer.parseInt(count.trim());
            } catch (NumberFormatException e) {
                return error("件数が正しくありません。");
            }
            result.addAll(spots);
            String lat = query.get("now_latitude");
            String lng = query.get("now_longitude");
            if (lat != null && lng != null) {
                final double nowLat;
                final double nowLng;
                try {
                    nowLat = Double.parseDouble(lat);
                    nowLng = Double.parseDouble(lng);
                } catch (NumberFormatException e) {
                    return error("現在地が正しくありません。");
                }
                final Map<Map<String, String>, Double> distance = new HashMap<Map<String, String>, Double>();
                for (Map<String, String> spot : result) {
                    distance.put(spot, hubeny(nowLat, nowLng,
                            Double.parseDouble(spot.get("latitude")), Double.parseDouble(spot.get("longitude"))));
                }
                Collections.sort(result, (a, b) -> Double.compare(distance.get(a), distance.get(b)));
            }
            if (n < result.size()) {
                result = new ArrayList<Map<String, String>>(result.subList(0, Math.max(n, 0)));
            }
        } else {
            result.addAll(spots);
        }
        return success(result);
    }

    private String infoList(Map<String, String> query) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>(infos);
        // Newest first: date_string is yyyy.MM.dd, then the larger info_id.
        Collections.sort(result, (a, b) -> {
            int c = b.get("date_string").compareTo(a.get("date_string"));
            return c != 0 ? c : Long.compare(Long.parseLong(b.get("info_id")), Long.parseLong(a.get("info_id")));
        });
        if ("1".equals(query.get("new")) && result.size() > 1) {
            result = new ArrayList<Map<String, String>>(result.subList(0, 1));
        }
        return success(result);
    }

    private String success(List<Map<String, String>> list) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("code", 1);
        answer.put("message", "");
        answer.put("result_list", list);
        return toJson(answer);
    }

    private String error(String message) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("code", 2);
        answer.put("message", message);
        answer.put("result_list", new ArrayList<Map<String, String>>());
        return toJson(answer);
    }

    private String setting(String key) {
        String value = overrides.get(key);
        return value != null ? value : startUp.getProperty(key, "");
    }

    private static void send(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- helpers ----

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** Compares dotted versions part by part as numbers ("3.10" > "3.9"); a non-number part is 0. */
    static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Integer.compare(versionPart(pa, i), versionPart(pb, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[i].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Distance in metres between two points, Hubeny's formula on the WGS84 ellipsoid. */
    static double hubeny(double lat1, double lng1, double lat2, double lng2) {
        double a = 6378137.0;
        double e2 = 0.00669437999019758;
        double dy = Math.toRadians(lat1 - lat2);
        double dx = Math.toRadians(lng1 - lng2);
        double my = Math.toRadians((lat1 + lat2) / 2);
        double w = Math.sqrt(1 - e2 * Math.sin(my) * Math.sin(my));
        double m = a * (1 - e2) / (w * w * w);
        double n = a / w;
        return Math.sqrt(dy * m * dy * m + dx * n * Math.cos(my) * dx * n * Math.cos(my));
    }

    /** Reads a tab-separated table whose first line names the columns. */
    static List<Map<String, String>> readTable(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        String[] columns = lines.get(0).split("\t", -1);
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isEmpty()) {
                continue;
            }
            String[] values = line.split("\t", -1);
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (int i = 0; i < columns.length; i++) {
                row.put(columns[i], i < values.length ? values[i] : "");
            }
            rows.add(row);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                quote(sb, e.getKey());
                sb.append(':');
                if (NUMBER_COLUMNS.contains(e.getKey()) && e.getValue() instanceof String
                        && !((String) e.getValue()).isEmpty()) {
                    sb.append(e.getValue());
                } else {
                    sb.append(toJson(e.getValue()));
                }
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object item : (List<Object>) value) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append(toJson(item));
            }
            sb.append(']');
        } else if (value instanceof Number) {
            sb.append(value);
        } else {
            quote(sb, String.valueOf(value));
        }
        return sb.toString();
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}
