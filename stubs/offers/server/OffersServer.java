package offers.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the offers SDK's ad service, which can't be had here. It listens on a loopback
 * port and answers from a data folder: 200 to /init and /track; /get-offers with offers.json;
 * /get-reward with the rewards in rewards.jsonl (one JSON object a line) not handed out yet; a GET
 * with the folder's file of that name; any other POST with 200. It prints each request.
 * Run: java stubs/offers/server/OffersServer.java PORT FOLDER
 */
public class OffersServer {

    private final Path folder;
    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private int rewardsHandedOut;

    public OffersServer(int port, Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The requests received so far, as printed.
     */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String request = exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body);
        System.out.println(request);
        synchronized (requests) {
            requests.add(request);
        }
        if (exchange.getRequestMethod().equals("GET")) {
            Path file = folder.resolve(path.substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                answer(exchange, 200, Files.readAllBytes(file));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        } else if (path.equals("/get-offers")) {
            answer(exchange, 200, Files.readAllBytes(folder.resolve("offers.json")));
        } else if (path.equals("/get-reward")) {
            answer(exchange, 200, pendingRewards().getBytes(StandardCharsets.UTF_8));
        } else {
            answer(exchange, 200, new byte[0]);
        }
    }

    private synchronized String pendingRewards() throws IOException {
        Path file = folder.resolve("rewards.jsonl");
        List<String> rewards = Files.exists(file) ? Files.readAllLines(file) : new ArrayList<String>();
        rewards.removeIf(String::isBlank);
        List<String> pending = rewards.subList(Math.min(rewardsHandedOut, rewards.size()), rewards.size());
        rewardsHandedOut = rewards.size();
        return "[" + String.join(",", pending) + "]";
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
        OffersServer server = new OffersServer(Integer.parseInt(args[0]), folder);
        System.out.println("offers stand-in on http://127.0.0.1:" + server.getPort() + " serving " + folder);
    }
}
