/*
 * Wraps the platform default font; the constructor also reads table slot 1, 2 or 3 by font size,
 * which loads BaseGame's table on first use.
 */
package app.render;

import javax.microedition.lcdui.Font;

public final class FontHolder {
	public Font font;

	private FontHolder(Font f) {
		font = f;
		if (font == null) {
			return;
		}
		if (font.getSize() == Font.SIZE_SMALL) {
			BaseGame.getTableValue(1);
		} else if (font.getSize() == Font.SIZE_MEDIUM) {
			BaseGame.getTableValue(2);
		} else if (font.getSize() == Font.SIZE_LARGE) {
			BaseGame.getTableValue(3);
		}
	}

	public static FontHolder getDefault() {
		return new FontHolder(Font.getDefaultFont());
	}
}
