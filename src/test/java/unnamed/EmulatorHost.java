package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.microedition.io.ConnectorImpl;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.RecordStoreManager;

import st.STA;

/** Sets up MicroEmulator's classes headless (device, record store in memory, current MIDlet) and drives the game. */
public final class EmulatorHost {
    static String onlineMode;
    private static STA midlet;
    static Image screen;
    static boolean destroyed;

    /** A fresh MIDlet in a fresh emulator: record store empty, statics of the game as a new start leaves them. */
    public static synchronized STA start(String online) {
        onlineMode = online;
        // J2SEDevice.init needs a context. Resources come from the test classpath.
        final EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return EmulatorHost.class.getResourceAsStream(n); }
            public boolean platformRequest(String u) { return false; }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(ctx, "device/sta.xml");
        DeviceFactory.setDevice(device);
        // The record store lives in memory, so every start begins with no saved records.
        final RecordStoreManager rms = new MemoryRecordStoreManager();
        MicroEmulator emu = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public Launcher getLauncher() { return null; }
            // Only Online-Mode is answered. A null value means the game runs offline.
            public String getAppProperty(String k) { return "Online-Mode".equals(k) ? onlineMode : null; }
            public InputStream getResourceAsStream(String n) { return ctx.getResourceAsStream(n); }
            public void notifyDestroyed(MIDletContext c) { destroyed = true; }
            public void destroyMIDletContext(MIDletContext c) {}
            // Returning 1 allows every permission the game asks for.
            public int checkPermission(String p) { return 1; }
            public boolean platformRequest(String u) { return false; }
        };
        rms.init(emu);
        // The emulator goes into the bridge before the MIDlet is created and made current.
        MIDletBridge.setMicroEmulator(emu);
        midlet = new STA();
        MIDletBridge.setCurrentMIDlet(midlet);
        // 128 by 149 is the view width and the height drawBack covers, so pixel() reads what a
        // frame draws.
        screen = Image.createImage(128, 149);
        return midlet;
    }

    /** Starts the MIDlet as the emulator does and returns its canvas. */
    public static GameCore boot(String online) throws Exception {
        STA sta = start(online);
        // The loading state is static and survives from an earlier test, so it is reset here.
        LoadingScreen.loadState = 0; // as a fresh start of the MIDlet leaves it
        MIDletBridge.getMIDletAccess(sta).startApp();
        GameCore.requestStop(); // the test paints the frames itself: end the MIDlet's repaint thread
        // This gives the repaint thread time to see the stop before the test paints.
        Thread.sleep(300);
        // The canvas is a private field of the MIDlet, so it is read by reflection.
        java.lang.reflect.Field f = STA.class.getDeclaredField("canvas");
        f.setAccessible(true);
        return (GameCore) f.get(sta);
    }

    /** Boots the MIDlet and paints frames until the loading bar has given way to the main menu. */
    public static GameCore bootToMenu(String online) throws Exception {
        GameCore canvas = boot(online);
        // The loop ends once loading is done (-100) and the menu (state 0) shows, or after 400
        // frames.
        for (int i = 0; i < 400 && (LoadingScreen.loadState != -100 || GameScreen.currentState != 0); i++) {
            frames(canvas, 1);
            Thread.sleep(2);
        }
        frames(canvas, 2);
        return canvas;
    }

    /** Paints n frames of the canvas into the off-screen image, as GameCore.run's repaint does. */
    public static void frames(GameCore canvas, int n) {
        for (int i = 0; i < n; i++) {
            Graphics g = screen.getGraphics();
            canvas.paint(g);
        }
    }

    /** One key press and release (a Motorola key code as the device sends it), then one frame. */
    public static void key(GameCore canvas, int code) {
        // The game receives the negated code, as the device sends keys.
        canvas.keyPressed(-code);
        frames(canvas, 1);
        canvas.keyReleased(-code);
        frames(canvas, 1);
    }

    /** A dialog box is open, opening or closing. */
    public static boolean dialogUp() {
        return DialogHelper.isVisible() || DialogHelper.isOpening() || DialogHelper.isClosing();
    }

    /** A dialog box stands open and waits for its key. */
    public static boolean dialogWaiting() {
        return DialogHelper.isVisible() && !DialogHelper.isOpening() && !DialogHelper.isClosing();
    }

    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped, so the result compares with 0xRRGGBB colours.
        return rgb[0] & 0xFFFFFF;
    }
}
