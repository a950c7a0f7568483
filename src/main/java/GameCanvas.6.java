import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseScreen implements Drawable, SpriteTables,
Runnable {

	public static int gameState;

	public static int initStep;
	private static BitmapFont normalFont;
	private static BitmapFont altRenderer;
	private static final String[] messages = new String[280];

	private static int selectedIndex;
	private static int cursorIndex;
	private static int[] flags;
	private static int[] enemyY;
	private static int[] pageIds;
	private static int[] layoutValues;
	private static char[] charBuffer;
	private static int currentUnitId;
	private static int[] itemState;
	private static int pendingCount;
	private static String hintText;
	private static int cachedIndex = -1;
	private static int count;
	private static int levelCounter;
	private static int delta;
	private static int[] playerStats;
	private static int[] boardCounts;
	private static byte[][] terrainGrid;
	private static int[][] tileData;
	private static byte[][] blockA;
	private static byte[][] blockD;
	private static short[][] densityMap;
	private static short[][] coverGrid;
	private static int[] cachedOffsets;
	private static short[] rowLengths;
	private static int countX;
	private static int idleTicks;
	private static int scrollOffset;
	private static Image[] iconImages;
	private static Renderer buffer;

	private static boolean dirty;

	public static int difficulty3;

	private static int difficulty;

	private static int infoType;

	private static boolean cheatMode;

	private static int comboCount;

	private static int difficulty2 = 1;

	private static long lastTick;

	private static int clickCount;
	


	/**
	 * Out-of-range coordinates are ignored, so callers may pass neighbours of edge cells. Each
	 * band has three shapes: the last when both axes have same-group neighbours, the middle for
	 * horizontal only, the first otherwise.
	 */
	private static void refreshTileShape(int x, int y) {
		if (x < 0 || x > layoutValues[16] - 1 || y < 0
				|| y > layoutValues[17] - 1)
			return;
		byte tile;
		if (isGroupGamma(tile = terrainGrid[y][x])) {
			boolean vert = (y > 0 && isGroupGamma(terrainGrid[y - 1][x]))
					|| (y < layoutValues[17] - 1 && isGroupGamma(terrainGrid[y + 1][x]));
			boolean horiz = (x > 0 && isGroupGamma(terrainGrid[y][x - 1]))
					|| (x < layoutValues[16] - 1 && isGroupGamma(terrainGrid[y][x + 1]));
			if (tile <= 22)
				tile = (byte) (vert && horiz ? 22 : horiz ? 21 : 20);
			else if (tile <= 25)
				tile = (byte) (vert && horiz ? 25 : horiz ? 24 : 23);
			else if (tile <= 28)
				tile = (byte) (vert && horiz ? 28 : horiz ? 27 : 26);
			else
				tile = (byte) (vert && horiz ? 31 : horiz ? 30 : 29);
		} else if (isGroupAlpha(tile)) {
			boolean vert = (y > 0 && isGroupAlpha(terrainGrid[y - 1][x]))
					|| (y < layoutValues[17] - 1 && isGroupAlpha(terrainGrid[y + 1][x]));
			boolean horiz = (x > 0 && isGroupAlpha(terrainGrid[y][x - 1]))
					|| (x < layoutValues[16] - 1 && isGroupAlpha(terrainGrid[y][x + 1]));
			if (tile <= 16)
				tile = (byte) (vert && horiz ? 16 : horiz ? 15 : 14);
			else
				tile = (byte) (vert && horiz ? 19 : horiz ? 18 : 17);
		}
		terrainGrid[y][x] = tile;
	}

	private static byte resolveTileType(int type, int x, int y) {
		if (type == 1) {
			if (terrainGrid[y][x] == 13)
				return (byte) 23;
			else
				return (byte) 20;
		} else if (type == 2) {
			if (terrainGrid[y][x] == 13)
				return (byte) 17;
			else
				return (byte) 14;
		} else if (type == 3) {
			if (terrainGrid[y][x] == 13)
				return (byte) 29;
			else
				return (byte) 26;

		} else if (type == 7) {
			return (byte) (3 + randomBelow(2));
		} else if (type == 4) {
			if (playerStats[6] >= 10000) {
				int choice;
				if ((choice = randomBelow(16)) == 0)
					return (byte) 53;
				else if (choice == 1)
					return (byte) 52;
			}
			return (byte) 33;
		} else
			return Drawable.tileIds[type];
	}

	/**
	 * Cells for which isDigitKey holds revert to 13 rather than 0, keeping the base that
	 * resolveTileType checks. The four neighbours are reshaped because their connections changed.
	 */
	private static void removeTile(int x, int y) {
		if (isDigitKey(terrainGrid[y][x]))
			terrainGrid[y][x] = (byte) 13;
		else
			terrainGrid[y][x] = 0;
		tileData[y][x] = 0;
		refreshTileShape(x, y - 1);
		refreshTileShape(x, y + 1);
		refreshTileShape(x - 1, y);
		refreshTileShape(x + 1, y);
	}

	private static boolean tryPlaceBuilding(int type, int x, int y) {
		int size = classifyTile(type);
		int slotIndex = 0;

		if (isSlotLocked(type))
			return false;

		if (type == 0) {
			int startX = x;
			int startY = y;
			byte cell;
			// cell 32 is part of a larger structure; its data points to the origin cell
			if ((cell = terrainGrid[y][x]) == 32) {
				x = getCellKind(tileData[startY][startX]);
				y = getCellLevel(tileData[startY][startX]);
				cell = terrainGrid[y][x];
			}
			if (cell == 0 || cell == 13 || isBit29Set(tileData[y][x]))
				return false;
			int span;
			// A 1-cell structure costs 1, a larger one span squared, so span 3 costs 9. With
			// playerStats[7] at zero, demolition is free.
			int cost = (span = charClass(cell)) == 1 ? 1 : span * span;
			if (playerStats[7] == 0)
				cost = 0;
			if (playerStats[7] < cost)
				return false;
			if (span == 1) {
				if (isInGroupRange(cell))
					removeTile(x, y);
				else
					terrainGrid[y][x] = 0;
				tileData[y][x] = 0;
			} else {
				refreshSlot(8);
				for (int dy = 0; dy < span; dy++)
					for (int dx = 0; dx < span; dx++) {
						// Only the cell the player picked becomes 0; the rest of the span×span
						// block becomes 1, even when the pick was a 32 cell rather than the
						// origin.
						terrainGrid[y + dy][x + dx] = (byte) (y + dy == startY
								&& x + dx == startX ? 0 : 1);
						tileData[y + dy][x + dx] = 0;
					}
			}
			playerStats[7] -= cost;
		} else {
			int cost;
			int extra;
			if (type >= 40) {
				slotIndex = type - 40;
				extra = packFlags(
						Drawable.tileIds[getSlotDefense(slotIndex)],
						getSlotRange(slotIndex),
						getSlotCooldown(slotIndex),
						getSlotCost2(slotIndex), getSlotLevel(slotIndex));
				type = 22;
				cost = getSlotAttack(slotIndex);
			} else {
				extra = 0;
				cost = Drawable.costs[type];
			}
			// Every cell is checked before anything is written, so a rejected placement leaves
			// both grids unchanged.
			for (int row = 0; row < size; row++) {
				for (int col = 0; col < size; col++) {
					byte cell;
					if (isControlOrSpace(cell = terrainGrid[y + row][x + col])
							&& isBit29Set(tileData[y + row][x + col]))
						return false;
					if (type == 1 || type == 2 || type == 3 || type == 19) {
						if (cell > 13)
							return false;
						else if (cell == 13)
							cost <<= 1;
					} else if (type == 7
							&& (cell == 2 || cell == 3 || cell == 4))
						return false;
					else if (cell >= 13)
						return false;
					if (cell != 0)
						cost++;
				}
			}
			if (playerStats[7] < cost)
				return false;
			byte newTile;
			if (isSymbolRange(newTile = resolveTileType(type, x, y)))
				extra = setHighBit(extra);
			if (size == 1) {
				// resolveTileType must run before this write: it reads the cell's old value, and a
				// 13 there selects the alternate band (23, 17 or 29).
				terrainGrid[y][x] = newTile;
				tileData[y][x] = extra;
			} else {
				refreshSlot(7);
				for (int row = 0; row < size; row++)
					for (int col = 0; col < size; col++) {
						if (row == 0 && col == 0) {
							terrainGrid[y][x] = newTile;
							tileData[y][x] = extra;
						} else {
							terrainGrid[y + row][x + col] = 32;
							// Cells other than the origin hold 32 plus a packed (x, y) that
							// getCellKind and getCellLevel unpack; demolition, damage and the
							// linked check all follow this back to the origin.
							tileData[y + row][x + col] = packCellPair(x, y);
						}
					}
			}
			if (type == 1 || type == 2 || type == 3) {
				refreshTileShape(x, y - 1);
				refreshTileShape(x, y + 1);
				refreshTileShape(x - 1, y);
				refreshTileShape(x + 1, y);
				refreshTileShape(x, y);
			}
			if (type == 22) {
				if (getSlotSpeed(slotIndex) == 0) {
					removeSlot(slotIndex);
					countX = 0;
				} else
					enemyY[25 + 10 * slotIndex] = layoutValues[0];
			}
			playerStats[7] -= cost;
		}
		// difficulty2 counts actions, including demolitions, and returns to 1 once it reaches
		// steps[comboCount].
		if (difficulty == 2)
			if (difficulty2 == Drawable.steps[comboCount]) {
				difficulty2 = 1;
				infoType = 4;
				dirty = true;
				lastTick = System.currentTimeMillis();
				buffer.advanceSimulation(true);
				// hold for half a second
				while (System.currentTimeMillis() < lastTick + 500);
			} else
				difficulty2++;
		return true;
	}
	/**
	 * Counts the cell itself plus its same-group orthogonal neighbours, so the result is 0 or 1 to
	 * 5.
	 */
	private static int countConnectedNeighbors(int x, int y) {
			if (!isInGroupRange(terrainGrid[y][x]))
				return 0;
			int count = 1;
			if (y - 1 >= 0 && isInGroupRange(terrainGrid[y - 1][x]))
				count++;
			if (y + 1 <= layoutValues[17] - 1
					&& isInGroupRange(terrainGrid[y + 1][x]))
				count++;
			if (x - 1 >= 0 && isInGroupRange(terrainGrid[y][x - 1]))
				count++;
			if (x + 1 <= layoutValues[16] - 1
					&& isInGroupRange(terrainGrid[y][x + 1]))
				count++;
			return count;
		}
		/**
		 * Crowded when the cell has two or more group neighbours, or exactly one neighbour and
		 * some neighbour that is itself crowded in that sense.
		 */
		private static boolean isCrowded(int x, int y) {
			int n;
			boolean crowded;

			if ((n = countConnectedNeighbors(x, y)) < 3) {
				if (n < 2)
					return false;
				crowded = (y - 1 < 0 || countConnectedNeighbors(x, y - 1) < 3)
						&& (y + 1 > layoutValues[17] - 1 || countConnectedNeighbors(
								x, y + 1) < 3)
						&& (x - 1 < 0 || countConnectedNeighbors(x - 1, y) < 3)
						&& (x + 1 > layoutValues[16] - 1 || countConnectedNeighbors(
								x + 1, y) < 3) ? false : true;
			} else
				crowded = true;
			return crowded;
		}

		/**
		 * Checks the ring bordering a size×size square, corners excluded. Only the ring is
		 * bounds-checked, so the square itself must lie inside the grid.
		 */
		private static boolean isAreaCrowded(int x, int y, int size) {
			for (int k = 0; k < size; k++) {
				if (y - 1 >= 0 && isCrowded(x + k, y - 1))
					return true;
				if (y + size <= layoutValues[17] - 1
						&& isCrowded(x + k, y + size))
					return true;
				if (x - 1 >= 0 && isCrowded(x - 1, y + k))
					return true;
				if (x + size <= layoutValues[16] - 1
						&& isCrowded(x + size, y + k))
					return true;
			}
			return false;
		}

		private static boolean touchesSpecialTile(int x, int y, int size) {
			for (int k = 0; k < size; k++) {
				if (y - 1 >= 0 && isSpecialTile(terrainGrid[y - 1][x + k]))
					return true;
				if (y + size <= layoutValues[17] - 1
						&& isSpecialTile(terrainGrid[y + size][x + k]))
					return true;
				if (x - 1 >= 0 && isSpecialTile(terrainGrid[y + k][x - 1]))
					return true;
				if (x + size <= layoutValues[16] - 1
						&& isSpecialTile(terrainGrid[y + k][x + size]))
					return true;
			}
			return false;
		}

		private static boolean isTileLinked(int x, int y) {
			if (x < 0 || y < 0 || x >= layoutValues[16] || y >= layoutValues[17])
				return false;
			int v;
			if (isBit30Set(v = tileData[y][x]))
				return true;
			if (terrainGrid[y][x] == 32
					&& isBit30Set(tileData[getCellLevel(v)][getCellKind(v)]))
				return true;
			return false;
		}

		/**
		 * The span comes from the cell at (x, y), so (x, y) should be the structure's origin.
		 */
		private static boolean touchesLinkedTile(int x, int y) {
			int span = charClass(terrainGrid[y][x]);
			for (int k = 0; k < span; k++) {
				if (y - 1 >= 0 && isTileLinked(x + k, y - 1))
					return true;
				if (y + span <= layoutValues[17] - 1
						&& isTileLinked(x + k, y + span))
					return true;
				if (x - 1 >= 0 && isTileLinked(x - 1, y + k))
					return true;
				if (x + span <= layoutValues[16] - 1
						&& isTileLinked(x + span, y + k))
					return true;
			}
			return false;
		}

		private static void removeStructure(int x, int y) {
			int span = charClass(terrainGrid[y][x]);
			for (int dy = 0; dy < span; dy++)
				for (int dx = 0; dx < span; dx++) {
					if (isInGroupRange(terrainGrid[y + dy][x + dx]))
						removeTile(x + dx, y + dy);
					else
						terrainGrid[y + dy][x + dx] = 1;
					tileData[y + dy][x + dx] = 0;
				}
			// damageArea increments this same counter when it sets bit 29.
			boardCounts[4]--;
		}

		private static void damageArea(int x, int y, int w, int h) {
			for (int dy = 0; dy < h; dy++)
				for (int dx = 0; dx < w; dx++) {
					int tx = x + dx;
					int ty = y + dy;
					if (tx < 0 || ty < 0 || tx >= layoutValues[16]
							|| ty >= layoutValues[17])
						continue;
					byte cell = terrainGrid[ty][tx];
					int info = tileData[ty][tx];
					if (cell == 2 || cell == 3) {
						terrainGrid[ty][tx] = 1;
						tileData[ty][tx] = 0;
					} else if (isInGroupRange(cell))
						removeTile(tx, ty);
					else {
						if (cell == 32) {
							tx = getCellKind(info);
							ty = getCellLevel(info);
							cell = terrainGrid[ty][tx];
							info = tileData[ty][tx];
						}
						// Several cells of one structure can fall inside the area; skipping
						// origins that already have bit 29 counts each structure once in
						// boardCounts[4].
						if (isBit29Set(info))
							continue;
						if (isControlOrSpace(cell)) {
							tileData[ty][tx] = setBit29(tileData[ty][tx]);
							boardCounts[4]++;
						}
					}
				}
		}

		private static int randomDelay(int n) {
			// For example, n = 3 gives 12 plus randomBelow(2).
			return 6 + (n << 1) + randomBelow(2);
		}

		
	private static void updateTurn(int turn) {
		if (turn > 0) {
			if (cachedIndex == turn)
				return;
			// The first hint resets the scroll. Later hints are appended only while the text is
			// under 100 characters, yet cachedIndex still moves on.
			if (hintText == null) {
				hintText = messages[itemState[turn]];
				levelCounter = 160;
				delta = 2;
			} else if (hintText.length() < 100) {
				hintText = new StringBuffer().append(hintText).append(" -- ")
						.append(messages[itemState[turn]]).toString();
				delta = 1;
			}
			cachedIndex = turn;
			count = buffer.font.stringWidth(hintText);
			return;
		}
			boardCounts[25] = 0;
			// flags[6] must be nonzero. For example, 150 and flags[6] = 2 give 7500, capped to
			// 200.
			boardCounts[24] = Math.min(200, layoutValues[2]*100/flags[6]);
			if (boardCounts[24] >= 60) {
				flags[5] = Math.min(76249, flags[5]+boardCounts[24]);
				// Threshold grows with the level: flags[6] = 1 needs 300, flags[6] = 2 needs 650.
				// boardCounts[25] stays 0 unless the level rises this turn.
				int threshold = 25*flags[6]*(flags[6]+11);
				if (flags[5] >= threshold) 
					boardCounts[25] = ++flags[6];
			}
			int hot=0;
			for (int row = boardCounts[29]-1; row >= 0; row--) 
				for (int col = boardCounts[28]-1; col >= 0; col--) 
					if (terrainScore(col, row) >= 6) 
						hot++;
			// Clamped to 0..100 and layoutValues[13] must be nonzero. For example, 50 × 10 (no
			// bit-29 structures) × (10 − 4 hot cells) / 200 = 15.
			boardCounts[27] = Math.max(0, Math.min(100, playerStats[6]*(boardCounts[4]>0 ? 8 : 10)*Math.max(1, 10-hot)/layoutValues[13]));
			if (cheatMode) {
				boardCounts[27] = 100;
				layoutValues[12] = 100;
			}
			// A new slot needs fewer than 16 occupied, both percentage rolls to pass, and no slot
			// already holding layoutValues[3]. Otherwise boardCounts[26] is -1.
			if ((boardCounts[26] = countOccupiedSlots()) < 16 && (randomBelow(100) < layoutValues[12]) && (randomBelow(100) < boardCounts[27]) && !containsSlotHealth(layoutValues[3])) {
				// Each slot is a 10-int record starting at 16 + 10 × slot. The last two copied
				// values are overwritten on the next two lines.
				System.arraycopy(layoutValues, 3, enemyY, 16+10*boardCounts[26], 10);
				enemyY[24+10*boardCounts[26]] = layoutValues[0];
				enemyY[25+10*boardCounts[26]] = 0;
				pageIds[boardCounts[26]] = currentUnitId;
			} else
				boardCounts[26] = -1;
			flags[7] = playerStats[5];
			flags[8] = layoutValues[0];
			writeIntBytes(0, 0);
			cachedOffsets = null;
			// Loads indices 21 and 22 only while index 21 is still null.
			if (iconImages[21] == null) 
				try {
					for (int idx = 21; idx < 23; idx++) 
						if (difficulty3 == 2 && (idx == 0 || idx == 1 || idx == 2 || idx == 7 || idx == 8 || idx == 9))
							iconImages[idx] = Image.createImage(new StringBuffer().append("/").append(idx).append("_ru.png").toString());	
						else 
							iconImages[idx] = Image.createImage(new StringBuffer().append("/").append(idx).append(".png").toString());	
				} catch (IOException ex) {}
			gameState = 12;
			handleCommand(222);
		}
		
}
