/*
 * Stand-in for the tracking server, run by hand on 127.0.0.1:
 *     java stubs/TrackServer.java PORT [TOKEN]
 * It prints each POSTed batch and answers 204. Started with a token, a request without
 * "Authorization: Bearer TOKEN" gets 401 and its batch is not taken.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class TrackServer {
    public static void main(String[] args) throws Exception {
        String token = args.length > 1 ? "Bearer " + args[1] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean allowed = token == null || token.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            System.out.println((allowed ? "batch " : "refused (401) ") + exchange.getRequestURI() + " " + body);
            exchange.sendResponseHeaders(allowed ? 204 : 401, -1);
            exchange.close();
        });
        server.start();
        System.out.println("track server on http://127.0.0.1:" + args[0] + "/");
    }
}
