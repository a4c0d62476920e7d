import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Layout, Screen, Anchors, Runnable {
	private static boolean isBusy;

	private static boolean isActive;

	public static int frameCounter;
	public static int cameraY;
	public static int cameraZ;


	private static int progress;
	private static int progressMax;
	private static boolean isLoaded;
	private static boolean done;

	private static Image backBuffer;
	private static Graphics backBuffer3;
	
	private static String statusText2;

	static int actorCount;
	private static GameObject[] bitmapsB;
	private static int[][] animFrames;
	private static Image[] images;
	private static short[] frameTable2;
	private static short[] frameIndex;
	private static int[] delays;
	private static String[] labels;

	private static boolean debugMenuOn;
	public static int debugMode2;
	

	private static long[] bitMasks;

	private static long[] timeStarts;
	
	private static int drawCount;
	
	static int testIndex;
	static int testOffset;
	
	private static Chunk[] fonts;


	private static String currentText;
	private static short[] glyphWidths;

	private static int messageId2;

	private static Sprite[] sprites;
	

	public static Graphics screenGraphics = null;
	private static Graphics bufferGraphics = null;
	private static Graphics offscreenGraphics = null;
	
	static int currentLevel;
	private static MIDlet midlet;
	static int dotPhase;
	

	/**
	 * Prints the accumulated timing slots in rows 20 px apart, starting at y = i.
	 */
	private static void drawStats(int i) {
		drawCount = 0;
		testIndex = 0;
		testOffset = 0;
		
		Chunk font = fonts[1];
		Graphics gfx = screenGraphics;
		// Slot 3 is subtracted from slot 0 here, and slot 3 is also shown on its own line as
		// DRAW_TEXTURE_3D.
		String text = new StringBuffer().append("DRAW_ZOOMED_SPRITE = ").append(bitMasks[0]
				- bitMasks[3]).toString();
		font.drawString(gfx, text, 1, i, 20, true);
		
		i += 20;
		
		font = fonts[1];
		gfx = screenGraphics;
		text = new StringBuffer().append("DRAW_PERSPECTIVE = ").append(bitMasks[1]).toString();
		font.drawString(gfx, text, 1, i, 20, true);
		
		i += 20;
		
		font = fonts[1];
		gfx = screenGraphics;
		text = new StringBuffer().append("DRAW_PERSPECTIVE_HORIZONTAL = ").append(bitMasks[2]).toString();
		font.drawString(gfx, text, 1, i, 20, true);
		
		i += 20;
		
		font = fonts[1];
		gfx = screenGraphics;
		text = new StringBuffer().append("DRAW_TEXTURE_3D = ").append(bitMasks[3]).toString();
		font.drawString(gfx, text, 1, i, 20, true);
		
		i += 20;
		
		font = fonts[1];
		gfx = screenGraphics;
		text = new StringBuffer().append("DRAW_TRIANGLE = ").append(bitMasks[4]).toString();
		font.drawString(gfx, text, 1, i, 20, true);
		
		i += 20;
		
		font = fonts[1];
		gfx = screenGraphics;
		text = new StringBuffer().append("DRAW_ROAD = ").append(bitMasks[5]).toString();
		font.drawString(gfx, text, 1, i, 20, true);
		
		i += 20;
		
		font = fonts[1];
		gfx = screenGraphics;
		text = new StringBuffer().append("DRAW_BG = ").append(bitMasks[7]).toString();
		font.drawString(gfx, text, 1, i, 20, true);
		
		i += 20;
		
		font = fonts[1];
		gfx = screenGraphics;
		text = new StringBuffer().append("DRAW_ALL = ").append(bitMasks[8]).toString();
		font.drawString(gfx, text, 1, i, 20, true);
		
		i += 20;
		
		font = fonts[1];
		gfx = screenGraphics;
		text = new StringBuffer().append("AI = ").append(bitMasks[6]).toString();
		font.drawString(gfx, text, 1, i, 20, true);
		
		// Zeroing the slots makes each call show only the time gathered since the previous call.
		// bitMasks needs at least 20 entries.
		for (i = 0; i < 20; i++) {
			bitMasks[i] = 0L;
		}
	}

	public static void startTimer(int i) {
		if (debugMode2 != 1) {
			return;
		}
		timeStarts[i] = System.currentTimeMillis();
	}

	/**
	 * Adds the time elapsed since the matching startTimer, so both calls must use the same slot.
	 * Timing runs only while debugMode2 is 1.
	 */
	public static void stopTimer(int i) {
		if (debugMode2 != 1) {
			return;
		}
		bitMasks[i] += System.currentTimeMillis() - timeStarts[i];
	}
	private static void updateScreen(int n) {
		switch (n) {
		
		case 0:
			dotPhase = 0;
			stopMusic(0);
			if (fonts[24] == null) {
				// Each load sits between openFile and releaseBuffer. The null check means it loads
				// once, until case 3 clears fonts[24].
				openFile("/8");
				fonts[24] = loadSprite(1, 1, true, true);
				releaseBuffer();
			}
			setPendingRange(-1, -1, false);
			done = false;
			isLoaded = true;
			progress = 0;
			// cameraY values not listed, including 17, leave progressMax at its previous value.
			switch (cameraY) {
			default:
				break;
			case 0:
				progressMax = 15;
				break;
			case 1:
				progressMax = 25;
				break;
			case 2:
				progressMax = 3;
				break;
			case 3:
				progressMax = 4;
				break;
			case 4:
			case 5:
				progressMax = 5 - 2;
				break;
			case 6:
				progressMax = 1;
				break;
			case 7:
				progressMax = 2;
				break;
			case 8:
			case 9:
				progressMax = 2;
				break;
			case 10:
				progressMax = 1;
				break;
			case 11:
				progressMax = 1;
				break;
			case 12:
				progressMax = 1;
				break;
			case 13:
				progressMax = 4;
				break;
			case 14:
				progressMax = 3;
				break;
			case 15:
				progressMax = 1;
				break;
			case 16:
				progressMax = 1;
				break;
			case 18:
				progressMax = 3;
				break;
			}
			if (cameraY != 0) {
				// Levels 0 and 1 both map to message 98, and level 3 maps to 101. Levels above 5
				// fall back to a random message.
				if (cameraY == 1 && currentLevel <= 5) {
					messageId2 = 98 + currentLevel;
					if (messageId2 == 99) {
						messageId2 = 98;
					}
					if (messageId2 == 105) {
						messageId2 = 103;
					}
				} else {
					messageId2 = randomRange(8, 16);
					// Messages 12 to 14 draw a frame of sprites[29] at paint time, so it must be
					// loaded here first.
					if (messageId2 == 12 || messageId2 == 13 || messageId2 == 14) {
						if (sprites[29] == null) {
							openFile("/7");
							sprites[29] = loadSprite(29, 1, true, false);
							sprites[29].prepare();
							releaseBuffer();
						}
					}
				}
			}
			break;
		case 3:
			cameraY = 17;
			fonts[24] = null;
			break;
		case 1:
			runLoadingSteps();
			if (debugMenuOn) {
				if (isKeyPressed(11) || isKeyPressed(5)) {
					// With the debug menu on, holding key 11 or 5 runs every remaining loading
					// step within a single frame.
					while (!done) {
						runLoadingSteps();
					}
				}
			}
			if (isLoaded && done) {
				// Mode 1 waits for key 5 or 11 to be released before issuing the pending command.
				// Other modes issue it as soon as loading is done.
				if (cameraY == 1) {
					int n2;
					if ((n2 = findReleasedKey()) == 5 || n2 == 11) {
						setPendingCommand(cameraZ);
						// Clearing isLoaded and resetting cameraZ to -1 keeps the command from
						// being issued again on later frames.
						isLoaded = false;
						cameraZ = -1;
						clearKeys();
					}
				} else {
					setPendingCommand(cameraZ);
					isLoaded = false;
					cameraZ = -1;
				}
			}
			break;

		case 2:
			screenGraphics.setClip(0, 0, Screen.width, Screen.height);
			// Modes 0, 2 and 18 get a plain black screen with the loading text instead of the
			// backdrop.
			if (cameraY != 0 && cameraY != 2 && cameraY != 18) {
				// Phase 0 redraws the whole backdrop into the back buffer. Other phases only blit
				// the cached backBuffer image.
				if (dotPhase == 0) {
					Graphics offscreen = offscreenGraphics;
					Graphics offscreen2;
					// The backdrop is drawn through backBuffer3 when it exists, and through
					// bufferGraphics otherwise. The previous target is restored at 370 before the
					// blit.
					if ((offscreen2 = backBuffer3) == null) {
						screenGraphics = bufferGraphics;
					} else {
						screenGraphics = offscreen2;
					}
					screenGraphics.setClip(0, 0, Screen.width, Screen.height);
					// vertical colour gradient as background
					int height = Screen.height;
					for (int row = 0; row <= Screen.height; row++) {
						// Each channel rises from near 0 at the top to its full value at the
						// bottom: blue 192, green 108, red 6. With height 320, row 159 gives
						// 0x033660.
						int color = 192 * (row + 1) / height + (108 * (row + 1) / height << 8)
								+ (6 * (row + 1) / height << 16);
						screenGraphics.setColor(color);
						screenGraphics.drawLine(0, row, Screen.width, row);
					}
					if (sprites[51] == null) {
						openFile("/7");
						sprites[51] = loadSprite(51, 1, true, false);
						releaseBuffer();
					}
					if (currentLevel <= 5) {
						Sprite sprite = sprites[51];
						Graphics gfx = screenGraphics;
						sprite.drawFrame(gfx, 8, 20, 60, 0, 0, 0);
					}
					Chunk sprite2 = fonts[24];
					Graphics gfx2 = screenGraphics;
					int x2 = Anchors.spriteX;
					int y2 = Anchors.spriteY;
					sprite2.drawFrame(gfx2, 0, x2, y2, 0, 0, 0);
					dispatchToWidget(1, 0);
					if (currentLevel <= 5) {
						Chunk font = fonts[1];
						Graphics gfx3 = screenGraphics;
						String string = getStringAt(177);
						font.drawString(gfx3, string, 110, 18, 17, true);
					}
					String text = getStringAt(messageId2);
					currentText = text;
					String appProperty = midlet.getAppProperty("MIDlet-Version");
					// The MIDlet-Version property is passed as the first format argument.
					currentText = formatMessage(text, new String[] { appProperty });
					Chunk font2 = fonts[1];
					glyphWidths = font2.wrapText(currentText, Screen.width - 20, false);
					if (messageId2 == 12) {
						Sprite sprite3 = sprites[29];
						Graphics gfx4 = screenGraphics;
						int x3 = (Screen.width >> 1) - (sprites[29].frameWidth(10) >> 1);
						int y3 = Layout.titleY;
						sprite3.drawFrame(gfx4, 10, x3, y3, 0, 0, 0);
						Chunk font3 = fonts[1];
						Graphics gfx5 = screenGraphics;
						int n20 = Layout.titleY + (sprites[29].frameHeight(10) << 2) / 3;
						font3.drawWrapped(gfx5, currentText, glyphWidths, Layout.textX, n20, 0, 999, 17, -1);
					} else if (messageId2 == 13) {
						Sprite sprite4 = sprites[29];
						Graphics gfx6 = screenGraphics;
						int n25 = (Screen.width >> 1) - (sprites[29].frameWidth(1) >> 1);
						int n26 = Layout.titleY;
						sprite4.drawFrame(gfx6, 1, n25, n26, 0, 0, 0);
						Chunk font4 = fonts[1];
						Graphics gfx7 = screenGraphics;
						int n28 = Layout.titleY + (sprites[29].frameHeight(10) << 2) / 3;
						font4.drawWrapped(gfx7, currentText, glyphWidths, Layout.textX, n28, 0, 999, 17, -1);
					} else if (messageId2 == 14) {
						Sprite sprite5 = sprites[29];
						Graphics gfx8 = screenGraphics;
						int n33 = (Screen.width >> 1) - (sprites[29].frameWidth(6) >> 1);
						int n34 = Layout.titleY;
						sprite5.drawFrame(gfx8, 6, n33, n34, 0, 0, 0);
						Chunk font5 = fonts[1];
						Graphics gfx9 = screenGraphics;
						int n36 = Layout.titleY + (sprites[29].frameHeight(10) << 2) / 3;
						font5.drawWrapped(gfx9, currentText, glyphWidths, Layout.textX, n36, 0, 999, 17, -1);
					} else {
						Chunk font6 = fonts[1];
						Graphics gfx10 = screenGraphics;
						int n41 = (currentLevel <= 5) ? Layout.lineYShort : Layout.lineYLong;
						font6.drawWrapped(gfx10, currentText, glyphWidths, Layout.textX, n41, 0, 999, 3, -1);
					}
					if (currentLevel <= 5) {
						String s13 = getStringAt(delays[currentLevel]);
						String appProperty2 = midlet.getAppProperty("MIDlet-Version");
						s13 = formatMessage(s13, new String[] { appProperty2 });
						dispatchToWidget(1, 2);
						Chunk font7 = fonts[1];
						short[] wrapText2 = font7.wrapText(s13, 110, false);
						Chunk font8 = fonts[1];
						Graphics gfx11 = screenGraphics;
						font8.drawWrapped(gfx11, s13, wrapText2, 115, 40, 0, 999, 3, -1);
					}
					if (offscreen == null) {
						screenGraphics = bufferGraphics;
					} else {
						screenGraphics = offscreen;
					}
					screenGraphics.setClip(0, 0, Screen.width, Screen.height);
					Image image = backBuffer;
					drawImageSafe(screenGraphics, image, 0, 0, 20);
				} else {
					Image image3 = backBuffer;
					drawImageSafe(screenGraphics, image3, 0, 0, 20);
				}
				// Integer percent, e.g. progress 5 of progressMax 15 gives 33. Division by zero
				// throws here, so progressMax must be non-zero before painting.
				int percent = progress * 100 / progressMax;
				String s18 = "" + percent;
				dispatchToWidget(2, 0);
				// The percentage shows until loading is done. In mode 1 it then gives way to
				// string 42, which is visible on 4 of every 10 frames (counter values 6 to 9).
				if (!done || cameraY != 1) {
					Chunk font9 = fonts[2];
					Graphics gfx14 = screenGraphics;
					String str14 = s18 + "  %";
					font9.drawString(gfx14, str14, Anchors.textX, Anchors.textY, 17, true);
					break;
				}
				if (frameCounter % 10 > 5) {
					Chunk font10 = fonts[2];
					Graphics gfx15 = screenGraphics;
					String str17 = getStringAt(42);
					font10.drawString(gfx15, str17, Anchors.textCenterX, Anchors.textY, 17, true);
				}
				break;
			} else {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, Screen.width, Screen.height);
				String s21 = getStringAt(40);
				// Appends 1 to 3 dots, cycling with dotPhase.
				for (int dot = 0; dot <= dotPhase % 3; dot++) {
					s21 = s21 + ".";
				}
				Chunk font11 = fonts[2];
				Graphics gfx16 = screenGraphics;
				int left7 = Screen.width / 2;
				font11.drawString(gfx16, s21, left7, Anchors.textY, 17, true);

				break;
			}
		}
	}

}
