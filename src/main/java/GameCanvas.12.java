import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu drawing, option screen text and the key-sequence debug menu all share the static fields
 * below.
 */
public final class GameCanvas extends Canvas implements Layout, Screen, Anchors, Runnable {
	public static int currentState;
	public static int frameCounter;
	private static int selectedIndex;
	private static boolean confirmed;
	private static String statusText2;
	private static int[] buttonStates;
	static GameObject[] actors;
	static int actorCount;
	private static GameObject[] bitmapsB;
	private static short[] shortBuffer;
	private static int[] bodyX;
	private static int[] bodyY;
	private static int[] blockOffsets;
	private static short[][] frames;
	static boolean nightMode;
	static int kills;
	private static Image[] images;
	private static short[] frameTable2;
	private static short[] frameIndex;
	static byte saveSlot;
	private static int listTop;
	private static int[] itemHeights;
	private static int[] itemSpacing;
	private static int itemWidth;
	private static int panelX;
	private static int panelY;
	private static int maxValueWidth;
	private static int maxRowWidth;
	private static String[] labels;
	static int rankIndex;
	static int[] colorTable2;
	private static int[] itemLevels;
	private static boolean isAltMode;
	private static int[] cheatCode;
	private static int cheatIndex;
	private static boolean debugMenuOn;
	public static boolean soundEnabled;
	public static boolean isTouchEnabled;
	public static int debugMode2;
	public static int debugInfo;
	private static boolean settingsChanged;
	private static int pauseTimer;
	private static boolean paused;
	public static int fpsLevel;
	private static int debugFlags;
	private static int currentLevel2;
	public static boolean fullscreen;
	private static Chunk[] fonts;
	private static short[] glyphWidths;
	private static Sprite[] sprites;
	static boolean blocked;
	static int exitTicks;

	private void drawMenu() {
		screenGraphics.setColor(0);
		int w = screenWidth;
		int h = screenHeight;
		fillRectangle(screenGraphics, 0, 0, w, h);
		setClipRect(0, 0, screenWidth, screenHeight, screenGraphics);
		sprites[60].drawFrame(screenGraphics, 17, 0, -2, 0, 0, 0);
		if (currentState != 16) {
			int Y = listTop;
			drawPanel(panelX, panelY, maxValueWidth, maxRowWidth);
			fonts[1].drawString(screenGraphics, labels[groupOf[selectedIndex]], panelX + 4, panelY + 4, 0, 0,
					labels[groupOf[selectedIndex]].length());
			// Shift binds looser than minus, so this is (126 - itemWidth) / 2 - 15; an itemWidth
			// of 80 gives x = 8.
			int x = 1 + (126 - itemWidth >> 1) - 16;
			int itemPadding = fonts[2].getLineHeight() + 8 + 4;
			int group = groupOf[selectedIndex];
			// At most two group headers are listed: the open group and the one before it. For
			// group 3 that is rows 2 and 3; groups 0 and 1 both show rows 0 and 1.
			int start = group < 2 ? 0 : group - 1;
			int count = itemIds.length < 2 ? itemIds.length : start + 2;
			for (int row = start; row < count; ++row) {
				if (groupOf[selectedIndex] == row) {
					drawPanel(x, Y - 1, itemWidth, itemPadding);
					drawText(2, 0, getStringAt(itemIds[row]), x + (itemWidth >> 1), Y + (itemPadding >> 1), 3);
					Y += itemPadding + 5;
				} else {
					drawBox(x, Y - 1, itemWidth, itemPadding);
					drawText(2, 0, getStringAt(itemIds[row]), x + (itemWidth >> 1), Y + (itemPadding >> 1), 3);
					Y += itemPadding + 5;
				}
				if (groupOf[selectedIndex] == row) {
					Graphics gfx = screenGraphics;
					int height = itemHeights[row];
					int top = Y;

					// frame around the open group's items, built from 7-pixel tiles
					int clamped = height;
					if (clamped < 28) {
						clamped = 28;
					}
					int rows = (clamped - 28) / 7;
					int remainder = (clamped - 28) - rows * 7;
					if (remainder != 0) {
						++rows;
					}

					int dx = 0;
					int dy = 0;
					sprites[60].drawFrame(gfx, 45, 1, top, 0, 0, 0);
					sprites[60].drawFrame(gfx, 51, 1, top + 7, 0, 0, 0);
					dx += 7;

					int pos;
					// Seven pixels for the left corner plus 16 tiles puts the right corner at x =
					// 120. The top edge steps down 5 pixels at tile 13.
					for (pos = 0; pos < 16; ++pos) {
						if (pos == 13) {
							sprites[60].drawFrame(gfx, 54, dx + 1, top + dy, 0, 0, 0);
							sprites[60].drawFrame(gfx, 53, dx + 1, top + dy + 7, 0, 0, 0);
							dy += 5;
							dx += 7;
						} else if (pos < 13) {
							sprites[60].drawFrame(gfx, 49, dx + 1, top + dy, 0, 0, 0);
							sprites[60].drawFrame(gfx, 53, dx + 1, top + dy + 7, 0, 0, 0);
							dx += 7;
						} else {
							sprites[60].drawFrame(gfx, 49, dx + 1, top + dy, 0, 0, 0);
							sprites[60].drawFrame(gfx, 53, dx + 1, top + dy + 7, 0, 0, 0);
							dx += 7;
						}
					}

					sprites[60].drawFrame(gfx, 47, dx + 1, top + dy, 0, 0, 0);
					sprites[60].drawFrame(gfx, 52, dx + 1, top + dy + 7, 0, 0, 0);
					pos = 14;
					dx = 0;

					int r;
					for (r = 0; r < rows; ++r) {
						sprites[60].drawFrame(gfx, 51, 1, top + pos, 0, 0, 0);
						dx += 7;

						for (int col = 0; col < 16; ++col) {
							sprites[60].drawFrame(gfx, 53, dx + 1, top + pos, 0, 0, 0);
							dx += 7;
						}

						sprites[60].drawFrame(gfx, 52, dx + 1, top + pos, 0, 0, 0);
						pos += 7;
						dx = 0;
					}

					// With no middle rows, the bottom edge uses the raw height, not the clamped
					// one. A height of 20 puts it at top + 6.
					if (rows == 0) {
						pos = height - 14;
					}

					// This pulls the bottom edge back up so the frame ends at the real height. For
					// a height of 45, pos goes from 28 to 24.
					if (remainder != 0) {
						pos -= 7 - remainder;
					}

					sprites[60].drawFrame(gfx, 46, 1, top + pos, 0, 0, 0);
					dx += 7;

					// The bottom edge steps down 6 pixels at tile 12, and the tiles after it fill
					// the gap above with frame 53.
					for (r = 0; r < 16; ++r) {
						if (r == 12) {
							pos += 6;
							sprites[60].drawFrame(gfx, 55, dx + 1, top + pos, 0, 0, 0);
							sprites[60].drawFrame(gfx, 53, dx + 1, top + pos - 7, 0, 0, 0);
							dx += 7;
						} else if (r < 12) {
							sprites[60].drawFrame(gfx, 50, dx + 1, top + pos, 0, 0, 0);
							dx += 7;
						} else {
							sprites[60].drawFrame(gfx, 53, dx + 1, top + pos - 7, 0, 0, 0);
							sprites[60].drawFrame(gfx, 50, dx + 1, top + pos, 0, 0, 0);
							dx += 7;
						}
					}

					sprites[60].drawFrame(gfx, 52, dx + 1, top + pos - 7, 0, 0, 0);
					sprites[60].drawFrame(gfx, 48, dx + 1, top + pos, 0, 0, 0);
					int lineY = top + 5 + 2;

					int item;
					for (item = 0; item < groupOf.length; ++item) {

						if (groupOf[item] == row) {
							if (item == selectedIndex) {
								drawBox(5, lineY - 1, 80, itemSpacing[item]);
							}

							fonts[1].drawWrapped(screenGraphics, getStringAt(itemLabels[item]),
									fonts[1].wrapText(getStringAt(itemLabels[item]), 80, false), 8, lineY + 2, 0, 999,
									0, -1);
							int iconX = 88;

							// filled, available and locked level icons
							for (int level = 1; level < valuesA.length; ++level) {
								int iconY = lineY + 2;
								if (itemLevels[item] >= level) {
									sprites[60].drawFrame(screenGraphics, 30, iconX, iconY, 0, 0, 0);
								} else if (colorTable2[item] >= level && itemLevels[item] < level) {
									sprites[60].drawFrame(screenGraphics, 31, iconX, iconY, 0, 0, 0);
								} else {
									sprites[60].drawFrame(screenGraphics, 32, iconX, iconY, 0, 0, 0);
								}

								iconX += 12;
							}

							lineY += itemSpacing[item];
						}
					}

					// The open group's header has already advanced Y. This adds the body height
					// plus a 5-pixel gap.
					Y += itemHeights[row] + 5;
				}
			}

			sprites[60].drawFrame(screenGraphics, 1, 50, 38, 0, 0, 0);
			sprites[60].drawFrame(screenGraphics, 2, 50, 146, 0, 0, 0);
		}

		dispatchToWidget(1, 0);
		String title = getStringAt(212);
		glyphWidths = fonts[1].wrapText(title, titleWidth, false);
		fonts[1].drawWrapped(screenGraphics, title, glyphWidths, titleX, 170, 0, 999, 3, -1);
		sprites[60].drawFrame(screenGraphics, 26, 50, titleY, 0, 0, 0);
		drawText(2, 0, "x " + rankIndex, 102, 203, 40);
		drawText(2, 0, getStringAt(165), 58, 10, 33);
	}

	/**
	 * buildMenuText does nothing while labels is null.
	 */
	private static void clearMenuData() {
		itemHeights = null;
		itemSpacing = null;
		labels = null;
		isAltMode = false;
	}

	private static void buildMenuText(boolean showMax) {
		if (labels != null) {
			// With showMax, most values come from index 2. Otherwise each value is looked up by
			// the item's level in colorTable2, using entries 0 to 5.
			if (showMax) {
				labels[0] = getStringAt(headerIds[0]) + "\n" + formatNumber(valuesA[2], currentLevel2);
				labels[1] = getStringAt(headerIds[1]) + "\n" + getStringAt(labelIds[1]) + " "
						+ formatNumber(valuesB[2], currentLevel2) + "\n" + getStringAt(labelIds[2]) + " "
						+ formatNumber(valuesC[2], currentLevel2);
				labels[2] = getStringAt(headerIds[2]) + "\n" + getStringAt(labelIds[3]) + " "
						+ formatNumber(valuesD[0], currentLevel2) + "\n" + getStringAt(labelIds[4]) + " "
						+ formatNumber(valuesE[2], currentLevel2) + "\n" + getStringAt(labelIds[5]) + " "
						+ formatNumber(valuesF[2], currentLevel2);
			} else {
				labels[0] = getStringAt(headerIds[0]) + "\n"
						+ formatNumber(valuesA[colorTable2[0]], currentLevel2);
				labels[1] = getStringAt(headerIds[1]) + "\n" + getStringAt(labelIds[1]) + " "
						+ formatNumber(valuesB[colorTable2[1]], currentLevel2) + "\n" + getStringAt(labelIds[2]) + " "
						+ formatNumber(valuesC[colorTable2[2]], currentLevel2);
				labels[2] = getStringAt(headerIds[2]) + "\n" + getStringAt(labelIds[3]) + " "
						+ formatNumber(valuesD[colorTable2[3]], currentLevel2) + "\n" + getStringAt(labelIds[4]) + " "
						+ formatNumber(valuesE[colorTable2[4]], currentLevel2) + "\n" + getStringAt(labelIds[5]) + " "
						+ formatNumber(valuesF[colorTable2[5]], currentLevel2);
			}
		}
	}

	private static void drawBox(int x, int y, int width,
			int height) {
		setFillValue(-1442807616);
		drawClipped(screenGraphics, x, y, width, height);
		screenGraphics.setColor(16777215);
		drawRectangle(x, y, width, height);
	}

	private static void drawPanel(int x, int y, int width,
			int height) {
		setFillValue(-1437036061);
		drawClipped(screenGraphics, x, y, width, height);
		screenGraphics.setColor(15134202);
		drawRectangle(x, y, width, height);
		screenGraphics.setColor(10854357);
		drawRectangle(x - 1, y - 1, width + 2, height + 2);
	}

	// entering the whole key sequence toggles the debug menu; leaving it resets the debug options
	private static boolean advanceCheatCode() {
		int key = findReleasedKey();
		// Only a wrong key restarts the sequence. A result of -1 leaves the progress as it is. A
		// wrong key that equals the first code is not counted as a new start.
		if (key == cheatCode[cheatIndex]) {
			++cheatIndex;
			// Returns true only on the key that completes the sequence. Switching the menu on
			// clears debugFlags but keeps the current options. Switching it off also resets every
			// option.
			if (cheatIndex == cheatCode.length) {
				cheatIndex = 0;
				debugMenuOn = !debugMenuOn;
				debugFlags = 0;
				if (!debugMenuOn) {
					soundEnabled = false;
					isTouchEnabled = false;
					debugMode2 = 0;
					debugInfo = 0;
					settingsChanged = false;
					pauseTimer = 0;
					paused = false;
					fpsLevel = 0;
				}

				return true;
			}
		} else if (key != -1) {
			cheatIndex = 0;
		}

		return false;
	}

	private static void handleOptionKeys() {
		// Each option checks isDue with its own id, and all of them use the same key 16.
		if (debugMenuOn) {
			if (isKeyHeld(16) && isDue(7, 73L)) {
				clearKeys();
				soundEnabled = !soundEnabled;
				if (soundEnabled) {
					debugFlags |= 1;
				} else {
					// These masks are bit complements: -2 clears bit 1, -3 clears bit 2, -5 clears
					// 4, -9 clears 8, -17 clears 16, -33 clears 32 and -129 clears 128.
					debugFlags &= -2;
				}
			}

			if (isKeyHeld(16) && isDue(8, 73L)) {
				clearKeys();
				isTouchEnabled = !isTouchEnabled;
				if (isTouchEnabled) {
					debugFlags |= 2;
				} else {
					debugFlags &= -3;
				}
			}

			if (isKeyHeld(16) && isDue(9, 73L)) {
				clearKeys();
				// debugMode2 cycles 0 to 5, while debugInfo and fpsLevel cycle 0 to 2. The flag
				// bit is set for any value other than 0.
				debugMode2 = (debugMode2 + 1) % 6;
				if (debugMode2 > 0) {
					debugFlags |= 4;
				} else {
					debugFlags &= -5;
				}
			}

			if (isKeyHeld(16) && isDue(10, 73L)) {
				clearKeys();
				debugInfo = (debugInfo + 1) % 3;
				settingsChanged = true;
				if (debugInfo > 0) {
					debugFlags |= 8;
				} else {
					debugFlags &= -9;
				}
			}

			if (isKeyHeld(16) && isDue(11, 73L)) {
				clearKeys();
				blocked = true;
				exitTicks = 0;
				debugFlags &= -17;
			}

			if (isKeyHeld(16) && isDue(12, 73L)) {
				clearKeys();
				fpsLevel = (fpsLevel + 1) % 3;
				if (fpsLevel > 0) {
					debugFlags |= 32;
				} else {
					debugFlags &= -33;
				}
			}

			if (isKeyHeld(16) && isDue(13, 73L)) {
				clearKeys();
				GameObject.player.ammo = 0;
			}

			GameObject actor;
			int idx;
			if (isKeyHeld(16) && isDue(14, 73L)) {
				clearKeys();

				// Each active actor with flag 32 and ammo above 0 takes damage equal to its own
				// ammo, credited to the player.
				for (idx = 0; idx < actorCount; ++idx) {
					actor = actors[idx];
					if (actor != null && actor.ammo > 0 && (actor.flags & 32) != 0
							&& actor.active) {
						actor.applyDamage(actor.ammo, GameObject.player);
					}
				}
			}

			if (isKeyHeld(16) && isDue(6, 73L)) {
				clearKeys();
				GameObject.darkMode = !GameObject.darkMode;
			}

			// The dark-mode bit is re-synced on every call, so it follows GameObject.darkMode even
			// when that changes elsewhere.
			if (GameObject.darkMode) {
				debugFlags |= 128;
			} else {
				debugFlags &= -129;
			}

		}
	}

	public static Graphics screenGraphics = null;
	private static Display display;
}
