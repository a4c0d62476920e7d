import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Layout, Screen, Anchors, Runnable {
	private static Image cachedImage;
	private static byte[] resourceData;
	private static boolean active;
	private static int[] itemOffsets;
	private static String statusText2;
	public static boolean debugMode;
	static short[] shortTable;
	static short[][][] tableData;
	static GameObject[] actors;
	static int actorCount;
	private static GameObject[] bitmapsB;
	private static int poolCount;
	private static short[] flags2;
	static GameObject[] commandQueue;
	static int cameraX;
	static int cameraX2;
	static int cameraY3;
	static int cameraZ2;
	private static int offsetX2;
	private static int offsetY;
	private static int offsetZ;
	static int kills;
	private static int baseX;
	private static int baseY;
	private static int baseZ;
	private static int rotation;
	static int accumX;
	static int tilt;
	private static int accumZ;
	private static int accumY;
	static int lastX;
	static int lastY;
	static int lastZ;
	static int focalLength;
	static int centerY;
	static int centerX;
	static int cameraMode;
	private static int anchorIndex;
	private static GameObject currentLayer;
	static int lerpFrames;
	private static int cooldownTicks;
	static int priority;
	private static int shakeAmount;
	private static int farLimit;
	private static Image[] framesA;
	private static Image[] images;
	private static Image[] sideImages;
	static final int[] charWidths;
	private static short[] frameIndex;
	private static int clipMargin;
	private static String[] textLines;
	private static int drawCount;
	private static int[] lineBuffer;
	static int currentLevel;

	private static int addSprite(GameObject obj) {
		// cameraX is the count of queued sprites. There is no capacity check, so commandQueue must
		// be longer than the number of live sprites.
		commandQueue[cameraX++] = obj;
		sortSprites();
		return cameraX - 1;
	}

	private static void removeSprite(GameObject obj) {
		for (int i = 0; i < cameraX; i++) {
			if (commandQueue[i] == obj) {
				System.arraycopy(commandQueue, i + 1, commandQueue, i, cameraX - i - 1);
				commandQueue[--cameraX] = null;
				return;
			}
		}
	}

	static int addSlot(GameObject _obj) {
		int _i = 0;
		// The first hole is reused before the list grows. actors gets no bounds check here.
		while (_i < actorCount && actors[_i] != null)
			_i++;
		actors[_i] = _obj;
		if (_i == actorCount)
			actorCount++;
		addSprite(_obj);
		return _i;
	}

	static void removeSlot(GameObject _obj) {
		if (_obj.flagIndex >= 0)
			flags2[_obj.flagIndex] &= ~4;
		GameObject.release(_obj.handle);
		for (int _i = 0; _i < actorCount; _i++) {
			if (actors[_i] == _obj) {
				actors[_i] = null;
				break;
			}
		}
		// Trailing holes are trimmed so actorCount stays one past the last used slot. Holes in the
		// middle stay null, so readers must skip them.
		while (actorCount > 0 && actors[actorCount - 1] == null) {
			actorCount--;
		}
		removeSprite(_obj);
	}

	static boolean addPooled(GameObject _obj) {
		int _i = 0;
		while (_i < poolCount && bitmapsB[_i] != null)
			_i++;
		// The cap of 150 limits only growth, so a hole can always be refilled. When refused, the
		// object is not queued for drawing.
		if (_i == poolCount && poolCount >= 150)
			return false;
		bitmapsB[_i] = _obj;
		if (_i == poolCount)
			poolCount++;
		addSprite(_obj);
		return true;
	}

	static void removePooled(GameObject obj) {
		for (int i = 0; i < poolCount; i++) {
			if (bitmapsB[i] == obj) {
				bitmapsB[i] = null;
				break;
			}
		}
		while (poolCount > 0 && bitmapsB[poolCount - 1] == null)
			poolCount--;
		removeSprite(obj);
	}

	// Cocktail sort by depth; equal depths are ordered by horizontal distance to the player.
	private static void sortSprites() {
		boolean swapped;
		do {
			swapped = false;
			// Keeps the queue ascending by y. On equal y, the entry nearer the player in x goes
			// first. Equal keys never swap, so their order holds. Every entry below cameraX must
			// be non-null.
			for (int i = cameraX - 2; i >= 0; i--) {
				boolean shouldSwap = false;
				if (commandQueue[i].y > commandQueue[i + 1].y)
					shouldSwap = true;
				else if (commandQueue[i].y == commandQueue[i + 1].y && GameObject.player != null) {
					int d1 = commandQueue[i].x - GameObject.player.x;
					int d2 = commandQueue[i + 1].x - GameObject.player.x;
					if ((d1 < 0 ? -d1 : d1) > (d2 < 0 ? -d2 : d2))
						shouldSwap = true;
				}

				if (shouldSwap) {
					GameObject tmp = commandQueue[i];
					commandQueue[i] = commandQueue[i + 1];
					commandQueue[i + 1] = tmp;
					swapped = true;
				}
			}
			if (!swapped)
				break;

			swapped = false;
			for (int i = 0; i < cameraX - 1; i++) {
				boolean shouldSwap = false;
				if (commandQueue[i].y > commandQueue[i + 1].y)
					shouldSwap = true;
				else if (commandQueue[i].y == commandQueue[i + 1].y && GameObject.player != null) {
					int d1 = commandQueue[i].x - GameObject.player.x;
					int d2 = commandQueue[i + 1].x - GameObject.player.x;
					if ((d1 < 0 ? -d1 : d1) > (d2 < 0 ? -d2 : d2))
						shouldSwap = true;
				}

				if (shouldSwap) {
					GameObject tmp = commandQueue[i];
					commandQueue[i] = commandQueue[i + 1];
					commandQueue[i + 1] = tmp;
					swapped = true;
				}
			}
		} while (swapped);
	}

	private static int getBackgroundColor(boolean levelColor) {
		if (levelColor) {
			// Only level 2 gets a separate colour; every other case returns the default.
			int color = 11061712;
			switch (currentLevel) {
			case 2:
				color = -10040065;
				break;
			default:
				break;
			}
			return color;
		}
		return 11061712;
	}

	static void setTarget(GameObject target, int speed) {
		currentLayer = target;
		anchorIndex = -1;
		lerpFrames = speed;
		offsetZ = 0;
		offsetY = 0;
		offsetX2 = 0;
	}

	static void setTargetOffset(GameObject target, int speed, int offX, int offY, int offZ) {
		currentLayer = target;
		anchorIndex = -1;
		lerpFrames = speed;
		offsetX2 = offX;
		GameCanvas.offsetY = offY;
		GameCanvas.offsetZ = offZ;
	}

	static void setFixedTarget(int anchor, int time, int offX, int offY, int offZ) {
		anchorIndex = anchor;
		currentLayer = null;
		lerpFrames = time;
		offsetX2 = offX;
		offsetY = offY;
		GameCanvas.offsetZ = offZ;
	}

	static void setFixedTargetWithSpeed(int anchor, int lerp, int speed, int offX, int offY, int offZ) {
		anchorIndex = anchor;
		currentLayer = null;
		lerpFrames = lerp;
		cooldownTicks = speed;
		offsetX2 = offX;
		offsetY = offY;
		GameCanvas.offsetZ = offZ;
	}

	static void resetCamera() {
		currentLayer = GameObject.player;
		anchorIndex = -1;
		offsetZ = 0;
		offsetY = 0;
		offsetX2 = 0;
		lerpFrames = 0;
		cooldownTicks = 0;
		centerX = Screen.HALF_WIDTH;
		rotation = 0;
		accumX = 0;
		accumY = 0;
		accumZ = 0;
		tilt = 0;
		// Snaps straight to the target, so no interpolation runs from the old position.
		// GameObject.player must be non-null.
		lastX = cameraX2 = currentLayer.x + baseX;
		lastY = cameraY3 = currentLayer.y + baseY;
		lastZ = cameraZ2 = currentLayer.z + baseZ;
		kills = 0;
	}

	static void setTimer(int value, int duration) {
		// shakeAmount holds the duration in 8.8 form. A new request wins only if it is longer than
		// what remains, or if priority is not positive. For example, with 0x500 left, a duration
		// of 3 is ignored.
		if ((shakeAmount >> 8) < duration || priority <= 0) {
			priority = value;
			shakeAmount = duration << 8;
		}
	}

	static void setTilt(int a) {
		tilt = a;
		setMode(2);
	}

	static void setMode(int value) {
		switch (value) {
		case 0:
			resetCamera();
			break;
		case 1:
			// Reads currentLayer, so mode 1 needs an object target rather than a fixed anchor.
			lastX = cameraX2 = currentLayer.x + baseX;
			lastY = cameraY3 = currentLayer.y + baseY;
			lastZ = cameraZ2 = currentLayer.z + baseZ;
			break;
		default:
			break;
		}
		cameraMode = value;
	}

	private static int clampScroll() {
		// Holds kills within [-2*baseX, 0]; baseX 10 gives -20..0.
		if (kills < -baseX << 1)
			kills = -baseX << 1;
		else if (kills > 0)
			kills = 0;
		return kills;
	}

	static void setBase(int x, int y, int z) {
		baseX = x;
		baseY = y;
		baseZ = z;
		kills = 0;
		// Changing the base also resets the scroll and retargets the player over 5 frames.
		setTarget(GameObject.player, 5);
	}

	// Builds one-pixel-high road strips of growing width, faded towards colorTop in the distance.
	private static void buildRoadImages(int[] pixels, Image[] out, int count, int highForce, int colorTop, int pCountIn,
			int pCountOut, int pCount2) {
		int idx = 0;
		// Makes one image per 4 pixels of width, so out needs highForce / 4 slots. Each image is
		// half the width and is drawn mirrored.
		for (int w = 4; w <= highForce; w += 4) {
			int alpha = 0;
			int col = 0;
			if (w < pCountOut) {
				// pCountOut must exceed pCountIn. Example: pCountIn 20, pCountOut 100 and w 40
				// give (60 << 8) / 80 = 192.
				alpha = (pCountOut - w << 8) / (pCountOut - pCountIn);
				if (alpha > 255)
					alpha = 255;
				col = colorTop;
			}
			int z = 256000 / w;
			// pixels is read as 11 rows of 104. The row is picked from the strip's depth, 256000 /
			// w.
			int c1 = (z * 10 / 50) % 11;
			int half = w >> 1;
			// 26624 is 104 << 8, so each strip walks one source row in 8.8 steps; w 8 gives a step
			// of 26 pixels.
			int stepSize = 26624 / half;
			for (int y = 0; y < 1; y++) {
				int ty = c1 + y;
				while (ty >= 11)
					ty -= 11;
				int i1 = ty * 104 << 8;
				int startIndex = y * half;
				for (int index = 0; index < half; index++) {
					int color1 = pixels[i1 >> 8];
					// No blending across the row end, so the last column never reads into the next
					// row.
					if (((i1 >> 8) + 1) % 104 != 0)
						color1 = blendColor(pixels[(i1 >> 8) + 1], color1, i1 & 0xff);
					color1 = blendColor(col, color1, alpha);
					int rRed = (color1 >> 16) & 255;
					int rGreen = (color1 >> 8) & 255;
					int rBlue = color1 & 255;
					// Random brightening that grows with strip width. Each channel is capped at
					// 255.
					int rAdd = randomRange(0, half * 15 / 550 > 1 ? half * 15 / 550 : 1);
					lineBuffer[startIndex + index] = ((rRed + rAdd > 255 ? 255 : rRed + rAdd) << 16)
							+ ((rGreen + rAdd > 255 ? 255 : rGreen + rAdd) << 8)
							+ (rBlue + rAdd > 255 ? 255 : rBlue + rAdd);
					i1 += stepSize;
				}
			}
			out[idx] = Image.createRGBImage(lineBuffer, half, 1, false);
			idx++;
		}
	}

	/**
	 * alpha runs 0..256 in 1/256 steps: 0 gives c2 and 256 gives c1. The result is always fully
	 * opaque.
	 */
	static final int blendColor(int c1, int c2, int alpha) {
		int mask = 0xFF0000;
		int alpha2 = 0xff000000;
		if (alpha <= 0)
			return c2;
		if (alpha >= 256)
			return c1;
		while (mask > 0) {
			// The red product can pass Integer.MAX_VALUE (0xFF0000 * 256 wraps negative). The
			// arithmetic shift then fills the top with ones, which the mask drops, so each channel
			// still comes out right. Example: red 200 over red 100 at alpha 128 gives 150.
			alpha2 |= mask & ((c1 & mask) * alpha + (c2 & mask) * (256 - alpha) >> 8);
			mask >>= 8;
		}
		return alpha2;
	}

	private static void clearImages() {
		framesA = null;
		images = null;
		sideImages = null;
	}

	// Returns the projected screen row of the object's top, or the screen height when it is not visible.
	private static int projectSprite(GameObject obj, int shad) {
		// Positions are 8.8 fixed point (256 is one unit). The object is culled unless part of it
		// lies between the near plane, one unit ahead, and farLimit units, within 3000 units
		// sideways.
		if (obj.bounds[4] - cameraY3 >= 256 && obj.bounds[1] - cameraY3 <= farLimit << 8
				&& obj.bounds[3] - cameraX2 >= -768000 && obj.bounds[0] - cameraX2 <= 768000) {
			// obj.y is shifted for the span maths and put back by the matching add below. Every
			// return comes after that restore, so any new early exit must restore it first. The
			// span covered is y - 2*halfLength to y.
			obj.y -= obj.halfLength;
			int top = obj.size[2] << 8;
			int farY = obj.y + obj.halfLength;
			int nearY = obj.y - obj.halfLength;
			int topZ = obj.z + top;
			int bottomZ = obj.z;
			// clip against the near plane
			if (nearY < cameraY3 + 256) {
				// a is the 0..256 fraction along the span where it meets the plane. The long keeps
				// the << 8 of a fixed-point difference from overflowing.
				int a = (int) (((long) (cameraY3 + 256 - farY) << 8) / (nearY - farY));
				nearY = farY + (int) ((long) a * (nearY - farY) >> 8);
				bottomZ = topZ + (int) ((long) a * (bottomZ - topZ) >> 8);
			}
			// clip against the far plane
			if (farY > cameraY3 + (farLimit << 8)) {
				int a = (int) (((long) (cameraY3 + (farLimit << 8) - nearY) << 8) / (farY - nearY));
				farY = nearY + (int) ((long) a * (farY - nearY) >> 8);
				topZ = bottomZ + (int) ((long) a * (topZ - bottomZ) >> 8);
			}
			// Fractions above 128 round up, and exactly one half rounds down.
			int y_max = (farY - cameraY3 & 0xFF) > 128 ? (farY - cameraY3 >> 8) + 1 : farY - cameraY3 >> 8;
			int y_min = (nearY - cameraY3 & 0xFF) > 128 ? (nearY - cameraY3 >> 8) + 1 : nearY - cameraY3 >> 8;
			int h_min = (cameraZ2 - topZ & 0xFF) > 128 ? (cameraZ2 - topZ >> 8) + 1 : cameraZ2 - topZ >> 8;
			int h_max = (cameraZ2 - bottomZ & 0xFF) > 128 ? (cameraZ2 - bottomZ >> 8) + 1 : cameraZ2 - bottomZ >> 8;
			obj.y += obj.halfLength;
			if (y_max <= 0) {
				if (currentLevel == 2) {
					return Screen.HEIGHT + shad;
				}
				return Screen.HEIGHT;
			}
			// Clamping to 1 keeps the divisions below off zero.
			if (y_min <= 0)
				y_min = 1;
			int y11 = h_min * focalLength / y_max + centerY;
			if (y11 >= h_max * focalLength / y_min + centerY) {
				if (currentLevel == 2) {
					return Screen.HEIGHT + shad;
				}
				return Screen.HEIGHT;
			}
			return y11;
		}
		if (currentLevel == 2) {
			return Screen.HEIGHT + shad;
		}
		return Screen.HEIGHT;
	}

	private static void drawRoadSegment(Graphics g, int x1, int y1, int x2, int y2, int z1, int z2, int height1,
			int height2, boolean flag, boolean u) {
		int dz = z1 - z2;
		// clip against the near plane
		if (z2 < cameraY3 + 256) {
			int a = (int) (((long) (cameraY3 + 256 - z1) << 8) / (z2 - z1));
			x2 = x1 + (int) ((long) a * (x2 - x1) >> 8);
			y2 = y1 + (int) ((long) a * (y2 - y1) >> 8);
			z2 = z1 + (int) ((long) a * (z2 - z1) >> 8);
			height2 = height1 + (int) ((long) a * (height2 - height1) >> 8);
		}
		// clip against the far plane
		if (z1 > cameraY3 + (farLimit << 8)) {
			int a = (int) (((long) (cameraY3 + (farLimit << 8) - z2) << 8) / (z1 - z2));
			x1 = x2 + (int) ((long) a * (x1 - x2) >> 8);
			y1 = y2 + (int) ((long) a * (y1 - y2) >> 8);
			z1 = z2 + (int) ((long) a * (z1 - z2) >> 8);
			height1 = height2 + (int) ((long) a * (height1 - height2) >> 8);
		}
		int x1_min = (x1 - cameraX2 & 0xFF) > 128 ? (x1 - cameraX2 >> 8) + 1 : x1 - cameraX2 >> 8;
		// y1 and y2 are horizontal positions too, the two edges at depths z1 and z2. z1 is the far
		// end and z2 the near end.
		int x2_min = (y1 - cameraX2 & 0xFF) > 128 ? (y1 - cameraX2 >> 8) + 1 : y1 - cameraX2 >> 8;
		int x1_max = (x2 - cameraX2 & 0xFF) > 128 ? (x2 - cameraX2 >> 8) + 1 : x2 - cameraX2 >> 8;
		int x2_max = (y2 - cameraX2 & 0xFF) > 128 ? (y2 - cameraX2 >> 8) + 1 : y2 - cameraX2 >> 8;
		int y_min = (z1 - cameraY3 & 0xFF) > 128 ? (z1 - cameraY3 >> 8) + 1 : z1 - cameraY3 >> 8;
		int y_max = (z2 - cameraY3 & 0xFF) > 128 ? (z2 - cameraY3 >> 8) + 1 : z2 - cameraY3 >> 8;
		int h_min = (cameraZ2 - height1 & 0xFF) > 128 ? (cameraZ2 - height1 >> 8) + 1 : cameraZ2 - height1 >> 8;
		int h_max = (cameraZ2 - height2 & 0xFF) > 128 ? (cameraZ2 - height2 >> 8) + 1 : cameraZ2 - height2 >> 8;
		// If the far end lies behind the near plane, nothing is visible.
		if (y_min <= 0)
			return;
		if (y_max <= 0)
			y_max = 1;
		int x1_draw = x1_min * focalLength / y_min + centerX;
		int x2_draw = x2_min * focalLength / y_min + centerX;
		int x1_s = x1_max * focalLength / y_max + centerX;
		int x2_s = x2_max * focalLength / y_max + centerX;
		int height = h_min * focalLength / y_min + centerY;
		int h2 = h_max * focalLength / y_max + centerY;
		if (height >= h2)
			return;
		// a and b are each edge's per-row x step in 8.8. height < h2 holds here, so the divisor is
		// positive.
		int a = (x1_s - x1_draw << 8) / ((h2 - height) < 0 ? -(h2 - height) : h2 - height);
		int b = (x2_s - x2_draw << 8) / ((h2 - height) < 0 ? -(h2 - height) : h2 - height);
		if (clipMargin > 0) {
			if (h2 < clipMargin)
				h2 = clipMargin;
			if (h2 > Screen.HEIGHT - clipMargin)
				h2 = Screen.HEIGHT - clipMargin;
		} else {
			if (h2 < 0)
				h2 = 0;
			if (h2 > Screen.HEIGHT)
				h2 = Screen.HEIGHT;
		}
		int x_draw = x1_draw << 8, x_s = x2_draw << 8;
		int dh = height;
		int inc = 1;
		if (h2 < height)
			inc = -1;
		for (; dh < h2 && dh < Screen.HEIGHT; dh += inc) {
			int span = (x_s - x_draw >> 8) - 4;
			int index = span >> 2;
			index++;
			Image[] temp;
			if (u)
				temp = framesA;
			else
				temp = images;
			if (x_s >> 8 > 0 && x_draw >> 8 < Screen.WIDTH) {
				if (index < 0)
					index = 0;
				if (index >= temp.length - 1)
					index = temp.length - 1;
				int sw = temp[index].getWidth();
				// Each strip covers half the road: the plain copy ends at the centre and the
				// mirrored copy starts there.
				drawRegion(g, temp[index], 0, 0, sw, 1, Sprite.TRANS_NONE, (x_draw + x_s >> 1 >> 8) - sw, dh,
						Graphics.TOP | Graphics.LEFT);
				drawCount++;
				drawRegion(g, temp[index], 0, 0, sw, 1, Sprite.TRANS_MIRROR, x_draw + x_s >> 1 >> 8, dh,
						Graphics.TOP | Graphics.LEFT);
				drawCount++;
				// tile the strip out to both screen edges
				if (!u && charWidths[currentLevel] == 8) {
					int ci = (x_draw + x_s >> 1 >> 8) - sw;
					while (ci > 0) {
						ci -= sw;
						drawRegion(g, temp[index], 0, 0, sw, 1, Sprite.TRANS_NONE, ci, dh,
								Graphics.TOP | Graphics.LEFT);
						drawCount++;
					}
					int cj = x_draw + x_s >> 1 >> 8;
					while (cj + sw < Screen.WIDTH) {
						cj += sw;
						drawRegion(g, temp[index], 0, 0, sw, 1, Sprite.TRANS_MIRROR, cj, dh,
								Graphics.TOP | Graphics.LEFT);
						drawCount++;
					}
				}
			}
			x_draw += a;
			x_s += b;
		}
		// centre line markings
		if (flag) {
			// Uses the unclipped length: one slice per 100 units, with a dash on every other
			// slice. A zz of 0 draws nothing and avoids a zero divisor.
			int zz = (dz >> 8) / 100;
			for (int s = 0; s < zz; s += 2) {
				int color = -2971392;
				int mid0 = ((x1_min + x2_min) * s + (x1_max + x2_max) * (zz - s)) / zz >> 1;
				int hy0 = (h_min * s + h_max * (zz - s)) / zz;
				int d0 = (y_min * s + y_max * (zz - s)) / zz;
				int mid1 = ((x1_min + x2_min) * (s + 1) + (x1_max + x2_max) * (zz - s - 1)) / zz >> 1;
				int hy1 = (h_min * (s + 1) + h_max * (zz - s - 1)) / zz;
				int d1 = (y_min * (s + 1) + y_max * (zz - s - 1)) / zz;
				// Skips slices at or behind depth 1 so the divisions stay safe.
				if (d1 >= 1 && d0 >= 1) {
					// Each dash is 10 units wide, drawn as two triangles.
					int px0 = (mid1 + 5) * focalLength / d1 + centerX;
					int px1 = (mid1 - 5) * focalLength / d1 + centerX;
					int px2 = (mid0 - 5) * focalLength / d0 + centerX;
					int px3 = (mid0 + 5) * focalLength / d0 + centerX;
					int py1 = hy1 * focalLength / d1 + centerY;
					int py0 = hy0 * focalLength / d0 + centerY;
					g.setColor(color);
					g.fillTriangle(px0, py1, px1, py1, px2, py0);
					g.fillTriangle(px2, py0, px3, py0, px0, py1);
				}
			}
		}
	}
}
