import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseScreen implements Drawable, SpriteTables, Runnable {

    private static BitmapFont normalFont;
    private static BitmapFont altRenderer;
    private static String statusText;
    private static String bottomText;
    private static int selectedIndex = 0;

    // === public state ===
    public static int gameState = 0;
    public static int initStep = 0;
    private static int[] flags;
    private static int[] enemyY;
    private static int[] bonusValues;
    private static int[] pageIds;
    private static int[] layoutValues;
    private static int currentUnitId;
    private static int[] itemState;

    private static int count = 0;
    private static int[] playerStats;

    private static int[] boardCounts;

    // game board
    private static byte[][] terrainGrid;
    private static int[][] tileData;
    private static byte[][] blockA;
    private static byte[][] blockB;
    private static byte[][] blockC;
    private static byte[][] blockD;
    private static byte[][] blockE;
    private static byte[][] blockF;
    private static short[][] densityMap;
    private static short[][] coverGrid;
    private static byte[][] blockG;
    private static byte[][] blockH;
    private static int[] cachedOffsets;
    private static short[] rowLengths;
    private static short[] colLengths;
    private static byte[] cellFlags;
    private static int countX;

    private static int cameraTarget = 0;
    private static int idleTicks = 0;
    private static int animFrame3 = 0;

    private static int loadProgress = 0;
    private static int loadProgressMax = 40;

    // Clamps the view offsets, scrolls in steps of 6 to keep them visible, then redraws.
    private static void updateCamera() {
        // The tile size from countX shrinks the clamp range so the view offsets stop one tile
        // short of the layoutValues[16] and [17] limits.
        int tile = classifyTile(countX);
        int oldX = playerStats[0], oldY = playerStats[1];
        if (playerStats[2] < 0) playerStats[2] = 0;
        else if (playerStats[2] >= layoutValues[16] - tile) playerStats[2] = layoutValues[16] - tile;
        if (playerStats[3] < 0) playerStats[3] = 0;
        else if (playerStats[3] >= layoutValues[17] - tile) playerStats[3] = layoutValues[17] - tile;
        int dy1;
        // The scroll steps are rounded up to a multiple of 6, so the overshoot is always covered,
        // e.g. dy1 = 7 moves the view by 12.
        if ((dy1 = playerStats[1] - (playerStats[2] + playerStats[3])) > 0) {
            playerStats[1] -= (dy1 + 5) / 6 * 6;
        } else {
            int dy2;
            // The far edge keeps a margin of 20 plus two tiles, so only one of the two branches
            // can ever move the view.
            if ((dy2 = playerStats[2] + playerStats[3] + (tile << 1) - (playerStats[1] + 20)) > 0) {
                playerStats[1] += (dy2 + 5) / 6 * 6;
            }
        }

        int dx1;
        if ((dx1 = playerStats[0] - (layoutValues[17] + playerStats[2] - playerStats[3] - tile)) > 0) {
            playerStats[0] -= (dx1 + 5) / 6 * 6;
        } else {
            int dx2;
            // Horizontally the margin is 12 plus one tile, and the bounds come from the sum and
            // difference of the two offsets.
            if ((dx2 = layoutValues[17] + playerStats[2] - playerStats[3] + tile - (playerStats[0] + 12)) > 0) {
                playerStats[0] += (dx2 + 5) / 6 * 6;
            }
        }

        // Mode 40 is passed only when the view actually moved; otherwise mode 24 is passed.
        if (oldX != playerStats[0] || oldY != playerStats[1]) {
            drawScreen(40);
        } else {
            drawScreen(24);
        }
    }

    /**
     * Moves each low flag bit to a high bit and clears the low ones, e.g. 0x14 becomes 0x30000.
     * Bits outside 0x174 pass through unchanged.
     */
    private static int expandFlags(int bits) {
        if ((bits & 0x4) != 0) bits |= 0x20000;
        if ((bits & 0x10) != 0) bits |= 0x10000;
        if ((bits & 0x40) != 0) bits |= 0x40000;
        if ((bits & 0x100) != 0) bits |= 0x80000;
        if ((bits & 0x20) != 0) bits |= 0x100000;
        // 0x174 is exactly the union of the five source bits tested above.
        bits &= ~0x174;
        return bits;
    }

    // static background / backbuffers
    private static Image[] iconImages;
    private static Image backgroundImage;
    private static Image cursorImage;
    private static Renderer leftPanel;
    private static Renderer minimapCanvas;
    private static Renderer buffer;
    private static Image backgroundImage2;
    /**
     * Runs one step per call because initStep is post-incremented. Once step 4 has run, later
     * calls fall to default and do nothing.
     */
    private void initResources() {
        switch (initStep++) {
            case 0:
                backgroundImage2 = Image.createImage(176, 220);
                backgroundImage = Image.createImage(180, 146);
                cursorImage = Image.createImage(120, 120);
                leftPanel = new Renderer(null, backgroundImage.getGraphics());
                minimapCanvas = new Renderer(null, cursorImage.getGraphics());
                break;
            case 1:
                normalFont = new BitmapFont("sim_font",
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()\u00a9}[]<>;:,.'\"?/-=_+\\|`~\u00a1\u00bf" +
                "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ" +
                "абвгдеёжзийклмнопрстуфхцчшщъыьэюя",
                0, glyphWidthTable);
                altRenderer = new BitmapFont("sim_font_HL",
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()\u00a9}[]<>;:,.'\"?/-=_+\\|`~\u00a1\u00bf" +
                "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ" +
                "абвгдеёжзийклмнопрстуфхцчшщъыьэюя",
                0, glyphWidthTable);

                BitmapFont.textColorIndex = 176;
                // This needs backgroundImage2, which is created in step 0, so the steps must keep
                // their order.
                buffer = new Renderer(this, backgroundImage2.getGraphics());
                BitmapFont.renderer = buffer;
                break;
            case 2:
                flags = new int[200];
                enemyY = new int[200];
                layoutValues = new int[160];
                playerStats = new int[80];
                boardCounts = new int[30];
                bonusValues = new int[17];
                pageIds = new int[17];

                for (int i = 0; i < 17; ++i) {
                    // Slots start at 93 rather than the array default of 0.
                    bonusValues[i] = 93;
                }
                itemState = new int[33];
                for (int i = 0; i < 33; ++i) {
                    itemState[i] = 93;
                }
                currentUnitId = 93;

                terrainGrid = new byte[60][60];
                tileData = new int[60][60];

                rowLengths = new short[60];
                colLengths = new short[60];
                cellFlags = new byte[900];

                blockA = new byte[10][10];
                blockB = new byte[10][10];
                blockC = new byte[10][10];
                blockD = new byte[10][10];
                blockE = new byte[10][10];
                blockF = new byte[10][10];

                densityMap = new short[10][10];
                coverGrid = new short[10][10];

                blockG = new byte[10][10];
                blockH = new byte[10][10];


                break;
            case 3:
                iconImages = new Image[30];
                try {
                    // A missing or unreadable splash image is ignored, and iconImages[28] stays
                    // null.
                    iconImages[28] = Image.createImage("/ea_splash.png");
                } catch (Throwable t) {
                }
                break;
            case 4:
                statusText = bottomText = "";
                // The progress bar runs from 0 to 216.
                loadProgressMax = 9 * 24;
                loadProgress = 0;
                loadSettings();
                loadScratchpad();
                loadResources();
                // Settings are reset only after all three loads have run.
                if (isIntZeroAt(8)) {
                    resetSettings();
                }
                if (tryLoadImages()) {
                    // The state changes only when the images load.
                    gameState = 0x11;
                }
                break;
            default:
                break;
        }
    }

}
