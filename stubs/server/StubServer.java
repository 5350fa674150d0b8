// Stand-in for the weather app's servers (IP location, hourly forecast, radar page);
// every answer comes from ip.csv and forecast.csv in the data folder.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class StubServer {
    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server"));
        System.out.println(s.getAddress().getPort());
    }

    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/ip", ex -> handle(ex, () -> ip(ex, dataDir)));
        s.createContext("/forecast", ex -> handle(ex, () -> forecast(ex, dataDir)));
        s.createContext("/radar", ex -> handle(ex, () -> radar(ex)));
        s.start();
        return s;
    }

    // page answers {status, contentType, body}
    static void handle(HttpExchange ex, Callable<Object[]> page) throws IOException {
        Object[] r;
        try {
            r = page.call();
        } catch (Exception e) {
            r = json(400, "{}");
        }
        byte[] b = ((String) r[2]).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r[1] + "; charset=utf-8");
        ex.sendResponseHeaders((Integer) r[0], b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    static Object[] json(int status, String body) {
        return new Object[]{status, "application/json", body};
    }

    static List<String[]> rows(File dir, String name) throws IOException {
        List<String[]> out = new ArrayList<>();
        List<String> lines = Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) { // skip the header
            if (!line.isBlank()) {
                String[] f = line.split(",", -1);
                for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
                out.add(f);
            }
        }
        return out;
    }

    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static long ipv4(InetAddress a) {
        long v = 0;
        for (byte b : a.getAddress()) v = (v << 8) | (b & 0xff);
        return v;
    }

    static Object[] ip(HttpExchange ex, File dir) throws Exception {
        InetAddress a = ex.getRemoteAddress().getAddress();
        if (a.getAddress().length == 4) { // IPv4 only
            long addr = ipv4(a);
            for (String[] r : rows(dir, "ip.csv")) {
                String[] c = r[0].split("/");
                int bits = c.length > 1 ? Integer.parseInt(c[1]) : 32;
                long mask = (0xffffffffL << (32 - bits)) & 0xffffffffL;
                if ((ipv4(InetAddress.getByName(c[0])) & mask) == (addr & mask)) {
                    return json(200, "{\"city\":" + str(r[1]) + ",\"country\":" + str(r[2])
                            + ",\"country_code\":" + str(r[3]) + ",\"latitude\":" + Double.parseDouble(r[4])
                            + ",\"longitude\":" + Double.parseDouble(r[5]) + "}");
                }
            }
        }
        return json(404, "{}");
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String p : q.split("&")) {
                String[] kv = p.split("=", 2);
                m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return m;
    }

    static Object[] forecast(HttpExchange ex, File dir) throws Exception {
        Map<String, String> q = query(ex);
        if (!q.containsKey("lat") || !q.containsKey("lng")) {
            return json(400, "{}");
        }
        double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
        List<String[]> rows = rows(dir, "forecast.csv");
        String[] best = null;
        double bestD = Double.MAX_VALUE;
        for (String[] r : rows) {
            double dy = Double.parseDouble(r[0]) - lat, dx = Double.parseDouble(r[1]) - lng;
            if (dy * dy + dx * dx < bestD) {
                bestD = dy * dy + dx * dx;
                best = r;
            }
        }
        if (best == null) {
            return json(404, "{}");
        }
        long hour = System.currentTimeMillis() / 1000 / 3600 * 3600;
        StringBuilder sb = new StringBuilder("{\"hourly\":[");
        for (String[] r : rows) {
            if (r[0].equals(best[0]) && r[1].equals(best[1])) {
                if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                sb.append("{\"time\":").append(hour + Long.parseLong(r[2]) * 3600)
                        .append(",\"temperature\":").append(Double.parseDouble(r[3]))
                        .append(",\"summary\":").append(str(r[4])).append('}');
            }
        }
        return json(200, sb.append("]}").toString());
    }

    static Object[] radar(HttpExchange ex) {
        Map<String, String> q = query(ex);
        String p = (q.get("lat") + "," + q.get("lng")).replace("<", "&lt;");
        return new Object[]{200, "text/html", "<html><body><h1>Radar</h1><p>" + p + "</p></body></html>"};
    }
}
