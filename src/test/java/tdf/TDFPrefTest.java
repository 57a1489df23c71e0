/*
 * Tests how game preferences and records persist in the "TDFPref" record store through
 * TDFPref.save and load, including the path by which a finished Tour updates the record table. The
 * class setup starts the game once, and every test then shares that one record store and the
 * static TDFPref.language. Each test is followed by a save of a default-constructed TDFPref, so
 * the next test starts from stored defaults. The last test drives the running game with key
 * presses through a sequence of screens, then checks the table both in memory and after a fresh
 * load.
 */
package tdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The "TDFPref" record store as the game uses it: what save() writes, load() gives back. */
public class TDFPrefTest
{
    @BeforeClass
    public static void emulatorRuns()
    {
        GameHarness.canvas();   // the record store needs the running MIDlet
    }

    @After
    public void leaveAFreshInstall()
    {
        new TDFPref().save();   // also puts the static language back to 0
    }

    @Test
    public void saveThenLoadGivesBackSettingsNameTourAndRecords()
    {
        TDFPref a = new TDFPref();
        // language is static, so it is set on the class rather than on a; it is reset to 0 before
        // loading, so the later assertion passes only if load restored it.
        TDFPref.language = 3;
        a.soundEnabled = false;
        a.nameLetters[0] = new int[] { 7, 4, 11, 11, 14 };
        a.playerNames[0] = "HELLO";
        a.difficulty[0] = 2;
        a.gridPosition[1] = 12;
        a.seasonInProgress = true;
        a.stagesRun = 5;
        // Each per-rider array gets values that differ by index, for example rider 0 gets order
        // RIDERS-1, time 36000 and rank RIDERS, so a load that shuffled or dropped entries would
        // fail the array comparisons.
        for (int i = 0; i < TDFPref.RIDERS; i++)
        {
            a.overallTimeOrder[i] = TDFPref.RIDERS - 1 - i;
            a.overallTimes[i] = 36000L + 61 * i;
            a.overallGreenPoints[i] = 3 * i;
            a.generalRank[i] = TDFPref.RIDERS - i;
        }
        a.timeLeader[19] = true;
        a.mountainLeader[4] = true;
        a.times[1][2] = 12345;
        a.recordRiders[1][2] = 17;
        a.recordNames[1][2] = "ZOE";
        a.recordPlaces[1][2] = 3;
        a.save();

        TDFPref.language = 0;
        TDFPref b = new TDFPref();
        b.load();
        assertEquals(3, TDFPref.language);
        assertFalse(b.soundEnabled);
        assertArrayEquals(a.nameLetters[0], b.nameLetters[0]);
        assertEquals("HELLO", b.playerNames[0]);
        assertEquals(2, b.difficulty[0]);
        assertEquals(12, b.gridPosition[1]);
        assertTrue(b.seasonInProgress);
        assertEquals(5, b.stagesRun);
        assertArrayEquals(a.overallTimeOrder, b.overallTimeOrder);
        assertArrayEquals(a.overallTimes, b.overallTimes);
        assertArrayEquals(a.overallGreenPoints, b.overallGreenPoints);
        assertArrayEquals(a.generalRank, b.generalRank);
        // Set flags must come back true, and the unset greenLeader[19] must stay false.
        assertTrue(b.timeLeader[19] && b.mountainLeader[4] && !b.greenLeader[19]);
        assertEquals(12345, b.times[1][2]);
        assertEquals(17, b.recordRiders[1][2]);
        assertEquals("ZOE", b.recordNames[1][2]);
        assertEquals(3, b.recordPlaces[1][2]);
        // Only entry [1][2] was written, so [1][3] must still hold NO_TIME after the round trip.
        assertEquals("other entries stay empty", TDFPref.NO_TIME, b.times[1][3]);
    }

    @Test
    public void aLaterSaveReplacesTheStoredRecord() throws Exception
    {
        // Removing the store first means the record count below depends only on the two saves in
        // this test.
        RecordStore.deleteRecordStore("TDFPref");
        TDFPref p = new TDFPref();
        p.stagesRun = 1;
        p.save();
        p.stagesRun = 2;
        p.save();
        TDFPref q = new TDFPref();
        q.load();
        assertEquals(2, q.stagesRun);
        RecordStore store = RecordStore.openRecordStore("TDFPref", false);
        try
        {
            // Two saves leaving one record shows that save replaces the stored record rather than
            // adding one.
            assertEquals("one record", 1, store.getNumRecords());
        }
        finally
        {
            // Closing in finally keeps the store from staying open when the assertion fails.
            store.closeRecordStore();
        }
    }

    @Test
    public void aFinishedTourEntersTheRecordTableInTimeOrderAndIsSaved()
    {
        TDFCanvas canvas = GameHarness.canvas();
        TDFPref pref = TDFMidlet.instance.pref;
        // Works on the MIDlet's own pref object, which the running canvas reads and updates during
        // play.
        pref.setDefaults();
        canvas.loadLanguageStrings(0);
        pref.soundEnabled = false;
        pref.seasonInProgress = true;          // the last stage is next
        pref.stagesRun = 20;
        pref.playerRider[0] = 8;
        pref.playerNames[0] = "HERO";
        pref.difficulty[0] = 1;
        // Every rider starts at 5000, so the player's total after the last stage falls between
        // 5000 and 6000, the range asserted later.
        java.util.Arrays.fill(pref.overallTimes, 5000L);
        // Row 1 holds three times followed by three NO_TIME slots; a total between 4500 and 6000
        // must take slot 2, push CAT and 6000 down one place and drop the last empty slot.
        pref.times[1] = new int[] { 4000, 4500, 6000, TDFPref.NO_TIME, TDFPref.NO_TIME, TDFPref.NO_TIME };
        pref.recordNames[1] = new String[] { "ANN", "BOB", "CAT", "-----", "-----", "-----" };
        GameHarness.set(canvas, "finished", Boolean.FALSE);   // as when the game has just started

        // The screens 6, 27, 14 and 30 are the path the test expects through the menus, the race
        // and the results.
        GameHarness.open(6);
        GameHarness.keys(GameHarness.SELECT, GameHarness.SELECT, GameHarness.SELECT);  // Continue, standings
        GameHarness.waitScreen(27);
        GameHarness.keys(GameHarness.SELECT);
        GameHarness.waitScreen(14);
        GameHarness.finishRace();
        GameHarness.keys(GameHarness.SELECT, GameHarness.SELECT);                      // stage, overall
        GameHarness.waitScreen(30);
        GameHarness.paintOnce();

        // The player rides rider 8, so this is the player's Tour total, and the cast to int is
        // exact because the total is under 6000.
        int total = (int) pref.overallTimes[8];
        assertTrue(total >= 5000 && total < 6000);
        assertArrayEquals(new String[] { "ANN", "BOB", "HERO", "CAT", "-----", "-----" }, pref.recordNames[1]);
        assertArrayEquals(new int[] { 4000, 4500, total, 6000, TDFPref.NO_TIME, TDFPref.NO_TIME }, pref.times[1]);
        assertEquals(8, pref.recordRiders[1][2]);
        assertFalse("the Tour is over", pref.seasonInProgress);
        TDFPref stored = new TDFPref();
        stored.load();
        // A fresh load returning HERO shows that the updated table was written to the store, not
        // only held in memory.
        assertEquals("saved", "HERO", stored.recordNames[1][2]);
    }
}
