/*
 * Stand-in for the in-house ads backend, a REST data service that can't be reached here. It
 * answers GET /<app id>/<key>/data/<Table> for the tables in data/<Table>.json beside it
 * (Interstitial and MoreApps), applying the request's where (Field!='value'), sortBy (Field asc)
 * and pageSize, for its own app id and key alone, and serves the files in images/ that the rows
 * name. The tests start it themselves; from the project folder it starts with
 *
 *     java stubs/backend/adsbackend/AdsBackend.java [port]
 */
package adsbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves each request from files under the given folder on one localhost HttpServer. A path of the
 * form /images/<name> returns that file's bytes. A data path with the matching app id and key
 * reads data/<Table>.json and hands its text and the raw query string to query, and send writes
 * the status, type and body. query cuts the table into rows as brace-delimited objects with no
 * braces inside and reads fields by regex. It compares sortBy values as numbers, or as strings
 * where either fails to parse. It returns null for an unreadable parameter, which the handler
 * turns into 400; a missing table gives 404 and a wrong id or key 401.
 */
public class AdsBackend {
    // The app id and key that strings.xml names in application_id and secret_key.
    static final String APP_ID = "bestbodyshape";
    static final String SECRET_KEY = "local-key";
    public static final int PORT = 8089;

    private static final Pattern ROW = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"[^\"]*\"|[-\\d.]+)");
    private static final Pattern WHERE = Pattern.compile("(\\w+)!='([^']*)'");
    private static final Pattern SORT = Pattern.compile("(\\w+) asc");

    public static HttpServer start(int port, final File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String[] path = exchange.getRequestURI().getPath().split("/");
                if (path.length == 3 && path[1].equals("images")) {
                    File image = new File(new File(dir, "images"), path[2]);
                    if (image.isFile()) {
                        send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
                    } else {
                        send(exchange, 404, "text/plain", "No such image".getBytes(StandardCharsets.UTF_8));
                    }
                } else if (path.length != 5 || !path[3].equals("data")) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else if (!path[1].equals(APP_ID) || !path[2].equals(SECRET_KEY)) {
                    send(exchange, 401, "text/plain", "Wrong app id or key".getBytes(StandardCharsets.UTF_8));
                } else {
                    File table = new File(new File(dir, "data"), path[4] + ".json");
                    String body = table.isFile() ? query(new String(Files.readAllBytes(table.toPath()), StandardCharsets.UTF_8),
                            exchange.getRequestURI().getRawQuery()) : null;
                    if (body == null) {
                        send(exchange, table.isFile() ? 400 : 404, "text/plain", "Bad request".getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        });
        server.start();
        return server;
    }

    /**
     * The table's rows that the query's where, sortBy and pageSize keep, as a JSON array; null
     * when the query can't be read.
     */
    static String query(String table, String rawQuery) {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        List<String> rows = new ArrayList<String>();
        Matcher row = ROW.matcher(table);
        while (row.find()) {
            rows.add(row.group());
        }
        if (params.containsKey("where")) {
            Matcher where = WHERE.matcher(params.get("where"));
            if (!where.matches()) {
                return null;
            }
            List<String> kept = new ArrayList<String>();
            for (String r : rows) {
                if (!where.group(2).equals(field(r, where.group(1)))) {
                    kept.add(r);
                }
            }
            rows = kept;
        }
        if (params.containsKey("sortBy")) {
            final Matcher sort = SORT.matcher(params.get("sortBy"));
            if (!sort.matches()) {
                return null;
            }
            Collections.sort(rows, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    String x = field(a, sort.group(1));
                    String y = field(b, sort.group(1));
                    try {
                        return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
                    } catch (RuntimeException e) {
                        return String.valueOf(x).compareTo(String.valueOf(y));
                    }
                }
            });
        }
        if (params.containsKey("pageSize")) {
            try {
                rows = rows.subList(0, Math.min(rows.size(), Integer.parseInt(params.get("pageSize"))));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return "[" + String.join(",", rows) + "]";
    }

    /** A field's value in a row, without its quotes; null when the row has no such field. */
    private static String field(String row, String name) {
        Matcher field = FIELD.matcher(row);
        while (field.find()) {
            if (field.group(1).equals(name)) {
                return field.group(2).replaceAll("^\"|\"$", "");
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port, new File("stubs/backend"));
        System.out.println("Ads backend on http://localhost:" + port);
    }
}
