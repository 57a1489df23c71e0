package tdf;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One entry of TDFMidlet.font[]: a system font (javax.microedition.lcdui.Font) with the measuring
 * and drawing calls the canvas uses. Every draw call takes y as the top of the text line, and
 * sets its own colour (the canvas often leaves the fill colour of the row behind the text set).
 */
public class TDFFont
{
    /** The system font that draws and measures. */
    public Font   font;

    /** Colour of the text, 0xRRGGBB. */
    public int    color;

    /** Height of one text line in pixels; wrapped lines are this far apart. */
    public int    height;

    /** Pixels the canvas leaves between a text and the item next to it (an arrow, the edge). */
    public int    spacing;

    /**
     * Extra pixels between two strings measured apart and drawn as one: the canvas measures
     * "label:" as stringWidth(label) + gap + charWidth(':'). A system font measures a string as
     * the sum of its characters, so this is 0.
     */
    public int    gap;

    // The last wrap, kept because the canvas counts and then draws the same text each frame.
    private String lastText;
    private int    lastWidth;
    private Vector lastLines;

    public TDFFont(int style, int size, int color)
    {
        // Only the face is fixed; style and size come from the midlet's tables.
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
        this.color = color;
        this.height = font.getHeight();
        // The spacing is the width of one space in this font.
        this.spacing = font.charWidth(' ');
        this.gap = 0;
    }

    /** Width of the string in pixels. */
    public int stringWidth(String s)
    {
        return s == null ? 0 : font.stringWidth(s);
    }

    /** Width of one character in pixels. */
    public int charWidth(char c)
    {
        return font.charWidth(c);
    }

    /** Draws s with its left edge at x and its top at y. */
    public void drawLeft(Graphics g, int x, int y, String s)
    {
        draw(g, x, y, s, Graphics.LEFT | Graphics.TOP);
    }

    /** Draws s centred on x, with its top at y. */
    public void drawCentered(Graphics g, int x, int y, String s)
    {
        draw(g, x, y, s, Graphics.HCENTER | Graphics.TOP);
    }

    /** Draws s with its right edge at x and its top at y. */
    public void drawRight(Graphics g, int x, int y, String s)
    {
        draw(g, x, y, s, Graphics.RIGHT | Graphics.TOP);
    }

    private void draw(Graphics g, int x, int y, String s, int anchor)
    {
        if (s == null)
        {
            return;
        }
        // The caller's colour and font are put back after drawing.
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        // Like a font drawn from glyph images, the text sets its own clip: its box.
        int w = font.stringWidth(s);
        // Left edge of the text box for the anchor. Centred at x = 60 with w = 40, the clip runs
        // from 40 to 81; the clip is one pixel wider than the text. The clip replaces any clip set
        // before, and it stays set after the call.
        g.setClip((anchor & Graphics.HCENTER) != 0 ? x - w / 2 : ((anchor & Graphics.RIGHT) != 0 ? x - w : x), y, w + 1, height);
        g.setColor(color);
        g.setFont(font);
        g.drawString(s, x, y, anchor);
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    /**
     * Number of lines that text takes when wrapped to width pixels: drawWrapped of the same width
     * and text has lines 1 to lineCount.
     */
    public int lineCount(int width, String text)
    {
        return wrap(width, text).size();
    }

    /**
     * Draws lines firstLine to lastLine (1-based, both included) of text wrapped to width. The
     * first drawn line has its top at y, each next one height lower. When centred, x is the
     * centre of every line; otherwise it is their left edge. A firstLine below 1 counts as 1, and
     * lastLine is cut to the number of lines.
     */
    public void drawWrapped(Graphics g, int x, int y, int width, int firstLine, int lastLine, String text, boolean centred)
    {
        Vector lines = wrap(width, text);
        // Out-of-range lines are clamped rather than rejected. With firstLine above lastLine,
        // nothing is drawn.
        if (firstLine < 1)
        {
            firstLine = 1;
        }
        if (lastLine > lines.size())
        {
            lastLine = lines.size();
        }
        for (int i = firstLine; i <= lastLine; i++)
        {
            String line = (String) lines.elementAt(i - 1);
            if (centred)
            {
                drawCentered(g, x, y, line);
            }
            else
            {
                drawLeft(g, x, y, line);
            }
            y += height;
        }
    }

    /**
     * Splits text into lines no wider than width, breaking at spaces; a '\n' always ends a line.
     * A word wider than width gets a line of its own. Runs of spaces count as one. Empty or null
     * text has no lines.
     */
    private Vector wrap(int width, String text)
    {
        // The text is compared by reference, so an equal string held in another object is wrapped
        // again. Only the last wrap is kept, and the Vector returned is that cached one, so
        // callers must not change it.
        if (text == lastText && width == lastWidth && lastLines != null)
        {
            return lastLines;
        }
        Vector lines = new Vector();
        if (text != null && text.length() > 0)
        {
            int start = 0;
            // The test uses <= so that a trailing '\n' yields an empty last paragraph: "a\n" has
            // two lines. The loop ends when start passes the length by one.
            while (start <= text.length())
            {
                int end = text.indexOf('\n', start);
                if (end < 0)
                {
                    end = text.length();
                }
                wrapParagraph(width, text.substring(start, end), lines);
                start = end + 1;
            }
        }
        lastText = text;
        lastWidth = width;
        lastLines = lines;
        return lines;
    }

    private void wrapParagraph(int width, String paragraph, Vector lines)
    {
        String line = "";
        int pos = 0;
        int length = paragraph.length();
        while (pos < length)
        {
            int next = paragraph.indexOf(' ', pos);
            if (next < 0)
            {
                next = length;
            }
            String word = paragraph.substring(pos, next);
            pos = next + 1;
            // A leading space or a run of spaces gives an empty word here, and it is skipped.
            if (word.length() == 0)
            {
                continue;
            }
            // The first word of a line is taken whatever its width, so a word wider than width
            // still gets a line.
            if (line.length() == 0)
            {
                line = word;
            }
            else if (font.stringWidth(line) + font.charWidth(' ') + font.stringWidth(word) <= width)
            {
                // The word fits when line, one space and the word together are no wider than
                // width. With "ab" at 14 px, a space at 4 px and "cd" at 14 px, the test passes
                // for a width of 32 or more.
                line = line + " " + word;
            }
            else
            {
                lines.addElement(line);
                line = word;
            }
        }
        // An empty paragraph still takes a line, so "a\n\nb" keeps its blank line.
        lines.addElement(line);
    }
}
