/*
 * Drives the MIDlet end to end in MicroEmulator's headless host against a RelayStandIn server on
 * loopback. It checks screens, commands, status text, stored settings and the colour at the
 * picture's centre. startApp writes single-colour camera pictures, routes HTTP to the server's
 * config port and starts both sides. The tests then share the static midlet, display and server,
 * plus the phoneId that t02 obtains, and each test relies on the settings and connection state the
 * earlier ones leave. Helpers reach private fields and methods by reflection and poll with
 * waitUntil, because the app reacts on its own threads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.netbeans.microedition.lcdui.SplashScreen;

import com.fenlavia.ars.ArgusMIDlet;

import unnamed.Frame;
import unnamed.PacketReader;
import unnamed.PacketWriter;
import unnamed.StreamController;
import unnamed.StreamReceiver;
import unnamed.VideoCanvas;

/**
 * Runs the MIDlet in MicroEmulator's headless host against the stand-in from stubs/ on 127.0.0.1
 * and drives it as a user does. The tests build on each other, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArgusMIDletTest {

    static final String PASSWORD = "secret";
    static final String KEY = "4321";
    /** a site name that is longer in bytes than in characters */
    static final String SITE = "B\u00fcro";
    /**
     * Each colour differs from every other by 255 in at least one channel, far beyond near's
     * tolerance of 48.
     */
    static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00, YELLOW = 0xFFFF00;

    static RelayStandIn server;
    static File home1, home2;
    static ArgusMIDlet midlet;
    static Display display;
    /**
     * Set in t02 to the one ID the server added during activation; later settings and server
     * lookups use it.
     */
    static String phoneId;

    @BeforeClass
    public static void startApp() throws Exception {
        File dir = Files.createTempDirectory("cameras").toFile();
        // home1 and home2 become the two cameras of Home, and office is the only camera of SITE.
        // The server reads the files again for every frame, so rewriting a file changes the
        // picture.
        home1 = picture(new File(dir, "home1.png"), RED);
        home2 = picture(new File(dir, "home2.png"), BLUE);
        File office = picture(new File(dir, "office.png"), GREEN);
        // With the proxy pointed at the server's HTTP port 18088, the relay-config request made
        // over HTTP is answered locally; t06 depends on this.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "18088");
        // Home is given first, and the server keeps sites in option order, so Home answers the
        // "##void##" site and heads the site list checked in t08.
        server = RelayStandIn.start(new String[] { "--password", PASSWORD, "--key", KEY, "--http", "18088",
                "--site", "Home=" + home1 + "," + home2, "--site", SITE + "=" + office });
        // Starts the emulator headless, with the MIDlet loaded by the system class loader and the
        // JAD properties named there; MIDletBridge then hands back the running instance.
        Headless.main(new String[] { "--appclassloader", "system", "com.fenlavia.ars.ArgusMIDlet",
                "--propertiesjad", "ArgusMIDlet.jad" });
        midlet = (ArgusMIDlet) MIDletBridge.getCurrentMIDlet();
        display = midlet.getDisplay();
        // the JAD's Relay-Host: nothing may reach the address that the code names
        waitUntil("the session", () -> field(midlet, "session") != null);
        for (String url : new String[] { ArgusMIDlet.primaryUrl7800, ArgusMIDlet.primaryUrl7801,
                ArgusMIDlet.secondaryUrl7800, ArgusMIDlet.secondaryUrl7801, ArgusMIDlet.urlPort7802 }) {
            // Every socket URL must be a loopback 78xx address before any test connects.
            assertTrue(url, url.startsWith("socket://127.0.0.1:78"));
        }
    }

    @Test
    public void t01_firstStartShowsSplashThenActivationUnderNote() throws Exception {
        // On first start the splash comes before an "Important note" alert, and the activation
        // form is queued as the next screen.
        waitUntil("the splash", () -> display.getCurrent() instanceof SplashScreen);
        waitUntil("the note", () -> display.getCurrent() instanceof Alert);
        assertEquals("Important note", display.getCurrent().getTitle());
        assertSame(midlet.get_formActivate(), underAlert());
        // the default screen is 176 wide: "Minimal screen size" and "Less CPU" off, "Fit to screen" kept off
        assertEquals(0, record(6)[0]);
        assertEquals(0, record(7)[0]);
        assertEquals(0, record(8)[0]);
    }

    @Test
    public void t02_activation() throws Exception {
        // Showing the screen queued under the alert brings the activation form back.
        display.setCurrent(underAlert());
        // With the e-mail field still empty, activation must end in the invalid-address alert,
        // again with the form queued beneath it.
        midlet.commandAction(midlet.get_cmdActivate(), midlet.get_formActivate());
        waitUntil("the error", () -> alertShown("Invalid e-mail address"));
        assertSame(midlet.get_formActivate(), underAlert());

        display.setCurrent(underAlert());
        waitUntil("the form", () -> display.getCurrent() == midlet.get_formActivate());
        // The server's phone set is copied first, so the ID that activation adds shows up as the
        // difference; exactly one ID must appear.
        Set<String> before = new HashSet<>(server.phones);
        midlet.get_textEmail().setString("user@example.com");
        midlet.commandAction(midlet.get_cmdActivate(), midlet.get_formActivate());
        waitUntil("the success", () -> alertShown("Activation successfull"));
        // Success queues the settings form under its alert.
        assertSame(midlet.get_formSettings(), underAlert());
        Set<String> added = new HashSet<>(server.phones);
        added.removeAll(before);
        assertEquals(1, added.size());
        phoneId = added.iterator().next();

        // Skip on the activation form must also lead to settings.
        midlet.commandAction(midlet.get_skipCmd(), midlet.get_formActivate());
        waitUntil("settings", () -> display.getCurrent() == midlet.get_formSettings());
    }

    @Test
    public void t03_settingsSaveAndCancel() throws Exception {
        // The phone field gets a leading '-', yet record 1 must hold the bare ID; records 2 and 10
        // hold the password and the key.
        saveSettings(PASSWORD, "-" + phoneId, KEY);
        waitUntil("the main screen", () -> display.getCurrent() == video());
        assertEquals(phoneId, new String(record(1)));
        assertEquals(PASSWORD, new String(record(2)));
        assertEquals(KEY, new String(record(10)));

        // Cancel must neither store the changed password nor hand it to the session.
        midlet.commandAction(midlet.get_cmdSettings(), video());
        midlet.get_textPassword().setString("changed");
        midlet.commandAction(midlet.get_cancelCmd(), midlet.get_formSettings());
        assertEquals(PASSWORD, new String(record(2)));
        assertEquals(PASSWORD, session().password);
        // Puts the saved password back in the field so the form no longer shows the unsaved text.
        midlet.get_textPassword().setString(PASSWORD);
    }

    @Test
    public void t04_advancedSettings() throws Exception {
        midlet.commandAction(midlet.get_cmdAdvancedSettings(), video());
        waitUntil("advanced settings", () -> display.getCurrent() == midlet.get_formAdvancedSettings());
        // Home becomes the default site, which t07 and t09 expect when they first see red.
        midlet.get_textSiteName().setString("Home");
        midlet.get_choiceShowFrameRate().setSelectedFlags(new boolean[] { true });
        midlet.get_textFPS().setString("");
        // The three encoding flags go to records 6, 7 and 8 in that order, each stored as 0 or 1;
        // record 4 holds the frame-rate switch.
        midlet.get_choiceEncodingOptions().setSelectedFlags(new boolean[] { false, true, true });
        midlet.commandAction(midlet.get_cmdSave(), midlet.get_formAdvancedSettings());
        waitUntil("the main screen", () -> display.getCurrent() == video());
        assertEquals("Home", new String(record(3)));
        assertEquals(1, record(4)[0]);
        assertEquals("an empty frame rate keeps the old one", 0, record(5)[0]);
        assertEquals(0, record(6)[0]);
        assertEquals(1, record(7)[0]);
        assertEquals(1, record(8)[0]);

        midlet.commandAction(midlet.get_cmdAdvancedSettings(), video());
        // A non-empty rate is stored as one byte: "20" gives record 5 = 20.
        midlet.get_textFPS().setString("20");
        midlet.commandAction(midlet.get_cmdSave(), midlet.get_formAdvancedSettings());
        waitUntil("the main screen", () -> display.getCurrent() == video());
        assertEquals(20, record(5)[0]);
    }

    @Test
    public void t05_about() throws Exception {
        midlet.commandAction(midlet.get_cmdAbout(), video());
        waitUntil("about", () -> display.getCurrent() == midlet.get_aboutBox());
        // Back must return from the about box to the video canvas.
        midlet.commandAction(midlet.get_backCmd(), midlet.get_aboutBox());
        waitUntil("the main screen", () -> display.getCurrent() == video());
    }

    @Test
    public void t06_relayConfigRewritesSocketUrls() throws Exception {
        // Points every socket URL at loopback port 9, which the server does not listen on.
        // Reaching "Streaming" therefore proves that connect replaced the URLs with the
        // relay-config ports 7800, 7801 and 7802.
        ArgusMIDlet.primaryUrl7800 = ArgusMIDlet.primaryUrl7801 = "socket://127.0.0.1:9";
        ArgusMIDlet.secondaryUrl7800 = ArgusMIDlet.secondaryUrl7801 = ArgusMIDlet.urlPort7802 = "socket://127.0.0.1:9";
        connect();
        assertEquals("socket://127.0.0.1:7800", ArgusMIDlet.primaryUrl7800);
        assertEquals("socket://127.0.0.1:7801", ArgusMIDlet.secondaryUrl7801);
        assertEquals("socket://127.0.0.1:7802", ArgusMIDlet.urlPort7802);
        disconnect();
    }

    @Test
    public void t07_connectStreamsAndRefusals() throws Exception {
        connect();
        // Red is the first camera of Home, the default site saved in t04.
        waitForPicture(RED);
        for (Command c : new Command[] { midlet.get_cmdDisconnect(), midlet.get_cmdChangeSite(),
                midlet.get_cmdStandby(), midlet.get_cmdNextCam(), midlet.get_cmdPrevCam() }) {
            // While streaming, each of these commands must be on the canvas.
            assertTrue(c.getLabel(), commands().contains(c));
        }
        disconnect();

        // The server answers a wrong password with PWDBAD and a wrong key with NOKEY. Each must
        // bring up its own alert and then the idle commands.
        refusedConnect("wrong", KEY, "Wrong server password");
        refusedConnect(PASSWORD, "9999", "Access denied");
        // Restores the working settings for the later connects.
        saveSettings(PASSWORD, phoneId, KEY);
    }

    @Test
    public void t08_changeSite() throws Exception {
        connect();
        midlet.commandAction(midlet.get_cmdChangeSite(), video());
        waitUntil("the sites", () -> display.getCurrent() == midlet.get_listSites());
        // The list comes from the site names the server sends after RSSRDY, in option order; the
        // multibyte character in SITE must survive the UTF-8 round trip.
        assertEquals(2, midlet.get_listSites().size());
        assertEquals("Home", midlet.get_listSites().getString(0));
        assertEquals(SITE, midlet.get_listSites().getString(1));
        midlet.get_listSites().setSelectedIndex(1, true);
        midlet.commandAction(midlet.get_cmdSelect(), midlet.get_listSites());
        // Green is the office picture, the only camera of the second site.
        waitForPicture(GREEN);
        disconnect();
    }

    @Test
    public void t09_nextAndPreviousCamera() throws Exception {
        connect();
        waitForPicture(RED);
        // Next and previous wrap through Home's two cameras; the connection stays open for t10 and
        // t11.
        midlet.commandAction(midlet.get_cmdNextCam(), video());
        waitForPicture(BLUE);
        midlet.commandAction(midlet.get_cmdPrevCam(), video());
        waitForPicture(RED);
    }

    @Test
    public void t10_recordingSwapsCommands() throws Exception {
        // The commands follow the recording flag carried in the frames the server sends, so each
        // swap appears only with a later frame; that is why each step waits.
        waitUntil("Start", () -> commands().contains(midlet.get_cmdStartRec()));
        midlet.commandAction(midlet.get_cmdStartRec(), video());
        waitUntil("Stop", () -> commands().contains(midlet.get_cmdStopRec()));
        assertFalse(commands().contains(midlet.get_cmdStartRec()));
        midlet.commandAction(midlet.get_cmdStopRec(), video());
        waitUntil("Start", () -> commands().contains(midlet.get_cmdStartRec()));
        assertFalse(commands().contains(midlet.get_cmdStopRec()));
    }

    @Test
    public void t11_standbyMotionAndExitStandby() throws Exception {
        standby();
        // In standby the server compares home1's bytes once a second, so rewriting the file in
        // yellow counts as motion and restarts the stream.
        picture(home1, YELLOW);
        waitUntil("motion", () -> "Motion detected".equals(status()));
        waitForPicture(YELLOW);
        // Leaving standby must bring back the Standby command straight away.
        midlet.commandAction(midlet.get_cmdExitStandby(), video());
        assertTrue(commands().contains(midlet.get_cmdStandby()));

        // This time standby is left without motion; the red picture must then appear, which shows
        // the stream resumed.
        standby();
        midlet.commandAction(midlet.get_cmdExitStandby(), video());
        picture(home1, RED);
        waitForPicture(RED);

        standby();
        // Closing the server's buffered command stream closes that socket, and the MIDlet must
        // notice and show itself as disconnected.
        server.streaming.get(phoneId).commands.close();
        waitUntil("not connected after the command connection drops", () -> "Not connected".equals(status()));
        assertTrue(commands().contains(midlet.get_cmdConnect()));
    }

    @Test
    public void t12_phoneIdInUse() throws Exception {
        // A second client holds the phone ID on the stream port for the whole block. It sends byte
        // 101, then the phone ID, app version, key and the "##void##" site.
        try (Socket other = new Socket("127.0.0.1", 7800)) {
            PacketWriter writer = new PacketWriter(other.getOutputStream());
            writer.writeByte(101);
            for (String s : new String[] { phoneId, "test", KEY, "##void##" }) {
                writer.writeString(s);
            }
            // Once RSSRDY arrives the server has already registered this session, so the MIDlet's
            // own connect must be refused with INUSE.
            assertEquals("RSSRDY", PacketReader.readString(new DataInputStream(other.getInputStream())));
            midlet.commandAction(midlet.get_cmdConnect(), video());
            waitUntil("the refusal", () -> alertShown("Phone ID already in use."));
            assertTrue(commands().contains(midlet.get_cmdConnect()));
        }
    }

    @Test
    public void t13_settingsRoundTripThroughRms() throws Exception {
        // A fresh StreamController read from the record store must match every setting of the
        // running session, and the activation from t02 must persist.
        StreamController loaded = new StreamController(midlet);
        assertTrue(loaded.loadSettings());
        StreamController saved = session();
        assertEquals(saved.deviceId, loaded.deviceId);
        assertEquals(saved.password, loaded.password);
        assertEquals(saved.pin, loaded.pin);
        assertEquals(saved.defaultSite, loaded.defaultSite);
        assertEquals(saved.requestedFrameRate, loaded.requestedFrameRate);
        assertEquals(saved.showFrameRate, loaded.showFrameRate);
        assertEquals(saved.lowBandwidth, loaded.lowBandwidth);
        assertEquals(saved.lessCpu, loaded.lessCpu);
        assertEquals(saved.fitToScreen, loaded.fitToScreen);
        assertTrue(loaded.activated);
    }

    @Test
    public void t14_siteChoice() throws Exception {
        StreamController controller = new StreamController(midlet);
        controller.defaultSite = "";
        // With no default site the "##void##" placeholder is sent, which the server maps to its
        // first site. A default site is used when set, and a selected site, set here by
        // reflection, wins over both.
        assertEquals("##void##", controller.getSite());
        controller.defaultSite = "Home";
        assertEquals("Home", controller.getSite());
        Field chosen = StreamController.class.getDeclaredField("selectedSite");
        chosen.setAccessible(true);
        chosen.set(controller, "Office");
        assertEquals("Office", controller.getSite());
    }

    @Test
    public void t15_receiverBuffer() throws Exception {
        // Drives the private advance by reflection on a receiver built with null.
        StreamReceiver receiver = new StreamReceiver(null);
        Method advance = StreamReceiver.class.getDeclaredMethod("advance");
        advance.setAccessible(true);
        receiver.frames[0] = new Frame();
        for (int i = 0; i < 9; i++) {
            receiver.reportCounter = 0;
            advance.invoke(receiver);
        }
        // Nine advances buffer nine frames. Advancing onto a key frame while full must count one
        // drop, leave the write position at 9, keep the key frame in slot 8 and put a different
        // Frame in slot 9.
        assertEquals(9, receiver.buffered);
        Frame key = receiver.frames[9];
        key.frameType = 1;
        advance.invoke(receiver);
        assertEquals("full: the frame is dropped", 9, receiver.writeIndex);
        assertEquals(1, receiver.dropCount);
        assertSame("the key frame is kept", key, receiver.frames[8]);
        assertNotSame("the next frame is read elsewhere", key, receiver.frames[9]);

        for (int i = 0; i < 7; i++) {
            // Takes return buffered frames in slot order; after seven, the two frames left are not
            // handed out.
            assertSame(receiver.frames[i], receiver.takeFrame());
        }
        assertNull("two frames stay buffered", receiver.takeFrame());

        for (int i = 0; i < 5; i++) {
            receiver.reportCounter = 0;
            advance.invoke(receiver);
        }
        // Five more advances carry the write position past the end of the ring to slot 2. After
        // requestResync, one advance leaves three frames buffered and the write position at 10.
        assertEquals("the ring wraps", 2, receiver.writeIndex);
        receiver.requestResync();
        advance.invoke(receiver);
        assertEquals(3, receiver.buffered);
        assertEquals(10, receiver.writeIndex);
    }

    @Test
    public void t16_exitEndsTheMidlet() throws Exception {
        // Runs last by name order; afterwards the host must no longer return this MIDlet.
        midlet.commandAction(midlet.get_exitCmd(), video());
        waitUntil("the end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    // ---- how a user drives the app ----

    static void saveSettings(String password, String phone, String key) {
        // Opens settings from the video canvas, fills the three fields and saves; the MIDlet
        // decides what is shown next.
        midlet.commandAction(midlet.get_cmdSettings(), video());
        midlet.get_textPassword().setString(password);
        midlet.get_textPhoneID().setString(phone);
        midlet.get_textRegKey().setString(key);
        midlet.commandAction(midlet.get_cmdSave(), midlet.get_formSettings());
    }

    static void connect() throws Exception {
        midlet.commandAction(midlet.get_cmdConnect(), video());
        // Connected means the video canvas shows the status "Streaming".
        waitUntil("streaming", () -> "Streaming".equals(status()));
    }

    /** Disconnect, the job itself: "Not connected" and the idle commands back. */
    static void disconnect() throws Exception {
        midlet.commandAction(midlet.get_cmdDisconnect(), video());
        waitUntil("not connected", () -> "Not connected".equals(status()));
        assertTrue(commands().contains(midlet.get_cmdConnect()));
        assertTrue(commands().contains(midlet.get_cmdSettings()));
        assertFalse(commands().contains(midlet.get_cmdDisconnect()));
        assertFalse(commands().contains(midlet.get_cmdChangeSite()));
    }

    static void refusedConnect(String password, String key, String message) throws Exception {
        // Saves the given password and key with the real phone ID, then expects an alert starting
        // with the message and the idle commands back.
        saveSettings(password, phoneId, key);
        midlet.commandAction(midlet.get_cmdConnect(), video());
        waitUntil(message, () -> alertShown(message));
        waitUntil("idle commands", () -> commands().contains(midlet.get_cmdConnect()));
        assertFalse(commands().contains(midlet.get_cmdDisconnect()));
    }

    static void standby() throws Exception {
        midlet.commandAction(midlet.get_cmdStandby(), video());
        // Standby counts as entered only once both the status and the Exit Standby command are in
        // place.
        waitUntil("standby", () -> "Standby".equals(status()) && commands().contains(midlet.get_cmdExitStandby()));
        assertFalse(commands().contains(midlet.get_cmdStandby()));
    }

    // ---- what a user sees ----

    static boolean alertShown(String text) {
        Displayable d = display.getCurrent();
        // Matches on a prefix, so a longer alert text, such as the server's full invalid-address
        // sentence, still counts.
        return d instanceof Alert && ((Alert) d).getString().startsWith(text);
    }

    static Displayable underAlert() throws Exception {
        // Reads the screen that MicroEmulator's Alert will show next; the field is static there,
        // hence get(null).
        Field next = Alert.class.getDeclaredField("nextDisplayable");
        next.setAccessible(true);
        return (Displayable) next.get(null);
    }

    static VideoCanvas video() {
        return (VideoCanvas) field(midlet, "mainScreen");
    }

    static StreamController session() {
        return (StreamController) field(midlet, "session");
    }

    static String status() {
        return (String) field(video(), "status");
    }

    static Vector<?> commands() {
        try {
            Method get = Displayable.class.getDeclaredMethod("getCommands");
            get.setAccessible(true);
            // Calls the private getCommands of MicroEmulator's Displayable to list the commands
            // currently on the canvas.
            return (Vector<?>) get.invoke(video());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitForPicture(int rgb) throws Exception {
        // Polls until the centre of a fresh repaint is within near's tolerance of the colour.
        waitUntil("the picture " + Integer.toHexString(rgb), () -> near(centrePixel(), rgb));
    }

    static int centrePixel() {
        try {
            VideoCanvas canvas = video();
            // Paints the canvas into a mutable image of the same size and reads its centre pixel;
            // while no picture has arrived, the centre is black.
            Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
            Method paint = VideoCanvas.class.getDeclaredMethod("paint", Graphics.class);
            paint.setAccessible(true);
            paint.invoke(canvas, screen.getGraphics());
            int[] pixel = new int[1];
            screen.getRGB(pixel, 0, 1, canvas.getWidth() / 2, canvas.getHeight() / 2, 1, 1);
            return pixel[0];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean near(int a, int b) {
        for (int shift = 0; shift < 24; shift += 8) {
            // Compares the blue, green and red bytes in turn and ignores alpha, allowing up to 48
            // per channel: 0xF01010 is near 0xFF0000, while 0xC00000 is not, since its red differs
            // by 63.
            if (Math.abs((a >> shift & 255) - (b >> shift & 255)) > 48) {
                return false;
            }
        }
        return true;
    }

    // ---- helpers ----

    static File picture(File file, int rgb) throws Exception {
        // A 320x240 picture in one colour. It is written to a temporary file and moved into place
        // atomically, so the server never reads it half written.
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        File written = new File(file.getPath() + ".tmp");
        ImageIO.write(image, "png", written);
        Files.move(written.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        return file;
    }

    static byte[] record(int id) throws Exception {
        // Opens the "Settings" record store without creating it, so a missing store throws; record
        // IDs start at 1.
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        return store.getRecord(id);
    }

    static Object field(Object owner, String name) {
        try {
            // Looks only at fields declared by the object's own runtime class, not inherited ones;
            // any failure becomes an AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Checks the condition at once, then every 50 ms, and fails the test after about 15
        // seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            Thread.sleep(50);
        }
    }
}
