/**
 * The game's constant tables: menus (the commands each entry sends and the message ids of their
 * labels), the build catalogue, the tutorial and the simulation's stamps.
 */
public interface Drawable {

    // Main menu: scenarios, free play, settings, help, about, more games (dropped when there are none)
    int[] mainMenuIds = {168, 167, 204, 205, 206, 166};
    /**
     * Every menu is an ids array and a labels array paired by index; adding or removing an entry
     * means changing both.
     */
    short[] mainMenuLabels = {124, 125, 126, 127, 128, 129};

    // A save exists for the chosen mode: continue it or start anew
    int[] warningMenuIds = {-1, -1, 172, 171};
    /**
     * The -1 rows hold text and send no command. BuildTest-style checks read label [3] as message
     * 117.
     */
    short[] warningMenuLabels = {115, 93, 116, 117};

    // Map briefing: start the map
    int[] levelMenuIds = {173};

    // Language menu: English, Russian
    int[] languageMenuIds = {217, 218};
    short[] languageMenuLabels = {122, 123};

    // Help topics, as pages of their own or in place in the game's menu
    int[] helpTopicIds = {209, 210, 211, 212, 213, 214, 215};
    short[] helpTopicLabels = {203, 204, 97, 148, 205, 206, 149};

    // Map overlays
    int[] overlayMenuIds = {80, 81, 82, 83, 84};
    short[] overlayMenuLabels = {180, 181, 182, 183, 184};

    // The overlay page itself: the arrows move the map cursor on it
    int[] minimapMenuIds = {-1};
    short[] minimapMenuLabels = {93};

    // Budget: tax rate and three funding rows; handleCommand writes the commands 10..13 in
    int[] budgetMenuIds = {10, 11, 12, 13};
    short[] budgetMenuLabels = {104, 105, 106, 107};

    // Statistics: residential, commercial, industrial and other buildings
    int[] statsMenuIds = {-1, -1, -1, -1};
    short[] statsMenuDefaultLabels = {118, 119, 120, 121};
    /**
     * This is a separate array from statsMenuDefaultLabels, so writing into this one leaves the
     * default values as they are.
     */
    short[] statsMenuLabels = {118, 119, 120, 121};

    // The "saving" notice while commands 20 and 21 write the game
    int[] savingNoticeIds = {-1};
    short[] savingNoticeLabels = {114};

    // Quit without saving? no (back) / yes
    int[] quitConfirmIds = {-1, -1, -1, -2, 23};
    short[] quitConfirmLabels = {111, 93, 112, 103, 102};

    // Delete a reward? [3] becomes 49 + slot, [1] the reward's name
    int[] deleteConfirmIds = {-1, -1, -1, 49, -2};
    /**
     * Interface arrays are shared and writable. Setting [3] to 49 + slot changes it for every
     * later reader of the table.
     */
    short[] deleteConfirmLabels = {113, 93, 93, 102, 103};

    // Text pages and the scenario result: nothing to choose
    int[] textScreenIds = {-1};
    int[] resultMenuIds = {-1};

    // Rows that no reachable list is shifted for
    int[] SPECIAL_MENU = {-1};

    // Menu bar in play: budget, game, statistics, options, help, overlays
    int[] menuCommands = {0, 1, 2, 3, 4, 5};
    int[] itemMessageIds = {87, 88, 89, 90, 91, 92};
    /**
     * This differs from itemMessageIds only at index 1 (151 instead of 88).
     */
    int[] altMessageIds = {87, 151, 89, 90, 91, 92};

    /**
     * Build bar: eight groups of item ids. Items: 0 bulldozer, 1 road, 2 power line, 3 rail, 4
     * residential, 5 commercial, 6 industrial, 7 trees, 8 park, 9 police, 10 civic centre, 11 fire
     * station, 12 water tower, 13 police HQ, 14 fire HQ, 15 nuclear plant, 16 coal plant, 17
     * incinerator, 18 sewage plant, 19 water pump, 20 market, 21 stadium, 22 rewards.
     */
    int[][] toolGroups = {
        {0}, {1, 2, 3}, {4, 5, 6}, {7, 8}, {9, 11, 10, 13, 14}, {16, 17, 15, 19, 12, 18}, {20, 21}, {22}
    };
    /**
     * There is one label per build-bar group, so eight in all, matching toolGroups.
     */
    int[] menuMessageIds = {79, 80, 81, 82, 83, 84, 85, 86};

    // The tile each item places (-1 for the bulldozer); from 22 on, the reward kinds
    byte[] tileIds = {
        -1, 20, 14, 26, 33, 34, 35, 3, 36, 39, 43, 40, 45, 41, 42, 51, 50, 46, 47, 44, 37, 38,
        54, 55, 56, 57, 58, 59, 52, 53, 36, 37, 38, 39, 40, 41, 42, 43, 45, 47
    };

    /**
     * Prices are indexed by item 0..22. The bulldozer's 1 is charged per cell, so clearing a 2x2
     * zone costs 4. A road on water costs 2 x 10 + 1 = 21.
     */
    int[] itemPrices = {
        1, 10, 5, 50, 100, 100, 100, 10, 150, 500, 1500, 500, 300, 2000, 2000, 10000, 3000, 1000,
        2500, 600, 800, 5000, 0
    };

    // The name of each tile 0..59
    int[] tileMessageIds = {
        41, 42, 43, 44, 44, 45, 45, 45, 45, 45, 45, 45, 45, 46, 47, 47, 47, 47, 47, 47,
        48, 48, 48, 49, 49, 49, 50, 50, 50, 51, 51, 51, 41, 52, 53, 54, 55, 56, 57, 58,
        59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78
    };

    // Tutorial step k: the one usable item, the builds it takes, its instruction and "done" texts
    int[] tutorialItems = {1, 4, 5, 6, 16, 2, 8, 0};
    /**
     * All four tutorial tables are indexed by step 0..7. Step 0 takes four roads; step 7 uses the
     * bulldozer (item 0).
     */
    int[] tutorialBuildCounts = {4, 1, 1, 1, 1, 2, 1, 1};
    int[] tutorialTextIds = {168, 169, 170, 171, 172, 173, 174, 175};
    int[] tutorialDoneTextIds = {176, 176, 176, 176, 176, 176, 176, 176};

    /**
     * Police and fire coverage by distance 0..6 in 6x6 blocks, scaled by their funding: rows 0..2
     * for rewards, 3 stations, 4 civic centre, 5 headquarters.
     */
    int[][] influenceLevels = {
        {3, 2, 1}, {6, 4, 2, 1}, {9, 7, 5, 3, 1},
        {12, 10, 8, 6, 4, 2, 1}, {8, 6, 5, 4, 3, 2, 1}, {20, 18, 15, 12, 9, 6, 3}
    };

    /**
     * Pollution by distance 0..4: 0 park, 1 vegetation, 2 coal plant, 3 incinerator, 4 sewage
     * plant, 5 airport, 6 seaport.
     */
    int[][] buildingPollution = {
        {-6, -4, -2}, {-1}, {40, 30, 20, 10, 5}, {20, 15, 10, 5}, {10, 6, 3},
        {25, 20, 12, 6}, {30, 20, 10, 5}
    };

    // Pollution of roads and of rail by traffic density 0..2
    int[][] roadPollution = {{1}, {2, 1}, {4, 2, 1}};
    /**
     * Each row's length is its reach: busy rail (row 2) pollutes 2 at distance 0 and 1 at distance
     * 1.
     */
    int[][] railPollution = {{0}, {1}, {2, 1}};

    // Pollution of an industrial zone by [land level 0..1][zone level 0..4]
    int[][][] industryPollution = {
        {{0}, {4, 2}, {8, 4, 2}, {12, 6, 3}, {16, 8, 4, 2}},
        {{0}, {3, 1}, {6, 3, 1}, {9, 5, 2}, {12, 6, 3, 1}}
    };

    // People in a zone at level 0..5
    int[] levelPopulation = {0, 120, 350, 700, 1100, 1500};
}
