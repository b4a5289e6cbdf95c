import java.util.Hashtable;

import javax.microedition.lcdui.Font;

final class ResourceRegistry
{
	static Font font = Font.getDefaultFont(); // the default font
	static int charWidth = font.charWidth('W'); // the width wrapText counts for every character

	static Hashtable actors = new Hashtable(); // the game's actors (GameActor) keyed by Integer id; the game fills it

	/**
	 * Returns null when no actor is stored under id. The boxed key matches the Integer keys the
	 * table is filled with.
	 */
	static GameActor getActor(int id)
	{
		return (GameActor)actors.get(new Integer(id));
	}
}
