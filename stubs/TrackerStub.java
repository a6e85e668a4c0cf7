/*
 * A stand-in for the tracking server that TrackingSendService calls; that server is not rebuilt.
 * Run: java stubs/TrackerStub.java PORT [PARAM...] (port 0 takes a free port). It prints its base
 * URL, then each request, which records the custom events. Installs are kept in memory; the
 * PARAMs answer deeplink requests for a registered app key.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TrackerStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, String> appKeys = new HashMap<>(); // sid -> app_key of each registered install
        server.createContext("/cgi-bin/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println(exchange.getRequestURI().getPath() + "?" + query);
            Map<String, String> params = new HashMap<>();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
            String sid = params.getOrDefault("sid", "");
            String reply;
            switch (exchange.getRequestURI().getPath()) {
                case "/cgi-bin/notify.pl":
                    reply = "1";
                    if (!appKeys.containsKey(sid)) {
                        reply = UUID.randomUUID().toString();
                        appKeys.put(reply, params.get("app_key"));
                    }
                    break;
                case "/cgi-bin/customeventnotify.pl":
                    reply = "1";
                    break;
                case "/cgi-bin/bonusenginegeturl.pl":
                    reply = appKeys.containsKey(sid) ? base + "/invite?sid=" + sid : "";
                    break;
                case "/cgi-bin/bonusenginegetinvitedinstalls.pl":
                    long others = appKeys.entrySet().stream()
                            .filter(e -> !e.getKey().equals(sid) && e.getValue().equals(params.get("app_key"))).count();
                    reply = String.valueOf(others);
                    break;
                case "/cgi-bin/getdeeplinkparameter.pl":
                    int number = Integer.parseInt(params.getOrDefault("paramnumber", "0"));
                    reply = number >= 1 && number < args.length && appKeys.containsValue(params.get("appkey")) ? args[number] : "";
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println(base);
    }
}
