// A stand-in for the relay and the PC server that the phone app talks to; neither can be had here.
// It is not the real server: it speaks the app's protocol from its own settings and the pictures it
// is given, on 127.0.0.1 only: 7800 stream, 7801 commands, 7802 activation, and an HTTP port that
// serves the relay-config file (reached through the JVM's http.proxyHost / http.proxyPort).
//
//   java stubs/RelayStandIn.java --password PASSWORD --key REGKEY [--phone ID]...
//        --site NAME=IMAGE[,IMAGE...] [--site ...] [--http PORT]
//
// Each image file (PNG or JPEG) is one camera of its site; it is read again for every frame.

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class RelayStandIn {

    static final int STREAM_PORT = 7800;
    static final int COMMAND_PORT = 7801;
    static final int ACTIVATION_PORT = 7802;
    static final int DEFAULT_FPS = 10;
    static final float JPEG_QUALITY = 0.6f;
    static final String FIRST_SITE = "##void##";
    /** The key table of ActivationThread.xorEncode, as written there. */
    static final byte[] XOR_KEY = new byte[13];

    final String password;
    final String key;
    /** Registered phone IDs: the options' and those that activation hands out. */
    public final Set<String> phones = ConcurrentHashMap.newKeySet();
    final Map<String, List<File>> sites = new LinkedHashMap<>();
    final Map<String, Session> streaming = new ConcurrentHashMap<>();
    final Random random = new Random();

    /** One phone's stream; its command connection joins it by phone ID. */
    static final class Session {
        final List<File> cameras;
        volatile int camera, fps = DEFAULT_FPS, width, height;
        volatile boolean recording, sending, standby, closed;
        volatile OutputStream commands;
        volatile Thread watcher;

        Session(List<File> cameras) {
            this.cameras = cameras;
        }

        File camera() {
            return cameras.get(camera);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args);
    }

    public static RelayStandIn start(String[] args) throws IOException {
        String password = null, key = null;
        int http = 8088;
        List<String> phones = new ArrayList<>();
        Map<String, List<File>> sites = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--password" -> password = value;
                case "--key" -> key = value;
                case "--phone" -> phones.add(value);
                case "--http" -> http = Integer.parseInt(value);
                case "--site" -> {
                    List<File> files = new ArrayList<>();
                    for (String name : value.substring(value.indexOf('=') + 1).split(",")) {
                        files.add(new File(name));
                    }
                    sites.put(value.substring(0, value.indexOf('=')), files);
                }
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (password == null || key == null || sites.isEmpty()) {
            throw new IllegalArgumentException("usage: --password P --key K [--phone ID]... --site NAME=IMAGE[,IMAGE]... [--http PORT]");
        }
        RelayStandIn server = new RelayStandIn(password, key);
        server.phones.addAll(phones);
        server.sites.putAll(sites);
        server.listen(STREAM_PORT, "stream", server::serveStream);
        server.listen(COMMAND_PORT, "commands", server::serveCommands);
        server.listen(ACTIVATION_PORT, "activation", server::serveActivation);
        server.listen(http, "relay config", server::serveRelayConfig);
        return server;
    }

    RelayStandIn(String password, String key) {
        this.password = password;
        this.key = key;
    }

    interface Handler {
        void serve(Socket socket) throws IOException;
    }

    void listen(int port, String name, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        log(name + " listening on 127.0.0.1:" + port);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    log(name + ": connection from port " + socket.getPort());
                    new Thread(() -> {
                        try (socket) {
                            handler.serve(socket);
                        } catch (IOException e) {
                            log(name + ": connection closed (" + e + ")");
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
    }

    static void log(String line) {
        System.out.println("[stand-in] " + line);
    }

    // ---- framing, as PacketWriter.writeString / PacketReader.readString frame it ----

    static byte[] readPacket(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        in.readByte();
        return bytes;
    }

    static String readString(DataInputStream in) throws IOException {
        return new String(readPacket(in), StandardCharsets.UTF_8);
    }

    static synchronized void writeString(OutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length);
        out.write(bytes);
        out.write(10);
        out.flush();
    }

    static void writeInt(OutputStream out, int value) throws IOException {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }

    /** Reads the opening byte 101 and phone ID, app version, key and site; returns the reply. */
    String handshake(DataInputStream in, String[] hello) throws IOException {
        int first = in.read();
        for (int i = 0; i < 4; i++) {
            hello[i] = readString(in);
        }
        log("hello " + first + ": phone ID " + hello[0] + ", app " + hello[1] + ", site " + hello[3]);
        if (!phones.contains(hello[0]) || !key.equals(hello[2])) {
            return "NOKEY";
        }
        if (hello[3].equals(FIRST_SITE)) {
            hello[3] = sites.keySet().iterator().next();
        }
        return sites.containsKey(hello[3]) ? null : "NOTRDY";
    }

    boolean checkPassword(DataInputStream in, OutputStream out) throws IOException {
        boolean ok = password.equals(readString(in));
        reply(out, ok ? "PWDOK" : "PWDBAD");
        return ok;
    }

    static void reply(OutputStream out, String s) throws IOException {
        log("reply " + s);
        writeString(out, s);
    }

    // ---- port 7800: the stream ----

    void serveStream(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        String[] hello = new String[4];
        String refused = handshake(in, hello);
        if (refused != null) {
            reply(out, refused);
            return;
        }
        Session session = new Session(sites.get(hello[3]));
        if (streaming.putIfAbsent(hello[0], session) != null) {
            reply(out, "INUSE");
            return;
        }
        try {
            reply(out, "RSSRDY");
            out.write(sites.size());
            for (String site : sites.keySet()) {
                writeString(out, site);
            }
            if (!checkPassword(in, out)) {
                return;
            }
            session.width = in.readUnsignedByte();
            session.height = in.readUnsignedByte();
            byte[] options = new byte[4];
            in.readFully(options);
            log("frames " + session.width + "x" + session.height + ", options " + Arrays.toString(options)
                    + ", " + readString(in));
            byte[][] jpeg = encode(session);
            out.write(session.recording ? 1 : 0);
            writeInt(out, jpeg[0].length);
            out.write(jpeg[0]);
            writeInt(out, jpeg[1].length);
            out.write(jpeg[1]);
            writeInt(out, 1000000 / session.fps);
            out.write(10);
            out.flush();
            new Thread(() -> sendFrames(session, out)).start();
            while (true) {
                String request = readString(in);
                log("stream: " + request);
                if (request.equals("STREAM") && session.standby) {
                    motion(session);
                }
                if (request.equals("STREAM") || request.equals("SENDFRAME")) {
                    session.standby = false;
                    session.sending = true;
                }
            }
        } finally {
            session.closed = true;
            streaming.remove(hello[0], session);
        }
    }

    void sendFrames(Session session, OutputStream out) {
        int counter = 0;
        try {
            while (!session.closed) {
                if (session.sending && !session.standby) {
                    byte[][] jpeg = encode(session);
                    synchronized (out) {
                        out.write(session.recording ? 1 : 0);
                        out.write(1);
                        writeInt(out, jpeg[1].length);
                        out.write(jpeg[1]);
                        writeInt(out, 1000000 / session.fps);
                        out.write(counter);
                        out.write(counter >> 8);
                        out.write(10);
                        out.flush();
                    }
                    counter = (counter + 1) & 0xFFFF;
                }
                Thread.sleep(1000 / session.fps);
            }
        } catch (IOException | InterruptedException e) {
            session.closed = true;
        }
    }

    /** The current camera's picture, scaled and JPEG-encoded, split after the SOS segment. */
    static byte[][] encode(Session session) throws IOException {
        BufferedImage picture = ImageIO.read(session.camera());
        BufferedImage scaled = new BufferedImage(session.width, session.height, BufferedImage.TYPE_INT_RGB);
        scaled.createGraphics().drawImage(picture, 0, 0, session.width, session.height, null);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(JPEG_QUALITY);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(scaled, null, null), param);
        }
        writer.dispose();
        byte[] jpeg = bytes.toByteArray();
        int i = 2;
        while ((jpeg[i + 1] & 255) != 0xDA) {
            i += 2 + ((jpeg[i + 2] & 255) << 8 | (jpeg[i + 3] & 255));
        }
        int end = i + 2 + ((jpeg[i + 2] & 255) << 8 | (jpeg[i + 3] & 255));
        return new byte[][] { Arrays.copyOf(jpeg, end), Arrays.copyOfRange(jpeg, end, jpeg.length) };
    }

    // ---- port 7801: commands ----

    void serveCommands(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        String[] hello = new String[4];
        String refused = handshake(in, hello);
        Session session = streaming.get(hello[0]);
        if (refused == null && session == null) {
            refused = "NOTRDY";
        }
        if (refused != null) {
            reply(out, refused);
            return;
        }
        reply(out, "CMDRDY");
        if (!checkPassword(in, out)) {
            return;
        }
        session.commands = out;
        while (true) {
            byte[] packet = readPacket(in);
            if (packet.length == 7 && packet[0] == 'F') {
                int rate = packet[3] & 255;
                session.fps = rate == 0 ? DEFAULT_FPS : rate;
                log("report: lag " + ((packet[1] & 255) | (packet[2] & 255) << 8) + ", frame rate " + session.fps);
                continue;
            }
            String command = new String(packet, StandardCharsets.ISO_8859_1);
            log("command: " + command);
            int cameras = session.cameras.size();
            switch (command) {
                case "NEXTCAM" -> session.camera = (session.camera + 1) % cameras;
                case "PREVCAM" -> session.camera = (session.camera + cameras - 1) % cameras;
                case "STARTRE" -> session.recording = true;
                case "STOPREC" -> session.recording = false;
                case "STANDBY" -> {
                    session.sending = false;
                    session.standby = true;
                    reply(out, "SERSBY");
                    session.watcher = new Thread(() -> watch(session));
                    session.watcher.start();
                }
                default -> log("unknown command");
            }
        }
    }

    /** In standby: compares the camera's picture once a second and reports a change; a later standby's watcher takes over. */
    void watch(Session session) {
        try {
            byte[] before = Files.readAllBytes(session.camera().toPath());
            while (session.standby && !session.closed && session.watcher == Thread.currentThread()) {
                Thread.sleep(1000);
                if (session.standby && session.watcher == Thread.currentThread() && !Arrays.equals(before, Files.readAllBytes(session.camera().toPath()))) {
                    session.standby = false;
                    motion(session);
                }
            }
        } catch (IOException | InterruptedException e) {
            log("watch ended (" + e + ")");
        }
    }

    static void motion(Session session) throws IOException {
        log("motion");
        reply(session.commands, "MOTION");
    }

    // ---- port 7802: activation ----

    void serveActivation(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        int first = in.read();
        byte[] message = new byte[in.readInt()];
        in.readFully(message);
        int index = (message[0] ^ 67) & 255;
        byte[] address = new byte[message.length - 1];
        for (int i = 0; i < address.length; i++) {
            address[i] = (byte) (message[i + 1] ^ XOR_KEY[(index + i) % XOR_KEY.length]);
        }
        String email = new String(address, StandardCharsets.ISO_8859_1);
        log("activation " + first + ": e-mail " + email);
        int at = email.indexOf('@');
        if (at < 0 || email.indexOf('.', at) < 0) {
            reply(out, "Invalid e-mail address. Please enter a valid one.");
            return;
        }
        String id;
        do {
            id = Long.toString(100000000L + random.nextInt(900000000));
        } while (!phones.add(id));
        log("e-mail to " + email + ": your phone ID is " + id);
        reply(out, "ACTOK");
    }

    // ---- HTTP: the relay-config file ----

    void serveRelayConfig(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        StringBuilder request = new StringBuilder();
        while (!request.toString().endsWith("\r\n\r\n") && !request.toString().endsWith("\n\n")) {
            int c = in.read();
            if (c < 0) {
                break;
            }
            request.append((char) c);
        }
        log("relay config: " + request.toString().split("\r?\n")[0]);
        String body = "127.0.0.1|127.0.0.1#" + STREAM_PORT + ":" + COMMAND_PORT + ":" + ACTIVATION_PORT + ";";
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
                + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
