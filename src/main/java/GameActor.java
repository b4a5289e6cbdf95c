/**
 * Plain holder; instances live in ResourceRegistry.actors under an Integer id.
 */
final class GameActor
{
	int type; // actor type: 84, 87 and 93 paint with a palette of their own
	int variant; // the palette those types use
}
