/*
 * Checks GameUtil on the emulated device: text wrapping, splitting and counting, markup colour and
 * anchor placement, box filling, integer maths, records and the shipped character table. Drawing
 * checks paint on fresh white images and read the pixels back. Host has to start first so that
 * fonts, images and record stores exist.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

public class GameUtilTest
{
	private static final int WIDTH = 80, HEIGHT = 40, WHITE = 0xFFFFFF;

	@BeforeClass
	public static void startHost()
	{
		Host.start();
	}

	/**
	 * Reads the whole image and drops alpha, so pixels compare as plain RGB values.
	 */
	private static int[] pixels(Image image)
	{
		int[] rgb = new int[WIDTH * HEIGHT];
		image.getRGB(rgb, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
		for (int i = 0; i < rgb.length; i++)
		{
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	/** Something is drawn, and all of it lies in the rectangle. */
	private static void assertDrawnWithin(int[] rgb, int left, int top, int width, int height)
	{
		boolean drawn = false;
		for (int i = 0; i < rgb.length; i++)
		{
			if (rgb[i] != WHITE)
			{
				drawn = true;
				int x = i % WIDTH, y = i / WIDTH;
				assertTrue("pixel at " + x + "," + y, x >= left && x < left + width && y >= top && y < top + height);
			}
		}
		assertTrue(drawn);
	}

	@Test
	public void wrapsSplitsAndCountsText()
	{
		int charWidth = ResourceRegistry.charWidth;
		// wrapText counts charWidth for every character, so a width of three characters gives
		// lines of 3, 3 and 1.
		assertArrayEquals(new String[] {"abc", "def", "g"}, GameUtil.wrapText("abcdefg", 3 * charWidth));
		assertNull(GameUtil.wrapText("", 100));
		assertArrayEquals(new String[] {"a", "b"}, GameUtil.split("a^b^", "^"));
		assertArrayEquals(new String[] {"ab"}, GameUtil.split("ab", "^"));
		assertEquals(42, GameUtil.textHeight("a^b^c"));
		assertEquals(2, GameUtil.lineCount("a^b"));
		assertEquals(-1, GameUtil.lineCount(null));
		// Rounds 128 up to whole characters. With a charWidth of 7 this gives 19, so the
		// 39-character text is expected to take 3 lines and the first range to hold 20 characters.
		int perLine = (128 + charWidth - 1) / charWidth;
		String text = new String(new char[2 * perLine + 1]).replace('\0', 'x');
		assertEquals(3, GameUtil.countLines(text, 0));
		assertEquals(perLine + 1, GameUtil.countCharsInRange(text, 0, 1, 0));
	}

	private static int[] drawMarkup(int x, int y, int anchor)
	{
		Image image = Image.createImage(WIDTH, HEIGHT);
		GameUtil.drawMarkupText(image.getGraphics(), "a{b}c", x, y, 0x0000FF, anchor);
		return pixels(image);
	}

	@Test
	public void drawsMarkupInRedAndPlacesItByAnchor()
	{
		int a = ResourceRegistry.font.charWidth('a'), b = ResourceRegistry.font.charWidth('b');
		int width = a + b + ResourceRegistry.font.charWidth('c');
		int[] rgb = drawMarkup(10, 5, 0);
		assertDrawnWithin(rgb, 10, 5, width, 14);
		for (int p = 0; p < rgb.length; p++)
		{
			int x = p % WIDTH, red = rgb[p] >> 16, blue = rgb[p] & 0xFF;
			// The braced b starts after a's width and is expected in red; every other glyph is
			// expected in the given blue.
			boolean inBraces = x >= 10 + a && x < 10 + a + b;
			assertFalse("red outside braces at " + x, red > blue && !inBraces);
			assertFalse("given colour inside braces at " + x, blue > red && inBraces);
		}
		// The anchors are MIDP Graphics flags: 8 (right) shifts left by the whole width, 1
		// (centre) by half of it, 0x20 (bottom) raises 26 by 14 to 12, and 2 (vertical centre)
		// raises 19 by 7 to 12.
		int[][] anchors = { // anchor, x, y, and the top left corner the text then has
			{8, 70, 5, 70 - width, 5}, {1, 40, 5, 40 - width / 2, 5}, {0x20, 10, 26, 10, 12}, {2, 10, 19, 10, 12} };
		for (int[] anchor : anchors)
		{
			assertArrayEquals("anchor " + anchor[0], drawMarkup(anchor[3], anchor[4], 0), drawMarkup(anchor[1], anchor[2], anchor[0]));
		}

		Image image = Image.createImage(WIDTH, HEIGHT);
		GameUtil.drawTextLinesColored(image.getGraphics(), "x^x", 10, 2, 0, 0);
		rgb = pixels(image);
		assertDrawnWithin(rgb, 10, 2, WIDTH, 28);
		// Rows 2 to 15 must match rows 16 to 29, so the second line repeats the first one 14
		// pixels lower.
		for (int p = 2 * WIDTH; p < 16 * WIDTH; p++)
		{
			assertEquals(rgb[p], rgb[p + 14 * WIDTH]);
		}
	}

	@Test
	public void fillsBoxes()
	{
		Image image = Image.createImage(WIDTH, HEIGHT);
		Graphics g = image.getGraphics();
		GameUtil.fillRect(g, 0, 0, WIDTH, HEIGHT, 0x000000);
		GameUtil.fillRoundedBox(g, 0, 0, 20, 10, 0x00FF00);
		GameUtil.fillRect(g, 30, 5, 4, 3, 0x0000FF);
		int[] rgb = pixels(image);
		// Green fills the middle, while the top row, the left column and the row just below the
		// 10-pixel height come out white. The corner pixel keeps the black background.
		assertEquals(0x00FF00, rgb[5 * WIDTH + 10]);
		assertEquals(WHITE, rgb[10]);
		assertEquals(WHITE, rgb[5 * WIDTH]);
		assertEquals(WHITE, rgb[10 * WIDTH + 10]);
		assertEquals(0x000000, rgb[0]);
		assertEquals(0x0000FF, rgb[5 * WIDTH + 30]);
		assertEquals(0x0000FF, rgb[7 * WIDTH + 33]);
		assertEquals(0x000000, rgb[5 * WIDTH + 34]);
		assertEquals(0x000000, rgb[8 * WIDTH + 30]);
	}

	@Test
	public void computesGameMath()
	{
		assertEquals(0, GameUtil.approxDistance(0, 0));
		// The expected values lie near the true distances of 5 and about 11.3, and negative deltas
		// count the same as positive ones.
		assertEquals(6, GameUtil.approxDistance(-3, 4));
		assertEquals(11, GameUtil.approxDistance(8, -8));
		// The input is a cosine scaled by 256. Anything outside 0 to 256 gives -1, and 256 yields
		// 1 rather than 0.
		assertEquals(-1, GameUtil.cosineToAngle(257));
		assertEquals(-1, GameUtil.cosineToAngle(-1));
		assertEquals(1, GameUtil.cosineToAngle(256));
		assertEquals(60, GameUtil.cosineToAngle(128));
		assertEquals(90, GameUtil.cosineToAngle(0));
		assertEquals(7, GameUtil.randomRange(7, 7));
		for (int i = 0; i < 200; i++)
		{
			int value = GameUtil.randomRange(5, 10), quarter = GameUtil.randomQuarter(i);
			assertTrue(value >= 5 && value < 10);
			assertTrue(quarter >= 0 && quarter <= 3);
		}
	}

	@Test
	public void savesRecords()
	{
		assertTrue(GameUtil.writeRecord("save", new byte[] {1, 2, 3}));
		assertArrayEquals(new byte[] {1, 2, 3}, GameUtil.readRecord("save"));
		assertTrue(GameUtil.writeRecord("save", new byte[] {9}));
		assertArrayEquals(new byte[] {9}, GameUtil.readRecord("save"));
		assertNull(GameUtil.readRecord("empty"));
	}

	@Test
	public void loadsShippedCharacterTable() throws Exception
	{
		// GameUtil is loaded again through the emulator's MIDlet class loader, and
		// MIDletResourceLoader is pointed at that loader, so loadCharacterTable reads the table as
		// a MIDlet resource. That copy is reached by reflection.
		MIDletClassLoader loader = new MIDletClassLoader(getClass().getClassLoader());
		loader.configure(new MIDletClassLoaderConfig(), true);
		loader.disableClassPreporcessing(Injected.class);
		loader.addClassURL("GameUtil");
		MIDletResourceLoader.classLoader = loader;
		String[][] table = (String[][])loader.loadClass("GameUtil").getMethod("loadCharacterTable").invoke(null);
		assertEquals(3, table.length);
		assertEquals(2, table[0].length);
		assertEquals("Archer", table[1][0]);
	}
}
