/*
 * Runs a tile-based city-building simulation on a MIDP canvas, with all game state held in static
 * fields that every method shares. The run thread first calls runInitStep five times to allocate
 * buffers, fonts, arrays, settings and images. It then loops: it times the splash screens and runs
 * screen setup whenever gameState changes. It also takes one queued key event, turns the held keys
 * into a single pressedKey, dispatches that key by gameState, advances simulateStep at the chosen
 * speed, scrolls the hint strip and flushes the back buffer. handleCommand builds menus and pages
 * into itemList and itemLabels, and drawScreen paints the current state into the back buffer,
 * choosing areas by dirty bits. simulateStep handles one map row per call, adding into pending
 * block maps and tallies that replace the live ones after the last row; settings, saved games and
 * a 12-byte marker record live in RecordStores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The midlet creates one instance. Its constructor seeds random, and its run method is the game
 * thread. Nearly every member is static, so the instance matters only for the Canvas callbacks
 * (paint, the key events, getGameAction) and for the back-buffer Renderer built in init step 1.
 */
public final class GameCanvas extends BaseScreen implements Drawable, SpriteTables, Runnable {

	/**
	 * normalFont draws ordinary text and highlightFont draws the row under the cursor. Both are
	 * built in init step 1 from the same character list and glyphWidthTable.
	 */
	private static BitmapFont normalFont, highlightFont;
	/**
	 * Texts of the left and right soft keys, painted on the bottom bar. setLabel fills them from
	 * messages, and init step 4 sets both empty so the bar can be drawn before any state has set
	 * them.
	 */
	private static String leftSoftLabel, rightSoftLabel;
	/**
	 * Created in the constructor. randomBelow depends on it, and so do map generation, the choice
	 * of unpowered consumers, fires and every random event, so none of these may run before a
	 * GameCanvas exists.
	 */
	private static Random random;
	/**
	 * mapListCursor remembers the highlighted row of the map list (state 2), so command 171 can
	 * reopen the list on it. mapCount is the total number of maps in maplist.bin, which command
	 * 222 compares against the number completed.
	 */
	private static int mapListCursor = 0, mapCount;
	/**
	 * gameState selects the screen drawn and the key handling in run. currentScreen is the state
	 * whose setup (soft labels, camera) has already run, so a mismatch triggers setup on the next
	 * pass. initStep counts init steps; it is 5 once runInitStep is done, and resume checks that
	 * before drawing.
	 */
	public static int gameState = 0, currentScreen = -1, initStep = 0;
	/**
	 * profile holds 200 persisted ints: settings, level counters, completion bits and 16 reward
	 * slots. workingProfile is the copy a game changes, merged back by copyRewardsToProfile, and
	 * the two name-id arrays pair with those slots. mapParams holds the 160 ints read from a map
	 * file or a saved game.
	 */
	private static int[] profile, workingProfile, rewardNameIds, workingRewardNameIds, mapParams;
	/**
	 * Result of the last normalFont.wrapText call, kept as chars for measureHeight and as a
	 * String. Confirmation, help, about and result pages build their labels from it.
	 */
	private static String wrappedText;
	private static char[] wrappedChars;
	/**
	 * Message id of the reward the current map can grant. runMapEvent copies it into
	 * workingRewardNameIds when a slot is awarded, and saved games store it.
	 */
	private static int mapRewardNameId;
	/**
	 * One message id per trigger entry: when trigger k fires, runMapEvent puts entry k's message
	 * in the hint strip. createEmptyMap and generateMap set entry 0 themselves.
	 */
	private static int[] eventMessageIds;
	/**
	 * completedMapCount is the number of set bits of profile[10] among the maps in the file.
	 * playedMapIndex is the list position of the map being played; it is saved with the game so
	 * command 222 can mark that map completed.
	 */
	private static int completedMapCount, playedMapIndex;
	/**
	 * Text scrolling in the one-line strip under the status bar; null hides it. run moves it left
	 * and drops it after hintPassesLeft passes.
	 */
	private static String hintText;
	/**
	 * Set by resume so that run clears currentKeys and previousKeys once, and keys held before the
	 * pause do not count as still held.
	 */
	public static boolean justResumed = false;
	/**
	 * lastHintEntry stops the same trigger from adding its message twice in a row. hintWidth is
	 * the pixel width of hintText, which tells run when the text has scrolled off. hintScrollX is
	 * its x offset and hintPassesLeft the number of passes still to show.
	 */
	private static int lastHintEntry = -1, hintWidth = 0, hintScrollX = 0, hintPassesLeft = 0;
	/**
	 * playerStats holds the game in progress and is saved whole: view and cursor, speed, date,
	 * population, funds, tax and budget rows, demand bars and event positions. boardCounts holds
	 * tallies from the row scan, mostly in pairs whose second index is filled during a pass and
	 * copied into the first at its end. It also holds the scan row in index 0 and the block grid
	 * size in indices 28 and 29.
	 */
	private static int[] playerStats, boardCounts;
	/**
	 * Tile type per cell, indexed [row][col]. Type 32 marks a cell covered by a larger structure;
	 * the structure's type is stored only at its origin, the cell with the lowest row and column
	 * of the square.
	 */
	private static byte[][] terrainGrid;
	/**
	 * Packed data per cell. Bit 31 marks unpowered, bit 30 fire spreading and bit 29 burning.
	 * Zones keep their level in bits 0-3 and their land level in bits 4-7. Roads and rails keep a
	 * traffic level in the low byte, tile 54 keeps a sprite there plus two effects in bits 8-27,
	 * and type 32 cells keep their origin's column and row.
	 */
	private static int[][] tileData;
	/**
	 * Block maps with one entry per 6x6-cell block, up to 10 by 10. Each scan pass adds into the
	 * pending copies. After the last row the live copies, which crimeAt, pollutionAt and the other
	 * readers use, are overwritten with the pending ones.
	 */
	private static byte[][] policeCoverage, pendingPoliceCoverage, fireCoverage, pendingFireCoverage, pollutionMap, pendingPollutionMap;
	/**
	 * Population per block, stored as shorts so values beyond the byte range fit. addPopulation
	 * saturates at Short.MAX_VALUE.
	 */
	private static short[][] densityMap, pendingDensityMap;
	/**
	 * Land value per block, raised by water and by some facility tiles during the scan;
	 * landLevelAt divides it by 3.
	 */
	private static byte[][] landValueMap, pendingLandValueMap;
	/**
	 * Ids and names of the maps offered in the list, a prefix of maplist.bin sized by
	 * loadMapData(1). Setting mapIds to null forces a reload with the current completion count.
	 */
	private static int[] mapIds;
	private static String[] mapNames;
	/**
	 * Briefing text of the chosen map, or a fixed message in the other play modes. Command 31
	 * reloads it when it is null.
	 */
	private static String briefingText;
	/**
	 * Index into mapIds of the map picked in the list; command 173 loads that map in full.
	 */
	private static int chosenMapIndex;
	/**
	 * Ids of the current list, parallel to itemLabels. -1 marks a hidden row and -2 goes back.
	 * Values from 40 select reward slots, and other values are commands or, in state 9, tool
	 * items.
	 */
	private static int[] itemList;
	private static String[] itemLabels;
	/**
	 * Counts and whole percentages for the stats page: zone types 33, 34 and 35, then all facility
	 * tiles together.
	 */
	private static int[] zoneCounts = new int[4], zonePercents = new int[4];
	/**
	 * Count of each of the 60 tile types over the map. pendingTileCounts is filled during a pass
	 * and copied over at its end. Power consumers are counted only while powered.
	 */
	private static short[] tileCounts, pendingTileCounts;
	/**
	 * One flag per power consumer, in row-scan order. pickUnpoweredBuildings sets a random subset,
	 * and the scan marks the matching consumers unpowered.
	 */
	private static byte[] unpoweredFlags;
	/**
	 * selectedTool is the item the fire key places: 0 demolishes, and 40 and above are reward
	 * slots. toolBeforeQuery keeps it while query mode is on.
	 */
	private static int selectedTool, toolBeforeQuery;
	/**
	 * Cursor positions in the tool-group column (state 8) and in the side menu (state 10); the
	 * offsets are added to them whenever their tables are indexed.
	 */
	private static int toolGroupIndex = 0, toolGroupOffset = 0, sideMenuIndex = 0, sideMenuOffset = 0;
	/**
	 * Highlighted row of the current list, or the grid position in state 9. handleCommand resets
	 * it unless keepScroll is set.
	 */
	private static int cursor;
	/**
	 * First visible row of the current list; drawScreen places rows relative to it.
	 */
	private static int scrollOffset;
	/**
	 * Vertical offset of scrolling text pages. It is 0 at the top and becomes more negative in
	 * steps of 16 as the page scrolls down.
	 */
	private static int textScrollY;
	/**
	 * pressedKey is the action taken this pass, or -1. currentKeys and previousKeys are the held
	 * masks for this pass and the last one, compared to find new presses. contentHeight is the
	 * pixel height of the current page, used for scroll limits and arrows.
	 */
	private static int pressedKey = -1, currentKeys = 0, previousKeys = 0, contentHeight;
	/**
	 * adjusting is true while a budget row is being changed with the arrow keys. needsRedraw is
	 * set by drawScreen and tells run to flush the back buffer once per pass.
	 */
	private static boolean adjusting, needsRedraw;
	/**
	 * A non-empty dialogText replaces the content of list screens with a centred message, used for
	 * loading notices, errors and confirmations.
	 */
	private static String dialogText = "";
	/**
	 * Loading bar state: the bar is 132 * loadProgress / loadProgressMax pixels wide, so each
	 * loader sets the maximum to the number of steps it will report.
	 */
	private static int loadProgress = 0, loadProgressMax = 40;
	/**
	 * Sprite sheets by index, 30 entries. loadImages fills 0 to 27, and 28 and 29 hold the splash
	 * and rating images while the splashes show.
	 */
	private static Image[] images;
	/**
	 * boardImage (180x146) caches the rendered map view and is redrawn only when bit 32 of
	 * drawScreen's dirty mask is set. minimapImage holds the 120x120 overlay made by drawMinimap.
	 */
	private static Image boardImage, minimapImage;
	public static Image loadingImage;
	/**
	 * Renderers that draw into boardImage and minimapImage, both created in init step 0.
	 */
	private static Renderer boardRenderer;
	private static Renderer minimapRenderer;
	/**
	 * Title of the current minimap overlay, shown in the message strip while the overlay page is
	 * open.
	 */
	private static String minimapTitle;
	/**
	 * Time at which the animation frames last advanced. simulateStep moves them on at most once a
	 * second.
	 */
	private static long lastAnimTime = 0;
	/**
	 * animFrame alternates the two fire frames and tileAnimFrame cycles the three traffic frames.
	 * latchedKeys is a key mask captured from events, and starPressCount counts consecutive star
	 * presses.
	 */
	private static int animFrame = 0, tileAnimFrame = 0, latchedKeys = 0, starPressCount = 0;
	/**
	 * Language choice, persisted in profile[9]. 0 means none chosen yet, which opens the language
	 * menu after the splash when the menu is enabled; 2 loads alternate images for indices 0-2 and
	 * 7-9.
	 */
	public static int chosenLanguage = 0;
	/**
	 * fastCursor moves the cursor 6 cells per key, and queryMode shows what lies under the cursor
	 * instead of building. mapRewardWon and mapCompleted pick the map-list icons. The three force
	 * flags make their event start on the next step.
	 */
	private static boolean fastCursor, queryMode, cheatMode, mapRewardWon, mapCompleted, forceRoamEvent, forceWanderEvent, forceLineEvent;
	/**
	 * The midlet, used for resources, app properties, platform requests and exit.
	 */
	public static Sim midlet;
	/**
	 * Loop condition of run; enableRunLoop sets it.
	 */
	public static boolean isRunning;
	/**
	 * Renderer on the back buffer, which paint copies to the screen; all screen drawing goes
	 * through it.
	 */
	private static Renderer buffer;
	/**
	 * The scratchpad record: three big-endian ints. Offset 0 holds the map id of the scenario save
	 * and offset 4 the id of the other save, 0 meaning none. Offset 8 becomes 100 after settings
	 * are saved, and a zero there at start-up resets progress.
	 */
	private static byte[] saveBuffer = new byte[12];
	/**
	 * Strings of the chosen language, filled by loadResources; ids into it come from the tables,
	 * the map files and the profile.
	 */
	private static final String[] messages = new String[280];
	/**
	 * Time at the start of the current loop pass. Timers compare against it instead of reading the
	 * clock again.
	 */
	private static long frameTime = System.currentTimeMillis();
	/**
	 * stripMessageShown lets the strip alternate between a menu caption and the hint, and
	 * confirmed makes commands 20 and 21 save on their second run. inOptionsPage and inHelpPage
	 * mark text pages opened from the side menu, so back returns to their list. listSelectable is
	 * false for pages whose rows cannot be chosen.
	 */
	private static boolean stripMessageShown, confirmed, inOptionsPage, inHelpPage, listSelectable;
	/**
	 * Caption for option and help pages, drawn in the strip in state 11.
	 */
	private static String pageTitle = null;
	/**
	 * Makes run redo screen setup even though gameState has not changed, for example to update the
	 * soft labels when a list becomes non-selectable.
	 */
	private static boolean forceScreenSetup = false;
	/**
	 * playMode 0 plays maps from the list, 1 a generated map and 2 the tutorial on an empty map;
	 * savedPlayMode restores the earlier mode after the tutorial. tutorialBox picks the tutorial
	 * overlay (0 none), tutorialStep the lesson, and tutorialActionCount the actions done in it.
	 */
	private static int playMode, savedPlayMode, tutorialBox = 0, tutorialStep = 0, tutorialActionCount = 1;
	private static String tutorialBoxText = null;
	/**
	 * Time the tutorial pause began in tryUseTool.
	 */
	private static long tutorialHoldStart = 0;
	/**
	 * Off-screen image of the full 176x220 screen, created in init step 0.
	 */
	private static Image backBufferImage;
	/**
	 * Key events from keyPressed and keyReleased, at most 4 at a time. run consumes one per pass,
	 * so quick taps are spread over several passes.
	 */
	private static final Vector eventQueue = new Vector(4);
	/**
	 * Set by command 172 so that resetSimulation, called from loadGame, keeps the saved
	 * population.
	 */
	private static boolean loadingSavedGame = false;
	/**
	 * Set when a roaming event starts, which then blocks any further ones. initBoardLayout clears
	 * it for each new map.
	 */
	public static boolean roamEventOccurred = false;
	/**
	 * One bit per action code for the keys currently down, built from the event queue.
	 */
	private static int heldKeys = 0;

	/**
	 * Stores the midlet and seeds random. All other setup happens in runInitStep on the game
	 * thread.
	 */
	public GameCanvas(Sim sim) {
		random = new Random();
		midlet = sim;
	}

	/**
	 * Reads strings.bin: a table of 562 little-endian 16-bit entries followed by string data.
	 * String k's length is entry k+1 minus entry k, so entries 0, 12 and 30 give lengths 12 and
	 * 18. The method skips the earlier section's data, decodes 280 strings as UTF-8 into messages
	 * and loads images 0-9. An IOException stops it silently, leaving later strings and images
	 * unset.
	 */
	private static void loadResources() {
		InputStream reader = midlet.getClass().getResourceAsStream("/strings.bin");
		// Offset table: 16-bit little-endian entries, 281 per language section
		int[] offsets = new int[562];
		try {
			for (int index = 0; index < offsets.length; index++) {
				offsets[index] = reader.read();
				offsets[index] += reader.read() << 8;
			}

			// With Sim.language 0 the section comes from chosenLanguage (0 or 1 selects section 0, 2
			// selects section 1); otherwise Sim.language counts sections from 1.
			int sectionIndex = Sim.language == 0 ? (chosenLanguage > 0 ? chosenLanguage - 1 : 0) : Sim.language - 1;
			int offsetIndex = 0;
			// Skipping section s means skipping the data for the first 281*s table steps, so
			// section 1 starts at entry 281.
			for (offsetIndex = 0; offsetIndex < 281 * sectionIndex; offsetIndex++) {
				// skip may stop short (at the end of a buffer), so it is repeated until done
				for (long left = offsets[offsetIndex + 1] - offsets[offsetIndex]; left > 0; left -= reader.skip(left)) {
				}
			}
			for (int msgIndex = 0; msgIndex < messages.length; msgIndex++) {
				// Each string's bytes run from entry offsetIndex to entry offsetIndex+1.
				// offsetIndex advances with msgIndex, so the last string read ends at entry 281*s
				// + 280.
				byte[] tempBuffer = new byte[offsets[offsetIndex + 1] - offsets[offsetIndex]];
				reader.read(tempBuffer);
				messages[msgIndex] = new String(tempBuffer, "UTF-8");
				if (msgIndex == 190) {
					// Substitute the application version for the '%' placeholder
					String version = messages[190];
					int tokenIdx = version.indexOf('%');
					messages[190] = version.substring(0, tokenIdx) + midlet.getAppProperty("MIDlet-Version") + version.substring(tokenIdx + 1);
				}
				offsetIndex++;
			}
			reader.close();

			// Images 0-9 are loaded here so they exist before loadImages runs; loadImages loads
			// 0-27 again later.
			for (int img = 0; img < 10; img++) {
				if (chosenLanguage == 2 && (img == 0 || img == 1 || img == 2 || img == 7 || img == 8 || img == 9)) {
					images[img] = Image.createImage("/" + img + "_ru.png");
				} else {
					images[img] = Image.createImage("/" + img + ".png");
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Turns a table of message ids into display strings, each laid out by Renderer.layoutText for
	 * width 152. The result is a new array on every call, so callers may change its entries
	 * without touching the tables.
	 */
	private static String[] decodeStrings(short[] sources) {
		String[] result = new String[sources.length];
		for (int i = 0; i < sources.length; i++) {
			result[i] = new String(Renderer.layoutText(messages[sources[i]], 152));
		}
		return result;
	}

	/**
	 * Splits '|'-separated text into itemLabels, one row per part, and fills itemList with -1 so
	 * no row can be chosen. For "a|b|c" the count is 3, the rows are "a", "b" and "c", and
	 * contentHeight becomes 48 at 16 pixels per row. Commands 20 and 21 then overwrite the last
	 * two ids to make those rows selectable.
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
			int endIdx = idx < itemLabels.length - 1 ? input.indexOf('|', startIdx) : input.length();
			itemList[idx] = -1;
			itemLabels[idx] = input.substring(startIdx, endIdx);
			startIdx = endIdx + 1;
		}
		contentHeight = 16 * itemLabels.length;
	}

	/**
	 * The result is "|" then "_" when negative or "+" otherwise (0 gives "+"), then the stat's
	 * message. Table rows clamp to the last row, and an unknown kind yields "|+" alone.
	 */
	private static String buildStatusLabel(int kind, int amount) {
		// The sign marker comes from the value computed in the first switch, the text from kind in
		// the second.
		String result = "|";
		int value = 0;
		switch (kind) {
		case 1:
			// Kinds 1 and 2 take the first column of an influenceLevels row and negate it, so a
			// positive coverage entry gives the "_" marker.
			value = -Drawable.influenceLevels[Math.min(amount, Drawable.influenceLevels.length - 1)][0];
			break;
		case 2:
			value = -Drawable.influenceLevels[Math.min(amount, Drawable.influenceLevels.length - 1)][0];
			break;
		case 3:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			value = amount;
			break;
		case 4:
			// Kind 4 uses the first column of a buildingPollution row without negation.
			value = Drawable.buildingPollution[Math.min(amount, Drawable.buildingPollution.length - 1)][0];
			break;
		}
		result = value < 0 ? result + "_" : result + "+";
		switch (kind) {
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
	 * Sound plays only while profile[1] is zero.
	 */
	private static void playSound(int slot) {
		if (profile[1] == 0) {
			Audio.play(slot);
		}
	}

	/**
	 * Loads the 12-byte marker record into saveBuffer. On first run the store is empty, so the
	 * current saveBuffer is written as record 1 instead and stays in memory as is.
	 */
	private static void loadScratchpad() {
		try {
			RecordStore store = RecordStore.openRecordStore("scratchpad", true);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				saveScratchpad();
				return;
			}
			// A failure while reading leaves saveBuffer as it was.
			saveBuffer = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes saveBuffer as record 1 of "scratchpad", adding the record when the store is new.
	 * Failures are ignored after an attempt to close the store.
	 */
	public static void saveScratchpad() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("scratchpad", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(saveBuffer, 0, saveBuffer.length);
			} else {
				store.setRecord(1, saveBuffer, 0, saveBuffer.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			closeStore(store);
		}
	}

	/**
	 * Closes a store that a read or a failed write left open; a store that never opened (null) or
	 * will not close is passed over.
	 */
	private static void closeStore(RecordStore store) {
		try {
			store.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	/**
	 * The unsigned shift clears the sign bit, so the result lies in 0..bound-1; bound must
	 * be positive.
	 */
	private static int randomBelow(int bound) {
		return (random.nextInt() >>> 1) % bound;
	}

	/**
	 * 360 units per year: time 400 is in year 1.
	 */
	private static int yearOf(int time) {
		return time / 360;
	}

	/**
	 * 30 units per month, giving months 1..12: time 400 gives 400 / 30 = 13, then 13 % 12 = 1,
	 * then plus 1 gives month 2.
	 */
	private static int monthOf(long time) {
		return (int) (time / 30L % 12L + 1L);
	}

	/**
	 * workingProfile holds 16 slot records of 10 ints starting at index 16, so field k of slot s is
	 * at 16 + 10*s + k, covering 16..175; index 176 sits just after.
	 */
	private static int getRewardId(int slot) {
		return workingProfile[16 + 10 * slot];
	}

	/**
	 * Field 1: the funds it costs to place the reward; isLocked compares it with playerStats[7].
	 */
	private static int getRewardPrice(int slot) {
		return workingProfile[17 + 10 * slot];
	}

	/**
	 * Field 2: the tool item whose tile and icon the reward uses; tryUseTool looks up that item's
	 * tile in tileIds.
	 */
	private static int getRewardItem(int slot) {
		return workingProfile[18 + 10 * slot];
	}

	/**
	 * Field 3: 0 removes the slot after one placement. 1 allows one placement per map, with the
	 * map recorded in field 9.
	 */
	private static int getRewardUseLimit(int slot) {
		return workingProfile[19 + 10 * slot];
	}

	/**
	 * Fields 4 to 7 are the two effect kinds and amounts that tryUseTool packs into the placed
	 * tile's data.
	 */
	private static int getRewardEffect1Kind(int slot) {
		return workingProfile[20 + 10 * slot];
	}

	private static int getRewardEffect1Amount(int slot) {
		return workingProfile[21 + 10 * slot];
	}

	private static int getRewardEffect2Kind(int slot) {
		return workingProfile[22 + 10 * slot];
	}

	private static int getRewardEffect2Amount(int slot) {
		return workingProfile[23 + 10 * slot];
	}

	/**
	 * Field 8: id of the map that granted the reward, set by runMapEvent.
	 */
	private static int getRewardSourceMap(int slot) {
		return workingProfile[24 + 10 * slot];
	}

	/**
	 * Field 9: id of the map this reward was last placed on, for use limit 1; initBoardLayout
	 * clears it on every new map.
	 */
	private static int getRewardUsedOnMap(int slot) {
		return workingProfile[25 + 10 * slot];
	}

	/**
	 * Counts non-empty slots (id not 0) among all 16. runMapEvent appends a new reward at the
	 * index this returns, so occupied slots are expected to form the front of the array.
	 */
	private static int countRewards() {
		int total = 0;
		for (int slot = 0; slot < 16; slot++) {
			if (getRewardId(slot) != 0) {
				total++;
			}
		}
		return total;
	}

	/**
	 * An id of 0 matches any empty slot.
	 */
	private static boolean hasRewardId(int rewardId) {
		for (int slot = 0; slot < 16; slot++) {
			if (getRewardId(slot) == rewardId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The map list uses this to show the reward icon for maps that have already granted one.
	 */
	private static boolean hasRewardFromMap(int mapId) {
		for (int slot = 0; slot < 16; slot++) {
			if (getRewardSourceMap(slot) == mapId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts a game's working copy from the stored profile. Commands 167 and 168 call it before a
	 * scenario or generated game begins.
	 */
	private static void copyProfileToWorking() {
		System.arraycopy(profile, 0, workingProfile, 0, profile.length);
		System.arraycopy(rewardNameIds, 0, workingRewardNameIds, 0, rewardNameIds.length);
		workingProfile[176] = profile[176];
	}

	/**
	 * Shifts the later slot records and workingRewardNameIds entries down one place, overwriting
	 * the given slot, then clears workingProfile[176].
	 */
	private static void removeReward(int slot) {
		// The copy reads through index 185 and workingRewardNameIds[16], so the vacated slot 15 is
		// filled from the entries just past the slot area.
		System.arraycopy(workingProfile, 16 + 10 * (slot + 1), workingProfile, 16 + 10 * slot, 10 * (16 - slot));
		System.arraycopy(workingRewardNameIds, slot + 1, workingRewardNameIds, slot, 16 - slot);
		workingProfile[176] = 0;
	}

	/**
	 * Only the slot area 16..175 is copied back, so profile[0..15] keep their current values, unlike
	 * copyProfileToWorking which copies all of profile.
	 */
	private static void copyRewardsToProfile() {
		System.arraycopy(workingProfile, 16, profile, 16, 160);
		System.arraycopy(workingRewardNameIds, 0, rewardNameIds, 0, rewardNameIds.length);
		profile[176] = workingProfile[176];
	}

	/**
	 * Values a fresh profile needs: profile[0] 100, the level counter profile[6] 1, and the
	 * starting time profile[7] that scenario games copy into playerStats[5].
	 */
	private static void setDefaultSettings() {
		profile[0] = 100;
		profile[6] = 1;
		profile[7] = 722160;
	}

	/**
	 * Clears profile[0..199] except 1, 2, 4, 9, 12 and 13, which survive a reset, then reapplies the
	 * defaults for 0, 6 and 7.
	 */
	private static void resetProgress() {
		for (int index = 0; index < profile.length; index++) {
			switch (index) {
			case 1:
			case 2:
			case 4:
			case 9:
			case 12:
			case 13:
				break;
			default:
				profile[index] = 0;
			}
		}
		setDefaultSettings();
	}

	/**
	 * Trigger entries are four ints from mapParams[18]: month, stat selector, target and operator.
	 * Entry 32, the last of 33, ends at mapParams[149].
	 */
	private static int getTriggerMonth(int id) {
		return mapParams[18 + 4 * id];
	}

	private static int getTriggerStat(int id) {
		return mapParams[19 + 4 * id];
	}

	private static int getTriggerTarget(int id) {
		return mapParams[20 + 4 * id];
	}

	private static int getTriggerOp(int id) {
		return mapParams[21 + 4 * id];
	}

	/**
	 * Operators 0 to 5 are ==, >=, <=, >, < and !=; any other value never fires.
	 */
	private static boolean compareWithOp(int left, int right, int op) {
		if (op == 0) {
			return left == right;
		} else if (op == 1) {
			return left >= right;
		} else if (op == 2) {
			return left <= right;
		} else if (op == 3) {
			return left > right;
		} else if (op == 4) {
			return left < right;
		} else if (op == 5) {
			return left != right;
		}
		return false;
	}

	/**
	 * Milliseconds between simulation steps for playerStats[4]: speeds 1, 2 and 3 give 1500, 1000
	 * and 600. Speed 0 also maps to 600, but run does not step the game while the speed is 0.
	 */
	private static int getDelayForSpeed(int speed) {
		if (speed == 1) {
			return 1500;
		} else if (speed == 2) {
			return 1000;
		}
		return 600;
	}

	/**
	 * Upper limit of the budget rows: row 0 (playerStats[9]) stops at 14, rows 1-3
	 * (playerStats[10] to [12]) at 100 percent.
	 */
	private static int getBudgetMax(int row) {
		if (row == 0) {
			return 14;
		}
		return 100;
	}

	/**
	 * Types 14-19 are the six power-line shapes: three on land (14-16) and three over water
	 * (17-19).
	 */
	private static boolean isPowerLine(int value) {
		return 14 <= value && value <= 19;
	}

	/**
	 * Types 20-25 are road shapes: 20-22 on land, 23-25 over water.
	 */
	private static boolean isRoad(int value) {
		return 20 <= value && value <= 25;
	}

	/**
	 * This overlaps isRoad, since 20-25 satisfy both.
	 */
	private static boolean isRoadOrRail(int value) {
		return 20 <= value && value <= 31;
	}

	/**
	 * Any power line, road or rail shape, types 14 to 31.
	 */
	private static boolean isNetworkTile(int value) {
		return 14 <= value && value <= 31;
	}

	/**
	 * These are the last three values of each run 14-19, 20-25 and 26-31; isRoadOrRailOnLand takes the
	 * first three of the last two runs, so 14-16 fall in neither.
	 */
	private static boolean isWaterCrossing(int value) {
		return (23 <= value && value <= 25) || (17 <= value && value <= 19) || (29 <= value && value <= 31);
	}

	private static boolean isRoadOrRailOnLand(int value) {
		return (20 <= value && value <= 22) || (26 <= value && value <= 28);
	}

	/**
	 * Tiles that need power: zones 33-35, facilities 36-49, and 52-54. Types 50 and 51 are left
	 * out.
	 */
	private static boolean isPowerConsumer(int value) {
		return (33 <= value && value <= 49) || (52 <= value && value <= 54);
	}

	/**
	 * The three zone types whose levels grow or shrink in the row scan.
	 */
	private static boolean isZone(int value) {
		return 33 <= value && value <= 35;
	}

	/**
	 * Facility types 36-54, counted together on the stats page.
	 */
	private static boolean isFacility(int value) {
		return 36 <= value && value <= 54;
	}

	/**
	 * Type 4 and every type above 32 can burn, including the covered-cell marker 32; damageArea
	 * redirects 32 to its origin before setting the bit.
	 */
	private static boolean isFlammable(int value) {
		return value == 4 || value > 32;
	}

	/**
	 * Types 5-13 are water shapes; 13 is the one that roads, rails and power lines are built over.
	 */
	private static boolean isWater(int value) {
		return 5 <= value && value <= 13;
	}

	/**
	 * equals on arrays compares identity, so this is 12 only when itemList is the shared
	 * SPECIAL_MENU table itself.
	 */
	private static int getListRowOffset() {
		return itemList.equals(Drawable.SPECIAL_MENU) ? 12 : 0;
	}

	/**
	 * Side length in cells: 1 for types up to 32, 4 for type 49, 3 for 48, 50 and 51, and 2 for
	 * every other type (zone 33 covers 2x2).
	 */
	private static int getTileSize(int tile) {
		if (tile <= 32) {
			return 1;
		} else if (tile == 49) {
			return 4;
		} else if (tile != 48 && tile != 50 && tile != 51) {
			return 2;
		}
		return 3;
	}

	/**
	 * The unpowered flag is the sign bit, so a marked cell's value is negative.
	 */
	private static int setUnpowered(int cell) {
		return cell | Integer.MIN_VALUE;
	}

	private static int clearUnpowered(int cell) {
		return cell & Integer.MAX_VALUE;
	}

	private static boolean isUnpowered(int cell) {
		return (cell & Integer.MIN_VALUE) != 0;
	}

	/**
	 * Bit 29 marks a cell as burning; damageArea and the row scan set it, and removeStructure
	 * clears it with the rest of the data.
	 */
	private static int setBurning(int cell) {
		return cell | 536870912;
	}

	/**
	 * Bit 30 is set on a burning cell once the row scan has passed it, which lets
	 * touchesSpreadingFire spread fire to neighbours.
	 */
	private static int setFireSpreading(int cell) {
		return cell | 1073741824;
	}

	private static boolean isBurning(int cell) {
		return (cell & 536870912) != 0;
	}

	private static boolean isFireSpreading(int cell) {
		return (cell & 1073741824) != 0;
	}

	/**
	 * Zone level, bits 0-3, kept between 0 and 5 by the scan.
	 */
	private static int getZoneLevel(int cell) {
		return cell & 15;
	}

	/**
	 * Replaces bits 0-3: cell 0x25 with level 3 gives 0x23.
	 */
	private static int withZoneLevel(int cell, int level) {
		return cell & -16 | level & 15;
	}

	/**
	 * Land level, bits 4-7: cell 0x25 gives 2.
	 */
	private static int getLandLevel(int cell) {
		return (cell & 240) >>> 4;
	}

	/**
	 * Replaces bits 4-7; the mask -241 clears exactly those four bits.
	 */
	private static int withLandLevel(int cell, int level) {
		return cell & -241 | (level & 15) << 4;
	}

	/**
	 * Low byte of a cell: the traffic level for roads and rails, the sprite tile for type 54.
	 */
	private static int getLowByte(int value) {
		return value & 255;
	}

	private static int withLowByte(int value, int lowByte) {
		return value & -256 | lowByte & 255;
	}

	/**
	 * Effect 1 kind, bits 8-11.
	 */
	private static int getEffect1Kind(int cell) {
		return cell >>> 8 & 15;
	}

	/**
	 * Effect 1 amount, bits 12-17, so 0..63.
	 */
	private static int getEffect1Amount(int cell) {
		return cell >>> 12 & 63;
	}

	/**
	 * Effect 2 kind, bits 18-21.
	 */
	private static int getEffect2Kind(int cell) {
		return cell >>> 18 & 15;
	}

	/**
	 * Effect 2 amount, bits 22-27.
	 */
	private static int getEffect2Amount(int cell) {
		return cell >>> 22 & 63;
	}

	/**
	 * The inverse of the four effect getters, with the sprite tile in the low byte. Tile 5 with
	 * kind 1, amount 3 and no second effect gives 5 + 256 + 12288 = 12549; amounts above 63 would
	 * spill into the next field.
	 */
	private static int packLandmarkData(int glyphTile, int effect1Kind, int effect1Amount, int effect2Kind, int effect2Amount) {
		return glyphTile | effect1Kind << 8 | effect1Amount << 12 | effect2Kind << 18 | effect2Amount << 22;
	}

	/**
	 * Traffic level in the low byte, 0..2, set by the row scan and used by drawBoard to pick
	 * animated sprites.
	 */
	private static int getTrafficLevel(int cell) {
		return getLowByte(cell);
	}

	private static int withTrafficLevel(int cell, int level) {
		return withLowByte(cell, level);
	}

	/**
	 * Origin column of a covered (type 32) cell, bits 0-7.
	 */
	private static int getOriginCol(int cell) {
		return cell & 255;
	}

	/**
	 * Origin row of a covered cell, bits 8-15.
	 */
	private static int getOriginRow(int cell) {
		return cell >>> 8 & 255;
	}

	/**
	 * The first value goes in the low byte and the second in the next byte, matching getOriginCol
	 * and getOriginRow, e.g. (3, 5) gives 1283.
	 */
	private static int packOrigin(int col, int row) {
		return row << 8 | col;
	}

	/**
	 * Prepares playerStats and the grid for a freshly loaded or created map. On a 60x60 map both
	 * view offsets start at (60+60-10)/2 = 55, rounded down to 54 by /6*6, then playerStats[1]
	 * becomes 50; the cursor starts at the centre (30, 30). Each multi-cell structure is expanded
	 * by marking its other cells type 32, pointing back to the origin.
	 */
	private static void initBoardLayout() {
		roamEventOccurred = false;
		for (int index = 0; index < playerStats.length; index++) {
			playerStats[index] = 0;
		}
		playerStats[0] = playerStats[1] = (mapParams[16] + mapParams[17] - 10) / 2 / 6 * 6;
		playerStats[1] -= 4;
		playerStats[2] = mapParams[16] / 2;
		playerStats[3] = mapParams[17] / 2;
		playerStats[4] = 1;
		// Scenario games continue the calendar from profile[7]; the other modes always start at
		// the same fixed time.
		if (playMode == 0) {
			playerStats[5] = profile[7];
		} else {
			playerStats[5] = 722160;
		}
		// Starting funds come from the map. Tax rows 8 and 9 start at 7 and the three budget rows
		// 10-12 at 100 percent.
		playerStats[7] = mapParams[1];
		playerStats[8] = 7;
		playerStats[9] = 7;
		playerStats[12] = 100;
		playerStats[11] = 100;
		playerStats[10] = 100;
		// -1 marks the wander and line events as idle.
		playerStats[41] = -1;
		playerStats[26] = -1;
		// profile[8] is cleared here and set to the map id only when runMapEvent finishes a map.
		profile[8] = 0;
		int size;
		for (int row = 0; row < mapParams[17]; row++) {
			for (int col = 0; col < mapParams[16]; col++) {
				byte tileType;
				// Covered cells (32) are skipped, since only a structure's origin carries its
				// type.
				if ((tileType = terrainGrid[row][col]) != 32) {
					int cellData = tileData[row][col];
					size = getTileSize(tileType);
					// Bit 7 of cellData is moved to bit 29; the mask -129 clears bit 7 only.
					if ((cellData & 128) != 0) {
						tileData[row][col] = cellData &-129 | 536870912;
					}
					// Cells covered by a multi-cell tile are blanked and point back to its origin
					if (size > 1) {
						for (int dy = 0; dy < size; dy++) {
							for (int dx = 0; dx < size; dx++) {
								if (dy != 0 || dx != 0) {
									terrainGrid[row + dy][col + dx] = 32;
									tileData[row + dy][col + dx] = packOrigin(col, row);
								}
							}
						}
					}
				}
			}
		}
		// Clears the last field of each of the 16 slot records in workingProfile.
		for (int idx = 0; idx < 16; idx++) {
			workingProfile[25 + 10 * idx] = 0;
		}
	}

	/**
	 * Decides which power consumers go without power. The shortfall is the consumer count
	 * boardCounts[1] minus the supply boardCounts[11] + boardCounts[13]: 10 consumers with supply
	 * 7 give 3 flags, which boardCounts[1] random swaps then scatter. The row scan applies flag k
	 * to the k-th consumer it meets.
	 */
	private static void pickUnpoweredBuildings() {
		boardCounts[3] = Math.max(0, boardCounts[1] - (boardCounts[11] + boardCounts[13]));
		for (int idx = 0; idx < boardCounts[1]; idx++) {
			unpoweredFlags[idx] = (byte) (idx < boardCounts[3] ? 1 : 0);
		}
		if (boardCounts[3] > 0) {
			byte temp;
			for (int i = 0; i < boardCounts[1]; i++) {
				int a = randomBelow(boardCounts[1]), b = randomBelow(boardCounts[1]);
				temp = unpoweredFlags[a];
				unpoweredFlags[a] = unpoweredFlags[b];
				unpoweredFlags[b] = temp;
			}
		}
	}

	/**
	 * Coordinates are divided by 6, so each 6x6 block shares one value, e.g. (13, 7) reads
	 * fireCoverage[1][2].
	 */
	private static int fireCoverageAt(int x, int y) {
		return fireCoverage[y / 6][x / 6];
	}

	/**
	 * densityMap / 500 minus policeCoverage, floored at 0, e.g. 2600 and 3 give 5 - 3 = 2.
	 */
	private static int crimeAt(int x, int y) {
		return Math.max(0, densityMap[y / 6][x / 6] / 500 - policeCoverage[y / 6][x / 6]);
	}

    private static int pollutionAt(int x, int y) {
        // Integer division truncates toward zero, so a surplus under 10000, or any deficit, adds
        // nothing; playerStats[6] 25000 over boardCounts[17] 3000 adds 2.
        return pollutionMap[y / 6][x / 6] / 10 - playerStats[13] / 25 + Math.max(0, (playerStats[6] - boardCounts[17]) / 10000);
    }

    /**
     * Land level 0..3 for a block: land value / 3 minus crime and pollution, clamped. Land value
     * 12 with crime 1 and pollution 1 gives 4 - 2 = 2; zones store the result in bits 4-7.
     */
    private static int landLevelAt(int x, int y) {
        return Math.min(3, Math.max(0, landValueMap[y / 6][x / 6] / 3 - crimeAt(x, y) - pollutionAt(x, y)));
    }

    // Sums the density of a block and its four neighbours and maps it to a level 0..3
    private static int densityLevelAt(int x, int y) {
        int col = x / 6;
        int row = y / 6;
        int sum = densityMap[row][col];
        if (col > 0) {
            sum += densityMap[row][col - 1];
        }
        if (row > 0) {
            sum += densityMap[row - 1][col];
        }
        if (col < boardCounts[28] - 1) {
            sum += densityMap[row][col + 1];
        }
        if (row < boardCounts[29] - 1) {
            sum += densityMap[row + 1][col];
        }
        // A block at 8000 whose neighbours add 3000 sums to 11000, level 1. Edge blocks have fewer
        // neighbours, so they reach each level less easily.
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

    /**
     * Spreads coverage over a diamond of blocks around the source: amounts[d] is added to blocks
     * at Manhattan distance d, up to 3 blocks away and only for d below amounts.length. The upper
     * limits use the full 10-block array size rather than the map's block count.
     */
    private static void addPoliceCoverage(int x, int y, int[] amounts) {
        int col = x / 6;
        int row = y / 6;
        for (int dx = Math.max(-3, -col); dx <= Math.min(3, 10 - col - 1); dx++) {
            for (int dy = Math.max(-3, -row); dy <= Math.min(3, 10 - row - 1); dy++) {
                int distance;
                if ((distance = Math.abs(dx) + Math.abs(dy)) < amounts.length) {
                    int value;
                    // The amount is scaled by playerStats[10] percent, multiplying first: 40 at 150
                    // gives 60. The sum is clamped to byte range so the cast never wraps.
                    if ((value = pendingPoliceCoverage[row + dy][col + dx] + amounts[distance] * playerStats[10] / 100) > Byte.MAX_VALUE) {
                        value = Byte.MAX_VALUE;
                    } else if (value < Byte.MIN_VALUE) {
                        value = Byte.MIN_VALUE;
                    }
                    pendingPoliceCoverage[row + dy][col + dx] = (byte) value;
                }
            }
        }
    }

    /**
     * Same diamond as addPoliceCoverage, written into the pending fire map; fireCoverageAt reads
     * the result after the pass ends.
     */
    private static void addFireCoverage(int x, int y, int[] amounts) {
        int col = x / 6;
        int row = y / 6;
        for (int dx = Math.max(-3, -col); dx <= Math.min(3, 10 - col - 1); dx++) {
            for (int dy = Math.max(-3, -row); dy <= Math.min(3, 10 - row - 1); dy++) {
                int distance;
                if ((distance = Math.abs(dx) + Math.abs(dy)) < amounts.length) {
                    int value;
                    // Same spread as addPoliceCoverage, scaled by playerStats[11] instead.
                    if ((value = pendingFireCoverage[row + dy][col + dx] + amounts[distance] * playerStats[11] / 100) > Byte.MAX_VALUE) {
                        value = Byte.MAX_VALUE;
                    } else if (value < Byte.MIN_VALUE) {
                        value = Byte.MIN_VALUE;
                    }
                    pendingFireCoverage[row + dy][col + dx] = (byte) value;
                }
            }
        }
    }

    /**
     * Spreads pollution over a diamond up to 2 blocks away, unscaled and clamped to the byte
     * range; negative amounts lower it.
     */
    private static void addPollution(int x, int y, int[] amounts) {
        int col = x / 6;
        int row = y / 6;
        int maxDx = Math.min(2, 10 - col - 1);
        int maxDy = Math.min(2, 10 - row - 1);
        for (int dx = Math.max(-2, -col); dx <= maxDx; dx++) {
            for (int dy = Math.max(-2, -row); dy <= maxDy; dy++) {
                int distance;
                if ((distance = Math.abs(dx) + Math.abs(dy)) < amounts.length) {
                    int value;
                    if ((value = pendingPollutionMap[row + dy][col + dx] + amounts[distance]) > Byte.MAX_VALUE) {
                        value = Byte.MAX_VALUE;
                    } else if (value < Byte.MIN_VALUE) {
                        value = Byte.MIN_VALUE;
                    }
                    pendingPollutionMap[row + dy][col + dx] = (byte) value;
                }
            }
        }
    }

    /**
     * Adds a zone's population to its block; only overflow above Short.MAX_VALUE is clamped.
     */
    private static void addPopulation(int x, int y, int amount) {
        int col = x / 6;
        int row = y / 6;
        int value;
        if ((value = pendingDensityMap[row][col] + amount) > Short.MAX_VALUE) {
            value = Short.MAX_VALUE;
        }
        pendingDensityMap[row][col] = (short) value;
    }

    private static void addLandValue(int x, int y, int amount) {
        int col = x / 6;
        int row = y / 6;
        int value;
        // Saturates at the byte maximum.
        if ((value = pendingLandValueMap[row][col] + amount) > Byte.MAX_VALUE) {
            value = Byte.MAX_VALUE;
        }
        pendingLandValueMap[row][col] = (byte) value;
    }

    /**
     * Rebuilds all derived state for the current grid. It clears menus and hints, zeroes the block
     * maps and counters, and sets the block grid to map size / 6 (a 60x60 map gives 10x10). It
     * then counts tiles, consumers and burning cells, picks unpowered consumers, and runs one full
     * non-running scan so block maps and tallies are valid before play starts.
     */
    private static void resetSimulation() {
        sideMenuIndex = 0;
        toolGroupIndex = 0;
        toolBeforeQuery = 0;
        selectedTool = 0;
        hintText = null;
        lastHintEntry = -1;
        for (int i = 0; i < boardCounts.length; i++) {
            boardCounts[i] = 0;
        }
        boardCounts[28] = mapParams[16] / 6;
        boardCounts[29] = mapParams[17] / 6;
        // All 10x10 blocks are cleared, not just those in use, so a smaller map keeps nothing from
        // a larger one.
        for (int row = 9; row >= 0; row--) {
            for (int col = 9; col >= 0; col--) {
                pendingLandValueMap[row][col] = 0;
                landValueMap[row][col] = 0;
                pendingPollutionMap[row][col] = 0;
                pollutionMap[row][col] = 0;
                pendingFireCoverage[row][col] = 0;
                fireCoverage[row][col] = 0;
                pendingPoliceCoverage[row][col] = 0;
                policeCoverage[row][col] = 0;
                pendingDensityMap[row][col] = 0;
                densityMap[row][col] = 0;
            }
        }
        // All 60 type counters and all 900 power flags are cleared.
        for (int i = 59; i >= 0; i--) {
            pendingTileCounts[i] = 0;
            tileCounts[i] = 0;
        }
        for (int i = 899; i >= 0; i--) {
            unpoweredFlags[i] = 0;
        }
        boardCounts[4] = 0;
        // These whole-map loops fill boardCounts[1] and [4] before the scan runs, because
        // pickUnpoweredBuildings below needs the consumer count.
        for (int row = 0; row < mapParams[17]; row++) {
            for (int col = 0; col < mapParams[16]; col++) {
                byte tile = terrainGrid[row][col];
                int cell = tileData[row][col];
                tileCounts[tile]++;
                if (isPowerConsumer(tile)) {
                    boardCounts[1]++;
                }
                if (isBurning(cell)) {
                    boardCounts[4]++;
                }
            }
        }
        pickUnpoweredBuildings();
        boardCounts[0] = 0;
        // simulateStep(false) handles one row per call and wraps boardCounts[0] back to 0 after
        // the last row, so this loop makes exactly one pass. With running false no time passes, no
        // zone changes level and no fire starts.
        do {
            simulateStep(false);
        } while (boardCounts[0] != 0);
        // loadingSavedGame holds off this default for one resetSimulation call only; it is cleared
        // below.
        if (playMode == 0 && !loadingSavedGame) {
            playerStats[6] = 20000;
        }
        loadingSavedGame = false;
    }

    /**
     * Side length of an item's footprint: reward entries (40 and up) are 2, items with a negative
     * tileIds entry 1, others the size of the tile they place.
     */
    private static int getItemSize(int item) {
        if (item >= 40) {
            return 2;
        }
        byte type;
        if ((type = Drawable.tileIds[item]) < 0) {
            return 1;
        }
        return getTileSize(type);
    }

    private static int requiredTechPoints(int item) {
        // Thresholds checked against playerStats[13]: item 10 needs 10, items 3, 13 and 14 need 20,
        // item 15 needs 50.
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
        // On playMode 2 only the current tutorial item and the navigation entries 29..31 are
        // usable.
        if (playMode == 2) {
            if (item != Drawable.tutorialItems[tutorialStep] && (item < 29 || item > 31)) {
                return true;
            }
            return false;
        }
        if (item == 22) {
            if (countRewards() == 0) {
                return true;
            }
            return false;
        }
        if (item >= 40) {
            // List entries carry a 40 offset; locked unless playerStats[7] covers the cost and, for
            // kind 1, the item's map differs from the current one in mapParams[0].
            item -= 40;
            if (playerStats[7] >= getRewardPrice(item) && (getRewardUseLimit(item) != 1 || mapParams[0] != getRewardUsedOnMap(item))) {
                return false;
            }
            return true;
        }
        if (item <= 22 && item != 0) {
            if (playerStats[7] >= Drawable.itemPrices[item] && playerStats[13] >= requiredTechPoints(item)) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static int iconSrcX(int icon) {
        // Eight 16-pixel columns, starting one row down: icon 9 sits at x 16, y 32.
        return (icon / 8 + 1) * 16;
    }

    /**
     * Row within the sheet column: icon % 8 times 16, so icons 0 and 8 share y 0.
     */
    private static int iconSrcY(int icon) {
        return icon % 8 * 16;
    }

    // On lists longer than one page, every eighth slot and the last one hold navigation entries
    private static boolean buildItemList() {
        int count;
        if ((count = countRewards()) == 0) {
            return false;
        }
        int pages;
        // Each page holds 7 entries plus a navigation slot. 10 rewards give (10+6)/7 = 2 pages and
        // 12 positions: 40..46, then 30 at position 7, then 47..49, then 29 last. Up to 8 rewards
        // fit on one page with no navigation.
        itemList = new int[(pages = count <= 8 ? 1 : (count + 6) / 7) >= 2 ? count + pages : count];
        int next = 0;
        for (int i = 0; i < itemList.length; i++) {
            if (pages >= 2 && i % 8 == 7) {
                itemList[i] = i / 8 == 0 ? 30 : i / 8 == pages - 1 ? 29 : 31;
            } else if (pages >= 2 && i == itemList.length - 1) {
                itemList[i] = 29;
            } else {
                // Positions past the last reward get 28, which selects nothing.
                itemList[i] = next < count ? 40 + next : 28;
                next++;
            }
        }
        return true;
    }

    private static void putInt(int offset, int value) {
        // Big-endian; saveBuffer holds three ints at offsets 0, 4 and 8.
        saveBuffer[offset + 0] = (byte) (value >> 24 & 0xff);
        saveBuffer[offset + 1] = (byte) (value >> 16 & 0xff);
        saveBuffer[offset + 2] = (byte) (value >> 8 & 0xff);
        saveBuffer[offset + 3] = (byte) (value >> 0 & 0xff);
    }

    /**
     * Each byte is sign-extended before the shift, but a nonzero byte still leaves a nonzero
     * result, so the test holds only when all four bytes are 0.
     */
    private static boolean isIntZero(int offset) {
        if ((saveBuffer[offset + 0] << 24 | saveBuffer[offset + 1] << 16 | saveBuffer[offset + 2] << 8
                | saveBuffer[offset + 3] << 0) == 0) {
            return true;
        }
        return false;
    }

    private static Image getImage(int index) {
        return images[index];
    }

    /**
     * Loads sheets 0-27, one loading-bar step each out of 30, and redraws except in state 19. Each
     * load fails on its own and the failure is ignored, so a missing file leaves only its slot
     * null; the method always returns true.
     */
    private static boolean loadImages() {
        loadProgress = 0;
        loadProgressMax = 30;
        for (int i = 0; i < 28; i++) {
            System.gc();
            try {
                if (chosenLanguage == 2 && (i == 0 || i == 1 || i == 2 || i == 7 || i == 8 || i == 9)) {
                    images[i] = Image.createImage(new StringBuffer().append("/").append(i).append("_ru.png").toString());
                } else {
                    images[i] = Image.createImage(new StringBuffer().append("/").append(i).append(".png").toString());
                }
            } catch (Throwable ignored) {}
            if (gameState != 19) {
                loadProgress++;
                drawScreen(31);
                buffer.refresh(true);
            }
        }
        return true;
    }

    /**
     * Returns loadImages' result, which is always true, so init step 4 always moves on to state
     * 17.
     */
    private static boolean tryLoadImages() {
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
                stream = midlet.getClass().getResourceAsStream("/maplist.bin");
                int count;
                // maplist.bin holds a count, then for each map an id and the message index of its
                // name.
                int[] ids = new int[count = (input = new DataInputStream(stream)).readInt()];
                String[] names = new String[count];
                mapCount = count;
                completedMapCount = 0;
                for (int i = 0; i < mapCount; i++) {
                    ids[i] = input.readInt();
                    int nameIndex = input.readInt();
                    names[i] = messages[nameIndex];
                    // Bit i of profile[10] marks map i completed; Java masks the shift distance to
                    // five bits, so map 32 would test bit 0 again.
                    if ((profile[10] & 1 << i) != 0) {
                        completedMapCount++;
                    }
                }
                int extra = Math.min(5, mapCount);
                int available;
                // Completed maps plus up to five more are listed, capped at the total; 12 maps with
                // 3 completed show 8. Only a prefix of the file is kept, so file order decides
                // which maps appear.
                if ((available = completedMapCount + extra) > mapCount) {
                    available = mapCount;
                }
                mapIds = new int[available];
                mapNames = new String[available];
                System.arraycopy(ids, 0, mapIds, 0, available);
                System.arraycopy(names, 0, mapNames, 0, available);
            } else {
                // The id is zero-padded to three digits: id 7 gives "0007", cut to "007", so the
                // file is /map007.dat. Larger ids keep their last three digits.
                String padded = new StringBuffer().append("000").append(mapId).toString();
                String path = new StringBuffer().append("/map").append(padded.substring(padded.length() - 3, padded.length()))
                        .toString();
                stream = midlet.getClass()
                        .getResourceAsStream(new StringBuffer().append(path).append(".dat").toString());
                // File layout: name index, 60 rows of 60 tile bytes, 3600 signed cell bytes, 160
                // layout ints, the reward name id and 33 event message ids, all big-endian as
                // DataInputStream reads them.
                int nameIndex = (input = new DataInputStream(stream)).readInt();
                // Type 2 reads only the name index and uses that message as the briefing text.
                if (type == 2) {
                    briefingText = messages[nameIndex];
                } else {
                    // Loading-bar steps are counted only in state 0. A full load reports 60 + 60 +
                    // 160 + 33 = 313 of them, the maximum that command 173 sets.
                    for (int i = 0; i < 60; i++) {
                        input.readFully(terrainGrid[i]);
                        if (gameState == 0) {
                            loadProgress++;
                            drawScreen(31);
                            buffer.refresh(true);
                        }
                    }
                    for (int row = 0; row < 60; row++) {
                        for (int col = 0; col < 60; col++) {
                            // Each cell's data starts as one signed byte; initBoardLayout then
                            // expands it.
                            tileData[row][col] = input.readByte();
                        }
                        if (gameState == 0) {
                            loadProgress++;
                            if (row % 2 == 0) {
                                drawScreen(31);
                                buffer.refresh(true);
                            }
                        }
                    }
                    for (int i = 0; i < 160; i++) {
                        mapParams[i] = input.readInt();
                        if (gameState == 0) {
                            loadProgress++;
                            if (i % 2 == 0) {
                                drawScreen(31);
                                buffer.refresh(true);
                            }
                        }
                    }
                    mapRewardNameId = input.readInt();
                    for (int i = 0; i < 33; i++) {
                        eventMessageIds[i] = input.readInt();
                        if (gameState == 0) {
                            loadProgress++;
                            if (i % 2 == 0) {
                                drawScreen(31);
                                buffer.refresh(true);
                            }
                        }
                    }
                    // initBoardLayout and resetSimulation run only after every field is read, since
                    // resetSimulation sizes the block grid from mapParams[16] and [17].
                    initBoardLayout();
                    resetSimulation();
                }
                dialogText = "";
            }
        } catch (IOException e) {
            success = false;
        }
        // The streams are closed whatever the outcome of the reads.
        try {
            if (input != null) {
                input.close();
            }
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ignored) {}
        if (type == 1 && !success) {
            mapIds = null;
        }
        return success;
    }

    /**
     * Sets up the tutorial map: every cell type 0 on a 12x12 grid, fixed funds, disasters off
     * (profile[4] = 1) and message 261 for entry 0. It then resets the tutorial counters and
     * builds the derived state.
     */
    private static void createEmptyMap() {
        for (int row = 0; row < 60; row++) {
            for (int col = 0; col < 60; col++) {
                tileData[row][col] = 0;
                terrainGrid[row][col] = 0;
            }
        }
        // A 12 by 12 tile map, which resetSimulation turns into 2 by 2 blocks.
        mapParams[16] = 12;
        mapParams[17] = 12;
        mapParams[2] = 1;
        profile[4] = 1;
        mapParams[1] = 10000;
        eventMessageIds[0] = 261;
        tutorialStep = 0;
        tutorialActionCount = 1;
        initBoardLayout();
        resetSimulation();
    }

    // Takes the ground of a random bundled map and clears everything built on it
    private static void generateMap() {
        // Only the map count is read here; the list itself comes from loadMapData(1) below.
        int count = 0;
        try {
            InputStream resourceStream = midlet.getClass().getResourceAsStream("/maplist.bin");
            DataInputStream input;
            count = (input = new DataInputStream(resourceStream)).readInt();
            input.close();
            resourceStream.close();
        } catch (IOException ignored) {}
        loadProgress = 0;
        loadProgressMax = 493;
        gameState = 0;
        drawScreen(31);
        buffer.refresh(true);
        loadMapData(1, profile[6]);
        // randomBelow(count) % mapIds.length picks only among the listed maps, which are a prefix
        // of the file.
        loadMapData(3, mapIds[randomBelow(count) % mapIds.length]);
        int width = mapParams[16];
        int height;
        // The tile rules read this copy because removeStructure rewrites terrainGrid, possibly on
        // cells not yet visited.
        byte[][] original = new byte[height = mapParams[17]][width];
        for (int row = 0; row < height; row++) {
            System.arraycopy(terrainGrid[row], 0, original[row], 0, width);
            loadProgress++;
            drawScreen(31);
            buffer.refresh(true);
        }
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                tileData[row][col] = 0;
                byte tile;
                // Covered cells, zones, facilities and types above 54 become random ground, type 0
                // or 2 with equal chance.
                if ((tile = original[row][col]) != 32 && !isZone(tile) && !isFacility(tile) && tile <= 54) {
                    if (isNetworkTile(tile)) {
                        // Network tiles are removed, leaving water under crossings and ground
                        // elsewhere, and the resulting type is read back.
                        removeStructure(col, row);
                        tile = terrainGrid[row][col];
                    } else if (tile != 3 && tile != 4 && tile != 36) {
                        if (tile == 1) {
                            tile = 0;
                        }
                    } else {
                        tile = 2;
                    }
                } else {
                    tile = randomBelow(2) == 0 ? (byte) 0 : (byte) 2;
                }
                terrainGrid[row][col] = tile;
            }
            loadProgress++;
            drawScreen(31);
            buffer.refresh(true);
        }
        // Smoothing runs on the cleaned grid, so it sees water where crossings were removed.
        smoothTiles(width, height);
        mapParams[2] = 1;
        profile[4] = 0;
        // Generated maps get fixed funds, disasters on (profile[4] = 0), mapParams[2] = 1 and
        // message 93 for entry 0.
        mapParams[1] = 30000;
        eventMessageIds[0] = 93;
        initBoardLayout();
        resetSimulation();
    }

    // Replaces empty tiles next to tile 13 with the matching border pieces
    private static void smoothTiles(int width, int height) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                byte tile = terrainGrid[row][col];
                byte up;
                if (row > 0) {
                    up = terrainGrid[row - 1][col];
                } else {
                    up = -1;
                }
                byte down;
                if (row < height - 1) {
                    down = terrainGrid[row + 1][col];
                } else {
                    down = -1;
                }
                byte left;
                if (col > 0) {
                    left = terrainGrid[row][col - 1];
                } else {
                    left = -1;
                }
                byte right;
                if (col < width - 1) {
                    right = terrainGrid[row][col + 1];
                } else {
                    right = -1;
                }
                // Only ground types 0 and 2 change. The rules run in order, so a cell matching
                // several ends with the last match. Off-map neighbours read -1, which isWater
                // rejects and which equals no tile type.
                if (tile == 0 || tile == 2) {
                    if (!isWater(left) && right == 13 && (up == 5 && down == 5 || up == 13 && down == 5 || up == 13 && down == 12
                            || up == 5 && down == 12)) {
                        terrainGrid[row][col] = 5;
                    }
                    if (!isWater(up) && down == 13 && (left == 7 && !isWater(right) || left == 6 && right == 7 || left == 7 && right == 7
                            || left == 7 && right == 8 || left == 13 && right == 7)) {
                        terrainGrid[row][col] = 7;
                    }
                    if (!isWater(up) && down == 9 && left == 13 && !isWater(right)) {
                        terrainGrid[row][col] = 8;
                    }
                    if (left == 13 && !isWater(right) && (up == 9 && down == 13 || up == 9 && down == 9 || up == 9 && down == 10)) {
                        terrainGrid[row][col] = 9;
                    }
                    if (up == 13 && !isWater(down) && (left == 12 && right == 13 || left == 11 && right == 11)) {
                        terrainGrid[row][col] = 11;
                    }
                    if (up == 13 && !isWater(down) && !isWater(left) && right == 11 || up == 5 && !isWater(down) && !isWater(left) && right == 11) {
                        terrainGrid[row][col] = 12;
                    }
                    // Any type 0 cell still next to type 13 becomes 2.
                    if ((up == 13 || down == 13 || left == 13 || right == 13) && terrainGrid[row][col] == 0) {
                        terrainGrid[row][col] = 2;
                    }
                }
            }
            loadProgress++;
            drawScreen(31);
            buffer.refresh(true);
        }
    }

    /**
     * Writes profile (200 ints) and rewardNameIds (17 ints) as one 868-byte record in
     * "personal_data", then sets offset 8 of the scratchpad to 100. Returns false if the store or
     * the stream fails.
     */
    private static boolean saveSettings() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        boolean success = true;

        if (profile[7] == 0)
            setDefaultSettings();
        // profile[0] is 0 while the record is built, so the stored copy always holds 0 there; it is
        // set to 100 again on both exit paths.
        profile[0] = 0;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            for (int i = 0; i < 200; ++i)
                dos.writeInt(profile[i]);
            for (int i = 0; i < 17; ++i)
                dos.writeInt(rewardNameIds[i]);
            RecordStore rs = null;
            try {
                byte[] bytes = baos.toByteArray();
                if ((rs = RecordStore.openRecordStore("personal_data", true)).getNumRecords() > 0)
                    rs.setRecord(1, bytes, 0, bytes.length);
                else
                    rs.addRecord(bytes, 0, bytes.length);

                rs.closeRecordStore();
            } catch (Exception e) {
                closeStore(rs);
                success = false;
            }

            dos.close();
            baos.close();
            // Offset 8 becomes 100 whenever the stream was built, even if the store write above
            // failed; init step 4 resets progress only while that int is 0.
            putInt(8, 100);
            saveScratchpad();
        } catch (Exception e) {
            try {
                if (dos != null)
                    dos.close();

                if (baos != null)
                    baos.close();
            } catch (Exception ignored) {
            }

            success = false;
        }

        profile[0] = 100;
        return success;
    }

    /**
     * Reads the "personal_data" record back into profile and rewardNameIds in the order
     * saveSettings wrote them. A short record fills what it holds and leaves the rest unchanged;
     * chosenLanguage is then taken from profile[9].
     */
    private static boolean loadSettings() {
        byte[] data = null;
        boolean success = true;

        RecordStore store = null;
        try {
            // A missing store or record leaves data null and the method returns false without
            // touching profile.
            data = (store = RecordStore.openRecordStore("personal_data", false)).getRecord(1);
        } catch (Exception e) {
            success = false;
        }
        closeStore(store);

        if (data == null)
            return false;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            for (int i = 0; i < 200; ++i)
                profile[i] = dis.readInt();
            for (int i = 0; i < 17; ++i)
                rewardNameIds[i] = dis.readInt();
        } catch (Exception ignored) {
        }

        // profile[6] is clamped to at least 1 after every load.
        if (profile[6] < 1)
            profile[6] = 1;
        chosenLanguage = profile[9];

        return success;
    }

    /**
     * Writes the whole game as one record: 3600 tile bytes, 3600 cell ints, 160 map ints, 80 stat
     * ints, the reward name id, 33 event ids and playedMapIndex. It then records the map id in the
     * scratchpad slot for the mode and saves settings. It is synchronized on the class, like pause
     * and commitIfInGame.
     */
    private static synchronized boolean saveGame() {
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = null;
        int savedMapId = mapParams[0];

        boolean success;
        boolean stored = false;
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
                dos.writeInt(mapParams[row]);
            }

            for (row = 0; row < 80; ++row) {
                dos.writeInt(playerStats[row]);
            }

            dos.writeInt(mapRewardNameId);

            for (row = 0; row < 33; ++row) {
                dos.writeInt(eventMessageIds[row]);
            }

            dos.writeInt(playedMapIndex);

            RecordStore store = null;
            try {
                byte[] bytes = baos.toByteArray();
                // playMode 0 saves to "scenario" and anything else to "freeplay"; loadGame must
                // make the same choice or it opens the other store.
                String storeName = "freeplay";
                if (playMode == 0) {
                    storeName = "scenario";
                }

                if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() > 0) {
                    store.setRecord(1, bytes, 0, bytes.length);
                } else {
                    store.addRecord(bytes, 0, bytes.length);
                }

                store.closeRecordStore();
                stored = true;
            } catch (Exception e) {
                closeStore(store);
            }

            dos.close();
            baos.close();
            // Offset 0 (scenario) or 4 (other modes) now holds the map id. A nonzero value there
            // is how commands 20, 21, 167 and 168 tell that a save exists.
            putInt(playMode == 0
                    ? 0
                    : 4,
                    savedMapId
            );

            // True only when both the game record and the settings were stored.
            success = saveSettings() && stored;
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

        // mapParams[0] is put back to the value it had on entry, whatever the calls above did
        // to it.
        mapParams[0] = savedMapId;
        return success;
    }

    /**
     * Reads a record written by saveGame from the store of the current playMode, in the same
     * order, while the loading bar counts 60 + 160 + 80 + 33 = 333 steps. resetSimulation then
     * rebuilds the derived maps from the loaded grid. On failure the exception text is shown for
     * one second.
     */
    private static boolean loadGame() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        boolean success = true;
        int row;
        int col;

        loadProgress = 0;
        loadProgressMax = 333;
        gameState = 0;

        drawScreen(31);
        buffer.refresh(true);

        RecordStore store = null;
        try {
            // The store is opened without being created, so a missing save throws and is reported
            // as an error.
            byte[] record = (store = RecordStore.openRecordStore((playMode == 0
                    ? "scenario"
                    : "freeplay"), false)).getRecord(1);
            bais = new ByteArrayInputStream(record);
            dis = new DataInputStream(bais);

            for (row = 0; row < 60; ++row) {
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
                mapParams[row] = dis.readInt();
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

            mapRewardNameId = dis.readInt();

            for (row = 0; row < 33; ++row) {
                eventMessageIds[row] = dis.readInt();
                ++loadProgress;
                drawScreen(31);
                buffer.refresh(true);
            }

            playedMapIndex = dis.readInt();
            resetSimulation();
            dialogText = "";

        } catch (Exception e) {
            dialogText = new StringBuffer().append("error|").append(e.toString()).toString();
            success = false;
        }
        closeStore(store);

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
        if (dialogText.length() > 0) {
            drawScreen(31);

            try {
                Thread.sleep(1000L);
            } catch (Exception ignored) {
            }

            dialogText = "";
            drawScreen(31);
        }
        return success;
    }

    private static int cursorFrameY(int size) {
        // Maps 2 to 14, 3 to 42 and 4 to 84; every other size gives 0.
        return size != 2 ? (size != 3 ? (size != 4 ? 0 : 84) : 42) : 14;
    }

    /**
     * Copies the back buffer to the screen. All drawing happens earlier through buffer into
     * backBufferImage, so paint only blits.
     */
    public final void paint( Graphics canvasGraphics) {
        canvasGraphics.setClip(0, 0, 176, 220);
        if (backBufferImage != null) {
            canvasGraphics.drawImage(backBufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws value right-aligned with its last digit at x; each digit is a 9x18 cell of image 3 at
     * x offset digit * 9. 205 at x 165 draws 5 at 165, 0 at 156 and 2 at 147, and 0 draws a single
     * digit.
     */
    private static void drawNumber(Renderer gfx, int x, int y, int value) {
        Image image = getImage(3);
        do {
            gfx.drawRegion(image, x, y, value % 10 * 9, 0, 9, 18);
            value /= 10;
            x -= 9;
        } while (value > 0);

    }

    /**
     * Renders the isometric view into boardImage. Screen slots alternate columns per row, and each
     * slot maps to one grid cell through the view offsets playerStats[0] and [1]. A structure
     * larger than one cell is drawn once, when the loop reaches the covered cell in its origin
     * column and bottom row; its origin and other covered cells are skipped. Event sprites are
     * drawn last, over the terrain.
     */
    private static void drawBoard() {
        Renderer renderer;
        (renderer = boardRenderer).setColor(0);
        renderer.fillRect(0, 0, 180, 146);
        int mapHeight = mapParams[17];
        int mapWidth = mapParams[16];
        int originCol = (playerStats[0] + playerStats[1] >> 1) - (mapHeight >> 1) + 1;
        int originRow = (playerStats[1] - playerStats[0] >> 1) + (mapHeight >> 1) - 1;

        // Walk the visible isometric diamond and map screen slots back to grid cells
        for (int screenRow = -2; screenRow < 22; ++screenRow) {
            // (screenRow - 1) % 2 shifts alternate rows by one column, giving the staggered grid;
            // columns then step by 2.
            for (int screenCol = (screenRow - 1) % 2 - 6; screenCol < 12; screenCol += 2) {
                // The subtractions make integer division round down for negative slots, so slot -1
                // maps to -1 rather than 0.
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
                    int tileSize = getTileSize(tile);
                    if (tile == 32) {
                        int ownerCol = getOriginCol(cellData);
                        int ownerRow = getOriginRow(cellData);
                        tile = terrainGrid[ownerRow][ownerCol];
                        cellData = tileData[ownerRow][ownerCol];
                        tileSize = getTileSize(tile);
                        if (ownerCol != col || ownerRow + tileSize - 1 != row) {
                            continue;
                        }
                    } else if (tileSize > 1) {
                        continue;
                    }

                    // Each slot is 15 px across and 7 px down; larger tiles move their base lower
                    // by their size.
                    int screenX = screenCol * 15;
                    int screenY = (screenRow + tileSize + 1) * 7;
                    Image sprite;
                    if (isBurning(cellData)) {
                        switch (tileSize) {
                            case 1:
                                sprite = getImage(12);
                                // Burning sprites have two frames side by side and animFrame picks
                                // one; a size-s tile uses a frame 30*s pixels wide.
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
                        // Single-cell tiles are drawn only within rows -1..20 and columns -1..12,
                        // a narrower window than the loop covers.
                        if (screenRow >= -1 && screenRow <= 20 && screenCol >= -1 && screenCol <= 12) {
                            if (tile <= 13) {
                                // Ground and water types 0-13 come from image 5, seven 30x24
                                // sprites per row, so type 10 is at (90, 24).
                                renderer.drawRegion(getImage(5), screenX, screenY - 24, tile % 7 * 30, tile / 7 * 24, 30, 24);
                            } else if (tile <= 31) {
                                // Network types 14-31 come from image 6 in columns of three
                                // shapes: type 20 is column 2, row 0, at (60, 0), and each shape
                                // row is 14 px.
                                int srcX = (tile - 14) / 3 * 30;
                                int srcY = (tile - 14) % 3 * 14;
                                int trafficLevel;
                                if (isRoadOrRailOnLand(tile) && (trafficLevel = getTrafficLevel(cellData)) > 0) {
                                    // Animated variant: three frames starting at column 0 or 3,
                                    // and each trafficLevel moves down one block of three 14 px rows
                                    // (42 px).
                                    srcX = ((isRoad(tile)
                                            ? 0
                                            : 3) + tileAnimFrame % 3) * 30;
                                    srcY += 42 * trafficLevel;
                                }

                                renderer.drawRegion(getImage(6), screenX, screenY - 14, srcX, srcY, 30, 14);
                            }
                        }
                    } else {
                        int zoneLevel = getZoneLevel(cellData);
                        int landLevel = getLandLevel(cellData);
                        int spriteHeight;
                        if (tile == 33) {
                            // Zone sprites are looked up by land level, then zone level; each
                            // entry gives the source y and the height.
                            spriteHeight = SpriteTables.residentialSpriteRects[landLevel][zoneLevel][1];
                            renderer.drawRegion(getImage(7), screenX, screenY - spriteHeight, 0, SpriteTables.residentialSpriteRects[landLevel][zoneLevel][0], tileSize * 30, spriteHeight);
                        } else if (tile == 34) {
                            spriteHeight = SpriteTables.commercialSpriteRects[landLevel][zoneLevel][1];
                            renderer.drawRegion(getImage(8), screenX, screenY - spriteHeight, 0, SpriteTables.commercialSpriteRects[landLevel][zoneLevel][0], tileSize * 30, spriteHeight);
                        } else if (tile == 35) {
                            spriteHeight = SpriteTables.industrialSpriteRects[landLevel][zoneLevel][1];
                            renderer.drawRegion(getImage(9), screenX, screenY - spriteHeight, 0, SpriteTables.industrialSpriteRects[landLevel][zoneLevel][0], tileSize * 30, spriteHeight);
                        } else {
                            if (tile == 54) {
                                // Tile 54 takes its sprite from the low byte of the cell data; the
                                // table is indexed from tile 36, and sprites 48 and up come from
                                // image 11.
                                tile = getLowByte(cellData);
                            }

                            // buildingSpriteRects rows are indexed by type - 36 and give source x,
                            // source y and height.
                            spriteHeight = SpriteTables.buildingSpriteRects[tile - 36][2];
                            renderer.drawRegion(getImage(tile >= 48
                                    ? 11
                                    : 10), screenX, screenY - spriteHeight, SpriteTables.buildingSpriteRects[tile - 36][0], SpriteTables.buildingSpriteRects[tile - 36][1], tileSize * 30, spriteHeight);
                        }

                        // The unpowered marker is centred over the footprint.
                        if (isUnpowered(cellData)) {
                            renderer.drawImage(getImage(13), screenX + 30 * (tileSize - 1) / 2, screenY - 7 * (1 + tileSize));
                        }
                    }
                }
            }
        }

        int spriteX;
        int spriteY;
        // Line event sprite: playerStats[26] is its frame (0..2), and [31] and [32] are its cell.
        if (playerStats[26] != -1) {
            spriteX = (playerStats[31] - playerStats[32] + mapHeight - playerStats[0] - 1) * 15;
            spriteY = (playerStats[31] + playerStats[32] - playerStats[1]) * 7;
            renderer.drawRegion(getImage(14), spriteX, spriteY - 49, playerStats[26] * 30, 0, 30, 70);
        }

        // Roaming event: [33] is the steps left, [34] a frame counter, [35] and [36] the top-left
        // cell and [37] the mode. Modes up to 3 use three walking frames, 4 and 5 a four-frame
        // sheet, and other modes a single frame.
        if (playerStats[33] > 0) {
            spriteX = (playerStats[35] - playerStats[36] + mapHeight - playerStats[0] - 1) * 15;
            spriteY = (playerStats[35] + playerStats[36] - playerStats[1]) * 7;
            if (playerStats[37] <= 3) {
                renderer.drawRegion(getImage(15), spriteX, spriteY - 31, SpriteTables.roamEventSpriteOrigins[playerStats[37]][0] + playerStats[34] % 3 * 64, SpriteTables.roamEventSpriteOrigins[playerStats[37]][1], 64, 52);
            } else if (playerStats[37] <= 5) {
                Image effectImage = getImage(
                        playerStats[37] == 5 ? 17 : 18
                );

                renderer.drawRegion(effectImage, spriteX - (playerStats[37] == 4
                                ? 46
                                : 0), spriteY - 31,
                        SpriteTables.roamEventSpriteOrigins[playerStats[37]][0] + playerStats[34] % 4 % 2
                                * 110, SpriteTables.roamEventSpriteOrigins[playerStats[37]][1] + (playerStats[34] % 4
                                / 2 * 70), 110, 70
                );
            } else {
                renderer.drawRegion(getImage(16), spriteX, spriteY - 31, SpriteTables.roamEventSpriteOrigins[playerStats[37]][0], SpriteTables.roamEventSpriteOrigins[playerStats[37]][1], 64, 52);
            }
        }

        // Wandering event: [39] and [40] are its cell and [41] its direction; direction 4
        // alternates two pause frames by [38].
        if (playerStats[41] != -1) {
            spriteX = (playerStats[39] - playerStats[40] + mapHeight - playerStats[0] - 1) * 15;
            spriteY = (playerStats[39] + playerStats[40] - playerStats[1]) * 7;
            renderer.drawRegion(getImage(19), spriteX, spriteY - 57, (playerStats[41] == 4
                    ? 2 + playerStats[38] % 2
                    : 0) * 30, 0, 30, 64);
        }

    }

    /**
     * Renders the whole map into minimapImage at 2x2 pixels per cell, centred by the origin 60 -
     * width, 60 - height, so a 60x60 map fills the 120x120 image. Overlay 83 colours pollution and
     * 84 crime in steps of 2, while 80, 81 and 82 colour the zone level of types 33, 34 and 35.
     * Every other cell shows as water or plain ground.
     */
    private static void drawMinimap(int overlay) {
        Renderer minimap;
        (minimap = minimapRenderer).setColor(4145087);
        minimap.fillRect(0, 0,
                120, 120
        );

        minimap.setOrigin(60 - mapParams[16], 60 - mapParams[17]);

        minimapTitle = overlay == 83
                ? messages[183]
                : (overlay == 84
                ? messages[184]
                : (overlay == 80
                ? messages[180]
                : (overlay == 81 ? messages[181] : messages[182])));

        for (int row = 0; row < mapParams[17]; ++row) {
            for (int col = 0; col < mapParams[16]; ++col) {
                int score;

                if (overlay == 83) {
                    // pollutionAt and crimeAt take cell coordinates and divide by 6 themselves, so
                    // every cell of a block gets the same colour.
                    if ((score = pollutionAt(col, row)) < 2) {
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

                } else if (overlay == 84) {
                    if ((score = crimeAt(col, row)) < 2) {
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
                    // Covered cells use their origin's type and data, so a structure colours its
                    // whole footprint.
                    if (tile == 32) {
                        int ownerCol = getOriginCol(cellData);
                        int ownerRow = getOriginRow(cellData);
                        tile = terrainGrid[ownerRow][ownerCol];
                        cellData = tileData[ownerRow][ownerCol];
                    }

                    if (overlay == 80 && tile == 33) {
                        if ((score = getZoneLevel(cellData)) < 1) {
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

                    } else if (overlay == 81 && tile == 34) {
                        if ((score = getZoneLevel(cellData)) < 1) {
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
                    } else if (overlay == 82 && tile == 35) {
                        if ((score = getZoneLevel(cellData)) < 1) {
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
                    } else if (isWater(tile)) {
                        minimap.setColor(18943);
                    } else {
                        minimap.setColor(12566463);
                    }
                }

                minimap.fillRect(col << 1, row << 1, 2, 2);
            }
        }

    }

	// Paints the current screen; the bits of dirty select which areas are redrawn.
	private static void drawScreen(int dirty) {
		// Dirty bits, used in states 7-11: 1 top status bar, 2 message strip, 4 side panel, 8 info
		// box, 16 copy boardImage, 32 rebuild boardImage first. 31 repaints everything from the
		// cached board and 47 also rebuilds it; other states ignore the bits.
		Renderer gfx = buffer;
		String label = null;
		// The caller's font is kept as entryFont and used to wrap the briefing and to lay out the
		// state 13 text.
		BitmapFont entryFont = gfx.font;
		gfx.font = normalFont;

		switch (gameState) {
			case 0:
				gfx.setColor(0x000000);
				gfx.setClip(0, 0, 176, 220);
				gfx.fillRect(0, 0, 176, 220);

				if (currentScreen != -1) {
					try {
						loadingImage = Image.createImage("/loading.png");
						gfx.drawImage(loadingImage, 88 - (loadingImage.getWidth() >> 1), 60);
					} catch (Exception ignored) {
					}

					gfx.setColor(0xCCCCCC);
					gfx.drawRect(20, 88, 136, 24);
					gfx.setColor(0xFFFF00);
					// Bar width scales to 132 pixels: 20 of 40 steps gives 66.
					gfx.fillRect(22, 90, (132 * loadProgress) / loadProgressMax, 20);
					break;
				}

				try {
					loadingImage = Image.createImage("/loading.png");
					gfx.drawImage(loadingImage, 88 - (loadingImage.getWidth() >> 1), 60);
				} catch (Exception ignored) {
				}

				gfx.setColor(0xCCCCCC);
				gfx.drawRect(20, 88, 136, 24);
				gfx.setColor(0xFFFF00);
				gfx.fillRect(22, 90, (132 * loadProgress) / loadProgressMax, 20);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 12:
			case 14:
			case 15:
			case 16:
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
				gfx.setClip(0, 73, 176, 125);
				gfx.setColor(0x2400aa);
				gfx.fillRect(0, 73, 176, 125);
				// A non-empty dialogText replaces the whole dialog body.
				if (dialogText.length() > 0) {
					gfx.drawString(dialogText, 88, 135, 0xc);
				} else {
					if (gameState != 6) {
						// Scrolling text states keep the whole page in itemLabels[0] and offset it
						// by textScrollY.
						if ((gameState >= 20 && gameState <= 26) || gameState == 15 || gameState == 31 || gameState == 12) {
							gfx.setClip(12, 82, 176, 125);
							gfx.drawString(itemLabels[0], 12, 82 + textScrollY);
							gfx.resetClip();
						} else if (gameState == 3) {
							// The briefing is wrapped to 156 px and centred in the box.
							gfx.drawString(new String(entryFont.wrapText(briefingText, 156)), 88, 135, 0xc);
							gfx.resetClip();
						} else {
							int count;
							int rowShift;
							// Lists shorter than 6 rows are pushed down 8 px per missing row to
							// centre them: 3 rows shift by 24.
							if ((count = itemList.length) < 6) {
								rowShift = 6 - count << 3;
							} else {
								rowShift = 0;
							}

							gfx.setClip(0, 82, 176, 125);
							// Rows from one above scrollOffset to six below it are drawn, and the
							// clip hides any partial ones.
							int last = Math.min(count, scrollOffset + 6 + 1);
							for (int row = Math.max(0, scrollOffset - 1); row < last; row++) {
								if (row == cursor) {
									// In state 2, drawing the cursor row also refreshes
									// mapListCursor and the two flags that pick the bottom-bar
									// icons later in this method. They change only while the
									// cursor row is within the drawn range.
									if (gameState == 2) {
										mapListCursor = cursor;
										mapRewardWon = hasRewardFromMap(mapIds[cursor]);
										mapCompleted = (profile[10] & (1 << cursor)) != 0;
									}

									gfx.font = highlightFont;
								}

								// Each row is 16 px tall, counted from scrollOffset.
								gfx.drawString(itemLabels[row], 88, 82 + (row - scrollOffset << 4) + rowShift, 4);
								gfx.font = normalFont;
							}

							gfx.resetClip();
						}
					}
				}

				gfx.setColor(0x181831);
				gfx.drawRect(7, 80, 162, 110);
				gfx.setColor(0x6d6daa);
				gfx.drawRect(6, 79, 164, 112);
				gfx.drawRect(0, 73, 176, 124);
				gfx.setColor(0xb6b6aa);
				gfx.drawRect(5, 78, 166, 114);
				gfx.drawRect(4, 77, 168, 116);
				gfx.drawRect(1, 74, 174, 122);
				gfx.setColor(0xffffff);
				gfx.drawRect(2, 75, 172, 120);
				gfx.drawRect(3, 76, 170, 118);
				// Image 21 covers the top of the screen above the dialog.
				gfx.drawImage(getImage(21), 0, 0);
				break;
			case 7:
				// Entering state 7 clears stripMessageShown and confirmed, then shares the drawing
				// below with states 8 to 11.
				stripMessageShown = false;
				confirmed = false;
				// falls through
			case 8:
			case 9:
			case 10:
			case 11:
				if ((dirty & 48) != 0) {
					if ((dirty & 32) != 0) {
						drawBoard();
					}

					// boardImage is drawn 54 px down, below the status bar and the strip.
					gfx.drawImage(boardImage, 0, 54);
					if (gameState == 7) {
						// The cursor marker is sized to the selected tool's footprint, and its
						// frame comes from cursorFrameY.
						int toolSize = getItemSize(selectedTool);
						// The player's cell is projected onto the screen in half-tile steps of 15
						// px across and 7 px down. The marker is toolSize*30 by toolSize*14 px.
						int dx = playerStats[2] - playerStats[3] - playerStats[0] + mapParams[17] - toolSize;
						int dy = playerStats[2] + playerStats[3] - playerStats[1];
						gfx.drawRegion(getImage(20), dx * 15, 54 + dy * 7, 0, cursorFrameY(toolSize), toolSize * 30, toolSize * 14);
						if (queryMode) {
							byte tileType = terrainGrid[playerStats[3]][playerStats[2]];
							int cellData = tileData[playerStats[3]][playerStats[2]];
							// Type 32 cells hold no data of their own; cellData names the cell
							// whose type and value are shown instead.
							if (tileType == 32) {
								tileType = terrainGrid[getOriginRow(cellData)][getOriginCol(cellData)];
								cellData = tileData[getOriginRow(cellData)][getOriginCol(cellData)];
							}

							// Query mode labels the tile under the cursor. Types 46, 50 and 51 add
							// 10, 50 or 100 with messages 247 and 249: the amounts the row scan
							// adds to boardCounts[12] for these types, shown with the same
							// messages the stats page uses.
							label = messages[Drawable.tileMessageIds[tileType]];
							if (tileType == 50 || tileType == 51 || tileType == 46) {
								int price = 10;
								if (tileType == 50) {
									price = 50;
								} else if (tileType == 51) {
									price = 100;
								}
								label = new StringBuffer().append(label).append(messages[247]).append(Integer.toString(price)).append(messages[249]).toString();
							}

							// Types 54 and up describe their effects with buildStatusLabel, or
							// show message 246 when they have none.
							if (tileType >= 54) {
								String extra = "";

								for (int part = 0; part < 2; part++) {
									int effectKind;
									if ((effectKind = part == 0 ? getEffect1Kind(cellData) : getEffect2Kind(cellData)) != 0) {
										int amount = part == 0 ? getEffect1Amount(cellData) : getEffect2Amount(cellData);
										extra = new StringBuffer().append(extra).append(buildStatusLabel(effectKind, amount)).toString();
									}
								}

								// extra stays the same literal object when nothing was appended,
								// so the identity comparison holds in exactly that case.
								if (extra == "") {
									extra = messages[246];
								}

								label = new StringBuffer().append(label).append(extra).toString();
							}
						}

						if (fastCursor) {
							int barY;
							if (queryMode) {
								// With query mode on, the icon sits at y 54 when the cursor's
								// diagonal row is less than 10 below the view's top, otherwise at
								// 166. The info box uses the same test.
								barY = gameState == 7 && (playerStats[2] + playerStats[3] - playerStats[1]) < 10 ? 54 : 166;
							} else {
								barY = 166;
							}

							gfx.drawImage(getImage(4), 144, barY);
						}
					}
				}

				// Bit 1 draws the status bar: date, population, funds, three demand bars and the
				// current tool icon.
				if ((dirty & 1) != 0) {
					gfx.setColor(0x000000);
					gfx.fillRect(30, 0, 146, 18);
					gfx.setColor(0x135f09);
					gfx.fillRect(30, 18, 146, 18);
					gfx.setColor(0x000000);
					gfx.drawRect(0, 0, 30, 35);
					gfx.setColor(0x737373);
					gfx.drawRect(1, 1, 28, 33);
					gfx.setColor(0x949494);
					gfx.fillRect(2, 2, 27, 32);
					gfx.drawRegion(getImage(24), 35, 20, 26, 0, 9, 13);
					gfx.drawRegion(getImage(24), 98, 2, 7, 0, 19, 13);
					gfx.drawRegion(getImage(24), 69, 2, 0, 0, 7, 13);
					gfx.setColor(0x646464);
					gfx.fillRect(32, 0, 1, 18);
					gfx.drawRect(32, 19, 146, 18);
					gfx.drawRect(17, 37, 176, 16);
					gfx.fillRect(0, 38, 16, 1);
					gfx.setColor(0xd0cfcf);
					gfx.drawRect(30, 0, 145, 35);
					gfx.drawRect(30, 0, 145, 17);
					gfx.fillRect(95, 0, 1, 17);
					gfx.drawRect(0, 36, 175, 17);
					gfx.setColor(0xa0a0a0);
					gfx.drawRect(31, 0, 145, 36);
					gfx.drawRect(31, 18, 145, 18);
					gfx.fillRect(96, 1, 1, 16);
					gfx.drawRect(16, 36, 175, 17);
					gfx.fillRect(0, 37, 16, 1);
					gfx.setColor(0xd0cfcf);
					gfx.fillRect(175, 0, 1, 54);
					gfx.drawImage(getImage(2), 1, 10);
					// The year is drawn modulo 10000 ending at x 60 and the month ending at x 85;
					// population and funds both end at x 165.
					drawNumber(gfx, 60, 0, yearOf(playerStats[5]) % 10000);
					drawNumber(gfx, 85, 0, monthOf(playerStats[5]));
					drawNumber(gfx, 165, 0, playerStats[6]);
					drawNumber(gfx, 165, 18, playerStats[7]);
					gfx.setColor(0xff0000);
					// Demand bars for playerStats[23], [24] and [25] run from -5 to 5. A positive
					// value grows up from y 10 (3 fills rows 7 to 9), and a negative one grows
					// down from y 25.
					if (playerStats[23] > 0) {
						gfx.fillRect(7, 5 + (5 - playerStats[23]), 4, playerStats[23]);
					} else if (playerStats[23] < 0) {
						gfx.fillRect(7, 25, 4, -playerStats[23]);
					}

					gfx.setColor(0x0000ff);
					if (playerStats[24] > 0) {
						gfx.fillRect(13, 5 + (5 - playerStats[24]), 4, playerStats[24]);
					} else if (playerStats[24] < 0) {
						gfx.fillRect(13, 25, 4, -playerStats[24]);
					}

					gfx.setColor(0xffff00);
					if (playerStats[25] > 0) {
						gfx.fillRect(19, 5 + (5 - playerStats[25]), 4, playerStats[25]);
					} else if (playerStats[25] < 0) {
						gfx.fillRect(19, 25, 4, -playerStats[25]);
					}

					if (queryMode) {
						gfx.drawRegion(getImage(0), 0, 38, 80, 64, 16, 16);
					} else {
						int icon;
						// Values from 40 up are upgrade entries; their icon comes from
						// getRewardItem of the value less 40.
						if ((icon = selectedTool) >= 40) {
							icon = getRewardItem(icon - 40);
						}

						// Locked tools are drawn from image 1 instead of image 0.
						if (isLocked(selectedTool)) {
							gfx.drawRegion(getImage(1), 0, 38, iconSrcX(icon), iconSrcY(icon), 16, 16);
						} else {
							gfx.drawRegion(getImage(0), 0, 38, iconSrcX(icon), iconSrcY(icon), 16, 16);
						}
					}

					gfx.setColor(0xffffcc);
					gfx.drawRect(0, 38, 16, 15);
					gfx.drawRect(1, 39, 14, 13);
				}

				// Bit 2 repaints the one-line message strip. A state 11 or state 9 message comes
				// first. The hint shows only while stripMessageShown is false, and the last branch
				// clears stripMessageShown so the hint returns on the next repaint.
				if ((dirty & 2) != 0) {
					gfx.setClip(18, 38, 157, 15);
					gfx.setColor(0x0058);
					gfx.fillRect(18, 38, 157, 15);
					if (gameState == 11 && messages[Drawable.itemMessageIds[sideMenuIndex + sideMenuOffset]] != null) {
						if (itemList.equals(Drawable.minimapMenuIds)) {
							gfx.drawString(messages[Drawable.itemMessageIds[sideMenuIndex + sideMenuOffset]], 19, 36, 0);
							gfx.drawString(minimapTitle, 59, 36);
						} else if (!inOptionsPage && !inHelpPage) {
							// playMode 2 uses the alternative message table.
							if (playMode == 2) {
								gfx.drawString(messages[Drawable.altMessageIds[sideMenuIndex + sideMenuOffset]], 19, 36, 0);
							} else {
								gfx.drawString(messages[Drawable.itemMessageIds[sideMenuIndex + sideMenuOffset]], 19, 36, 0);
							}
						} else {
							gfx.drawString(pageTitle, 19, 36, 0);
						}

						stripMessageShown = true;
					} else if (gameState == 9 && messages[Drawable.menuMessageIds[toolGroupIndex + toolGroupOffset]] != null) {
						gfx.drawString(messages[Drawable.menuMessageIds[toolGroupIndex + toolGroupOffset]], 19, 36, 0);
						stripMessageShown = true;
					} else if (!stripMessageShown && hintText != null) {
						gfx.drawString(hintText, 16 + hintScrollX, 36);
					} else {
						stripMessageShown = false;
					}

					gfx.resetClip();
				}

				// Bit 4 draws the left-hand panel for the current state, which may also set label
				// for the info box below.
				if ((dirty & 4) != 0) {
					switch (gameState) {
						case 8:
							// State 8 shows the eight tool groups; a single-item group is drawn
							// locked, or framed when it is the selected tool.
							for (int slot = 0; slot < 8; slot++) {
								if (Drawable.toolGroups[slot].length == 1) {
									if (isLocked(Drawable.toolGroups[slot][0])) {
										gfx.drawRegion(getImage(1), 0, 54 + 16 * slot, 0, 16 * slot, 16, 16);
									} else if (Drawable.toolGroups[slot][0] == selectedTool) {
										gfx.drawRegion(getImage(0), 0, 54 + 16 * slot, 0, 16 * slot, 16, 16);
										gfx.setColor(0xffffcc);
										gfx.drawRect(0, 54 + 16 * slot, 16, 15);
										gfx.drawRect(1, 54 + 16 * slot + 1, 14, 13);
									} else {
										gfx.drawRegion(getImage(0), 0, 54 + 16 * slot, 0, 16 * slot, 16, 16);
									}
								} else {
									gfx.drawRegion(getImage(0), 0, 54 + 16 * slot, 0, 16 * slot, 16, 16);
								}
							}

							gfx.drawRegion(getImage(20), 0, 54 + toolGroupIndex * 16, 60, 0, 16, 16);
							label = messages[Drawable.menuMessageIds[toolGroupIndex + toolGroupOffset]];
							// Single-item groups other than group 7 show their price on the
							// label's second line.
							if (Drawable.toolGroups[toolGroupIndex + toolGroupOffset].length == 1 && toolGroupIndex + toolGroupOffset != 7) {
								label = new StringBuffer().append(label).append("|$").append(Drawable.itemPrices[Drawable.toolGroups[toolGroupIndex + toolGroupOffset][0]]).toString();
							}
							break;
						case 9:
							int slot = 0;

							// State 9 shows the page of eight that holds the cursor. Positions
							// past the list draw icon 28, and reward entries use icon 22.
							for (int index = (cursor / 8) * 8; slot < 8; slot++) {
								if (index >= itemList.length) {
									gfx.drawRegion(getImage(0), 0, 54 + 16 * slot, iconSrcX(28), iconSrcY(28), 16, 16);
								} else {
									int icon;
									if ((icon = itemList[index]) >= 40) {
										icon = 22;
									}

									if (isLocked(itemList[index])) {
										gfx.drawRegion(getImage(1), 0, 54 + 16 * slot, iconSrcX(icon), iconSrcY(icon), 16, 16);
									} else {
										gfx.drawRegion(getImage(0), 0, 54 + 16 * slot, iconSrcX(icon), iconSrcY(icon), 16, 16);
										if (itemList[index] == selectedTool) {
											gfx.setColor(0xffffcc);
											gfx.drawRect(0, 54 + 16 * slot, 15, 15);
											gfx.drawRect(1, 54 + 16 * slot + 1, 13, 13);
										}
									}
								}

								index++;
							}

							gfx.drawRegion(getImage(20), 0, 54 + cursor % 8 * 16, 60, 0, 16, 16);
							if (cursor < itemList.length) {
								int kind;
								// Labels give name and price for items below 22, name, price and
								// effects for rewards, and a navigation text for 29-31.
								if ((kind = itemList[cursor + scrollOffset]) < 22) {
									label = new StringBuffer().append(messages[Drawable.tileMessageIds[Drawable.tileIds[kind]]]).append("|$").append(Integer.toString(Drawable.itemPrices[kind])).toString();
								} else if (kind >= 40) {
									int rewardSlot = kind - 40;
									String head = new StringBuffer().append(messages[workingRewardNameIds[rewardSlot]]).append("|$").append(Integer.toString(getRewardPrice(rewardSlot))).toString();
									String tail = "";

									for (int part = 0; part < 2; part++) {
										int effectKind;
										if ((effectKind = part == 0 ? getRewardEffect1Kind(rewardSlot) : getRewardEffect2Kind(rewardSlot)) != 0) {
											int amount = part == 0 ? getRewardEffect1Amount(rewardSlot) : getRewardEffect2Amount(rewardSlot);
											tail = new StringBuffer().append(tail).append(buildStatusLabel(effectKind, amount)).toString();
										}
									}

									if (tail == "") {
										tail = messages[246];
									}

									label = new StringBuffer().append(head).append(tail).toString();
								} else if (kind == 29 || kind == 30 || kind == 31) {
									label = messages[134];
								}
							}
							break;
						case 10:
						case 11:
							gfx.font = normalFont;
							// States 10 and 11 draw the side menu icon strip, with the cursor on
							// sideMenuIndex.
							gfx.drawRegion(getImage(0), 0, 54, 80, 0, 16, 128);
							gfx.drawRegion(getImage(20), 0, 54 + sideMenuIndex * 16, 60, 0, 16, 16);
							if (gameState == 10) {
								if (sideMenuIndex == 1 && playMode == 2) {
									label = messages[Drawable.altMessageIds[sideMenuIndex + sideMenuOffset]];
								} else {
									label = messages[Drawable.itemMessageIds[sideMenuIndex + sideMenuOffset]];
								}
							} else {
								int boxW;
								int boxH;
								// The overlay box is 128x120 for the minimap; otherwise it holds
								// up to 7 rows of 16 px, plus 48 px for the stats table.
								if (itemList.equals(Drawable.minimapMenuIds)) {
									boxW = 128;
									boxH = 120;
								} else {
									boxW = 159;
									boxH = Math.min(itemLabels.length - scrollOffset, 7) * 16;
									if (itemList.equals(Drawable.statsMenuIds)) {
										boxH += 48;
									}
								}

								gfx.setColor(0x2400aa);
								gfx.fillRect(16, 56, boxW, boxH + 4);
								gfx.setColor(0x6d6daa);
								gfx.drawRect(17, 55, boxW - 1, boxH + 5);
								gfx.setColor(0xffffff);
								gfx.drawRect(16, 54, boxW - 1, boxH + 7);
								int row;
								if (itemList.equals(Drawable.statsMenuIds)) {
									for (row = 0; row < 4; row++) {
										gfx.drawString(itemLabels[row], 20, 58 + row * 16);
										gfx.drawString(Integer.toString(zoneCounts[row]), 80, 58 + row * 16);
										gfx.drawString(new StringBuffer().append(Integer.toString(zonePercents[row])).append("%").toString(), 172, 58 + row * 16, 2);
									}

									// Power line: supply boardCounts[11] and use as consumers *
									// 100 / supply, capped at 100; 30 consumers on a supply of 40
									// give 75%.
									gfx.drawString(
										new StringBuffer().append(messages[247]).append("|  ").append(Integer.toString(boardCounts[11])).append(messages[249]).append(messages[248]).append(Integer.toString(Math.min(100, (boardCounts[1] * 100) / Math.max(1, boardCounts[11])))).append("%").toString(),
										20,
										106
									);
								} else {
									gfx.setClip(16, 56, 159, boxH + 4);

									for (row = Math.max(0, scrollOffset); row < itemLabels.length; row++) {
										gfx.drawString(itemLabels[row], 20, 58 + (row - scrollOffset + getListRowOffset()) * 16 + textScrollY);
									}

									gfx.resetClip();
								}

								// The highlighted row is redrawn over the normal one; a cursor
								// left past the list is reset to 0 first.
								if (listSelectable) {
									gfx.font = highlightFont;
									if (cursor >= itemLabels.length) {
										cursor = 0;
									}

									gfx.drawString(itemLabels[cursor], 20, 58 + (cursor - scrollOffset + getListRowOffset()) * 16);
									gfx.font = normalFont;
								}

								// Budget values are drawn right-aligned, highlighted on the row
								// being adjusted.
								if (itemList.equals(Drawable.budgetMenuIds)) {
									for (row = 0; row < 4; row++) {
										if (row == cursor && adjusting) {
											gfx.font = highlightFont;
										}

										gfx.drawString(new StringBuffer().append(Integer.toString(playerStats[row + 9])).append("%").toString(), 172, 58 + row * 16, 2);
										gfx.font = normalFont;
									}
								} else if (itemList.equals(Drawable.minimapMenuIds)) {
									gfx.drawImage(minimapImage, 20, 58);
									gfx.setColor(0x000000);
									// Each map cell is 2 px on the overview, inset by 60 less
									// mapParams[16] across and mapParams[17] down, e.g. 40
									// gives a 20 px inset. The four rectangles draw a cross with a
									// gap at the centre.
									int px = 20 + 60 - mapParams[16] + (playerStats[2] << 1);
									int py = 58 + 60 - mapParams[17] + (playerStats[3] << 1);
									gfx.fillRect(px - 4, py, 4, 2);
									gfx.fillRect(px + 2, py, 4, 2);
									gfx.fillRect(px, py - 4, 2, 4);
									gfx.fillRect(px, py + 2, 2, 4);
								}
							}

							gfx.font = normalFont;
							break;
						default:
							break;
					}
				}

				// Bit 8 repaints the info box. It is drawn when there is a label, or in state 7
				// when tutorialBox selects a fixed message.
				if ((dirty & 8) != 0 && (label != null || tutorialBox != 0 && gameState == 7)) {
					int boxY = 54;
					int boxH;
					if (tutorialBox == 1) {
						// Tutorial overlays wrap their message to 152 px and size the box to the
						// text height plus 8.
						tutorialBoxText = new String(normalFont.wrapText(messages[262], 152));
						boxH = normalFont.measureHeight(normalFont.wrapText(messages[262], 152)) + 8;
					} else if (tutorialBox == 3) {
						tutorialBoxText = new String(normalFont.wrapText(messages[Drawable.tutorialTextIds[tutorialStep]], 152));
						boxH = normalFont.measureHeight(normalFont.wrapText(messages[Drawable.tutorialTextIds[tutorialStep]], 152)) + 8;
					} else if (tutorialBox == 4) {
						tutorialBoxText = new String(normalFont.wrapText(messages[Drawable.tutorialDoneTextIds[tutorialStep]], 152));
						boxH = normalFont.measureHeight(normalFont.wrapText(messages[Drawable.tutorialDoneTextIds[tutorialStep]], 152)) + 8;
					} else if (tutorialBox == 5) {
						tutorialBoxText = new String(normalFont.wrapText(messages[279], 152));
						boxH = normalFont.measureHeight(normalFont.wrapText(messages[279], 152)) + 8;
					} else {
						// Ordinary labels use a 104 px box that moves down to y 96 when the cursor
						// is near the top of the view.
						boxY = gameState == 7 && (playerStats[2] + playerStats[3] - playerStats[1]) < 10 ? 96 : 54;
						boxH = 104;
					}

					gfx.setColor(0x2400aa);
					gfx.fillRect(16, boxY, 159, boxH);
					gfx.setColor(0x6d6daa);
					gfx.drawRect(17, boxY + 1, 158, boxH - 1);
					gfx.setColor(0xffffff);
					gfx.drawRect(16, boxY, 158, boxH - 1);
					if (tutorialBox != 0 && gameState == 7) {
						gfx.drawString(tutorialBoxText, 20, 58);
					} else {
						int firstLineEnd;
						int secondLineStart;
						// The label's first '|' (124) splits it into two lines; without one, the
						// first line takes what fits in 151 px.
						if ((firstLineEnd = label.indexOf(124)) >= 0) {
							secondLineStart = firstLineEnd + 1;
						} else {
							firstLineEnd = secondLineStart = normalFont.fitCharCount(label, 0, label.length(), 151);
						}

						gfx.drawString(label.substring(0, firstLineEnd), 20, 4 + boxY);
						gfx.drawString(label.substring(secondLineStart, label.length()), 20, 20 + boxY);
					}

					// Reward entries in group 7 show their use limit and, when locked, the reason.
					// Other entries in states 8 and 9 show a lock reason from the tool tables.
					if (gameState != 8 && (gameState != 9 || toolGroupIndex + toolGroupOffset == 7)) {
						if (gameState == 9 && (toolGroupIndex + toolGroupOffset) == 7) {
							int kind;
							// Use limit 0 shows message 225 and limit 1 shows 224. A locked reward
							// adds 220 when it was already used on this map, or 218 when funds are
							// short.
							if (!isLocked(kind = itemList[cursor + scrollOffset])) {
								if (kind >= 40) {
									kind -= 40;
									if (getRewardUseLimit(kind) == 0) {
										gfx.drawString(messages[225], 20, 68 + boxY);
									} else if (getRewardUseLimit(kind) == 1) {
										gfx.drawString(messages[224], 20, 68 + boxY);
									}
								}
							} else if (isLocked(kind)) {
								if (kind >= 40) {
									kind -= 40;
									if (getRewardUseLimit(kind) == 0) {
										gfx.drawString(messages[225], 20, 68 + boxY);
									} else if (getRewardUseLimit(kind) == 1) {
										gfx.drawString(messages[224], 20, 68 + boxY);
									}

									if (getRewardUseLimit(kind) == 1 && mapParams[0] == getRewardUsedOnMap(kind)) {
										gfx.drawString(messages[220], 20, 84 + boxY);
									} else if (playerStats[7] < getRewardPrice(kind)) {
										gfx.drawString(messages[218], 20, 84 + boxY);
									}
								}
							}
						}
					} else {
						int kind;
						// Item 22 locked means there are no rewards (221); a tech-point shortfall
						// or a tutorial restriction gives 217; short funds give 218.
						if (isLocked(kind = Drawable.toolGroups[toolGroupIndex + toolGroupOffset][cursor + scrollOffset])) {
							if (kind == 22) {
								gfx.drawString(messages[221], 20, 36 + boxY);
							} else if (playerStats[13] < requiredTechPoints(kind) || playMode == 2 && Drawable.toolGroups[toolGroupIndex + toolGroupOffset].length == 1 || playMode == 2 && gameState == 9) {
								gfx.drawString(messages[217], 20, 84 + boxY);
							} else if (playerStats[7] < Drawable.itemPrices[kind]) {
								gfx.drawString(messages[218], 20, 84 + boxY);
							}
						}
					}
				}
				break;
			case 13:
				{
					gfx.setOrigin(0, 0);
					gfx.setClip(0, 0, 176, 220);
					gfx.setColor(0x000000);
					gfx.fillRect(0, 0, 176, 220);
					int splitAt;
					// State 13 centres the text if it fits in 176 px, otherwise splits it into two
					// left-aligned lines.
					if ((splitAt = entryFont.fitCharCount(dialogText, 0, dialogText.length(), 176)) >= dialogText.length()) {
						int textX = (176 - entryFont.stringWidth(dialogText)) / 2;
						int textY = (198 - entryFont.glyphHeight) / 2;
						gfx.drawString(dialogText, textX, textY);
						break;
					}
					int textY = (198 - (entryFont.glyphHeight << 1)) / 2;
					gfx.drawString(dialogText.substring(0, splitAt), 0, textY);
					gfx.drawString(dialogText.substring(splitAt, dialogText.length()), 0, textY + entryFont.glyphHeight);
					break;
				}
			case 17:
				gfx.setClip(0, 0, 176, 220);
				gfx.setColor(0x000000);
				gfx.fillRect(0, 0, 176, 220);
				gfx.drawImage(getImage(28), 17, 67);
				// State 17 shows image 28 with message 256 at the bottom of the screen.
				wrappedChars = normalFont.wrapText(messages[256], 176);
				wrappedText = new String(wrappedChars);
				// contentHeight is shared with the scroll-arrow tests below, so these states
				// overwrite it.
				contentHeight = normalFont.measureHeight(wrappedChars);
				gfx.drawString(wrappedText, 88, 220 - contentHeight - 2, 0xc);
				break;
			case 18:
				// State 18 shows image 28 and message 257 over a filled band sized to the text,
				// with the rating image above it when Sim.showEsrbRating is set.
				gfx.setClip(0, 0, 176, 220);
				gfx.setColor(0x000000);
				gfx.fillRect(0, 0, 176, 220);
				gfx.drawImage(getImage(21), 0, 0);
				gfx.drawImage(getImage(28), 0, 73);
				wrappedChars = normalFont.wrapText(messages[257], 176);
				wrappedText = new String(wrappedChars);
				contentHeight = normalFont.measureHeight(wrappedChars);
				gfx.fillRect(0, 220 - contentHeight - 2 - 4, 176, contentHeight + 4);
				gfx.drawString(wrappedText, 88, 220 - contentHeight - 2, 4);
				if (Sim.showEsrbRating) {
					gfx.drawImage(getImage(29), 2, 220 - contentHeight - 2 - getImage(29).getHeight() - 6);
				}
				break;
			default:
				break;
		}

		// Every state except the splashes and loading gets the soft-key bar, and the clip then
		// excludes the bar so later drawing cannot cover it.
		if (gameState != 17 && gameState != 18 && gameState != 0) {
			gfx.setOrigin(0, 0);
			gfx.setClip(0, 0, 176, 220);
			gfx.font = normalFont;
			gfx.setColor(0xffffff);
			gfx.drawRect(0, 198, 176, 22);
			gfx.setColor(0xc6);
			gfx.fillRect(0, 199, 176, 22);
			gfx.drawString(leftSoftLabel, 2, 202, 0);
			gfx.drawString(rightSoftLabel, 174, 202, 2);
			gfx.setClip(0, 0, 176, 198);
		}

		// These states scroll text by textScrollY: the lower arrow shows when more text lies below,
		// the upper one when scrolled past the top.
		if ((gameState >= 20 && gameState <= 26) || gameState == 15 || gameState == 31 || gameState == 12) {
			if (textScrollY > 96 - contentHeight) {
				gfx.drawRegion(getImage(23), 82, 210, 0, 6, 12, 6);
			}

			if (textScrollY < 0) {
				gfx.drawRegion(getImage(23), 82, 204, 0, 0, 12, 6);
			}
		} else if (gameState != 14 && gameState != 2 && gameState != 4) {
			if (gameState == 11) {
				if (listSelectable && itemList.equals(Drawable.budgetMenuIds)) {
					if (adjusting) {
						// Arrows appear only in the directions the value can still move, between 0
						// and getBudgetMax(cursor).
						if (playerStats[cursor + 9] > 0) {
							gfx.drawRegion(getImage(23), 82, 210, 0, 6, 12, 6);
							gfx.drawRegion(getImage(23), 74, 204, 12, 0, 6, 12);
						}

						if (playerStats[cursor + 9] < getBudgetMax(cursor)) {
							gfx.drawRegion(getImage(23), 82, 204, 0, 0, 12, 6);
							gfx.drawRegion(getImage(23), 95, 204, 18, 0, 6, 12);
						}
					}
				} else if (!listSelectable) {
					if (textScrollY > 112 - contentHeight) {
						gfx.drawRegion(getImage(23), 82, 210, 0, 6, 12, 6);
					}

					if (textScrollY < 0) {
						gfx.drawRegion(getImage(23), 82, 204, 0, 0, 12, 6);
					}
				}
			}
		} else {
			// Lists in states 2, 4 and 14 show arrows when rows lie beyond the six visible or
			// above scrollOffset. The map list also shows the reward and completion icons for the
			// highlighted map.
			if (6 + scrollOffset < itemList.length) {
				gfx.drawRegion(getImage(23), 82, 210, 0, 6, 12, 6);
			}

			if (scrollOffset > 0) {
				gfx.drawRegion(getImage(23), 82, 204, 0, 0, 12, 6);
			}

			if (gameState == 2) {
				if (mapRewardWon) {
					gfx.drawRegion(getImage(22), 60, 202, 0, 0, 16, 16);
				}

				if (mapCompleted) {
					gfx.drawRegion(getImage(22), 100, 202, 16, 0, 18, 16);
				}
			}
		}

		// run flushes the buffer on its next pass.
		needsRedraw = true;
    }

    // Moves the game between its screens and menus and updates the item list,
    // labels and cursor for each one.
    private static void handleCommand(int command) {
        // Captured before the reset below so that "back" can tell whether the previous command
        // opened a text page. Cases 28, 31 and 32 set inOptionsPage, and back then returns to the
        // in-game options through command 3 instead of state 10.
        boolean fromOptionsPage = inOptionsPage;
        inOptionsPage = false;
        inHelpPage = false;
        // Every command starts from a clean page: selectable, unscrolled, no dialog. Cases that
        // must keep the cursor set keepScroll.
        listSelectable = true;
        textScrollY = 0;
        contentHeight = 0;
        dialogText = "";
        boolean keepScroll = false;
        switch(command) {
        case -2 : // back
            confirmed = false;
            // These states, About (15) and the More games page (31) among them, route back to the
            // main menu through 170. States 20 to 26 route through the 205 help list, and state 3
            // reopens the list through 171.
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
                // Other in-game lists return to the side menu (state 10).
                playSound(5);
                if(fromOptionsPage)
                {
                    handleCommand(3);
                    break;
                }
                gameState = 10;
                break;
            }
            // States 2, 4, 5, 14, 15 and 31 go back to the main menu.
            handleCommand(170);
            break;

        case 0 : // '\0'
            // itemList aliases the shared budgetMenuIds table, so the -1 entries written for
            // playMode 2 persist. The other branch must write 10 to 13 back every time.
            itemList = Drawable.budgetMenuIds;
            if(playMode == 2)
            {
                itemList[0] = -1;
                itemList[1] = -1;
                itemList[2] = -1;
                itemList[3] = -1;
                listSelectable = false;
            } else
            {
                itemList[0] = 10;
                itemList[1] = 11;
                itemList[2] = 12;
                itemList[3] = 13;
            }
            itemLabels = decodeStrings(Drawable.budgetMenuLabels);
            // The prefix is yearOf(playerStats[5]) + 1. For example, a result of 2 gives
            // "3 " before the label when chosenLanguage is 3, or "3's " otherwise.
            if(chosenLanguage == 3)
                itemLabels[0] = (new StringBuffer()).append(Integer.toString(yearOf(playerStats[5]) + 1)).append(" ").append(itemLabels[0]).toString();
            else
                itemLabels[0] = (new StringBuffer()).append(Integer.toString(yearOf(playerStats[5]) + 1)).append("'s ").append(itemLabels[0]).toString();
            // The budget page always opens outside adjust mode.
            adjusting = false;
            break;

        case 1 : // '\001'
            itemLabels = decodeStrings(BaseScreen.gameMenuLabels);
            // profile[13] zero selects message 177 and nonzero selects 178. The same 177/178 pair is
            // used for every toggle label below.
            itemLabels[2] = (new StringBuffer()).append(itemLabels[2]).append(profile[13] == 0 ? messages[77+100] : messages[78+100]).toString();
            // This is a copy rather than an alias because the playMode 2 branch overwrites
            // entries, which must not change BaseScreen.gameMenuIds.
            itemList = new int[BaseScreen.gameMenuIds.length];
            System.arraycopy(BaseScreen.gameMenuIds, 0, itemList, 0, BaseScreen.gameMenuIds.length);
            if(playMode == 2)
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
            int[] kindCounts = {
                0, 0, 0, 0
            };
            // Counts terrain cells over mapParams[17] rows by mapParams[16] columns.
            // Digit-range bytes index kindCounts[tileType - 33], so isZone must accept only 33 to 35 or
            // the index leaves the array.
            for(int row = 0; row < mapParams[17]; row++)
            {
                for(int col = 0; col < mapParams[16]; col++)
                {
                    byte tileType = terrainGrid[row][col];
                    if(isZone(tileType))
                        kindCounts[tileType - 33]++;
                    else
                    if(isFacility(tileType))
                        kindCounts[3]++;
                }

            }

            // Percentages truncate: counts 3, 1, 1 and 5 give 30, 10, 10 and 50, and a map with
            // none of these tiles gives all 0.
            int total = kindCounts[0] + kindCounts[1] + kindCounts[2] + kindCounts[3];
            // The default labels are copied back first, so edits to statsMenuLabels never
            // accumulate.
            for(int i = 0; i < Drawable.statsMenuLabels.length; i++)
                Drawable.statsMenuLabels[i] = Drawable.statsMenuDefaultLabels[i];

            itemList = Drawable.statsMenuIds;
            itemLabels = decodeStrings(Drawable.statsMenuLabels);
            for(int i = 0; i < kindCounts.length; i++)
            {
                zoneCounts[i] = kindCounts[i];
                zonePercents[i] = total != 0 ? (kindCounts[i] * 100) / total : 0;
            }

            contentHeight = 16 * itemList.length;
            listSelectable = false;
            break;

        case 3 : // '\003'
            itemList = BaseScreen.ingameOptionIds;
            itemLabels = decodeStrings(BaseScreen.ingameOptionLabels);
            // The speed label uses messages 167 down to 164 for speeds 0 to 3.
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
            // Entry 3 shows the sound setting from profile[1].
            itemLabels[3] = (new StringBuffer()).append(itemLabels[3]).append(messages[profile[1] == 0 ? 77+100 : 78+100]).toString();
            // Entry 4 is the profile[2] toggle (command 29) only when the table holds it there, so
            // its suffix is appended only in that case.
            if(itemList[4] == 29)
            {
                itemLabels[4] = (new StringBuffer()).append(itemLabels[4]).append(messages[profile[2] == 0 ? 77+100 : 78+100]).toString();
            }
            break;

        case 4 : // '\004'
            itemList = Drawable.helpTopicIds;
            itemLabels = decodeStrings(Drawable.helpTopicLabels);
            break;

        case 5 : // '\005'
            itemList = Drawable.overlayMenuIds;
            itemLabels = decodeStrings(Drawable.overlayMenuLabels);
            break;

        case 10 : // '\n'
        case 11 : // '\013'
        case 12 : // '\f'
        case 13 : // '\r'
            // Selecting a budget row toggles adjust mode, and keepScroll keeps the cursor on that
            // row.
            adjusting = !adjusting;
            keepScroll = true;
            break;

        case 21 : // '\025'
        case 20 : // '\024'
            // When the slot checked by isIntZero holds zero, the confirmation page is skipped.
            if(isIntZero(playMode != 0 ? 4 : 0))
                confirmed = true;
            if(!confirmed)
            {
                wrappedText = messages[250];
                if(playMode == 0)
                    wrappedText += messages[237];
                else
                if(playMode == 1)
                    wrappedText += messages[235];
                // The page ends with rows for messages 103 and 102. The first becomes -2 (back),
                // and the second re-sends this command, which then finds confirmed set and saves.
                wrappedText = (new StringBuffer()).append(wrappedText).append(messages[251]).append("|").append(messages[3+100]).append("|").append(messages[2+100]).toString();
                wrappedChars = normalFont.wrapText(wrappedText, 152);
                wrappedText = new String(wrappedChars);
                parseMenuItems(wrappedText);
                itemList[itemList.length - 2] = -2;
                itemList[itemList.length - 1] = command;
                confirmed = true;
                break;
            }
            // Both soft keys show message 93 while saving.
            setLabel(0, 93);
            setLabel(1, 93);
            itemList = Drawable.savingNoticeIds;
            itemLabels = decodeStrings(Drawable.savingNoticeLabels);
            listSelectable = false;
            // The screen is drawn and flushed before copyRewardsToProfile and saveGame so that the
            // display updates before that work runs.
            drawScreen(31);
            buffer.refresh(true);
            // Rewards earned in the game are merged into profile before saveGame writes settings
            // along with the game.
            copyRewardsToProfile();
            saveGame();
            // Command 20 resumes play; command 21 saves and leaves for the main menu.
            if(command == 20)
            {
                gameState = 7;
                break;
            }
            handleCommand(170);
            break;

        case 22 : // '\026'
            itemList = Drawable.quitConfirmIds;
            itemLabels = decodeStrings(Drawable.quitConfirmLabels);
            // The confirmation opens with row 3 highlighted.
            cursor = 3;
            scrollOffset = 0;
            keepScroll = true;
            break;

        case 23 : // '\027'
            handleCommand(170);
            break;

        case 25 : // '\031'
            // Speed cycles 0, 1, 2, 3, 0; at 0 run stops stepping the simulation.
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
            // profile[13] controls the save done by pause and commitIfInGame, which happens only
            // while it is 0.
            profile[13] = profile[13] != 0 ? 0 : 1;
            itemLabels[cursor] = (new StringBuffer()).append(messages[234]).append(messages[profile[13] == 0 ? 77+100 : 78+100]).toString();
            keepScroll = true;
            saveSettings();
            break;

        case 26 : // '\032'
            // profile[12] controls whether command 171 starts the tutorial first (while 0) and
            // whether commands 167 and 168 warn about an existing save (while not 0).
            profile[12] = profile[12] != 0 ? 0 : 1;
            itemLabels[cursor] = (new StringBuffer()).append(messages[259]).append(messages[profile[12] == 0 ? 77+100 : 78+100]).toString();
            keepScroll = true;
            saveSettings();
            break;

        case 28 : // '\034'
            // The remaining amount is 25 × profile[6] × (profile[6] + 11) − profile[5]. For
            // profile[6] = 3 and profile[5] = 900, this is 25×3×14 − 900 = 150. Cases 207 and 222
            // repeat this formula and show it only while profile[6] is below 50.
            wrappedText = (new StringBuffer()).append(messages[185]).append(profile[6]).append(".").toString();
            if(profile[6] < 50)
                wrappedText = (new StringBuffer()).append(wrappedText).append("|").append(messages[192]).append(25 * profile[6] * (profile[6] + 11) - profile[5]).append(messages[193]).append(" ").append(messages[194]).toString();
            wrappedText = new String(normalFont.wrapText(wrappedText, 152));
            inOptionsPage = true;
            listSelectable = false;
            pageTitle = messages[191];
            parseMenuItems(wrappedText);
            break;

        case 29 : // '\035'
            profile[2] = profile[2] != 0 ? 0 : 1;
            itemLabels[cursor] = (new StringBuffer()).append(messages[161]).append(messages[profile[2] == 0 ? 77+100 : 78+100]).toString();
            // Effects.vibrate(300) runs only when profile[2] has just become zero.
            if(profile[2] == 0)
                Effects.vibrate(300);
            keepScroll = true;
            saveSettings();
            break;

        case 30 : // '\036'
            profile[1] = profile[1] != 0 ? 0 : 1;
            itemLabels[cursor] = (new StringBuffer()).append(messages[160]).append(profile[1] == 0 ? messages[77+100] : messages[78+100]).toString();
            // playSound(4) runs only when profile[1] has just become zero.
            if(profile[1] == 0)
                playSound(4);
            keepScroll = true;
            saveSettings();
            break;

        case 31 : // '\037'
            if(playMode == 2)
                wrappedText = new String(normalFont.wrapText(messages[Drawable.tutorialTextIds[tutorialStep]], 151));
            else
            {
                // briefingText is filled only on first use. playMode 0 uses the same two
                // loadMapData calls, in the same order, as command 172.
                if(briefingText == null)
                    if(playMode == 0)
                    {
                        loadMapData(1, 0);
                        loadMapData(2, mapParams[0]);
                    } else
                    {
                        briefingText = messages[238];
                    }
                wrappedText = new String(normalFont.wrapText(briefingText, 151));
            }
            inOptionsPage = true;
            listSelectable = false;
            pageTitle = messages[159];
            parseMenuItems(wrappedText);
            break;

        case 32 : // ' '
            inOptionsPage = true;
            pageTitle = messages[162];
            // One row per reward, with ids 33 + slot, plus a back row. With no rewards only the
            // back row shows, labelled with message 189 instead of 179.
            itemList = new int[(countRewards()) + 1];
            itemLabels = new String[itemList.length];
            for(int i = 0; i < itemList.length - 1; i++)
            {
                itemList[i] = 33 + i;
                itemLabels[i] = messages[workingRewardNameIds[i]];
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
            String rewardName;
            rewardName = itemLabels[cursor];
            // Entry 3 of the shared table is rewritten to the delete command for this slot, for
            // example 49 for slot 0.
            itemList = Drawable.deleteConfirmIds;
            itemLabels = decodeStrings(Drawable.deleteConfirmLabels);
            itemList[3] = 49 + (command - 33);
            itemLabels[1] = (new StringBuffer()).append(rewardName).append("?").toString();
            // The dialog opens on row 4.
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
            // Command 49 removes slot 0 and command 64 removes slot 15. A reward tool (and its
            // query-mode copy) would name a shifted slot, so the bulldozer is chosen instead.
            removeReward(command - 49);
            if (selectedTool >= 40)
                selectedTool = toolBeforeQuery = 0;
            gameState = 7;
            playSound(4);
            break;

        case 80 : // 'P'
        case 81 : // 'Q'
        case 82 : // 'R'
        case 83 : // 'S'
        case 84 : // 'T'
            // The overlay is rendered once into minimapImage when the page opens, and keeps that
            // picture while the cursor moves over it.
            drawMinimap(command);
            itemList = Drawable.minimapMenuIds;
            itemLabels = decodeStrings(Drawable.minimapMenuLabels);
            listSelectable = false;
            break;

        case 166: 
            // With a URI, platformRequest returning true means the midlet must exit first, so the
            // app exits. An unsupported request clears the URI and falls back to the text page.
            if(Sim.moreGamesUri != null)
            {
                try
                {
                    if(midlet.platformRequest(Sim.moreGamesUri))
                        exitApp();
                }
                catch(ConnectionNotFoundException ex)
                {
                    Sim.moreGamesUri = null;
                }
            }
            if(Sim.moreGamesUri == null)
            {
                wrappedChars = normalFont.wrapText(messages[Sim.moreGamesMode == Sim.moreGamesStatic ? 254 : 255], 152);
                wrappedText = new String(wrappedChars);
                gameState = 31;
                itemList = Drawable.textScreenIds;
                itemLabels = (new String[] {
                    wrappedText
                });
                contentHeight = normalFont.measureHeight(wrappedChars);
            }
            break;

        case 167: 
        case 168: 
            copyProfileToWorking();
            // The tutorial's map turns disasters off (profile[4]); a tutorial left early must not
            // keep them off in the scenario or free play game chosen here.
            profile[4] = 0;
            // Command 168 selects playMode 0 and 167 selects playMode 1. The warning (169)
            // appears only when profile[12] is set and the matching slot is non-zero.
            playMode = command != 168 ? 1 : 0;
            if(profile[12] != 0 && !isIntZero(playMode != 0 ? 4 : 0))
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
                // Without a more-games entry the last main-menu item and its label are dropped.
                itemList = new int[Drawable.mainMenuIds.length - 1];
                short[] labels = new short[Drawable.mainMenuLabels.length - 1];
                System.arraycopy(Drawable.mainMenuIds, 0, itemList, 0, itemList.length);
                System.arraycopy(Drawable.mainMenuLabels, 0, labels, 0, labels.length);
                itemLabels = decodeStrings(labels);
            } else
            {
                itemList = Drawable.mainMenuIds;
                itemLabels = decodeStrings(Drawable.mainMenuLabels);
            }
            gameState = 1;
            break;

        case 171: 
            // While profile[12] is zero, play is forced to playMode 2. The previous value is kept
            // in savedPlayMode and the list is skipped.
            if(profile[12] == 0)
            {
                savedPlayMode = playMode;
                playMode = 2;
                handleCommand(174);
            } else
            {
                dialogText = messages[64+124];
                setLabel(0, 93);
                setLabel(1, 93);
                drawScreen(31);
                buffer.refresh(true);
                if(playMode == 0)
                {
                    scrollOffset = 0;
                    cursor = 0;
                    keepScroll = true;
                    // The list is loaded once and kept until mapIds is cleared by a language
                    // change, a finished map or a reset. A failed load returns to the main menu.
                    if(mapIds == null && !loadMapData(1, profile[6]))
                    {
                        handleCommand(170);
                        break;
                    }
                    cursor = mapListCursor;
                    // Keeps the selection visible with up to 3 entries above it, or 4 when it is
                    // the last entry. For example, mapListCursor 7 (not last) gives scrollOffset
                    // 4.
                    scrollOffset = Math.max(0, cursor - (mapListCursor != mapIds.length - 1 ? 3 : 4));
                    dialogText = "";
                    itemList = new int[mapIds.length];
                    itemLabels = new String[mapIds.length];
                    for(int l = 0; l < mapIds.length; l++)
                    {
                        // Map rows send commands 174 onward, one per list index, up to 30 maps.
                        itemList[l] = 174 + l;
                        itemLabels[l] = mapNames[l];
                    }

                    gameState = 2;
                } else
                {
                    handleCommand(174);
                }
            }
            break;

        case 172: 
            // Tells resetSimulation inside loadGame to keep the saved population.
            loadingSavedGame = true;
            setLabel(0, 93);
            setLabel(1, 93);
            if(loadGame())
            {
                gameState = 6;
                // The briefing text is refreshed for the loaded game's map or mode.
                if(playMode == 0)
                {
                    loadMapData(1, 0);
                    loadMapData(2, mapParams[0]);
                } else
                {
                    briefingText = messages[238];
                }
            } else
            {
                handleCommand(170);
            }
            break;

        case 173: 
            loadProgress = 0;
            // 313 is the number of loading-bar steps a full map read reports.
            loadProgressMax = 313;
            gameState = 0;
            drawScreen(31);
            buffer.refresh(true);
            if(loadMapData(3, mapIds[chosenMapIndex]))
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
            switch(playMode)
            {
            case 0: // '\0'
                // Commands 174-203 give list indices 0-29.
                chosenMapIndex = command - 174;
                // playedMapIndex keeps the chosen entry for the completion bit set in case 222.
                playedMapIndex = chosenMapIndex;
                // Only the map's name is read here, for the briefing page in state 3.
                if(loadMapData(2, mapIds[chosenMapIndex]))
                {
                    itemList = Drawable.levelMenuIds;
                    gameState = 3;
                } else
                {
                    handleCommand(170);
                }
                break;

            case 1: // '\001'
                // Generated and tutorial games use fixed briefing messages; run builds the map
                // itself when the briefing is confirmed.
                briefingText = messages[238];
                gameState = 3;
                break;

            case 2: // '\002'
                briefingText = new String(normalFont.wrapText(messages[261], 156));
                gameState = 3;
                break;
            }
            break;

        case 204: 
            // The last settings entry is left out when languageMenuEnabled is false and language is
            // not 0.
            int entryCount = !Sim.languageMenuEnabled && Sim.language != 0 ? BaseScreen.settingsMenuLabels.length - 1 : BaseScreen.settingsMenuLabels.length;
            int[] ids = new int[entryCount];
            String[] labels = new String[entryCount];
            for(int i = 0; i < ids.length; i++)
            {
                ids[i] = BaseScreen.settingsMenuIds[i];
                labels[i] = messages[BaseScreen.settingsMenuLabels[i]];
            }

            itemList = ids;
            itemLabels = labels;
            // labelIndex tracks the label position because the optional profile[2] entry (29)
            // shifts the following profile[12] and profile[13] labels down by one.
            int labelIndex = 0;
            itemLabels[labelIndex] = (new StringBuffer()).append(itemLabels[labelIndex]).append(messages[profile[1] == 0 ? 77+100 : 78+100]).toString();
            if(itemList[1] == 29)
            {
                itemLabels[labelIndex + 1] = (new StringBuffer()).append(itemLabels[labelIndex + 1]).append(messages[profile[2] == 0 ? 77+100 : 78+100]).toString();
                labelIndex++;
            }
            itemLabels[labelIndex + 1] = (new StringBuffer()).append(itemLabels[labelIndex + 1]).append(messages[profile[12] == 0 ? 77+100 : 78+100]).toString();
            labelIndex++;
            itemLabels[labelIndex + 1] = (new StringBuffer()).append(itemLabels[labelIndex + 1]).append(messages[profile[13] == 0 ? 77+100 : 78+100]).toString();
            gameState = 4;
            break;

        case 205: 
            itemList = Drawable.helpTopicIds;
            itemLabels = decodeStrings(Drawable.helpTopicLabels);
            gameState = 14;
            break;

        case 206: // '\316'
            // Message 190 is the about text, with the app version already substituted by
            // loadResources.
            wrappedChars = normalFont.wrapText(messages[190], 152);
            wrappedText = new String(wrappedChars);
            itemList = Drawable.textScreenIds;
            itemLabels = (new String[] {
                wrappedText
            });
            contentHeight = normalFont.measureHeight(wrappedChars);
            gameState = 15;
            break;

        case 208: // '\320'
            // State 27 asks the player to confirm a progress reset.
            dialogText = messages[216];
            gameState = 27;
            break;

        case 207: 
            // Shows the current level and, below level 50, the amount still needed; state 28 only
            // allows going back.
            dialogText = (new StringBuffer()).append(messages[185]).append(Integer.toString(profile[6])).append(".").toString();
            if(profile[6] < 50)
            {
                dialogText = (new StringBuffer()).append(dialogText).append("|").append(messages[192]).append(Integer.toString(25 * profile[6] * (profile[6] + 11) - profile[5])).append(messages[193]).toString();
                dialogText = (new StringBuffer()).append(dialogText).append("|").append(messages[194]).toString();
            }
            gameState = 28;
            break;

        case 209: 
            wrappedChars = normalFont.wrapText(messages[208], 152);
            wrappedText = new String(wrappedChars);
            // Opened from the in-game side menu (state 11), help stays inside the panel as a
            // non-selectable page with a caption; elsewhere it is a full-screen page in its own
            // state. Commands 210-215 repeat this pattern with the next messages and states.
            if(gameState != 11)
            {
                gameState = 20;
                itemList = Drawable.textScreenIds;
                itemLabels = (new String[] {
                    wrappedText
                });
                contentHeight = normalFont.measureHeight(wrappedChars);
            } else
            {
                keepScroll = true;
                inHelpPage = true;
                listSelectable = false;
                pageTitle = messages[203];
                parseMenuItems(wrappedText);
            }
            break;

        case 210: 
            wrappedChars = normalFont.wrapText(messages[209], 152);
            wrappedText = new String(wrappedChars);
            if(gameState != 11)
            {
                gameState = 21;
                itemList = Drawable.textScreenIds;
                itemLabels = (new String[] {
                    wrappedText
                });
                contentHeight = normalFont.measureHeight(wrappedChars);
            } else
            {
                keepScroll = true;
                inHelpPage = true;
                listSelectable = false;
                pageTitle = messages[204];
                parseMenuItems(wrappedText);
            }
            break;

        case 211: // '\323'
            wrappedChars = normalFont.wrapText(messages[210], 152);
            wrappedText = new String(wrappedChars);
            if(gameState != 11)
            {
                gameState = 22;
                itemList = Drawable.textScreenIds;
                itemLabels = (new String[] {
                    wrappedText
                });
                contentHeight = normalFont.measureHeight(wrappedChars);
            } else
            {
                keepScroll = true;
                inHelpPage = true;
                listSelectable = false;
                pageTitle = messages[97];
                parseMenuItems(wrappedText);
            }
            break;

        case 212: // '\324'
            wrappedChars = normalFont.wrapText(messages[211], 152);
            wrappedText = new String(wrappedChars);
            if(gameState != 11)
            {
                gameState = 23;
                itemList = Drawable.textScreenIds;
                itemLabels = (new String[] {
                    wrappedText
                });
                contentHeight = normalFont.measureHeight(wrappedChars);
            } else
            {
                keepScroll = true;
                inHelpPage = true;
                listSelectable = false;
                pageTitle = messages[52+96];
                parseMenuItems(wrappedText);
            }
            break;

        case 213: // '\325'
            wrappedChars = normalFont.wrapText(messages[212], 152);
            wrappedText = new String(wrappedChars);
            if(gameState != 11)
            {
                gameState = 24;
                itemList = Drawable.textScreenIds;
                itemLabels = (new String[] {
                    wrappedText
                });
                contentHeight = normalFont.measureHeight(wrappedChars);
            } else
            {
                keepScroll = true;
                inHelpPage = true;
                listSelectable = false;
                pageTitle = messages[205];
                parseMenuItems(wrappedText);
            }
            break;

        case 214: // '\326'
            wrappedChars = normalFont.wrapText(messages[213], 152);
            wrappedText = new String(wrappedChars);
            if(gameState != 11)
            {
                gameState = 25;
                itemList = Drawable.textScreenIds;
                itemLabels = (new String[] {
                    wrappedText
                });
                contentHeight = normalFont.measureHeight(wrappedChars);
            } else
            {
                keepScroll = true;
                inHelpPage = true;
                listSelectable = false;
                pageTitle = messages[206];
                parseMenuItems(wrappedText);
            }
            break;

        case 215: // '\327'
            wrappedChars = normalFont.wrapText(messages[214], 152);
            wrappedText = new String(wrappedChars);
            if(gameState != 11)
            {
                gameState = 26;
                itemList = Drawable.textScreenIds;
                itemLabels = (new String[] {
                    wrappedText
                });
                contentHeight = normalFont.measureHeight(wrappedChars);
            } else
            {
                keepScroll = true;
                inHelpPage = true;
                listSelectable = false;
                pageTitle = messages[149];
                parseMenuItems(wrappedText);
            }
            break;

        case 216: 
            itemList = Drawable.languageMenuIds;
            // State 30 is the language list.
            itemLabels = decodeStrings(Drawable.languageMenuLabels);
            gameState = 30;
            break;

        case 222: 
            itemList = Drawable.resultMenuIds;
            // itemLabels[0] collects the result text. The score boardCounts[24] must be at least
            // 60 for the level text to appear.
            itemLabels[0] = "";
            if(boardCounts[24] >= 60)
            {
                // Message 187 follows the score. Message 185 and the new level follow when the
                // level rose; otherwise, below level 50, the amount still needed follows.
                itemLabels[0] = (new StringBuffer()).append(itemLabels[0]).append(Integer.toString(boardCounts[24])).append(messages[52+135]).toString();
                if(boardCounts[25] > 0)
                {
                    itemLabels[0] = (new StringBuffer()).append(itemLabels[0]).append(messages[52+133]).append(Integer.toString(boardCounts[25])).append(".|").toString();
                } else
                if(profile[6] < 50)
                {
                    itemLabels[0] = (new StringBuffer()).append(itemLabels[0]).append(messages[192]).append(Integer.toString(25 * profile[6] * (profile[6] + 11) - profile[5])).append(messages[193]).append(" ").append(messages[194]).toString();
                }
            }
            if(boardCounts[26] >= 0)
            {
                // A reward granted this game (boardCounts[26] is its slot) adds its name and its
                // use-limit note.
                itemLabels[0] = (new StringBuffer()).append(itemLabels[0]).append(messages[79+64]).append(messages[workingRewardNameIds[boardCounts[26]]]).append("|").toString();
                if(getRewardUseLimit(boardCounts[26]) == 0)
                    itemLabels[0] = (new StringBuffer()).append(itemLabels[0]).append(messages[89+136]).append("|").toString();
                else
                if(getRewardUseLimit(boardCounts[26]) == 1)
                    itemLabels[0] = (new StringBuffer()).append(itemLabels[0]).append(messages[88+136]).append("|").toString();
            }
            // profile[10] holds one bit per list entry, and the extra text is added only the first
            // time that entry is completed. playedMapIndex is at most 29, so 1 << playedMapIndex stays
            // within an int.
            if((profile[10] & 1 << playedMapIndex) == 0)
            {
                profile[10] |= 1 << playedMapIndex;
                loadMapData(1, profile[6]);
                if(completedMapCount + 5 <= mapCount)
                    itemLabels[0] = (new StringBuffer()).append(itemLabels[0]).append(messages[97+136]).toString();
            }
            // The message chosen by profile[14] appears once. After that, profile[14] stays 1 and the
            // other wrapping is used.
            if(completedMapCount == mapCount && profile[14] == 0)
            {
                itemLabels[0] = (new StringBuffer()).append(messages[116+136]).append(itemLabels[0]).toString();
                profile[14] = 1;
            } else
            {
                itemLabels[0] = (new StringBuffer()).append(messages[78+64]).append(itemLabels[0]).toString();
                itemLabels[0] = (new StringBuffer()).append(itemLabels[0]).append(messages[80+64]).toString();
            }
            // For each of the 16 slots with speed 1, the value at workingProfile[25 + k × 10] is
            // cleared. This assumes a stride of 10 per slot.
            for(int k = 0; k < 16; k++)
                if(getRewardUseLimit(k) == 1)
                    workingProfile[25 + k * 10] = 0;

            // The assembled text is wrapped to 152 px and becomes a scrolling page.
            wrappedChars = normalFont.wrapText(itemLabels[0], 152);
            itemLabels[0] = new String(wrappedChars);
            contentHeight = normalFont.measureHeight(wrappedChars);
            // The profile gets the rewards and completion bits and is saved right away.
            copyRewardsToProfile();
            saveSettings();
            break;

        case 223: 
            // Zero-funds prompt: state 29 lets the player continue (state 7) or quit to the main
            // menu.
            dialogText = (new StringBuffer()).append(messages[222]).append(messages[223]).append(messages[138]).append("?").toString();
            gameState = 29;
            break;

        case 219: 
        case 220: 
        case 221: 
        case 218: 
        case 217: 
            // Commands 217 to 221 select chosenLanguage values 1 to 5. Resources are reloaded only
            // when the value changes, and mapIds is cleared so the list is rebuilt.
            if(profile[9] != (command - 217) + 1)
            {
                dialogText = messages[64+124];
                setLabel(0, 93);
                setLabel(1, 93);
                drawScreen(31);
                buffer.refresh(true);
                chosenLanguage = (command - 217) + 1;
                profile[9] = chosenLanguage;
                mapIds = null;
                loadResources();
                saveSettings();
            }
            gameState = 1;
            handleCommand(170);
            break;
        }
        // Commands that do not keep their position start at the top row.
        if(!keepScroll)
        {
            scrollOffset = 0;
            cursor = 0;
        }
        // skip entries that are hidden (-1)
        for(; cursor < itemList.length - 1 && itemList[cursor] == -1 && !itemList.equals(Drawable.savingNoticeIds); cursor++);
        // Non-selectable pages need new soft-key labels, which only the setup in run assigns.
        if(!listSelectable)
            forceScreenSetup = true;
        // The screen is drawn now only if setup has already run for this state; otherwise the
        // setup in run draws it.
        if(currentScreen == gameState)
            drawScreen(31);
    }

	/**
	 * Picks a network tile's shape from its four neighbours while keeping it within its run of
	 * three: the first shape for vertical or isolated, the second for horizontal, the third for a
	 * crossing. Roads and rails connect to each other, power lines only to power lines. A road 20
	 * with a road only to its left becomes 21; off-map positions are ignored.
	 */
	private static void refreshTileShape(int x, int y) {
		if (x < 0 || x > mapParams[16] - 1 || y < 0
				|| y > mapParams[17] - 1)
			return;
		byte tile;
		if (isRoadOrRail(tile = terrainGrid[y][x])) {
			boolean vert = (y > 0 && isRoadOrRail(terrainGrid[y - 1][x]))
					|| (y < mapParams[17] - 1 && isRoadOrRail(terrainGrid[y + 1][x]));
			boolean horiz = (x > 0 && isRoadOrRail(terrainGrid[y][x - 1]))
					|| (x < mapParams[16] - 1 && isRoadOrRail(terrainGrid[y][x + 1]));
			if (tile <= 22)
				tile = (byte) (vert && horiz ? 22 : horiz ? 21 : 20);
			else if (tile <= 25)
				tile = (byte) (vert && horiz ? 25 : horiz ? 24 : 23);
			else if (tile <= 28)
				tile = (byte) (vert && horiz ? 28 : horiz ? 27 : 26);
			else
				tile = (byte) (vert && horiz ? 31 : horiz ? 30 : 29);
		} else if (isPowerLine(tile)) {
			boolean vert = (y > 0 && isPowerLine(terrainGrid[y - 1][x]))
					|| (y < mapParams[17] - 1 && isPowerLine(terrainGrid[y + 1][x]));
			boolean horiz = (x > 0 && isPowerLine(terrainGrid[y][x - 1]))
					|| (x < mapParams[16] - 1 && isPowerLine(terrainGrid[y][x + 1]));
			if (tile <= 16)
				tile = (byte) (vert && horiz ? 16 : horiz ? 15 : 14);
			else
				tile = (byte) (vert && horiz ? 19 : horiz ? 18 : 17);
		}
		terrainGrid[y][x] = tile;
	}

	/**
	 * Maps a tool item to the tile it places. Roads, power lines and rails take their water
	 * variant on type 13, and item 7 places type 3 or 4 at random. Item 4 places zone 33, or type
	 * 53 or 52 one time in 16 each once population reaches 10000. Other items use tileIds.
	 */
	private static byte resolveTileType(int item, int x, int y) {
		if (item == 1) {
			if (terrainGrid[y][x] == 13)
				return 23;
			else
				return 20;
		} else if (item == 2) {
			if (terrainGrid[y][x] == 13)
				return 17;
			else
				return 14;
		} else if (item == 3) {
			if (terrainGrid[y][x] == 13)
				return 29;
			else
				return 26;

		} else if (item == 7) {
			return (byte) (3 + randomBelow(2));
		} else if (item == 4) {
			if (playerStats[6] >= 10000) {
				int choice;
				if ((choice = randomBelow(16)) == 0)
					return 53;
				else if (choice == 1)
					return 52;
			}
			return 33;
		} else
			return Drawable.tileIds[item];
	}

	/**
	 * Cells for which isWaterCrossing holds revert to 13 rather than 0, keeping the base that
	 * resolveTileType checks. The four neighbours are reshaped because their connections changed.
	 */
	private static void removeNetworkTile(int x, int y) {
		if (isWaterCrossing(terrainGrid[y][x]))
			terrainGrid[y][x] = 13;
		else
			terrainGrid[y][x] = 0;
		tileData[y][x] = 0;
		refreshTileShape(x, y - 1);
		refreshTileShape(x, y + 1);
		refreshTileShape(x - 1, y);
		refreshTileShape(x + 1, y);
	}

	/**
	 * Places item at (x, y) or, for item 0, demolishes the structure there. Returns false without
	 * changing anything when the item is locked, the site is unsuitable or funds are short, and
	 * true after charging the cost. In the tutorial each successful action counts toward the
	 * current step.
	 */
	private static boolean tryUseTool(int item, int x, int y) {
		int size = getItemSize(item);
		int slotIndex = 0;

		if (isLocked(item))
			return false;

		if (item == 0) {
			int startX = x;
			int startY = y;
			byte tile;
			// tile 32 is part of a larger structure; its data points to the origin tile
			if ((tile = terrainGrid[y][x]) == 32) {
				x = getOriginCol(tileData[startY][startX]);
				y = getOriginRow(tileData[startY][startX]);
				tile = terrainGrid[y][x];
			}
			// Empty ground, plain water and burning structures cannot be demolished.
			if (tile == 0 || tile == 13 || isBurning(tileData[y][x]))
				return false;
			int span;
			// A 1-tile structure costs 1, a larger one span squared, so span 3 costs 9. With
			// playerStats[7] at zero, demolition is free.
			int cost = (span = getTileSize(tile)) == 1 ? 1 : span * span;
			if (playerStats[7] == 0)
				cost = 0;
			if (playerStats[7] < cost)
				return false;
			if (span == 1) {
				if (isNetworkTile(tile))
					removeNetworkTile(x, y);
				else
					terrainGrid[y][x] = 0;
				tileData[y][x] = 0;
			} else {
				playSound(8);
				for (int dy = 0; dy < span; dy++)
					for (int dx = 0; dx < span; dx++) {
						// Only the tile the player picked becomes 0; the rest of the span×span
						// block becomes 1, even when the pick was a 32 tile rather than the
						// origin.
						terrainGrid[y + dy][x + dx] = (byte) (y + dy == startY
								&& x + dx == startX ? 0 : 1);
						tileData[y + dy][x + dx] = 0;
					}
			}
			playerStats[7] -= cost;
		} else {
			int cost;
			int newCellData;
			if (item >= 40) {
				slotIndex = item - 40;
				newCellData = packLandmarkData(
						Drawable.tileIds[getRewardItem(slotIndex)],
						getRewardEffect1Kind(slotIndex),
						getRewardEffect1Amount(slotIndex),
						getRewardEffect2Kind(slotIndex), getRewardEffect2Amount(slotIndex));
				item = 22;
				cost = getRewardPrice(slotIndex);
			} else {
				newCellData = 0;
				cost = Drawable.itemPrices[item];
			}
			// Every footprint cell is checked before anything changes, and burning cells block the
			// placement. Network items may cross ground and water up to type 13, doubling the cost
			// for each water cell; item 7 cannot go on 2, 3 or 4; all other items need types below
			// 13. Each non-empty cell adds 1, so a road over type 13 at price p costs 2p + 1.
			for (int row = 0; row < size; row++) {
				for (int col = 0; col < size; col++) {
					byte tile;
					if (isFlammable(tile = terrainGrid[y + row][x + col])
							&& isBurning(tileData[y + row][x + col]))
						return false;
					if (item == 1 || item == 2 || item == 3 || item == 19) {
						if (tile > 13)
							return false;
						else if (tile == 13)
							cost <<= 1;
					} else if (item == 7
							&& (tile == 2 || tile == 3 || tile == 4))
						return false;
					else if (tile >= 13)
						return false;
					if (tile != 0)
						cost++;
				}
			}
			if (playerStats[7] < cost)
				return false;
			byte newTile;
			// Power consumers start unpowered until the row scan assigns power.
			if (isPowerConsumer(newTile = resolveTileType(item, x, y)))
				newCellData = setUnpowered(newCellData);
			if (size == 1) {
				terrainGrid[y][x] = newTile;
				tileData[y][x] = newCellData;
			} else {
				playSound(7);
				for (int row = 0; row < size; row++)
					for (int col = 0; col < size; col++) {
						if (row == 0 && col == 0) {
							terrainGrid[y][x] = newTile;
							tileData[y][x] = newCellData;
						} else {
							terrainGrid[y + row][x + col] = 32;
							// Cells other than the origin hold 32 plus a packed (x, y) that
							// getOriginCol and getOriginRow unpack; demolition, damage and the
							// linked check all follow this back to the origin.
							tileData[y + row][x + col] = packOrigin(x, y);
						}
					}
			}
			// A new road, power line or rail reshapes its four neighbours and then itself.
			if (item == 1 || item == 2 || item == 3) {
				refreshTileShape(x, y - 1);
				refreshTileShape(x, y + 1);
				refreshTileShape(x - 1, y);
				refreshTileShape(x + 1, y);
				refreshTileShape(x, y);
			}
			// A placed reward is consumed for use limit 0, or stamped with the current map id for
			// limit 1 so that isLocked blocks a second use on this map.
			if (item == 22) {
				if (getRewardUseLimit(slotIndex) == 0) {
					removeReward(slotIndex);
					selectedTool = 0;
				} else
					workingProfile[25 + 10 * slotIndex] = mapParams[0];
			}
			playerStats[7] -= cost;
		}
		// tutorialActionCount counts actions, including demolitions, and returns to 1 once it reaches
		// steps[tutorialStep].
		if (playMode == 2)
			if (tutorialActionCount == Drawable.tutorialBuildCounts[tutorialStep]) {
				tutorialActionCount = 1;
				tutorialBox = 4;
				forceScreenSetup = true;
				tutorialHoldStart = System.currentTimeMillis();
				buffer.refresh(true);
				// hold for half a second
				while (System.currentTimeMillis() < tutorialHoldStart + 500);
			} else
				tutorialActionCount++;
		return true;
	}
	/**
	 * Returns 0 for a non-network cell, otherwise 1 plus the number of network cells among its
	 * four neighbours: a straight road cell counts 3, a dead end 2, an isolated piece 1.
	 */
	private static int countConnectedNeighbors(int x, int y) {
			if (!isNetworkTile(terrainGrid[y][x]))
				return 0;
			int count = 1;
			if (y - 1 >= 0 && isNetworkTile(terrainGrid[y - 1][x]))
				count++;
			if (y + 1 <= mapParams[17] - 1
					&& isNetworkTile(terrainGrid[y + 1][x]))
				count++;
			if (x - 1 >= 0 && isNetworkTile(terrainGrid[y][x - 1]))
				count++;
			if (x + 1 <= mapParams[16] - 1
					&& isNetworkTile(terrainGrid[y][x + 1]))
				count++;
			return count;
		}
		/**
		 * A network cell counts as connected when it has at least two network neighbours, or when
		 * it is a dead end whose neighbour has two. Two adjacent isolated cells count 2 each and
		 * fail, while a stub off a longer road passes.
		 */
		private static boolean isConnectedNetworkCell(int x, int y) {
			int linkCount;
			boolean connected;

			if ((linkCount = countConnectedNeighbors(x, y)) < 3) {
				if (linkCount < 2)
					return false;
				connected = !((y - 1 < 0 || countConnectedNeighbors(x, y - 1) < 3)
						&& (y + 1 > mapParams[17] - 1 || countConnectedNeighbors(
								x, y + 1) < 3)
						&& (x - 1 < 0 || countConnectedNeighbors(x - 1, y) < 3)
						&& (x + 1 > mapParams[16] - 1 || countConnectedNeighbors(
								x + 1, y) < 3));
			} else
				connected = true;
			return connected;
		}

		/**
		 * True if any cell along the four outside edges of a size x size footprint at (x, y) is a
		 * connected network cell; zones need this to grow.
		 */
		private static boolean bordersNetwork(int x, int y, int size) {
			for (int k = 0; k < size; k++) {
				if (y - 1 >= 0 && isConnectedNetworkCell(x + k, y - 1))
					return true;
				if (y + size <= mapParams[17] - 1
						&& isConnectedNetworkCell(x + k, y + size))
					return true;
				if (x - 1 >= 0 && isConnectedNetworkCell(x - 1, y + k))
					return true;
				if (x + size <= mapParams[16] - 1
						&& isConnectedNetworkCell(x + size, y + k))
					return true;
			}
			return false;
		}

		/**
		 * True if any cell bordering the footprint is water; the row scan gives type 44 more
		 * capacity when it is.
		 */
		private static boolean touchesWater(int x, int y, int size) {
			for (int k = 0; k < size; k++) {
				if (y - 1 >= 0 && isWater(terrainGrid[y - 1][x + k]))
					return true;
				if (y + size <= mapParams[17] - 1
						&& isWater(terrainGrid[y + size][x + k]))
					return true;
				if (x - 1 >= 0 && isWater(terrainGrid[y + k][x - 1]))
					return true;
				if (x + size <= mapParams[16] - 1
						&& isWater(terrainGrid[y + k][x + size]))
					return true;
			}
			return false;
		}

		/**
		 * True if the cell, or the structure covering it, has the fire-spreading bit; off-map
		 * cells are false.
		 */
		private static boolean isStructureSpreadingFire(int x, int y) {
			if (x < 0 || y < 0 || x >= mapParams[16] || y >= mapParams[17])
				return false;
			int cellData;
			if (isFireSpreading(cellData = tileData[y][x]))
				return true;
			if (terrainGrid[y][x] == 32
					&& isFireSpreading(tileData[getOriginRow(cellData)][getOriginCol(cellData)]))
				return true;
			return false;
		}

		/**
		 * Checks the cells around the footprint of the tile at (x, y), sized by that tile's own
		 * type.
		 */
		private static boolean touchesSpreadingFire(int x, int y) {
			int span = getTileSize(terrainGrid[y][x]);
			for (int k = 0; k < span; k++) {
				if (y - 1 >= 0 && isStructureSpreadingFire(x + k, y - 1))
					return true;
				if (y + span <= mapParams[17] - 1
						&& isStructureSpreadingFire(x + k, y + span))
					return true;
				if (x - 1 >= 0 && isStructureSpreadingFire(x - 1, y + k))
					return true;
				if (x + span <= mapParams[16] - 1
						&& isStructureSpreadingFire(x + span, y + k))
					return true;
			}
			return false;
		}

		/**
		 * Clears a structure's whole footprint: network cells are removed with reshaping and other
		 * cells become type 1, all data is zeroed, and one burning structure is taken off
		 * boardCounts[4]. Callers pass the origin cell.
		 */
		private static void removeStructure(int x, int y) {
			int span = getTileSize(terrainGrid[y][x]);
			for (int dy = 0; dy < span; dy++)
				for (int dx = 0; dx < span; dx++) {
					if (isNetworkTile(terrainGrid[y + dy][x + dx]))
						removeNetworkTile(x + dx, y + dy);
					else
						terrainGrid[y + dy][x + dx] = 1;
					tileData[y + dy][x + dx] = 0;
				}
			boardCounts[4]--;
		}

		/**
		 * Damages a w x h area clipped to the map. Types 2 and 3 become 1, network tiles are
		 * removed, and other flammable structures start burning, once per structure because a
		 * burning origin is skipped.
		 */
		private static void damageArea(int x, int y, int w, int h) {
			for (int dy = 0; dy < h; dy++)
				for (int dx = 0; dx < w; dx++) {
					int tx = x + dx;
					int ty = y + dy;
					if (tx < 0 || ty < 0 || tx >= mapParams[16]
							|| ty >= mapParams[17])
						continue;
					byte tile = terrainGrid[ty][tx];
					int cellData = tileData[ty][tx];
					if (tile == 2 || tile == 3) {
						terrainGrid[ty][tx] = 1;
						tileData[ty][tx] = 0;
					} else if (isNetworkTile(tile))
						removeNetworkTile(tx, ty);
					else {
						if (tile == 32) {
							tx = getOriginCol(cellData);
							ty = getOriginRow(cellData);
							tile = terrainGrid[ty][tx];
							cellData = tileData[ty][tx];
						}
						if (isBurning(cellData))
							continue;
						if (isFlammable(tile)) {
							tileData[ty][tx] = setBurning(tileData[ty][tx]);
							boardCounts[4]++;
						}
					}
				}
		}

		/**
		 * Maps a direction 0..3 to a turn code 6..13. The switch in simulateStep turns that code
		 * into a direction on the other axis: 12 or 13 become 0 or 1, and 6 or 7 become 2 or 3.
		 */
		private static int randomTurn(int direction) {
			// For example, direction = 3 gives 12 plus randomBelow(2).
			return 6 + (direction << 1) + randomBelow(2);
		}

		
	/**
	 * Entries above 0 are hints: the entry's message starts or extends the scrolling strip. Entry
	 * 0 or below ends the scenario: it scores the game, may raise the level and grant a reward,
	 * records progress in profile, clears the scenario save marker and opens the result page.
	 */
	private static void runMapEvent(int entry) {
		if (entry > 0) {
			if (lastHintEntry == entry)
				return;
			// The first hint resets the scroll. Later hints are appended only while the text is
			// under 100 characters, yet lastHintEntry still moves on.
			if (hintText == null) {
				hintText = messages[eventMessageIds[entry]];
				hintScrollX = 160;
				hintPassesLeft = 2;
			} else if (hintText.length() < 100) {
				hintText = new StringBuffer().append(hintText).append(" -- ")
						.append(messages[eventMessageIds[entry]]).toString();
				hintPassesLeft = 1;
			}
			lastHintEntry = entry;
			hintWidth = buffer.font.stringWidth(hintText);
			return;
		}
			boardCounts[25] = 0;
			// profile[6] must be nonzero. For example, 150 and profile[6] = 2 give 7500, capped to
			// 200.
			boardCounts[24] = Math.min(200, mapParams[2]*100/profile[6]);
			if (boardCounts[24] >= 60) {
				// profile[5] adds the score this game, capped at 76249.
				profile[5] = Math.min(76249, profile[5]+boardCounts[24]);
				// Threshold grows with the level: profile[6] = 1 needs 300, profile[6] = 2 needs 650.
				// boardCounts[25] stays 0 unless the level rises this turn.
				int threshold = 25*profile[6]*(profile[6]+11);
				if (profile[5] >= threshold) 
					boardCounts[25] = ++profile[6];
			}
			int pollutedBlocks=0;
			for (int row = boardCounts[29]-1; row >= 0; row--) 
				for (int col = boardCounts[28]-1; col >= 0; col--) 
					if (pollutionAt(col * 6, row * 6) >= 6) 
						pollutedBlocks++;
			// Clamped to 0..100 and mapParams[13] must be nonzero. For example, 50 × 10 (no
			// bit-29 structures) × (10 − 4 polluted blocks) / 200 = 15.
			boardCounts[27] = Math.max(0, Math.min(100, playerStats[6]*(boardCounts[4]>0 ? 8 : 10)*Math.max(1, 10-pollutedBlocks)/mapParams[13]));
			if (cheatMode) {
				boardCounts[27] = 100;
				mapParams[12] = 100;
			}
			// A new slot needs fewer than 16 occupied, both percentage rolls to pass, and no slot
			// already holding mapParams[3]. Otherwise boardCounts[26] is -1.
			if ((boardCounts[26] = countRewards()) < 16 && (randomBelow(100) < mapParams[12]) && (randomBelow(100) < boardCounts[27]) && !hasRewardId(mapParams[3])) {
				System.arraycopy(mapParams, 3, workingProfile, 16+10*boardCounts[26], 10);
				workingProfile[24+10*boardCounts[26]] = mapParams[0];
				workingProfile[25+10*boardCounts[26]] = 0;
				workingRewardNameIds[boardCounts[26]] = mapRewardNameId;
			} else
				boardCounts[26] = -1;
			// The next scenario's calendar continues from this game's time; profile[8] records the
			// finished map.
			profile[7] = playerStats[5];
			profile[8] = mapParams[0];
			// Offset 0 cleared means there is no scenario save now, so the next scenario starts
			// without a warning.
			putInt(0, 0);
			// Clearing mapIds makes the list reload with the new completion count.
			mapIds = null;
			// Sheets 21 and 22 are reloaded if they are missing, since the dialog and list screens
			// draw them.
			if (images[21] == null) 
				try {
					for (int idx = 21; idx < 23; idx++) 
						if (chosenLanguage == 2 && (idx == 0 || idx == 1 || idx == 2 || idx == 7 || idx == 8 || idx == 9))
							images[idx] = Image.createImage(new StringBuffer().append("/").append(idx).append("_ru.png").toString());	
						else 
							images[idx] = Image.createImage(new StringBuffer().append("/").append(idx).append(".png").toString());	
				} catch (IOException ex) {}
			// Command 222 builds the result screen (state 12).
			gameState = 12;
			handleCommand(222);
		}

    /**
     * Advances the game by one map row, boardCounts[0]. With running true, time moves 120 / height
     * per row (2 on a 60-row map, 120 per pass), month changes check triggers and year changes add
     * income and take upkeep; zones change level, fires spread and events move. Every call adds
     * the row's contributions to the pending maps, and the last row swaps them in. focusX and
     * focusY record where something started so the camera can jump there.
     */
    private static void simulateStep(boolean running) {
        int focusX = -1;
        int focusY = -1;
        int previousTime = playerStats[5];
        if (running) {
            playerStats[5] += 120 / mapParams[17];
            if (monthOf(previousTime) != monthOf(playerStats[5])) {
                // Blocks with pollution or crime of 8 or more are counted on the 6-cell block grid
                // for stat selectors 3 and 4.
                int highCrimeBlocks = 0;
                int highPollutionBlocks = 0;

                for (int row = 0; row < mapParams[17]; row += 6) {
                    for (int col = 0; col < mapParams[16]; col += 6) {
                        if (pollutionAt(col, row) >= 8) {
                            ++highPollutionBlocks;
                        }

                        if (crimeAt(col, row) >= 8) {
                            ++highCrimeBlocks;
                        }
                    }
                }

                if (playMode != 2) {
                    int triggerMonth;
                    // Entries are scanned until index 33 or the first zero width. playMode 0
                    // also checks entry 0, playMode 1 starts at entry 1, and playMode 2 checks
                    // none.
                    for (int entry = playMode == 0 ? 0 : 1; entry < 33 && (triggerMonth = getTriggerMonth(entry)) != 0; ++entry) {
                        if (triggerMonth == monthOf(playerStats[5])) {
                            int value;
                            // Stat selectors: 0 funds, 1 population, 2 burning structures, 3 and 4
                            // the block counts above, 6 tech points, 7-9 demand bars shifted to
                            // 0..10, 10 budget row 0, 11 power supply, 12 unpowered consumers. 13
                            // and 14 compare a capacity pair with population, 15-17 are tile
                            // counts, 18 and 19 a second capacity pair, and 20 network tiles per
                            // zone tile. Unknown selectors skip the entry.
                            switch (getTriggerStat(entry)) {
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
                                    value = highPollutionBlocks;
                                    break;
                                case 4:
                                    value = highCrimeBlocks;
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
                                    value = tileCounts[37];
                                    break;
                                case 16:
                                    value = tileCounts[38];
                                    break;
                                case 17:
                                    value = tileCounts[36];
                                    break;
                                case 18:
                                    value = boardCounts[17] + boardCounts[19];
                                    break;
                                case 19:
                                    value = Math.max(0, playerStats[6] - (boardCounts[17] + boardCounts[19]));
                                    break;
                                case 20:
                                    value = (boardCounts[5] + boardCounts[7] + boardCounts[9]) / Math.max(1, tileCounts[33] + tileCounts[34] + tileCounts[35]);
                                    break;
                                default:
                                    continue;
                            }

                            // Only the first matching entry fires per month change. If runMapEvent
                            // switches gameState to 12, the step returns at once, so the current
                            // row is neither finished nor advanced.
                            if (compareWithOp(value, getTriggerTarget(entry), getTriggerOp(entry))) {
                                runMapEvent(entry);
                                if (gameState == 12) {
                                    return;
                                }
                                break;
                            }
                        }
                    }
                }
            }

            // On a year change zones pay tax, next year's rate is fixed, and upkeep is taken, with
            // funds floored at 0.
            if (yearOf(previousTime) != yearOf(playerStats[5])) {
                // Clamped to 1..12. Example: profile[6]=30 with mapParams[2]=100 gives 300/100 =
                // 3.
                int factor = Math.max(1, Math.min(12, profile[6] * 10 / mapParams[2]));

                for (int row = 0; row < mapParams[17]; ++row) {
                    for (int col = 0; col < mapParams[16]; ++col) {
                        if (isZone(terrainGrid[row][col])) {
                            int cellData;
                            int zoneLevel = getZoneLevel(cellData = tileData[row][col]);
                            int landLevel = getLandLevel(cellData);
                            if (zoneLevel > 0) {
                                // Example: zoneLevel=2, landLevel=1, playerStats[8]=7 and factor=3 give
                                // 160*3*7*3/1000 = 10.
                                playerStats[7] += 160 * (zoneLevel + landLevel) * playerStats[8] * factor / 1000;
                            }
                        }
                    }
                }

                // playerStats[9] becomes the rate applied from next year, so a change to budget
                // row 0 takes effect a year later.
                playerStats[8] = playerStats[9];
                // Upkeep: 50 road tiles cost 201 * 50 / 100 = 100 and 10 rail tiles cost 2010 * 10
                // / 100 = 201; service costs scale with their budget rows.
                int roadUpkeep = 201 * boardCounts[5] / 100;
                int railUpkeep = 2010 * boardCounts[9] / 100;
                int powerLineUpkeep = 402 * boardCounts[7] / 100;
                int policeUpkeep = (100 * tileCounts[39] + 250 * tileCounts[41] + 300 * tileCounts[43]) * playerStats[10] / 100;
                int fireUpkeep = (100 * tileCounts[40] + 250 * tileCounts[42] + 300 * tileCounts[43]) * playerStats[11] / 100;
                int populationUpkeep = playerStats[14] / 800 + playerStats[15] / 150 + playerStats[16] / 300;
                int extraPopulationUpkeep = playerStats[14] / 1000 + playerStats[15] / 600 + playerStats[16] / 200;
                playerStats[7] += boardCounts[20] - boardCounts[22] - roadUpkeep - railUpkeep - powerLineUpkeep - policeUpkeep - fireUpkeep - populationUpkeep - extraPopulationUpkeep;
                playerStats[7] = Math.max(0, playerStats[7]);
                // Tech points grow each year by tileCounts[53], which also holds the effect kind 3
                // amounts of tile 54.
                playerStats[13] += tileCounts[53];
            }
        }

        // At the start of a pass the pending copies are cleared before the first row adds to them.
        if (boardCounts[0] == 0) {
            for (int type = 59; type >= 0; --type) {
                pendingTileCounts[type] = 0;
            }

            playerStats[17] = playerStats[18] = playerStats[19] = 0;
            boardCounts[2] = boardCounts[6] = boardCounts[8] = 0;
            boardCounts[10] = boardCounts[12] = boardCounts[15] = 0;
            boardCounts[18] = boardCounts[21] = boardCounts[23] = 0;

            for (int row = boardCounts[29] - 1; row >= 0; --row) {
                for (int col = boardCounts[28] - 1; col >= 0; --col) {
                    pendingPoliceCoverage[row][col] = pendingFireCoverage[row][col] = pendingPollutionMap[row][col] = pendingLandValueMap[row][col] = 0;
                    pendingDensityMap[row][col] = 0;
                }
            }
        }

        int areaLevel = 0;

        for (int col = 0; col < mapParams[16]; ++col) {
            byte type;
            boolean unpowered;
            // Power consumers take the next unpowered flag in scan order, and only powered ones
            // count toward pendingTileCounts.
            if (isPowerConsumer(type = terrainGrid[boardCounts[0]][col])) {
                if (running) {
                    // boardCounts[2] counts symbol-range tiles seen this pass and indexes
                    // unpoweredFlags, so a tile's flag depends on its scan order. Entries past last
                    // pass's count boardCounts[1] are not read.
                    if (boardCounts[2] < boardCounts[1] && unpoweredFlags[boardCounts[2]] != 0) {
                        tileData[boardCounts[0]][col] = setUnpowered(tileData[boardCounts[0]][col]);
                    } else if (boardCounts[1] != 0 && boardCounts[11] + boardCounts[13] > 0) {
                        tileData[boardCounts[0]][col] = clearUnpowered(tileData[boardCounts[0]][col]);
                    }
                }

                if (!(unpowered = isUnpowered(tileData[boardCounts[0]][col]))) {
                    ++pendingTileCounts[type];
                }

                ++boardCounts[2];
            } else {
                unpowered = false;
                ++pendingTileCounts[type];
            }

            // Land level is sampled once per 6-column block of this row.
            if (col % 6 == 0) {
                areaLevel = landLevelAt(col, boardCounts[0]);
            }

            switch (type) {
                case 2:
                case 3:
                case 4:
                    addPollution(col, boardCounts[0], Drawable.buildingPollution[1]);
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
                    addLandValue(col, boardCounts[0], 1);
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
                        int trafficLevel;
                        // Road traffic is the density level capped at 2. Rails use the level minus
                        // 1, so they carry traffic only in denser blocks, and rails with traffic
                        // add income.
                        if (isRoad(type)) {
                            trafficLevel = Math.min(2, densityLevelAt(col, boardCounts[0]));
                            addPollution(col, boardCounts[0], Drawable.roadPollution[trafficLevel]);
                            ++boardCounts[6];
                        } else {
                            trafficLevel = Math.max(0, densityLevelAt(col, boardCounts[0]) - 1);
                            addPollution(col, boardCounts[0], Drawable.railPollution[trafficLevel]);
                            ++boardCounts[10];
                            // trafficLevel 1 adds 30 and trafficLevel 2 adds 50; trafficLevel 0
                            // adds nothing.
                            boardCounts[21] += trafficLevel == 1 ? 30 : (trafficLevel == 2 ? 50 : 0);
                        }

                        tileData[boardCounts[0]][col] = withTrafficLevel(tileData[boardCounts[0]][col], trafficLevel);
                    }
                    // falls through to the handling shared with types 14 to 19
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    if (isPowerLine(type)) {
                        ++boardCounts[8];
                    }

                    // With budget row playerStats[12] under 100, a network tile may be removed.
                    // The chance grows with 100 minus that budget and shrinks as the network
                    // grows, and a further 1-in-10 roll applies.
                    if (running && playerStats[12] < 100 && boardCounts[5] + boardCounts[9] + boardCounts[7] > 0 && randomBelow(boardCounts[5] + boardCounts[9] + boardCounts[7]) < 3 * (100 - playerStats[12]) && !isBurning(tileData[boardCounts[0]][col]) && randomBelow(10) == 1) {
                        removeNetworkTile(col, boardCounts[0]);
                        type = terrainGrid[boardCounts[0]][col];
                    }
                    break;
                case 33:
                    {
                        int tileLevel = getZoneLevel(tileData[boardCounts[0]][col]);
                        if (running) {
                            // Zones grow only while powered and while the capacity pair
                            // boardCounts[14] + [16] covers the population; otherwise they lose a
                            // level.
                            if (!unpowered && boardCounts[14] + boardCounts[16] >= playerStats[6]) {
                                if (tileLevel == 0) {
                                    ++tileLevel;
                                } else if (tileLevel == 1) {
                                    // Level 1 residential needs commercial and industrial tiles, a
                                    // connected network, and a roll of (14 - tax) * 100 / (7 +
                                    // pollution + crime + mapParams[2] - profile[6]) percent. Tax
                                    // 7, pollution 1, crime 0 and a difference of 2 give 700 / 10
                                    // = 70%.
                                    if (tileCounts[34] != 0 && tileCounts[35] != 0 && bordersNetwork(col, boardCounts[0], getTileSize(33)) && randomBelow(100) < Math.max(0, 14 - playerStats[8]) * 100 / Math.max(1, 7 + pollutionAt(col, boardCounts[0]) + crimeAt(col, boardCounts[0]) + (mapParams[2] - profile[6]))) {
                                        ++tileLevel;
                                    }
                                } else if (tileCounts[33] == 0 || randomBelow(100) >= (tileCounts[35] << 1) * 100 / tileCounts[33] || randomBelow(100) >= (tileCounts[34] << 1) * 100 / tileCounts[33] || playerStats[6] >= 30000 && tileCounts[37] == 0 || !bordersNetwork(col, boardCounts[0], getTileSize(33))) {
                                    // Higher levels fall with half chance when industry or
                                    // commerce is scarce relative to residential, when population
                                    // is at least 30000 with no type 37, or when there is no
                                    // network. Otherwise the same roll as for level 1 may raise
                                    // them.
                                    if (randomBelow(2) == 0) {
                                        --tileLevel;
                                    }
                                } else if (randomBelow(100) < Math.max(0, 14 - playerStats[8]) * 100 / Math.max(1, 7 + pollutionAt(col, boardCounts[0]) + crimeAt(col, boardCounts[0]) + (mapParams[2] - profile[6]))) {
                                    ++tileLevel;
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

                            tileData[boardCounts[0]][col] = withZoneLevel(tileData[boardCounts[0]][col], tileLevel);
                            tileData[boardCounts[0]][col] = withLandLevel(tileData[boardCounts[0]][col], areaLevel);
                            // The level's population is added to this pass's residential sum and
                            // to the block density.
                            playerStats[17] += Drawable.levelPopulation[tileLevel];
                            addPopulation(col, boardCounts[0], Drawable.levelPopulation[tileLevel]);
                        }
                        break;
                    }
                case 34:
                    {
                        int tileLevel = getZoneLevel(tileData[boardCounts[0]][col]);
                        if (running) {
                            if (!unpowered && boardCounts[14] + boardCounts[16] >= playerStats[6]) {
                                // Commercial needs industry, and residential population at least
                                // the sum of the other two. Level 0 then rises, a network
                                // connection raises higher levels, and without one they fall with
                                // half chance; the maximum is 5.
                                if (tileCounts[35] == 0 || playerStats[14] - (playerStats[16] + playerStats[15]) < 0) {
                                    if (randomBelow(2) == 0) {
                                        --tileLevel;
                                    }
                                } else if (tileLevel == 0) {
                                    ++tileLevel;
                                } else if (bordersNetwork(col, boardCounts[0], getTileSize(34))) {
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

                            tileData[boardCounts[0]][col] = withZoneLevel(tileData[boardCounts[0]][col], tileLevel);
                            tileData[boardCounts[0]][col] = withLandLevel(tileData[boardCounts[0]][col], areaLevel);
                            playerStats[18] += Drawable.levelPopulation[tileLevel];
                            addPopulation(col, boardCounts[0], Drawable.levelPopulation[tileLevel]);
                        }
                        break;
                    }
                case 35:
                    {
                        int tileLevel = getZoneLevel(tileData[boardCounts[0]][col]);
                        if (running) {
                            if (!unpowered && boardCounts[14] + boardCounts[16] >= playerStats[6]) {
                                if (tileCounts[34] == 0 || playerStats[14] - (playerStats[16] + playerStats[15]) < 0) {
                                    if (randomBelow(2) == 0) {
                                        --tileLevel;
                                    }
                                } else if (tileLevel == 0) {
                                    ++tileLevel;
                                } else if (bordersNetwork(col, boardCounts[0], getTileSize(35))) {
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

                            // Industry stops at level 4, uses at most land level 1, and pollutes
                            // according to land level and zone level.
                            if (tileLevel > 4) {
                                tileLevel = 4;
                            }

                            tileData[boardCounts[0]][col] = withZoneLevel(tileData[boardCounts[0]][col], tileLevel);
                            tileData[boardCounts[0]][col] = withLandLevel(tileData[boardCounts[0]][col], Math.min(1, areaLevel));
                            playerStats[19] += Drawable.levelPopulation[tileLevel];
                            addPollution(col, boardCounts[0], Drawable.industryPollution[Math.min(1, areaLevel)][tileLevel]);
                            addPopulation(col, boardCounts[0], Drawable.levelPopulation[tileLevel]);
                        }
                        break;
                    }
                case 36:
                    addPollution(col, boardCounts[0], Drawable.buildingPollution[0]);
                    addLandValue(col, boardCounts[0], 6);
                    break;
                case 37:
                    boardCounts[21] += 100;
                    break;
                case 38:
                    boardCounts[21] += 200;
                    addLandValue(col, boardCounts[0], 6);
                    break;
                case 39:
                case 41:
                    if (!unpowered) {
                        addPoliceCoverage(col, boardCounts[0], Drawable.influenceLevels[type == 39 ? 3 : 5]);
                    }
                    break;
                case 40:
                case 42:
                    if (!unpowered) {
                        addFireCoverage(col, boardCounts[0], Drawable.influenceLevels[type == 40 ? 3 : 5]);
                    }
                    break;
                case 43:
                    if (!unpowered) {
                        addPoliceCoverage(col, boardCounts[0], Drawable.influenceLevels[4]);
                        addFireCoverage(col, boardCounts[0], Drawable.influenceLevels[4]);
                    }
                    break;
                case 44:
                    // Type 44 adds 150000 capacity when next to water; otherwise it falls through
                    // to type 45's 50000.
                    if (touchesWater(col, boardCounts[0], getTileSize(44))) {
                        boardCounts[15] += 150000;
                        break;
                    }
                    // falls through
                case 45:
                    boardCounts[15] += 50000;
                    break;
                case 46:
                    // Type 46 supplies 10 power only once there is population; types 50 and 51
                    // supply 50 and 100.
                    if (playerStats[6] > 0) {
                        boardCounts[12] += 10;
                    }

                    boardCounts[18] += 50000;
                    addPollution(col, boardCounts[0], Drawable.buildingPollution[3]);
                    break;
                case 47:
                    boardCounts[18] += 150000;
                    addPollution(col, boardCounts[0], Drawable.buildingPollution[4]);
                    break;
                case 48:
                    addPollution(col, boardCounts[0], Drawable.buildingPollution[5]);
                    break;
                case 49:
                    addPollution(col, boardCounts[0], Drawable.buildingPollution[6]);
                    break;
                case 50:
                    boardCounts[12] += 50;
                    addPollution(col, boardCounts[0], Drawable.buildingPollution[2]);
                    break;
                case 51:
                    boardCounts[12] += 100;
                    break;
                // Tile 54 gives land value plus two packed effects: kinds 1 and 2 add coverage, 3
                // tech points, 4 pollution, 5 power, 6 and 8 capacity, 7 income and 9 expenses.
                case 54:
                    addLandValue(col, boardCounts[0], 6);

                    // each such tile carries two effects, each a kind and an amount
                    for (int effect = 0; effect < 2; ++effect) {
                        int cellData = tileData[boardCounts[0]][col];
                        int kind = effect == 0 ? getEffect1Kind(cellData) : getEffect2Kind(cellData);
                        int amount = effect == 0 ? getEffect1Amount(cellData) : getEffect2Amount(cellData);
                        switch (kind) {
                            case 1:
                                addPoliceCoverage(col, boardCounts[0], Drawable.influenceLevels[Math.min(amount, Drawable.influenceLevels.length - 1)]);
                                break;
                            case 2:
                                addFireCoverage(col, boardCounts[0], Drawable.influenceLevels[Math.min(amount, Drawable.influenceLevels.length - 1)]);
                                break;
                            case 3:
                                pendingTileCounts[53] += amount;
                                break;
                            case 4:
                                addPollution(col, boardCounts[0], Drawable.buildingPollution[Math.min(amount, Drawable.buildingPollution.length - 1)]);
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

            // The rest of the column work, which handles fire, happens only while running.
            if (!running) {
                continue;
            }

            int total = tileCounts[33] + tileCounts[34] + tileCounts[35];
            // A new fire needs disasters on, no fire burning, a powered zone, a roll of 1 in 16
            // times the zone count, and fire coverage below 5; the camera then jumps to it.
            if (profile[4] == 0 && total > 0 && isZone(type) && boardCounts[4] == 0 && !unpowered && randomBelow(16 * total) == 0 && fireCoverageAt(col, boardCounts[0]) < 5) {
                tileData[boardCounts[0]][col] = setBurning(tileData[boardCounts[0]][col]);
                ++boardCounts[4];
                focusX = col;
                focusY = boardCounts[0];
            } else if (boardCounts[4] != 0 && isFlammable(type)) {
                // A burning structure is marked spreading and burns out with a percent chance of
                // 30 + 3 times its coverage. A neighbour of a spreading fire catches with half
                // chance while disasters are on.
                if (isBurning(tileData[boardCounts[0]][col])) {
                    tileData[boardCounts[0]][col] = setFireSpreading(tileData[boardCounts[0]][col]);
                    if (randomBelow(100) < fireCoverageAt(col, boardCounts[0]) * 3 + 30) {
                        removeStructure(col, boardCounts[0]);
                    }
                } else if (profile[4] == 0 && touchesSpreadingFire(col, boardCounts[0]) && randomBelow(2) == 0) {
                    tileData[boardCounts[0]][col] = setBurning(tileData[boardCounts[0]][col]);
                    ++boardCounts[4];
                }
            }
        }

        // event moving along a straight line between two random points. This and the wandering
        // event below start only on even rows, so they look for a month start over two rows.
        if ((running && boardCounts[0] % 2 == 0 || forceLineEvent) && playerStats[33] == 0 && playerStats[41] == -1) {
            // An active line event moves one cell along its longer axis toward the end point, with
            // the other coordinate interpolated from the start. It then cycles its frame and
            // damages 3x3 cells, and it ends on reaching the end point.
            if (playerStats[26] != -1) {
                int dx = playerStats[29] - playerStats[27];
                int dy = playerStats[30] - playerStats[28];
                if (Math.abs(dx) > Math.abs(dy)) {
                    playerStats[31] += dx > 0 ? 1 : -1;
                    playerStats[32] = playerStats[28] + dy * (playerStats[31] - playerStats[27]) / dx;
                    if (playerStats[31] == playerStats[29]) {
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
                    if (++playerStats[26] >= 3) {
                        playerStats[26] = 0;
                    }

                    damageArea(playerStats[31], playerStats[32], 3, 3);
                }
            } else if (profile[4] == 0 && monthOf(playerStats[5]) == 9 && monthOf(previousTime - 120 / mapParams[17]) != monthOf(playerStats[5]) && randomBelow(32) == 0 || forceLineEvent) {
                // A new line event starts with disasters on, in month 9 just after the month
                // began, at 1-in-32 odds, or when forced; start and end are random cells leaving
                // room for the 3x3 area.
                playerStats[31] = playerStats[27] = randomBelow(mapParams[16] - 3);
                playerStats[32] = playerStats[28] = randomBelow(mapParams[17] - 3);
                playerStats[29] = randomBelow(mapParams[16] - 3);
                playerStats[30] = randomBelow(mapParams[17] - 3);
                // Requiring distinct start and end points also guards the divisions above: if |dx|
                // > |dy| then dx is nonzero, otherwise dy is nonzero. If the points coincide, no
                // event starts and forceLineEvent stays set, so a forced event retries on a later
                // step.
                if (playerStats[27] != playerStats[29] || playerStats[28] != playerStats[30]) {
                    if (profile[2] == 0) {
                        Effects.vibrate(50);
                    }
                    playerStats[26] = 1;
                    forceLineEvent = false;
                    focusX = playerStats[31];
                    focusY = playerStats[32];
                    damageArea(playerStats[31], playerStats[32], 3, 3);
                }
            }
        }

        // 2x2 event roaming the map in one of four directions
        if ((running && boardCounts[0] % 2 == 0 || forceRoamEvent)
                && playerStats[26] == -1 && playerStats[41] == -1) {
            // An active roaming event counts down its 40 steps. When it ends, playerStats[34]
            // holds the time, so the next one needs more than a year to pass.
            if (playerStats[33] > 0) {
                if (--playerStats[33] == 0) {
                    playerStats[34] = playerStats[5];
                } else {
                    int turn = 0;
                    // Modes 0-3 walk up, down, left and right on the grid and turn after 10 steps
                    // or at an edge. Modes 1 and 3 may switch to 4 or 5 for a four-step action
                    // that damages the cell 4 ahead at step 3. Codes 6-13 from randomTurn become a
                    // direction on the other axis on the next step.
                    if (playerStats[37] <= 3 && ++playerStats[34] >= 10) {
                        turn = 1;
                    }

                    switch (playerStats[37]) {
                        case 0:
                            if (playerStats[36] > 0) {
                                --playerStats[36];
                            } else {
                                turn = 1;
                            }
                            break;
                        case 1:
                            if (turn != 0 && playerStats[36] + 4 <= mapParams[17] - 1) {
                                playerStats[37] = 4;
                                playerStats[34] = 0;
                                turn = 0;
                                break;
                            }

                            if (playerStats[36] < mapParams[17] - 2 - 1) {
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
                            if (turn != 0 && playerStats[35] + 4 <= mapParams[16] - 1) {
                                playerStats[37] = 5;
                                playerStats[34] = 0;
                                turn = 0;
                                break;
                            }

                            if (playerStats[35] < mapParams[16] - 2 - 1) {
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
                        // randomTurn gives a code from 6 to 13, which the switch above converts to
                        // a direction on the next step.
                        playerStats[37] = randomTurn(playerStats[37]);
                        playerStats[34] = 0;
                    }

                    // The 2x2 footprint is damaged on every step, including steps spent turning.
                    damageArea(playerStats[35], playerStats[36], 2, 2);
                }
            } else if (profile[4] == 0 && randomBelow(2) == 0 && playerStats[5] - playerStats[34] > 360 || forceRoamEvent) {
                int pollutedBlocks = 0;
                if (!forceRoamEvent) {
                    // Counts 6x6 blocks with a terrain score of at least 8, stopping at 10. Fewer
                    // than 10 prevents a natural start.
                    search:
                    for (int row = boardCounts[29] - 1; row >= 0; --row) {
                        for (int col = boardCounts[28] - 1; col >= 0; --col) {
                            if (pollutionAt(col * 6, row * 6) >= 8 && ++pollutedBlocks >= 10) {
                                break search;
                            }
                        }
                    }
                } else {
                    pollutedBlocks = 10;
                }

                // Once roamEventOccurred is set, pollutedBlocks is pinned below 10, so no new
                // roaming event starts here, forced or not, until something else clears the flag.
                if (roamEventOccurred) {
                    pollutedBlocks = 9;
                }

                if (pollutedBlocks >= 10) {
                    if (profile[2] == 0) {
                        Effects.vibrate(50);
                    }

                    // A roaming event lasts 40 steps from a random cell and direction.
                    playerStats[33] = 40;
                    playerStats[34] = 0;
                    forceRoamEvent = false;
                    focusX = playerStats[35] = randomBelow(mapParams[16] - 2);
                    focusY = playerStats[36] = randomBelow(mapParams[17] - 2);
                    playerStats[37] = randomBelow(4);
                    damageArea(playerStats[35], playerStats[36], 2, 2);
                    roamEventOccurred = true;
                }
            }
        }

        // single-cell event wandering randomly for a limited number of steps
        if ((running && boardCounts[0] % 2 == 0 || forceWanderEvent)
                && playerStats[26] == -1 && playerStats[33] == 0) {
            // An active wandering event moves one cell per step until its counter reaches 64. Each
            // time the counter hits a multiple of 8 it pauses in direction 4, damages its cell on
            // the next step, then takes a random new direction.
            if (playerStats[41] != -1) {
                int turn = 0;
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
                    if (playerStats[40] < mapParams[17] - 1 - 1) {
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
                    if (playerStats[39] < mapParams[16] - 1 - 1) {
                        ++playerStats[39];
                    } else {
                        turn = 1;
                    }
                } else if (playerStats[41] == 4) {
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
            } else if (profile[4] == 0 && monthOf(playerStats[5]) == 6 && monthOf(previousTime - 120 / mapParams[17]) != monthOf(playerStats[5])
                    && randomBelow(100) < mapParams[15] / Math.max(1, yearOf(playerStats[5] - profile[7])) || forceWanderEvent) {
                if (profile[2] == 0) {
                    Effects.vibrate(50);
                }

                // A new wandering event starts with disasters on, just after month 6 begins, with
                // a percent chance of mapParams[15] divided by the years since profile[7] (at
                // least 1), or when forced.
                focusX = playerStats[39] = randomBelow(mapParams[16] - 1);
                focusY = playerStats[40] = randomBelow(mapParams[17] - 1);
                playerStats[41] = randomBelow(4);
                playerStats[38] = 0;
                forceWanderEvent = false;
            }
        }

        // After the last row the pending tallies, counts and block maps become live, population
        // becomes the sum of the three zone sums, and power shortages are chosen afresh.
        if (++boardCounts[0] > mapParams[17] - 1) {
            System.arraycopy(pendingTileCounts, 0, tileCounts, 0, 60);
            if (running) {
                playerStats[14] = playerStats[17];
                playerStats[15] = playerStats[18];
                playerStats[16] = playerStats[19];
                playerStats[6] = playerStats[14] + playerStats[15] + playerStats[16];
            }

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
                System.arraycopy(pendingPoliceCoverage[row], 0, policeCoverage[row], 0, 10);
                System.arraycopy(pendingFireCoverage[row], 0, fireCoverage[row], 0, 10);
                System.arraycopy(pendingPollutionMap[row], 0, pollutionMap[row], 0, 10);
                System.arraycopy(pendingDensityMap[row], 0, densityMap[row], 0, 10);
                System.arraycopy(pendingLandValueMap[row], 0, landValueMap[row], 0, 10);
            }

            pickUnpoweredBuildings();
            // Demand bars move one step per pass within -5..5. [23] rises when commercial plus
            // industrial tiles reach the residential count. [24] and [25] fall when
            // non-residential population exceeds residential; otherwise [24] rises when industry
            // leads and [25] when commerce leads.
            if (tileCounts[34] + tileCounts[35] >= tileCounts[33]) {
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
            // The camera moves to a newly started event or fire.
            if (focusX >= 0) {
                playerStats[2] = focusX;
                playerStats[3] = focusY;
                updateCamera();
            }

            long now;
            // A clock that went backwards restarts the animation timer.
            if ((now = frameTime) < lastAnimTime) {
                lastAnimTime = 0L;
            }

            // Animation frames advance once a second, with a board rebuild. Otherwise the board is
            // rebuilt every step, except that while a key is held mid-pass it is rebuilt only
            // every sixth row.
            if (now - lastAnimTime >= 1000L) {
                lastAnimTime = now;
                if (++animFrame >= 2) {
                    animFrame = 0;
                }

                if (++tileAnimFrame >= 3) {
                    tileAnimFrame = 0;
                }

                drawScreen(47);
            } else {
                if (boardCounts[0] != 0 && heldKeys != 0 && focusX < 0) {
                    if (boardCounts[0] % 6 == 0) {
                        drawScreen(41);
                    }

                } else {
                    drawScreen(47);
                }
            }
        }
    }

    // Clamps the view offsets, scrolls in steps of 6 to keep them visible, then redraws.
    private static void updateCamera() {
        // The tile size from selectedTool shrinks the clamp range so the view offsets stop one tile
        // short of the mapParams[16] and [17] limits.
        int toolSize = getItemSize(selectedTool);
        // The cursor is clamped first so the tool's footprint stays on the map.
        int oldX = playerStats[0], oldY = playerStats[1];
        if (playerStats[2] < 0) playerStats[2] = 0;
        else if (playerStats[2] >= mapParams[16] - toolSize) playerStats[2] = mapParams[16] - toolSize;
        if (playerStats[3] < 0) playerStats[3] = 0;
        else if (playerStats[3] >= mapParams[17] - toolSize) playerStats[3] = mapParams[17] - toolSize;
        int overshootTop;
        // The scroll steps are rounded up to a multiple of 6, so the overshoot is always covered,
        // e.g. overshootTop = 7 moves the view by 12.
        if ((overshootTop = playerStats[1] - (playerStats[2] + playerStats[3])) > 0) {
            playerStats[1] -= (overshootTop + 5) / 6 * 6;
        } else {
            int overshootBottom;
            if ((overshootBottom = playerStats[2] + playerStats[3] + (toolSize << 1) - (playerStats[1] + 20)) > 0) {
                playerStats[1] += (overshootBottom + 5) / 6 * 6;
            }
        }

        // Horizontal bounds come from the cursor's diagonal position x - y, offset by the map
        // height.
        int overshootLeft;
        if ((overshootLeft = playerStats[0] - (mapParams[17] + playerStats[2] - playerStats[3] - toolSize)) > 0) {
            playerStats[0] -= (overshootLeft + 5) / 6 * 6;
        } else {
            int overshootRight;
            // Horizontally the margin is 12 plus toolSize, and the bounds come from the sum and
            // difference of the two offsets.
            if ((overshootRight = mapParams[17] + playerStats[2] - playerStats[3] + toolSize - (playerStats[0] + 12)) > 0) {
                playerStats[0] += (overshootRight + 5) / 6 * 6;
            }
        }

        // A moved view rebuilds the board (40); otherwise only the cached board and the info box
        // are redrawn (24).
        if (oldX != playerStats[0] || oldY != playerStats[1]) {
            drawScreen(40);
        } else {
            drawScreen(24);
        }
    }

    /**
     * Maps number-key bits to direction bits, 2 to up (17), 4 to left (16), 6 to right (18), 8 to
     * down (19) and 5 to fire (20), then clears the number bits with mask 0x174. Key 2 alone, 0x4,
     * becomes 0x20000.
     */
    private static int numpadToArrows(int keyMask) {
        if ((keyMask & 0x4) != 0) keyMask |= 0x20000;
        if ((keyMask & 0x10) != 0) keyMask |= 0x10000;
        if ((keyMask & 0x40) != 0) keyMask |= 0x40000;
        if ((keyMask & 0x100) != 0) keyMask |= 0x80000;
        if ((keyMask & 0x20) != 0) keyMask |= 0x100000;
        keyMask &= ~0x174;
        return keyMask;
    }

    /**
     * Performs one start-up step per call and advances initStep; run calls it until initStep
     * reaches 5. Step 2 allocates the arrays that step 4 loads into, and step 3 the image table
     * that loadResources fills.
     */
    private void runInitStep() {
        switch (initStep++) {
            case 0:
                backBufferImage = Image.createImage(176, 220);
                boardImage = Image.createImage(180, 146);
                minimapImage = Image.createImage(120, 120);
                boardRenderer = new Renderer(null, boardImage.getGraphics());
                minimapRenderer = new Renderer(null, minimapImage.getGraphics());
                break;
            case 1:
                normalFont = new BitmapFont("sim_font",
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()\u00a9}[]<>;:,.'\"?/-=_+\\|`~\u00a1\u00bf" +
                "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ" +
                "абвгдеёжзийклмнопрстуфхцчшщъыьэюя",
                0, glyphWidthTable);
                highlightFont = new BitmapFont("sim_font_HL",
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()\u00a9}[]<>;:,.'\"?/-=_+\\|`~\u00a1\u00bf" +
                "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ" +
                "абвгдеёжзийклмнопрстуфхцчшщъыьэюя",
                0, glyphWidthTable);

                BitmapFont.wrapRightEdge = 176;
                // This needs backBufferImage, which is created in step 0, so the steps must keep
                // their order.
                buffer = new Renderer(this, backBufferImage.getGraphics());
                BitmapFont.renderer = buffer;
                break;
            case 2:
                profile = new int[200];
                workingProfile = new int[200];
                mapParams = new int[160];
                playerStats = new int[80];
                boardCounts = new int[30];
                rewardNameIds = new int[17];
                workingRewardNameIds = new int[17];

                for (int i = 0; i < rewardNameIds.length; ++i) {
                    rewardNameIds[i] = 93;
                }
                eventMessageIds = new int[33];
                for (int i = 0; i < eventMessageIds.length; ++i) {
                    eventMessageIds[i] = 93;
                }
                mapRewardNameId = 93;

                terrainGrid = new byte[60][60];
                tileData = new int[60][60];

                tileCounts = new short[60];
                pendingTileCounts = new short[60];
                unpoweredFlags = new byte[900];

                policeCoverage = new byte[10][10];
                pendingPoliceCoverage = new byte[10][10];
                fireCoverage = new byte[10][10];
                pendingFireCoverage = new byte[10][10];
                pollutionMap = new byte[10][10];
                pendingPollutionMap = new byte[10][10];

                densityMap = new short[10][10];
                pendingDensityMap = new short[10][10];

                landValueMap = new byte[10][10];
                pendingLandValueMap = new byte[10][10];


                break;
            case 3:
                images = new Image[30];
                try {
                    // A missing or unreadable splash image is ignored, and images[28] stays
                    // null.
                    images[28] = Image.createImage("/ea_splash.png");
                } catch (Throwable t) {
                }
                break;
            case 4:
                leftSoftLabel = rightSoftLabel = "";
                loadProgressMax = 9 * 24;
                loadProgress = 0;
                loadSettings();
                loadScratchpad();
                loadResources();
                // A zero at offset 8 means settings were never saved, so progress starts fresh.
                if (isIntZero(8)) {
                    resetProgress();
                }
                if (tryLoadImages()) {
                    // State 17 is the first splash screen.
                    gameState = 0x11;
                }
                break;
            default:
                break;
        }
    }

   /**
    * The game thread. It finishes initialisation, then loops until isRunning is cleared. Each pass
    * handles splash timing, screen setup, one input event, key repeat, the current state's key
    * handler, a simulation step when due, hint scrolling and the screen flush.
    */
   public final void run() {
      long lastTick = 0L;
      long lastRepeat = 0L;
      long holdStart = 0L;
      long lastScroll = 0L;

      while(initStep < 5) {
         runInitStep();
      }

      // Each splash stays for 4 seconds unless fire skips it.
      long splashDeadline = System.currentTimeMillis() + 4000L;

      // The loop runs only while isRunning is true; clearing it ends this thread.
      while(isRunning) {
         frameTime = System.currentTimeMillis();
         if (justResumed) {
            currentKeys = 0;
            previousKeys = 0;
            justResumed = false;
         }

         if (gameState == 1 && dialogText.length() > 0) {
            dialogText = "";
            drawScreen(31);
         } else if (gameState != 17 && gameState != 18 || currentScreen != gameState || frameTime <= splashDeadline) {
            // Outside the splash change, state 7 opens the zero-funds prompt once per game when
            // funds reach 0, except in the tutorial.
            if (gameState == 7 && playerStats[7] == 0 && playerStats[42] == 0 && playMode != 2) {
               playerStats[42] = 1;
               handleCommand(223);
            }
         } else {
            // splash screens: state 17 loads the second splash, state 18 leaves to the menu
            if (gameState == 17) {
               try {
                  images[21] = Image.createImage("/21.png");
                  images[28] = Image.createImage("/sim_splash.png");
                  if (Sim.showEsrbRating) {
                     images[29] = Image.createImage("/E.png");
                  }
               } catch (Throwable ignored) {
               }

               gameState = 18;
               splashDeadline = frameTime + 4000L;
            } else {
               images[28] = null;
               if (Sim.showEsrbRating) {
                  images[29] = null;
               }

               gameState = 0;
               if (chosenLanguage == 0 && Sim.languageMenuEnabled && Sim.language == 0) {
                  handleCommand(216);
               } else {
                  handleCommand(170);
               }
            }

            drawScreen(31);
            buffer.refresh(true);
         }

         // Screen setup runs when the state changed or forceScreenSetup forces it. The switch also
         // records the new state in currentScreen.
         if (currentScreen != gameState || forceScreenSetup) {
            // Input is cleared on every screen change so a key pressed on one screen does not act
            // on the next.
            resetInput();
            switch (currentScreen = gameState) {
            case 1:
               setLabel(0, 95);
               setLabel(1, 96);
               playSound(3);
               break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 11:
               if (!listSelectable) {
                  setLabel(0, 93);
               } else {
                  setLabel(0, 95);
               }

               setLabel(1, 99);
               break;
            // State 6 resets per-game state and moves straight to 7. Because currentScreen stays
            // 6, the state 7 setup runs on the next pass. lastTick = frameTime makes the first
            // simulation step wait a full delay.
            case 6:
               forceRoamEvent = false;
               forceWanderEvent = false;
               forceLineEvent = false;
               cheatMode = false;
               fastCursor = false;
               queryMode = false;
               lastTick = frameTime;
               gameState = 7;
               break;
            case 7:
               if (tutorialBox != 0) {
                  setLabel(0, 94);
                  setLabel(1, 93);
               } else {
                  setLabel(0, 97);
                  setLabel(1, 98);
               }

               // Entering play positions the view on the cursor and draws the board.
               updateCamera();
               break;
            case 8:
               setLabel(0, 100);
               setLabel(1, 98);
               break;
            case 10:
               setLabel(0, 97);
               setLabel(1, 100);
               break;
            case 12:
               setLabel(0, 94);
               setLabel(1, 93);
               break;
            case 13:
               setLabel(0, 93);
               setLabel(1, 96);
               break;
            case 14:
               setLabel(0, 95);
               setLabel(1, 99);
               break;
            case 15:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
            case 31:
               setLabel(0, 93);
               setLabel(1, 99);
               break;
            case 16:
            case 27:
            case 29:
               setLabel(0, 102);
               setLabel(1, 103);
               break;
            case 30:
               setLabel(0, 95);
               setLabel(1, chosenLanguage == 0 ? 96 : 99);
               break;
            default:
               break;
            }

            forceScreenSetup = false;
            // The new screen is drawn in full with a rebuilt board.
            drawScreen(47);
         }

         // Only one queued event is taken per pass. Type 0 sets the key's bit in heldKeys and
         // any other type clears it. Keys must be 0..31 or the shift wraps onto another bit.
         if (!eventQueue.isEmpty()) {
            InputEvent event;
            if ((event = (InputEvent)eventQueue.firstElement()).type == 0) {
               heldKeys |= 1 << event.key;
               System.currentTimeMillis();
            } else {
               heldKeys &= ~(1 << event.key);
            }

            // latchKeyMask runs after heldKeys has changed, so a release latches the mask without
            // the released key.
            latchKeyMask(event.type);
            eventQueue.removeElementAt(0);
         }

         pressedKey = -1;
         previousKeys = currentKeys;
         currentKeys = heldKeys;
         // latchedKeys is a one-shot key mask. It is used only when no key is down and the state is
         // not 7, and it is cleared once used.
         if (currentKeys == 0 && latchedKeys != 0 && gameState != 7) {
            currentKeys = numpadToArrows(latchedKeys);
            latchedKeys = 0;
         }

         // selectHeld is 1 while the fire action (bit 20) is down, which lets state 7 build while
         // the cursor moves.
         int selectHeld = (currentKeys & 1048576) != 0 ? 1 : 0;
         if (currentKeys != 0) {
            long now = frameTime;
            int newKeys;
            // A new press takes the lowest newly set action bit, and holdStart is reset so a held
            // direction starts its repeat timing afresh.
            if ((newKeys = currentKeys & ~previousKeys) != 0) {
               for(int bit = 0; bit < 32; bit++) {
                  if ((newKeys & 1 << bit) != 0) {
                     pressedKey = bit;
                     break;
                  }
               }

               holdStart = 0L;
            } else if ((currentKeys & 983040) != 0) {
               // held direction keys repeat slowly at first, faster after two seconds
               if (now >= holdStart + 2000L ? now >= lastRepeat + 500L : now >= lastRepeat + 1000L) {
                  // Only one direction repeats, in the order up, down, left, right. Because
                  // holdStart is 0 before the first repeat, that repeat comes 500 ms after the
                  // press; later ones come every 1000 ms for 2 s, then every 500 ms.
                  if ((currentKeys & 131072) != 0) {
                     pressedKey = 17;
                  } else if ((currentKeys & 524288) != 0) {
                     pressedKey = 19;
                  } else if ((currentKeys & 65536) != 0) {
                     pressedKey = 16;
                  } else if ((currentKeys & 262144) != 0) {
                     pressedKey = 18;
                  }

                  if (holdStart == 0L) {
                     holdStart = now;
                  }
               }
            } else {
               holdStart = 0L;
            }

            if (pressedKey != -1) {
               lastRepeat = now;
            }
         } else {
            holdStart = 0L;
         }

         // Key handling by state: each branch reads pressedKey and may change state or call
         // handleCommand.
         if (pressedKey >= 0) {
            System.currentTimeMillis();
            switch (gameState) {
            case 1:
               // On the main menu the right soft key asks to exit (state 16), left soft, fire or 5
               // select, and up and down wrap around.
               if (pressedKey == 22) {
                  dialogText = messages[195];
                  gameState = 16;
                  break;
               }

               if (pressedKey == 21 || pressedKey == 20 || pressedKey == 5) {
                  handleCommand(itemList[cursor]);
                  break;
               }

               if (pressedKey == 17) {
                  if (cursor > 0) {
                     --cursor;
                  } else if (cursor == 0) {
                     cursor = itemList.length - 1;
                  }

                  drawScreen(31);
                  break;
               }

               if (pressedKey == 19) {
                  if (cursor < itemList.length - 1) {
                     ++cursor;
                  } else if (cursor == itemList.length - 1) {
                     cursor = 0;
                  }

                  drawScreen(31);
               }
               break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 11:
            case 12:
            case 14:
            case 15:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 30:
            case 31:
               // Left soft (21) and 5 go straight to the selection code below, and so does fire
               // (20) in state 12; in other states fire reaches the selection at the end of this
               // branch.
               if (pressedKey != 21 && (gameState != 12 || pressedKey != 20) && pressedKey != 5) {
                  if (pressedKey == 22) {
                     if (gameState == 3 && (playMode == 2 || playMode == 1)) {
                        handleCommand(170);
                        break;
                     }

                     // Back from a side-menu page returns to the list it came from; other in-game
                     // lists go through command -2.
                     if (gameState == 11 && !itemList.equals(Drawable.budgetMenuIds)) {
                        if (itemList.equals(Drawable.minimapMenuIds)) {
                           gameState = 11;
                           forceScreenSetup = true;
                           handleCommand(5);
                           break;
                        }

                        if (inOptionsPage) {
                           gameState = 11;
                           forceScreenSetup = true;
                           handleCommand(3);
                           break;
                        }

                        if (inHelpPage) {
                           gameState = 11;
                           forceScreenSetup = true;
                           handleCommand(4);
                           break;
                        }

                        handleCommand(-2);
                        break;
                     }

                     // Back from the language list asks to exit while no language is set,
                     // otherwise returns to settings.
                     if (gameState == 30) {
                        if (chosenLanguage == 0) {
                           dialogText = messages[195];
                           gameState = 16;
                           break;
                        }

                        handleCommand(204);
                        break;
                     }

                     if (gameState != 12) {
                        handleCommand(-2);
                     }
                     break;
                  }

                  if (pressedKey != 20 && pressedKey != 5) {
                     if (pressedKey == 16) {
                        if (gameState == 11 && itemList.equals(Drawable.minimapMenuIds)) {
                           if (playerStats[2] > 0) {
                              --playerStats[2];
                              updateCamera();
                              drawScreen(4);
                           }
                        } else if (itemList.equals(Drawable.budgetMenuIds)) {
                           if (adjusting && playerStats[cursor + 9] > 0) {
                              // Values change in steps of 5 and are clamped to 0 ..
                              // getBudgetMax(cursor). The single steps on the up and down keys
                              // use the same bounds without clamping.
                              playerStats[cursor + 9] -= 5;
                              if (playerStats[cursor + 9] < 0) {
                                 playerStats[cursor + 9] = 0;
                              }

                              drawScreen(4);
                           }
                        }
                        break;
                     }

                     if (pressedKey == 18) {
                        if (gameState == 11 && itemList.equals(Drawable.minimapMenuIds)) {
                           // The position is kept at or below mapParams[16] minus the tile
                           // class of selectedTool; mapParams[17] bounds playerStats[3] the same way.
                           if (playerStats[2] < mapParams[16] - getItemSize(selectedTool)) {
                              ++playerStats[2];
                              updateCamera();
                              drawScreen(4);
                           }
                        } else if (itemList.equals(Drawable.budgetMenuIds)) {
                           if (adjusting && playerStats[cursor + 9] < getBudgetMax(cursor)) {
                              playerStats[cursor + 9] += 5;
                              if (playerStats[cursor + 9] > getBudgetMax(cursor)) {
                                 playerStats[cursor + 9] = getBudgetMax(cursor);
                              }

                              drawScreen(4);
                           }
                        }
                        break;
                     }

                     if (pressedKey == 17) {
                        moveUp: {
                           if (gameState == 11 && itemList.equals(Drawable.minimapMenuIds)) {
                              if (playerStats[3] > 0) {
                                 --playerStats[3];
                                 updateCamera();
                              }
                           } else if (itemList.equals(Drawable.budgetMenuIds) && adjusting) {
                              if (playerStats[cursor + 9] < getBudgetMax(cursor)) {
                                 ++playerStats[cursor + 9];
                              }
                           } else if (gameState >= 20 && gameState <= 26 || gameState == 15 || gameState == 31 || gameState == 12) {
                              // textScrollY moves in steps of 16. Up works only while it is
                              // negative, so it never rises above 0. The down bound is 96 -
                              // contentHeight here and 112 - contentHeight for state 11 without focus.
                              if (textScrollY < 0) {
                                 textScrollY += 16;
                              }
                           } else if (gameState == 11 && !listSelectable) {
                              if (textScrollY < 0) {
                                 textScrollY += 16;
                              }
                           } else if (cursor != 0) {
                              for(int index = cursor - 1; index >= 0; --index) {
                                 if (itemList[index] != -1) {
                                    cursor = index;
                                    // Paged lists jump back 7 rows when the cursor leaves the
                                    // view; lists in states 2, 4 and 14 scroll one row.
                                    if (scrollOffset > 0 && cursor < scrollOffset) {
                                       if (gameState != 2 && gameState != 14 && gameState != 4) {
                                          scrollOffset -= 7;
                                       } else {
                                          --scrollOffset;
                                       }
                                    }
                                    break moveUp;
                                 }
                              }

                              // With no selectable row above, the cursor wraps to the last row.
                              cursor = itemList.length - 1;
                           } else {
                              cursor = itemList.length - 1;
                              if (gameState != 2 && gameState != 14 && gameState != 4) {
                                 if (gameState == 11 && playMode == 2) {
                                    while(itemList[cursor] == -1) {
                                       --cursor;
                                    }
                                 }

                                 if (scrollOffset == 0) {
                                    // Wrapping to the end shows the last page: 20 rows give (19 /
                                    // 7) * 7 = 14.
                                    scrollOffset = (itemList.length - 1) / 7 * 7;
                                    drawScreen(31);
                                 } else {
                                    scrollOffset += 7;
                                 }

                                 if (scrollOffset > cursor) {
                                    scrollOffset = 0;
                                 }
                              } else {
                                 scrollOffset = cursor - 5;
                                 if (scrollOffset < 0) {
                                    scrollOffset = 0;
                                 }
                              }
                           }
                        }

                        drawScreen(15);
                        break;
                     }

                     if (pressedKey == 19) {
                        if (gameState == 11 && itemList.equals(Drawable.minimapMenuIds)) {
                           if (playerStats[3] < mapParams[17] - getItemSize(selectedTool)) {
                              ++playerStats[3];
                              updateCamera();
                           }
                        } else if (itemList.equals(Drawable.budgetMenuIds) && adjusting) {
                           if (playerStats[cursor + 9] > 0) {
                              --playerStats[cursor + 9];
                           }
                        } else if (gameState >= 20 && gameState <= 26 || gameState == 15 || gameState == 31 || gameState == 12) {
                           if (textScrollY > 96 - contentHeight) {
                              textScrollY -= 16;
                           }
                        } else if (gameState == 11 && !listSelectable) {
                           if (textScrollY > 112 - contentHeight) {
                              textScrollY -= 16;
                           }
                        } else if (cursor != itemList.length - 1) {
                           int next = cursor + 1;

                           while(true) {
                              if (next >= itemList.length) {
                                 break;
                              }

                              if (itemList[next] != -1) {
                                 cursor = next;
                                 if (gameState != 2 && gameState != 14 && gameState != 4) {
                                    // Paged lists turn the page when the cursor passes the seventh
                                    // visible row; single-step lists keep two rows visible below
                                    // the cursor.
                                    if (scrollOffset < itemList.length - 7 && cursor > scrollOffset + 6) {
                                       scrollOffset += 7;
                                       drawScreen(31);
                                    }
                                    break;
                                 }

                                 if (scrollOffset < itemList.length - 6 && cursor > scrollOffset + 6 - 2) {
                                    ++scrollOffset;
                                 }
                                 break;
                              }

                              ++next;
                           }
                        } else if (listSelectable) {
                           // At the last row, selectable lists wrap to the first row that is not
                           // hidden.
                           cursor = 0;
                           scrollOffset = 0;

                           while(itemList[cursor] == -1 && cursor < itemList.length - 1) {
                              ++cursor;
                           }
                        }

                        drawScreen(15);
                     }
                     break;
                  }

                  // Confirming the briefing of a generated or tutorial game builds its map and
                  // starts play.
                  if (gameState == 3 && playMode == 1) {
                     generateMap();
                     gameState = 7;
                     break;
                  }

                  if (gameState == 3 && playMode == 2) {
                     createEmptyMap();
                     tutorialBox = 1;
                     gameState = 7;
                     break;
                  }

                  // Text pages and non-selectable lists ignore selection.
                  if (gameState >= 20 && gameState <= 26 || gameState == 15 || gameState == 31 || gameState == 12 || !listSelectable) {
                     break;
                  }

                  handleCommand(itemList[cursor]);
                  break;
               }

               if (gameState == 3 && playMode == 1) {
                  generateMap();
                  gameState = 7;
                  break;
               }

               if (gameState == 3 && playMode == 2) {
                  createEmptyMap();
                  tutorialBox = 1;
                  gameState = 7;
                  break;
               }

               // On the result page, selection returns to the map list.
               if (gameState == 12) {
                  handleCommand(171);
                  break;
               }

               if (gameState >= 20 && gameState <= 26 || gameState == 15 || gameState == 31 || !listSelectable) {
                  break;
               }

               handleCommand(itemList[cursor]);
               break;
            case 7:
               // With no tutorial overlay, left soft opens the tool groups and right soft the side
               // menu, both leaving query mode. Keypad and arrows move the cursor, star
               // demolishes, and fire or 5 use the tool.
               if (tutorialBox == 0) {
                  if (pressedKey == 21) {
                     cursor = 0;
                     scrollOffset = 0;
                     gameState = 8;
                     if (queryMode) {
                        toggleQueryMode();
                     }
                     break;
                  }

                  if (pressedKey == 22) {
                     gameState = 10;
                     if (queryMode) {
                        toggleQueryMode();
                     }
                     break;
                  }

                  // Indices 3 and 17 decrease playerStats[3], 7 and 19 increase it, 1 and 16
                  // decrease playerStats[2], and 9 and 18 increase it. 6, 4, 2 and 8 move on both
                  // axes. With fastCursor set, steps are 6 and clamped to the same bounds.
                  if (pressedKey == 3 || pressedKey == 17) {
                     if (playerStats[3] > 0) {
                        if (fastCursor) {
                           playerStats[3] = Math.max(0, playerStats[3] - 6);
                        } else {
                           --playerStats[3];
                        }

                        updateCamera();
                        // Holding fire while moving places single-cell tools along the path.
                        if (selectHeld != 0 && getItemSize(selectedTool) == 1) {
                           tryUseTool(selectedTool, playerStats[2], playerStats[3]);
                           drawScreen(47);
                        }
                     }
                     break;
                  }

                  if (pressedKey == 7 || pressedKey == 19) {
                     if (playerStats[3] < mapParams[17] - getItemSize(selectedTool)) {
                        if (fastCursor) {
                           playerStats[3] = Math.min(mapParams[17] - getItemSize(selectedTool), playerStats[3] + 6);
                        } else {
                           ++playerStats[3];
                        }

                        updateCamera();
                        if (selectHeld != 0 && getItemSize(selectedTool) == 1) {
                           tryUseTool(selectedTool, playerStats[2], playerStats[3]);
                           drawScreen(47);
                        }
                     }
                     break;
                  }

                  if (pressedKey == 1 || pressedKey == 16) {
                     if (playerStats[2] > 0) {
                        if (fastCursor) {
                           playerStats[2] = Math.max(0, playerStats[2] - 6);
                        } else {
                           --playerStats[2];
                        }

                        updateCamera();
                        if (selectHeld != 0 && getItemSize(selectedTool) == 1) {
                           tryUseTool(selectedTool, playerStats[2], playerStats[3]);
                           drawScreen(47);
                        }
                     }
                     break;
                  }

                  if (pressedKey == 9 || pressedKey == 18) {
                     if (playerStats[2] < mapParams[16] - getItemSize(selectedTool)) {
                        if (fastCursor) {
                           playerStats[2] = Math.min(mapParams[16] - getItemSize(selectedTool), playerStats[2] + 6);
                        } else {
                           ++playerStats[2];
                        }

                        updateCamera();
                        if (selectHeld != 0 && getItemSize(selectedTool) == 1) {
                           tryUseTool(selectedTool, playerStats[2], playerStats[3]);
                           drawScreen(47);
                        }
                     }
                     break;
                  }

                  if (pressedKey == 6) {
                     if (playerStats[2] < mapParams[16] - getItemSize(selectedTool) && playerStats[3] > 0) {
                        if (fastCursor) {
                           playerStats[2] = Math.min(mapParams[16] - getItemSize(selectedTool), playerStats[2] + 6);
                           playerStats[3] = Math.max(0, playerStats[3] - 6);
                        } else {
                           ++playerStats[2];
                           --playerStats[3];
                        }

                        updateCamera();
                        if (selectHeld != 0 && getItemSize(selectedTool) == 1) {
                           tryUseTool(selectedTool, playerStats[2], playerStats[3]);
                           drawScreen(47);
                        }
                     }
                     break;
                  }

                  if (pressedKey == 4) {
                     if (playerStats[2] > 0 && playerStats[3] < mapParams[17] - getItemSize(selectedTool)) {
                        if (fastCursor) {
                           playerStats[2] = Math.max(0, playerStats[2] - 6);
                           playerStats[3] = Math.min(mapParams[17] - getItemSize(selectedTool), playerStats[3] + 6);
                        } else {
                           --playerStats[2];
                           ++playerStats[3];
                        }

                        updateCamera();
                        if (selectHeld != 0 && getItemSize(selectedTool) == 1) {
                           tryUseTool(selectedTool, playerStats[2], playerStats[3]);
                           drawScreen(47);
                        }
                     }
                     break;
                  }

                  if (pressedKey == 2) {
                     if (playerStats[2] > 0 && playerStats[3] > 0 && playerStats[2] <= mapParams[16] - getItemSize(selectedTool)) {
                        if (fastCursor) {
                           playerStats[2] = Math.max(0, playerStats[2] - 6);
                           playerStats[3] = Math.max(0, playerStats[3] - 6);
                        } else {
                           --playerStats[2];
                           --playerStats[3];
                        }

                        updateCamera();
                        if (selectHeld != 0 && getItemSize(selectedTool) == 1) {
                           tryUseTool(selectedTool, playerStats[2], playerStats[3]);
                           drawScreen(47);
                        }
                     }
                     break;
                  }

                  if (pressedKey == 8) {
                     if (playerStats[3] < mapParams[17] - getItemSize(selectedTool) && playerStats[2] < mapParams[16] - getItemSize(selectedTool)) {
                        if (fastCursor) {
                           playerStats[2] = Math.min(mapParams[16] - getItemSize(selectedTool), playerStats[2] + 6);
                           playerStats[3] = Math.min(mapParams[17] - getItemSize(selectedTool), playerStats[3] + 6);
                        } else {
                           ++playerStats[2];
                           ++playerStats[3];
                        }

                        updateCamera();
                        if (selectHeld != 0 && getItemSize(selectedTool) == 1) {
                           tryUseTool(selectedTool, playerStats[2], playerStats[3]);
                           drawScreen(47);
                        }
                     }
                     break;
                  }

                  if (pressedKey != 20 && pressedKey != 5) {
                     // Star (10) demolishes at the cursor, with a failure sound when nothing can
                     // be removed or funds are short.
                     if (pressedKey == 10 && !queryMode) {
                        if (tryUseTool(0, playerStats[2], playerStats[3])) {
                           drawScreen(47);
                           break;
                        }

                        playSound(9);
                     }
                     break;
                  }

                  if (tutorialBox == 3) {
                     tutorialBox = 0;
                     break;
                  }

                  if (tutorialBox == 4) {
                     tutorialBox = 3;
                     ++tutorialStep;
                     break;
                  }

                  // Outside query mode, fire places the selected tool at the cursor.
                  if (!queryMode) {
                     if (tryUseTool(selectedTool, playerStats[2], playerStats[3])) {
                        drawScreen(47);
                        break;
                     }

                     playSound(9);
                  }
                  break;
               }

               if (pressedKey == 21) {
                  // Key 21 advances the overlay: 1 goes to 3, and 3 goes to 0 with a forced screen
                  // setup. 4 goes to 3 and counts a step, or goes to 5 once tutorialStep is 7. 5
                  // ends the overlay, saves the settings and leaves for the menu.
                  if (tutorialBox == 1) {
                     tutorialBox = 3;
                  } else if (tutorialBox == 3) {
                     tutorialBox = 0;
                     forceScreenSetup = true;
                  } else if (tutorialBox == 4) {
                     if (tutorialStep == 7) {
                        tutorialBox = 5;
                     } else {
                        ++tutorialStep;
                        tutorialBox = 3;
                     }
                  } else if (tutorialBox == 5) {
                     tutorialBox = 0;
                     profile[12] = 1;
                     profile[4] = 0;
                     playMode = savedPlayMode;
                     saveSettings();
                     gameState = 1;
                     // The stored int at offset 0 or 4 is read, the offset being chosen by
                     // playMode; these are the offsets the reset in state 27 zeroes.
                     if (isIntZero(playMode == 0 ? 0 : 4)) {
                        handleCommand(171);
                     } else {
                        handleCommand(169);
                     }
                  }

                  // The overlay box is redrawn unless it has just closed.
                  if (tutorialBox != 0) {
                     drawScreen(24);
                  }
               }
               break;
            case 8:
               if (pressedKey == 21) {
                  gameState = 7;
                  break;
               }

               if (pressedKey == 22) {
                  gameState = 10;
                  break;
               }

               if (pressedKey == 17) {
                  // toolGroupIndex wraps within 0..7, and toolGroups is indexed by toolGroupIndex +
                  // toolGroupOffset.
                  if (toolGroupIndex > 0) {
                     --toolGroupIndex;
                  } else if (toolGroupIndex == 0) {
                     toolGroupIndex = 7;
                  }

                  drawScreen(15);
                  break;
               }

               if (pressedKey == 19) {
                  if (toolGroupIndex < 7) {
                     ++toolGroupIndex;
                  } else if (toolGroupIndex == 7) {
                     toolGroupIndex = 0;
                  }

                  drawScreen(15);
                  break;
               }

               if (pressedKey != 20 && pressedKey != 5) {
                  break;
               }

               // Groups with more than one entry open the 8-column grid in state 9. Group 7 is
               // built by buildItemList. A single-entry group is picked at once unless it is locked.
               if (Drawable.toolGroups[toolGroupIndex + toolGroupOffset].length > 1) {
                  itemList = Drawable.toolGroups[toolGroupIndex + toolGroupOffset];
                  cursor = 0;
                  gameState = 9;
                  break;
               }

               if (toolGroupIndex + toolGroupOffset == 7) {
                  if (buildItemList()) {
                     cursor = 0;
                     scrollOffset = 0;
                     gameState = 9;
                     break;
                  }

                  playSound(9);
                  break;
               }

               if (isLocked(Drawable.toolGroups[toolGroupIndex + toolGroupOffset][0])) {
                  playSound(9);
                  break;
               }

               // A single-item group selects its tool at once and returns to play.
               selectedTool = Drawable.toolGroups[toolGroupIndex + toolGroupOffset][0];
               updateCamera();
               gameState = 7;
               break;
            case 9:
               if (pressedKey == 21) {
                  cursor = 0;
                  scrollOffset = 0;
                  gameState = 8;
                  break;
               }

               if (pressedKey == 22) {
                  gameState = 10;
                  break;
               }

               if (pressedKey == 17) {
                  // Up and down move within the current page of eight, wrapping; left and right
                  // move a page back or forward.
                  if (cursor % 8 > 0) {
                     --cursor;
                  } else if (cursor % 8 == 0) {
                     cursor += 7;
                     if (cursor > itemList.length - 1) {
                        cursor = itemList.length - 1;
                     }
                  }

                  drawScreen(15);
                  break;
               }

               if (pressedKey == 19) {
                  if (cursor % 8 < 7 && cursor < itemList.length - 1) {
                     ++cursor;
                  } else if (cursor % 8 == 7) {
                     cursor -= 7;
                  } else if (cursor == itemList.length - 1) {
                     cursor -= cursor % 8;
                  }

                  drawScreen(15);
                  break;
               }

               if (pressedKey == 16) {
                  if ((cursor + scrollOffset) / 8 > 0) {
                     cursor -= 8;
                     drawScreen(15);
                  }
                  break;
               }

               if (pressedKey == 18) {
                  if (cursor / 8 < (itemList.length - 1) / 8) {
                     cursor += 8;
                     if (cursor > itemList.length - 1) {
                        cursor = itemList.length - 1;
                     }

                     drawScreen(15);
                  }
                  break;
               }

               if (pressedKey != 20 && pressedKey != 5) {
                  break;
               }

               // Positions past the end of the list read as id 28. That id is never selectable and
               // falls through to playSound(9).
               int itemId = cursor + scrollOffset < itemList.length ? itemList[cursor + scrollOffset] : 28;
               // Navigation entry 29 returns to the first entry, since cursor minus (8 + cursor -
               // 8) is 0; entries 30 and 31 step onto the next page's first slot.
               if (itemId == 29) {
                  if ((cursor + scrollOffset) / 8 > 0) {
                     cursor -= 8 + (cursor - 8);
                     drawScreen(31);
                  }
                  break;
               }

               if (itemId == 30 || itemId == 31) {
                  if (cursor / 8 < itemList.length / 8) {
                     ++cursor;
                     drawScreen(15);
                  }
                  break;
               }

               // An unlocked item becomes the tool, and play resumes.
               if (itemId != 28 && !isLocked(itemId)) {
                  selectedTool = itemId;
                  updateCamera();
                  gameState = 7;
                  break;
               }

               playSound(9);
               break;
            case 10:
               if (pressedKey == 21) {
                  cursor = 0;
                  scrollOffset = 0;
                  gameState = 8;
                  break;
               }

               if (pressedKey == 22) {
                  gameState = 7;
                  break;
               }

               if (pressedKey != 20 && pressedKey != 5) {
                  if (pressedKey == 17) {
                     if (sideMenuIndex > 0) {
                        --sideMenuIndex;
                     } else if (sideMenuIndex == 0) {
                        // sideMenuIndex wraps within menuCommands. The command sent is offset by
                        // sideMenuOffset, so sideMenuIndex + sideMenuOffset must stay a valid index.
                        sideMenuIndex = Drawable.menuCommands.length - 1;
                     }

                     drawScreen(15);
                     break;
                  }

                  if (pressedKey == 19) {
                     if (sideMenuIndex < Drawable.menuCommands.length - 1) {
                        ++sideMenuIndex;
                     } else if (sideMenuIndex == Drawable.menuCommands.length - 1) {
                        sideMenuIndex = 0;
                     }

                     drawScreen(15);
                  }
                  break;
               }

               // Selecting a side-menu entry opens its page in state 11 through menuCommands.
               playSound(6);
               gameState = 11;
               handleCommand(Drawable.menuCommands[sideMenuIndex + sideMenuOffset]);
               break;
            case 13:
               if (pressedKey != 22 && pressedKey != 20 && pressedKey != 5) {
                  break;
               }

               // State 13 exits the app on the soft keys or fire.
               exitApp();
               break;
            case 16:
               // Exit confirmation: left soft exits; right soft returns to the language list or
               // the main menu.
               if (pressedKey == 21) {
                  exitApp();
                  break;
               }

               if (pressedKey == 22) {
                  if (chosenLanguage == 0 && Sim.languageMenuEnabled && Sim.language == 0) {
                     handleCommand(216);
                     break;
                  }

                  handleCommand(170);
               }
               break;
            case 17:
            case 18:
               if (pressedKey != 20 && pressedKey != 5) {
                  resetInput();
               } else {
                  // Fire or 5 ends the splash at once by clearing the deadline.
                  splashDeadline = 0L;
               }
               break;
            case 27:
               if (pressedKey == 21) {
                  // The message is drawn and pushed to the display before the reset, so it shows
                  // during the save writes that follow. The save header bytes, cached offsets and
                  // the ints at offsets 0 and 4 are zeroed before saveScratchpad.
                  dialogText = messages[232];
                  setLabel(0, 93);
                  setLabel(1, 93);
                  drawScreen(31);
                  buffer.refresh(true);
                  resetProgress();
                  saveBuffer[0] = 0;
                  saveBuffer[1] = 0;
                  saveBuffer[2] = 0;
                  mapIds = null;
                  // The shorter list must not open on a map past its end.
                  mapListCursor = 0;
                  saveGame();
                  // Both save markers are cleared so that neither mode warns about an old save.
                  putInt(0, 0);
                  putInt(4, 0);
                  saveScratchpad();
                  handleCommand(170);
               } else if (pressedKey == 22) {
                  handleCommand(204);
               }
               break;
            case 28:
               if (pressedKey == 22) {
                  handleCommand(204);
               }
               break;
            case 29:
               if (pressedKey == 21) {
                  gameState = 7;
                  break;
               }

               if (pressedKey == 22) {
                  handleCommand(170);
               }
               break;
            default:
               break;
            }

            resetInput();
         }

         // The simulation runs only in state 7 with a nonzero speed, one step per getDelayForSpeed
         // interval.
         if (gameState == 7 && playerStats[4] != 0) {
            long tickTime;
            if ((tickTime = frameTime) < lastTick) {
               lastTick = 0L;
            }

            if (tickTime - lastTick >= getDelayForSpeed(playerStats[4])) {
               lastTick = tickTime;
               simulateStep(true);
            }
         }

         long scrollTime;
         if ((scrollTime = frameTime) < lastScroll) {
            lastScroll = 0L;
         }

         // scroll the hint text across the screen
         if (scrollTime - lastScroll >= 150L) {
            lastScroll = scrollTime;
            if (hintText != null) {
               // The hint moves 6 units every 150 ms, about 40 units a second. Once it is further
               // left than -hintWidth it restarts at 160, and hintPassesLeft counts down the
               // remaining passes. At 0 the hint is dropped.
               if ((hintScrollX -= 6) < -hintWidth) {
                  hintScrollX = 160;
                  --hintPassesLeft;
                  if (hintPassesLeft <= 0) {
                     hintText = null;
                  }
               }

               drawScreen(2);
            }
         }

         // The back buffer reaches the screen at most once per pass, after all drawing.
         if (needsRedraw) {
            buffer.refresh(true);
            needsRedraw = false;
         }
      }
   }

   /**
    * Every queued event has kind 0 or 1, so each consumed event copies heldKeys into latchedKeys;
    * run uses that copy when no key is down outside state 7.
    */
   private static synchronized void latchKeyMask(int kind) {
      if (kind == 0 || kind == 1) {
         latchedKeys = heldKeys;
      }
   }

   /**
    * The platform calls this when the canvas is hidden: input is dropped and the game paused.
    */
   public final synchronized void hideNotify() {
      resetInput();
      pause();
   }

   /**
    * Play resumes only once Sim.started is set.
    */
   public final synchronized void showNotify() {
      resetInput();
      if (Sim.started) {
         resume();
      }
   }

   /**
    * Moves play into the side menu's game page (state 11, entry 1), then saves when a game is in
    * progress.
    */
   public static synchronized void pause() {
      resetInput();
      if (gameState == 7) {
         gameState = 11;
         sideMenuIndex = 1;
         handleCommand(1);
         cursor = 0;
      }

      // State is saved only when profile[13] is 0, playMode is not 2 and gameState is between 7 and
      // 11.
      if (profile[13] == 0 && playMode != 2 && (gameState == 7 || gameState == 8 || gameState == 9 || gameState == 10 || gameState == 11)) {
         copyRewardsToProfile();
         saveGame();
      }
   }

   /**
    * Drawing waits until initialisation has finished.
    */
   public static synchronized void resume() {
      resetInput();
      justResumed = true;
      if (initStep == 5) {
         drawScreen(31);
      }
   }

   public static synchronized void enableRunLoop() {
      isRunning = true;
   }

   private static synchronized void exitApp() {
      // After notifyDestroyed the phone does not call destroyApp, which ends the game loop
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
   }

   /**
    * Same save rule as pause, without the menu change.
    */
   public static synchronized void commitIfInGame() {
      if (profile[13] == 0 && playMode != 2 && (gameState == 7 || gameState == 8 || gameState == 9 || gameState == 10 || gameState == 11)) {
         copyRewardsToProfile();
         saveGame();
      }
   }

   /**
    * Forgets every key state and pending event, so nothing pressed before the call can act after
    * it.
    */
   private static void resetInput() {
      latchedKeys = 0;
      heldKeys = 0;
      pressedKey = -1;
      currentKeys = 0;
      previousKeys = 0;
      eventQueue.removeAllElements();
   }

   /**
    * Slot 0 is the left soft key and slot 1 the right; other slots do nothing.
    */
   private static void setLabel(int slot, int textIndex) {
      if (slot == 0) {
         leftSoftLabel = messages[textIndex] + "";
      } else if (slot == 1) {
         rightSoftLabel = "" + messages[textIndex];
      }

   }

   // Toggles between saving the live value and restoring it from the saved copy
   private static void toggleQueryMode() {
      queryMode = !queryMode;
      if (queryMode) {
         toolBeforeQuery = selectedTool;
      } else {
         selectedTool = toolBeforeQuery;
      }

   }

   /**
    * Platform repeats are ignored because run makes its own; in states 0 and 6 they clear input
    * after a short wait.
    */
   public final void keyRepeated(int keyCode) {
      if (gameState == 0 || gameState == 6) {
         try {
            Thread.sleep(30L);
         } catch (Exception ignored) {
            ;
         }

         resetInput();
      }
   }

   /**
    * Only states 0 and 6 ignore presses: they clear all input. In other states each mapped press
    * is queued as kind 0, which latchKeyMask also accepts.
    */
   public final void keyPressed(int keyCode) {
      if (gameState == 0 || gameState == 6) {
         resetInput();
      } else {
         int action;
         if ((action = mapKey(keyCode)) != 0) {
            if (eventQueue.size() < 4) {
               eventQueue.addElement(new InputEvent(this, action, 0));
            }

            if (gameState == 7) {
               // Cheat keys, active only after the '*' double press in debug builds
               if (Sim.cheatsEnabled && cheatMode && playMode != 2) {
                  switch(action) {
                  case 1:
                     forceRoamEvent = !forceRoamEvent;
                     break;
                  case 2:
                     forceWanderEvent = !forceWanderEvent;
                     break;
                  case 4:
                     forceLineEvent = !forceLineEvent;
                     break;
                  case 5:
                     forceRoamEvent = false;
                     forceWanderEvent = false;
                     forceLineEvent = false;
                     if (playMode == 0) {
                        runMapEvent(0);
                     }
                     break;
                  case 6:
                     playerStats[7] += 100000;
                     break;
                  default:
                     break;
                  }

                  cheatMode = false;
               }

               // 0 toggles the fast cursor and # toggles query mode, each redrawing the board and
               // info box; query mode also redraws the status bar.
               if (action == 23) {
                  fastCursor = !fastCursor;
                  drawScreen(24);
               } else if (action == 11) {
                  toggleQueryMode();
                  drawScreen(25);
               }

               // Two star presses in a row toggle cheatMode when cheats are built in.
               if (Sim.cheatsEnabled) {
                  if (action == 10) {
                     starPressCount++;
                     if (starPressCount == 2) {
                        cheatMode = !cheatMode;
                        starPressCount = 0;
                        return;
                     }
                  } else {
                     starPressCount = 0;
                  }
               }
            }

         }
      }
   }

   /**
    * Queues releases as kind 1 outside states 0 and 6; those states clear input instead.
    */
   public final void keyReleased(int keyCode) {
      if (gameState != 0 && gameState != 6) {
         int action;
         if ((action = mapKey(keyCode)) != 0 && eventQueue.size() < 4) {
            eventQueue.addElement(new InputEvent(this, action, 1));
         }
         return;
      }
      resetInput();
   }

   // Maps a device key code to the game's internal action code, 0 if unmapped
   private int mapKey(int keyCode) {
      int action;
      switch(keyCode) {
      // The negative codes and 6 and 7 map to the same actions.
      case -7:
      case 7:
         action = 22;
         break;
      case -6:
      case 6:
         action = 21;
         break;
      case Canvas.KEY_POUND:
         action = 11;
         break;
      case Canvas.KEY_STAR:
         action = 10;
         break;
      case Canvas.KEY_NUM0:
         action = 23;
         break;
      case Canvas.KEY_NUM1:
         action = 1;
         break;
      case Canvas.KEY_NUM2:
         action = 2;
         break;
      case Canvas.KEY_NUM3:
         action = 3;
         break;
      case Canvas.KEY_NUM4:
         action = 4;
         break;
      case Canvas.KEY_NUM5:
         action = 5;
         break;
      case Canvas.KEY_NUM6:
         action = 6;
         break;
      case Canvas.KEY_NUM7:
         action = 7;
         break;
      case Canvas.KEY_NUM8:
         action = 8;
         break;
      case Canvas.KEY_NUM9:
         action = 9;
         break;
      default:
         // Unlisted codes fall back to the game action: up, left, right, down or fire.
         // Anything else returns 0, which callers ignore.
         switch(getGameAction(keyCode)) {
         case Canvas.UP:
            action = 17;
            break;
         case Canvas.LEFT:
            action = 16;
            break;
         case Canvas.RIGHT:
            action = 18;
            break;
         case Canvas.DOWN:
            action = 19;
            break;
         case Canvas.FIRE:
            action = 20;
            break;
         default:
            action = 0;
            break;
         }
      }

      return action;
   }
}
