// Stand-in for the remote-control music player server that the app and the widget post to, which
// can't be had here. It takes their form posts (p: the registration code, f: the command), keeps the
// player's state and answers each post with a page holding a password field and, for the right code,
// the current song in the first <strong>. Run: java stubs/ImpServer.java <port> <registration code>
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImpServer {
    private final List<String> songs = List.of("Song One", "Song Two", "Song Three");
    private final Set<String> favourites = new LinkedHashSet<>();
    private int song;
    private boolean playing, ejected;

    public static HttpServer start(int port, String code) throws IOException {
        ImpServer player = new ImpServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String page = "<html><body><form method=\"post\"><input type=\"password\" id=\"password\" name=\"p\">"
                    + "<input type=\"submit\"></form>";
            if (code.equals(form.get("p"))) page += player.command(form.getOrDefault("f", ""));
            byte[] body = (page + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private synchronized String command(String command) {
        String current = songs.get(song), shared = "";
        switch (command) {
            case "PLAY": playing = !ejected; break;
            case "PAUSE": playing = false; break;
            case "NEXT SONG": song = (song + 1) % songs.size(); current = songs.get(song); ejected = false; break;
            case "EJECT": ejected = true; playing = false; break;
            case "ADD TO FAV": if (!ejected) favourites.add(current); break;
            case "REM FROM FAV": favourites.remove(current); break;
            case "SHARE": if (!ejected) shared = "<p>Shared: " + current + "</p>"; break;
        }
        return "<p>Now playing: <strong>" + (ejected ? "nothing" : current) + "</strong> ("
                + (ejected ? "ejected" : playing ? "playing" : "paused") + ")</p>"
                + "<p>Favourites: " + String.join(", ", favourites) + "</p>" + shared;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("ImpServer on port " + args[0]);
    }
}
