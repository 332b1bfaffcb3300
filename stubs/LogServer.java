/*
 * Stand-in for the log service that ICommonLogService (Feign client "open") calls.
 * Not part of the library: it takes POST /openlog with a CommonLog JSON, prints each record
 * on one line and answers a Result whose data is true.
 * Run: java stubs/LogServer.java [port]   (port 9999 unless given)
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LogServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9999;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/openlog", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String record = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(record.replaceAll("\\s*\\n\\s*", " "));
            byte[] reply = "{\"code\":200,\"msg\":\"success\",\"data\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("log service stand-in listening on http://localhost:" + port + "/openlog");
    }
}
