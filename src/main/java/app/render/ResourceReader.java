package app.render;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceReader {
	private static int mode = 1; // 0: ram, 1: jar
	private DataInputStream dis = null;
	private static byte[][] ramData = null;
	private static boolean isRAMRead = false;

	/**
	 * Positions dis at the length-prefixed entry for tag in the file given by file; dis stays
	 * null if the search returns early or anything throws.
	 */
	private ResourceReader(int tag, int file) {
		try {
			// RAM mode needs setMode(0) first so that ramData exists; file must be below 50.
			if (mode == 0 && ramData[file] == null) {
				// read into ram
				DataInputStream dis1;
				if (file == 0)
					dis1 = new DataInputStream(getClass()
							.getResourceAsStream("/res/data.res"));
				else
					dis1 = new DataInputStream(getClass().getResourceAsStream(
							"/res/data" + file + ".res"));

				int llen = dis1.readInt();
				ramData[file] = new byte[llen];
				// The RAM header skips 1 + 30 bytes after the length, the same 35 header bytes
				// that the jar branch skips with 31.
				dis1.readByte();
				dis1.skipBytes(30);

				dis1.readFully(ramData[file]);
				dis1.close();
			}
			// select stream
			if (mode == 0)
				dis = new DataInputStream(new ByteArrayInputStream(
						ramData[file]));
			else if (mode == 1) {
				// from jar
				if (file == 0)
					dis = new DataInputStream(getClass()
							.getResourceAsStream("/res/data.res"));
				else
					dis = new DataInputStream(getClass().getResourceAsStream(
							"/res/data" + file + ".res"));

				dis.readInt(); // length
				dis.skipBytes(31);
			}
			// start search
			for (;;) {
				// A negative difference means the tag lies before the first entry in this
				// file, so nothing is selected.
				int attempt = tag - dis.readInt();
				if (attempt >= 0) {
					dis.skipBytes(attempt * 4);
					// Uses an offset read from the table, less the bytes already consumed, to skip
					// straight to the entry data.
					dis.skipBytes(dis.readInt() - (attempt + 2) * 4 - 4 - 1 - 2
							- 4 - 4 - 20);
					break;
				}
				return;
			}
		} catch (Exception e) {
		}
	}

	public static void setMode(int read) {
		mode = read;
		if (mode == 0 && !isRAMRead) {
			ramData = new byte[50][];
			for (int i = 0; i < ramData.length; i++) {
				ramData[i] = null;
			}
			isRAMRead = true;
		}
	}

	public static Image loadImage(int tag, int file) {
		ResourceReader res = null;
		try {
			res = new ResourceReader(tag, file);
			// Each entry starts with its byte length; a failed search leaves dis null, and the
			// resulting exception makes this return null.
			byte[] buffer = new byte[res.dis.readInt()];

			res.dis.readFully(buffer);
			res.dis.close();
			return Image.createImage(buffer, 0, buffer.length);
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] loadBytes(int tag) {
		return readBytes(tag, 0);
	}

	private static byte[] readBytes(int tag, int file) {
		ResourceReader res = null;
		byte[] buffer = null;
		try {
			res = new ResourceReader(tag, file);
			buffer = new byte[res.dis.readInt()];
			res.dis.readFully(buffer);
			res.dis.close();
			return buffer;
		} catch (Exception e) {
			return null;
		}
	}
}
