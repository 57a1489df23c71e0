package tdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Settings and saved game, kept in one record of the record store "TDFPref". The midlet creates
 * one object and calls load() before it builds the canvas; the canvas keeps that same object as
 * prefs and calls save() from savePrefs(), and quitApp() saves it once more.
 *
 * Index conventions: [slot] is 0 for the Tour, 1 for a single stage; [rider] is 0..19; record
 * tables are [difficulty 0..2][entry 0..5], entries 0..4 shown and entry 5 the candidate that a
 * finished Tour writes before the table is sorted.
 */
public class TDFPref
{
    public static final int  SLOTS         = 2;
    public static final int  RIDERS        = 20;
    public static final int  NAME_LENGTH   = 5;
    public static final int  DIFFICULTIES  = 3;
    public static final int  RECORDS       = 6;
    /** The time of an empty record entry: 99h59'59'', so that any finished Tour goes above it. */
    public static final int  NO_TIME       = 99 * 3600 + 59 * 60 + 59;

    private static final String STORE_NAME = "TDFPref";
    /**
     * read() accepts only a record written with this number. Any other number leaves the values as
     * they were, so this must change whenever the layout of write() changes.
     */
    private static final int    VERSION    = 1;

    /** Language index 0..4 (EN, FR, DE, ES, IT). */
    public static int        language;

    /** Sound on or off. */
    public boolean           soundEnabled;

    // ----- per slot -----

    /** The player's rider during a race. */
    public int[]             playerRider;
    /** The rider picked on the 7 x 3 grid (screen 28); copied into playerRider when a race starts. */
    public int[]             gridPosition;
    /** Difficulty 0..2. */
    public int[]             difficulty;
    /** The player's name as 5 indexes into the canvas's letter table. */
    public int[][]           nameLetters;
    /** The player's name as text, built from nameLetters when the name is confirmed. */
    public String[]          playerNames;

    // ----- the Tour in progress (slot 0) -----

    /** A Tour is in progress: the main menu's first row offers to continue it. */
    public boolean           seasonInProgress;
    /** Tour stages completed, which is also the index of the next one (21 when the Tour is over). */
    public int               stagesRun;

    /** Riders by total time (general classification). */
    public int[]             overallTimeOrder;
    /** Riders by total points (points jersey). */
    public int[]             overallGreenOrder;
    /** Riders by total mountain points. */
    public int[]             overallMountainOrder;
    /** Total time per rider, in seconds. */
    public long[]            overallTimes;
    /** Total points per rider. */
    public int[]             overallGreenPoints;
    /** Total mountain points per rider. */
    public int[]             overallMountainPoints;
    /** Yellow jersey (general leader) per rider. */
    public boolean[]         timeLeader;
    /** Green jersey (points leader) per rider. */
    public boolean[]         greenLeader;
    /** Polka-dot jersey (mountain leader) per rider. */
    public boolean[]         mountainLeader;
    /** Place in the general classification per rider, 1-based. */
    public int[]             generalRank;

    // ----- record tables [difficulty][entry] -----

    /** Total Tour time in seconds; the tables are sorted on it, shortest first. */
    public int[][]           times;
    /** The record holder's rider. */
    public int[][]           recordRiders;
    /** The record holder's name. */
    public String[][]        recordNames;
    /** The record holder's final place in the general classification. */
    public int[][]           recordPlaces;

    public TDFPref()
    {
        // A fresh object has the defaults, so load() with no record leaves a complete state.
        setDefaults();
    }

    /** Puts every value back to a fresh install: no Tour, empty record tables. */
    public void setDefaults()
    {
        language = 0;
        soundEnabled = true;

        playerRider = new int[SLOTS];
        gridPosition = new int[SLOTS];
        difficulty = new int[SLOTS];
        nameLetters = new int[SLOTS][NAME_LENGTH];
        playerNames = new String[SLOTS];
        for (int s = 0; s < SLOTS; s++)
        {
            playerNames[s] = "";
        }

        seasonInProgress = false;
        stagesRun = 0;
        overallTimeOrder = new int[RIDERS];
        overallGreenOrder = new int[RIDERS];
        overallMountainOrder = new int[RIDERS];
        overallTimes = new long[RIDERS];
        overallGreenPoints = new int[RIDERS];
        overallMountainPoints = new int[RIDERS];
        timeLeader = new boolean[RIDERS];
        greenLeader = new boolean[RIDERS];
        mountainLeader = new boolean[RIDERS];
        generalRank = new int[RIDERS];
        for (int i = 0; i < RIDERS; i++)
        {
            overallTimeOrder[i] = i;
            overallGreenOrder[i] = i;
            overallMountainOrder[i] = i;
            generalRank[i] = i + 1;
        }

        times = new int[DIFFICULTIES][RECORDS];
        recordRiders = new int[DIFFICULTIES][RECORDS];
        recordNames = new String[DIFFICULTIES][RECORDS];
        recordPlaces = new int[DIFFICULTIES][RECORDS];
        for (int d = 0; d < DIFFICULTIES; d++)
        {
            for (int e = 0; e < RECORDS; e++)
            {
                times[d][e] = NO_TIME;
                // Empty entries get riders 0..5, one per entry.
                recordRiders[d][e] = e;
                recordNames[d][e] = "-----";
                recordPlaces[d][e] = 0;
            }
        }
    }

    /** Reads the stored values; with no record, or one that cannot be read, keeps the defaults. */
    public void load()
    {
        RecordStore store = null;
        try
        {
            // The second argument is true, so the store is created on first use, and getNumRecords
            // is then 0.
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0)
            {
                // The store only ever holds the record save() writes, so the first id enumerated
                // is that record.
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                byte[] data = store.getRecord(records.nextRecordId());
                records.destroy();
                read(new DataInputStream(new ByteArrayInputStream(data)));
            }
        }
        catch (Exception e)
        {
            // A read that fails partway leaves some fields from the record and some from before.
            // All of them go back to the defaults.
            setDefaults();
        }
        finally
        {
            close(store);
        }
    }

    /** Writes every value into the store's one record. */
    public void save()
    {
        RecordStore store = null;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            write(out);
            // Flushing before toByteArray makes sure every written value is in the bytes.
            out.flush();
            byte[] data = bytes.toByteArray();

            store = RecordStore.openRecordStore(STORE_NAME, true);
            // The existing record id is reused so the store keeps exactly one record.
            if (store.getNumRecords() > 0)
            {
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                int id = records.nextRecordId();
                records.destroy();
                store.setRecord(id, data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            // A save that fails leaves the previous record; the game goes on.
        }
        finally
        {
            close(store);
        }
    }

    /**
     * Errors on closing are ignored, so a failed close cannot undo a load or a save that has
     * already finished.
     */
    private static void close(RecordStore store)
    {
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * The order and types here must match read() field for field. Each variable-length array is
     * preceded by its length.
     */
    private void write(DataOutputStream out) throws IOException
    {
        out.writeInt(VERSION);
        out.writeInt(language);
        out.writeBoolean(soundEnabled);

        for (int s = 0; s < SLOTS; s++)
        {
            out.writeInt(playerRider[s]);
            out.writeInt(gridPosition[s]);
            out.writeInt(difficulty[s]);
            for (int i = 0; i < NAME_LENGTH; i++)
            {
                out.writeInt(nameLetters[s][i]);
            }
            // writeUTF throws on null, so a missing name is stored as "".
            out.writeUTF(playerNames[s] == null ? "" : playerNames[s]);
        }

        out.writeBoolean(seasonInProgress);
        out.writeInt(stagesRun);
        writeInts(out, overallTimeOrder);
        writeInts(out, overallGreenOrder);
        writeInts(out, overallMountainOrder);
        // The long array gets the same length prefix as writeInts.
        out.writeInt(overallTimes.length);
        for (int i = 0; i < overallTimes.length; i++)
        {
            out.writeLong(overallTimes[i]);
        }
        writeInts(out, overallGreenPoints);
        writeInts(out, overallMountainPoints);
        writeBooleans(out, timeLeader);
        writeBooleans(out, greenLeader);
        writeBooleans(out, mountainLeader);
        writeInts(out, generalRank);

        for (int d = 0; d < DIFFICULTIES; d++)
        {
            for (int e = 0; e < RECORDS; e++)
            {
                out.writeInt(times[d][e]);
                out.writeInt(recordRiders[d][e]);
                out.writeUTF(recordNames[d][e] == null ? "" : recordNames[d][e]);
                out.writeInt(recordPlaces[d][e]);
            }
        }
    }

    private void read(DataInputStream in) throws IOException
    {
        if (in.readInt() != VERSION)
        {
            // On a version mismatch nothing more is read, and the values already held stay.
            return;
        }
        language = in.readInt();
        soundEnabled = in.readBoolean();

        for (int s = 0; s < SLOTS; s++)
        {
            playerRider[s] = in.readInt();
            gridPosition[s] = in.readInt();
            difficulty[s] = in.readInt();
            for (int i = 0; i < NAME_LENGTH; i++)
            {
                nameLetters[s][i] = in.readInt();
            }
            playerNames[s] = in.readUTF();
        }

        seasonInProgress = in.readBoolean();
        stagesRun = in.readInt();
        // These arrays are replaced, taking their lengths from the record. The fixed-size arrays
        // above and below are filled in place, with counts from the constants.
        overallTimeOrder = readInts(in);
        overallGreenOrder = readInts(in);
        overallMountainOrder = readInts(in);
        // A negative stored length throws here, and load() then falls back to the defaults.
        overallTimes = new long[in.readInt()];
        for (int i = 0; i < overallTimes.length; i++)
        {
            overallTimes[i] = in.readLong();
        }
        overallGreenPoints = readInts(in);
        overallMountainPoints = readInts(in);
        timeLeader = readBooleans(in);
        greenLeader = readBooleans(in);
        mountainLeader = readBooleans(in);
        generalRank = readInts(in);

        for (int d = 0; d < DIFFICULTIES; d++)
        {
            for (int e = 0; e < RECORDS; e++)
            {
                times[d][e] = in.readInt();
                recordRiders[d][e] = in.readInt();
                recordNames[d][e] = in.readUTF();
                recordPlaces[d][e] = in.readInt();
            }
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException
    {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++)
        {
            out.writeInt(values[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException
    {
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = in.readInt();
        }
        return values;
    }

    private static void writeBooleans(DataOutputStream out, boolean[] values) throws IOException
    {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++)
        {
            out.writeBoolean(values[i]);
        }
    }

    private static boolean[] readBooleans(DataInputStream in) throws IOException
    {
        boolean[] values = new boolean[in.readInt()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = in.readBoolean();
        }
        return values;
    }
}
