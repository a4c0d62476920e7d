import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Layout, Screen, Anchors, Runnable {

    public static int currentState;
    private static boolean isBusy;
    private static boolean isActive;
    public static int frameCounter;
    public static int cameraY;
    public static int cameraZ;
    private static boolean isLoaded;
    private static boolean done;
    private static String statusText;
    private static boolean dirty2;
    private static int[]  colorTable3;
    private static int[]  itemIds;
    private static boolean confirmed;
    private static int[]  menuIdsB;
    private static int[]  menuIdsC;
    private static int[]  defaultLevels;
    private static String statusText2;
    public  static int[]  colorTable;
    private static int[]  buttonStates;
    public static boolean debugMode;
    static short[] commandCounts;
    static short[][][] commandTable;
    static GameObject[] actors;
    static int actorCount;
    private static byte[] dataBytes;
    private static int[] slotValues;
    private static int[] slotLimits;
    private static int[] slotOffsets;
    static GameObject player;
    static GameObject[] commandQueue;
    static int queueSize;
    private static int[][] cellTable;
    private static int[][] gridB;
    static boolean hardMode;
    static boolean nightMode;
    private static int horizonY;
    static int cameraX;
    static int cameraDepth;
    static int cameraZ2;
    static int cameraAngle;
    static int focalLength;
    static int centerY;
    static int centerX;
    private static int drawDistance;
    private static Image[] images;
    static final int[] charWidths;
    private static short[] timerStarts;
    private static short[] timerTotals;
    static boolean paused;
    private static int jumpIdx;
    static int fadeAmount;
    private static int fadeMax;
    static boolean fadeFromTop;
    private static int hoverIndex;
    private static boolean hudActive;
    private static int hudPos;
    private static int hudLimit;
    private static int overlayX;
    private static int overlayY;
    private static int animIndex;
    static int[] scores;
    public static boolean fullscreen;
    private static boolean showEffects;
    private static int[][] gridCells;
    private static int[] gridSize;
    private static int clearColor;
    private static boolean showDots;
    private static int[][] dotPositions;
    public static boolean soundEnabled;
    private static Chunk[] fonts;
    private static Sprite[] sprites;
    private static Sprite[] bankCache;
    static int currentLevel;
    private static boolean isSkipping;
    static int dotPhase;
    private static int[][] groundColors;
    private static int[] levelIndexes;
    private static int[] levelSlots;
    private static int[] skyColors;
    private static int[][] gradientColors;
    private static int[][] gradientPositions;
    public static Graphics screenGraphics = null;

	private void renderFrame() {
		final int vw = Screen.screenWidth;
		final int vh = Screen.screenHeight;
		clipTo(screenGraphics, 0, 0, vw, vh);
		final Graphics obj = screenGraphics;
		startTimer(7);
		// levelSlots holds two entries per level: index 2 * level is the backdrop bank (-1 for
		// none), and 2 * level + 1 is the sun or moon bank (drawn only when positive).
		int n = levelSlots[currentLevel << 1];
		int n2 = levelSlots[(currentLevel << 1) + 1];
		if (hardMode && n2 > 0) {
			n2 = 3;
		}
		// The scene is drawn only when the bank cache exists and the backdrop is either absent or
		// loaded; otherwise only the skip screen below can appear.
		if (bankCache != null && (n == -1 || bankCache[n] != null)) {
			int n3 = 0;
			int height = 0;
			if (n >= 0) {
				// Both values are the backdrop's height; they stay 0 when the level has no
				// backdrop.
				height = (n3 = bankCache[n].getHeight(0));
			}
			int n5 = Screen.screenHeight;
			if (currentLevel == 2) {
				n5 += n3;
			}
			// The horizon is the lowest of the screen height (plus the backdrop height on level 2)
			// and the projected y of each flat ground object that qualifies. With no such object
			// it stays at the bottom.
			for (int n6 = queueSize - 1; n6 >= 0; --n6) {
				GameObject obj2;
				if ((obj2 = commandQueue[n6]) != null && obj2.active && obj2.type == 0 && obj2.param < 0 && (obj2.flags & 0x1) == 0x0 && obj2.offsets[2] == 0) {
					n5 = ((projectSprite(obj2, n3) < n5) ? projectSprite(obj2, n3) : n5);
				}
			}
			horizonY = n5;
			if (1 == currentLevel && !GameObject.mainPlayer.isHalted()) {
				n = 18;
			}
			final int n7 = horizonY;
			if (n >= 0) {
				// This local shadows the field; on level 2 in hard mode the gradient tables of
				// level 3 are used, while this.currentLevel still names the real level.
				int currentLevel = this.currentLevel;
				if (this.currentLevel == 0 || this.currentLevel == 1 || this.currentLevel == 2 || this.currentLevel == 3 || this.currentLevel == 4 || this.currentLevel == 5 || this.currentLevel == 6 || this.currentLevel == 7 || this.currentLevel == 8) {
					if (hardMode && this.currentLevel == 2) {
						currentLevel = 3;
					}
					// sky gradient, drawn upwards from the horizon
					for (int i = 0; i < gradientColors[currentLevel].length - 1; ++i) {
						// Gradient stops are percentages of the backdrop height; with stops 0, 50,
						// 100 and height 80 the bands cover rows 0-40 and 40-80. A band of zero
						// height runs no rows, so n9 is never a zero divisor.
						final int n8 = gradientPositions[currentLevel][i] * height / 100;
						final int n9 = gradientPositions[currentLevel][i + 1] * height / 100 - n8;
						for (int n10 = n8; n10 < gradientPositions[currentLevel][i + 1] * height / 100; ++n10) {
							// Blend weight in 8-bit fixed point: row 10 of a 40-row band gives (10
							// << 8) / 40 = 64, a quarter of the way.
							final int step = (int)(((long)(n10 - n8) << 8) / n9);
							final int weight = (step > 0) ? ((step < 256) ? step : 256) : 0;
							// Each channel (blue, green, red, alpha) is blended on its own and
							// shifted back by 8, so no channel carries into the next. For example,
							// blending blue from 0 to 255 at weight 128 gives 127.
							obj.setColor((gradientColors[currentLevel][i] & 0xFF) + (weight * ((gradientColors[currentLevel][i + 1] & 0xFF) - (gradientColors[currentLevel][i] & 0xFF)) >> 8) + ((gradientColors[currentLevel][i] >> 8 & 0xFF) + (weight * ((gradientColors[currentLevel][i + 1] >> 8 & 0xFF) - (gradientColors[currentLevel][i] >> 8 & 0xFF)) >> 8) << 8) + ((gradientColors[currentLevel][i] >> 16 & 0xFF) + (weight * ((gradientColors[currentLevel][i + 1] >> 16 & 0xFF) - (gradientColors[currentLevel][i] >> 16 & 0xFF)) >> 8) << 16) + ((gradientColors[currentLevel][i] >>> 24) + (weight * ((gradientColors[currentLevel][i + 1] >>> 24) - (gradientColors[currentLevel][i] >>> 24)) >> 8) << 24));
							// Rows are counted upward from the horizon, so row 0 sits just above
							// it.
							obj.fillRect(0, n7 - 1 - n10, Screen.screenWidth, 1);
						}
					}
					// Everything above the backdrop's top takes the last gradient colour; for
					// player 79 on hard level 2 the colour comes from level 2's own table.
					obj.setColor((hardMode && this.currentLevel == 2 && GameObject.mainPlayer.id == 79) ? gradientColors[this.currentLevel][gradientColors[this.currentLevel].length - 1] : gradientColors[currentLevel][gradientColors[currentLevel].length - 1]);
					obj.fillRect(0, 0, Screen.screenWidth, n7 - height);
					// For player 79, n11 rows above the backdrop blend between the two tables'
					// last colours; the count shrinks as depthLevel grows, and nothing is drawn
					// when it is not positive.
					final int n11 = n7 - height - (Screen.screenHeight - GameObject.mainPlayer.depthLevel * 10);
					if (GameObject.mainPlayer.id == 79 && n7 - height > 0 && n11 > 0) {
						for (int j = 0; j < n11; ++j) {
							final int step = (int)(((long)j << 8) / n11);
							final int weight = (step > 0) ? ((step < 256) ? step : 256) : 0;
							obj.setColor((gradientColors[currentLevel][gradientColors[currentLevel].length - 1] & 0xFF) + (weight * ((gradientColors[this.currentLevel][gradientColors[this.currentLevel].length - 1] & 0xFF) - (gradientColors[currentLevel][gradientColors[currentLevel].length - 1] & 0xFF)) >> 8) + ((gradientColors[currentLevel][gradientColors[currentLevel].length - 1] >> 8 & 0xFF) + (weight * ((gradientColors[this.currentLevel][gradientColors[this.currentLevel].length - 1] >> 8 & 0xFF) - (gradientColors[currentLevel][gradientColors[currentLevel].length - 1] >> 8 & 0xFF)) >> 8) << 8) + ((gradientColors[currentLevel][gradientColors[currentLevel].length - 1] >> 16 & 0xFF) + (weight * ((gradientColors[this.currentLevel][gradientColors[this.currentLevel].length - 1] >> 16 & 0xFF) - (gradientColors[currentLevel][gradientColors[currentLevel].length - 1] >> 16 & 0xFF)) >> 8) << 16) + ((gradientColors[currentLevel][gradientColors[currentLevel].length - 1] >>> 24) + (weight * ((gradientColors[this.currentLevel][gradientColors[this.currentLevel].length - 1] >>> 24) - (gradientColors[currentLevel][gradientColors[currentLevel].length - 1] >>> 24)) >> 8) << 24));
							obj.fillRect(0, n7 - height - 1 - j, Screen.screenWidth, 1);
						}
					}
				}
				if (!GameObject.mainPlayer.isHalted()) {
					if (n != 18) {
						obj.setColor(0);
						obj.fillRect(0, 0, Screen.screenWidth, horizonY);
					}
					else {
						obj.setColor(skyColors[levelIndexes[this.currentLevel]]);
						obj.fillRect(0, 0, Screen.screenWidth, horizonY);
						bankCache[n].drawFrame(obj, 0, vw >> 1, n7, 0, 0, 0);
					}
				}
				else {
					bankCache[n].drawFrame(obj, 0, vw >> 1, n7, 0, 0, 0);
					obj.setColor(skyColors[levelIndexes[this.currentLevel]]);
					obj.fillRect(0, n7, Screen.screenWidth, horizonY - n7);
				}
			}
			else {
				obj.setColor(skyColors[levelIndexes[currentLevel]]);
				obj.fillRect(0, 0, Screen.screenWidth, horizonY);
			}
			// sun or moon, shifted with the camera
			if (n2 > 0) {
				// -cameraX is rounded to whole units (a fraction above 128 of 256 rounds up,
				// exactly 128 rounds down), then scaled by focalLength / 20000 around centerX. For
				// example, cameraX = -640 gives 2.
				int n12 = (((-cameraX & 0xFF) > 128) ? ((-cameraX >> 8) + 1) : (-cameraX >> 8)) * focalLength / 20000 + centerX;
				final int n13 = bankCache[n2].getWidth(0) / 2;
				if (n12 + n13 < Screen.screenWidth) {
					n12 = Screen.screenWidth - n13;
				}
				if (n12 - n13 > 0) {
					n12 = n13;
				}
				bankCache[n2].drawFrame(obj, 0, n12, horizonY, 0, 0, 0);
			}
			final int n16 = horizonY;
			final int n17 = Screen.screenHeight;
			// Each level has a day colour at index 0 and a night colour at index 1, filling from
			// the horizon to the bottom.
			obj.setColor(nightMode ? groundColors[currentLevel][1] : groundColors[currentLevel][0]);
			obj.fillRect(0, n16, Screen.screenWidth, n17 - n16);
			if (cellTable[currentLevel] != null && Screen.screenHeight - horizonY > 0) {
				for (int k = 0; k < cellTable[currentLevel].length - 1; ++k) {
					// Ground stops are percentages of the height below the horizon. Colours change
					// every 3 rows, and an empty band runs no rows, so it never divides by zero.
					final int n18 = horizonY + gridB[currentLevel][k] * (Screen.screenHeight - horizonY) / 100;
					final int n19 = horizonY + gridB[currentLevel][k + 1] * (Screen.screenHeight - horizonY) / 100;
					for (int n20 = n18; n20 < n19; n20 += 3) {
						final int n21 = (n20 - n18 << 8) / (n19 - n18);
						obj.setColor((cellTable[currentLevel][k] & 0xFF) + (((n21 > 0) ? ((n21 < 256) ? n21 : 256) : 0) * ((cellTable[currentLevel][k + 1] & 0xFF) - (cellTable[currentLevel][k] & 0xFF)) >> 8) + ((cellTable[currentLevel][k] >> 8 & 0xFF) + (((n21 > 0) ? ((n21 < 256) ? n21 : 256) : 0) * ((cellTable[currentLevel][k + 1] >> 8 & 0xFF) - (cellTable[currentLevel][k] >> 8 & 0xFF)) >> 8) << 8) + ((cellTable[currentLevel][k] >> 16 & 0xFF) + (((n21 > 0) ? ((n21 < 256) ? n21 : 256) : 0) * ((cellTable[currentLevel][k + 1] >> 16 & 0xFF) - (cellTable[currentLevel][k] >> 16 & 0xFF)) >> 8) << 16) + ((cellTable[currentLevel][k] >>> 24) + (((n21 > 0) ? ((n21 < 256) ? n21 : 256) : 0) * ((cellTable[currentLevel][k + 1] >>> 24) - (cellTable[currentLevel][k] >>> 24)) >> 8) << 24));
						obj.fillRect(0, n20, Screen.screenWidth, 3);
					}
				}
			}
			stopTimer(7);
			// The queue is walked from its end, so higher indices are painted first and lower
			// indices cover them.
			for (int l = queueSize - 1; l >= 0; --l) {
				GameObject obj3;
				if ((obj3 = commandQueue[l]) != null && obj3.active) {
					switch (obj3.type) {
					case 0: {
						startTimer(5);
						// Ground objects are clipped to below the horizon; the full clip is
						// restored after the type-0 branch.
						obj.setClip(0, horizonY, Screen.screenWidth, Screen.screenHeight);
						if (obj3.param >= 0) {
							obj3.draw(obj, obj3.param, 0);
						}
						else if ((obj3.flags & 0x8) != 0x0) {
							// flat grey quad projected onto the screen
							if (obj3.bounds[4] - cameraDepth >= 256 && obj3.bounds[1] - cameraDepth <= drawDistance << 8 && (obj3.bounds[3] - cameraX >= -768000 && obj3.bounds[0] - cameraX <= 768000)) {
								// posY is shifted only for this calculation and restored a few
								// lines below; the two adjustments must stay paired, or the object
								// drifts by halfHeight every frame.
								obj3.posY -= obj3.halfHeight;
								final int n22 = obj3.posX - obj3.halfWidth - cameraX >> 8;
								final int n23 = obj3.posX + obj3.halfWidth - cameraX >> 8;
								final int n24 = obj3.posY + obj3.halfHeight - cameraDepth >> 8;
								int n25 = obj3.posY - obj3.halfHeight - cameraDepth >> 8;
								final int n26 = -obj3.posZ + cameraZ2 >> 8;
								obj3.posY += obj3.halfHeight;
								if (n24 > 0) {
									if (n25 <= 0) {
										// The near depth is clamped to 1 so the projections below
										// never divide by zero or flip sign; a far depth of zero
										// or less skips the object entirely.
										n25 = 1;
									}
									// Perspective projection: screen x = world x * focalLength /
									// depth + centerX. The far depth gives the top edge, and the
									// near depth gives the bottom edge.
									final int n27 = n22 * focalLength / n24 + centerX;
									final int n28 = n23 * focalLength / n24 + centerX;
									final int n29 = n22 * focalLength / n25 + centerX;
									final int n30 = n23 * focalLength / n25 + centerX;
									final int top = n26 * focalLength / n24 + centerY;
									final int bottom = n26 * focalLength / n25 + centerY;
									if (top != bottom && top <= Screen.screenHeight) {
										for (int row = 0; row < ((bottom < Screen.screenHeight) ? bottom : Screen.screenHeight) - top; ++row) {
											obj.setColor(-9342048);
											// Each row's end points move linearly from the far
											// edge to the near edge; the divisor is nonzero
											// because top != bottom was checked above.
											drawLine(n27 - row * (n27 - n29) / (bottom - top), top + row, n28 + row * (n30 - n28) / (bottom - top), top + row);
										}
									}
								}
							}
						}
						else if ((obj3.flags & 0x10) != 0x0) {
							// dark quad shaded in three bands
							final int n31 = 2236962;
							final int n32 = 1118481;
							final int n33 = 4473924;
							final int n34 = 526344;
							if (obj3.bounds[4] - cameraDepth >= 256 && obj3.bounds[1] - cameraDepth <= drawDistance << 8 && (obj3.bounds[3] - cameraX >= -768000 && obj3.bounds[0] - cameraX <= 768000)) {
								obj3.posY -= obj3.halfHeight;
								final int n35 = obj3.posX - obj3.halfWidth - cameraX >> 8;
								final int n36 = obj3.posX + obj3.halfWidth - cameraX >> 8;
								final int n37 = obj3.posY + obj3.halfHeight - cameraDepth >> 8;
								int n38 = obj3.posY - obj3.halfHeight - cameraDepth >> 8;
								final int n39 = -obj3.posZ + cameraZ2 >> 8;
								obj3.posY += obj3.halfHeight;
								if (n37 > 0) {
									if (n38 <= 0) {
										n38 = 1;
									}
									final int n40 = n35 * focalLength / n37 + centerX;
									final int n41 = n36 * focalLength / n37 + centerX;
									final int n42 = n35 * focalLength / n38 + centerX;
									final int n43 = n36 * focalLength / n38 + centerX;
									final int top = n39 * focalLength / n37 + centerY;
									final int bottom = n39 * focalLength / n38 + centerY;
									// Screen y at the average of the two depths, 2 * z * f / (near
									// + far), used as a band boundary for the shading.
									final int middle = (n39 * focalLength << 1) / (n37 + n38) + centerY;
									if (top != bottom && top <= Screen.screenHeight) {
										final int[] array = { top, middle / 5, middle, bottom };
										final int n44 = (top < Screen.screenHeight) ? top : Screen.screenHeight;
										final int n3b = (bottom < Screen.screenHeight) ? bottom : Screen.screenHeight;
										for (int n45 = n44; n45 < n3b; ++n45) {
											int n46;
											int n47;
											int n48;
											if (n45 < array[1]) {
												n46 = n34;
												n47 = n33;
												n48 = 0;
											}
											else if (n45 < array[2]) {
												n46 = n33;
												n47 = n32;
												n48 = 1;
											}
											else {
												n46 = n32;
												n47 = n31;
												n48 = 2;
											}
											final int n49 = n46 >> 16 & 0xFF;
											final int n50 = n46 >> 8 & 0xFF;
											final int n51 = n46 & 0xFF;
											final int n52 = n47 >> 16 & 0xFF;
											final int n53 = n47 >> 8 & 0xFF;
											final int n54 = n47 & 0xFF;
											final int n55 = n52 - n49;
											final int n56 = n53 - n50;
											final int n57 = n54 - n51;
											final int n58 = array[n48 + 1] - array[n48];
											final int n59 = n45 - array[n48];
											// Same band blend, but with three RGB channels and no
											// alpha, using the position within the current band.
											obj.setColor((n49 + n55 * n59 / n58 << 16) + (n50 + n56 * n59 / n58 << 8) + (n51 + n57 * n59 / n58));
											drawLine(n40 - (n45 - n44) * (n40 - n42) / (bottom - top), n45, n41 + (n45 - n44) * (n43 - n41) / (bottom - top), n45);
										}
									}
								}
							}
						}
						else if ((obj3.flags & 0x20) != 0x0) {
							drawActor(obj3, 0);
						}
						else if ((obj3.flags & 0x1) == 0x0) {
							if ((obj3.flags & 0x4) == 0x0 && (obj3.bounds[4] - cameraDepth >= 256 && obj3.bounds[1] - cameraDepth <= drawDistance << 8 && obj3.bounds[3] - cameraX >= -768000 && obj3.bounds[0] - cameraX <= 768000)) {
								// Offsets are whole units, moved into 8-bit fixed point to match
								// the positions.
								final int n60 = obj3.offsets[0] << 8;
								final int n61 = obj3.offsets[1] << 8;
								final int n62 = obj3.offsets[2] << 8;
								obj3.posY -= obj3.halfHeight;
								final int n63 = obj3.posX - obj3.halfWidth + n60;
								final int n64 = obj3.posX + obj3.halfWidth + n60;
								final int n65 = obj3.posX - obj3.halfWidth;
								final int n66 = obj3.posX + obj3.halfWidth;
								final int n67 = obj3.posY + obj3.halfHeight;
								final int n68 = obj3.posY - obj3.halfHeight;
								final int n69 = obj3.posZ + n62;
								final int posZ = obj3.posZ;
								obj3.posY += obj3.halfHeight;
								final boolean b = (obj3.flags & 0x2) != 0x0;
								// A positive offsets[1] draws two copies shifted apart; a negative
								// one draws two segments that share the offset edges.
								if (n61 == 0) {
									drawRoadSegment(obj, n63, n64, n65, n66, n67, n68, n69, posZ, b, (obj3.flags & 0x40) == 0x0);
								}
								else if (n61 > 0) {
									drawRoadSegment(obj, n63 - n61, n64 - n61, n65, n66, n67, n68, n69, posZ, b, (obj3.flags & 0x40) == 0x0);
									drawRoadSegment(obj, n63 + n61, n64 + n61, n65, n66, n67, n68, n69, posZ, b, (obj3.flags & 0x40) == 0x0);
								}
								else {
									drawRoadSegment(obj, n63 - n61, n64 + n61, n65, n66 + n61 * 2, n67, n68, n69, posZ, b, (obj3.flags & 0x40) == 0x0);
									drawRoadSegment(obj, n63 - n61, n64 + n61, n65 - n61 * 2, n66, n67, n68, n69, posZ, b, (obj3.flags & 0x40) == 0x0);
								}
							}
							// This runs even when flag 0x4 suppressed the drawing above. The
							// player is moved 80 units (20480 / 256) left and back, then right and
							// back, with step() after each move, so posX ends where it started. On
							// levels whose charWidths entry is 15, each side is tried only if
							// canStandAt allows it.
							if (GameObject.isTouching(obj3) && GameObject.mainPlayer.canMove(obj3)) {
								if (charWidths[currentLevel] != 15 || GameObject.canStandAt(GameObject.mainPlayer.posX - 20480, GameObject.mainPlayer.posY, obj3.bounds)) {
									GameObject.mainPlayer.posX -= 20480;
									GameObject.mainPlayer.step();
									GameObject.mainPlayer.posX -= -20480;
									GameObject.mainPlayer.step();
								}
								if (charWidths[currentLevel] != 15 || GameObject.canStandAt(GameObject.mainPlayer.posX + 20480, GameObject.mainPlayer.posY, obj3.bounds)) {
									GameObject.mainPlayer.posX += 20480;
									GameObject.mainPlayer.step();
									GameObject.mainPlayer.posX -= 20480;
									GameObject.mainPlayer.step();
								}
							}
						}
						else if ((obj3.flags & 0x2) != 0x0) {
							// textured quad drawn one row at a time
							if (obj3.bounds[4] - cameraDepth >= 256 && obj3.bounds[1] - cameraDepth <= drawDistance << 8 && (obj3.bounds[3] - cameraX >= -768000 && obj3.bounds[0] - cameraX <= 768000)) {
								obj3.posY -= obj3.halfHeight;
								final int n74 = obj3.posX - obj3.halfWidth - cameraX >> 8;
								final int n75 = obj3.posX + obj3.halfWidth - cameraX >> 8;
								final int n76 = obj3.posY + obj3.halfHeight - cameraDepth >> 8;
								int n77 = obj3.posY - obj3.halfHeight - cameraDepth >> 8;
								final int n78 = -obj3.posZ + cameraZ2 >> 8;
								obj3.posY += obj3.halfHeight;
								if (n76 > 0) {
									if (n77 <= 0) {
										n77 = 1;
									}
									final int n79 = n74 * focalLength / n76 + centerX;
									final int n80 = n75 * focalLength / n76 + centerX;
									final int n81 = n74 * focalLength / n77 + centerX;
									final int n82 = n75 * focalLength / n77 + centerX;
									final int top = n78 * focalLength / n76 + centerY;
									int bottom = n78 * focalLength / n77 + centerY;
									if (top != bottom && top <= Screen.screenHeight) {
										// Per-row x slope of each edge in 8-bit fixed point,
										// divided by the absolute height; the row direction is
										// handled separately by the sign in n89.
										final int n83 = (n81 - n79 << 8) / ((bottom - top < 0) ? (-(bottom - top)) : (bottom - top));
										final int n84 = (n82 - n80 << 8) / ((bottom - top < 0) ? (-(bottom - top)) : (bottom - top));
										// Only bottom is clamped: to [jumpIdx, screenHeight -
										// jumpIdx] when jumpIdx is positive, otherwise to the
										// screen. The row loop then stops there.
										if (jumpIdx > 0) {
											if (bottom < jumpIdx) {
												bottom = jumpIdx;
											}
											if (bottom > Screen.screenHeight - jumpIdx) {
												bottom = Screen.screenHeight - jumpIdx;
											}
										}
										else {
											if (bottom < 0) {
												bottom = 0;
											}
											if (bottom > Screen.screenHeight) {
												bottom = Screen.screenHeight;
											}
										}
										int n86 = n79 << 8;
										int n87 = n80 << 8;
										int n88 = top;
										int n89 = 1;
										if (bottom < top) {
											n89 = -1;
										}
										// Rows are drawn only when the far edge projects to at
										// least one pixel of width.
										if (n87 - n86 >> 8 >= 1) {
											for (; n88 != bottom; n88 += n89) {
												if (n87 >> 8 > 0 && n86 >> 8 < Screen.screenWidth) {
													drawImageRegion(obj, null, 0, 0, ((Image) null).getWidth(), 1, 0, n86 >> 8, n88, 20);
												}
												n86 += n83;
												n87 += n84;
											}
										}
									}
								}
							}
						}
						else {
							drawActor(obj3, 1);
						}
						obj.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
						stopTimer(5);
						break;
					}
					case 1: {
						final int param = obj3.param;
						int n90;
						// Flag 0x10 selects draw variant 1; otherwise variant 0 is used.
						if ((obj3.flags & 0x10) != 0x0) {
							n90 = 1;
						}
						else {
							n90 = 0;
						}
						obj3.draw(obj, param, n90);
						break;
					}
					case 8: {
						obj3.drawOutline(obj);
						break;
					}
					case 7: {
						obj3.drawShadow(obj);
						break;
					}
					case 9: {
						obj3.drawGlow(obj);
						break;
					}
					case 10: {
						obj3.drawGrid(obj);
						break;
					}
					case 11: {
						obj3.drawBase(obj);
						break;
					}
					case 12: {
						obj3.drawEdge(obj);
						break;
					}
					case 13: {
						obj3.update();
						break;
					}
					case 151: {
						obj3.drawOrb(obj);
						break;
					}
					case 116: {
						obj3.drawSign(obj);
						break;
					}
					case 117: {
						obj3.drawFlag(obj);
						break;
					}
					case 118: {
						obj3.drawCoin(obj);
						break;
					}
					case 119: {
						obj3.drawStar(obj);
						break;
					}
					case 122:
					case 123:
					case 125:
					case 126:
					case 129:
					case 110:
					case 106:
					case 107: {
						obj3.drawMarker(obj);
						break;
					}
					case 124: {
						obj3.drawCone(obj);
						break;
					}
					case 127: {
						obj3.drawRope(obj);
						break;
					}
					case 128: {
						obj3.drawChain(obj);
						break;
					}
					case 14: {
						obj3.drawPanel(obj);
						break;
					}
					case 111: {
						obj3.drawCrate(obj);
						break;
					}
					case 108: {
						obj3.drawArrow(obj);
						break;
					}
					case 161: {
						obj3.drawSpike(obj);
						break;
					}
					case 112: {
						obj3.drawTile(obj);
						break;
					}
					case 70: {
						GameObject.drawBackdrop(obj);
						break;
					}
					case 113: {
						obj3.drawWave(obj);
						break;
					}
					case 62: {
						obj3.reset();
						break;
					}
					case 61: {
						obj3.expire();
						break;
					}
					case 20:
					case 25: {
						obj3.drawBeam(obj);
						break;
					}
					case 60: {
						obj3.drawSpark(obj);
						break;
					}
					case 67: {
						obj3.drawTrail(obj);
						break;
					}
					case 68: {
						obj3.drawFlash(obj);
						break;
					}
					case 69: {
						obj3.drawSmoke(obj);
						break;
					}
					case 24: {
						obj3.drawRing(obj);
						break;
					}
					case 109: {
						obj3.tick();
						break;
					}
					case 105: {
						obj3.drawLabel(obj);
						break;
					}
					case 104: {
						obj3.drawIcon(obj);
						break;
					}
					case 152:
					case 154:
					case 160: {
						obj3.drawVeil(obj);
						break;
					}
					case 102: {
						obj3.drawBar(obj);
						break;
					}
					}
				}
			}
			// The player is drawn after the queue so it stays on top; this is skipped while paused
			// or when kills is 0.
			if (!paused && GameObject.mainPlayer.kills > 0) {
				player.drawPlayer(obj);
			}
			// radial lines around a centre point
			if (showEffects) {
				obj.setColor(clearColor);
				for (int n91 = 0; n91 < gridCells.length; ++n91) {
					// sineOf(64 - a) serves as the cosine partner of sineOf(a); the results are
					// 8-bit fixed point, so lines run from radius 120 out to 120 plus the cell's
					// length.
					final int n92 = sineOf(64 - gridCells[n91][0]);
					final int n93 = sineOf(gridCells[n91][0]);
					drawLine(gridSize[0] + (n93 * 120 >> 8), gridSize[1] - (n92 * 120 >> 8), gridSize[0] + ((120 + gridCells[n91][1]) * n93 >> 8), gridSize[1] - ((120 + gridCells[n91][1]) * n92 >> 8));
				}
			}
			if (showDots) {
				obj.setColor(16756539);
				for (int n94 = 0; n94 < dotPositions.length; ++n94) {
					fillArea(obj, dotPositions[n94][0], dotPositions[n94][1], 2, 2);
				}
			}
			if (hudActive) {
				switch (hoverIndex) {
				case 7: {
					GameObject.spriteSheets[15].drawFrame(0, dotPhase % 6, 256, 256, overlayX + (hudLimit << 1) / 4, overlayY, 0, 0);
					sprites[66].drawFrame(obj, 1, overlayX, overlayY + 10, 0, 0, 0);
					// The bar's clip width is the fraction hudPos / hudLimit of 120 pixels, for
					// example 30 / 120 giving 30. The clip stays on the Graphics until it is reset
					// below.
					obj.setClip(overlayX + 2, overlayY + 12, (int)(hudPos / (float)hudLimit * 120.0f), 7);
					sprites[66].drawFrame(obj, 0, overlayX + 2, overlayY + 12, 0, 0, 0);
					final int vw2 = Screen.screenWidth;
					final int vh2 = Screen.screenHeight;
					clipTo(screenGraphics, 0, 0, vw2, vh2);
					break;
				}
				case 5: {
					GameObject.spriteSheets[15].drawFrame(0, dotPhase % 6, 256, 256, overlayX + (hudLimit << 1) / 4, overlayY, 0, 0);
					sprites[66].drawFrame(obj, 1, overlayX, overlayY + 10, 0, 0, 0);
					obj.setClip(overlayX + 2, overlayY + 12, (int)(hudPos / (float)hudLimit * 120.0f), 7);
					sprites[66].drawFrame(obj, 0, overlayX + 2, overlayY + 12, 0, 0, 0);
					final int vw3 = Screen.screenWidth;
					final int vh3 = Screen.screenHeight;
					clipTo(screenGraphics, 0, 0, vw3, vh3);
					break;
				}
				case 8: {
					GameObject.spriteSheets[15].drawFrame(0, dotPhase % 6, 256, 256, overlayX + (hudLimit << 1) / 4, overlayY, 0, 0);
					sprites[66].drawFrame(obj, 1, overlayX, overlayY + 10, 0, 0, 0);
					obj.setClip(overlayX + 2, overlayY + 12, (int)(hudPos / (float)hudLimit * 120.0f), 7);
					sprites[66].drawFrame(obj, 0, overlayX + 2, overlayY + 12, 0, 0, 0);
					final int vw4 = Screen.screenWidth;
					final int vh4 = Screen.screenHeight;
					clipTo(screenGraphics, 0, 0, vw4, vh4);
					break;
				}
				case 1: {
					final int frameCount = GameObject.spriteSheets[15].getFrameCount(animIndex);
					// The frame index wraps by that animation's own frame count rather than a
					// fixed 6.
					GameObject.spriteSheets[15].drawFrame(animIndex, dotPhase % frameCount, 256, 256, overlayX + (hudLimit << 1) / 4, overlayY, 0, 0);
					break;
				}
				}
			}
			paintOverlay(obj);
			if (fadeAmount > 0) {
				obj.setColor(0);
				if (fadeFromTop) {
					// Each bar is (fadeAmount + 1) * H / fadeMax / 2 tall, growing with
					// fadeAmount; with H = 320, fadeMax = 10 and fadeAmount = 4, each bar is 80
					// pixels.
					obj.fillRect(0, 0, Screen.screenWidth, (fadeAmount + 1) * Screen.screenHeight / fadeMax / 2);
					obj.fillRect(0, Screen.screenHeight - (fadeAmount + 1) * Screen.screenHeight / fadeMax / 2, Screen.screenWidth, Screen.screenHeight);
				}
				else {
					// Here the bars shrink as fadeAmount grows; the same numbers give a 96-pixel
					// top bar, and a bottom bar starting at row 224.
					obj.fillRect(0, 0, Screen.screenWidth, (Screen.screenHeight - fadeAmount * Screen.screenHeight / fadeMax) / 2);
					obj.fillRect(0, Screen.screenHeight / 2 + fadeAmount * Screen.screenHeight / fadeMax / 2, Screen.screenWidth, Screen.screenHeight);
				}
			}
		}
		// The skip screen covers everything, whether or not the scene was drawn; anchor 17 is
		// HCENTER | TOP.
		if (isSkipping) {
			screenGraphics.setColor(0);
			final int vw5 = Screen.screenWidth;
			final int vh5 = Screen.screenHeight;
			fillArea(screenGraphics, 0, 0, vw5, vh5);
			fonts[2].drawText(screenGraphics, String.valueOf(getStringAt(40)) + ".", ((Displayable)this).getWidth() >> 1, Anchors.anchorY, 17, true);
		}
	}
}
