import java.util.Random;

public final class GameCanvas extends BaseScreen implements Drawable, SpriteTables, Runnable {

    private static BitmapFont smallFont;
    private static BitmapFont normalFont;
    private static String statusText;
    private static Random random;
    private static int cursorIndex;
    public static int gameState = 0;
    private static int[] flags;
    private static int[] enemyY;
    private static int[] bonusValues;
    private static int[] pageIds;
    private static int[] layoutValues;
    private static int pendingCount;
    private static String hintText;
    private static int cachedIndex = -1;
    private static int delta = 0;
    /**
     * Index 5 is the clock. Indexes 26 to 32 hold the line event, 33 to 37 the roaming event, and
     * 38 to 41 the wandering event. A value of -1 at 26 or 41 means that event is idle.
     */
    private static int[] playerStats;
    /**
     * Index 0 is the row being scanned. Most other counts come in pairs: the committed value, then
     * the pending value one index above it.
     */
    private static int[] boardCounts;
    private static byte[][] terrainGrid;
    private static int[][] tileData;
    private static byte[][] overlay1;
    private static byte[][] overlay1Next;
    private static byte[][] overlay2;
    private static byte[][] overlay2Next;
    private static byte[][] overlay3;
    private static byte[][] overlay3Next;
    private static short[][] weightOverlay;
    private static short[][] weightOverlayNext;
    private static byte[][] overlay4;
    private static byte[][] overlay4Next;
    private static int tileCount;
    private static short[] rowLengths;
    private static short[] pendingRowLengths;
    private static byte[] supplyFlags;
    private static int viewX;
    private static int viewY;
    private static int cameraX = 0;
    private static int cameraY = 0;
    private static int cursorX;
    private static int cursorY;
    private static int selectedIndex = -1;
    private static int scrollOffset = 0;
    private static long lastSaveTime = 0L;
    private static int animFrame = 0;
    private static int animFrame2 = 0;
    private static boolean forceRoamEvent;
    private static boolean forceWanderEvent;
    private static boolean forcePathEvent;
    private static long startTime = System.currentTimeMillis();
    private static int difficulty;
    public static boolean alarmRaised = false;
    private static int clickCount = 0;

    /**
     * Processes one map row per call and commits the whole pass after the last row. Forced events
     * still run when not running, but growth, clock and upkeep only run when running is true.
     */
    private static void simulateStep(boolean running) {
        int focusX = -1;
        int focusY = -1;
        // The clock before advancing is kept so month and year changes can be detected below and
        // by the event triggers.
        int previousTime = playerStats[5];
        if (running) {
            // Each call handles one row, so a full pass advances the clock by about 120. Example:
            // 40 rows gives 3 per row. With more than 120 rows the step is 0 and the clock stops.
            playerStats[5] += 120 / layoutValues[17];
            if (monthOf(previousTime) != monthOf(playerStats[5])) {
                int defenseCount = 0;
                int terrainCount = 0;

                for (int row = 0; row < layoutValues[17]; row += 6) {
                    for (int col = 0; col < layoutValues[16]; col += 6) {
                        if (terrainScore(col, row) >= 8) {
                            ++terrainCount;
                        }

                        if (getTileDefense(col, row) >= 8) {
                            ++defenseCount;
                        }
                    }
                }

                if (difficulty != 2) {
                    int entryWidth;
                    // Entries are scanned until index 33 or the first zero width. Difficulty 0
                    // also checks entry 0, difficulty 1 starts at entry 1, and difficulty 2 checks
                    // none.
                    for (int entry = difficulty == 0 ? 0 : 1; entry < 33 && (entryWidth = getEntryWidth(entry)) != 0; ++entry) {
                        if (entryWidth == monthOf(playerStats[5])) {
                            int value;
                            switch (getEntryHeight(entry)) {
                                case 0:
                                    value = playerStats[7];
                                    break;
                                case 1:
                                    value = playerStats[6];
                                    break;
                                case 2:
                                    value = boardCounts[4];
                                    break;
                                case 3:
                                    value = terrainCount;
                                    break;
                                case 4:
                                    value = defenseCount;
                                    break;
                                case 6:
                                    value = playerStats[13];
                                    break;
                                case 7:
                                    value = playerStats[23] + 5;
                                    break;
                                case 8:
                                    value = playerStats[24] + 5;
                                    break;
                                case 9:
                                    value = playerStats[25] + 5;
                                    break;
                                case 10:
                                    value = playerStats[9];
                                    break;
                                case 11:
                                    value = boardCounts[11] + boardCounts[13];
                                    break;
                                case 12:
                                    value = boardCounts[3];
                                    break;
                                case 13:
                                    value = boardCounts[14] + boardCounts[16];
                                    break;
                                case 14:
                                    value = Math.max(0, playerStats[6] - (boardCounts[14] + boardCounts[16]));
                                    break;
                                case 15:
                                    value = rowLengths[37];
                                    break;
                                case 16:
                                    value = rowLengths[38];
                                    break;
                                case 17:
                                    value = rowLengths[36];
                                    break;
                                case 18:
                                    value = boardCounts[17] + boardCounts[19];
                                    break;
                                case 19:
                                    value = Math.max(0, playerStats[6] - (boardCounts[17] + boardCounts[19]));
                                    break;
                                case 20:
                                    value = (boardCounts[5] + boardCounts[7] + boardCounts[9]) / Math.max(1, rowLengths[33] + rowLengths[34] + rowLengths[35]);
                                    break;
                                default:
                                    // Condition codes 5 and above 20 have no value, so the entry
                                    // is skipped without being compared.
                                    continue;
                            }

                            // Only the first matching entry fires per month change. If updateTurn
                            // switches gameState to 12, the step returns at once, so the current
                            // row is neither finished nor advanced.
                            if (compareWithOp(value, getEntryCount(entry), getEntryDelay(entry))) {
                                updateTurn(entry);
                                if (gameState == 12) {
                                    return;
                                }
                                break;
                            }
                        }
                    }
                }
            }

            if (yearOf(previousTime) != yearOf(playerStats[5])) {
                // Clamped to 1..12. Example: flags[6]=30 with layoutValues[2]=100 gives 300/100 =
                // 3.
                int factor = Math.max(1, Math.min(12, flags[6] * 10 / layoutValues[2]));

                for (int row = 0; row < layoutValues[17]; ++row) {
                    for (int col = 0; col < layoutValues[16]; ++col) {
                        if (isDigitRange(terrainGrid[row][col])) {
                            int tile;
                            int low = getLowNibble(tile = tileData[row][col]);
                            int mid = getMidNibble(tile);
                            if (low > 0) {
                                // Example: low=2, mid=1, playerStats[8]=7 and factor=3 give
                                // 160*3*7*3/1000 = 10.
                                playerStats[7] += 160 * (low + mid) * playerStats[8] * factor / 1000;
                            }
                        }
                    }
                }

                // This runs after the income loop so that income uses the previous playerStats[8],
                // and the new value takes effect next year.
                playerStats[8] = playerStats[9];
                // Example: boardCounts[5]=10 gives 201*10/100 = 20. Integer division drops
                // fractions per term.
                int baseUpkeep = 201 * boardCounts[5] / 100;
                int majorUpkeep = 2010 * boardCounts[9] / 100;
                int mediumUpkeep = 402 * boardCounts[7] / 100;
                int firstLevelUpkeep = (100 * rowLengths[39] + 250 * rowLengths[41] + 300 * rowLengths[43]) * playerStats[10] / 100;
                int secondLevelUpkeep = (100 * rowLengths[40] + 250 * rowLengths[42] + 300 * rowLengths[43]) * playerStats[11] / 100;
                int populationUpkeep = playerStats[14] / 800 + playerStats[15] / 150 + playerStats[16] / 300;
                int extraPopulationUpkeep = playerStats[14] / 1000 + playerStats[15] / 600 + playerStats[16] / 200;
                playerStats[7] += boardCounts[20] - boardCounts[22] - baseUpkeep - majorUpkeep - mediumUpkeep - firstLevelUpkeep - secondLevelUpkeep - populationUpkeep - extraPopulationUpkeep;
                // Upkeep can exceed income, so the total is floored at zero rather than going
                // negative.
                playerStats[7] = Math.max(0, playerStats[7]);
                playerStats[13] += rowLengths[53];
            }
        }

        // At the start of each pass, the pending totals and next-overlay buffers are cleared. They
        // fill while rows are scanned and are published only after the last row, so readers never
        // see a half-counted pass.
        if (boardCounts[0] == 0) {
            for (int type = 59; type >= 0; --type) {
                pendingRowLengths[type] = 0;
            }

            playerStats[17] = playerStats[18] = playerStats[19] = 0;
            boardCounts[2] = boardCounts[6] = boardCounts[8] = 0;
            boardCounts[10] = boardCounts[12] = boardCounts[15] = 0;
            boardCounts[18] = boardCounts[21] = boardCounts[23] = 0;

            for (int row = boardCounts[29] - 1; row >= 0; --row) {
                for (int col = boardCounts[28] - 1; col >= 0; --col) {
                    overlay1Next[row][col] = overlay2Next[row][col] = overlay3Next[row][col] = overlay4Next[row][col] = 0;
                    weightOverlayNext[row][col] = 0;
                }
            }
        }

        int areaLevel = 0;

        for (int col = 0; col < layoutValues[16]; ++col) {
            byte type;
            boolean flagged;
            if (isSymbolRange(type = terrainGrid[boardCounts[0]][col])) {
                if (running) {
                    // boardCounts[2] counts symbol-range tiles seen this pass and indexes
                    // supplyFlags, so a tile's flag depends on its scan order. Entries past last
                    // pass's count boardCounts[1] are not read.
                    if (boardCounts[2] < boardCounts[1] && supplyFlags[boardCounts[2]] != 0) {
                        tileData[boardCounts[0]][col] = setHighBit(tileData[boardCounts[0]][col]);
                    } else if (boardCounts[1] != 0 && boardCounts[11] + boardCounts[13] > 0) {
                        tileData[boardCounts[0]][col] = clearHighBit(tileData[boardCounts[0]][col]);
                    }
                }

                // Tiles with the high bit set are left out of the per-type row lengths and skip
                // the growth logic in cases 33 to 43.
                if (!(flagged = isHighBitSet(tileData[boardCounts[0]][col]))) {
                    ++pendingRowLengths[type];
                }

                ++boardCounts[2];
            } else {
                flagged = false;
                ++pendingRowLengths[type];
            }

            // areaLevel is refreshed only on columns that are multiples of 6, so each 6-column
            // block shares the value of its first column.
            if (col % 6 == 0) {
                areaLevel = resourceLevel(col, boardCounts[0]);
            }

            switch (type) {
                case 2:
                case 3:
                case 4:
                    applyPressure(col, boardCounts[0], Drawable.buildingPressure[1]);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    addPollution(col, boardCounts[0], 1);
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                    {
                        int density;
                        if (isGroupBeta(type)) {
                            density = Math.min(2, neighborDensityLevel(col, boardCounts[0]));
                            applyPressure(col, boardCounts[0], Drawable.betaPressure[density]);
                            ++boardCounts[6];
                        } else {
                            density = Math.max(0, neighborDensityLevel(col, boardCounts[0]) - 1);
                            applyPressure(col, boardCounts[0], Drawable.densityPressure[density]);
                            ++boardCounts[10];
                            // Density 1 adds 30 and density 2 adds 50; density 0 adds nothing.
                            boardCounts[21] += density == 1 ? 30 : (density == 2 ? 50 : 0);
                        }

                        tileData[boardCounts[0]][col] = withCellType(tileData[boardCounts[0]][col], density);
                    }
                    // falls through to the handling shared with types 14 to 19
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    if (isGroupAlpha(type)) {
                        ++boardCounts[8];
                    }

                    if (running && playerStats[12] < 100 && boardCounts[5] + boardCounts[9] + boardCounts[7] > 0 && randomBelow(boardCounts[5] + boardCounts[9] + boardCounts[7]) < 3 * (100 - playerStats[12]) && !isBit29Set(tileData[boardCounts[0]][col]) && randomBelow(10) == 1) {
                        removeTile(col, boardCounts[0]);
                        // The removal changes the cell, so type is re-read and the checks below
                        // see the new tile.
                        type = terrainGrid[boardCounts[0]][col];
                    }
                    break;
                case 33:
                    {
                        int tileLevel = getLowNibble(tileData[boardCounts[0]][col]);
                        if (running) {
                            if (!flagged && boardCounts[14] + boardCounts[16] >= playerStats[6]) {
                                if (tileLevel == 0) {
                                    ++tileLevel;
                                } else if (tileLevel == 1) {
                                    // Growth chance in percent. Example: playerStats[8]=7 with
                                    // zero terrain, defense and layout difference gives 7*100/7 =
                                    // 100. A terrain score of 7 gives 700/14 = 50.
                                    if (rowLengths[34] != 0 && rowLengths[35] != 0 && isAreaCrowded(col, boardCounts[0], charClass(33)) && randomBelow(100) < Math.max(0, 14 - playerStats[8]) * 100 / Math.max(1, 7 + terrainScore(col, boardCounts[0]) + getTileDefense(col, boardCounts[0]) + (layoutValues[2] - flags[6]))) {
                                        ++tileLevel;
                                    }
                                } else if (rowLengths[33] == 0 || randomBelow(100) >= (rowLengths[35] << 1) * 100 / rowLengths[33] || randomBelow(100) >= (rowLengths[34] << 1) * 100 / rowLengths[33] || playerStats[6] >= 30000 && rowLengths[37] == 0 || !isAreaCrowded(col, boardCounts[0], charClass(33))) {
                                    if (randomBelow(2) == 0) {
                                        --tileLevel;
                                    }
                                } else if (randomBelow(100) < Math.max(0, 14 - playerStats[8]) * 100 / Math.max(1, 7 + terrainScore(col, boardCounts[0]) + getTileDefense(col, boardCounts[0]) + (layoutValues[2] - flags[6]))) {
                                    ++tileLevel;
                                }
                            } else {
                                --tileLevel;
                            }

                            // Tile levels are kept in 0..5 to index Drawable.levelPopulation and
                            // to fit the low nibble.
                            if (tileLevel < 0) {
                                tileLevel = 0;
                            }

                            if (tileLevel > 5) {
                                tileLevel = 5;
                            }

                            tileData[boardCounts[0]][col] = withLowNibble(tileData[boardCounts[0]][col], tileLevel);
                            tileData[boardCounts[0]][col] = withMidNibble(tileData[boardCounts[0]][col], areaLevel);
                            playerStats[17] += Drawable.levelPopulation[tileLevel];
                            addWeight(col, boardCounts[0], Drawable.levelPopulation[tileLevel]);
                        }
                        break;
                    }
                case 34:
                    {
                        int tileLevel = getLowNibble(tileData[boardCounts[0]][col]);
                        if (running) {
                            if (!flagged && boardCounts[14] + boardCounts[16] >= playerStats[6]) {
                                if (rowLengths[35] == 0 || playerStats[14] - (playerStats[16] + playerStats[15]) < 0) {
                                    if (randomBelow(2) == 0) {
                                        --tileLevel;
                                    }
                                } else if (tileLevel == 0) {
                                    ++tileLevel;
                                } else if (isAreaCrowded(col, boardCounts[0], charClass(34))) {
                                    ++tileLevel;
                                } else if (randomBelow(2) == 0) {
                                    --tileLevel;
                                }
                            } else {
                                --tileLevel;
                            }

                            if (tileLevel < 0) {
                                tileLevel = 0;
                            }

                            if (tileLevel > 5) {
                                tileLevel = 5;
                            }

                            tileData[boardCounts[0]][col] = withLowNibble(tileData[boardCounts[0]][col], tileLevel);
                            tileData[boardCounts[0]][col] = withMidNibble(tileData[boardCounts[0]][col], areaLevel);
                            playerStats[18] += Drawable.levelPopulation[tileLevel];
                            addWeight(col, boardCounts[0], Drawable.levelPopulation[tileLevel]);
                        }
                        break;
                    }
                case 35:
                    {
                        int tileLevel = getLowNibble(tileData[boardCounts[0]][col]);
                        if (running) {
                            if (!flagged && boardCounts[14] + boardCounts[16] >= playerStats[6]) {
                                if (rowLengths[34] == 0 || playerStats[14] - (playerStats[16] + playerStats[15]) < 0) {
                                    if (randomBelow(2) == 0) {
                                        --tileLevel;
                                    }
                                } else if (tileLevel == 0) {
                                    ++tileLevel;
                                } else if (isAreaCrowded(col, boardCounts[0], charClass(35))) {
                                    ++tileLevel;
                                } else if (randomBelow(2) == 0) {
                                    --tileLevel;
                                }
                            } else {
                                --tileLevel;
                            }

                            if (tileLevel < 0) {
                                tileLevel = 0;
                            }

                            // This type is capped at 4, and its mid nibble at 1, to match the
                            // level tables indexed below.
                            if (tileLevel > 4) {
                                tileLevel = 4;
                            }

                            tileData[boardCounts[0]][col] = withLowNibble(tileData[boardCounts[0]][col], tileLevel);
                            tileData[boardCounts[0]][col] = withMidNibble(tileData[boardCounts[0]][col], Math.min(1, areaLevel));
                            playerStats[19] += Drawable.levelPopulation[tileLevel];
                            applyPressure(col, boardCounts[0], Drawable.levelPressure[Math.min(1, areaLevel)][tileLevel]);
                            addWeight(col, boardCounts[0], Drawable.levelPopulation[tileLevel]);
                        }
                        break;
                    }
                case 36:
                    applyPressure(col, boardCounts[0], Drawable.buildingPressure[0]);
                    addPollution(col, boardCounts[0], 6);
                    break;
                case 37:
                    boardCounts[21] += 100;
                    break;
                case 38:
                    boardCounts[21] += 200;
                    addPollution(col, boardCounts[0], 6);
                    break;
                case 39:
                case 41:
                    if (!flagged) {
                        applyInfluence(col, boardCounts[0], Drawable.influenceLevels[type == 39 ? 3 : 5]);
                    }
                    break;
                case 40:
                case 42:
                    if (!flagged) {
                        applyInfluenceB(col, boardCounts[0], Drawable.influenceLevels[type == 40 ? 3 : 5]);
                    }
                    break;
                case 43:
                    if (!flagged) {
                        applyInfluence(col, boardCounts[0], Drawable.influenceLevels[4]);
                        applyInfluenceB(col, boardCounts[0], Drawable.influenceLevels[4]);
                    }
                    break;
                case 44:
                    // An adjacent special tile earns 150000 and stops here. Otherwise this falls
                    // into case 45 for 50000.
                    if (touchesSpecialTile(col, boardCounts[0], charClass(44))) {
                        boardCounts[15] += 150000;
                        break;
                    }
                    // falls through
                case 45:
                    boardCounts[15] += 50000;
                    break;
                case 46:
                    if (playerStats[6] > 0) {
                        boardCounts[12] += 10;
                    }

                    boardCounts[18] += 50000;
                    applyPressure(col, boardCounts[0], Drawable.buildingPressure[3]);
                    break;
                case 47:
                    boardCounts[18] += 150000;
                    applyPressure(col, boardCounts[0], Drawable.buildingPressure[4]);
                    break;
                case 48:
                    applyPressure(col, boardCounts[0], Drawable.buildingPressure[5]);
                    break;
                case 49:
                    applyPressure(col, boardCounts[0], Drawable.buildingPressure[6]);
                    break;
                case 50:
                    boardCounts[12] += 50;
                    applyPressure(col, boardCounts[0], Drawable.buildingPressure[2]);
                    break;
                case 51:
                    boardCounts[12] += 100;
                    break;
                case 54:
                    addPollution(col, boardCounts[0], 6);

                    // each such tile carries two effects, each a kind and an amount
                    for (int effect = 0; effect < 2; ++effect) {
                        int tile = tileData[boardCounts[0]][col];
                        int kind = effect == 0 ? getFirstEffectType(tile) : getSecondEffectType(tile);
                        int amount = effect == 0 ? getFirstEffectAmount(tile) : getSecondEffectAmount(tile);
                        switch (kind) {
                            case 1:
                                // Effect amounts above the table size are clamped to its last
                                // entry.
                                applyInfluence(col, boardCounts[0], Drawable.influenceLevels[Math.min(amount, Drawable.influenceLevels.length - 1)]);
                                break;
                            case 2:
                                applyInfluenceB(col, boardCounts[0], Drawable.influenceLevels[Math.min(amount, Drawable.influenceLevels.length - 1)]);
                                break;
                            case 3:
                                rowLengths[53] += amount;
                                break;
                            case 4:
                                applyPressure(col, boardCounts[0], Drawable.buildingPressure[Math.min(amount, Drawable.buildingPressure.length - 1)]);
                                break;
                            case 5:
                                boardCounts[12] += amount;
                                break;
                            case 6:
                                boardCounts[15] += amount * 10000;
                                break;
                            case 7:
                                boardCounts[21] += amount * 100;
                                break;
                            case 8:
                                boardCounts[18] += amount * 10000;
                                break;
                            case 9:
                                boardCounts[23] += amount * 100;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }

            // When not running, the row is still tallied, but outbreaks are neither started nor
            // spread.
            if (!running) {
                continue;
            }

            int total = rowLengths[33] + rowLengths[34] + rowLengths[35];
            // A new outbreak starts only when none is active, with a 1 in 16*total chance per
            // eligible cell.
            if (flags[4] == 0 && total > 0 && isDigitRange(type) && boardCounts[4] == 0 && !flagged && randomBelow(16 * total) == 0 && getCellKind(col, boardCounts[0]) < 5) {
                tileData[boardCounts[0]][col] = setBit29(tileData[boardCounts[0]][col]);
                ++boardCounts[4];
                focusX = col;
                focusY = boardCounts[0];
            } else if (boardCounts[4] != 0 && isControlOrSpace(type)) {
                if (isBit29Set(tileData[boardCounts[0]][col])) {
                    tileData[boardCounts[0]][col] = setBit30(tileData[boardCounts[0]][col]);
                    // Removal chance grows with cell kind. Example: kind 5 gives 45 percent.
                    if (randomBelow(100) < getCellKind(col, boardCounts[0]) * 3 + 30) {
                        removeStructure(col, boardCounts[0]);
                    }
                } else if (flags[4] == 0 && touchesLinkedTile(col, boardCounts[0]) && randomBelow(2) == 0) {
                    tileData[boardCounts[0]][col] = setBit29(tileData[boardCounts[0]][col]);
                    ++boardCounts[4];
                }
            }
        }

        // event moving along a straight line between two random points
        if (running && boardCounts[0] % 2 == 0 || forcePathEvent && playerStats[33] == 0 && playerStats[41] == -1) {
            if (playerStats[26] != -1) {
                int dx = playerStats[29] - playerStats[27];
                int dy = playerStats[30] - playerStats[28];
                if (Math.abs(dx) > Math.abs(dy)) {
                    playerStats[31] += dx > 0 ? 1 : -1;
                    // Steps one cell along the longer axis and interpolates the other with
                    // truncating division. Example: from (2,3) to (10,7), dx=8 and dy=4, so at x=6
                    // the y is 3 + 4*4/8 = 5.
                    playerStats[32] = playerStats[28] + dy * (playerStats[31] - playerStats[27]) / dx;
                    if (playerStats[31] == playerStats[29]) {
                        // The event ends as soon as the end point is reached, so the damage call
                        // below is skipped for that final cell.
                        playerStats[26] = -1;
                    }
                } else {
                    playerStats[32] += dy > 0 ? 1 : -1;
                    playerStats[31] = playerStats[27] + dx * (playerStats[32] - playerStats[28]) / dy;
                    if (playerStats[32] == playerStats[30]) {
                        playerStats[26] = -1;
                    }
                }

                if (playerStats[26] != -1) {
                    // While active, playerStats[26] cycles 1, 2, 0 and never returns to -1,
                    // because -1 marks the line event as idle.
                    if (++playerStats[26] >= 3) {
                        playerStats[26] = 0;
                    }

                    damageArea(playerStats[31], playerStats[32], 3, 3);
                }
            } else if (flags[4] == 0 && monthOf(playerStats[5]) == 9 && monthOf(previousTime) != monthOf(playerStats[5]) && randomBelow(32) == 0 || forcePathEvent) {
                // The bounds keep the 3x3 damage area inside the map.
                playerStats[31] = playerStats[27] = randomBelow(layoutValues[16] - 3);
                playerStats[32] = playerStats[28] = randomBelow(layoutValues[17] - 3);
                playerStats[29] = randomBelow(layoutValues[16] - 3);
                playerStats[30] = randomBelow(layoutValues[17] - 3);
                // Requiring distinct start and end points also guards the divisions above: if |dx|
                // > |dy| then dx is nonzero, otherwise dy is nonzero. If the points coincide, no
                // event starts and forcePathEvent stays set, so a forced event retries on a later
                // step.
                if (playerStats[27] != playerStats[29] || playerStats[28] != playerStats[30]) {
                    if (flags[2] == 0) {
                        Audio.play(50);
                    }
                    playerStats[26] = 1;
                    forcePathEvent = false;
                    focusX = playerStats[31];
                    focusY = playerStats[32];
                    damageArea(playerStats[31], playerStats[32], 3, 3);
                }
            }
        }

        // 2x2 event roaming the map in one of four directions
        if ((running && boardCounts[0] % 2 == 0 || forceRoamEvent)
                && playerStats[26] == -1 && playerStats[41] == -1) {
            // playerStats[33] counts the remaining steps of the roaming event. When it reaches
            // zero, the time is saved in playerStats[34] so that the next event waits more than
            // 360 ticks.
            if (playerStats[33] > 0) {
                if (--playerStats[33] == 0) {
                    playerStats[34] = playerStats[5];
                } else {
                    int turn = 0;
                    // In the four moving states, a turn is forced after 10 steps in one direction.
                    if (playerStats[37] <= 3 && ++playerStats[34] >= 10) {
                        turn = 1;
                    }

                    // States 0 to 3 move up, down, left and right. The bounds keep the 2x2 area on
                    // the map, and reaching an edge forces a turn.
                    switch (playerStats[37]) {
                        case 0:
                            if (playerStats[36] > 0) {
                                --playerStats[36];
                            } else {
                                turn = 1;
                            }
                            break;
                        case 1:
                            // Instead of turning, a downward event with room pauses in state 4 for
                            // up to four steps. On the third step it hits the cell four rows
                            // ahead.
                            if (turn != 0 && playerStats[36] + 4 <= layoutValues[17] - 1) {
                                playerStats[37] = 4;
                                playerStats[34] = 0;
                                turn = 0;
                                break;
                            }

                            if (playerStats[36] < layoutValues[17] - 2 - 1) {
                                ++playerStats[36];
                            } else {
                                turn = 1;
                            }
                            break;
                        case 2:
                            if (playerStats[35] > 0) {
                                --playerStats[35];
                            } else {
                                turn = 1;
                            }
                            break;
                        case 3:
                            if (turn != 0 && playerStats[35] + 4 <= layoutValues[16] - 1) {
                                playerStats[37] = 5;
                                playerStats[34] = 0;
                                turn = 0;
                                break;
                            }

                            if (playerStats[35] < layoutValues[16] - 2 - 1) {
                                ++playerStats[35];
                            } else {
                                turn = 1;
                            }
                            break;
                        case 4:
                        case 5:
                            if (++playerStats[34] >= 4) {
                                playerStats[37] = playerStats[37] == 4 ? 1 : 3;
                                turn = 1;
                                break;
                            }

                            if (playerStats[34] == 3) {
                                damageArea(playerStats[35] + (playerStats[37] == 5 ? 4 : 0), playerStats[36] + (playerStats[37] == 4 ? 4 : 0), 1, 1);
                            }
                            break;
                        // States 6 to 13 fold into a base direction without moving this step.
                        case 6:
                        case 8:
                            playerStats[37] = 2;
                            break;
                        case 7:
                        case 9:
                            playerStats[37] = 3;
                            break;
                        case 10:
                        case 12:
                            playerStats[37] = 0;
                            break;
                        case 11:
                        case 13:
                            playerStats[37] = 1;
                            break;
                        default:
                            break;
                    }

                    if (turn != 0) {
                        playerStats[37] = nextDirection(playerStats[37]);
                        playerStats[34] = 0;
                    }

                    // The 2x2 area is damaged every step, including steps where it did not move.
                    damageArea(playerStats[35], playerStats[36], 2, 2);
                }
            } else if (flags[4] == 0 && randomBelow(2) == 0 && playerStats[5] - playerStats[34] > 360 || forceRoamEvent) {
                int found = 0;
                if (!forceRoamEvent) {
                    // Counts cells with a terrain score of at least 8, stopping at 10. Fewer than
                    // 10 prevents a natural start.
                    search:
                    for (int row = boardCounts[29] - 1; row >= 0; --row) {
                        for (int col = boardCounts[28] - 1; col >= 0; --col) {
                            if (terrainScore(col, row) >= 8 && ++found >= 10) {
                                break search;
                            }
                        }
                    }
                } else {
                    found = 10;
                }

                // Once alarmRaised is set, found is pinned below 10, so no new roaming event
                // starts here, forced or not, until something else clears the flag.
                if (alarmRaised) {
                    found = 9;
                }

                if (found >= 10) {
                    if (flags[2] == 0) {
                        Audio.play(50);
                    }

                    playerStats[33] = 40;
                    playerStats[34] = 0;
                    forceRoamEvent = false;
                    // The bounds keep the 2x2 area inside the map.
                    focusX = playerStats[35] = randomBelow(layoutValues[16] - 2);
                    focusY = playerStats[36] = randomBelow(layoutValues[17] - 2);
                    playerStats[37] = randomBelow(4);
                    damageArea(playerStats[35], playerStats[36], 2, 2);
                    alarmRaised = true;
                }
            }
        }

        // single-cell event wandering randomly for a limited number of steps
        if ((running && boardCounts[0] % 2 == 0 || forceWanderEvent)
                && playerStats[26] == -1 && playerStats[33] == 0) {
            if (playerStats[41] != -1) {
                int turn = 0;
                // playerStats[38] counts steps. The event ends after 64 steps, and every eighth
                // step switches to state 4, a stationary pause.
                ++playerStats[38];
                if (playerStats[41] != 4) {
                    if (playerStats[38] >= 64) {
                        playerStats[41] = -1;
                    } else if (playerStats[38] % 8 == 0) {
                        playerStats[41] = 4;
                    }
                }

                if (playerStats[41] == 0) {
                    if (playerStats[40] > 0) {
                        --playerStats[40];
                    } else {
                        turn = 1;
                    }
                } else if (playerStats[41] == 1) {
                    if (playerStats[40] < layoutValues[17] - 1 - 1) {
                        ++playerStats[40];
                    } else {
                        turn = 1;
                    }
                } else if (playerStats[41] == 2) {
                    if (playerStats[39] > 0) {
                        --playerStats[39];
                    } else {
                        turn = 1;
                    }
                } else if (playerStats[41] == 3) {
                    if (playerStats[39] < layoutValues[16] - 1 - 1) {
                        ++playerStats[39];
                    } else {
                        turn = 1;
                    }
                } else if (playerStats[41] == 4) {
                    // A pause lasts about three calls: it starts at count 8k, damages the cell at
                    // 8k+1, and at 8k+2 steps back to 8k and picks a new direction. The 64 limit
                    // is also skipped while paused, so pauses never use up the step budget.
                    if (playerStats[38] % 8 == 1) {
                        damageArea(playerStats[39], playerStats[40], 1, 1);
                    } else if (playerStats[38] % 8 >= 2) {
                        playerStats[38] -= 2;
                        turn = 1;
                    }
                }

                if (turn != 0) {
                    playerStats[41] = randomBelow(4);
                }
            } else if (flags[4] == 0 && monthOf(playerStats[5]) == 6 && monthOf(previousTime) != monthOf(playerStats[5])
                    && randomBelow(100) < layoutValues[15] / Math.max(1, yearOf(playerStats[5] - flags[7])) || forceWanderEvent) {
                if (flags[2] == 0) {
                    Audio.play(50);
                }

                focusX = playerStats[39] = randomBelow(layoutValues[16] - 1);
                focusY = playerStats[40] = randomBelow(layoutValues[17] - 1);
                playerStats[41] = randomBelow(4);
                playerStats[38] = 0;
                forceWanderEvent = false;
            }
        }

        // After the last row, the pending totals become the current ones in one go, then the row
        // index wraps to 0.
        if (++boardCounts[0] > layoutValues[17] - 1) {
            System.arraycopy(pendingRowLengths, 0, rowLengths, 0, 60);
            if (running) {
                // Population totals are republished only while running, so a paused pass leaves
                // them unchanged.
                playerStats[14] = playerStats[17];
                playerStats[15] = playerStats[18];
                playerStats[16] = playerStats[19];
                playerStats[6] = playerStats[14] + playerStats[15] + playerStats[16];
            }

            // Each committed count takes the pending count one index above it, which row 0 reset
            // at the start of the pass.
            boardCounts[1] = boardCounts[2];
            boardCounts[5] = boardCounts[6];
            boardCounts[7] = boardCounts[8];
            boardCounts[9] = boardCounts[10];
            boardCounts[11] = boardCounts[12];
            boardCounts[14] = boardCounts[15];
            boardCounts[17] = boardCounts[18];
            boardCounts[20] = boardCounts[21];
            boardCounts[22] = boardCounts[23];

            for (int row = boardCounts[29] - 1; row >= 0; --row) {
                // Exactly 10 entries per row are copied, so every overlay row must hold at least
                // 10.
                System.arraycopy(overlay1Next[row], 0, overlay1[row], 0, 10);
                System.arraycopy(overlay2Next[row], 0, overlay2[row], 0, 10);
                System.arraycopy(overlay3Next[row], 0, overlay3[row], 0, 10);
                System.arraycopy(weightOverlayNext[row], 0, weightOverlay[row], 0, 10);
                System.arraycopy(overlay4Next[row], 0, overlay4[row], 0, 10);
            }

            shuffleTerrain();
            // playerStats[23..25] drift by one per pass within -5..5. The conditions at cases 7 to
            // 9 add 5 to read them as 0..10.
            if (rowLengths[34] + rowLengths[35] >= rowLengths[33]) {
                if (playerStats[23] < 5) {
                    ++playerStats[23];
                }
            } else if (playerStats[23] > -5) {
                --playerStats[23];
            }

            if (playerStats[15] + playerStats[16] > playerStats[14]) {
                if (playerStats[24] > -5) {
                    --playerStats[24];
                }
            } else if (playerStats[16] >= playerStats[15] && playerStats[24] < 5) {
                ++playerStats[24];
            }

            if (playerStats[15] + playerStats[16] > playerStats[14]) {
                if (playerStats[25] > -5) {
                    --playerStats[25];
                }
            } else if (playerStats[15] >= playerStats[16] && playerStats[25] < 5) {
                ++playerStats[25];
            }

            boardCounts[0] = 0;
        }

        if (running) {
            // The last event that started this step sets the focus, overwriting earlier ones.
            if (focusX >= 0) {
                playerStats[2] = focusX;
                playerStats[3] = focusY;
                updateCamera();
            }

            long now;
            if ((now = startTime) < lastSaveTime) {
                lastSaveTime = 0L;
            }

            if (now - lastSaveTime >= 1000L) {
                lastSaveTime = now;
                if (++animFrame >= 2) {
                    animFrame = 0;
                }

                if (++animFrame2 >= 3) {
                    animFrame2 = 0;
                }

                drawScreen(47);
            } else {
                if (boardCounts[0] != 0 && clickCount != 0 && focusX < 0) {
                    if (boardCounts[0] % 6 == 0) {
                        drawScreen(41);
                    }

                } else {
                    drawScreen(47);
                }
            }
        }
    }

}
