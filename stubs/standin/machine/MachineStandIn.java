/*
 * Stand-in for the embroidery machine (a device, not rebuilt) and for the push token server:
 * a small program that answers discovery over UDP and the machine's HTTP(S) endpoints from a JSON
 * file that describes the machine and its current design. While it embroiders it moves the stitch
 * count on, waits at colour changes and pauses, and finishes; it keeps what is uploaded and prints
 * the push settings it receives.
 *
 * Usage: MachineStandIn [--http PORT] [--uploads DIR] machine.json [machine.json ...]
 * Each machine answers on the "address" its file names (127.0.0.x on this host), by default over
 * HTTPS on port 443 with a self-signed certificate; --http serves plain http on PORT instead.
 */
package standin.machine;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MachineStandIn implements AutoCloseable {
    public static final int DISCOVERY_PORT = 54921;
    static final int READY = 10, EMBROIDERING = 30, THREAD_CHANGE = 40, PAUSED = 41, FINISHED = 50;

    private static final Gson GSON = new Gson();
    private final JsonObject machine;
    private final JsonObject design;
    private final File uploads;
    private HttpServer server;
    private DatagramSocket discovery;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();

    // Where the machine is in the design; guarded by this.
    private int status;
    private int color;
    private int stitch;
    private int waitSeconds;
    private String lastPushNotify;

    public MachineStandIn(File description, File uploads) throws IOException {
        this.machine = GSON.fromJson(new String(Files.readAllBytes(description.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        this.design = machine.getAsJsonObject("design");
        this.uploads = uploads;
        this.status = machine.has("startStatus") ? machine.get("startStatus").getAsInt() : EMBROIDERING;
    }

    public String address() {
        return machine.get("address").getAsString();
    }

    /** Starts answering; httpPort 0 means HTTPS on 443. */
    public MachineStandIn start(int httpPort) throws Exception {
        InetAddress address = InetAddress.getByName(address());
        if (httpPort > 0) {
            server = HttpServer.create(new InetSocketAddress(address, httpPort), 16);
        } else {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 16);
            https.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
            server = https;
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        discovery = new DatagramSocket(new InetSocketAddress(address, DISCOVERY_PORT));
        Thread answering = new Thread(this::answerDiscovery, "discovery-" + address());
        answering.setDaemon(true);
        answering.start();
        long tick = machine.has("tickMillis") ? machine.get("tickMillis").getAsLong() : 1000;
        clock.scheduleAtFixedRate(this::advance, tick, tick, TimeUnit.MILLISECONDS);
        return this;
    }

    @Override
    public void close() {
        clock.shutdownNow();
        if (server != null) server.stop(0);
        if (discovery != null) discovery.close();
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[512];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                discovery.receive(query);
                if (!"SEWING_DISCOVER".equals(new String(query.getData(), 0, query.getLength(), StandardCharsets.UTF_8))) continue;
                JsonObject answer = new JsonObject();
                answer.addProperty("mac", machine.get("mac").getAsString());
                answer.addProperty("modelName", machine.get("modelName").getAsString());
                answer.addProperty("deviceDesc", machine.get("deviceDesc").getAsString());
                byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(bytes, bytes.length, query.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private JsonArray colors() {
        return design.getAsJsonArray("colors");
    }

    private int stitchesBefore(int index) {
        int total = 0;
        for (int i = 0; i < index; i++) total += colors().get(i).getAsJsonObject().get("stitches").getAsInt();
        return total;
    }

    private int totalStitches() {
        return stitchesBefore(colors().size());
    }

    /** One tick of the machine: sew, or count down a wait. */
    public synchronized void advance() {
        if (status == THREAD_CHANGE || status == PAUSED) {
            if (--waitSeconds <= 0) status = EMBROIDERING;
            return;
        }
        if (status != EMBROIDERING) return;
        int speed = machine.has("stitchesPerTick") ? machine.get("stitchesPerTick").getAsInt() : 100;
        int colorEnd = stitchesBefore(color + 1);
        stitch = Math.min(stitch + speed, colorEnd);
        if (stitch < colorEnd) return;
        if (color == colors().size() - 1) {
            status = FINISHED;
            return;
        }
        color++;
        // The machine stops before a colour that asks for a pause or a new thread.
        if (stopsBefore(color)) {
            JsonObject next = colors().get(color).getAsJsonObject();
            status = next.has("pause") && next.get("pause").getAsBoolean() ? PAUSED : THREAD_CHANGE;
            waitSeconds = status == PAUSED ? 2 : 3;
        }
    }

    private boolean stopsBefore(int index) {
        JsonObject c = colors().get(index).getAsJsonObject();
        return (c.has("pause") && c.get("pause").getAsBoolean()) || (c.has("colorchange") && c.get("colorchange").getAsInt() >= 0);
    }

    public synchronized JsonObject embStatus() {
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        result.addProperty("id", design.get("id").getAsInt());
        result.addProperty("color", color);
        result.addProperty("currentStitch", stitch);
        int total = Math.max(1, totalStitches());
        int totalTime = totalTime();
        result.addProperty("currentTime", totalTime * stitch / total);
        JsonObject features = machine.getAsJsonObject("info").getAsJsonObject("features");
        int width = features.get("embWidth").getAsInt(), height = features.get("embHeight").getAsInt();
        // The needle sweeps the hoop row by row as the stitches go on.
        result.addProperty("x", (stitch * 7) % width - width / 2);
        result.addProperty("y", height * stitch / total - height / 2);
        result.addProperty("reserveStop", false);
        int untilStop = 0;
        for (int i = color; i < colors().size(); i++) {
            JsonObject c = colors().get(i).getAsJsonObject();
            int stitches = c.get("stitches").getAsInt();
            int sewn = i == color ? stitch - stitchesBefore(i) : 0;
            untilStop += stitches == 0 ? 0 : c.get("time").getAsInt() * (stitches - sewn) / stitches;
            if (i + 1 < colors().size() && stopsBefore(i + 1)) break;
        }
        result.addProperty("stopTime", untilStop);
        return result;
    }

    private int totalTime() {
        int time = 0;
        for (JsonElement c : colors()) time += c.getAsJsonObject().get("time").getAsInt();
        return time;
    }

    private JsonObject embInfo() {
        JsonObject result = design.deepCopy();
        result.addProperty("totalsTitches", totalStitches());
        result.addProperty("totalTime", totalTime());
        result.addProperty("totalColors", colors().size());
        return result;
    }

    /** The design drawn as one band per colour; the progress image leaves unsewn bands grey. */
    private synchronized byte[] image(boolean progress) throws IOException {
        int width = 120, height = 120, total = Math.max(1, totalStitches());
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int top = 0;
        for (int i = 0; i < colors().size(); i++) {
            JsonObject c = colors().get(i).getAsJsonObject();
            int bottom = height * stitchesBefore(i + 1) / total;
            boolean sewn = !progress || status == FINISHED || stitchesBefore(i) < stitch;
            g.setColor(sewn ? new Color(c.get("r").getAsInt(), c.get("g").getAsInt(), c.get("b").getAsInt()) : Color.LIGHT_GRAY);
            g.fillRect(0, top, width, bottom - top);
            top = bottom;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public synchronized String lastPushNotify() {
        return lastPushNotify;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (method.equals("GET") && path.equals("/info")) {
                JsonObject info = machine.getAsJsonObject("info").deepCopy();
                reply(exchange, 200, info.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (method.equals("GET") && path.equals("/status")) {
                JsonObject result = machine.getAsJsonObject("status").deepCopy();
                synchronized (this) {
                    result.addProperty("status", status);
                }
                reply(exchange, 200, result.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (method.equals("GET") && path.equals("/embinfo")) {
                reply(exchange, 200, embInfo().toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (method.equals("GET") && path.equals("/embstatus")) {
                reply(exchange, 200, embStatus().toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (method.equals("GET") && (path.equals("/embimage") || path.equals("/embprogimage"))) {
                reply(exchange, 200, image(path.equals("/embprogimage")), "image/png");
            } else if ((method.equals("PUT") && path.equals("/hoopimage"))
                    || (method.equals("POST") && (path.equals("/mdcimages") || path.equals("/embroideries")))) {
                uploads.mkdirs();
                File stored = new File(uploads, path.substring(1) + "-" + System.currentTimeMillis());
                Files.write(stored.toPath(), body);
                System.out.println(address() + " stored " + body.length + " bytes of " + path + " in " + stored);
                reply(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (method.equals("POST") && path.equals("/pushnotify")) {
                String json = new String(body, StandardCharsets.UTF_8);
                GSON.fromJson(json, JsonObject.class);
                synchronized (this) {
                    lastPushNotify = json;
                }
                System.out.println(address() + " push settings: " + json);
                reply(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (method.equals("POST") && path.startsWith("/v1/register-token/")) {
                JsonObject request = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                String token = request.get("token").getAsString();
                String id = hex(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8))).substring(0, 32);
                JsonObject answer = new JsonObject();
                answer.addProperty("url", "https://push.example/endpoint/" + id);
                answer.addProperty("eparn", "endpoint/" + path.substring("/v1/register-token/".length()) + "/" + id);
                answer.addProperty("secret", UUID.randomUUID().toString());
                System.out.println(address() + " registered push token for " + answer.get("eparn").getAsString());
                reply(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else {
                reply(exchange, 404, new byte[0], "text/plain");
            }
        } catch (RuntimeException | java.security.GeneralSecurityException e) {
            reply(exchange, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) result.append(String.format("%02x", b));
        return result.toString();
    }

    /** A key pair and self-signed certificate made with the JDK's keytool, as a machine has its own. */
    private static synchronized SSLContext selfSigned() throws Exception {
        File store = new File(System.getProperty("java.io.tmpdir"), "machine-standin.p12");
        char[] password = "standin".toCharArray();
        if (!store.isFile()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "machine", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=machine", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "standin").inheritIO().start();
            if (process.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int httpPort = 0;
        File uploads = new File(System.getProperty("java.io.tmpdir"), "machine-uploads");
        List<MachineStandIn> machines = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--http")) httpPort = Integer.parseInt(args[++i]);
            else if (args[i].equals("--uploads")) uploads = new File(args[++i]);
            else machines.add(new MachineStandIn(new File(args[i]), uploads));
        }
        for (MachineStandIn machine : machines) {
            machine.start(httpPort);
            System.out.println(machine.machine.get("modelName").getAsString() + " answers at " + machine.address()
                    + (httpPort > 0 ? " (http " + httpPort + ")" : " (https 443)") + ", discovery port " + DISCOVERY_PORT);
        }
        Thread.currentThread().join();
    }
}
