/*
 * Stand-in for the app's cloud service, which can't be had here. Run it with
 *   java stubs/cloud/CloudServer.java PORT
 * It listens on 127.0.0.1, keeps everything in memory and answers the app's three calls:
 *   POST /opencloud/ {"name"}                            -> {"result":0,"userid":...}
 *   POST /update/    {"userid","array":[{"date","time"}]} -> {"result":0}
 *   POST /getdata/   {"userid"}                          -> {"result":0,"rank":N}
 * where N is the whole percentage of registered users whose average minutes per day are higher
 * than this user's. Anything it can't serve answers {"result":1}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudServer {
    /** userid -> (date -> minutes) */
    private static final Map<String, Map<String, Integer>> users = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/opencloud/", exchange -> answer(exchange, CloudServer::register));
        server.createContext("/update/", exchange -> answer(exchange, CloudServer::update));
        server.createContext("/getdata/", exchange -> answer(exchange, CloudServer::rank));
        server.start();
        System.out.println("CloudServer listening on 127.0.0.1:" + port);
    }

    interface Call {
        String handle(Map<?, ?> request);
    }

    private static void answer(HttpExchange exchange, Call call) throws IOException {
        String reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object request = new Json(body).value();
            synchronized (users) {
                reply = request instanceof Map ? call.handle((Map<?, ?>) request) : "{\"result\":1}";
            }
        } catch (RuntimeException e) {
            reply = "{\"result\":1}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String register(Map<?, ?> request) {
        Object name = request.get("name");
        if (!(name instanceof String) || ((String) name).isEmpty()) {
            return "{\"result\":1}";
        }
        String userid = UUID.randomUUID().toString();
        users.put(userid, new LinkedHashMap<>());
        return "{\"result\":0,\"userid\":\"" + userid + "\"}";
    }

    private static String update(Map<?, ?> request) {
        Map<String, Integer> days = users.get(request.get("userid"));
        if (days == null || !(request.get("array") instanceof List)) {
            return "{\"result\":1}";
        }
        for (Object item : (List<?>) request.get("array")) {
            Map<?, ?> day = (Map<?, ?>) item;
            days.put((String) day.get("date"), (int) Double.parseDouble(day.get("time").toString()));
        }
        return "{\"result\":0}";
    }

    private static String rank(Map<?, ?> request) {
        Map<String, Integer> days = users.get(request.get("userid"));
        if (days == null) {
            return "{\"result\":1}";
        }
        double own = average(days);
        int higher = 0;
        for (Map<String, Integer> other : users.values()) {
            if (average(other) > own) {
                higher++;
            }
        }
        return "{\"result\":0,\"rank\":" + (100 * higher / users.size()) + "}";
    }

    private static double average(Map<String, Integer> days) {
        if (days.isEmpty()) {
            return 0;
        }
        double total = 0;
        for (int minutes : days.values()) {
            total += minutes;
        }
        return total / days.size();
    }

    /** Reads the JSON the app sends: objects, arrays, strings, numbers, true, false and null. */
    private static class Json {
        private final String text;
        private int index;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(index);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                index++;
                skipSpace();
                while (text.charAt(index) != '}') {
                    String key = (String) value();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                    if (text.charAt(index) == ',') {
                        index++;
                        skipSpace();
                    }
                }
                index++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                index++;
                skipSpace();
                while (text.charAt(index) != ']') {
                    list.add(value());
                    skipSpace();
                    if (text.charAt(index) == ',') {
                        index++;
                    }
                    skipSpace();
                }
                index++;
                return list;
            }
            if (c == '"') {
                StringBuilder builder = new StringBuilder();
                index++;
                while ((c = text.charAt(index++)) != '"') {
                    if (c == '\\') {
                        c = text.charAt(index++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(text.substring(index, index + 4), 16);
                            index += 4;
                        } else if (c == 'n') {
                            c = '\n';
                        } else if (c == 't') {
                            c = '\t';
                        }
                    }
                    builder.append(c);
                }
                return builder.toString();
            }
            int start = index;
            while (index < text.length() && ",}] \n\r\t".indexOf(text.charAt(index)) < 0) {
                index++;
            }
            String word = text.substring(start, index);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default: return Double.valueOf(word);
            }
        }

        private void skipSpace() {
            while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
                index++;
            }
        }

        private void expect(char c) {
            if (text.charAt(index++) != c) {
                throw new IllegalArgumentException("expected " + c);
            }
        }
    }
}
