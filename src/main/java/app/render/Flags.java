package app.render;

public final class Flags {

	/**
	 * While set, the screen paints nothing, takes no keys and does not tick the sounds. Default is
	 * running.
	 */
	public static boolean halted = false;

}
