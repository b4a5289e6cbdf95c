/*
 * Shows the library on one screen. It counts starts in a record store and loads the character
 * table and the sample sprite sheet. A canvas then paints the table inside a box, the start count,
 * and every keyframe of action 0 at double size.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** The library's example, run in MicroEmulator's window (see README): not part of the library. */
public class ExampleMIDlet extends MIDlet
{
	protected void startApp()
	{
		byte[] saved = GameUtil.readRecord("starts");
		// A missing record means this is the first start.
		final int starts = (saved == null ? 0 : saved[0]) + 1;
		GameUtil.writeRecord("starts", new byte[] {(byte)starts});
		final String[][] table = GameUtil.loadCharacterTable();
		final SpriteSheet sheet = new SpriteSheet();
		sheet.load(SheetBytes.sample(SheetBytes.CODECS[0]), 0);
		sheet.createImages(0, 0, 0, 0);
		sheet.scaleX = sheet.scaleY = 200;
		Display.getDisplay(this).setCurrent(new Canvas()
		{
			protected void paint(Graphics g)
			{
				GameUtil.fillRect(g, 0, 0, getWidth(), getHeight(), 0x000000);
				// Each table entry takes two 14-pixel lines, so a row is 28 pixels and the box
				// adds 8 of margin.
				GameUtil.fillRoundedBox(g, 4, 4, getWidth() - 8, 28 * table.length + 8, 0x204080);
				for (int i = 0; i < table.length; i++)
				{
					GameUtil.drawTextLinesColored(g, "{" + table[i][0] + "}^" + table[i][1], 10, 8 + 28 * i, 0xFFFFFF, 0);
				}
				int y = 28 * table.length + 20;
				GameUtil.drawMarkupText(g, "Started {" + starts + "} times", 10, y, 0xFFFFFF, 0);
				for (int keyframe = 0; keyframe < sheet.getCellCount(0); keyframe++)
				{
					sheet.paintCell(g, 0, keyframe, 20 + 70 * keyframe, y + 30, 0, 0, 0);
				}
			}
		});
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
