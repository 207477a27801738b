/* Stand-in for the app's servers, which can't be had here. Over HTTPS it answers for stations.example and
 * storage.example with the files kept under stubs/files (read at each request); over plain http on
 * 127.0.0.1 it serves the station streams and logos that it makes. It runs in its own JVM and exits when its
 * standard input closes. See the README. */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final int SAMPLE_RATE = 8000;
    static final int WAV_SECONDS = 3600;
    static final int HLS_SEGMENTS = 3;
    static final int HLS_SEGMENT_SECONDS = 6;

    /** Arguments: http port, PKCS12 key store, then the folders to serve files from, first match wins. */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path[] roots = new Path[args.length - 2];
        for (int i = 2; i < args.length; i++) {
            roots[i - 2] = Paths.get(args[i]);
        }

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[1])));
        https.createContext("/", exchange -> serveFile(exchange, roots));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/stream/", StubServer::serveWav);
        http.createContext("/hls/", StubServer::serveHls);
        http.createContext("/logo/", StubServer::serveLogo);
        http.createContext("/", exchange -> send(exchange, 404, "text/plain", new byte[0]));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("stub server: https on 443, http on " + port);

        while (System.in.read() != -1) {
            // Runs until the process that started it goes away.
        }
        System.exit(0);
    }

    static SSLContext sslContext(String keyStorePath) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static void serveFile(HttpExchange exchange, Path[] roots) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        for (Path root : roots) {
            Path file = root.resolve(path).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                send(exchange, 200, "application/json", Files.readAllBytes(file));
                return;
            }
        }
        send(exchange, 404, "text/plain", new byte[0]);
    }

    /**
     * A long mono WAV of a quiet tone in A-law PCM (G.711), made as it is sent. ExoPlayer reads it without a
     * codec; under Robolectric, which has no decoder for it, the track is left unplayed and the position
     * follows the clock, so the station stays ready as a live stream does.
     */
    static void serveWav(HttpExchange exchange) throws IOException {
        int dataSize = SAMPLE_RATE * WAV_SECONDS;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 6).putShort((short) 1).putInt(SAMPLE_RATE)
                .putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
        header.put("data".getBytes()).putInt(dataSize);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 44L + dataSize);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header.array());
            byte[] second = new byte[SAMPLE_RATE];
            for (int i = 0; i < SAMPLE_RATE; i++) {
                second[i] = aLaw((int) (2000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
            }
            for (int s = 0; s < WAV_SECONDS; s++) {
                out.write(second);
            }
        } catch (IOException closedByPlayer) {
            // The player stopped reading.
        }
    }

    /** G.711 A-law encoding of a 16-bit sample. */
    static byte aLaw(int sample) {
        int sign = sample >= 0 ? 0x80 : 0;
        int magnitude = Math.min(Math.abs(sample) >> 3, 0xFFF);
        int exponent = 0;
        for (int top = magnitude >> 5; top > 0 && exponent < 7; top >>= 1) {
            exponent++;
        }
        int mantissa = exponent == 0 ? (magnitude >> 1) & 0xF : (magnitude >> exponent) & 0xF;
        return (byte) ((sign | (exponent << 4) | mantissa) ^ 0x55);
    }

    /** An HLS playlist of packed ADTS AAC segments. */
    static void serveHls(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/hls/".length());
        if (name.endsWith(".m3u8")) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"
                    + HLS_SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < HLS_SEGMENTS; i++) {
                playlist.append("#EXTINF:").append(HLS_SEGMENT_SECONDS).append(".0,\nsegment").append(i).append(".aac\n");
            }
            playlist.append("#EXT-X-ENDLIST\n");
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString().getBytes());
        } else if (name.matches("segment\\d+\\.aac")) {
            // AAC LC, 16 kHz (sampling index 8), mono: 1024 samples a frame.
            int frames = HLS_SEGMENT_SECONDS * 16000 / 1024;
            int length = 7 + 4;
            ByteArrayOutputStream segment = new ByteArrayOutputStream();
            for (int i = 0; i < frames; i++) {
                segment.write(new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) ((1 << 6) | (8 << 2)), (byte) (1 << 6 | (length >> 11)),
                        (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC, 0, 0, 0, 0});
            }
            send(exchange, 200, "audio/aac", segment.toByteArray());
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** A small square PNG in a colour taken from the logo's name. */
    static void serveLogo(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath();
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xFF) / 255f, 0.6f, 0.9f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
