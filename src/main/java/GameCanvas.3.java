import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends BaseScreen implements Drawable, SpriteTables, Runnable {
    private static BitmapFont font;
    private static BitmapFont altRenderer;
    private static int selectedIndex = 0;
    public static int gameState = 0;
    private static int[] flags;
    private static int[] bonusValues;
    private static int[] layoutValues;
    private static char[] charBuffer;
    private static int currentUnitId;
    private static int[] behaviorValues;
    private static int cachedIndex;
    public static boolean isPaused = false;
    private static int selectedIndex2 = -1;
    private static int[] playerStats;
    private static int[] boardCounts;
    private static byte[][] terrainGrid;
    private static int[][] tileData;
    private static int cellCount;
    private static int statusMessageTicks = 0;
    private static int statusTicks = 0;
    private static int highlightX = -1;
    private static int toastTicks = 0;
    private static String statusText2 = "";
    private static int loadProgress = 0;
    private static int loadProgressMax = 40;
    private static Renderer leftPanel;
    private static Renderer minimapCanvas;
    private static String minimapTitle;
    private static int animFrame = 0;
    private static int animFrame2 = 0;
    public static int difficulty2 = 0;
    private static Renderer buffer;
    private static final String[] messages = new String[280];
    private static int difficulty;
    private static int level = 1;
    private static Image backgroundImage2;

    private static boolean saveSettings() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        boolean success = true;

        if (flags[7] == 0)
            setDefaultSettings();
        // flags[0] is 0 while the record is built, so the stored copy always holds 0 there; it is
        // set to 100 again on both exit paths.
        flags[0] = 0;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // Record layout: 200 flag ints then 17 bonus ints, 868 bytes; loadSettings reads them
            // in the same order.
            for (int i = 0; i < 200; ++i)
                dos.writeInt(flags[i]);
            for (int i = 0; i < 17; ++i)
                dos.writeInt(bonusValues[i]);
            try {
                byte[] bytes = baos.toByteArray();
                RecordStore rs;
                // Only record 1 is used: it is overwritten when the store has any record,
                // otherwise created.
                if ((rs = RecordStore.openRecordStore("personal_data", true)).getNumRecords() > 0)
                    rs.setRecord(1, bytes, 0, bytes.length);
                else
                    rs.addRecord(bytes, 0, bytes.length);

                rs.closeRecordStore();
            } catch (Exception ignored) {
            }

            dos.close();
            baos.close();
            writeIntBytes(8, 100);
            saveScratchpad();
        } catch (Exception e) {
            try {
                if (dos != null)
                    dos.close();

                if (baos != null)
                    baos.close();
            } catch (Exception ignored) {
            }

            // Only a failure while building or closing the streams reaches here; store errors
            // above leave success true.
            success = false;
        }

        flags[0] = 100;
        return success;
    }

    private static boolean loadSettings() {
        byte[] data = null;
        boolean success = true;

        try {
            // A missing store or record leaves data null and the method returns false without
            // touching flags.
            data = RecordStore.openRecordStore("personal_data", false).getRecord(1);
        } catch (Exception e) {
            success = false;
        }

        if (data == null)
            return false;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            // A short record stops the read part way; fields already read keep their new values,
            // the rest keep their old ones, and the result stays true.
            for (int i = 0; i < 200; ++i)
                flags[i] = dis.readInt();
            for (int i = 0; i < 17; ++i)
                bonusValues[i] = dis.readInt();
        } catch (Exception ignored) {
        }

        // flags[6] is clamped to at least 1 after every load.
        if (flags[6] < 1)
            flags[6] = 1;
        difficulty2 = flags[9];

        return success;
    }

    private static synchronized boolean saveGame() {
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = null;
        int savedLayoutHead = layoutValues[0];

        boolean success;
        // Record layout, read back in the same order by loadGame: 3600 terrain bytes, 3600 tile
        // ints, 160 layout ints, 80 stat ints, the unit id, 33 behaviour ints and the cached
        // index, 19100 bytes in all.
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            int row;
            int col;
            for (row = 0; row < 60; ++row) {
                dos.write(terrainGrid[row], 0, 60);
            }

            for (row = 0; row < 60; ++row) {
                for (col = 0; col < 60; ++col) {
                    dos.writeInt(tileData[row][col]);
                }
            }

            for (row = 0; row < 160; ++row) {
                dos.writeInt(layoutValues[row]);
            }

            for (row = 0; row < 80; ++row) {
                dos.writeInt(playerStats[row]);
            }

            dos.writeInt(currentUnitId);

            for (row = 0; row < 33; ++row) {
                dos.writeInt(behaviorValues[row]);
            }

            dos.writeInt(cachedIndex);

            try {
                byte[] bytes = baos.toByteArray();
                // Difficulty 0 saves to "scenario" and anything else to "freeplay"; loadGame must
                // make the same choice or it opens the other store.
                String storeName = "freeplay";
                if (difficulty == 0) {
                    storeName = "scenario";
                }

                RecordStore store;
                if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() > 0) {
                    store.setRecord(1, bytes, 0, bytes.length);
                } else {
                    store.addRecord(bytes, 0, bytes.length);
                }

                store.closeRecordStore();

            } catch (Exception ignored) {
            }

            dos.close();
            baos.close();
            writeIntBytes(difficulty == 0
                    ? 0
                    : 4,
                    savedLayoutHead
            );

            // The result reflects only the settings save; a failure inside the inner RecordStore
            // block above is swallowed and does not make this false.
            success = saveSettings();
            saveScratchpad();
        } catch (Exception e) {
            try {
                if (dos != null) {
                    dos.close();
                }

                if (baos != null) {
                    baos.close();
                }
            } catch (Exception ignored) {
            }

            success = false;
        }

        // layoutValues[0] is put back to the value it had on entry, whatever the calls above did
        // to it.
        layoutValues[0] = savedLayoutHead;
        return success;
    }

    private static boolean loadGame() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        boolean success = true;
        int row;
        int col;

        loadProgress = 0;
        // 333 is the number of progress steps below: 60 tile rows + 160 layout values + 80 player
        // stats + 33 behaviour values.
        loadProgressMax = 333;
        gameState = 0;

        drawScreen(31);
        buffer.refresh(true);

        try {
            byte[] record = RecordStore.openRecordStore((difficulty == 0
                    ? "scenario"
                    : "freeplay"), false).getRecord(1);
            bais = new ByteArrayInputStream(record);
            dis = new DataInputStream(bais);

            for (row = 0; row < 60; ++row) {
                // readFully fills the whole row array, so each terrainGrid row must be 60 bytes
                // long to match what saveGame wrote.
                dis.readFully(terrainGrid[row]);
            }

            for (row = 0; row < 60; ++row) {
                for (col = 0; col < 60; ++col) {
                    tileData[row][col] = dis.readInt();
                }

                ++loadProgress;
                drawScreen(31);
                buffer.refresh(true);
            }

            for (row = 0; row < 160; ++row) {
                layoutValues[row] = dis.readInt();
                ++loadProgress;
                drawScreen(31);
                buffer.refresh(true);
            }

            for (row = 0; row < 80; ++row) {
                playerStats[row] = dis.readInt();
                ++loadProgress;
                drawScreen(31);
                buffer.refresh(true);
            }

            currentUnitId = dis.readInt();

            for (row = 0; row < 33; ++row) {
                behaviorValues[row] = dis.readInt();
                ++loadProgress;
                drawScreen(31);
                buffer.refresh(true);
            }

            cachedIndex = dis.readInt();
            scanQuizItems();
            statusText2 = "";

        } catch (Exception e) {
            // On failure the grids may already be partly overwritten; the message is shown on the
            // loading screen and the method returns false.
            statusText2 = new StringBuffer().append("error|").append(e.toString()).toString();
            success = false;
        }

        try {
            if (dis != null) {
                dis.close();
            }

            if (bais != null) {
                bais.close();
            }
        } catch (Exception ignored) {
        }

        // Show the error message for a moment before clearing it
        if (statusText2.length() > 0) {
            drawScreen(31);

            try {
                // Keeps the error visible for one second before the screen is redrawn without it.
                Thread.sleep(1000L);
            } catch (Exception ignored) {
            }

            statusText2 = "";
            drawScreen(31);
        }
        return success;
    }

    private static int getPixelOffset(int value) {
        // Maps 2 to 14, 3 to 42 and 4 to 84; every other value gives 0.
        return value != 2 ? (value != 3 ? (value != 4 ? 0 : 84) : 42) : 14;
    }

    public final void paint( Graphics canvasGraphics) {
        canvasGraphics.setClip(0, 0, 176, 220);
        if (backgroundImage2 != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at
            // the origin.
            canvasGraphics.drawImage(backgroundImage2, 0, 0, 20);
        }
    }

    /**
     * Draws value right to left in 9x18 digit cells from image 3, the last digit at x; 305 draws 5
     * at x, 0 at x-9 and 3 at x-18. The do-while makes 0 draw a single digit.
     */
    private static void drawNumber(Renderer layoutRenderer, int x, int y, int value) {
        Image image = getImage(3);
        do {
            layoutRenderer.drawRegion(image, x, y, value % 10 * 9, 0, 9, 18);
            value /= 10;
            x -= 9;
        } while (value > 0);

    }

    private static void drawBoard() {
        Renderer renderer;
        (renderer = leftPanel).setColor(0);
        renderer.fillRect(0, 0, 180, 146);
        int mapHeight = layoutValues[17];
        int mapWidth = layoutValues[16];
        // The grid cell under the top-left screen slot comes from playerStats[0] and [1] together
        // with the map height.
        int originCol = (playerStats[0] + playerStats[1] >> 1) - (mapHeight >> 1) + 1;
        int originRow = (playerStats[1] - playerStats[0] >> 1) + (mapHeight >> 1) - 1;

        // Walk the visible isometric diamond and map screen slots back to grid cells
        for (int screenRow = -2; screenRow < 22; ++screenRow) {
            // The start column is odd on even rows and even on odd rows, so screenCol + screenRow
            // is always odd and stepping by 2 visits each diamond slot once.
            for (int screenCol = (screenRow - 1) % 2 - 6; screenCol < 12; screenCol += 2) {
                // Subtracting 1 before halving a negative value turns Java's truncating division
                // into floor division, e.g. screenCol -3 gives -2, not -1. The row term rounds up
                // instead, e.g. screenRow 3 gives 2 and -1 gives 0.
                int col = originCol + (screenCol - (screenCol < 0
                        ? 1
                        : 0)) / 2 + (screenRow - (screenRow < 0
                        ? 1
                        : 0)) / 2;
                int row = originRow - (screenCol - (screenCol < 0
                        ? 1
                        : 0)) / 2 + (screenRow + (screenRow < 0
                        ? 0
                        : 1)) / 2;
                if (col >= 0 && col <= mapWidth - 1 && row >= 0 && row <= mapHeight - 1) {
                    int tile = terrainGrid[row][col];
                    int cellData = tileData[row][col];
                    int tileSize = charClass(tile);
                    if (tile == 32) {
                        int ownerCol = getCellKind(cellData);
                        int ownerRow = getCellLevel(cellData);
                        tile = terrainGrid[ownerRow][ownerCol];
                        cellData = tileData[ownerRow][ownerCol];
                        tileSize = charClass(tile);
                        // A multi-cell object is stored once at its owner cell, and every other
                        // cell of its footprint holds tile 32 pointing back there. It is drawn
                        // only from the footprint cell in the owner's column whose row is ownerRow
                        // + size - 1, so it appears exactly once.
                        if (ownerCol != col || ownerRow + tileSize - 1 != row) {
                            continue;
                        }
                    } else if (tileSize > 1) {
                        // The owner cell of a large object is skipped here for the same reason;
                        // its picture comes from the footprint cell reached above.
                        continue;
                    }

                    // Each screenCol step is 15 px and each screenRow step 7 px; size moves the
                    // baseline down so a tall object rests on its bottom cell. screenCol 4,
                    // screenRow 3, size 2 gives x 60, y 42.
                    int screenX = screenCol * 15;
                    int screenY = (screenRow + tileSize + 1) * 7;
                    Image sprite;
                    if (isBit29Set(cellData)) {
                        switch (tileSize) {
                            case 1:
                                sprite = getImage(12);
                                // Animated overlay: two frames side by side, each 30 px per cell
                                // of size, alternating with animFrame.
                                renderer.drawRegion(sprite, screenX, screenY - 26, animFrame % 2 * tileSize * 30, 0, 30 * tileSize, 26);
                                break;
                            case 2:
                                sprite = getImage(25);
                                renderer.drawRegion(sprite, screenX, screenY - 44, animFrame % 2 * tileSize * 30, 0, 30 * tileSize, 44);
                                break;
                            case 3:
                                sprite = getImage(26);
                                renderer.drawRegion(sprite, screenX, screenY - 62, animFrame % 2 * tileSize * 30, 0, 30 * tileSize, 62);
                                break;
                            case 4:
                                sprite = getImage(27);
                                renderer.drawRegion(sprite, screenX, screenY - 79, animFrame % 2 * tileSize * 30, 0, 30 * tileSize, 79);
                        }
                    } else if (tileSize == 1) {
                        // Single-cell ground tiles are drawn only inside a slightly tighter window
                        // than the loop covers.
                        if (screenRow >= -1 && screenRow <= 20 && screenCol >= -1 && screenCol <= 12) {
                            if (tile <= 13) {
                                // Tiles 0-13 come from a sheet of 7 columns of 30x24 cells; tile 9
                                // is at (60, 24).
                                renderer.drawRegion(getImage(5), screenX, screenY - 24, tile % 7 * 30, tile / 7 * 24, 30, 24);
                            } else if (tile <= 31) {
                                // Tiles 14-31 are stacked three per 30 px column, 14 px high each;
                                // tile 20 is at (60, 0).
                                int srcX = (tile - 14) / 3 * 30;
                                int srcY = (tile - 14) % 3 * 14;
                                int cellType;
                                if (isGroupEpsilon(tile) && (cellType = getCellType(cellData)) > 0) {
                                    // Animated variant: three frames starting at column 0 or 3,
                                    // and each cellType moves down one block of three 14 px rows
                                    // (42 px).
                                    srcX = ((isGroupBeta(tile)
                                            ? 0
                                            : 3) + animFrame2 % 3) * 30;
                                    srcY += 42 * cellType;
                                }

                                renderer.drawRegion(getImage(6), screenX, screenY - 14, srcX, srcY, 30, 14);
                            }
                        }
                    } else {
                        int frameX = getLowNibble(cellData);
                        int frameY = getMidNibble(cellData);
                        int spriteHeight;
                        if (tile == 33) {
                            spriteHeight = SpriteTables.frameRectsSetA[frameY][frameX][1];
                            renderer.drawRegion(getImage(7), screenX, screenY - spriteHeight, 0, SpriteTables.frameRectsSetA[frameY][frameX][0], tileSize * 30, spriteHeight);
                        } else if (tile == 34) {
                            spriteHeight = SpriteTables.frameRectsSetB[frameY][frameX][1];
                            renderer.drawRegion(getImage(8), screenX, screenY - spriteHeight, 0, SpriteTables.frameRectsSetB[frameY][frameX][0], tileSize * 30, spriteHeight);
                        } else if (tile == 35) {
                            spriteHeight = SpriteTables.frameRectsSetC[frameY][frameX][1];
                            renderer.drawRegion(getImage(9), screenX, screenY - spriteHeight, 0, SpriteTables.frameRectsSetC[frameY][frameX][0], tileSize * 30, spriteHeight);
                        } else {
                            if (tile == 54) {
                                // Tile 54 takes its glyph from the low byte of the cell data; the
                                // atlas is indexed from tile 36, and glyphs 48 and up come from
                                // image 11.
                                tile = getLowByte(cellData);
                            }

                            spriteHeight = SpriteTables.glyphAtlasRects[tile - 36][2];
                            renderer.drawRegion(getImage(tile >= 48
                                    ? 11
                                    : 10), screenX, screenY - spriteHeight, SpriteTables.glyphAtlasRects[tile - 36][0], SpriteTables.glyphAtlasRects[tile - 36][1], tileSize * 30, spriteHeight);
                        }

                        if (isHighBitSet(cellData)) {
                            // The marker is centred over the footprint: 15 px to the right per
                            // extra cell.
                            renderer.drawImage(getImage(13), screenX + 30 * (tileSize - 1) / 2, screenY - 7 * (1 + tileSize));
                        }
                    }
                }
            }
        }

        int spriteX;
        int spriteY;
        if (playerStats[26] != -1) {
            // Same projection as the board, relative to the view origin in playerStats[0] and [1].
            spriteX = (playerStats[31] - playerStats[32] + mapHeight - playerStats[0] - 1) * 15;
            spriteY = (playerStats[31] + playerStats[32] - playerStats[1]) * 7;
            renderer.drawRegion(getImage(14), spriteX, spriteY - 49, playerStats[26] * 30, 0, 30, 70);
        }

        if (playerStats[33] > 0) {
            spriteX = (playerStats[35] - playerStats[36] + mapHeight - playerStats[0] - 1) * 15;
            spriteY = (playerStats[35] + playerStats[36] - playerStats[1]) * 7;
            // Effect kinds 0-3 cycle three 64x52 frames; kinds 4 and 5 cycle four 110x70 frames
            // laid out 2x2, kind 4 shifted 46 px left; higher kinds use a single frame.
            if (playerStats[37] <= 3) {
                renderer.drawRegion(getImage(15), spriteX, spriteY - 31, SpriteTables.glyphAtlasOffsets[playerStats[37]][0] + playerStats[34] % 3 * 64, SpriteTables.glyphAtlasOffsets[playerStats[37]][1], 64, 52);
            } else if (playerStats[37] <= 5) {
                Image effectImage = getImage(
                        playerStats[37] == 5 ? 17 : 18
                );

                renderer.drawRegion(effectImage, spriteX - (playerStats[37] == 4
                                ? 46
                                : 0), spriteY - 31,
                        SpriteTables.glyphAtlasOffsets[playerStats[37]][0] + playerStats[34] % 4 % 2
                                * 110, SpriteTables.glyphAtlasOffsets[playerStats[37]][1] + (playerStats[34] % 4
                                / 2 * 70), 110, 70
                );
            } else {
                renderer.drawRegion(getImage(16), spriteX, spriteY - 31, SpriteTables.glyphAtlasOffsets[playerStats[37]][0], SpriteTables.glyphAtlasOffsets[playerStats[37]][1], 64, 52);
            }
        }

        if (playerStats[41] != -1) {
            spriteX = (playerStats[39] - playerStats[40] + mapHeight - playerStats[0] - 1) * 15;
            spriteY = (playerStats[39] + playerStats[40] - playerStats[1]) * 7;
            // Kind 4 alternates between frames 2 and 3 with playerStats[38]; other kinds use frame
            // 0.
            renderer.drawRegion(getImage(19), spriteX, spriteY - 57, (playerStats[41] == 4
                    ? 2 + playerStats[38] % 2
                    : 0) * 30, 0, 30, 64);
        }

    }

    private static void drawMinimap(int mapId) {
        Renderer minimap;
        (minimap = minimapCanvas).setColor(4145087);
        minimap.fillRect(0, 0,
                120, 120
        );

        // Each cell is 2x2 px on the 120 px canvas, so shifting by 60 - size centres the map; a
        // width of 40 gives an offset of 20 and spans pixels 20 to 100.
        minimap.translate((60 - layoutValues[16]) / 1, (60 - layoutValues[17]) / 1);

        // Ids 80 to 84 take their title from messages[100 + id]; any other id falls back to
        // messages[182].
        minimapTitle = mapId == 83
                ? messages[183]
                : (mapId == 84
                ? messages[184]
                : (mapId == 80
                ? messages[180]
                : (mapId == 81 ? messages[181] : messages[182])));

        for (int row = 0; row < layoutValues[17]; ++row) {
            for (int col = 0; col < layoutValues[16]; ++col) {
                int score;

                if (mapId == 83) {
                    // Scores fall into bands of two from the first colour to the last; 10 and
                    // above share the last.
                    if ((score = terrainScore(col, row)) < 2) {
                        minimap.setColor(12566463);
                    } else if (score < 4) {
                        minimap.setColor(10485567);
                    } else if (score < 6) {
                        minimap.setColor(12582719);
                    } else if (score < 8) {
                        minimap.setColor(16777055);
                    } else if (score < 10) {
                        minimap.setColor(16760639);
                    } else {
                        minimap.setColor(16727871);
                    }

                } else if (mapId == 84) {
                    if ((score = getTileDefense(col, row)) < 2) {
                        minimap.setColor(12566463);
                    } else if (score < 4) {
                        minimap.setColor(10485567);
                    } else if (score < 6) {
                        minimap.setColor(12582719);
                    } else if (score < 8) {
                        minimap.setColor(16777055);
                    } else if (score < 10) {
                        minimap.setColor(16760639);
                    } else {
                        minimap.setColor(16727871);
                    }
                } else {
                    byte tile = terrainGrid[row][col];
                    int cellData = tileData[row][col];
                    // Footprint cells resolve to their owner so the whole object is coloured by
                    // the owner's data.
                    if (tile == 32) {
                        int ownerCol = getCellKind(cellData);
                        int ownerRow = getCellLevel(cellData);
                        tile = terrainGrid[ownerRow][ownerCol];
                        cellData = tileData[ownerRow][ownerCol];
                    }

                    // Only the tile type matching the selected map is graded by its low nibble;
                    // every other cell falls through to the generic colours below.
                    if (mapId == 80 && tile == 33) {
                        if ((score = getLowNibble(cellData)) < 1) {
                            minimap.setColor(10485567);
                        } else if (score < 2) {
                            minimap.setColor(12582719);
                        } else if (score < 3) {
                            minimap.setColor(16777055);
                        } else if (score < 4) {
                            minimap.setColor(16760639);
                        } else {
                            minimap.setColor(16727871);
                        }

                    } else if (mapId == 81 && tile == 34) {
                        if ((score = getLowNibble(cellData)) < 1) {
                            minimap.setColor(12566463);
                        } else if (score < 2) {
                            minimap.setColor(10485567);
                        } else if (score < 3) {
                            minimap.setColor(12582719);
                        } else if (score < 4) {
                            minimap.setColor(16777055);
                        } else if (score < 5) {
                            minimap.setColor(16760639);
                        } else {
                            minimap.setColor(16727871);
                        }
                    } else if (mapId == 82 && tile == 35) {
                        if ((score = getLowNibble(cellData)) < 1) {
                            minimap.setColor(12566463);
                        } else if (score < 2) {
                            minimap.setColor(10485567);
                        } else if (score < 3) {
                            minimap.setColor(16777055);
                        } else if (score < 4) {
                            minimap.setColor(16760639);
                        } else {
                            minimap.setColor(16727871);
                        }
                    } else if (isDigitKey(tile)) {
                        minimap.setColor(18943);
                    } else {
                        minimap.setColor(12566463);
                    }
                }

                // Cell (col, row) fills pixels 2*col to 2*col+1 and 2*row to 2*row+1 after the
                // translation.
                minimap.fillRect(col << 1, row << 1, 2, 2);
            }
        }

    }

}
