import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseScreen implements Drawable, SpriteTables, Runnable {

    private static BitmapFont	normalFont;
    private static BitmapFont	highlightFont;
    private static String		statusText;
    private static String		bottomText;
    private static int			selectedIndex = 0;
    public static int 			gameState = 0;
    public static int 			currentScreen = -1;
   
    private static int[] flags;
    private static int[] enemyY;
    private static int[] bonusValues;
    private static int[] pageIds;
    private static int[] layoutValues;
    
    private static String	keyName;
    private static char[]	charBuffer;
    private static int		pendingCount;
    private static String	hintText;
    public static boolean isPaused = false;
    
    private static int cachedIndex = -1;
    
    private static int levelCounter = 0;
    
    private static int[]	playerStats;
    
    private static int[] boardCounts;
    
    private static byte[][] terrainGrid;
    private static int[][] tileData;
    
    private static int[] cachedOffsets;
    
    private static String encodedText;
    private static int[]	itemList;
    private static String[]	itemLabels;

    private static int[] hitCounts = new int[4];
    private static int[] hitPercents = new int[4];
    
    private static short[] encodedShorts;
    private static int countX;
    private static int mode = 0;
    private static int cameraTarget = 0;
    private static int idleTicks = 0;
    private static int modeCount = 0;
    private static int cursor;
    private static int scrollOffset;
    private static int charIndex;
    private static int cursorIndex2 = -1;
    private static int menuHeight;
    private static boolean adjusting;
    private static boolean needsRedraw;
    private static String statusText2 = "";
    
    private static int loadProgress = 0;
    private static int loadProgressMax = 40;
    private static Image backgroundImage;
    private static Image cursorImage;
    public static Image loadingImage;
    private static String minimapTitle;
	private static boolean keyLeftHeld;
	private static boolean fogOfWar;
	private static boolean keyDownHeld;
	private static boolean keyFireHeld;
	private static Renderer renderer;
	private static final String[] messages = new String[280];
	private static boolean hasInfo;
	private static boolean confirmed;
	private static boolean hasVibration;
	private static boolean confirmed2;
	private static boolean hasFocus;
	private static String altText;
	private static int difficulty;
	private static int infoType = 0;
	private static int comboCount = 0;
	private static int difficulty2 = 1;
	private static String errorMessage = null;
	
	// Paints the current screen; the bits of dirty select which areas are redrawn.
	private static void drawScreen(int dirty) {
		Renderer gfx = renderer;
		String label = null;
		// The entry font is kept only for measuring text in states 3 and 13, and the renderer is
		// left on normalFont afterwards.
		BitmapFont savedFont = gfx.font;
		gfx.font = normalFont;

		switch (gameState) {
			case 0:
				gfx.setColor(0x000000);
				gfx.clipRect(0, 0, 176, 220);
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
					// Bar width scales 132 px by loadProgress over loadProgressMax, e.g. 20 of 40
					// gives 66 px.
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
				gfx.clipRect(0, 73, 176, 125);
				gfx.setColor(0x2400aa);
				gfx.fillRect(0, 73, 176, 125);
				// A non-empty statusText2 replaces the whole dialog body.
				if (statusText2.length() > 0) {
					gfx.drawString(statusText2, 88, 135, 0xc);
				} else {
					if (gameState != 6) {
						if ((gameState >= 20 && gameState <= 26) || gameState == 15 || gameState == 31 || gameState == 12) {
							gfx.clipRect(12, 82, 176, 125);
							gfx.drawString(itemLabels[0], 12, 82 + charIndex);
							gfx.resetClip();
						} else if (gameState == 3) {
							gfx.drawString(new String(savedFont.wrapText(encodedText, 156)), 88, 135, 0xc);
							gfx.resetClip();
						} else {
							int count;
							int rowShift;
							// With fewer than six rows the list is pushed down by half a 16 px row
							// per missing row, e.g. 4 items give (6 - 4) << 3 = 16 px. Subtraction
							// binds tighter than the shift.
							if ((count = itemList.length) < 6) {
								rowShift = 6 - count << 3;
							} else {
								rowShift = 0;
							}

							gfx.clipRect(0, 82, 176, 125);
							// One row above and one below the six visible rows are drawn so partly
							// scrolled rows show; the clip trims them.
							int last = Math.min(count, scrollOffset + 6 + 1);
							for (int row = Math.max(0, scrollOffset - 1); row < last; row++) {
								if (row == cursor) {
									// In state 2, drawing the cursor row also refreshes
									// selectedIndex and the two flags that pick the bottom-bar
									// icons later in this method. They change only while the
									// cursor row is within the drawn range.
									if (gameState == 2) {
										selectedIndex = cursor;
										keyDownHeld = containsSlotOwner(cachedOffsets[cursor]);
										keyFireHeld = (flags[10] & (1 << cursor)) != 0;
									}

									gfx.font = highlightFont;
								}

								gfx.drawString(itemLabels[row], 88, 82 + (row - scrollOffset << 4) + rowShift, 4);
								// Resetting after each row keeps the highlight font to the cursor
								// row alone.
								gfx.font = normalFont;
							}

							gfx.resetClip();
						}
					}
				}

				// The frame is drawn after the content so it covers any text overhanging the clip.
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
				gfx.drawImage(getImage(21), 0, 0);
				break;
			case 7:
				// Entering state 7 clears hasInfo and confirmed, then shares the drawing below
				// with states 8 to 11.
				hasInfo = false;
				confirmed = false;
				// falls through
			case 8:
			case 9:
			case 10:
			case 11:
				// Bit 16 or 32 repaints the map background; 32 also rebuilds the board before it
				// is copied.
				if ((dirty & 48) != 0) {
					if ((dirty & 32) != 0) {
						drawBoard();
					}

					gfx.drawImage(backgroundImage, 0, 54);
					if (gameState == 7) {
						int tile = classifyTile(countX);
						// The player's cell is projected onto the screen in half-tile steps of 15
						// px across and 7 px down. The marker is tile*30 by tile*14 px.
						int dx = playerStats[2] - playerStats[3] - playerStats[0] + layoutValues[17] - tile;
						int dy = playerStats[2] + playerStats[3] - playerStats[1];
						gfx.drawRegion(getImage(20), 0 + dx * 15, 54 + dy * 7 - 0, 0, getPixelOffset(tile), tile * 30, tile * 14);
						if (fogOfWar) {
							byte tileType = terrainGrid[playerStats[3]][playerStats[2]];
							int tileValue = tileData[playerStats[3]][playerStats[2]];
							// Type 32 cells hold no data of their own; tileValue names the cell
							// whose type and value are shown instead.
							if (tileType == 32) {
								tileType = terrainGrid[getCellLevel(tileValue)][getCellKind(tileValue)];
								tileValue = tileData[getCellLevel(tileValue)][getCellKind(tileValue)];
							}

							label = messages[Drawable.tileMessageIds[tileType]];
							if (tileType == 50 || tileType == 51 || tileType == 46) {
								// Types 46, 50 and 51 get a price of 10, 50 and 100.
								int price = 10;
								if (tileType == 50) {
									price = 50;
								} else if (tileType == 51) {
									price = 100;
								}
								label = new StringBuffer().append(label).append(messages[247]).append(Integer.toString(price)).append(messages[249]).toString();
							}

							if (tileType >= 54) {
								String extra = "";

								// Each of the two parts is added only when its count is non-zero.
								for (int part = 0; part < 2; part++) {
									int count;
									if ((count = part == 0 ? getNibbleAt8(tileValue) : getField18(tileValue)) != 0) {
										int amount = part == 0 ? getField12(tileValue) : getField22(tileValue);
										extra = new StringBuffer().append(extra).append(buildStatusLabel(count, amount)).toString();
									}
								}

								// The == test holds only while nothing was appended, since every
								// append builds a new String.
								if (extra == "") {
									extra = messages[246];
								}

								label = new StringBuffer().append(label).append(extra).toString();
							}
						}

						if (keyLeftHeld) {
							int barY;
							if (fogOfWar) {
								// Under fog, the icon moves to the top when the player's screen
								// row is below 10.
								barY = gameState == 7 && (playerStats[2] + playerStats[3] - playerStats[1]) < 10 ? 54 : 166;
							} else {
								barY = 166;
							}

							gfx.drawImage(getImage(4), 144, barY);
						}
					}
				}

				// Bit 1 repaints the top panel: numbers, the three signed bars and the current
				// item icon.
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
					// Only the last four digits are shown.
					drawNumber(gfx, 60, 0, degreesToTurns(playerStats[5]) % 10000);
					drawNumber(gfx, 85, 0, monthOf((long)playerStats[5]));
					drawNumber(gfx, 165, 0, playerStats[6]);
					drawNumber(gfx, 165, 18, playerStats[7]);
					gfx.setColor(0xff0000);
					// A positive value grows upwards from y 10 and a negative one downwards from y
					// 25, e.g. 3 fills y 7 to 9.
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

					if (fogOfWar) {
						gfx.drawRegion(getImage(0), 0, 38, 80, 64, 16, 16);
					} else {
						int slotIndex;
						// Values from 40 up are upgrade entries; their icon comes from
						// getSlotDefense of the value less 40.
						if ((slotIndex = countX) >= 40) {
							slotIndex = getSlotDefense(slotIndex - 40);
						}

						if (isSlotLocked(countX)) {
							gfx.drawRegion(getImage(1), 0, 38, slotPixelY(slotIndex), slotPixelX(slotIndex), 16, 16);
						} else {
							gfx.drawRegion(getImage(0), 0, 38, slotPixelY(slotIndex), slotPixelX(slotIndex), 16, 16);
						}
					}

					gfx.setColor(0xffffcc);
					gfx.drawRect(0, 38, 16, 15);
					gfx.drawRect(1, 39, 14, 13);
				}

				// Bit 2 repaints the one-line message strip. A state 11 or state 9 message comes
				// first. The hint shows only while hasInfo is false, and the last branch clears
				// hasInfo so the hint returns on the next repaint.
				if ((dirty & 2) != 0) {
					gfx.clipRect(18, 38, 157, 15);
					gfx.setColor(0x0058);
					gfx.fillRect(18, 38, 157, 15);
					if (gameState == 11 && messages[Drawable.itemMessageIds[idleTicks + modeCount]] != null) {
						if (itemList.equals(Drawable.towerMenu)) {
							gfx.drawString(messages[Drawable.itemMessageIds[idleTicks + modeCount]], 19, 36, 0);
							gfx.drawString(minimapTitle, 59, 36);
						} else if (!hasVibration && !confirmed2) {
							// Difficulty 2 uses the alternative message table.
							if (difficulty == 2) {
								gfx.drawString(messages[Drawable.altMessageIds[idleTicks + modeCount]], 19, 36, 0);
							} else {
								gfx.drawString(messages[Drawable.itemMessageIds[idleTicks + modeCount]], 19, 36, 0);
							}
						} else {
							gfx.drawString(altText, 19, 36, 0);
						}

						hasInfo = true;
					} else if (gameState == 9 && messages[Drawable.menuMessageIds[mode + cameraTarget]] != null) {
						gfx.drawString(messages[Drawable.menuMessageIds[mode + cameraTarget]], 19, 36, 0);
						hasInfo = true;
					} else if (!hasInfo && hintText != null) {
						gfx.drawString(hintText, 16 + levelCounter, 36);
					} else {
						hasInfo = false;
					}

					gfx.resetClip();
				}

				// Bit 4 repaints the left-hand column of eight 16 px icons for states 8 to 11.
				if ((dirty & 4) != 0) {
					switch (gameState) {
						case 8:
							for (int slot = 0; slot < 8; slot++) {
								// Only single-entry slots reflect their item's locked or selected
								// state; larger groups always use the plain icon.
								if (Drawable.menuSlots[slot].length == 1) {
									if (isSlotLocked(Drawable.menuSlots[slot][0])) {
										gfx.drawRegion(getImage(1), 0, 54 + 16 * slot, 0, 16 * slot, 16, 16);
									} else if (Drawable.menuSlots[slot][0] == countX) {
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

							gfx.drawRegion(getImage(20), 0, 54 + mode * 16, 60, 0, 16, 16);
							label = messages[Drawable.menuMessageIds[mode + cameraTarget]];
							// The "|" marks where the info box starts its second line, so the
							// price goes below the name. Slot 7 gets no price.
							if (Drawable.menuSlots[mode + cameraTarget].length == 1 && mode + cameraTarget != 7) {
								label = new StringBuffer().append(label).append("|$").append(Drawable.itemPrices[Drawable.menuSlots[mode + cameraTarget][0]]).toString();
							}
							break;
						case 9:
							int slot = 0;

							// Shows the page of eight holding the cursor, e.g. cursor 11 shows
							// items 8 to 15. Places past the list end get icon 28.
							for (int index = (cursor / 8) * 8; slot < 8; slot++) {
								if (index >= itemList.length) {
									gfx.drawRegion(getImage(0), 0, 54 + 16 * slot, slotPixelY(28), slotPixelX(28), 16, 16);
								} else {
									int kindx;
									// Every upgrade entry shares icon 22.
									if ((kindx = itemList[index]) >= 40) {
										kindx = 22;
									}

									if (isSlotLocked(itemList[index])) {
										gfx.drawRegion(getImage(1), 0, 54 + 16 * slot, slotPixelY(kindx), slotPixelX(kindx), 16, 16);
									} else {
										gfx.drawRegion(getImage(0), 0, 54 + 16 * slot, slotPixelY(kindx), slotPixelX(kindx), 16, 16);
										if (itemList[index] == countX) {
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
								if ((kind = itemList[cursor + scrollOffset]) < 22) {
									label = new StringBuffer().append(messages[Drawable.tileMessageIds[Drawable.itemKinds[kind]]]).append("|$").append(Integer.toString(Drawable.itemPrices[kind])).toString();
								} else if (kind >= 40) {
									int upgrade = kind - 40;
									String head = new StringBuffer().append(messages[pageIds[upgrade]]).append("|$").append(Integer.toString(getSlotAttack(upgrade))).toString();
									String tail = "";

									for (int part = 0; part < 2; part++) {
										int count;
										if ((count = part == 0 ? getSlotRange(upgrade) : getSlotCost2(upgrade)) != 0) {
											int amount = part == 0 ? getSlotCooldown(upgrade) : getSlotLevel(upgrade);
											tail = new StringBuffer().append(tail).append(buildStatusLabel(count, amount)).toString();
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
							gfx.drawRegion(getImage(0), 0, 54, 80, 0, 16, 128);
							gfx.drawRegion(getImage(20), 0, 54 + idleTicks * 16, 60, 0, 16, 16);
							if (gameState == 10) {
								if (idleTicks == 1 && difficulty == 2) {
									label = messages[Drawable.altMessageIds[idleTicks + modeCount]];
								} else {
									label = messages[Drawable.itemMessageIds[idleTicks + modeCount]];
								}
							} else {
								int boxW;
								int boxH;
								if (itemList.equals(Drawable.towerMenu)) {
									boxW = 128;
									boxH = 120;
								} else {
									boxW = 159;
									// The box fits up to seven 16 px rows below scrollOffset. The
									// stats menu adds 48 px for its summary line.
									boxH = Math.min(itemLabels.length - scrollOffset, 7) * 16;
									if (itemList.equals(Drawable.statsMenu)) {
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
								if (itemList.equals(Drawable.statsMenu)) {
									for (row = 0; row < 4; row++) {
										gfx.drawString(itemLabels[row], 20, 58 + row * 16);
										gfx.drawString(Integer.toString(hitCounts[row]), 80, 58 + row * 16);
										gfx.drawString(new StringBuffer().append(Integer.toString(hitPercents[row])).append("%").toString(), 172, 58 + row * 16, 2);
									}

									gfx.drawString(
										new StringBuffer().append(messages[247]).append("|  ").append(Integer.toString(boardCounts[11])).append(messages[249]).append(messages[248]).append(Integer.toString(Math.min(100, (boardCounts[1] * 100) / Math.max(1, boardCounts[11])))).append("%").toString(),
										20,
										106
									);
								} else {
									gfx.clipRect(16, 56, 159, boxH + 4);

									for (row = Math.max(0, scrollOffset); row < itemLabels.length; row++) {
										gfx.drawString(itemLabels[row], 20, 58 + (row - scrollOffset + getThemeOffset()) * 16 + charIndex);
									}

									gfx.resetClip();
								}

								if (hasFocus) {
									gfx.font = highlightFont;
									// An out-of-range cursor is reset here, so painting can change
									// the selection.
									if (cursor >= itemLabels.length) {
										cursor = 0;
									}

									gfx.drawString(itemLabels[cursor], 20, 58 + (cursor - scrollOffset + getThemeOffset()) * 16);
									gfx.font = normalFont;
								}

								if (itemList.equals(Drawable.upgradeMenu)) {
									for (row = 0; row < 4; row++) {
										if (row == cursor && adjusting) {
											gfx.font = highlightFont;
										}

										// playerStats 9 to 12 hold the four values shown beside
										// the upgrade rows.
										gfx.drawString(new StringBuffer().append(Integer.toString(playerStats[row + 9])).append("%").toString(), 172, 58 + row * 16, 2);
										gfx.font = normalFont;
									}
								} else if (itemList.equals(Drawable.towerMenu)) {
									gfx.drawImage(cursorImage, 20, 58);
									gfx.setColor(0x000000);
									// Each map cell is 2 px on the overview, inset by 60 less
									// layoutValues[16], e.g. 40 gives a 20 px inset. The four
									// rectangles draw a cross with a gap at the centre.
									int px = 20 + (60 - layoutValues[16]) / 1 + (playerStats[2] << 1);
									int py = 58 + (60 - layoutValues[16]) / 1 + (playerStats[3] << 1);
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
				// when infoType selects a fixed message.
				if ((dirty & 8) != 0 && (label != null || infoType != 0 && gameState == 7)) {
					int boxY = 54;
					int boxH;
					// Types 1, 3, 4 and 5 wrap their message to 152 px and size the box to the
					// text plus 8 px. Any other type uses a 104 px box.
					if (infoType == 1) {
						errorMessage = new String(normalFont.wrapText(messages[262], 152));
						boxH = normalFont.textHeight(normalFont.wrapText(messages[262], 152)) + 8;
					} else if (infoType == 3) {
						errorMessage = new String(normalFont.wrapText(messages[Drawable.infoIdsA[comboCount]], 152));
						boxH = normalFont.textHeight(normalFont.wrapText(messages[Drawable.infoIdsA[comboCount]], 152)) + 8;
					} else if (infoType == 4) {
						errorMessage = new String(normalFont.wrapText(messages[Drawable.infoIdsB[comboCount]], 152));
						boxH = normalFont.textHeight(normalFont.wrapText(messages[Drawable.infoIdsB[comboCount]], 152)) + 8;
					} else if (infoType == 5) {
						errorMessage = new String(normalFont.wrapText(messages[279], 152));
						boxH = normalFont.textHeight(normalFont.wrapText(messages[279], 152)) + 8;
					} else {
						// The box goes lower when the player's screen row is below 10.
						boxY = gameState == 7 && (playerStats[2] + playerStats[3] - playerStats[1]) < 10 ? 96 : 54;
						boxH = 104;
					}

					gfx.setColor(0x2400aa);
					gfx.fillRect(16, boxY, 159, boxH);
					gfx.setColor(0x6d6daa);
					gfx.drawRect(17, boxY + 1, 158, boxH - 1);
					gfx.setColor(0xffffff);
					gfx.drawRect(16, boxY, 158, boxH - 1);
					if (infoType != 0 && gameState == 7) {
						gfx.drawString(errorMessage, 20, 58);
					} else {
						int indexOf;
						int textStart;
						// Character 124 is "|". Text before it is the first line and text after it
						// the second. Without one, the split falls where 151 px of text ends.
						if ((indexOf = label.indexOf(124)) >= 0) {
							textStart = indexOf + 1;
						} else {
							indexOf = textStart = normalFont.fitCharCount(label, 0, label.length(), 151);
						}

						gfx.drawString(label.substring(0, indexOf), 20, 4 + boxY);
						gfx.drawString(label.substring(textStart, label.length()), 20, 20 + boxY);
					}

					// This branch adds warnings only for slot 7 in state 9. The else branch covers
					// state 8 and the other state 9 slots.
					if (gameState != 8 && (gameState != 9 || mode + cameraTarget == 7)) {
						if (gameState == 9 && (mode + cameraTarget) == 7) {
							int kind;
							if (!isSlotLocked(kind = itemList[cursor + scrollOffset])) {
								if (kind >= 40) {
									kind -= 40;
									if (getSlotSpeed(kind) == 0) {
										gfx.drawString(messages[225], 20, 68 + boxY);
									} else if (getSlotSpeed(kind) == 1) {
										gfx.drawString(messages[224], 20, 68 + boxY);
									}
								}
							} else if (isSlotLocked(kind)) {
								if (kind >= 40) {
									kind -= 40;
									if (getSlotSpeed(kind) == 0) {
										gfx.drawString(messages[225], 20, 68 + boxY);
									} else if (getSlotSpeed(kind) == 1) {
										gfx.drawString(messages[224], 20, 68 + boxY);
									}

									if (getSlotSpeed(kind) == 1 && layoutValues[0] == getSlotFlags(kind)) {
										gfx.drawString(messages[220], 20, 84 + boxY);
									} else if (playerStats[7] < getSlotAttack(kind)) {
										gfx.drawString(messages[218], 20, 84 + boxY);
									}
								}
							}
						}
					} else {
						int kind;
						if (isSlotLocked(kind = Drawable.menuSlots[mode + cameraTarget][cursor + scrollOffset])) {
							if (kind == 22) {
								gfx.drawString(messages[221], 20, 36 + boxY);
							} else if (playerStats[13] < getSlotCost(kind) || difficulty == 2 && Drawable.menuSlots[mode + cameraTarget].length == 1 || difficulty == 2 && gameState == 9) {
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
					gfx.translate(0, 0);
					gfx.clipRect(0, 0, 176, 220);
					gfx.setColor(0x000000);
					gfx.fillRect(0, 0, 176, 220);
					int splitAt;
					// Text that fits in 176 px is centred on one line. Longer text splits into two
					// left-aligned lines. Both are centred vertically in the 198 px above the
					// bottom bar.
					if ((splitAt = savedFont.fitCharCount(statusText2, 0, statusText2.length(), 176)) >= statusText2.length()) {
						int textX = (176 - savedFont.stringWidth(statusText2)) / 2;
						int textY = (198 - savedFont.lineHeight) / 2;
						gfx.drawString(statusText2, textX, textY);
						break;
					}
					int textY = (198 - (savedFont.lineHeight << 1)) / 2;
					gfx.drawString(statusText2.substring(0, splitAt), 0, textY);
					gfx.drawString(statusText2.substring(splitAt, statusText2.length()), 0, textY + savedFont.lineHeight);
					break;
				}
			case 17:
				gfx.clipRect(0, 0, 176, 220);
				gfx.setColor(0x000000);
				gfx.fillRect(0, 0, 176, 220);
				gfx.drawImage(getImage(28), 17, 67);
				charBuffer = normalFont.wrapText(messages[256], 176);
				keyName = new String(charBuffer);
				// menuHeight is shared with the scroll-arrow tests below, so these states
				// overwrite it.
				menuHeight = normalFont.textHeight(charBuffer);
				gfx.drawString(keyName, 88, 220 - menuHeight - 2, 0xc);
				break;
			case 18:
				gfx.clipRect(0, 0, 176, 220);
				gfx.setColor(0x000000);
				gfx.fillRect(0, 0, 176, 220);
				gfx.drawImage(getImage(21), 0, 0);
				gfx.drawImage(getImage(28), 0, 73);
				charBuffer = normalFont.wrapText(messages[257], 176);
				keyName = new String(charBuffer);
				menuHeight = normalFont.textHeight(charBuffer);
				gfx.fillRect(0, 220 - menuHeight - 2 - 4, 176, menuHeight + 4);
				gfx.drawString(keyName, 88, 220 - menuHeight - 2, 4);
				if (Sim.hintVisible) {
					gfx.drawImage(getImage(29), 2, 220 - menuHeight - 2 - getImage(29).getHeight() - 6);
				}
				break;
			default:
				break;
		}

		// Every state except 0, 17 and 18 gets the bottom bar. The final clip keeps later drawing
		// above y 198.
		if (gameState != 17 && gameState != 18 && gameState != 0) {
			gfx.translate(0, 0);
			gfx.clipRect(0, 0, 176, 220);
			gfx.font = normalFont;
			gfx.setColor(0xffffff);
			gfx.drawRect(0, 198, 176, 22);
			gfx.setColor(0xc6);
			gfx.fillRect(0, 199, 176, 22);
			gfx.drawString(statusText, 2, 202, 0);
			gfx.drawString(bottomText, 174, 202, 2);
			gfx.clipRect(0, 0, 176, 198);
		}

		// These states scroll text by charIndex: the lower arrow shows when more text lies below,
		// the upper one when scrolled past the top.
		if ((gameState >= 20 && gameState <= 26) || gameState == 15 || gameState == 31 || gameState == 12) {
			if (charIndex > 96 - menuHeight) {
				gfx.drawRegion(getImage(23), 82, 210, 0, 6, 12, 6);
			}

			if (charIndex < 0) {
				gfx.drawRegion(getImage(23), 82, 204, 0, 0, 12, 6);
			}
		} else if (gameState != 14 && gameState != 2 && gameState != 4) {
			if (gameState == 11) {
				if (hasFocus && itemList.equals(Drawable.upgradeMenu)) {
					if (adjusting) {
						// Arrows appear only in the directions the value can still move, between 0
						// and getStartHealth(cursor).
						if (playerStats[cursor + 9] > 0) {
							gfx.drawRegion(getImage(23), 82, 210, 0, 6, 12, 6);
							gfx.drawRegion(getImage(23), 74, 204, 12, 0, 6, 12);
						}

						if (playerStats[cursor + 9] < getStartHealth(cursor)) {
							gfx.drawRegion(getImage(23), 82, 204, 0, 0, 12, 6);
							gfx.drawRegion(getImage(23), 95, 204, 18, 0, 6, 12);
						}
					}
				} else if (!hasFocus) {
					if (charIndex > 112 - menuHeight) {
						gfx.drawRegion(getImage(23), 82, 210, 0, 6, 12, 6);
					}

					if (charIndex < 0) {
						gfx.drawRegion(getImage(23), 82, 204, 0, 0, 12, 6);
					}
				}
			}
		} else {
			// Six rows are visible in these list states, so the lower arrow shows when more items
			// follow.
			if (6 + scrollOffset < itemList.length) {
				gfx.drawRegion(getImage(23), 82, 210, 0, 6, 12, 6);
			}

			if (scrollOffset > 0) {
				gfx.drawRegion(getImage(23), 82, 204, 0, 0, 12, 6);
			}

			if (gameState == 2) {
				// These flags were set while drawing the cursor row above, so the list must be
				// painted first.
				if (keyDownHeld) {
					gfx.drawRegion(getImage(22), 60, 202, 0, 0, 16, 16);
				}

				if (keyFireHeld) {
					gfx.drawRegion(getImage(22), 100, 202, 16, 0, 18, 16);
				}
			}
		}

		needsRedraw = true;
    }
}
