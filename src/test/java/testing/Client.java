package testing;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.MM;

/** Boots the stand-in server and the real MIDlet in MicroEmulator (headless) and drives it through its own handlers. */
public final class Client {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static java.nio.channels.FileLock portsLock;

    private Client() {
    }

    public static void boot() throws Exception {
        boot(0);
    }

    /** serverVersion: the client version the stand-in offers as an update (0: none). */
    public static void boot(int serverVersion) throws Exception {
        // the stand-in's ports are fixed: one test JVM at a time on this machine holds them
        portsLock = java.nio.channels.FileChannel.open(java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"), "mm-ports.lock"),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE).lock();
        server.GameServer.start(serverVersion);
        org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "--propertiesjad",
                "stubs/client.jad", "--appclassloader", "system", "app.MM" });
        if (!waitFor(() -> MM.screen != null && MM.display.getCurrent() == MM.screen, 10000))
            throw new IllegalStateException("the MIDlet did not start");
        // the splash shows until it has been drawn for its frames, then the main menu
        java.lang.reflect.Field state = app.MainCanvas.class.getDeclaredField("screenState");
        state.setAccessible(true);
        if (!waitFor(() -> {
            paint();
            try {
                return state.getInt(null) == 1;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, 10000))
            throw new IllegalStateException("the main menu did not show");
    }

    /** The screen shown once the emulator has handled every screen change asked for so far. */
    public static Displayable current() {
        java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
        MM.display.callSerially(handled::countDown);
        try {
            handled.await(1, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return MM.display.getCurrent();
    }

    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.getAsBoolean())
                    return true;
            } catch (RuntimeException e) {
                // state still changing on another thread
            }
            sleep(50);
        }
        return condition.getAsBoolean();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Presses and releases a key on the current canvas. */
    public static void key(int keyCode) {
        Displayable d = current();
        call(d, "keyPressed", keyCode);
        call(d, "keyReleased", keyCode);
    }

    /** Presses and releases the pointer at x, y on the current canvas. */
    public static void tap(int x, int y) {
        Displayable d = current();
        call(d, "pointerPressed", x, y);
        call(d, "pointerReleased", x, y);
    }

    /** Paints the current canvas to an offscreen image, as the phone's screen would. */
    public static Image paint() {
        Image image = Image.createImage(240, 320);
        Displayable d = current();
        if (d instanceof Canvas)
            invoke(d, find(d.getClass(), "paint", Graphics.class), image.getGraphics());
        return image;
    }

    /** Fires the command with this label on the current screen (form, text box, alert) through its listener. */
    public static void command(String label) {
        Displayable d = current();
        Vector commands = (Vector) invoke(d, find(Displayable.class, "getCommands"));
        CommandListener listener = (CommandListener) invoke(d, find(Displayable.class, "getCommandListener"));
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                listener.commandAction(c, d);
                return;
            }
        }
        throw new IllegalArgumentException("no command " + label + " on " + d);
    }

    private static void call(Object target, String name, int... args) {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        invoke(target, find(target.getClass(), name, types), values);
    }

    private static Method find(Class<?> type, String name, Class<?>... types) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name + " not in " + type);
    }

    private static Object invoke(Object target, Method m, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (Exception e) {
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }
}
