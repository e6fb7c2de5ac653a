/*
 * Reads a table of eight ints from a bundled resource on first use, and links the MIDlet, its
 * single MainCanvas and the sound player at start-up. The constructor fills the static midlet and
 * screen fields that other code reads. Subclasses supply the game loop hooks (init, pause, update,
 * render, resume, onKey).
 */
package app.render;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class BaseGame {
	public static MIDlet midlet;
	public static MainCanvas screen;


	private static int[] table = null;
	/**
	 * Loads eight big-endian ints from /res/WRdat.res on first use (all zero
	 * if reading fails) and returns the one at the given index.
	 */
	public static int getTableValue(int index) {
		if (table == null) {
			table = new int[8];
			DataInputStream dis = null;
			try {
				Object anonym = new Object();
				int pos = 0;
				byte[] buffer1 = new byte[4];
				dis = new DataInputStream(anonym.getClass().getResourceAsStream(
						"/res/WRdat.res"));
				// start
				dis.skipBytes(4);
				// The first four bytes come before the eight values.
				pos = 0;
				for (int i = 0; i < table.length; i++) {
					for (int j = 0; j < 4; j++) {
						buffer1[j] = dis.readByte();
					}
					pos = 0;
					// Masking each byte with 0xFF stops sign extension, so bytes 00 00 01 02 give
					// 258.
					table[i] = ((buffer1[pos++] & 0xFF) << 24)
							+ ((buffer1[pos++] & 0xFF) << 16)
							+ ((buffer1[pos++] & 0xFF) << 8)
							+ (buffer1[pos++] & 0xFF);
				}
			} catch (Exception e) {
				// Any values read before the failure are reset as well, so the table is all zero
				// or fully read.
				for (int i = 0; i < table.length; i++) {
					table[i] = 0;
				}
			} finally {
				try {
					if (dis != null)
						dis.close();
				} catch (Exception ex) {
				}
			}
		}

		// index must be 0 to 7.
		return table[index];
	}

	public BaseGame(MIDlet midlet) {
		// The midlet must be stored first, because setScreen passes it to Display.getDisplay.
		BaseGame.midlet = midlet;
		screen = new MainCanvas(this);
		new SoundPlayer();
		setScreen(screen);
	}

	public static void setScreen(MainCanvas screen) {
		Display display = Display.getDisplay(midlet);
		display.setCurrent(screen);
	}

	public abstract void init();

	public abstract void pause();

	public abstract void update();

	public abstract void render(Graphics graphics);
	
	public abstract void resume();
	
	public abstract void onKey(int i);
}
