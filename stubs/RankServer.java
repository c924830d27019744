/*
 * Stand-in for the rank service, whose server can't be had here. Start it with `java stubs/RankServer.java PORT`.
 * GET /rank?video=X answers a whole percentage from 0 to 100 computed from X: the same X gives the same answer.
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class RankServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/rank", exchange -> {
            String video = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("video=")) {
                    video = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
                }
            }
            byte[] body = (video == null ? "no video" : String.valueOf(Math.floorMod(video.hashCode(), 101)))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(video == null ? 400 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
