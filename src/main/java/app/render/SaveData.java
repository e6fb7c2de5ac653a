/*
 * Stores settings and three slots in one record named "RMS" through RecordStoreAccess and restores
 * them from it. The settings are language code and two mute flags. Each slot holds an enabled
 * flag, a value, a level, five counts, five names and a 4 by 8 layout grid. save and load must
 * read and write the fields in exactly the same order and with the same types, so any change has
 * to be made to both, or existing records stop loading.
 */
package app.render;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveData {

	static {
		String[] slotName = { "GAME_YATS", "GAME_DADA", "GAME_BAG" };
	}

	public static void save() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeUTF(GameCanvas.langCode);
			dos.writeBoolean(GameCanvas.musicMuted);
			dos.writeBoolean(GameCanvas.sfxMuted);
			for (int k = 0; k < 3; k++) {
				dos.writeBoolean(GameCanvas.slotEnabled[k]);
				dos.writeInt(GameCanvas.slotValue[k]);
				dos.writeInt(GameCanvas.slotLevel[k]);
				dos.writeInt(GameCanvas.slotCounts[k][0]);
				dos.writeInt(GameCanvas.slotCounts[k][1]);
				dos.writeInt(GameCanvas.slotCounts[k][2]);
				dos.writeInt(GameCanvas.slotCounts[k][3]);
				dos.writeInt(GameCanvas.slotCounts[k][4]);
				dos.writeUTF(GameCanvas.slotNames[k][0]);
				dos.writeUTF(GameCanvas.slotNames[k][1]);
				dos.writeUTF(GameCanvas.slotNames[k][2]);
				dos.writeUTF(GameCanvas.slotNames[k][3]);
				dos.writeUTF(GameCanvas.slotNames[k][4]);
				for (int i = 0; i < 4; i++)
					for (int j = 0; j < 8; j++)
						dos.writeInt(GameCanvas.menuLayout[k][i][j]);
			}

			// Flush before toByteArray so the bytes DataOutputStream still holds are included.
			dos.flush();

			// write
			if (!RecordStoreAccess.recordExists("RMS"))
				RecordStoreAccess.createRecord("RMS", baos.size());
			RecordStoreAccess.saveRecord("RMS", baos.toByteArray());
			baos.close();
			dos.close();
		} catch (Exception ex) {
			// A failed save is swallowed; the caller gets no sign of it.
			new StringBuffer("SavePref\n").append(ex.toString()).toString();
		}
	}

	public static boolean load() {
		try {
			byte[] persistentByte = null; // getPersistentData
			// A missing record returns false without touching any GameCanvas field.
			if ((persistentByte = RecordStoreAccess
					.loadRecord("RMS")) != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						persistentByte);
				DataInputStream dis = new DataInputStream(bais);
				try {
					// Reads in the same order save writes.
					GameCanvas.langCode = dis.readUTF();
					GameCanvas.musicMuted = dis.readBoolean();
					GameCanvas.sfxMuted = dis.readBoolean();
					for (int k = 0; k < 3; k++) {
						GameCanvas.slotEnabled[k] = dis.readBoolean();
						GameCanvas.slotValue[k] = dis.readInt();
						GameCanvas.slotLevel[k] = dis.readInt();
						GameCanvas.slotCounts[k][0] = dis.readInt();
						GameCanvas.slotCounts[k][1] = dis.readInt();
						GameCanvas.slotCounts[k][2] = dis.readInt();
						GameCanvas.slotCounts[k][3] = dis.readInt();
						GameCanvas.slotCounts[k][4] = dis.readInt();
						GameCanvas.slotNames[k][0] = dis.readUTF();
						GameCanvas.slotNames[k][1] = dis.readUTF();
						GameCanvas.slotNames[k][2] = dis.readUTF();
						GameCanvas.slotNames[k][3] = dis.readUTF();
						GameCanvas.slotNames[k][4] = dis.readUTF();
						for (int i = 0; i < 4; i++)
							for (int j = 0; j < 8; j++)
								GameCanvas.menuLayout[k][i][j] = dis.readInt();
					}
				} catch (Exception e) {
					// A read that fails partway returns false, but the fields already assigned
					// keep the values just read.
					return false;
				}
				// final
				bais.close();
				dis.close();
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}
}
