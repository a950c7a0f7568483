import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends BaseScreen
        implements Drawable, SpriteTables, Runnable {
    private static BitmapFont normalFont;
    private static BitmapFont altFont;
    private static String messageText;
    private static Random random;
    private static int mapCount;
    public static int screen = 0;
    public static int previousScreen = -1;
    private static int[] profile;
    private static int[] layoutValues;
    private static char[] textChars;
    private static int mapFlags;
    private static int[] mapSettings;
    private static int unlockedMapCount;
    private static int cursor;
    private static String hintText;
    public static boolean isKeyPressed = false;
    private static int cachedIndex = -1;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int[] flags;
    private static int[] boardCounts;
    private static byte[][] tileMap;
    private static int[][] cellData;
    private static byte[][] cellStateGrid;
    private static byte[][] openSlots;
    private static byte[][] enemiesAlive;
    private static byte[][] secondaryEffectGrid;
    private static byte[][] penaltyGrid;
    private static byte[][] localEffectGrid;
    private static short[][] densityGrid;
    private static short[][] directions;
    private static byte[][] baseLevelGrid;
    private static byte[][] timeGrid;
    private static int[] mapIds;
    private static String[] mapNames;
    private static String mapName;
    private static int listSize;
    private static int[] slotItems;
    private static int[] savedValues = new int[4];
    private static int[] tempValues = new int[4];
    private static short[] tileCounts;
    private static short[] tileTotals;
    private static byte[] cellMarks;
    private static int countX;
    private static int mode;
    private static int idleTicks = 0;
    private static int gameState = 0;
    private static String statusText = "";
    private static int loadProgress = 0;
    private static int loadProgressMax = 40;
    private static Image[] images;
    public static int language = 0;
    public static Sim simulator;
    private static CanvasWrapper parent;
    private static byte[] intBuffer = new byte[12];
    private static final String[] texts = new String[280];
    private static int difficulty;
    private static int tutorialStep = 0;
    private static int tutorialStage = 1;
    private static boolean switches = false;

    private static int penaltyAt(int x, int y) {
        // Integer division truncates toward zero, so a surplus under 10000, or any deficit, adds
        // nothing; flags[6] 25000 over boardCounts[17] 3000 adds 2.
        return penaltyGrid[y / 6][x / 6] / 10 - flags[13] / 25 + Math.max(0, (flags[6] - boardCounts[17]) / 10000);
    }

    private static int levelAt(int x, int y) {
        return Math.min(3, Math.max(0, baseLevelGrid[y / 6][x / 6] / 3 - adjustmentAt(x, y) - penaltyAt(x, y)));
    }

    // Sums the density of a block and its four neighbours and maps it to a level 0..3
    private static int densityLevelAt(int x, int y) {
        int col = x / 6;
        int row = y / 6;
        int sum = densityGrid[row][col];
        if (col > 0) {
            sum += densityGrid[row][col - 1];
        }
        if (row > 0) {
            sum += densityGrid[row - 1][col];
        }
        // Neighbours outside the used blocks are skipped, so edge blocks sum fewer cells and reach
        // a lower level for the same density.
        if (col < boardCounts[28] - 1) {
            sum += densityGrid[row][col + 1];
        }
        if (row < boardCounts[29] - 1) {
            sum += densityGrid[row + 1][col];
        }
        // Each 10000 of summed density raises the level by one, capped at 3.
        if (sum < 10000) {
            return 0;
        }
        if (sum < 20000) {
            return 1;
        }
        if (sum < 30000) {
            return 2;
        }
        return 3;
    }

    private static void fillOtherLayers(int x, int y, int[] amounts) {
        int col = x / 6;
        int row = y / 6;
        // Square of radius 3 clipped to the 10 by 10 grid; only cells whose Manhattan distance
        // indexes amounts change, so amounts longer than 4 reach into the square's corners.
        for (int dx = Math.max(-3, -col); dx <= Math.min(3, 10 - col - 1); dx++) {
            for (int dy = Math.max(-3, -row); dy <= Math.min(3, 10 - row - 1); dy++) {
                int distance;
                if ((distance = Math.abs(dx) + Math.abs(dy)) < amounts.length) {
                    int value;
                    // The amount is scaled by flags[10] percent, multiplying first: 40 at 150
                    // gives 60. The sum is clamped to byte range so the cast never wraps.
                    if ((value = openSlots[row + dy][col + dx] + amounts[distance] * flags[10] / 100) > 127) {
                        value = 127;
                    } else if (value < -128) {
                        value = -128;
                    }
                    openSlots[row + dy][col + dx] = (byte) value;
                }
            }
        }
    }

    private static void fillStateLayer(int x, int y, int[] amounts) {
        int col = x / 6;
        int row = y / 6;
        for (int dx = Math.max(-3, -col); dx <= Math.min(3, 10 - col - 1); dx++) {
            for (int dy = Math.max(-3, -row); dy <= Math.min(3, 10 - row - 1); dy++) {
                int distance;
                if ((distance = Math.abs(dx) + Math.abs(dy)) < amounts.length) {
                    int value;
                    // Same spread as fillOtherLayers, scaled by flags[11] instead.
                    if ((value = secondaryEffectGrid[row + dy][col + dx] + amounts[distance] * flags[11] / 100) > 127) {
                        value = 127;
                    } else if (value < -128) {
                        value = -128;
                    }
                    secondaryEffectGrid[row + dy][col + dx] = (byte) value;
                }
            }
        }
    }

    private static void fillLavaLayer(int x, int y, int[] amounts) {
        int col = x / 6;
        int row = y / 6;
        // Radius 2 and no percentage scaling, unlike the other two layers.
        int maxDx = Math.min(2, 10 - col - 1);
        int maxDy = Math.min(2, 10 - row - 1);
        for (int dx = Math.max(-2, -col); dx <= maxDx; dx++) {
            for (int dy = Math.max(-2, -row); dy <= maxDy; dy++) {
                int distance;
                if ((distance = Math.abs(dx) + Math.abs(dy)) < amounts.length) {
                    int value;
                    if ((value = localEffectGrid[row + dy][col + dx] + amounts[distance]) > 127) {
                        value = 127;
                    } else if (value < -128) {
                        value = -128;
                    }
                    localEffectGrid[row + dy][col + dx] = (byte) value;
                }
            }
        }
    }

    private static void giveWeight(int x, int y, int amount) {
        int col = x / 6;
        int row = y / 6;
        int value;
        // Saturates at the short maximum so large additions don't wrap to negative.
        if ((value = directions[row][col] + amount) > 32767) {
            value = 32767;
        }
        directions[row][col] = (short) value;
    }

    private static void lavaTime(int x, int y, int amount) {
        int col = x / 6;
        int row = y / 6;
        int value;
        // Saturates at 127, the byte maximum.
        if ((value = timeGrid[row][col] + amount) > 127) {
            value = 127;
        }
        timeGrid[row][col] = (byte) value;
    }

    /**
     * Clears every per-block grid and counter, recounts tiles from the loaded map and settles the
     * simulation.
     */
    private static void reset() {
        gameState = 0;
        idleTicks = 0;
        mode = 0;
        countX = 0;
        hintText = null;
        cachedIndex = -1;
        for (int i = 0; i < 30; i++) {
            boardCounts[i] = 0;
        }
        // Block counts come from the tile size: a 12 by 12 map gives 2 by 2 blocks of 6 tiles.
        boardCounts[28] = layoutValues[16] / 6;
        boardCounts[29] = layoutValues[17] / 6;
        for (int row = 9; row >= 0; row--) {
            for (int col = 9; col >= 0; col--) {
                timeGrid[row][col] = 0;
                baseLevelGrid[row][col] = 0;
                localEffectGrid[row][col] = 0;
                penaltyGrid[row][col] = 0;
                secondaryEffectGrid[row][col] = 0;
                enemiesAlive[row][col] = 0;
                openSlots[row][col] = 0;
                cellStateGrid[row][col] = 0;
                directions[row][col] = 0;
                densityGrid[row][col] = 0;
            }
        }
        for (int i = 59; i >= 0; i--) {
            tileTotals[i] = 0;
            tileCounts[i] = 0;
        }
        for (int i = 899; i >= 0; i--) {
            cellMarks[i] = 0;
        }
        boardCounts[4] = 0;
        for (int row = 0; row < layoutValues[17]; row++) {
            for (int col = 0; col < layoutValues[16]; col++) {
                byte tile = tileMap[row][col];
                int cell = cellData[row][col];
                // tileCounts is indexed by tile value, so tiles must lie in 0..59.
                tileCounts[tile]++;
                if (isCountedTile(tile)) {
                    boardCounts[1]++;
                }
                if (isMarkedCell(cell)) {
                    boardCounts[4]++;
                }
            }
        }
        buildSlots();
        boardCounts[0] = 0;
        // Runs at least once and repeats until a step leaves boardCounts[0] at zero.
        do {
            advanceSimulation(false);
        } while (boardCounts[0] != 0);
        // switches holds off this default for one reset only; it is cleared below.
        if (difficulty == 0 && !switches) {
            flags[6] = 20000;
        }
        switches = false;
    }

    private static int slotType(int item) {
        // Items 40 and up are list entries from buildItemList; negative type entries map to 1.
        if (item >= 40) {
            return 2;
        }
        byte type;
        if ((type = Drawable.itemTypes[item]) < 0) {
            return 1;
        }
        return typeOf(type);
    }

    private static int requiredLevel(int item) {
        // Thresholds checked against flags[13]: item 10 needs 10, items 3, 13 and 14 need 20, item
        // 15 needs 50.
        if (item == 10) {
            return 10;
        }
        if (item != 3 && item != 14 && item != 13) {
            if (item == 15) {
                return 50;
            }
            return 0;
        }
        return 20;
    }

    private static boolean isLocked(int item) {
        // On difficulty 2 only the current tutorial item and the navigation entries 29..31 are
        // usable.
        if (difficulty == 2) {
            if (item != Drawable.tutorialItems[tutorialStep] && (item < 29 || item > 31)) {
                return true;
            }
            return false;
        }
        if (item == 22) {
            if (itemCount() == 0) {
                return true;
            }
            return false;
        }
        if (item >= 40) {
            // List entries carry a 40 offset; locked unless flags[7] covers the cost and, for kind
            // 1, the item's map differs from the current one in layoutValues[0].
            item -= 40;
            if (flags[7] >= itemCost(item) && (itemKind(item) != 1 || layoutValues[0] != itemMapId(item))) {
                return false;
            }
            return true;
        }
        // Items 1..22 need both price and level; 0 and 23..39 are never locked here.
        if (item <= 22 && item != 0) {
            if (flags[7] >= Drawable.itemPrices[item] && flags[13] >= requiredLevel(item)) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static int slotY(int slot) {
        // Eight 16-pixel columns, starting one row down: slot 9 sits at x 16, y 32.
        return (slot / 8 + 1) * 16;
    }

    private static int slotX(int slot) {
        return slot % 8 * 16;
    }

    // On lists longer than one page, every eighth slot and the last one hold navigation entries
    private static boolean buildItemList() {
        int count;
        if ((count = itemCount()) == 0) {
            return false;
        }
        int pages;
        // More than eight items gives ceil(count / 7) pages of seven items plus one navigation
        // slot each; 10 items give 2 pages and 12 slots: items 40..46, slot 7 = 30, items 47..49,
        // slot 11 = 29.
        slotItems = new int[(pages = count <= 8 ? 1 : (count + 6) / 7) >= 2 ? count + pages : count];
        int next = 0;
        for (int i = 0; i < slotItems.length; i++) {
            if (pages >= 2 && i % 8 == 7) {
                // 30 on the first page, 29 on the last, 31 on the pages between.
                slotItems[i] = i / 8 == 0 ? 30 : i / 8 == pages - 1 ? 29 : 31;
            } else if (pages >= 2 && i == slotItems.length - 1) {
                slotItems[i] = 29;
            } else {
                slotItems[i] = next < count ? 40 + next : 28;
                next++;
            }
        }
        return true;
    }

    private static void putInt(int offset, int value) {
        // Big-endian; intBuffer holds three ints at offsets 0, 4 and 8.
        intBuffer[offset + 0] = (byte) (value >> 24 & 0xff);
        intBuffer[offset + 1] = (byte) (value >> 16 & 0xff);
        intBuffer[offset + 2] = (byte) (value >> 8 & 0xff);
        intBuffer[offset + 3] = (byte) (value >> 0 & 0xff);
    }

    private static boolean isIntZero(int offset) {
        // Sign extension of the bytes doesn't matter here: the OR is zero only when all four bytes
        // are zero.
        if ((intBuffer[offset + 0] << 24 | intBuffer[offset + 1] << 16 | intBuffer[offset + 2] << 8
                | intBuffer[offset + 3] << 0) == 0) {
            return true;
        }
        return false;
    }

    private static Image getImage(int index) {
        return images[index];
    }

    private static boolean loadImages() {
        loadProgress = 0;
        loadProgressMax = 30;
        for (int i = 0; i < 28; i++) {
            // Collects garbage before each decode to free heap for the next image.
            System.gc();
            try {
                // Language 2 swaps in "_ru" variants of images 0, 1, 2, 7, 8 and 9.
                if (language == 2 && (i == 0 || i == 1 || i == 2 || i == 7 || i == 8 || i == 9)) {
                    images[i] = Image.createImage(new StringBuffer().append("/").append(i).append("_ru.png").toString());
                } else {
                    images[i] = Image.createImage(new StringBuffer().append("/").append(i).append(".png").toString());
                }
            } catch (Throwable ignored) {}
            if (screen != 19) {
                loadProgress++;
                updateScreen(31);
                parent.refresh(true);
            }
        }
        return true;
    }

    private static boolean loadResources() {
        if (!loadImages()) {
            return false;
        }
        return true;
    }

    // type 1 reads the map list, type 2 only the map's name, any other type the whole map
    private static boolean loadMapData(int type, int mapId) {
        InputStream stream = null;
        DataInputStream input = null;
        boolean success = true;
        try {
            if (type == 1) {
                stream = simulator.getClass().getResourceAsStream("/maplist.bin");
                int count;
                int[] ids = new int[count = (input = new DataInputStream(stream)).readInt()];
                String[] names = new String[count];
                mapCount = count;
                unlockedMapCount = 0;
                for (int i = 0; i < mapCount; i++) {
                    ids[i] = input.readInt();
                    int nameIndex = input.readInt();
                    names[i] = texts[nameIndex];
                    // Bit i of profile[10] marks map i unlocked; Java masks the shift distance to
                    // five bits, so map 32 would test bit 0 again.
                    if ((profile[10] & 1 << i) != 0) {
                        unlockedMapCount++;
                    }
                }
                int extra = Math.min(5, mapCount);
                int available;
                // Unlocked maps plus up to five more are listed, capped at the total; 12 maps with
                // 3 unlocked show 8. Only a prefix of the file is kept, so file order decides
                // which maps appear.
                if ((available = unlockedMapCount + extra) > mapCount) {
                    available = mapCount;
                }
                mapIds = new int[available];
                mapNames = new String[available];
                System.arraycopy(ids, 0, mapIds, 0, available);
                System.arraycopy(names, 0, mapNames, 0, available);
            } else {
                String padded = new StringBuffer().append("000").append(mapId).toString();
                // Keeps the last three digits of the zero-padded id: 7 gives "/map007", 1234 gives
                // "/map234".
                String path = new StringBuffer().append("/map").append(padded.substring(padded.length() - 3, padded.length()))
                        .toString();
                stream = simulator.getClass()
                        .getResourceAsStream(new StringBuffer().append(path).append(".dat").toString());
                // File layout: name index, 60 rows of 60 tile bytes, 3600 signed cell bytes, 160
                // layout ints, the map flags and 33 settings ints, all big-endian as
                // DataInputStream reads them.
                int nameIndex = (input = new DataInputStream(stream)).readInt();
                if (type == 2) {
                    mapName = texts[nameIndex];
                } else {
                    for (int i = 0; i < 60; i++) {
                        input.readFully(tileMap[i]);
                        // Progress advances only on screen 0; the three larger sections after this
                        // redraw every second step.
                        if (screen == 0) {
                            loadProgress++;
                            updateScreen(31);
                            parent.refresh(true);
                        }
                    }
                    for (int row = 0; row < 60; row++) {
                        for (int col = 0; col < 60; col++) {
                            cellData[row][col] = input.readByte();
                        }
                        if (screen == 0) {
                            loadProgress++;
                            if (row % 2 == 0) {
                                updateScreen(31);
                                parent.refresh(true);
                            }
                        }
                    }
                    for (int i = 0; i < 160; i++) {
                        layoutValues[i] = input.readInt();
                        if (screen == 0) {
                            loadProgress++;
                            if (i % 2 == 0) {
                                updateScreen(31);
                                parent.refresh(true);
                            }
                        }
                    }
                    mapFlags = input.readInt();
                    for (int i = 0; i < 33; i++) {
                        mapSettings[i] = input.readInt();
                        if (screen == 0) {
                            loadProgress++;
                            if (i % 2 == 0) {
                                updateScreen(31);
                                parent.refresh(true);
                            }
                        }
                    }
                    // prepareMap and reset run only after every field is read, since reset sizes
                    // the block grid from layoutValues[16] and [17].
                    prepareMap();
                    reset();
                }
                statusText = "";
            }
        } catch (IOException e) {
            success = false;
        }
        try {
            if (input != null) {
                input.close();
            }
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ignored) {}
        // A failed list load leaves mapIds null; mapCount may already hold the new count.
        if (type == 1 && !success) {
            mapIds = null;
        }
        return success;
    }

    private static void createEmptyMap() {
        for (int row = 0; row < 60; row++) {
            for (int col = 0; col < 60; col++) {
                cellData[row][col] = 0;
                tileMap[row][col] = 0;
            }
        }
        // A 12 by 12 tile map, which reset turns into 2 by 2 blocks.
        layoutValues[16] = 12;
        layoutValues[17] = 12;
        layoutValues[2] = 1;
        profile[4] = 1;
        layoutValues[1] = 10000;
        mapSettings[0] = 261;
        tutorialStep = 0;
        tutorialStage = 1;
        prepareMap();
        reset();
    }

    // Takes the ground of a random bundled map and clears everything built on it
    private static void generateMap() {
        int count = 0;
        try {
            InputStream resourceStream = simulator.getClass().getResourceAsStream("/maplist.bin");
            DataInputStream input;
            count = (input = new DataInputStream(resourceStream)).readInt();
            input.close();
            resourceStream.close();
        } catch (IOException ignored) {}
        loadProgress = 0;
        // 493 progress steps match the 313 read steps of a map file (60 + 60 + 160 + 33) plus one
        // per row in each of the three 60-row passes below.
        loadProgressMax = 493;
        screen = 0;
        updateScreen(31);
        parent.refresh(true);
        loadMapData(1, profile[6]);
        // count comes from the full list while mapIds holds only the available maps, so the modulo
        // keeps the index inside the shorter array.
        loadMapData(3, mapIds[randomInt(count) % mapIds.length]);
        int width = layoutValues[16];
        int height;
        // The tile rules read this copy because removeStructure rewrites tileMap, possibly on
        // cells not yet visited.
        byte[][] original = new byte[height = layoutValues[17]][width];
        for (int row = 0; row < height; row++) {
            System.arraycopy(tileMap[row], 0, original[row], 0, width);
            loadProgress++;
            updateScreen(31);
            parent.refresh(true);
        }
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                cellData[row][col] = 0;
                byte tile;
                // Tile 32, clearable and removable tiles and values above 54 become random ground,
                // 0 or 2; structures are removed and the tile left by removal is kept.
                if ((tile = original[row][col]) != 32 && !isClearableTile(tile) && !isRemovableTile(tile) && tile <= 54) {
                    if (isStructureTile(tile)) {
                        removeStructure(col, row);
                        tile = tileMap[row][col];
                    } else if (tile != 3 && tile != 4 && tile != 36) {
                        if (tile == 1) {
                            tile = 0;
                        }
                    } else {
                        tile = 2;
                    }
                } else {
                    tile = randomInt(2) == 0 ? (byte) 0 : (byte) 2;
                }
                tileMap[row][col] = tile;
            }
            loadProgress++;
            updateScreen(31);
            parent.refresh(true);
        }
        smoothTiles(width, height);
        layoutValues[2] = 1;
        profile[4] = 0;
        layoutValues[1] = 30000;
        mapSettings[0] = 93;
        prepareMap();
        reset();
    }

    // Replaces empty tiles next to tile 13 with the matching border pieces
    private static void smoothTiles(int width, int height) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                byte tile = tileMap[row][col];
                byte up;
                if (row > 0) {
                    up = tileMap[row - 1][col];
                } else {
                    // Off-map neighbours read as -1.
                    up = -1;
                }
                byte down;
                if (row < height - 1) {
                    down = tileMap[row + 1][col];
                } else {
                    down = -1;
                }
                byte left;
                if (col > 0) {
                    left = tileMap[row][col - 1];
                } else {
                    left = -1;
                }
                byte right;
                if (col < width - 1) {
                    right = tileMap[row][col + 1];
                } else {
                    right = -1;
                }
                // Rules run in order, so a later match overwrites an earlier one; the grid is
                // updated in place, so the row above and the cell to the left already show their
                // new values.
                if (tile == 0 || tile == 2) {
                    if (!isEdgeTile(left) && right == 13 && (up == 5 && down == 5 || up == 13 && down == 5 || up == 13 && down == 12
                            || up == 5 && down == 12)) {
                        tileMap[row][col] = 5;
                    }
                    if (!isEdgeTile(up) && down == 13 && (left == 7 && !isEdgeTile(right) || left == 6 && right == 7 || left == 7 && right == 7
                            || left == 7 && right == 8 || left == 13 && right == 7)) {
                        tileMap[row][col] = 7;
                    }
                    if (!isEdgeTile(up) && down == 9 && left == 13 && !isEdgeTile(right)) {
                        tileMap[row][col] = 8;
                    }
                    if (left == 13 && !isEdgeTile(right) && (up == 9 && down == 13 || up == 9 && down == 9 || up == 9 && down == 10)) {
                        tileMap[row][col] = 9;
                    }
                    if (up == 13 && !isEdgeTile(down) && (left == 12 && right == 13 || left == 11 && right == 11)) {
                        tileMap[row][col] = 11;
                    }
                    if (up == 13 && !isEdgeTile(down) && !isEdgeTile(left) && right == 11 || up == 5 && !isEdgeTile(down) && !isEdgeTile(left) && right == 11) {
                        tileMap[row][col] = 12;
                    }
                    // Any tile still 0 beside a 13 becomes 2.
                    if ((up == 13 || down == 13 || left == 13 || right == 13) && tileMap[row][col] == 0) {
                        tileMap[row][col] = 2;
                    }
                }
            }
            loadProgress++;
            updateScreen(31);
            parent.refresh(true);
        }
    }
}
