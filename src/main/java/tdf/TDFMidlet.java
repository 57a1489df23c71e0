package tdf;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The application. It loads the preferences and the fonts, then builds the one canvas, shows it
 * and starts its animation thread. The canvas reaches this object as its midlet field and as
 * TDFMidlet.instance, which are the same object.
 */
public class TDFMidlet extends MIDlet
{
    /** The running midlet, set in the constructor. */
    public static TDFMidlet instance;

    /** Preferences and saved game; the canvas copies this reference once, as prefs. */
    public TDFPref          pref;

    /** The fonts, indexed by the font constants of unnamed.UnitTable. */
    public TDFFont[]        font;

    /** The game canvas, built on the first startApp. */
    public TDFCanvas        canvas;

    /** Number of fonts: one more than the largest UnitTable font index (0..3). */
    public static final int FONT_COUNT  = 4;

    // Style, size and colour of font[i]: defaultFont, menuFont, fontTitle, fontSecondary.
    private static final int[] FONT_STYLES = { Font.STYLE_PLAIN, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD };
    private static final int[] FONT_SIZES  = { Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_SMALL };
    /**
     * All four fonts draw in black.
     */
    private static final int[] FONT_COLORS = { 0x000000, 0x000000, 0x000000, 0x000000 };

    public TDFMidlet()
    {
        // The instance is set here rather than in startApp, so quitApp can reach the midlet as
        // soon as it exists.
        instance = this;
    }

    protected void startApp()
    {
        // startApp runs again after every pause. The preferences, fonts and canvas are built only
        // on the first call.
        if (canvas == null)
        {
            // The canvas constructor copies pref and may paint text, so both come first.
            pref = new TDFPref();
            pref.load();
            font = new TDFFont[FONT_COUNT];
            for (int i = 0; i < FONT_COUNT; i++)
            {
                font[i] = new TDFFont(FONT_STYLES[i], FONT_SIZES[i], FONT_COLORS[i]);
            }
            canvas = new TDFCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            // The canvas only creates its thread.
            canvas.animationThread.start();
        }
        else
        {
            // Back from pauseApp: the canvas and its thread are still there.
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        if (canvas != null)
        {
            // The thread is only told to stop; destroyApp does not wait for it before saving.
            canvas.running = false;
        }
        if (pref != null)
        {
            pref.save();
        }
    }

    /** Saves the preferences and ends the application. */
    public static void quitApp()
    {
        if (instance != null)
        {
            instance.destroyApp(true);
            // notifyDestroyed does not call destroyApp, so quitApp calls it first to get the save.
            instance.notifyDestroyed();
        }
    }
}
