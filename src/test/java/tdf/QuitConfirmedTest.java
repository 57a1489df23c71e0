package tdf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static tdf.GameHarness.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Yes on the quit question ends the MIDlet, so this class runs in a JVM of its own (pom.xml:
 * one JVM per test class).
 */
public class QuitConfirmedTest
{
    @Test
    public void yesSavesThePreferencesAndEndsTheMidlet() throws InterruptedException
    {
        TDFCanvas canvas = canvas();
        TDFMidlet.instance.pref.soundEnabled = false;   // not saved yet
        open(6);
        keys(SOFT_LEFT);
        waitScreen(7);
        keys(DOWN, SELECT);          // row 1 is "Yes"
        // The join waits at most 10 seconds, so a game loop that keeps running fails the next
        // assertion instead of hanging the build.
        canvas.animationThread.join(10000);
        assertFalse("the game loop has ended", canvas.animationThread.isAlive());
        assertNotSame("the emulator has left the game", TDFMidlet.instance, MIDletBridge.getCurrentMIDlet());
        // A new instance loaded from the store shows what quitting wrote, not the preferences
        // still held in memory.
        TDFPref stored = new TDFPref();
        stored.load();
        assertFalse("saved on the way out", stored.soundEnabled);
        new TDFPref().save();        // leave a fresh install
    }
}
