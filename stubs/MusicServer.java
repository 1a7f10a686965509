// A stand-in for the remote music server that can't be had here. It serves the app's remote tracks
// from stubs/music/ under /music/, broadcasts stubs/stream/live_tone.mp3 over and over as the live
// stream at /stream, and answers the station's SHOUTcast v1 status page /7.html from its own state.
// Run from the repository root: java stubs/MusicServer.java [port]   (port defaults to 18080)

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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class MusicServer {
    private static final Path MUSIC_DIR = Paths.get("stubs", "music");
    private static final Path STREAM_FILE = Paths.get("stubs", "stream", "live_tone.mp3");
    private static final String STREAM_TITLE = "Stand-in Ensemble - Live Tone";
    private static final int MAX_LISTENERS = 32;
    private static final int[] MPEG1_LAYER3_KBPS =
        { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };

    private static byte[] stream;
    private static int bitrate;
    private static int peakListeners;
    // Connected stream listeners: address -> number of connections from it.
    private static final Map<String, Integer> listeners = new HashMap<>();
    private static int currentListeners;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        stream = Files.readAllBytes(STREAM_FILE);
        bitrate = readBitrate(stream);

        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/music/", MusicServer::serveFile);
        server.createContext("/stream", MusicServer::serveStream);
        server.createContext("/7.html", MusicServer::serveStatus);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Music server on http://localhost:" + port +
            " (stream " + bitrate + " kbps)");
    }

    /** The bitrate in the first MPEG-1 Layer III frame header of the stream file. */
    private static int readBitrate(byte[] data) {
        for (int i = 0; i + 2 < data.length; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xfe) == 0xfa) {
                return MPEG1_LAYER3_KBPS[(data[i + 2] >> 4) & 0x0f];
            }
        }
        throw new IllegalStateException("no MPEG-1 Layer III frame in " + STREAM_FILE);
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/music/".length());
        Path file = MUSIC_DIR.resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(MUSIC_DIR) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        }
        return "application/octet-stream";
    }

    /**
     * Sends the stream file over and over at its own bitrate for as long as the client stays.
     * The client counts as a listener while it is connected; past the maximum it is turned away.
     */
    private static void serveStream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (MusicServer.class) {
            if (currentListeners >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.merge(address, 1, Integer::sum);
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
        }
        // No icy-metaint header is sent and no in-stream metadata is interleaved, even when a
        // client asks with Icy-MetaData: 1, unlike a SHOUTcast server, which inserts title blocks
        // on request.
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        // A quarter of a second of audio every quarter of a second.
        int chunk = bitrate * 1000 / 8 / 4;
        try {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int position = 0; ; ) {
                int length = Math.min(chunk, stream.length - position);
                out.write(stream, position, length);
                out.flush();
                position = (position + length) % stream.length;
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (MusicServer.class) {
                listeners.merge(address, -1, (a, b) -> a + b == 0 ? null : a + b);
                currentListeners--;
            }
            exchange.close();
        }
    }

    /** SHOUTcast v1: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE. */
    private static void serveStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (MusicServer.class) {
            // The status field is always 1 here, whereas a SHOUTcast v1 server reports 0 while no
            // source is connected, and the song title is a fixed text rather than taken from the
            // audio being sent.
            line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," +
                listeners.size() + "," + bitrate + "," + STREAM_TITLE;
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
