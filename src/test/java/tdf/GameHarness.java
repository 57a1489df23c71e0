package tdf;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator (headless) and drives its canvas.
 * Also: reflection on private members, polling, painting, and a record of System.err so that
 * a stack trace printed (and swallowed) by the game's own catch blocks can fail a test.
 */
final class GameHarness
{
    /**
     * These are MIDP key codes, equal to the characters '5', '2', '4', '6', '8', '*' and '#'.
     */
    static final int SELECT = 53, UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, SOFT_LEFT = 42, SOFT_RIGHT = 35;

    /**
     * This holds every byte written to System.err since the harness started, for the whole JVM.
     */
    private static final ByteArrayOutputStream ERR = new ByteArrayOutputStream();
    private static boolean started;

    private GameHarness()
    {
    }

    /** Starts the emulator on the first call and waits until the boot reaches the language list. */
    static synchronized TDFCanvas canvas()
    {
        if (!started)
        {
            // The flag is set before booting, so the emulator is started at most once per JVM even
            // when the boot wait fails.
            started = true;
            final PrintStream realErr = System.err;
            // Output is copied to both the record and the real stream. The lock is needed because
            // game threads write while the test thread reads through errMark and errSince.
            System.setErr(new PrintStream(new OutputStream()
            {
                public void write(int b)
                {
                    synchronized (ERR)
                    {
                        ERR.write(b);
                    }
                    realErr.write(b);
                }
            }, true));
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    // The device size 240 x 320 matches the image used by paintOnce.
                    org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "tdf.TDFMidlet" });
                }
            }, "emulator");
            // This is a daemon thread, so the emulator still running does not keep the test JVM
            // alive.
            t.setDaemon(true);
            t.start();
            waitFor("MIDlet and canvas built", new Condition()
            {
                public boolean holds()
                {
                    return TDFMidlet.instance != null && TDFMidlet.instance.canvas != null;
                }
            });
            // Boot: the splash times out by itself, then the menu images load and screen 4 opens.
            waitScreen(4);
        }
        return TDFMidlet.instance.canvas;
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Polls every 20 ms for up to 10 s. */
    static void waitFor(String what, Condition c)
    {
        long end = System.currentTimeMillis() + 10000;
        try
        {
            // The condition is checked at least once before the deadline applies.
            while (!c.holds())
            {
                if (System.currentTimeMillis() > end)
                {
                    fail("timed out waiting for: " + what);
                }
                Thread.sleep(20);
            }
        }
        catch (Exception e)
        {
            // Reflection and interrupt exceptions become test failures. The AssertionError from
            // fail() is an Error, so it passes through this catch unchanged.
            throw new AssertionError(e);
        }
    }

    static void waitScreen(final int n)
    {
        waitFor("screen " + n, new Condition()
        {
            public boolean holds()
            {
                // The screen number alone is not enough, because a screen still loading has the
                // number but not its content.
                return screen() == n && num("loadProgress") >= num("loadTotal");
            }
        });
    }

    /** Lets the canvas thread run about n ticks. */
    static void ticks(final int n)
    {
        // animFrame serves as the tick count. If it stops advancing, the wait times out after 10
        // s.
        final int start = num("animFrame");
        waitFor(n + " ticks", new Condition()
        {
            public boolean holds()
            {
                return num("animFrame") - start >= n;
            }
        });
    }

    /** Presses and releases each key, in order. */
    static void keys(int... codes)
    {
        TDFCanvas c = canvas();
        for (int code : codes)
        {
            // Both calls run on the test thread, one directly after the other.
            c.keyPressed(code);
            c.keyReleased(code);
        }
    }

    /** Taps (press + release) at x, y. */
    static void tap(int x, int y)
    {
        TDFCanvas c = canvas();
        c.pointerPressed(x, y);
        c.pointerReleased(x, y);
    }

    /** Paints the current screen into an off-screen image; a paint that throws fails the test. */
    static void paintOnce()
    {
        canvas().paint(Image.createImage(240, 320).getGraphics());
    }

    /** Puts every rider of the running race past the finish line; the stage ranking opens. */
    static void finishRace()
    {
        // The race runs a couple of ticks before its fields are read.
        ticks(2);
        unnamed.Level level = (unnamed.Level) of("levelState");
        for (unnamed.Rider r : (unnamed.Rider[]) of("riders"))
        {
            // This puts every rider 1501 m past the finish, still inside the 2500 m run-out.
            r.distance = unnamed.UnitTable.stageLengths[level.stageIndex] + 1501;
        }
        waitScreen(21);
    }

    /** Opens screen n through the canvas's own setScreen (a known starting point for a test). */
    static void open(int n)
    {
        call(canvas(), "setScreen", Integer.valueOf(n));
    }

    /** Length of the recorded System.err text, to pass to errSince. */
    static int errMark()
    {
        synchronized (ERR)
        {
            return ERR.size();
        }
    }

    static String errSince(int mark)
    {
        synchronized (ERR)
        {
            return ERR.toString().substring(mark);
        }
    }

    // ----- reflection -----

    static int screen()
    {
        return num("screenState");
    }

    /** An int field of the canvas. */
    static int num(String name)
    {
        return ((Integer) get(canvas(), name)).intValue();
    }

    /** Any field of the canvas. */
    static Object of(String name)
    {
        return get(canvas(), name);
    }

    static Object get(Object target, String name)
    {
        try
        {
            // getDeclaredField searches only the target's own class, not its superclasses.
            return field(target.getClass(), name).get(target);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value)
    {
        try
        {
            field(target.getClass(), name).set(target, value);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Calls the declared method with this name and argument count (int arguments as Integer). */
    static Object call(Object target, String name, Object... args)
    {
        // The first method with the name and argument count wins. getDeclaredMethods has no fixed
        // order, so overloads with the same count are not told apart.
        for (Method m : target.getClass().getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                try
                {
                    return m.invoke(target, args);
                }
                catch (InvocationTargetException e)
                {
                    // The game's own exception is rethrown, so a test sees it rather than the
                    // reflection wrapper.
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                    if (cause instanceof Error) throw (Error) cause;
                    throw new AssertionError(cause);
                }
                catch (IllegalAccessException e)
                {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name + "/" + args.length);
    }

    private static Field field(Class<?> type, String name)
    {
        try
        {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        }
        catch (NoSuchFieldException e)
        {
            throw new AssertionError("no field " + name);
        }
    }
}
