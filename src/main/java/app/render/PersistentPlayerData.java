/*
 * Holds the player profile in static fields and copies it to and from one fixed-size record store
 * entry as big-endian fields. loadData reads the fields in exactly the order saveData writes them,
 * so a change to one must change the other; saveVibration patches a single field using the same
 * layout. The length of levelStars sets the record layout, so resizeAndReset must use the same
 * level count for every save and load. The live ball counts and total score are kept in Canvas:
 * loading and resetting push them there, and saveData pulls them back before writing.
 */
package app.render;

public final class PersistentPlayerData {
    /**
     * Slots 0 to 2 belong to mode 0 and slots 3 to 5 to mode 1, each kept in descending order.
     */
    public static int[]   topScores = new int[6];       // [0..2] topScore, [3..5] topScore quick
    /**
     * loadData keeps the three star bits and the high byte, and clears bits 3 to 7.
     */
    public static short[] levelStars = new short[50];   // per level: low 3 bits = star flags, high byte kept
    public static int     totalCoinsCollected;
    public static int     totalScore;
    public static int     unlockedCount;
    /**
     * Copies of Canvas.playerBalls[1] and [2]; saveData refreshes them from Canvas before writing.
     */
    public static int     boyBalls, girlBalls;
    public static int     volume;
    public static String  playerName;
    public static int     largestCombo;
    public static boolean audioOn;
    public static boolean vibrationOn;
    public static boolean questStarted;
    public static int     respawnLevel = 0;

    /** Sizes the level array and factory-resets. */
    public static void resizeAndReset(int levelCount) {
        // A new array both resizes the table and changes the record layout; resetData then puts
        // factory values into every field.
        levelStars = new short[levelCount];
        resetData();
    }

    /** Factory reset of all profile fields. */
    private static void resetData() {
        System.out.println("reset datas");
        playerName = "";
        totalCoinsCollected = 0;
        largestCombo = 0;
        // Starts at -1, which gives an unlock cost of 15.
        unlockedCount = -1;
        for (int i = 0; i < levelStars.length; i++)
            levelStars[i] = 0;
        audioOn = true;
        volume = 5;
        Clock.vibrationEnabled = true;
        Banner.enabled = true;
        boyBalls = 5;
        girlBalls = 5;
        // The game's counts hold the profile from the start, so any save keeps it.
        Canvas.playerBalls[1] = 5;
        Canvas.playerBalls[2] = 5;
        Canvas.gameScore = 0;
        questStarted = false;
        respawnLevel = 0;
    }

    /**
     * Loads the profile from the RMS record (creating it on first run).
     * @return false if the save is unreadable/corrupt.
     */
    public static boolean loadData() {
        byte[] data;
        char c;
        System.out.println("debut load rms");
        // On first run the record is created and filled from the in-memory profile, so a reset
        // must have run before this point.
        if (!RecordStoreAccess.recordExists(SAVE_FILE)) {
            System.out.println("premier lancement car pas de rms");
            RecordStoreAccess.createRecord(SAVE_FILE, SAVE_SIZE);
            // The new record holds the factory profile, not zeros.
            saveData();
            return true;
        }
        data = RecordStoreAccess.loadRecord(SAVE_FILE);
        if (data == null) {
            System.out.println("chargement merdique des rms");
            return false;
        }
        // The check compares against SAVE_SIZE - 1, not the layout size, so a record shorter than
        // 4599 bytes is rejected.
        if (data.length < SAVE_SIZE - 1) {
            System.out.println("chargement merdique des rms B");
            return false;
        }
        int pos = 0;
        for (int i = 0; i < 8; i++) {
            c = readChar(pos, data);
            pos += 2;
            if (c != 0)
                playerName = playerName + c;
        }
        totalCoinsCollected = readInt(pos, data);
        pos += 4;
        unlockedCount = readInt(pos, data);
        pos += 4;
        totalScore = readInt(pos, data);
        pos += 4;
        int i;
        // Reads levelStars.length entries, as many as saveData writes.
        for (i = 0; i < levelStars.length; i++) {
            // The int is cut to a short. Example: stored 0x01FD keeps high byte 0x01 and star bits
            // 5, so it becomes 0x0105.
            short stored = (short)readInt(pos, data);
            short higher=(short)(stored>>8);
            levelStars[i] = 0;
            levelStars[i]=(short)(higher<< 8);
            levelStars[i] |= (short)(stored & 0x07);
            pos += 4;
        }
        audioOn = readInt(pos, data) == 1;
        pos += 4;
        volume = readInt(pos, data);
        pos += 4;
        Clock.vibrationEnabled = readInt(pos, data) == 1;
        pos += 4;
        Banner.enabled = readInt(pos, data) == 1;
        pos += 4;
        boyBalls = readInt(pos, data);
        pos += 4;
        girlBalls = readInt(pos, data);
        pos += 4;
        for (i = 0; i < 6; i++) {
            topScores[i] = readInt(pos, data);
            pos += 4;
        }
        // Boolean fields were written as 1 or 0; the quest flag accepts any non-zero value, while
        // the others need exactly 1.
        questStarted = readInt(pos, data) != 0;
        pos += 4;
        respawnLevel = readInt(pos, data);
        // The loaded counts become the live game state, which saveData later reads back.
        Canvas.playerBalls[1] = (short) boyBalls;
        Canvas.playerBalls[2] = (short) girlBalls;
        Canvas.gameScore = totalScore;
        System.out.println("load");
        logState();
        return true;
    }

    /** Inserts the run score into its top-3 slot (descending). Ignores 0/negative. */
    public static void addHiscore(int score, int mode) {
        int start, i;
        if (score <= 0)
            return;
        System.out.println("PersistentPlayerData.setHiscore(Game.totalScore):" + score);
        // mode must be 0 or 1, since topScores has six slots.
        start = mode * 3;
        for (i = start; i < start + 3; i++) {
            // A score equal to a stored one is inserted above it. Example: [500,300,100] with 300
            // becomes [500,300,300].
            if (topScores[i] > score)
                continue;
            Canvas.hiscoreDirty = true;
            int j;
            // Shifting from the bottom up moves each slot down one, and the lowest score falls
            // off.
            for (j = start + 2; j > i; j--)
                topScores[j] = topScores[j - 1];
            topScores[i] = score;
            break;
        }
        System.out.println("setHiscore ok");
    }

    /** Serializes the profile to the RMS record. */
    public static void saveData() {
        byte[] data;
        // Writing is skipped until loadData has created the record.
        if (!RecordStoreAccess.recordExists(SAVE_FILE)) {
            System.out.println("save before load !!!");
            return;
        }
        // Ball counts and total score are taken from Canvas at save time; loadData and resetData
        // fill Canvas with the loaded ones.
        boyBalls = Canvas.playerBalls[1];
        girlBalls = Canvas.playerBalls[2];
        totalScore = Canvas.gameScore;
        try {
            // The layout is 84 + 4 × levelStars.length bytes; with 50 levels that is 284, and the
            // rest of the 4600 bytes stays zero.
            data = new byte[SAVE_SIZE];
            int pos = 0;
            // The name is stored as exactly 8 UTF-16 units: longer names are cut and shorter ones
            // are padded with 0.
            for (int i = 0; i < 8; i++) {
                if (i < playerName.length())
                    pos += writeShort(playerName.charAt(i), pos, data);
                else
                    pos += writeShort(0, pos, data);
            }
            pos += writeInt(totalCoinsCollected, pos, data);
            pos += writeInt(unlockedCount, pos, data);
            pos += writeInt(totalScore, pos, data);
            // Writes levelStars.length entries, as many as loadData reads.
            for (int i = 0; i < levelStars.length; i++)
                pos += writeInt(levelStars[i], pos, data);
            pos += writeInt(((audioOn) ? 1 : 0), pos, data);
            pos += writeInt(volume, pos, data);
            pos += writeInt(((Clock.vibrationEnabled) ? 1 : 0), pos, data);
            pos += writeInt(((Banner.enabled) ? 1 : 0), pos, data);
            pos += writeInt(boyBalls, pos, data);
            pos += writeInt(girlBalls, pos, data);
            for (int i = 0; i < 6; i++)
                pos += writeInt(topScores[i], pos, data);
            pos += writeInt(((questStarted) ? 1 : 0), pos, data);
            writeInt(respawnLevel, pos, data);
            RecordStoreAccess.saveRecord(SAVE_FILE, data);
            System.out.println("save");
            logState();
        } catch (Exception ex) {
            System.out.println("PersistentPlayerData save failed, " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /** Writes the vibration setting alone into the stored record; the rest of it stays. */
    public static void saveVibration() {
        byte[] data = RecordStoreAccess.loadRecord(SAVE_FILE);
        if (data != null) {
            // After the name (16 bytes), three ints, the level ints, audioOn and volume.
            writeInt(((Clock.vibrationEnabled) ? 1 : 0), 16 + 3 * 4 + levelStars.length * 4 + 2 * 4, data);
            RecordStoreAccess.saveRecord(SAVE_FILE, data);
        }
    }

    private static char readChar(int pos, byte[] data) {
        // The cast to char keeps only the low 16 bits, so the sign extension of the first byte
        // does not matter.
        return (char)(data[pos] << 8 | data[pos + 1] & 0xFF);
    }

    private static int readInt(int pos, byte[] data) {
        int d0 = data[pos] & 0xFF;
        int d1 = data[pos + 1] & 0xFF;
        int d2 = data[pos + 2] & 0xFF;
        int d3 = data[pos + 3] & 0xFF;
        // Masking each byte first stops a negative byte from sign-extending over the higher bytes.
        return d0 << 24 | d1 << 16 | d2 << 8 | d3;
    }

    private static int writeShort(int value, int pos, byte[] data) {
        data[pos] = (byte)(0xFF & value >> 8);
        data[pos + 1] = (byte)(0xFF & value);
        return 2;
    }

    private static int writeInt(int value, int pos, byte[] data) {
        data[pos] = (byte)(0xFF & value >> 24);
        data[pos + 1] = (byte)(0xFF & value >> 16);
        data[pos + 2] = (byte)(0xFF & value >> 8);
        data[pos + 3] = (byte)(0xFF & value);
        return 4;
    }

    private static void logState() {
        int i;
        System.out.println("PersistentPlayerData.audioOn = " + audioOn);
        System.out.println("PersistentPlayerData.unlockedCount = " + unlockedCount);
        System.out.println("PersistentPlayerData.largestCombo = " + largestCombo);
        System.out.println("PersistentPlayerData.totalCoinsCollected = " + totalCoinsCollected);
        System.out.println("PersistentPlayerData.totalScore = " + totalScore);
        System.out.println("PersistentPlayerData.vibrationOn = " + vibrationOn);
        System.out.println("PersistentPlayerData.volume = " + volume);
        System.out.println("PersistentPlayerData.boyBalls = " + boyBalls);
        System.out.println("PersistentPlayerData.girlBalls = " + girlBalls);
        System.out.println("PersistentPlayerData.QuestStarted = " + questStarted);
        System.out.println("PersistentPlayerData.respawnLevel = " + respawnLevel);
        for (i = 0; i < 3; i++)
            System.out.println("PersistentPlayerData.topScore[" + i + "]= " + topScores[i]);
        for (i = 0; i < 3; i++)
            System.out.println("PersistentPlayerData.topScore quick[" + i + "]= " + topScores[i + 3]);
    }

    /** @return total stars: number of set bits in value&7 of each level. */
    public static int getStarCount() {
        int total = 0;
        // Bit counts of 0 to 7; for example a level value of 5 (binary 101) counts 2 stars.
        int[] starsPerValue = { 0, 1, 1, 2, 1, 2, 2, 3 };
        for (int i = 0; i < levelStars.length; i++)
            total += starsPerValue[levelStars[i] & 7];
        return total;
    }

    /** @return unlock cost: 15 more for every 10 of unlockedCount. */
    public static int getUnlockCost() {

        // Integer division truncates toward zero, so -1 to 9 cost 15, 10 to 19 cost 30, and 25
        // costs 45.
        return (unlockedCount / 10 + 1) * 15;
    }

    /**
     * The fixed record size is room for up to 1129 levels with the 84 bytes of other fields.
     */
    private static final int SAVE_SIZE       = 4600;
    private static final String SAVE_FILE = "PMWB2R";

}
