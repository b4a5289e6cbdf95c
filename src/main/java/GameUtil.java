/*
 * Static helpers for fixed-point cosine lookup, random numbers, a shift-based distance estimate,
 * text wrapping and splitting, brace-coloured text drawing, loading a bundled string table, and
 * single-record persistence in RMS. Text goes through wrapText or split into line arrays, and the
 * drawing methods pass those arrays line by line to drawMarkupText at a 14-pixel line pitch.
 * drawMarkupText measures with ResourceRegistry.font, places text by its anchor bits, and switches
 * colour on brace characters through the shared currentColor field. readRecord and writeRecord
 * both keep a store's data in its first record.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Has only static members, and its state is the three static fields set up in the static block.
 */
public final class GameUtil
{	
    // Cosine table scaled by 256, 256 steps per full turn
    private static int[] trigTable;
    /**
     * One generator shared by randomRange and randomQuarter, created once in the static block.
     */
    private static Random random;
    /**
     * Colour drawMarkupText draws the next character with; each call resets it to its color
     * argument before drawing anything.
     */
    private static int currentColor;
    
    static {
        // Index i stands for i*360/256 degrees, so 64 entries make a quarter turn: entry 64 is 0,
        // entry 128 is -256 and entry 192 is 0 again. Values are cosine times 256, rounded, so
        // entry 32 (45 degrees) holds 181. The array is filled locally and assigned to trigTable
        // only once it is complete.
        final int[] table = new int[256];
        table[0] = 256;
        table[1] = 255;
        table[2] = 255;
        table[3] = 255;
        table[4] = 254;
        table[5] = 254;
        table[6] = 253;
        table[7] = 252;
        table[8] = 251;
        table[9] = 249;
        table[10] = 248;
        table[11] = 246;
        table[12] = 244;
        table[13] = 243;
        table[14] = 241;
        table[15] = 238;
        table[16] = 236;
        table[17] = 234;
        table[18] = 231;
        table[19] = 228;
        table[20] = 225;
        table[21] = 222;
        table[22] = 219;
        table[23] = 216;
        table[24] = 212;
        table[25] = 209;
        table[26] = 205;
        table[27] = 201;
        table[28] = 197;
        table[29] = 193;
        table[30] = 189;
        table[31] = 185;
        table[32] = 181;
        table[33] = 176;
        table[34] = 171;
        table[35] = 167;
        table[36] = 162;
        table[37] = 157;
        table[38] = 152;
        table[39] = 147;
        table[40] = 142;
        table[41] = 136;
        table[42] = 131;
        table[43] = 126;
        table[44] = 120;
        table[45] = 115;
        table[46] = 109;
        table[47] = 103;
        table[48] = 97;
        table[49] = 92;
        table[50] = 86;
        table[51] = 80;
        table[52] = 74;
        table[53] = 68;
        table[54] = 62;
        table[55] = 56;
        table[56] = 49;
        table[57] = 43;
        table[58] = 37;
        table[59] = 31;
        table[60] = 25;
        table[61] = 18;
        table[62] = 12;
        table[63] = 6;
        table[64] = 0;
        table[65] = -6;
        table[66] = -12;
        table[67] = -18;
        table[68] = -25;
        table[69] = -31;
        table[70] = -37;
        table[71] = -43;
        table[72] = -49;
        table[73] = -56;
        table[74] = -62;
        table[75] = -68;
        table[76] = -74;
        table[77] = -80;
        table[78] = -86;
        table[79] = -92;
        table[80] = -97;
        table[81] = -103;
        table[82] = -109;
        table[83] = -115;
        table[84] = -120;
        table[85] = -126;
        table[86] = -131;
        table[87] = -136;
        table[88] = -142;
        table[89] = -147;
        table[90] = -152;
        table[91] = -157;
        table[92] = -162;
        table[93] = -167;
        table[94] = -171;
        table[95] = -176;
        table[96] = -181;
        table[97] = -185;
        table[98] = -189;
        table[99] = -193;
        table[100] = -197;
        table[101] = -201;
        table[102] = -205;
        table[103] = -209;
        table[104] = -212;
        table[105] = -216;
        table[106] = -219;
        table[107] = -222;
        table[108] = -225;
        table[109] = -228;
        table[110] = -231;
        table[111] = -234;
        table[112] = -236;
        table[113] = -238;
        table[114] = -241;
        table[115] = -243;
        table[116] = -244;
        table[117] = -246;
        table[118] = -248;
        table[119] = -249;
        table[120] = -251;
        table[121] = -252;
        table[122] = -253;
        table[123] = -254;
        table[124] = -254;
        table[125] = -255;
        table[126] = -255;
        table[127] = -255;
        table[128] = -256;
        table[129] = -255;
        table[130] = -255;
        table[131] = -255;
        table[132] = -254;
        table[133] = -254;
        table[134] = -253;
        table[135] = -252;
        table[136] = -251;
        table[137] = -249;
        table[138] = -248;
        table[139] = -246;
        table[140] = -244;
        table[141] = -243;
        table[142] = -241;
        table[143] = -238;
        table[144] = -236;
        table[145] = -234;
        table[146] = -231;
        table[147] = -228;
        table[148] = -225;
        table[149] = -222;
        table[150] = -219;
        table[151] = -216;
        table[152] = -212;
        table[153] = -209;
        table[154] = -205;
        table[155] = -201;
        table[156] = -197;
        table[157] = -193;
        table[158] = -189;
        table[159] = -185;
        table[160] = -181;
        table[161] = -176;
        table[162] = -171;
        table[163] = -167;
        table[164] = -162;
        table[165] = -157;
        table[166] = -152;
        table[167] = -147;
        table[168] = -142;
        table[169] = -136;
        table[170] = -131;
        table[171] = -126;
        table[172] = -120;
        table[173] = -115;
        table[174] = -109;
        table[175] = -103;
        table[176] = -97;
        table[177] = -92;
        table[178] = -86;
        table[179] = -80;
        table[180] = -74;
        table[181] = -68;
        table[182] = -62;
        table[183] = -56;
        table[184] = -49;
        table[185] = -43;
        table[186] = -37;
        table[187] = -31;
        table[188] = -25;
        table[189] = -18;
        table[190] = -12;
        table[191] = -6;
        table[192] = 0;
        table[193] = 6;
        table[194] = 12;
        table[195] = 18;
        table[196] = 25;
        table[197] = 31;
        table[198] = 37;
        table[199] = 43;
        table[200] = 49;
        table[201] = 56;
        table[202] = 62;
        table[203] = 68;
        table[204] = 74;
        table[205] = 80;
        table[206] = 86;
        table[207] = 92;
        table[208] = 97;
        table[209] = 103;
        table[210] = 109;
        table[211] = 115;
        table[212] = 120;
        table[213] = 126;
        table[214] = 131;
        table[215] = 136;
        table[216] = 142;
        table[217] = 147;
        table[218] = 152;
        table[219] = 157;
        table[220] = 162;
        table[221] = 167;
        table[222] = 171;
        table[223] = 176;
        table[224] = 181;
        table[225] = 185;
        table[226] = 189;
        table[227] = 193;
        table[228] = 197;
        table[229] = 201;
        table[230] = 205;
        table[231] = 209;
        table[232] = 212;
        table[233] = 216;
        table[234] = 219;
        table[235] = 222;
        table[236] = 225;
        table[237] = 228;
        table[238] = 231;
        table[239] = 234;
        table[240] = 236;
        table[241] = 238;
        table[242] = 241;
        table[243] = 243;
        table[244] = 244;
        table[245] = 246;
        table[246] = 248;
        table[247] = 249;
        table[248] = 251;
        table[249] = 252;
        table[250] = 253;
        table[251] = 254;
        table[252] = 254;
        table[253] = 255;
        table[254] = 255;
        table[255] = 255;
        trigTable = table;
        random = new Random();
        // Starting value is the same default colour the text drawing helpers pass to
        // drawMarkupText.
        currentColor = 16753920;
    }
    
    /**
     * Counts every character as ResourceRegistry.charWidth pixels rather than its real glyph
     * width, and closes a piece as soon as the running width reaches maxWidth, so breaks can fall
     * mid-word. With a charWidth of 6 and maxWidth 98, each piece holds 17 characters (17*6 = 102
     * >= 98). Returns null for empty text, so callers that index the result need non-empty input.
     */
    public static String[] wrapText(final String text, final int maxWidth) {
        final Vector vector = new Vector();
        final int length = text.length();
        if (length > 0) {
            final StringBuffer sb = new StringBuffer();
            int lineWidth = 0;
            for (int i = 0; i < length; ++i) {
                lineWidth += ResourceRegistry.charWidth;
                sb.append(text.charAt(i));
                // Reaching or passing the limit ends the line with the current character included,
                // and the width count restarts from zero.
                if (lineWidth >= maxWidth) {
                    lineWidth = 0;
                    vector.addElement(sb.toString());
                    sb.setLength(0);
                }
            }
            // Keeps leftover characters that never reached the limit as a shorter last line.
            if (sb.length() > 0) {
                vector.addElement(sb.toString());
            }
        }
        if (vector.size() > 0) {
            final String[] array = new String[vector.size()];
            for (int j = 0; j < array.length; ++j) {
                array[j] = (String)vector.elementAt(j);
            }
            return array;
        }
        return null;
    }
    
    /**
     * Cuts text at each occurrence of delimiter and steps one character past each match, the
     * length of the "^" separator the callers pass. Empty pieces between adjacent delimiters are
     * kept, but an empty tail after the last delimiter is dropped, so "a^^b^" gives {"a", "",
     * "b"}. Text without the delimiter comes back as a one-element array holding the whole text.
     */
    public static String[] split(final String text, final String delimiter) {
        String substring = text;
        final Vector vector = new Vector();
        int indexOf = substring.indexOf(delimiter);
        if (indexOf >= 0) {
            do {
                vector.addElement(substring.substring(0, indexOf));
                substring = substring.substring(indexOf + 1);
            } while ((indexOf = substring.indexOf(delimiter)) >= 0);
            if (substring != null && substring.length() > 0) {
                vector.addElement(substring);
            }
        }
        else {
            vector.addElement(text);
        }
        if (vector.size() > 0) {
            final String[] array = new String[vector.size()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = (String)vector.elementAt(i);
            }
            return array;
        }
        return null;
    }
    
    // Returns the angle in degrees (first quadrant) whose table value matches, or -1
    public static int cosineToAngle(int value) {
        // Only 0 to 256 can match, because the table's first quadrant runs from 256 down to 0.
        if (value > 256 || value < 0) {
            return -1;
        }
        for (int i = 0; i < 64; ++i) {
            if (trigTable[i] >= value && trigTable[i + 1] <= value) {
                return (i + 1) * 90 / 64;
            }
        }
        return -1;
    }
    
    /**
     * Returns min plus a remainder of division by max - min, taken from a random int that is
     * negated first when negative. For min 2 and max 5, a drawn 17 gives 2 + 17 % 3 = 4. Equal
     * bounds return that value without drawing from the generator.
     */
    public static int randomRange(final int min, final int max) {
        if (max != min) {
            int next;
            if ((next = random.nextInt()) < 0) {
                next = -next;
            }
            return min + next % (max - min);
        }
        return max;
    }
    
    /**
     * Remainder of the absolute value of a random int divided by 4, giving a value from 0 to 3
     * from the shared generator.
     */
    public static int randomQuarter(final int value) {
        return Math.abs(random.nextInt()) % 4;
    }
    
    /**
     * Estimates the straight-line length of (dx, dy) without a square root: the sum of absolute
     * values minus 5/8 of the smaller one, built from shifts (1/2 + 1/4 - 1/8). For dx 30 and dy
     * 40 it gives 70 - 15 - 7 + 3 = 51, against an exact 50.
     */
    public static int approxDistance(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // Each shift floors its own fraction, so small inputs lose more: (3, 4) yields 7 - 1 - 0 +
        // 0 = 6.
        final int min = ((dx > dy) ? dy : dx);
        return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
    }
    
    public static void fillRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }
    
    /**
     * Fills a rounded rectangle with 8-pixel arc diameters in color, then outlines the same shape
     * in 16777215, which leaves the graphics colour set to that outline value.
     */
    public static void fillRoundedBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, width, height, 8, 8);
        graphics.setColor(16777215);
        graphics.drawRoundRect(x, y, width, height, 8, 8);
    }
    
    /**
     * Number of pieces wrapText makes at a fixed width of 128, or 0 for empty text.
     */
    public static int countLines(final String text, final int width) {
        final String[] wrapText = wrapText(text, 128);
        if (wrapText != null) {
            return wrapText.length;
        }
        return 0;
    }
    
    /**
     * Pixel height of text split on "^" at 14 pixels per line, the same pitch the drawing helpers
     * use; "a^b" gives 28.
     */
    public static int textHeight(final String text) {
        final String[] split = split(text, "^");
        if (split != null) {
            return 14 * split.length;
        }
        return 0;
    }
    
    /**
     * Sums the lengths of at most five lines wrapped at 128, starting at line firstLine, and stops
     * early at the last line. Text must be non-empty, because wrapText returns null for it and the
     * loop reads the array's length.
     */
    public static int countCharsInRange(final String text, final int reserved, final int firstLine, final int extra) {
        final String[] wrapText = wrapText(text, 128);
        int total = 0;
        for (int i = firstLine; i < firstLine + 5 && i < wrapText.length; ++i) {
            total += wrapText[i].length();
        }
        return total;
    }
    
    /**
     * Wraps at 98 and centres each line horizontally on x and vertically on y + i*14, in the
     * default text colour.
     */
    public static void drawTextBlock(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        final String[] wrapText = wrapText(text, 98);
        for (int i = 0; i < wrapText.length; ++i) {
            drawMarkupText(graphics, wrapText[i], x, y + i * 14, 16753920, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    /**
     * Like drawTextBlock, but wraps at 118 and centres every line on column 64, with lines stacked
     * from y.
     */
    public static void drawTextCenteredX(final Graphics graphics, final String text, final int x, final int y, final int color, final int anchor) {
        final String[] wrapText = wrapText(text, 118);
        for (int i = 0; i < wrapText.length; ++i) {
            drawMarkupText(graphics, wrapText[i], 64, y + i * 14, 16753920, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    public static void drawColoredText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        drawMarkupText(graphics, text, x, y, 16753920, anchor);
    }
    
    /**
     * Width used both to measure and to advance: a space counts a fixed 4 pixels, and every other
     * character takes the font's own width.
     */
    private static int glyphWidth(final char c) {
        int charWidth = 0;
        if (c >= '0' && c <= '9') {
            charWidth = ResourceRegistry.font.charWidth(c);
        }
        else if (c == ' ') {
            charWidth = 4;
        }
        else {
            charWidth = ResourceRegistry.font.charWidth(c);
        }
        return charWidth;
    }
    
    // Draws text where '{' switches to red and '}' back to the given color
    public static void drawMarkupText(final Graphics graphics, final String text, final int x, final int y, final int color, final int anchor) {
        graphics.setFont(ResourceRegistry.font);
        int textWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            final char ch = text.charAt(i);
            if (ch != '{' && ch != '}') {
                textWidth += glyphWidth(ch);
            }
        }
        int drawX;
        // RIGHT puts the end of the text at x and HCENTER puts its middle there, using half the
        // width rounded down; with neither bit set, x is the left edge. A 40-pixel string centred
        // on 64 starts drawing at 44.
        if ((anchor & Graphics.RIGHT) != 0) {
            drawX = x - textWidth;
        }
        else {
            drawX = ((anchor & Graphics.HCENTER) != 0) ? (x - (textWidth >> 1)) : x;
        }
        int drawY;
        // Vertical placement assumes a 14-pixel line: BOTTOM moves the text up by 14, VCENTER by
        // 7, and otherwise y is the top.
        if ((anchor & Graphics.BOTTOM) != 0) {
            drawY = y - 14;
        }
        else {
            drawY = ((anchor & Graphics.VCENTER) != 0) ? (y - 7) : y;
        }
        int offset = 0;
        // Reset at the start so that a brace left open in an earlier call does not colour this
        // one.
        GameUtil.currentColor = color;
        for (int i = 0; i < text.length(); ++i) {
            final char ch = text.charAt(i);
            if (ch == '{') {
                GameUtil.currentColor = 16711680;
            }
            else if (ch == '}') {
                GameUtil.currentColor = color;
            }
            else {
                // The colour is set before every character because a brace may change it
                // mid-string; the braces themselves take no width.
                graphics.setColor(GameUtil.currentColor);
                // Each glyph is drawn top-left at its computed offset, so spacing comes from
                // glyphWidth rather than from the font's string layout.
                graphics.drawChar(ch, drawX + offset, drawY, Graphics.TOP | Graphics.LEFT);
                offset += glyphWidth(ch);
            }
        }
    }
    
    /**
     * Splits on "^" and draws every line at horizontal position 64 in the default text colour.
     */
    public static void drawTextCentered(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        drawTextLinesColored(graphics, text, 64, y, 16753920, anchor);
    }
    
    /**
     * Draws each "^"-separated piece 14 pixels below the previous one and applies the caller's
     * anchor to every line, so each line is aligned by its own width.
     */
    public static void drawTextLinesColored(final Graphics graphics, final String text, final int x, final int y, final int color, final int anchor) {
        final String[] split = split(text, "^");
        for (int i = 0; i < split.length; ++i) {
            drawMarkupText(graphics, split[i], x, y + i * 14, color, anchor);
        }
    }
    
    /**
     * Draws prepared lines, such as wrapText output, 14 pixels apart with only the TOP anchor bit,
     * which drawMarkupText treats as left edge at x and top at y.
     */
    public static void drawLines(final Graphics graphics, final String[] lines, final int x, final int y, final int color, final int anchor) {
        for (int i = 0; i < lines.length; ++i) {
            drawMarkupText(graphics, lines[i], x, y + i * 14, color, Graphics.TOP);
        }
    }
    
    /**
     * Number of "^"-separated lines, or -1 when text is null; any non-null text yields at least 1.
     */
    public static int lineCount(final String text) {
        if (text != null) {
            return split(text, "^").length;
        }
        return -1;
    }
    
    /**
     * Reads a resource laid out as two ints, rows then columns, followed by rows*columns
     * modified-UTF-8 strings in row-major order, and returns them as a rows-by-columns array. Any
     * IOException prints its stack trace and yields null.
     */
    public static String[][] loadCharacterTable() {
        // The leading slash makes the lookup start at the classpath root, so the class used to
        // reach the resource does not change which file is found.
        final DataInputStream dataInputStream = new DataInputStream("/character.dat".getClass().getResourceAsStream("/character.dat"));
        try {
            final int rows = dataInputStream.readInt();
            final int columns = dataInputStream.readInt();
            final String[][] array = new String[rows][columns];
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < columns; ++j) {
                    array[i][j] = dataInputStream.readUTF();
                }
            }
            dataInputStream.close();
            return array;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Opens the named record store, creating it if absent, and returns record 1, the slot
     * writeRecord fills. An empty store or any exception gives null.
     */
    public static byte[] readRecord(final String name) {
        try {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                final byte[] record = store.getRecord(1);
                // The store is closed on both the found and the empty paths before returning.
                store.closeRecordStore();
                return record;
            }
            store.closeRecordStore();
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Keeps one record per store: it overwrites record 1 when the store has records, and otherwise
     * adds the data as the first record, which in a fresh store gets ID 1 and so matches
     * readRecord. Returns false after printing the stack trace if any step throws.
     */
    public static boolean writeRecord(final String name, final byte[] data) {
        try {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            }
            else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
