import java.io.ByteArrayOutputStream;

/** Writes sprite sheets in the byte layout that SpriteSheet.load reads (little-endian). */
final class SheetBytes
{
	/** The sample's image frame, 4x2 in palette indices 1110 / 1000, in each pixel codec that getPixel decodes. */
	static final int[][] CODECS = {
		{25840, 5, 0, 1, 4}, // run-length: colour index in the low bit, extra repeats above it
		{10225, 0x83, 1, 0, 1, 0x83, 0}, // 0x80+n: n times the next index; else one index
		{22258, 3, 1, 0x82, 0, 1, 3, 0}, // 0x80+n: n indices follow; else n times the next index
		{5632, 0x11, 0x10, 0x10, 0x00}, // 4 bits a pixel
		{1024, 0x54, 0x40}, // 2 bits a pixel
		{512, 0xE8}, // 1 bit a pixel
		{22018, 1, 1, 1, 0, 1, 0, 0, 0}, // 8 bits a pixel
	};

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	SheetBytes bytes(int... values)
	{
		for (int value : values)
		{
			// ByteArrayOutputStream.write keeps only the low 8 bits, so -1 writes 0xFF.
			out.write(value);
		}
		return this;
	}

	SheetBytes shorts(int... values)
	{
		for (int value : values)
		{
			// Low byte first, the little-endian order load reads.
			bytes(value, value >> 8);
		}
		return this;
	}

	SheetBytes ints(int... values)
	{
		for (int value : values)
		{
			// Low 16 bits first, then the high 16.
			shorts(value, value >> 16);
		}
		return this;
	}

	SheetBytes bytes(byte[] values)
	{
		out.write(values, 0, values.length);
		return this;
	}

	byte[] toByteArray()
	{
		return out.toByteArray();
	}

	/**
	 * A small sheet. Frames: 0 an image (4x2), 1 a solid green block (3x2), 2 a hollow blue block (4x3).
	 * Cell 0: frame 0 at (0,0), frame 1 at (5,0), frame 2 at (0,4), one rect (-1,-2, 6x5); cell 1: cell 0 nested at (10,0).
	 * Action 0: cell 0 with delay 3, then cell 0 moved by (2,1) with delay 7; action 1: cell 1.
	 * Two palettes of two colours: index 0 transparent, index 1 0xF88008 in palette 0 and 0x0000F8 in palette 1.
	 */
	static byte[] sample(int[] codec)
	{
		SheetBytes sheet = new SheetBytes().shorts(0).ints(0x01010101).shorts(3);
		// Frame headers: the 4x2 image frame, then 0xfe with green (3x2) and 0xff with blue (4x3),
		// each colour as ARGB.
		sheet.bytes(0, 4, 2).bytes(0xfe).ints(0xFF00FF00).bytes(3, 2).bytes(0xff).ints(0xFF0000FF).bytes(4, 3);
		// The last byte here sits at offset 42 (8 + 17 + 2 + 15). measuresCellsAndRects overwrites
		// it, so changing any earlier layout moves that offset.
		sheet.shorts(4).bytes(0, 0, 0, 0, 1, 5, 0, 0, 2, 0, 4, 0, 0, 10, 0, 0x10);
		// Signed offsets go in as single bytes, so -1 and -2 land as 0xFF and 0xFE.
		sheet.shorts(2).bytes(-1, -2, 6, 5, 0, 0, 1, 1);
		sheet.shorts(2).bytes(3, 0).shorts(0).bytes(1).bytes(1, 0).shorts(3).bytes(1);
		sheet.shorts(3).bytes(0, 3, 0, 0, 0, 0, 7, 2, 1, 0, 1, 5, 0, 0, 0);
		sheet.shorts(2).bytes(2, 0).shorts(0).bytes(1, 0).shorts(2);
		sheet.shorts(21781).bytes(2, 2).shorts(0, 0xFE01, 0, 0x801F);
		// The codec's first entry, then the count of data bytes that follow it.
		sheet.shorts(codec[0], codec.length - 1);
		for (int i = 1; i < codec.length; i++)
		{
			sheet.bytes(codec[i]);
		}
		return sheet.shorts(0, 0).toByteArray();
	}
}
