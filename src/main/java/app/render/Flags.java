package app.render;

public final class Flags {

	/**
	 * Default is sound on.
	 */
	public static boolean soundMuted = false;

}
