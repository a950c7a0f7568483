import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends BaseScreen implements Drawable, SpriteTables, Runnable {

	private static BitmapFont normalFont, altRenderer;
	private static String statusText, bottomText;
	private static Random random;
	private static int selectedIndex = 0, cursorIndex;
	public static int gameState = 0, currentScreen = -1, initStep = 0;
	private static int[] flags, enemyY, bonusValues, pageIds, layoutValues;
	private static String keyName;
	private static char[] charBuffer;
	private static int currentUnitId;
	private static int[] itemState;
	private static int turnCount, pendingCount;
	private static String hintText;
	public static boolean isPaused = false;
	private static int cachedIndex = -1, count = 0, levelCounter = 0, delta = 0;
	private static int[] playerStats, boardCounts;
	private static byte[][] terrainGrid;
	private static int[][] tileData;
	private static byte[][] blockA, blockB, blockC, blockD, blockE, blockF;
	private static short[][] densityMap, coverGrid;
	private static byte[][] blockG, blockH;
	private static int[] cachedOffsets;
	private static String[] cachedStrings;
	private static String encodedText;
	private static int cellCount;
	private static int[] itemList;
	private static String[] itemLabels;
	private static int[] hitCounts = new int[4], hitPercents = new int[4];
	private static short[] rowLengths, colLengths;
	private static byte[] cellFlags;
	private static int countX, countY;
	private static int mode = 0, cameraTarget = 0, idleTicks = 0, modeCount = 0;
	private static int cursor;
	private static int scrollOffset;
	private static int charIndex;
	private static int cursorIndex2 = -1, animFrame3 = 0, hoverIndex = 0, menuHeight;
	private static boolean adjusting, needsRedraw;
	private static String statusText2 = "";
	private static int loadProgress = 0, loadProgressMax = 40;
	private static Image[] iconImages;
	private static Image backgroundImage, cursorImage;
	public static Image loadingImage;
	private static Renderer leftPanel;
	private static Renderer minimapCanvas;
	private static String minimapTitle;
	private static long lastSaveTime = 0;
	private static int animFrame = 0, animFrame2 = 0, baseValue = 0, experience = 0;
	public static int difficulty3 = 0;
	private static boolean keyLeftHeld, fogOfWar, cheatMode, keyDownHeld, keyFireHeld, attackRequested, isGameOver, isLoaded;
	public static Sim simulator;
	public static boolean isDebug;
	private static Renderer buffer;
	private static byte[] saveBuffer = new byte[12];
	private static final String[] messages = new String[280];
	private static long startTime = System.currentTimeMillis();
	private static boolean hasInfo, confirmed, hasVibration, confirmed2, hasFocus;
	private static String altText = null;
	private static boolean dirty = false;
	private static int difficulty, levelCount, infoType = 0, comboCount = 0, difficulty2 = 1;
	private static String errorMessage = null;
	private static long lastTick = 0;
	private static Image backgroundImage2;
	private static final Vector eventQueue = new Vector(4);
	private static boolean inGame = false;
	public static boolean alarmRaised = false;
	private static int clickCount = 0;

	public GameCanvas(Sim sim) {
		random = new Random();
		simulator = sim;
	}

	private static void loadResources() {
		InputStream reader = simulator.getClass().getResourceAsStream("/strings.bin");
		// Offset table: 16-bit little-endian entries, 281 per language section
		int[] offsets = new int[562];
		try {
			for (int index = 0; index < offsets.length; index++) {
				offsets[index] = reader.read();
				offsets[index] += reader.read() << 8;
			}

			// With Sim.language 0 the section comes from difficulty3 (0 or 1 selects section 0, 2
			// selects section 1); otherwise Sim.language counts sections from 1.
			int sectionIndex = Sim.language == 0 ? (difficulty3 > 0 ? difficulty3 - 1 : 0) : Sim.language - 1;
			int offsetIndex = 0;
			// Skips every string of the earlier sections so the stream sits at the chosen
			// section's first string; offsetIndex stays on that entry for the read loop below.
			for (offsetIndex = 0; offsetIndex < 281 * sectionIndex; offsetIndex++) {
				reader.skip(offsets[offsetIndex + 1] - offsets[offsetIndex]);
			}
			for (int msgIndex = 0; msgIndex < messages.length; msgIndex++) {
				// A string's byte length is the gap between consecutive offsets, e.g. offsets 10
				// and 25 give a 15-byte string.
				byte[] tempBuffer = new byte[offsets[offsetIndex + 1] - offsets[offsetIndex]];
				reader.read(tempBuffer);
				messages[msgIndex] = new String(tempBuffer, "UTF-8");
				if (msgIndex == 190) {
					// Substitute the application version for the '%' placeholder
					String version = messages[190];
					int tokenIdx = version.indexOf('%');
					messages[190] = version.substring(0, tokenIdx) + simulator.getAppProperty("MIDlet-Version") + version.substring(tokenIdx + 1);
				}
				offsetIndex++;
			}
			reader.close();

			for (int img = 0; img < 10; img++) {
				if (difficulty3 == 2 && (img == 0 || img == 1 || img == 2 || img == 7 || img == 8 || img == 9)) {
					iconImages[img] = Image.createImage("/" + img + "_ru.png");
				} else {
					iconImages[img] = Image.createImage("/" + img + ".png");
				}
			}
		} catch (IOException e) {
		}
	}

	private static String[] decodeStrings(short[] sources) {
		String[] result = new String[sources.length];
		for (int i = 0; i < sources.length; i++) {
			result[i] = new String(Renderer.layoutText(messages[sources[i]], 152));
		}
		return result;
	}

	/**
	 * n separators give n+1 labels, so an input without '|' yields one label; every itemList entry
	 * starts at -1.
	 */
	private static void parseMenuItems(String input) {
		int searchFrom = -1, count = 1;
		while ((searchFrom = input.indexOf('|', searchFrom + 1)) != -1) {
			count++;
		}
		itemList = new int[count];
		itemLabels = new String[count];
		int startIdx = 0;
		for (int idx = 0; idx < itemLabels.length; idx++) {
			// The last field runs to the end of the input, since no '|' follows it.
			int endIdx = idx < itemLabels.length - 1 ? input.indexOf('|', startIdx) : input.length();
			itemList[idx] = -1;
			itemLabels[idx] = input.substring(startIdx, endIdx);
			startIdx = endIdx + 1;
		}
		menuHeight = 16 * itemLabels.length;
	}

	/**
	 * The result is "|" then "_" when negative or "+" otherwise (0 gives "+"), then the stat's
	 * message. Table rows clamp to the last row, and an unknown param0 yields "|+" alone.
	 */
	private static String buildStatusLabel(int param0, int param1) {
		String result = "|";
		int value = 0;
		switch (param0) {
		case 1:
			value = -Drawable.PENALTY_TABLE[Math.min(param1, Drawable.PENALTY_TABLE.length - 1)][0];
			break;
		case 2:
			value = -Drawable.PENALTY_TABLE[Math.min(param1, Drawable.PENALTY_TABLE.length - 1)][0];
			break;
		case 3:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			value = param1;
			break;
		case 4:
			value = Drawable.BONUS_TABLE[Math.min(param1, Drawable.BONUS_TABLE.length - 1)][0];
			break;
		}
		result = value < 0 ? result + "_" : result + "+";
		switch (param0) {
		case 1:
			result += messages[184];
			break;
		case 2:
			result += messages[239];
			break;
		case 3:
			result += messages[240];
			break;
		case 4:
			result += messages[183];
			break;
		case 5:
			result += messages[241];
			break;
		case 6:
			result += messages[242];
			break;
		case 7:
			result += messages[243];
			break;
		case 8:
			result += messages[244];
			break;
		case 9:
			result += messages[245];
			break;
		}
		return result;
	}

	/**
	 * Sound plays only while flags[1] is zero.
	 */
	private static void refreshSlot(int slot) {
		if (flags[1] == 0) {
			Audio.play(slot);
		}
	}

	/**
	 * An empty store is seeded from the current saveBuffer. The single record is always id 1,
	 * because record ids start at 1.
	 */
	private static void loadScratchpad() {
		try {
			RecordStore store = RecordStore.openRecordStore("scratchpad", true);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				saveScratchpad();
				return;
			}
			saveBuffer = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * The first save adds record 1 and later saves overwrite it, so the store keeps one record.
	 */
	public static void saveScratchpad() {
		try {
			RecordStore store = RecordStore.openRecordStore("scratchpad", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(saveBuffer, 0, saveBuffer.length);
			} else {
				store.setRecord(1, saveBuffer, 0, saveBuffer.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * The unsigned shift clears the sign bit, so the result lies in 0..frequency-1; frequency must
	 * be positive.
	 */
	private static int randomBelow(int frequency) {
		return (random.nextInt() >>> 1) % frequency;
	}

	/**
	 * Integer division truncates toward zero: 719 gives 1 and -359 gives 0.
	 */
	private static int degreesToTurns(int degrees) {
		return degrees / 360;
	}

	/**
	 * time/30 taken modulo 12, plus 1, e.g. 95 gives 3 and month 4; the range is 1..12 for
	 * non-negative time.
	 */
	private static int monthOf(long time) {
		return (int) (time / 30L % 12L + 1L);
	}

	/**
	 * enemyY holds 16 slot records of 10 ints starting at index 16, so field k of slot s is at 16
	 * + 10*s + k, covering 16..175; index 176 sits just after.
	 */
	private static int getSlotHealth(int slot) {
		return enemyY[16 + 10 * slot];
	}

	private static int getSlotAttack(int slot) {
		return enemyY[17 + 10 * slot];
	}

	private static int getSlotDefense(int slot) {
		return enemyY[18 + 10 * slot];
	}

	private static int getSlotSpeed(int slot) {
		return enemyY[19 + 10 * slot];
	}

	private static int getSlotRange(int slot) {
		return enemyY[20 + 10 * slot];
	}

	private static int getSlotCooldown(int slot) {
		return enemyY[21 + 10 * slot];
	}

	private static int getSlotCost2(int slot) {
		return enemyY[22 + 10 * slot];
	}

	private static int getSlotLevel(int slot) {
		return enemyY[23 + 10 * slot];
	}

	private static int getSlotOwner(int slot) {
		return enemyY[24 + 10 * slot];
	}

	private static int getSlotFlags(int slot) {
		return enemyY[25 + 10 * slot];
	}

	private static int countOccupiedSlots() {
		int total = 0;
		for (int slot = 0; slot < 16; slot++) {
			if (getSlotHealth(slot) != 0) {
				total++;
			}
		}
		return total;
	}

	private static boolean containsSlotHealth(int health) {
		for (int slot = 0; slot < 16; slot++) {
			if (getSlotHealth(slot) == health) {
				return true;
			}
		}
		return false;
	}

	private static boolean containsSlotOwner(int owner) {
		for (int slot = 0; slot < 16; slot++) {
			if (getSlotOwner(slot) == owner) {
				return true;
			}
		}
		return false;
	}

	private static void copyStatsToBackup() {
		System.arraycopy(flags, 0, enemyY, 0, flags.length);
		System.arraycopy(bonusValues, 0, pageIds, 0, bonusValues.length);
		enemyY[176] = flags[176];
	}

	/**
	 * Shifts the later slot records and pageIds entries down one place, overwriting slot index,
	 * then clears enemyY[176].
	 */
	private static void removeSlot(int index) {
		System.arraycopy(enemyY, 16 + 10 * (index + 1), enemyY, 16 + 10 * index, 10 * (16 - index));
		System.arraycopy(pageIds, index + 1, pageIds, index, 16 - index);
		enemyY[176] = 0;
	}

	/**
	 * Only the slot area 16..175 is copied back, so flags 0..15 keep their current values, unlike
	 * copyStatsToBackup which copies all of flags.
	 */
	private static void restoreStats() {
		System.arraycopy(enemyY, 16, flags, 16, 160);
		System.arraycopy(pageIds, 0, bonusValues, 0, bonusValues.length);
		flags[176] = enemyY[176];
	}

	private static void setDefaultSettings() {
		flags[0] = 100;
		flags[6] = 1;
		flags[7] = 722160;
	}

	/**
	 * Clears flags 0..199 except 1, 2, 4, 9, 12 and 13, which survive a reset, then reapplies the
	 * defaults for 0, 6 and 7.
	 */
	private static void resetSettings() {
		for (int index = 0; index < 200; index++) {
			switch (index) {
			case 1:
			case 2:
			case 4:
			case 9:
			case 12:
			case 13:
				break;
			default:
				flags[index] = 0;
			}
		}
		setDefaultSettings();
	}

	private static int getEntryWidth(int id) {
		return layoutValues[18 + 4 * id];
	}

	private static int getEntryHeight(int id) {
		return layoutValues[19 + 4 * id];
	}

	private static int getEntryCount(int id) {
		return layoutValues[20 + 4 * id];
	}

	private static int getEntryDelay(int id) {
		return layoutValues[21 + 4 * id];
	}

	/**
	 * Op codes: 0 ==, 1 >=, 2 <=, 3 >, 4 <, 5 !=; any other op gives false.
	 */
	private static boolean compareWithOp(int left, int right, int op) {
		if (op == 0) {
			return left == right ? true : false;
		} else if (op == 1) {
			return left >= right ? true : false;
		} else if (op == 2) {
			return left <= right ? true : false;
		} else if (op == 3) {
			return left > right ? true : false;
		} else if (op == 4) {
			return left < right ? true : false;
		} else if (op == 5) {
			return left != right ? true : false;
		}
		return false;
	}

	/**
	 * Any speed other than 1 or 2, including 0, gives 600.
	 */
	private static int getDelayForSpeed(int speed) {
		if (speed == 1) {
			return 1500;
		} else if (speed == 2) {
			return 1000;
		}
		return 600;
	}

	private static int getStartHealth(int category) {
		if (category == 0) {
			return 14;
		}
		return 100;
	}

	private static boolean isGroupAlpha(int value) {
		return (14 <= value && value <= 19) ? true : false;
	}

	private static boolean isGroupBeta(int value) {
		return (20 <= value && value <= 25) ? true : false;
	}

	/**
	 * This overlaps isGroupBeta, since 20-25 satisfy both.
	 */
	private static boolean isGroupGamma(int value) {
		return (20 <= value && value <= 31) ? true : false;
	}

	private static boolean isInGroupRange(int value) {
		return (14 <= value && value <= 31) ? true : false;
	}

	/**
	 * These are the last three values of each run 14-19, 20-25 and 26-31; isGroupEpsilon takes the
	 * first three of the last two runs, so 14-16 fall in neither.
	 */
	private static boolean isGroupDelta(int value) {
		return ((23 <= value && value <= 25) || (17 <= value && value <= 19) || (29 <= value && value <= 31))
				? true : false;
	}

	private static boolean isGroupEpsilon(int value) {
		return ((20 <= value && value <= 22) || (26 <= value && value <= 28)) ? true : false;
	}

	private static boolean isSymbolRange(int value) {
		return ((33 <= value && value <= 49) || (52 <= value && value <= 54)) ? true : false;
	}

	private static boolean isDigitRange(int value) {
		return (33 <= value && value <= 35) ? true : false;
	}

	private static boolean isLetterRange(int value) {
		return (36 <= value && value <= 54) ? true : false;
	}

	private static boolean isControlOrSpace(int value) {
		return (value == 4 || value > 32) ? true : false;
	}

	private static boolean isDigitKey(int value) {
		return (5 <= value && value <= 13) ? true : false;
	}

	/**
	 * Arrays.equals is not used here, so this compares references: the offset is 12 only when
	 * itemList is the very SPECIAL_MENU array object.
	 */
	private static int getThemeOffset() {
		return itemList.equals(Drawable.SPECIAL_MENU) ? 12 : 0;
	}

	/**
	 * Values up to 32 are class 1, 49 is class 4, and 48, 50 and 51 are class 3; everything else
	 * is class 2. initBoardLayout uses the class as a tile's square size.
	 */
	private static int charClass(int ch) {
		if (ch <= 32) {
			return 1;
		} else if (ch == 49) {
			return 4;
		} else if (ch != 48 && ch != 50 && ch != 51) {
			return 2;
		}
		return 3;
	}

	/**
	 * Integer.MIN_VALUE is bit 31, 1073741824 is bit 30 and 536870912 is bit 29.
	 */
	private static int setHighBit(int param0) {
		return param0 | Integer.MIN_VALUE;
	}

	private static int clearHighBit(int param0) {
		return param0 & Integer.MAX_VALUE;
	}

	private static boolean isHighBitSet(int param0) {
		return (param0 & Integer.MIN_VALUE) != 0 ? true : false;
	}

	private static int setBit29(int param0) {
		return param0 | 536870912;
	}

	private static int setBit30(int param0) {
		return param0 | 1073741824;
	}

	private static boolean isBit29Set(int param0) {
		return (param0 & 536870912) != 0 ? true : false;
	}

	private static boolean isBit30Set(int param0) {
		return (param0 & 1073741824) != 0 ? true : false;
	}

	private static int getLowNibble(int param0) {
		return param0 & 15;
	}

	/**
	 * -16 keeps all but the low 4 bits, -241 clears bits 4-7 and -256 clears the low byte.
	 */
	private static int withLowNibble(int param0, int param1) {
		return param0 & -16 | param1 & 15;
	}

	private static int getMidNibble(int param0) {
		return (param0 & 240) >>> 4;
	}

	private static int withMidNibble(int param0, int param1) {
		return param0 & -241 | (param1 & 15) << 4;
	}

	private static int getLowByte(int param0) {
		return param0 & 255;
	}

	private static int withLowByte(int param0, int param1) {
		return param0 & -256 | param1 & 255;
	}

	private static int getNibbleAt8(int param0) {
		return param0 >>> 8 & 15;
	}

	private static int getField12(int param0) {
		return param0 >>> 12 & 63;
	}

	private static int getField18(int param0) {
		return param0 >>> 18 & 15;
	}

	private static int getField22(int param0) {
		return param0 >>> 22 & 63;
	}

	/**
	 * Layout: bits 0-7, 8-11, 12-17, 18-21 and 22-27. Nothing is masked, so callers must keep each
	 * value within its field width.
	 */
	private static int packFlags(int param0, int param1, int param2, int param3, int param4) {
		return param0 | param1 << 8 | param2 << 12 | param3 << 18 | param4 << 22;
	}

	private static int getCellType(int param0) {
		return getLowByte(param0);
	}

	private static int withCellType(int param0, int param1) {
		return withLowByte(param0, param1);
	}

	private static int getCellKind(int param0) {
		return param0 & 255;
	}

	private static int getCellLevel(int param0) {
		return param0 >>> 8 & 255;
	}

	/**
	 * The first value goes in the low byte and the second in the next byte, matching getCellKind
	 * and getCellLevel, e.g. (3, 5) gives 1283.
	 */
	private static int packCellPair(int param0, int param1) {
		return param1 << 8 | param0;
	}

	private static void initBoardLayout() {
		alarmRaised = false;
		for (int index = 0; index < 80; index++) {
			playerStats[index] = 0;
		}
		// Half of (width + height - 10), rounded down to a multiple of 6, e.g. 30 + 20 gives 40 /
		// 2 = 20, then 18; playerStats[1] is then 14.
		playerStats[0] = playerStats[1] = (layoutValues[16] + layoutValues[17] - 10) / 2 / 6 * 6;
		playerStats[1] -= 4;
		playerStats[2] = layoutValues[16] / 2;
		playerStats[3] = layoutValues[17] / 2;
		playerStats[4] = 1;
		if (difficulty == 0) {
			playerStats[5] = flags[7];
		} else {
			playerStats[5] = 722160;
		}
		playerStats[7] = layoutValues[1];
		int[] stats = playerStats;
		playerStats[8] = 7;
		stats[9] = 7;
		int[] statsB = playerStats;
		int[] statsC = playerStats;
		playerStats[12] = 100;
		statsC[11] = 100;
		statsB[10] = 100;
		int[] statsD = playerStats;
		playerStats[41] = -1;
		statsD[26] = -1;
		flags[8] = 0;
		int sz;
		for (int row = 0; row < layoutValues[17]; row++) {
			for (int col = 0; col < layoutValues[16]; col++) {
				byte tileChar;
				// 32 marks an empty cell, so cells blanked below for a multi-cell tile are skipped
				// when the scan reaches them.
				if ((tileChar = terrainGrid[row][col]) != 32) {
					int tile = tileData[row][col];
					sz = charClass(tileChar);
					// Bit 7 of the tile is moved to bit 29; the mask -129 clears bit 7 only.
					if ((tile & 128) != 0) {
						tileData[row][col] = tile &-129 | 536870912;
					}
					// Cells covered by a multi-cell tile are blanked and point back to its origin
					if (sz > 1) {
						for (int dy = 0; dy < sz; dy++) {
							for (int dx = 0; dx < sz; dx++) {
								if (dy != 0 || dx != 0) {
									terrainGrid[row + dy][col + dx] = 32;
									tileData[row + dy][col + dx] = packCellPair(col, row);
								}
							}
						}
					}
				}
			}
		}
		// Clears the last field of each of the 16 slot records in flags.
		for (int idx = 0; idx < 16; idx++) {
			flags[25 + 10 * idx] = 0;
		}
	}

	/**
	 * Marks boardCounts[3] cells with 1, where boardCounts[3] is boardCounts[1] minus
	 * boardCounts[11] and boardCounts[13], floored at 0. It then swaps random pairs boardCounts[1]
	 * times, which scatters the 1s without changing how many there are.
	 */
	private static void shuffleTerrain() {
		boardCounts[3] = Math.max(0, boardCounts[1] - (boardCounts[11] + boardCounts[13]));
		for (int idx = 0; idx < boardCounts[1]; idx++) {
			cellFlags[idx] = (byte) (idx < boardCounts[3] ? 1 : 0);
		}
		if (boardCounts[3] > 0) {
			byte temp;
			for (int i = 0; i < boardCounts[1]; i++) {
				int a = randomBelow(boardCounts[1]), b = randomBelow(boardCounts[1]);
				temp = cellFlags[a];
				cellFlags[a] = cellFlags[b];
				cellFlags[b] = temp;
			}
		}
	}

	/**
	 * Coordinates are divided by 6, so each 6x6 block shares one value, e.g. (13, 7) reads
	 * blockC[1][2].
	 */
	private static int getTileType(int x, int y) {
		return blockC[y / 6][x / 6];
	}

	/**
	 * densityMap / 500 minus blockA, floored at 0, e.g. 2600 and 3 give 5 - 3 = 2.
	 */
	private static int getTileDefense(int x, int y) {
		return Math.max(0, densityMap[y / 6][x / 6] / 500 - blockA[y / 6][x / 6]);
	}

}
