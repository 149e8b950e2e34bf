/*
 * Answers both request forms on a local HTTP server: it takes the first coordinate pair from the
 * decoded query, finds its zone with timeshape and returns JSON with status 200.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.iakovlev.timeshape.TimeZoneEngine;

/**
 * Stand-in for the time-zone web services (GeoNames' timezoneJSON and Yahoo's YQL placefinder),
 * which cannot be reached here. It answers both request forms from the coordinates it is sent,
 * finding the zone with timeshape. stubs/hosts maps the services' host names to 127.0.0.1, and
 * the tests' JVM reads it through -Djdk.net.hosts.file.
 */
public class ZoneWebService {

    private static final Pattern GEONAMES = Pattern.compile("lat=(-?[\\d.]+)&lng=(-?[\\d.]+)");
    private static final Pattern YAHOO = Pattern.compile("text=\"(-?[\\d.]+),(-?[\\d.]+)\"");
    private static TimeZoneEngine engine;

    private final HttpServer server;
    /** How many requests were answered. */
    public final AtomicInteger requests = new AtomicInteger();

    public ZoneWebService(int port) throws IOException {
        synchronized (ZoneWebService.class) {
            if (engine == null) {
                engine = TimeZoneEngine.initialize();
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/timezoneJSON", exchange -> answer(exchange, GEONAMES, false));
        server.createContext("/v1/public/yql", exchange -> answer(exchange, YAHOO, true));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, Pattern coordinates, boolean yahoo) throws IOException {
        requests.incrementAndGet();
        String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        Matcher m = coordinates.matcher(query);
        Optional<ZoneId> zone = m.find()
                ? engine.query(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)))
                : Optional.empty();
        String body;
        if (yahoo) {
            body = zone.map(z -> "{\"query\":{\"count\":1,\"results\":{\"Result\":{\"timezone\":\"" + z + "\"}}}}")
                    .orElse("{\"query\":{\"count\":0,\"results\":null}}");
        } else {
            // Only timezoneId is returned and no username is checked, unlike GeoNames, which also
            // sends offsets and country fields.
            body = zone.map(z -> "{\"timezoneId\":\"" + z + "\"}")
                    .orElse("{\"status\":{\"message\":\"no timezone information found\",\"value\":15}}");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
