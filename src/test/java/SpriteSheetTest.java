/*
 * Drives SpriteSheet through byte sheets from SheetBytes and through one sheet built around a PNG.
 * It checks what load reads, frame images from every codec and both palettes, cell bounds, painted
 * pixels and actor palettes. Images are turned into rows of letters so that whole pictures compare
 * as string arrays.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest
{
	/**
	 * One letter per colour, in order: white '.', black 'K', palette 0 orange 'o', palette 1 blue
	 * 'b', green block 'G' and blue block 'B'.
	 */
	private static final int[] COLOURS = {0xFFFFFF, 0x000000, 0xF88008, 0x0000F8, 0x00FF00, 0x0000FF};
	private static final String NAMES = ".KobGB";

	@BeforeClass
	public static void startHost()
	{
		Host.start();
	}

	private static SpriteSheet load(byte[] data)
	{
		SpriteSheet sheet = new SpriteSheet();
		sheet.load(data, 0);
		return sheet;
	}

	/** The image's rows, a letter a colour (NAMES). */
	private static String[] rows(Image image)
	{
		int width = image.getWidth(), height = image.getHeight();
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);
		String[] rows = new String[height];
		for (int row = 0; row < height; row++)
		{
			StringBuilder text = new StringBuilder();
			for (int column = 0; column < width; column++)
			{
				int colour = rgb[row * width + column] & 0xFFFFFF, i = 0;
				while (i < COLOURS.length && COLOURS[i] != colour)
				{
					i++;
				}
				text.append(i < COLOURS.length ? NAMES.charAt(i) : '?');
			}
			rows[row] = text.toString();
		}
		return rows;
	}

	private static String[] paint(SpriteSheet sheet, int width, int height, int action, int keyframe, int x, int y, int flip)
	{
		Image image = Image.createImage(width, height);
		sheet.paintCell(image.getGraphics(), action, keyframe, x, y, flip, 0, 0);
		return rows(image);
	}

	/** Frame 0 of the sample sheet, painted at the origin. */
	private static String[] paintFrame(SpriteSheet sheet)
	{
		Image image = Image.createImage(4, 2);
		sheet.paintFrame(image.getGraphics(), 0, 0, 0, 0);
		return rows(image);
	}

	/**
	 * Builds a PNG chunk: length, type, data, then the CRC32 of type and data, which start 4 bytes
	 * in.
	 */
	private static byte[] chunk(String type, byte[] data) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(bytes.toByteArray(), 4, 4 + data.length);
		out.writeInt((int)crc.getValue());
		return bytes.toByteArray();
	}

	@Test
	public void loadsFramesCellsAndActions()
	{
		SpriteSheet sheet = load(SheetBytes.sample(SheetBytes.CODECS[0]));
		assertEquals(2, sheet.getCellCount(0));
		assertEquals(1, sheet.getCellCount(1));
		assertEquals(3, sheet.getCellValue(0, 0));
		assertEquals(7, sheet.getCellValue(0, 1));
		assertEquals(5, sheet.getCellValue(1, 0));
		int[] rect = new int[4];
		sheet.frame(rect, 0);
		assertArrayEquals(new int[] {0, 0, 4, 2}, rect);
		sheet.frame(rect, 1);
		assertArrayEquals(new int[] {0, 0, 3, 2}, rect);
		sheet.frame(rect, 2);
		assertArrayEquals(new int[] {0, 0, 4, 3}, rect);
		SpriteSheet packed = new SpriteSheet();
		// Three leading junk bytes are skipped by starting the load at offset 3, and the parsed
		// sheet comes out the same.
		packed.load(new SheetBytes().bytes(9, 9, 9).bytes(SheetBytes.sample(SheetBytes.CODECS[0])).toByteArray(), 3);
		packed.frame(rect, 2);
		assertArrayEquals(new int[] {0, 0, 4, 3}, rect);
		assertEquals(5, packed.getCellValue(1, 0));
	}

	@Test
	public void buildsFrameImagesPerPaletteFromEveryCodec()
	{
		String[][] palettes = { {"ooo.", "o..."}, {"bbb.", "b..."} };
		for (int[] codec : SheetBytes.CODECS)
		{
			SpriteSheet sheet = load(SheetBytes.sample(codec));
			// Images for both palettes are built and then cleared, so painting must still give the
			// same frame for all seven codecs without prebuilt images.
			sheet.createImages(0, 0, 0, 0);
			sheet.createImages(1, 0, 0, 0);
			sheet.clearImages();
			for (int p = 0; p < palettes.length; p++)
			{
				sheet.setCurrentPaletteIndex(p);
				assertArrayEquals("codec " + codec[0] + ", palette " + p, palettes[p], paintFrame(sheet));
			}
		}
	}

	@Test
	public void measuresCellsAndRects()
	{
		SpriteSheet sheet = load(SheetBytes.sample(SheetBytes.CODECS[0]));
		int[] rect = new int[4];
		// Bounds come back as left, top, right, bottom. Part -1 takes the whole cell, the union of
		// frames at (0,0) 4x2, (5,0) 3x2 and (0,4) 4x3.
		sheet.cell(rect, 0, 0, -1, 0, 0, 0);
		assertArrayEquals(new int[] {0, 0, 8, 7}, rect);
		sheet.cell(rect, 0, 1, -1, 0, 0, 0);
		assertArrayEquals(new int[] {2, 1, 10, 8}, rect);
		// Flip 1 mirrors in x, so left 2 and right 10 become -10 and -2.
		sheet.cell(rect, 0, 1, -1, 1, 0, 0);
		assertArrayEquals(new int[] {-10, 1, -2, 8}, rect);
		// Part 0 is the 6x5 rect at (-1,-2), so its right is 5 and its bottom 3; part 1 does not
		// exist and gives zeros.
		sheet.cell(rect, 0, 0, 0, 0, 0, 0);
		assertArrayEquals(new int[] {-1, -2, 5, 3}, rect);
		sheet.cell(rect, 0, 0, 1, 0, 0, 0);
		assertArrayEquals(new int[] {0, 0, 0, 0}, rect);
		sheet.cell(rect, 1, 0, -1, 0, 0, 0);
		assertArrayEquals(new int[] {0, 0, 18, 7}, rect);
		// A scaleX of 200 doubles widths: 8 becomes 16 and the nested cell's 18 becomes 36, while
		// heights stay 7.
		sheet.scaleX = 200;
		sheet.cell(rect, 0, 0, -1, 0, 0, 0);
		assertArrayEquals(new int[] {0, 0, 16, 7}, rect);
		sheet.cell(rect, 1, 0, -1, 0, 0, 0);
		assertArrayEquals(new int[] {0, 0, 36, 7}, rect);
		byte[] data = SheetBytes.sample(SheetBytes.CODECS[0]);
		// Mirrored, cell 0 spans -8 to 0, so placed at x 10 it ends at 10 instead of 18.
		data[42] = 0x11; // cell 1's nested cell 0, mirrored in x
		load(data).cell(rect, 1, 0, -1, 0, 0, 0);
		assertArrayEquals(new int[] {0, 0, 10, 7}, rect);
	}

	@Test
	public void paintsPartsBlocksAndNestedCells()
	{
		SpriteSheet sheet = load(SheetBytes.sample(SheetBytes.CODECS[0]));
		// Painted before createImages, so frames decode during painting; flip 3 mirrors in both
		// axes around (15,8).
		String[] live = paint(sheet, 20, 9, 0, 0, 15, 8, 3);
		sheet.createImages(0, 0, 0, 0);
		assertArrayEquals(new String[] {
			"....................",
			".ooo..GGG...........",
			".o....GGG...........",
			"....................",
			"....................",
			".BBBBB..............",
			".B...B..............",
			".B...B..............",
			".BBBBB..............",
		}, paint(sheet, 20, 9, 0, 0, 1, 1, 0));
		// Keyframe 1 is keyframe 0 moved by (2,1), and action 1 is cell 0 nested 10 to the right.
		assertArrayEquals(paint(sheet, 20, 9, 0, 0, 3, 2, 0), paint(sheet, 20, 9, 0, 1, 1, 1, 0));
		assertArrayEquals(paint(sheet, 20, 9, 0, 0, 11, 1, 0), paint(sheet, 20, 9, 1, 0, 1, 1, 0));
		// Mirrored in x around 15, frame 0 covers columns 11 to 14 with its pixels reversed, and
		// the green block covers 15-5-3 = 7 to 9.
		assertArrayEquals(new String[] {
			"....................",
			".......GGG..ooo.....",
			".......GGG....o.....",
			"....................",
			"....................",
			"...........BBBBB....",
			"...........B...B....",
			"...........B...B....",
			"...........BBBBB....",
		}, paint(sheet, 20, 9, 0, 0, 15, 1, 1));
		// decoded at paint time, flipped both ways: the host shows transparent pixels as black
		assertArrayEquals(new String[] {
			"....................",
			"...........BBBBB....",
			"...........B...B....",
			"...........B...B....",
			"...........BBBBB....",
			"....................",
			".......GGG.KKKo.....",
			".......GGG.Kooo.....",
			"....................",
		}, live);
	}

	@Test
	public void actorsOfSomeTypesDecodeInTheirOwnPalette()
	{
		// Actor 5 goes into the shared registry with variant 1, and the sheet's sourceId names it.
		GameActor actor = new GameActor();
		actor.variant = 1;
		ResourceRegistry.actors.put(new Integer(5), actor);
		String[] own = {"bbbK", "bKKK"}, sheets = {"oooK", "oKKK"};
		// Each of the types 84, 87 and 93 must paint in palette 1's blue, with transparent pixels
		// shown black.
		for (int type : new int[] {84, 87, 93})
		{
			actor.type = type;
			SpriteSheet sheet = load(SheetBytes.sample(SheetBytes.CODECS[0]));
			sheet.sourceId = 5;
			assertArrayEquals("type " + type, own, paintFrame(sheet));
		}
		// Type 85, or a sourceId with no actor, keeps the sheet's palette 0 orange.
		actor.type = 85;
		SpriteSheet sheet = load(SheetBytes.sample(SheetBytes.CODECS[0]));
		sheet.sourceId = 5;
		assertArrayEquals(sheets, paintFrame(sheet));
		actor.type = 84;
		sheet.sourceId = 6;
		assertArrayEquals(sheets, paintFrame(sheet));
		// With variant 0 and the sheet switched to palette 1, the blue colours are expected.
		actor.variant = 0;
		sheet.sourceId = 5;
		sheet.setCurrentPaletteIndex(1);
		assertArrayEquals(own, paintFrame(sheet));
		ResourceRegistry.actors.remove(new Integer(5));
	}

	@Test
	public void paintsEachFrameRegionOfAPngSheet() throws IOException
	{
		// Two four-entry PLTE bodies. The second reorders the colours so index 1 is blue, 2 is
		// green and 3 is orange.
		byte[][] palettes = { {0, 0, 0, (byte)0xF8, (byte)0x80, 8, 0, 0, (byte)0xF8, 0, (byte)0xFF, 0},
				{0, 0, 0, 0, 0, (byte)0xF8, 0, (byte)0xFF, 0, (byte)0xF8, (byte)0x80, 8} };
		byte[] transparency = {0, (byte)0xFF, (byte)0xFF, (byte)0xFF};
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
		// Each of the two rows starts with filter byte 0, then one index per pixel: 1 2 3 3 and 2
		// 1 0 3.
		deflater.write(new byte[] {0, 1, 2, 3, 3, 0, 2, 1, 0, 3});
		deflater.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte)137, 80, 78, 71, 13, 10, 26, 10});
		png.write(chunk("IHDR", new byte[] {0, 0, 0, 4, 0, 0, 0, 2, 8, 3, 0, 0, 0}));
		png.write(chunk("PLTE", palettes[0]));
		png.write(chunk("tRNS", transparency));
		png.write(chunk("IDAT", pixels.toByteArray()));
		png.write(chunk("IEND", new byte[0]));

		// two frames 2x2 at (0,0) and (2,0) of the 4x2 image, sizes and places in two bytes
		SheetBytes data = new SheetBytes().shorts(0).ints(0x20010531).shorts(2).bytes(0).shorts(0, 0, 2, 2).bytes(0).shorts(2, 0, 2, 2);
		data.shorts(2).bytes(0).shorts(0, 0).bytes(0).bytes(1).shorts(3, 0).bytes(0).shorts(0);
		data.shorts(1).bytes(2, 0).shorts(0).bytes(0).shorts(1).bytes(0, 1, 0, 0, 0).shorts(1).bytes(1, 0).shorts(0);
		data.shorts(png.size()).bytes(png.toByteArray()).bytes(2, 4);
		for (byte[] palette : palettes)
		{
			byte[] plte = chunk("PLTE", palette), trns = chunk("tRNS", transparency);
			// Starting at byte 8 skips each chunk's length and type, keeping the body and the CRC.
			data.bytes(Arrays.copyOfRange(plte, 8, plte.length)).bytes(Arrays.copyOfRange(trns, 8, trns.length));
		}
		SpriteSheet sheet = load(data.toByteArray());
		sheet.createImages(1, 0, 0, 0);
		sheet.setCurrentPaletteIndex(1);
		// In palette 1, frame 0 reads bG/Gb and frame 1 reads oo/.o placed at x 3, which leaves
		// columns 2 and 5 white.
		assertArrayEquals(new String[] {"bG.oo.", "Gb..o."}, paint(sheet, 6, 2, 0, 0, 0, 0, 0));
	}
}
