/*
 * Drives each menu and screen of the running MIDlet through its real canvas with key presses,
 * taps, drags and direct calls to paint and the show and hide notifications. Each test then
 * asserts the resulting screen number and canvas fields. The @Before method resets the
 * preferences, loads string file 0 and clears returnToOptions, so screens open as from the main
 * menu. Tests that change labels, langPath, the display size, the URL, the menu arrays or the
 * music undo this in finally blocks. Races are played to the end to check the stored preferences,
 * records and the absence of stack traces in error output.
 */
package tdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static tdf.GameHarness.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * One test per menu or screen job, each run through the real canvas of the running MIDlet: keys,
 * touches and soft keys as the player gives them, and a paint of every screen visited.
 */
public class ScreenJobsTest
{
    /**
     * Both are re-read before every test from the MIDlet that runs for the whole class.
     */
    private TDFCanvas canvas;
    private TDFPref pref;

    @Before
    public void freshPrefsInEnglish()
    {
        canvas = canvas();
        pref = TDFMidlet.instance.pref;
        pref.setDefaults();
        canvas.loadLanguageStrings(0);
        set(canvas, "returnToOptions", Boolean.FALSE);
    }

    @AfterClass
    public static void leaveAFreshInstall()
    {
        // Runs once after all tests, and saving a default TDFPref overwrites whatever the tests
        // stored.
        new TDFPref().save();       // races saved a Tour into the emulator's store
    }

    private String label(int i)
    {
        // Reads the loaded string at index i, as the canvas holds it.
        return ((String[]) of("labels"))[i];
    }

    private void expectScreen(int n)
    {
        // Each visited screen is also painted once, so a paint that throws fails the test.
        assertEquals("screen", n, screen());
        paintOnce();
    }

    /**
     * The timeout stops the test if loading a language file hangs.
     */
    @Test(timeout = 20000)
    public void languageListLoadsTheChosenLanguageThenAsksForSound()
    {
        open(4);
        paintOnce();
        // The English text is kept to show that it changes after the switch.
        String english = label(14);
        try
        {
            keys(DOWN);
            assertEquals(1, num("cursor"));
            keys(SELECT);
            // The chosen row's index becomes the static language setting.
            assertEquals(1, TDFPref.language);
            assertNotEquals(english, label(14));
            expectScreen(5);
            // A shorter file whose last line has no line end loads, and leaves the rest empty.
            set(canvas, "langPath", "/shortlang");
            canvas.loadLanguageStrings(0);
            assertEquals("First", label(0));
            assertEquals("Last", label(1));
            assertEquals("", label(2));
        }
        finally
        {
            set(canvas, "langPath", "/images/ts/lang");
            // The language is static and outlives this test, so it is set back along with the path
            // and strings.
            TDFPref.language = 0;
            canvas.loadLanguageStrings(0);
        }
    }

    @Test
    public void soundQuestionSetsThePreferenceThenOpensTheMainMenu()
    {
        // Default preferences have sound on, so the question opens on Yes.
        open(5);
        paintOnce();
        assertTrue(pref.soundEnabled);
        assertEquals("opens on the kept choice, Yes", 1, num("cursor"));
        keys(UP, SELECT);           // row 0 is "No"
        assertFalse(pref.soundEnabled);
        expectScreen(6);
    }

    @Test
    public void optionsOpenSoundAndLanguageAndComeBack()
    {
        open(6);
        // The fourth row opens Options (screen 10), whose row 0 is Sound and row 1 is Language.
        keys(DOWN, DOWN, DOWN, SELECT);
        expectScreen(10);
        keys(SELECT);
        // Answering the sound question from Options returns to Options, unlike the first-run path
        // to the main menu.
        expectScreen(5);
        keys(SELECT);
        expectScreen(10);
        keys(DOWN, SELECT);
        expectScreen(4);
        keys(SELECT);
        expectScreen(10);
        assertEquals("back on the Language row", 1, num("cursor"));
        keys(SOFT_LEFT);
        expectScreen(6);
    }

    @Test
    public void helpPageScrollsByKeyAndByDragThenBackLeaves()
    {
        // The shipped help text fits the 240 x 320 page; four copies of it do not.
        String help = label(23);
        ((String[]) of("labels"))[23] = help + " " + help + " " + help + " " + help;
        open(6);
        keys(DOWN, DOWN, DOWN, DOWN, SELECT);
        expectScreen(9);
        // The last visible line, recorded before scrolling.
        int end = num("scrollEnd");
        assertTrue("text longer than the page", num("lastIndex") > end);
        keys(DOWN);
        // One press scrolls one line, moving both the first and the last visible index.
        assertEquals(2, num("currentIndex"));
        assertEquals(end + 1, num("scrollEnd"));
        paintOnce();
        keys(UP, UP);
        assertEquals("stops at the top", 1, num("currentIndex"));
        // The largest three-line height over all fonts is used, so the drag passes three lines
        // whatever font the page uses.
        int step = 0;
        for (TDFFont f : TDFMidlet.instance.font)
        {
            step = Math.max(step, 3 * f.height + 1);   // a drag of 3 lines of any font
        }
        // Pressing at y 200 and dragging up by that step scrolls the text down one line.
        canvas.pointerPressed(120, 200);
        canvas.pointerDragged(120, 200 - step);
        canvas.pointerReleased(120, 200 - step);
        assertEquals("a drag upwards scrolls down one line", 2, num("currentIndex"));
        keys(SOFT_LEFT);
        expectScreen(6);
    }

    @Test
    public void helpLeadsToTheRulesAndTheTutorialWhoseLastPageReturnsToHelp()
    {
        open(6);
        keys(DOWN, DOWN, DOWN, DOWN, SELECT);
        expectScreen(9);
        // The right soft key opens the rules (15), and from there the tutorial (31).
        keys(SOFT_RIGHT);
        expectScreen(15);
        keys(SOFT_RIGHT);
        expectScreen(31);
        // Pages 2 to 5 stay on screen 31, and a select on the last page returns to help.
        for (int page = 2; page <= 5; page++)
        {
            keys(SELECT);
            expectScreen(31);
        }
        keys(SELECT);
        expectScreen(9);
    }

    @Test
    public void recordTablesCycleWithRightAndLeft()
    {
        open(6);
        keys(DOWN, DOWN, SELECT);
        expectScreen(32);
        // The three record tables wrap both ways: right from 34 goes to 32, and left from 32 goes
        // to 34.
        keys(RIGHT);
        expectScreen(33);
        keys(RIGHT);
        expectScreen(34);
        keys(RIGHT);
        expectScreen(32);
        keys(LEFT);
        expectScreen(34);
        keys(SOFT_LEFT);
        expectScreen(6);
    }

    @Test
    public void exitAsksToConfirmAndNoReturnsToTheMainMenu()
    {
        open(6);
        paintOnce();
        keys(SOFT_LEFT);
        expectScreen(7);
        keys(SELECT);               // row 0 is "No"
        expectScreen(6);
    }

    @Test
    public void tappingAMainMenuRowOpensIt()
    {
        open(6);
        int top = num("listTopY");
        // listTopY plus five row heights plus 2 pixels lands inside the sixth row, index 5.
        tap(120, top + 5 * TDFCanvas.menuRowHeight + 2);   // last row: About
        expectScreen(8);
        keys(SOFT_LEFT);
        expectScreen(6);
    }

    @Test
    public void singleStageGoesFromNameEntryThroughTheGridToARaceThatMoves()
    {
        pref.soundEnabled = false;
        open(6);
        // The second row starts a single stage at name entry (13).
        keys(DOWN, SELECT);
        expectScreen(13);
        keys(SELECT);
        expectScreen(28);
        assertEquals("name built from the letters", "AAAAA", pref.playerNames[1]);
        keys(RIGHT, DOWN);
        keys(SELECT);
        expectScreen(27);
        // Error output is marked here, so a stack trace printed during the race fails the last
        // assertion.
        int mark = errMark();
        keys(SELECT);
        expectScreen(14);
        assertEquals("the grid cell is the player's rider", 8, pref.playerRider[1]);
        unnamed.Rider me = ((unnamed.Rider[]) of("riders"))[8];
        long start = me.distance;
        for (int i = 0; i < 10; i++)
        {
            keys(SELECT);            // pedal
            ticks(1);
        }
        assertTrue("pedalling filled the energy", me.energy > 0);
        assertTrue("the rider moved", me.distance > start);
        // The player's grid cell also decides the starting lane.
        assertEquals("on the grid: lane 8 % 7", 1, me.lane);
        keys(RIGHT);
        assertEquals(2, me.lane);
        keys(LEFT, LEFT, LEFT);      // the prologue has no blocking riders
        assertEquals("lane 0 is the edge", 0, me.lane);
        paintOnce();
        keys(SOFT_LEFT);             // pause menu
        assertTrue((Boolean) of("inSubmenu"));
        paintOnce();
        long paused = me.distance;
        keys(SELECT);                // Continue
        assertFalse((Boolean) of("inSubmenu"));
        // The check is >= because the race can move on once it resumes.
        assertTrue("Continue goes on from where the race stood", me.distance >= paused);
        keys(SOFT_LEFT, DOWN, DOWN, SELECT);   // Quit: asks to confirm
        assertTrue((Boolean) of("inQuitConfirm"));
        paintOnce();
        keys(DOWN, SELECT);          // Yes
        expectScreen(6);
        String err = errSince(mark);
        assertFalse(err, err.contains("\tat "));
    }

    @Test
    public void riderGridStopsAtItsEdgesAndSkipsTheEmptyCell()
    {
        open(28);
        // Left and up from the start hold at cell 0.
        keys(LEFT, UP);
        assertEquals(0, pref.gridPosition[(Integer) of("chosenSlot")]);
        keys(DOWN, DOWN, DOWN);
        // Row 2 starts at cell 14, which gives seven cells per row.
        assertEquals("row 2 is the last", 14, pref.gridPosition[(Integer) of("chosenSlot")]);
        // Six steps right from 14 would reach 20, but that cell is empty, so the cursor stays on
        // 19.
        keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals("cell 20 is empty", 19, pref.gridPosition[(Integer) of("chosenSlot")]);
    }

    @Test
    public void tourStageChoiceWrapsStartsOnlyTheNextStageAndBackReturnsToTheGrid()
    {
        open(6);
        keys(SELECT);                // Grand Tour, none saved
        expectScreen(13);
        keys(SELECT, SELECT);
        expectScreen(27);
        int[] stage = (int[]) of("chosenIndices");
        assertEquals(0, stage[0]);
        // Left from stage 0 wraps to the last index, 20, and right wraps back through 0 to 1.
        keys(LEFT);
        assertEquals(20, stage[0]);
        keys(RIGHT, RIGHT);
        assertEquals(1, stage[0]);
        paintOnce();
        keys(SELECT);
        expectScreen(27);            // stage 2 is not the Tour's next stage
        keys(SOFT_LEFT);
        expectScreen(28);
    }

    @Test
    public void savedTourOffersContinueToTheStandingsOrANewGame()
    {
        pref.seasonInProgress = true;
        pref.stagesRun = 3;
        set(canvas, "finished", Boolean.FALSE);   // as when the game has just started
        open(6);
        keys(SELECT);
        // With a Tour saved, the Grand Tour row opens a Continue or New game choice (12); Continue
        // leads to the standings (22).
        expectScreen(12);
        keys(SELECT);                // Continue
        expectScreen(22);
        keys(SELECT);
        expectScreen(27);
        // Three stages run means the next stage index is 3.
        assertEquals("the Tour's next stage", 3, ((int[]) of("chosenIndices"))[0]);
        open(6);
        // New game clears the saved Tour and starts name entry.
        keys(SELECT, DOWN, SELECT);  // New game
        expectScreen(13);
        assertFalse(pref.seasonInProgress);
    }

    @Test
    public void finishingATourStageRanksItAndLeadsToTheNextStage()
    {
        pref.soundEnabled = false;
        open(6);
        keys(SELECT, SELECT, SELECT);
        expectScreen(27);
        keys(SELECT);
        expectScreen(14);
        assertTrue("a started Tour is in progress", pref.seasonInProgress);
        int mark = errMark();
        // The race is played to its end from the mark set above.
        finishRace();
        paintOnce();
        // One stage run is counted and stored, as the loaded copy shows.
        assertEquals(1, pref.stagesRun);
        TDFPref stored = new TDFPref();
        stored.load();
        assertEquals("saved after the stage", 1, stored.stagesRun);
        // Yellow goes to whoever heads the overall time order.
        assertTrue(pref.timeLeader[pref.overallTimeOrder[0]]);
        keys(SELECT);
        expectScreen(22);
        keys(SELECT);
        expectScreen(30);
        // The right soft key on screen 30 leads to the next stage choice, at index 1.
        keys(SOFT_RIGHT);
        expectScreen(27);
        assertEquals(1, ((int[]) of("chosenIndices"))[0]);
        keys(SOFT_LEFT);             // Back: later, Continue leads to the same stage choice
        expectScreen(6);
        keys(SELECT, SELECT);
        expectScreen(22);
        keys(SELECT);
        expectScreen(27);            // not the end-of-stage message of a reset rider list
        String err = errSince(mark);
        assertFalse(err, err.contains("\tat "));
    }

    @Test
    public void aSingleStageLeavesTheSavedTourAtItsNextStage()
    {
        pref.soundEnabled = false;
        pref.seasonInProgress = true;
        pref.stagesRun = 2;
        open(6);
        keys(DOWN, SELECT, SELECT, SELECT);
        expectScreen(27);
        keys(SELECT);
        expectScreen(14);
        finishRace();
        keys(SELECT);
        expectScreen(30);
        keys(SOFT_RIGHT);
        expectScreen(6);
        // A single stage leaves the Tour's count untouched, so Continue still offers index 2.
        assertEquals(2, pref.stagesRun);
        keys(SELECT, SELECT);        // Grand Tour, Continue
        expectScreen(22);
        keys(SELECT);
        expectScreen(27);
        assertEquals("the Tour's stage 3", 2, ((int[]) of("chosenIndices"))[0]);
    }

    @Test
    public void thePauseMenuSoundRowShowsTheSettingAndFollowsIt()
    {
        pref.soundEnabled = false;   // as Options -> Sound -> No leaves it
        open(6);
        keys(DOWN, SELECT, SELECT, SELECT, SELECT);
        expectScreen(14);
        keys(SOFT_LEFT, DOWN);       // pause menu, Sound row
        paintOnce();
        // Label 4 is shown while sound is off, and after right turns it on the row shows label 3.
        assertEquals(label(4), soundRow());
        keys(RIGHT);
        assertTrue(pref.soundEnabled);
        paintOnce();
        assertEquals(label(3), soundRow());
    }

    /** The value shown on the pause menu's Sound row. */
    private String soundRow()
    {
        // settingsValues[1] is the Sound row's value, and settingsValueLabels maps that value to a
        // label index.
        return label(((int[]) of("settingsValueLabels"))[((int[]) of("settingsValues"))[1]]);
    }

    @Test
    public void nameLettersAndDifficultyAreSetByTouchAndTheNameReachesTheRecords()
    {
        pref.soundEnabled = false;
        open(6);
        keys(SELECT);
        expectScreen(13);
        Image header = ((Image[]) of("images"))[0], cell = ((Image[]) of("images"))[11];
        // The five letter columns are centred. Each takes a cell pitch plus padding, and left is
        // where the first one starts.
        int pitch = num("cellPitch") + num("padding"), left = (num("canvasWidth") - 5 * pitch) / 2;
        int line = TDFMidlet.instance.font[num("fontIndex")].height;
        // rows is the top of the letter block: header, gap, padding and one text line below the
        // top.
        int rows = header.getHeight() + num("verticalGap") + num("padding") + line;
        int up = rows + num("upDownArrowHeight") / 2;
        // From the top of the block, the letter cell's centre lies below two paddings and the up
        // arrow.
        int letters = rows + 2 * num("padding") + num("upDownArrowHeight") + cell.getHeight() / 2;
        int down = letters + cell.getHeight() / 2 + num("upDownArrowHeight") / 2;
        // The vertical centre of the difficulty bar, under the letters, both arrow rows, three
        // paddings and half the left and right arrow.
        int bar = rows + num("verticalGap") + line + cell.getHeight() + 2 * num("upDownArrowHeight") + 3 * num("padding") + num("leftRightArrowHeight") / 2;
        tap(left + pitch / 2, down);             // column 0 is selected: A -> B
        tap(left + 4 * pitch + pitch / 2, up);   // selects column 4 only
        assertEquals(4, num("selectedColumn"));
        // Up from A wraps to the space, and a further up gives Z, so the name ends up BAAAZ.
        tap(left + 4 * pitch + pitch / 2, up);   // A wraps to the space
        tap(left + 4 * pitch + pitch / 2, up);   // then Z
        tap(left + 2 * pitch + pitch / 2, letters);
        assertEquals(2, num("selectedColumn"));
        // Three taps on the right third would go past 2, but difficulty stops there.
        tap(230, bar);
        tap(230, bar);
        tap(230, bar);
        assertEquals("the right third raises it up to 2", 2, pref.difficulty[0]);
        tap(120, bar);
        tap(10, bar);
        assertEquals("the middle third leaves it, the left lowers it", 1, pref.difficulty[0]);
        paintOnce();
        keys(SELECT);
        expectScreen(28);
        assertEquals("BAAAZ", pref.playerNames[0]);
        pref.stagesRun = 20;         // the Tour's last stage
        keys(SELECT, SELECT);
        expectScreen(14);
        finishRace();
        keys(SELECT, SELECT);
        expectScreen(30);
        assertEquals("the Tour's time is a record", "BAAAZ", pref.recordNames[1][0]);
    }

    @Test
    public void aScreenWiderThanTallShowsTheRotateMessageAndIgnoresKeysAndTouches()
    {
        open(6);
        // The emulator's display and the MIDlet's display access let the test resize the screen as
        // the device would.
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        DisplayAccess access = MIDletBridge.getMIDletAccess(TDFMidlet.instance).getDisplayAccess();
        try
        {
            // As the emulator's own "resize device display" does
            display.setDisplayRectangle(new Rectangle(0, 0, 320, 240));
            access.sizeChanged();
            Image image = Image.createImage(320, 240);
            canvas.paint(image.getGraphics());
            int[] rgb = new int[320 * 240];
            image.getRGB(rgb, 0, 320, 0, 0, 320, 240);
            // height is one line of the secondary font, and any pixel off the background colour
            // counts as drawn.
            int text = 0, height = TDFMidlet.instance.font[unnamed.UnitTable.fontSecondary].height, background = num("backgroundColor");
            for (int i = 0; i < rgb.length; i++)
            {
                if (((rgb[i] ^ background) & 0xFFFFFF) != 0)
                {
                    // Only rows 120 to 120 + height may differ from the background, which is the
                    // message line at half the 240-pixel height.
                    assertTrue("only the message's line is drawn", i / 320 >= 120 && i / 320 < 120 + height);
                    text++;
                }
            }
            assertTrue("the message is drawn", text > 0);
            // Keys and a tap on the first row change neither the cursor nor the screen while the
            // display is wide.
            keys(DOWN, SELECT, SOFT_LEFT);
            tap(120, num("listTopY") + 2);
            assertEquals(0, num("cursor"));
            assertEquals(6, screen());
        }
        finally
        {
            // The 240 x 320 display is restored even if an assertion failed.
            display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
            access.sizeChanged();
        }
        keys(DOWN);
        assertEquals("portrait again", 1, num("cursor"));
    }

    @Test
    public void holdingAnArrowOnATextPageRepeatsTheScrollAfterTheHoldDelayUntilReleased()
    {
        String help = label(23);
        ((String[]) of("labels"))[23] = help + " " + help + " " + help + " " + help;
        open(9);
        // The first press scrolls at once, before any repeat starts.
        canvas.keyPressed(DOWN);
        assertEquals(2, num("currentIndex"));
        ticks(2);
        assertEquals("nothing more before the hold delay", 2, num("currentIndex"));
        waitFor("the held key to repeat", () -> num("currentIndex") >= 5);
        canvas.keyReleased(DOWN);
        int at = num("currentIndex");
        ticks(3);
        assertEquals("a release stops it", at, num("currentIndex"));
        canvas.keyPressed(UP);
        ticks(2);
        // A fresh press of up moves one line at once.
        assertEquals(at - 1, num("currentIndex"));
        waitFor("the held key to scroll back up", () -> num("currentIndex") == 1);
        ticks(3);
        canvas.keyReleased(UP);
        assertEquals("stops at the top", 1, num("currentIndex"));
        // Back at the top, the last visible line is the page height again.
        assertEquals(num("visibleLines"), num("scrollEnd"));
    }

    @Test
    public void draggingTheScrollBarThumbMovesTheTextBothWaysUntilReleased()
    {
        open(9);
        int first = num("visibleLines");
        StringBuilder text = new StringBuilder("line");
        // visibleLines + 2 lines give exactly three scroll positions.
        for (int i = 1; i < first + 2; i++)
        {
            text.append("\nline");
        }
        ((String[]) of("labels"))[23] = text.toString();
        open(9);                     // three scroll positions: the thumb is a third of the bar
        assertEquals(first + 2, num("lastIndex"));
        int x = canvas.getWidth() - ((int[][]) of("spriteRects"))[10][2] / 2 - 2;   // the bar line
        // The thumb is found in the column just left of the bar line.
        int[] thumb = paintedThumb(x - 1);
        int y = (thumb[0] + thumb[1]) / 2;
        int height = thumb[1] - thumb[0] + 1;
        canvas.pointerPressed(x, y);
        try
        {
            ticks(2);
            assertEquals("grabbing the thumb leaves the text", 1, num("currentIndex"));
            // Dragging twice the thumb height down takes the text to its end. Dragging back to the
            // grab point returns it to the top.
            canvas.pointerDragged(x, y + 2 * height);
            waitFor("the text at its end", () -> num("scrollEnd") == first + 2);
            canvas.pointerDragged(x, y);
            waitFor("the text back at the top", () -> num("currentIndex") == 1);
        }
        finally
        {
            canvas.pointerReleased(x, y);
        }
        // After release, the same drag must leave the text at the top.
        canvas.pointerDragged(x, y + 2 * height);
        ticks(2);
        assertEquals("released: a drag no longer moves it", 1, num("currentIndex"));
        assertEquals(first, num("scrollEnd"));
    }

    /** First and last row of the thumb as painted, in a column of the bar left of its line. */
    private int[] paintedThumb(int x)
    {
        // Paints a full page and scans one pixel column from the top.
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        int[] column = new int[320];
        image.getRGB(column, 0, 1, x, 0, 1, 320);
        int top = -1;
        for (int y = 0; y < 320; y++)
        {
            boolean on = ((column[y] ^ num("colorBorder")) & 0xFFFFFF) == 0;
            if (on && top < 0) top = y;
            // A run of at least five rows in the border colour counts as the thumb. Shorter runs
            // are dropped, and its first and last rows are returned.
            if (!on && top >= 0 && y - top > 4) return new int[] { top, y - 1 };
            if (!on) top = -1;
        }
        fail("no thumb painted");
        return null;
    }

    @Test
    public void moreGamesRowAsksThePlatformToOpenTheUrlAndStaysOnTheMenu()
    {
        final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
        // Headless MicroEmulator answers platformRequest with an info message naming the URL.
        org.microemu.app.ui.Message.addListener((level, title, text, thrown) -> shown.add(text));
        // The short menu is kept to be put back in the finally block.
        Object shortList = of("gameMenuItems");
        final String url = "http://example.com/more-games";
        canvas.url = url;            // as the constructor sets it from the JAD's EXL_MG_FIELD
        canvas.moreGamesEnabled = true;
        set(canvas, "gameMenuItems", of("altGameMenuItems"));
        try
        {
            open(6);
            paintOnce();
            keys(DOWN, DOWN, DOWN, DOWN, DOWN);
            assertEquals("the more-games row", 42, ((int[]) of("activeItems"))[num("cursor")]);
            keys(SELECT);
            expectScreen(6);
            // This waits until the listener has received a message naming the URL, and the menu
            // stays on screen 6.
            waitFor("the platform request", () -> shown.toString().contains(url));
            keys(DOWN, SELECT);      // the last row is still About
            expectScreen(8);
        }
        finally
        {
            // The URL, flag and menu are put back, so later tests see the short menu.
            canvas.url = "";
            canvas.moreGamesEnabled = false;
            set(canvas, "gameMenuItems", shortList);
        }
    }

    @Test
    public void hidingTheGameStopsTheMusicAndShowingItOnAMenuStartsItAgain()
    {
        open(5);
        // Yes on the sound question starts the menu music.
        keys(SELECT);                // Yes: the menu music starts
        expectScreen(6);
        try
        {
            // The emulator has no sound device: the player is made, only its sound is missing.
            assertNotNull(of("midiPlayer"));
            // Hiding releases the player, and showing the game on a menu makes a new one.
            canvas.hideNotify();
            assertNull(of("midiPlayer"));
            canvas.showNotify();
            assertNotNull(of("midiPlayer"));
        }
        finally
        {
            // The music is stopped even if a check failed, so no player outlives the test.
            canvas.stopMusic();
        }
    }
}
