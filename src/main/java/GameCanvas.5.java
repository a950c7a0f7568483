import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends BaseScreen implements Drawable, SpriteTables, Runnable {

    private static BitmapFont normalFont;
    private static BitmapFont altRenderer;
    private static String statusText;
    private static Random random;
    private static int selectedIndex = 0;
    private static int turnCount2;
    public static int gameState = 0;
    public static int currentScreen = -1;
    private static int[] flags;
    private static int[] enemyY;
    private static int[] pageIds;
    private static int[] layoutValues;
    private static String keyName;
    private static char[] charBuffer;
    private static int turnCount;
    private static int pendingCount;
    private static int cachedIndex = -1;
    private static int mapsToShow = 0;
    private static int levelCounter = 0;
    private static int delta = 0;
    private static int[] playerStats;
    private static int[] boardCounts;
    private static byte[][] terrainGrid;
    private static byte[][] overlayGrid;
    private static int[] cachedOffsets;
    private static String[] cachedStrings;
    private static String encodedText;
    private static int cellCount;
    private static int[] itemList;
    private static String[] itemLabels;
    private static int[] hitCounts = new int[4];
    private static int[] hitPercents = new int[4];
    private static short[] rowLengths;
    private static short[] colLengths;
    private static int offsetX;
    private static int offsetY;
    private static int cameraTarget = 0;
    private static int cameraTarget2 = 0;
    private static int cursor;
    private static int scrollOffset;
    private static int charIndex;
    private static int cursorIndex2 = -1;
    private static int menuHeight;
    private static boolean adjusting;
    private static String statusText2 = "";
    private static int loadProgress = 0;
    private static int loadProgressMax = 40;
    public static int difficulty3 = 0;
    public static Sim simulator;
    private static Renderer buffer;
    private static final String[] messages = new String[280];
    private static boolean confirmed;
    private static boolean hasVibration;
    private static boolean confirmed2;
    private static boolean hasFocus;
    private static String altText;
    private static boolean dirty = false;
    private static int difficulty;
    private static int savedDifficulty;
    private static int comboCount = 0;
    private static boolean inGame = false;

    // Moves the game between its screens and menus and updates the item list,
    // labels and cursor for each one.
    private static void handleCommand(int command) {
        // Captured before the reset below so that "back" can tell whether the previous command
        // opened a text page. Cases 28, 31 and 32 set hasVibration, and back then returns to the
        // in-game options through command 3 instead of state 10.
        boolean partialTransition = hasVibration;
        hasVibration = false;
        confirmed2 = false;
        hasFocus = true;
        charIndex = 0;
        menuHeight = 0;
        statusText2 = "";
        // Every command except the ones that set keepScroll puts cursor and scrollOffset back to 0
        // at the end. Commands that nest a call to handleCommand run these closing steps twice,
        // the second time with the outer call's keepScroll.
        boolean keepScroll = false;
        switch(command) {
        case -2 : // back
            confirmed = false;
            // These states route back to the main menu through 170. States 20 to 26, 15 and 31
            // route through the 205 confirm menu, and state 3 reopens the list through 171.
            if(gameState != 5 && gameState != 2 && gameState != 4 && gameState != 14 && gameState != 15 && gameState != 31)
            {
                if(gameState >= 20 && gameState <= 26 || gameState == 15 || gameState == 31)
                {
                    handleCommand(205);
                    break;
                }
                if(gameState == 3)
                {
                    handleCommand(171);
                    break;
                }
                refreshSlot(5);
                if(partialTransition)
                {
                    handleCommand(3);
                    break;
                }
                gameState = 10;
                break;
            }
            handleCommand(170);
            break;

        case 0 : // '\0'
            // itemList aliases the shared orbitMenuIds table, so the -1 entries written for
            // difficulty 2 persist. The other branch must write 10 to 13 back every time.
            itemList = Drawable.orbitMenuIds;
            if(difficulty == 2)
            {
                itemList[0] = -1;
                itemList[1] = -1;
                itemList[2] = -1;
                itemList[3] = -1;
                hasFocus = false;
            } else
            {
                itemList[0] = 10;
                itemList[1] = 11;
                itemList[2] = 12;
                itemList[3] = 13;
            }
            itemLabels = decodeStrings(Drawable.orbitMenuLabels);
            // The prefix is degreesToTurns(playerStats[5]) + 1. For example, a result of 2 gives
            // "3 " before the label when difficulty3 is 3, or "3's " otherwise.
            if(difficulty3 == 3)
                itemLabels[0] = (new StringBuffer()).append(Integer.toString(degreesToTurns(playerStats[5]) + 1)).append(" ").append(itemLabels[0]).toString();
            else
                itemLabels[0] = (new StringBuffer()).append(Integer.toString(degreesToTurns(playerStats[5]) + 1)).append("'s ").append(itemLabels[0]).toString();
            adjusting = false;
            break;

        case 1 : // '\001'
            itemLabels = decodeStrings(BaseScreen.gameMenuLabels);
            StringBuffer stringbuffer;
            (stringbuffer = new StringBuffer()).append(itemLabels[2]);
            // flags[13] zero selects message 177 and nonzero selects 178. The same 177/178 pair is
            // used for every toggle label below.
            itemLabels[2] = (new StringBuffer()).append(stringbuffer).append(flags[13] == 0 ? messages[77+100] : messages[78+100]).toString();
            // This is a copy rather than an alias because the difficulty 2 branch overwrites
            // entries, which must not change BaseScreen.gameMenuIds.
            itemList = new int[BaseScreen.gameMenuIds.length];
            System.arraycopy(BaseScreen.gameMenuIds, 0, itemList, 0, BaseScreen.gameMenuIds.length);
            if(difficulty == 2)
            {
                itemList[0] = 23;
                itemList[1] = -1;
                itemList[2] = -1;
                itemList[3] = -1;
                itemLabels[0] = messages[53+98];
                itemLabels[1] = messages[15+78];
                itemLabels[2] = messages[15+78];
                itemLabels[3] = messages[15+78];
            }
            break;

        case 2 : // '\002'
            int[] quad = {
                0, 0, 0, 0
            };
            // Counts terrain cells over layoutValues[17] rows by layoutValues[16] columns.
            // Digit-range bytes index quad[b2 - 33], so isDigitRange must accept only 33 to 35 or
            // the index leaves the array.
            for(int row2 = 0; row2 < layoutValues[17]; row2++)
            {
                for(int col2 = 0; col2 < layoutValues[16]; col2++)
                {
                    byte b2 = terrainGrid[row2][col2];
                    if(isDigitRange(b2))
                        quad[b2 - 33]++;
                    else
                    if(isLetterRange(b2))
                        quad[3]++;
                }

            }

            int total = quad[0] + quad[1] + quad[2] + quad[3];
            // The labels are reset from the defaults before decoding so that text changed by an
            // earlier visit does not carry over.
            for(int k2 = 0; k2 < 4; k2++)
                Drawable.statsMenuLabels[k2] = Drawable.statsMenuDefaultLabels[k2];

            itemList = Drawable.statsMenuIds;
            itemLabels = decodeStrings(Drawable.statsMenuLabels);
            for(int l2 = 0; l2 < 4; l2++)
            {
                hitCounts[l2] = quad[l2];
                // Integer division truncates. Counts {3,1,0,4} with a total of 8 give 37, 12, 0
                // and 50, and an empty grid gives all zeros instead of dividing by zero.
                hitPercents[l2] = total != 0 ? (quad[l2] * 100) / total : 0;
            }

            // Each entry is given 16 pixels of menu height.
            menuHeight = 16 * itemList.length;
            hasFocus = false;
            break;

        case 3 : // '\003'
            itemList = BaseScreen.ingameOptionIds;
            itemLabels = decodeStrings(BaseScreen.ingameOptionLabels);
            // playerStats[4] values 0 to 3 map in reverse to messages 167 down to 164. Case 25
            // uses the same mapping and must stay in step.
            switch(playerStats[4])
            {
            case 0: // '\0'
                itemLabels[2] = (new StringBuffer()).append(messages[52+96]).append(": ").append(messages[67+100]).toString();
                break;

            case 1: // '\001'
                itemLabels[2] = (new StringBuffer()).append(messages[52+96]).append(": ").append(messages[66+100]).toString();
                break;

            case 2: // '\002'
                itemLabels[2] = (new StringBuffer()).append(messages[52+96]).append(": ").append(messages[65+100]).toString();
                break;

            case 3: // '\003'
                itemLabels[2] = (new StringBuffer()).append(messages[52+96]).append(": ").append(messages[64+100]).toString();
                break;
            }
            StringBuffer stringbuffer2;
            (stringbuffer2 = new StringBuffer()).append(itemLabels[3]);
            itemLabels[3] = (new StringBuffer()).append(stringbuffer2).append(messages[flags[1] == 0 ? 77+100 : 78+100]).toString();
            // Entry 4 is the flags[2] toggle (command 29) only when the table holds it there, so
            // its suffix is appended only in that case.
            if(itemList[4] == 29)
            {
                StringBuffer stringbuffer3;
                (stringbuffer3 = new StringBuffer()).append(itemLabels[4]);
                itemLabels[4] = (new StringBuffer()).append(stringbuffer3).append(messages[flags[2] == 0 ? 77+100 : 78+100]).toString();
            }
            break;

        case 4 : // '\004'
            itemList = Drawable.confirmMenuIds;
            itemLabels = decodeStrings(Drawable.confirmMenuLabels);
            break;

        case 5 : // '\005'
            itemList = Drawable.helpMenuIds;
            itemLabels = decodeStrings(Drawable.helpMenuLabels);
            break;

        case 10 : // '\n'
        case 11 : // '\013'
        case 12 : // '\f'
        case 13 : // '\r'
            // Commands 10 to 13 only flip adjusting and keep the cursor where it is.
            adjusting = !adjusting;
            keepScroll = true;
            break;

        case 21 : // '\025'
        case 20 : // '\024'
            // When the slot checked by isIntZeroAt holds zero, the confirmation page is skipped.
            if(isIntZeroAt(difficulty != 0 ? 4 : 0))
                confirmed = true;
            if(!confirmed)
            {
                keyName = messages[250];
                if(difficulty == 0)
                    keyName += messages[237];
                else
                if(difficulty == 1)
                    keyName += messages[235];
                // This is the first pass of a two-step confirmation. The wrapped text becomes the
                // menu, and its last two ids become -2 (back) and this same command, so choosing
                // again re-enters here with confirmed set.
                keyName = (new StringBuffer()).append(keyName).append(messages[251]).append("|").append(messages[3+100]).append("|").append(messages[2+100]).toString();
                charBuffer = normalFont.wrapText(keyName, 152);
                keyName = new String(charBuffer);
                parseMenuItems(keyName);
                itemList[itemList.length - 2] = -2;
                itemList[itemList.length - 1] = command;
                confirmed = true;
                break;
            }
            setLabel(0, 93);
            setLabel(1, 93);
            itemList = Drawable.restartMenuIds;
            itemLabels = decodeStrings(Drawable.restartMenuLabels);
            hasFocus = false;
            // The screen is drawn and flushed before restoreStats and saveGame so that the display
            // updates before that work runs.
            drawScreen(31);
            buffer.refresh(true);
            restoreStats();
            saveGame();
            // Command 20 continues to state 7, and command 21 returns to the main menu.
            if(command == 20)
            {
                gameState = 7;
                break;
            }
            handleCommand(170);
            break;

        case 22 : // '\026'
            itemList = Drawable.manageMenuIds;
            itemLabels = decodeStrings(Drawable.manageMenuLabels);
            cursor = 3;
            scrollOffset = 0;
            keepScroll = true;
            break;

        case 23 : // '\027'
            handleCommand(170);
            break;

        case 25 : // '\031'
            // Cycles through 0 to 3, so a value of 3 wraps to 0. The label at the cursor is
            // rewritten in place because the menu stays open.
            playerStats[4] = ++playerStats[4] % 4;
            switch(playerStats[4])
            {
            case 0: // '\0'
                itemLabels[cursor] = (new StringBuffer()).append(messages[52+96]).append(": ").append(messages[67+100]).toString();
                break;

            case 1: // '\001'
                itemLabels[cursor] = (new StringBuffer()).append(messages[52+96]).append(": ").append(messages[66+100]).toString();
                break;

            case 2: // '\002'
                itemLabels[cursor] = (new StringBuffer()).append(messages[52+96]).append(": ").append(messages[65+100]).toString();
                break;

            case 3: // '\003'
                itemLabels[cursor] = (new StringBuffer()).append(messages[52+96]).append(": ").append(messages[64+100]).toString();
                break;
            }
            keepScroll = true;
            break;

        case 27 : // '\033'
            // Each toggle rewrites only the label under the cursor and persists the change
            // immediately with saveSettings.
            flags[13] = flags[13] != 0 ? 0 : 1;
            itemLabels[cursor] = (new StringBuffer()).append(messages[234]).append(messages[flags[13] == 0 ? 77+100 : 78+100]).toString();
            keepScroll = true;
            saveSettings();
            break;

        case 26 : // '\032'
            flags[12] = flags[12] != 0 ? 0 : 1;
            itemLabels[cursor] = (new StringBuffer()).append(messages[259]).append(messages[flags[12] == 0 ? 77+100 : 78+100]).toString();
            keepScroll = true;
            saveSettings();
            break;

        case 28 : // '\034'
            // The remaining amount is 25 × flags[6] × (flags[6] + 11) − flags[5]. For flags[6] = 3
            // and flags[5] = 900, this is 25×3×14 − 900 = 150. Cases 207 and 222 repeat this
            // formula and show it only while flags[6] is below 50.
            int i3 = 25 * flags[6] * (flags[6] + 11) - flags[5];
            keyName = (new StringBuffer()).append(messages[185]).append(flags[6]).append(".").toString();
            if(flags[6] < 50)
                keyName = (new StringBuffer()).append(keyName).append("|").append(messages[192]).append(i3).append(messages[193]).append(" ").append(messages[194]).toString();
            keyName = new String(normalFont.wrapText(keyName, 152));
            hasVibration = true;
            hasFocus = false;
            altText = messages[191];
            parseMenuItems(keyName);
            break;

        case 29 : // '\035'
            flags[2] = flags[2] != 0 ? 0 : 1;
            itemLabels[cursor] = (new StringBuffer()).append(messages[161]).append(messages[flags[2] == 0 ? 77+100 : 78+100]).toString();
            // Effects.trigger(300) runs only when flags[2] has just become zero.
            if(flags[2] == 0)
                Effects.trigger(300);
            keepScroll = true;
            saveSettings();
            break;

        case 30 : // '\036'
            flags[1] = flags[1] != 0 ? 0 : 1;
            itemLabels[cursor] = (new StringBuffer()).append(messages[160]).append(flags[1] == 0 ? messages[77+100] : messages[78+100]).toString();
            // refreshSlot(4) runs only when flags[1] has just become zero.
            if(flags[1] == 0)
                refreshSlot(4);
            keepScroll = true;
            saveSettings();
            break;

        case 31 : // '\037'
            if(difficulty == 2)
                keyName = new String(normalFont.wrapText(messages[Drawable.tutorialTextIds[comboCount]], 151));
            else
            {
                // encodedText is filled only on first use. Difficulty 0 uses the same two
                // loadMapData calls, in the same order, as command 172.
                if(encodedText == null)
                    if(difficulty == 0)
                    {
                        loadMapData(1, 0);
                        loadMapData(2, layoutValues[0]);
                    } else
                    {
                        encodedText = messages[238];
                    }
                keyName = new String(normalFont.wrapText(encodedText, 151));
            }
            hasVibration = true;
            hasFocus = false;
            altText = messages[159];
            parseMenuItems(keyName);
            break;

        case 32 : // ' '
            hasVibration = true;
            altText = messages[162];
            // This builds one entry per occupied slot plus a final back entry (-2). Slot ids 33 to
            // 48 limit it to 16 slots. With no slots, the back entry alone shows message 189
            // instead of 179.
            itemList = new int[(countOccupiedSlots()) + 1];
            itemLabels = new String[itemList.length];
            for(int i2 = 0; i2 < itemList.length - 1; i2++)
            {
                itemList[i2] = 33 + i2;
                itemLabels[i2] = messages[pageIds[i2]];
            }

            itemList[itemList.length - 1] = -2;
            itemLabels[itemLabels.length - 1] = messages[itemLabels.length != 1 ? 179 : 189];
            break;

        case 33 : // '!'
        case 34 : // '"'
        case 35 : // '#'
        case 36 : // '$'
        case 37 : // '%'
        case 38 : // '&'
        case 39 : // '\''
        case 40 : // '('
        case 41 : // ')'
        case 42 : // '*'
        case 43 : // '+'
        case 44 : // ','
        case 45 : // '-'
        case 46 : // '.'
        case 47 : // '/'
        case 48 : // '0'
            String s;
            // The selected label is read before itemLabels is replaced by the confirm labels.
            s = itemLabels[cursor];
            itemList = Drawable.deleteConfirmIds;
            itemLabels = decodeStrings(Drawable.deleteConfirmLabels);
            // deleteConfirmIds is shared and entry 3 is overwritten with 49 + slot, so confirming
            // dispatches to commands 49 to 64 for the same slot.
            itemList[3] = 49 + (command - 33);
            itemLabels[1] = (new StringBuffer()).append(s).append("?").toString();
            cursor = 4;
            scrollOffset = 0;
            keepScroll = true;
            break;

        case 49 : // '1'
        case 50 : // '2'
        case 51 : // '3'
        case 52 : // '4'
        case 53 : // '5'
        case 54 : // '6'
        case 55 : // '7'
        case 56 : // '8'
        case 57 : // '9'
        case 58 : // ':'
        case 59 : // ';'
        case 60 : // '<'
        case 61 : // '='
        case 62 : // '>'
        case 63 : // '?'
        case 64 : // '@'
            // Command 49 removes slot 0 and command 64 removes slot 15.
            removeSlot(command - 49);
            gameState = 7;
            refreshSlot(4);
            break;

        case 80 : // 'P'
        case 81 : // 'Q'
        case 82 : // 'R'
        case 83 : // 'S'
        case 84 : // 'T'
            drawMinimap(command);
            itemList = Drawable.minimapMenuIds;
            itemLabels = decodeStrings(Drawable.minimapMenuLabels);
            hasFocus = false;
            break;

        case 166: 
            if(Sim.moreGamesUri != null)
            {
                try
                {
                    // In MIDP, platformRequest returns true when the MIDlet must exit before the
                    // request can be handled, so the game quits in that case.
                    if(((MIDlet)simulator).platformRequest(Sim.moreGamesUri))
                        quitMidlet();
                }
                catch(ConnectionNotFoundException ex)
                {
                    // Clearing the URI makes the fallback text show now and skips the request on
                    // later visits.
                    Sim.moreGamesUri = null;
                }
            }
            if(Sim.moreGamesUri == null)
            {
                charBuffer = normalFont.wrapText(messages[Sim.moreGamesMode == Sim.moreGamesStatic ? 254 : 255], 152);
                keyName = new String(charBuffer);
                gameState = 31;
                itemList = Drawable.textScreenIds;
                itemLabels = (new String[] {
                    keyName
                });
                menuHeight = normalFont.measureLines(charBuffer);
            }
            break;

        case 167: 
        case 168: 
            copyStatsToBackup();
            // Command 168 selects difficulty 0 and 167 selects difficulty 1. The warning (169)
            // appears only when flags[12] is set and the matching slot is non-zero.
            difficulty = command != 168 ? 1 : 0;
            if(flags[12] != 0 && !isIntZeroAt(difficulty != 0 ? 4 : 0))
                handleCommand(169);
            else
                handleCommand(171);
            break;

        case 169: 
            itemList = Drawable.warningMenuIds;
            itemLabels = decodeStrings(Drawable.warningMenuLabels);
            gameState = 5;
            break;

        case 170: 
            if(Sim.moreGamesMode == Sim.moreGamesNone)
            {
                // When moreGamesMode is none, the last id and label are dropped. Copies are made
                // so the shared tables keep their full length.
                itemList = new int[Drawable.mainMenuIds.length - 1];
                short[] sh1 = new short[Drawable.mainMenuLabels.length - 1];
                System.arraycopy(Drawable.mainMenuIds, 0, itemList, 0, itemList.length);
                System.arraycopy(Drawable.mainMenuLabels, 0, sh1, 0, sh1.length);
                itemLabels = decodeStrings(sh1);
            } else
            {
                itemList = Drawable.mainMenuIds;
                itemLabels = decodeStrings(Drawable.mainMenuLabels);
            }
            gameState = 1;
            break;

        case 171: 
            // While flags[12] is zero, play is forced to difficulty 2. The previous value is kept
            // in savedDifficulty and the list is skipped.
            if(flags[12] == 0)
            {
                savedDifficulty = difficulty;
                difficulty = 2;
                handleCommand(174);
            } else
            {
                statusText2 = messages[64+124];
                setLabel(0, 93);
                setLabel(1, 93);
                drawScreen(31);
                buffer.refresh(true);
                if(difficulty == 0)
                {
                    scrollOffset = 0;
                    cursor = 0;
                    keepScroll = true;
                    // The list is loaded only when not cached. If the load fails, the main menu is
                    // shown instead.
                    if(cachedOffsets == null && !loadMapData(1, flags[6]))
                    {
                        handleCommand(170);
                        break;
                    }
                    cursor = selectedIndex;
                    // Keeps the selection visible with up to 3 entries above it, or 4 when it is
                    // the last entry. For example, selectedIndex 7 (not last) gives scrollOffset
                    // 4.
                    int j2 = selectedIndex != cachedOffsets.length - 1 ? 3 : 4;
                    scrollOffset = Math.max(0, cursor - j2);
                    statusText2 = "";
                    itemList = new int[cachedOffsets.length];
                    itemLabels = new String[cachedOffsets.length];
                    for(int l = 0; l < cachedOffsets.length; l++)
                    {
                        // Ids start at 174, and the switch handles only 174 to 203, so at most 30
                        // entries can be chosen.
                        itemList[l] = 174 + l;
                        itemLabels[l] = cachedStrings[l];
                    }

                    gameState = 2;
                } else
                {
                    handleCommand(174);
                }
            }
            break;

        case 172: 
            inGame = true;
            setLabel(0, 93);
            setLabel(1, 93);
            if(loadGame())
            {
                gameState = 6;
                if(difficulty == 0)
                {
                    loadMapData(1, 0);
                    loadMapData(2, layoutValues[0]);
                } else
                {
                    encodedText = messages[238];
                }
            } else
            {
                handleCommand(170);
            }
            break;

        case 173: 
            loadProgress = 0;
            loadProgressMax = 313;
            // gameState is set to 0 before drawing so that the loading screen, with its progress
            // out of 313, is what appears during loadMapData.
            gameState = 0;
            drawScreen(31);
            buffer.refresh(true);
            if(loadMapData(3, cachedOffsets[cellCount]))
                gameState = 6;
            else
                handleCommand(170);
            break;

        case 174: // '\256'
        case 175: // '\257'
        case 176: // '\260'
        case 177: // '\261'
        case 178: // '\262'
        case 179: // '\263'
        case 180: // '\264'
        case 181: // '\265'
        case 182: // '\266'
        case 183: // '\267'
        case 184: // '\270'
        case 185: // '\271'
        case 186: // '\272'
        case 187: // '\273'
        case 188: // '\274'
        case 189: // '\275'
        case 190: // '\276'
        case 191: // '\277'
        case 192: // '\300'
        case 193: // '\301'
        case 194: // '\302'
        case 195: // '\303'
        case 196: // '\304'
        case 197: // '\305'
        case 198: // '\306'
        case 199: // '\307'
        case 200: // '\310'
        case 201: // '\311'
        case 202: // '\312'
        case 203: // '\313'
            switch(difficulty)
            {
            case 0: // '\0'
                cellCount = command - 174;
                // pendingCount keeps the chosen entry for the completion bit set in case 222.
                pendingCount = cellCount;
                if(loadMapData(2, cachedOffsets[cellCount]))
                {
                    itemList = Drawable.levelMenuIds;
                    gameState = 3;
                } else
                {
                    handleCommand(170);
                }
                break;

            case 1: // '\001'
                encodedText = messages[238];
                gameState = 3;
                break;

            case 2: // '\002'
                encodedText = new String(normalFont.wrapText(messages[261], 156));
                gameState = 3;
                break;
            }
            break;

        case 204: 
            // The last settings entry is left out when altLanguageFlag is false and language is
            // not 0.
            int j1 = !Sim.altLanguageFlag && Sim.language != 0 ? BaseScreen.settingsMenuTextIds.length - 1 : BaseScreen.settingsMenuTextIds.length;
            int[] ai = new int[j1];
            String[] as1 = new String[j1];
            for(int k1 = 0; k1 < ai.length; k1++)
            {
                ai[k1] = BaseScreen.settingsMenuIds[k1];
                as1[k1] = messages[BaseScreen.settingsMenuTextIds[k1]];
            }

            itemList = ai;
            itemLabels = as1;
            // l1 tracks the label position because the optional flags[2] entry (29) shifts the
            // following flags[12] and flags[13] labels down by one.
            int l1 = 0;
            StringBuffer stringbuffer1;
            (stringbuffer1 = new StringBuffer()).append(itemLabels[l1]);
            itemLabels[l1] = (new StringBuffer()).append(stringbuffer1).append(messages[flags[1] == 0 ? 77+100 : 78+100]).toString();
            if(itemList[1] == 29)
            {
                StringBuffer stringbuffer4;
                (stringbuffer4 = new StringBuffer()).append(itemLabels[l1 + 1]);
                itemLabels[l1 + 1] = (new StringBuffer()).append(stringbuffer4).append(messages[flags[2] == 0 ? 77+100 : 78+100]).toString();
                l1++;
            }
            StringBuffer stringbuffer5;
            (stringbuffer5 = new StringBuffer()).append(itemLabels[l1 + 1]);
            itemLabels[l1 + 1] = (new StringBuffer()).append(stringbuffer5).append(messages[flags[12] == 0 ? 77+100 : 78+100]).toString();
            l1++;
            StringBuffer stringbuffer6;
            (stringbuffer6 = new StringBuffer()).append(itemLabels[l1 + 1]);
            itemLabels[l1 + 1] = (new StringBuffer()).append(stringbuffer6).append(messages[flags[13] == 0 ? 77+100 : 78+100]).toString();
            gameState = 4;
            break;

        case 205: 
            itemList = Drawable.confirmMenuIds;
            itemLabels = decodeStrings(Drawable.confirmMenuLabels);
            gameState = 14;
            break;

        case 206: // '\316'
            charBuffer = normalFont.wrapText(messages[190], 152);
            keyName = new String(charBuffer);
            itemList = Drawable.textScreenIds;
            itemLabels = (new String[] {
                keyName
            });
            menuHeight = normalFont.measureLines(charBuffer);
            gameState = 15;
            break;

        case 208: // '\320'
            statusText2 = messages[216];
            gameState = 27;
            break;

        case 207: 
            int i1 = 25 * flags[6] * (flags[6] + 11) - flags[5];
            statusText2 = (new StringBuffer()).append(messages[185]).append(Integer.toString(flags[6])).append(".").toString();
            if(flags[6] < 50)
            {
                statusText2 = (new StringBuffer()).append(statusText2).append("|").append(messages[192]).append(Integer.toString(i1)).append(messages[193]).toString();
                statusText2 = (new StringBuffer()).append(statusText2).append("|").append(messages[194]).toString();
            }
            gameState = 28;
            break;

        case 209: 
            charBuffer = normalFont.wrapText(messages[208], 152);
            keyName = new String(charBuffer);
            // In state 11, the text is shown in place under a title without changing gameState.
            // Otherwise it becomes its own text screen. Commands 210 to 215 repeat this pattern.
            if(gameState != 11)
            {
                gameState = 20;
                itemList = Drawable.textScreenIds;
                itemLabels = (new String[] {
                    keyName
                });
                menuHeight = normalFont.measureLines(charBuffer);
            } else
            {
                keepScroll = true;
                confirmed2 = true;
                hasFocus = false;
                altText = messages[203];
                parseMenuItems(keyName);
            }
            break;

        case 210: 
            charBuffer = normalFont.wrapText(messages[209], 152);
            keyName = new String(charBuffer);
            if(gameState != 11)
            {
                gameState = 21;
                itemList = Drawable.textScreenIds;
                itemLabels = (new String[] {
                    keyName
                });
                menuHeight = normalFont.measureLines(charBuffer);
            } else
            {
                keepScroll = true;
                confirmed2 = true;
                hasFocus = false;
                altText = messages[204];
                parseMenuItems(keyName);
            }
            break;

        case 211: // '\323'
            charBuffer = normalFont.wrapText(messages[210], 152);
            keyName = new String(charBuffer);
            if(gameState != 11)
            {
                gameState = 22;
                itemList = Drawable.textScreenIds;
                itemLabels = (new String[] {
                    keyName
                });
                menuHeight = normalFont.measureLines(charBuffer);
            } else
            {
                keepScroll = true;
                confirmed2 = true;
                hasFocus = false;
                altText = messages[97];
                parseMenuItems(keyName);
            }
            break;

        case 212: // '\324'
            charBuffer = normalFont.wrapText(messages[211], 152);
            keyName = new String(charBuffer);
            if(gameState != 11)
            {
                gameState = 23;
                itemList = Drawable.textScreenIds;
                itemLabels = (new String[] {
                    keyName
                });
                menuHeight = normalFont.measureLines(charBuffer);
            } else
            {
                keepScroll = true;
                confirmed2 = true;
                hasFocus = false;
                altText = messages[52+96];
                parseMenuItems(keyName);
            }
            break;

        case 213: // '\325'
            charBuffer = normalFont.wrapText(messages[212], 152);
            keyName = new String(charBuffer);
            if(gameState != 11)
            {
                gameState = 24;
                itemList = Drawable.textScreenIds;
                itemLabels = (new String[] {
                    keyName
                });
                menuHeight = normalFont.measureLines(charBuffer);
            } else
            {
                keepScroll = true;
                confirmed2 = true;
                hasFocus = false;
                altText = messages[205];
                parseMenuItems(keyName);
            }
            break;

        case 214: // '\326'
            charBuffer = normalFont.wrapText(messages[213], 152);
            keyName = new String(charBuffer);
            if(gameState != 11)
            {
                gameState = 25;
                itemList = Drawable.textScreenIds;
                itemLabels = (new String[] {
                    keyName
                });
                menuHeight = normalFont.measureLines(charBuffer);
            } else
            {
                keepScroll = true;
                confirmed2 = true;
                hasFocus = false;
                altText = messages[206];
                parseMenuItems(keyName);
            }
            break;

        case 215: // '\327'
            charBuffer = normalFont.wrapText(messages[214], 152);
            keyName = new String(charBuffer);
            if(gameState != 11)
            {
                gameState = 26;
                itemList = Drawable.textScreenIds;
                itemLabels = (new String[] {
                    keyName
                });
                menuHeight = normalFont.measureLines(charBuffer);
            } else
            {
                keepScroll = true;
                confirmed2 = true;
                hasFocus = false;
                altText = messages[149];
                parseMenuItems(keyName);
            }
            break;

        case 216: 
            itemList = Drawable.difficultyMenuIds;
            itemLabels = decodeStrings(Drawable.difficultyMenuLabels);
            gameState = 30;
            break;

        case 222: 
            itemList = Drawable.resultMenuIds;
            itemLabels[0] = "";
            // The boardCounts[24] part is added only when the value is 60 or more. boardCounts[26]
            // is a slot index, and a negative value skips that part.
            if(boardCounts[24] >= 60)
            {
                itemLabels[0] = (new StringBuffer()).append(itemLabels[0]).append(Integer.toString(boardCounts[24])).append(messages[52+135]).toString();
                if(boardCounts[25] > 0)
                {
                    itemLabels[0] = (new StringBuffer()).append(itemLabels[0]).append(messages[52+133]).append(Integer.toString(boardCounts[25])).append(".|").toString();
                } else
                if(flags[6] < 50)
                {
                    int j = 25 * flags[6] * (flags[6] + 11) - flags[5];
                    itemLabels[0] = (new StringBuffer()).append(itemLabels[0]).append(messages[192]).append(Integer.toString(j)).append(messages[193]).append(" ").append(messages[194]).toString();
                }
            }
            if(boardCounts[26] >= 0)
            {
                itemLabels[0] = (new StringBuffer()).append(itemLabels[0]).append(messages[79+64]).append(messages[pageIds[boardCounts[26]]]).append("|").toString();
                if(getSlotSpeed(boardCounts[26]) == 0)
                    itemLabels[0] = (new StringBuffer()).append(itemLabels[0]).append(messages[89+136]).append("|").toString();
                else
                if(getSlotSpeed(boardCounts[26]) == 1)
                    itemLabels[0] = (new StringBuffer()).append(itemLabels[0]).append(messages[88+136]).append("|").toString();
            }
            // flags[10] holds one bit per list entry, and the extra text is added only the first
            // time that entry is completed. pendingCount is at most 29, so 1 << pendingCount stays
            // within an int.
            if((flags[10] & 1 << pendingCount) == 0)
            {
                flags[10] |= 1 << pendingCount;
                loadMapData(1, flags[6]);
                if(turnCount + 5 <= turnCount2)
                    itemLabels[0] = (new StringBuffer()).append(itemLabels[0]).append(messages[97+136]).toString();
            }
            // The message chosen by flags[14] appears once. After that, flags[14] stays 1 and the
            // other wrapping is used.
            if(turnCount == turnCount2 && flags[14] == 0)
            {
                itemLabels[0] = (new StringBuffer()).append(messages[116+136]).append(itemLabels[0]).toString();
                flags[14] = 1;
            } else
            {
                itemLabels[0] = (new StringBuffer()).append(messages[78+64]).append(itemLabels[0]).toString();
                itemLabels[0] = (new StringBuffer()).append(itemLabels[0]).append(messages[80+64]).toString();
            }
            // For each of the 16 slots with speed 1, the value at enemyY[25 + k × 10] is cleared.
            // This assumes a stride of 10 per slot.
            for(int k = 0; k < 16; k++)
                if(getSlotSpeed(k) == 1)
                    enemyY[25 + k * 10] = 0;

            charBuffer = normalFont.wrapText(itemLabels[0], 152);
            itemLabels[0] = new String(charBuffer);
            menuHeight = normalFont.measureLines(charBuffer);
            restoreStats();
            saveSettings();
            break;

        case 223: 
            statusText2 = (new StringBuffer()).append(messages[222]).append(messages[223]).append(messages[138]).append("?").toString();
            gameState = 29;
            break;

        case 219: 
        case 220: 
        case 221: 
        case 218: 
        case 217: 
            // Commands 217 to 221 select difficulty3 values 1 to 5. Resources are reloaded only
            // when the value changes, and cachedOffsets is cleared so the list is rebuilt.
            if(flags[9] != (command - 217) + 1)
            {
                statusText2 = messages[64+124];
                setLabel(0, 93);
                setLabel(1, 93);
                drawScreen(31);
                buffer.refresh(true);
                difficulty3 = (command - 217) + 1;
                flags[9] = difficulty3;
                cachedOffsets = null;
                loadResources();
                saveSettings();
            }
            gameState = 1;
            handleCommand(170);
            break;
        }
        if(!keepScroll)
        {
            scrollOffset = 0;
            cursor = 0;
        }
        // skip entries that are hidden (-1)
        for(; cursor < itemList.length - 1 && itemList[cursor] == -1 && !itemList.equals(Drawable.restartMenuIds); cursor++);
        if(!hasFocus)
            dirty = true;
        // The screen is redrawn only when the state shown is the one just set.
        if(currentScreen == gameState)
            drawScreen(31);
    }
}
