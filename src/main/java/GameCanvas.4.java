import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Layout, Screen, Anchors, Runnable {

    private static int[] itemIds;
    /**
     * Each entry keeps a string id in the low 28 bits and flags in bits 31, 30 and 29. Bit 31
     * outranks selection, bit 30 adds an arrow and bit 29 adds one more widget call.
     */
    private static int[] itemData;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int visibleCount;
    private static int itemCount;
    private static int textScroll;
    private static int cursorTicks;
    private static int lastCommandId;
    private static String statusText2;
    private static int lastCommandResult;
    private static boolean hasBonus;
    private static int dialogId;
    private static int messageOffset;
    public static int colorTable[];
    private static Image images[];
    static final int charWidths[];
    private static short frameTable2[];
    private static short frameIndex[];
    static int colorTable2[];
    private static int selectionFlags[];
    private static int blinkCounter;
    public static boolean fullscreen;
    private static Image iconImages[];
    private static Chunk fonts[];
    private static String currentText;
    private static boolean needsRepaint;
    private static Sprite sprites[];
    /**
     * Holds only the result of the last Menu.drawArrow call, so with several arrowed rows the last
     * one drawn wins.
     */
    private static boolean arrowDrawn;
    public static Graphics screenGraphics = null;

    private static void drawLeftAlignedList(int baseY)
    {
        // Centres the visible rows on baseY + 6 with a 27-pixel pitch, about 13 per half-row. With
        // 3 rows, rowY starts at baseY - 20, so the middle row lands on baseY + 7.
        int rowY = baseY + 6 - (((visibleCount < itemCount ? visibleCount : itemCount) - 1) * 13);
        screenGraphics.setColor(0xffffff);
        drawTriangle(screen_width >> 1, rowY - 16, 0, 5);
        for(int index = 0; index < (visibleCount < itemCount ? visibleCount : itemCount); index++) {
            int itemIndex;
            // The index wraps at visibleCount, and Java's % keeps the dividend's sign, so a
            // negative scrollOffset + index gives a negative result and that row is skipped. The
            // loop only runs when visibleCount >= 1, so the modulo never divides by zero.
            if((itemIndex = (scrollOffset + index) % visibleCount) >= 0) {
                String label = null;
                if(itemIds != null) {
                    int textId;
                    // The mask drops the four flag bits so that only the string id is looked up.
                    label = getStringAt(textId = itemData[itemIndex] & 0xfffffff);
                } else {
                    // With no id list, every row shows string 0 followed by its 1-based number.
                    label = (new StringBuffer()).append(getStringAt(0)).append(" ").append(itemIndex + 1).toString();
                }
                // Measure the label width
                fonts[2].setText(label.toUpperCase(), null);

                // measuredWidth holds the result of the most recent setText, so it must be read
                // before any other text is measured.
                int textWidth = Chunk.measuredWidth;

                // Bit 31 is tested before selection, so a flagged row gets the plain frame even
                // when selected.
                if((itemData[itemIndex] & 0x80000000) == 0x80000000) {
                    // Half the frame width minus 14, so that columnX + 14 + centerOffset is the
                    // frame's horizontal centre.
                    int centerOffset = (sprites[58].getFrameSize(2) >> 1) - 14;
                    dispatchToWidget(2, 1);
                    sprites[58].drawFrame(screenGraphics, 2, columnX[index], rowY - 8, 0, 0, 0);
                    fonts[2].drawString(screenGraphics, label.toUpperCase(), 
                        (columnX[index] + 14) + centerOffset, rowY, 3, true);
                    sprites[58].drawFrame(screenGraphics, 6, ((columnX[index] + 10) + sprites[58].getFrameSize(2)), rowY + 9, 0, 0, 0);                    
                } else if(index + scrollOffset == selectedIndex) {
                    int centerOffset = sprites[58].getFrameSize(1) >> 1;
 

                    if(selectionFlags != null && selectionFlags[selectedIndex] != 0) {
                        // Frame and label are drawn on one call in three, which makes the row
                        // blink. blinkCounter advances only while this branch runs.
                        if(blinkCounter % 3 == 0) {
                            dispatchToWidget(2, 0);
                            sprites[58].drawFrame(screenGraphics, 1, columnX[index], rowY - 11, 0, 0, 0);
                            if(textWidth > sprites[58].getFrameSize(1) - 12) {
                                // Clips to the frame minus 12 pixels on each side, so a long label
                                // scrolls inside the frame.
                                screenGraphics.setClip(columnX[index] + 12, 0, sprites[58].getFrameSize(1) - 24, screen_height);
                                fonts[2].drawString(screenGraphics, label.toUpperCase(), 
                                    columnX[index] + centerOffset + textScroll, rowY, 3, true);
                                // Resets the clip to the full screen, or every later draw this
                                // frame would stay cropped to the row.
                                screenGraphics.setClip(0, 0, screen_width, screen_height);
                                // Marquee step of one pixel per draw. Once the label has scrolled
                                // fully off the left, it restarts at half its width. For textWidth
                                // 80 it runs 40 down to -81, then returns to 40. textScroll is
                                // shared, so each overflowing row drawn advances it.
                                if(--textScroll < -textWidth) textScroll = textWidth >> 1;
                            } else {
                                fonts[2].drawString(screenGraphics, label.toUpperCase(), 
                                    columnX[index] + centerOffset, rowY, 3, true);
                            }
                        }
                        blinkCounter++;
                    } else {
                        // Normal selected display
                        dispatchToWidget(2, 0);
                        sprites[58].drawFrame(screenGraphics, 1, columnX[index], rowY - 11, 0, 0, 0);
                        
                        if(textWidth > sprites[58].getFrameSize(1) - 12) {
                            // Scrolling text
                            screenGraphics.setClip(columnX[index] + 12, 0, sprites[58].getFrameSize(1) - 24, screen_height);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), 
                                columnX[index] + centerOffset + textScroll, rowY, 3, true);
                            screenGraphics.setClip(0, 0, screen_width, screen_height);
                            
                            if(--textScroll < -textWidth) textScroll = textWidth >> 1;
                        } else {
                            // Normal text
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), 
                                columnX[index] + centerOffset, rowY, 3, true);
                        }                        
                    }
                    if((itemData[itemIndex] & 0x20000000) == 0x20000000) {
                        dispatchToWidget(2, 3);
                    }
                } else {
                    int centerOffset = (sprites[58].getFrameSize(2) >> 1) - 14;
                    dispatchToWidget(2, 1);
                    sprites[58].drawFrame(screenGraphics, 2, columnX[index], rowY - 8, 0, 0, 0);
                    if(textWidth > sprites[58].getFrameSize(2) - 10) {
                        // Works out to columnX + 5 with width frame - 10, an inset of 5 pixels on
                        // each side.
                        screenGraphics.setClip(((columnX[index] + 14) - 14) + 5, 0, sprites[58].getFrameSize(2) - 10, screen_height);
                        fonts[2].drawString(screenGraphics, label.toUpperCase(), 
                            (columnX[index] + 14) + centerOffset + textScroll, rowY, 3, true);
                        screenGraphics.setClip(0, 0, screen_width, screen_height);
                        if(--textScroll < -textWidth) textScroll = textWidth >> 1;
                    } else {
                        // Normal centered text for short items
                        fonts[2].drawString(screenGraphics, label.toUpperCase(), 
                            (columnX[index] + 14) + centerOffset, rowY, 3, true);
                    }
                    if((itemData[itemIndex] & 0x20000000) == 0x20000000) {
                        dispatchToWidget(2, 3);
                    }
                }
                if((itemData[itemIndex] & 0x40000000) == 0x40000000) {
                    // The arrow sits after the frame that was drawn: frame 1 for the selected row,
                    // frame 2 otherwise.
                    int iconBase = sprites[58].getFrameSize(itemIndex == selectedIndex ? 1 : 2);
                    int arrowX;
                    // Keeps the 36-pixel arrow on screen. With screen_width 240, arrowX is capped
                    // at 204.
                    if((arrowX = columnX[index] + iconBase + 3) + 36 > screen_width)
                        arrowX = screen_width - 36;
                    arrowDrawn = Menu.drawArrow(screenGraphics, iconImages[1], arrowX, rowY - 4, 20);
                }
            }
            rowY += 27;
        }
        // Undoes the last step, so rowY is the last row's y before the bottom triangle is placed.
        rowY -= 27;
        screenGraphics.setColor(0xffffff);
        drawTriangle(screen_width >> 1, rowY + 16, 1, 5);
    }

    private static void drawCenteredList(int baseY)
    {
        int rowY;
        int index;
        rowY = (baseY + 6) - (((visibleCount < itemCount ? visibleCount : itemCount) - 1) * 13);
        // A single visible row cannot scroll, so neither triangle is drawn.
        if(visibleCount != 1) {
            screenGraphics.setColor(0xffffff);
            drawTriangle(screen_width >> 1, rowY - 16, 0, 5);
        }
        for(index = 0; index < (visibleCount < itemCount ? visibleCount : itemCount); index++) {
            int j;
            if((j = (scrollOffset + index) % visibleCount) >= 0) {
                String s;
                if(itemIds != null) {
                    int k;
                    s = getStringAt(k = itemData[j] & 0xfffffff);
                } else {
                    s = new StringBuffer().append(getStringAt(0)).append(" ").append(j + 1).toString();
                }
                fonts[2].setText(s.toUpperCase(), null);
                if((itemData[j] & 0x80000000) == 0x80000000) {
                    dispatchToWidget(2, 2);
                    sprites[58].drawFrame(screenGraphics, 2, (screen_width - sprites[58].getFrameSize(2)) >> 1, rowY - 8, 0, 0, 0);
                    fonts[2].drawString(screenGraphics, s.toUpperCase(), screen_width >> 1, rowY, 3, true);
                } else if(index + scrollOffset == selectedIndex) {
                    dispatchToWidget(2, 0);
                    sprites[58].drawFrame(screenGraphics, 1, (screen_width - sprites[58].getFrameSize(1)) >> 1, rowY - 11, 0, 0, 0);
                    fonts[2].drawString(screenGraphics, s.toUpperCase(), screen_width >> 1, rowY, 3, true);
                    if((itemData[j] & 0x20000000) == 0x20000000) {
                        dispatchToWidget(2, 3);
                    }
                } else {
                    dispatchToWidget(2, 1);
                    sprites[58].drawFrame(screenGraphics, 2, (screen_width - sprites[58].getFrameSize(2)) >> 1, rowY - 8, 0, 0, 0);
                    fonts[2].drawString(screenGraphics, s.toUpperCase(), screen_width >> 1, rowY, 3, true);
                    if((itemData[j] & 0x20000000) == 0x20000000) {
                        dispatchToWidget(2, 3);
                    }
                }
                if((itemData[j] & 0x40000000) == 0x40000000) {
                    arrowDrawn = Menu.drawArrow(screenGraphics, iconImages[1], columnX[index] + 3, rowY - 4, 24);
                }
            }
            rowY += 27;
        }
        rowY -= 27;
        if(visibleCount != 1) {
            screenGraphics.setColor(0xffffff);
            drawTriangle(screen_width >> 1, rowY + 16, 1, 5);
        }
    }

    private static void drawSpacedList(int baseY)
	{
		// Same centring as the other lists, but with a 24-pixel pitch, so each half-row is 12.
		int rowY = baseY - 12 - (((visibleCount < itemCount ? visibleCount : itemCount) - 1) * 12);
		
		// Draw top arrow
		screenGraphics.setColor(0xffffff);
		drawTriangle(screen_width >> 1, rowY - 16, 0, 5);

		for(int index = 0; index < (visibleCount < itemCount ? visibleCount : itemCount); index++) {
			int itemIndex;
			if((itemIndex = (scrollOffset + index) % visibleCount) >= 0) {
				String label = null;
				
				if(itemIds != null) {
					int textId;
					label = getStringAt(textId = itemData[itemIndex] & 0xfffffff);
				} else {
					label = (new StringBuffer()).append(getStringAt(0)).append(" ").append(itemIndex + 1).toString();
				}
				
				fonts[2].setText(label.toUpperCase(), null);
				
				if((itemData[itemIndex] & 0x80000000) == 0x80000000) {
					dispatchToWidget(2, 4);
					drawBarRow(2, 60, label.toUpperCase(), 35, rowY - 8, 6, 6, 7, 8);
					fonts[2].drawString(screenGraphics, label.toUpperCase(), 35, rowY, 6, true);
				} else if(index + scrollOffset == selectedIndex) {
					// Selected item
					drawBarRow(2, 60, label.toUpperCase(), 50, rowY - 8, 6, 3, 4, 5);
					dispatchToWidget(2, 3);
					fonts[2].drawString(screenGraphics, label.toUpperCase(), 50, rowY, 6, true);
					if((itemData[itemIndex] & 0x20000000) == 0x20000000) {
						dispatchToWidget(2, 3);
					}
				} else {
					// Normal item
					dispatchToWidget(2, 4);
					drawBarRow(2, 60, label.toUpperCase(), 35, rowY - 8, 6, 6, 7, 8);
					fonts[2].drawString(screenGraphics, label.toUpperCase(), 35, rowY, 6, true);
					if((itemData[itemIndex] & 0x20000000) == 0x20000000) {
						dispatchToWidget(2, 3);
					}
				}
				
				if((itemData[itemIndex] & 0x40000000) == 0x40000000) {
					arrowDrawn = Menu.drawArrow(screenGraphics, iconImages[1], columnX[index] + 3, rowY - 4, 24);
				}
			}
			rowY += 24;
		}
		rowY -= 24;
		
		// Draw bottom arrow
		screenGraphics.setColor(0xffffff);
		drawTriangle(screen_width >> 1, rowY + 16, 1, 5);
	}

	/**
	 * Draws a bar of sprite 60 frames behind text whose left edge is x. The bar is padded by
	 * suffix on both sides, and position is the y given to every frame.
	 */
	private static void drawBarRow(int graphicsId, int y, String text, int x, int position, int suffix,
                       			   int leftIndex, int fillIndex, int rightIndex)
	{
		// Measure text bounds
		fonts[2].setText(text, null);
		int textWidth = Chunk.measuredWidth;
		
		// Measure sprite parts
		int leftWidth = sprites[60].getFrameSize(leftIndex);
		int rightWidth = sprites[60].getFrameSize(rightIndex);
		int fillWidth = sprites[60].getFrameSize(fillIndex);
		
		// Calculate number of fill parts needed
		int fillParts = (textWidth + (suffix << 1) - (leftWidth + rightWidth)) / fillWidth + 1;
		
		// Draw background (left piece)
		sprites[60].drawFrame(screenGraphics, leftIndex, x - suffix, position, 0, 0, 0);
		
		// Draw background (middle fills)
		for(int i = 0; i < fillParts; i++) {
			// Each fill overlaps the left cap by one pixel, and the right cap is placed at the
			// same overlap, so no gaps show.
			sprites[60].drawFrame(screenGraphics, fillIndex, 
					(x - suffix) + leftWidth - 1 + (i * fillWidth), position, 0, 0, 0);
		}
		
		// Draw background (right piece)
		sprites[60].drawFrame(screenGraphics, rightIndex, 
				(x - suffix) + leftWidth + (fillParts * fillWidth) - 1, position, 0, 0, 0);
		
		// Caller (the calling method) adds the text via fonts[2].drawString(...) after.
	}

    private static void drawCenteredListLower(int baseY)
	{
		// Calculate starting Y position
		int rowY = baseY + 6 - (((visibleCount < itemCount ? visibleCount : itemCount) - 1) * 13);
		
		// Draw top arrow
		screenGraphics.setColor(0xffffff);
		drawTriangle(screen_width >> 1, rowY - 20, 0, 5);

		// Draw each visible item
		for(int index = 0; index < (visibleCount < itemCount ? visibleCount : itemCount); index++) {
			int itemIndex;
			// Skipped rows still advance rowY, so the rows after them keep their slots.
			if((itemIndex = (scrollOffset + index) % visibleCount) < 0) {
				rowY += 27;
				continue;
			}  // Skip if invalid index

			// Get the string to display for this item
			String label = null;
			
			if(itemIds != null) {
				// Use string ID from itemData array
				int textId;
				label = getStringAt(textId = itemData[itemIndex] & 0xfffffff);
			} else {
				// Generate label as "ITEM_NAME index"
				label = (new StringBuffer()).append(getStringAt(0)).append(" ").append(itemIndex + 1).toString();
			}
			
			// Measure text for centering
			fonts[2].setText(label.toUpperCase(), null);
			
			// Draw based on item state
			if((itemData[itemIndex] & 0x80000000) == 0x80000000) {
				dispatchToWidget(2, 2);
				sprites[58].drawFrame(screenGraphics, 2, (screen_width - sprites[58].getFrameSize(2)) >> 1, rowY - 8, 0, 0, 0);
				fonts[2].drawString(screenGraphics, label.toUpperCase(), screen_width >> 1, rowY, 3, true);
			} else if(index + scrollOffset == selectedIndex) {
				// Selected item
				dispatchToWidget(2, 0);
				sprites[58].drawFrame(screenGraphics, 1, (screen_width - sprites[58].getFrameSize(1)) >> 1, rowY - 11, 0, 0, 0);
				fonts[2].drawString(screenGraphics, label.toUpperCase(), screen_width >> 1, rowY, 3, true);
				if((itemData[itemIndex] & 0x20000000) == 0x20000000) {
					dispatchToWidget(2, 3);
				}
			} else {
				// Normal item
				dispatchToWidget(2, 1);
				sprites[58].drawFrame(screenGraphics, 2, (screen_width - sprites[58].getFrameSize(2)) >> 1, rowY - 8, 0, 0, 0);
				fonts[2].drawString(screenGraphics, label.toUpperCase(), screen_width >> 1, rowY, 3, true);
				if((itemData[itemIndex] & 0x20000000) == 0x20000000) {
					dispatchToWidget(2, 3);
				}
			}
			
			// Draw arrow icon for flagged items
			if((itemData[itemIndex] & 0x40000000) == 0x40000000) {
				arrowDrawn = Menu.drawArrow(screenGraphics, iconImages[1], columnX[index] + 3, rowY - 4, 24);
			}
			
			// Move to next row (spacing = 27)
			rowY += 27;
		}
		
		// Draw bottom arrow
		rowY -= 27;
		screenGraphics.setColor(0xffffff);
		drawTriangle(screen_width >> 1, rowY + 20, 1, 5);
	}

	/**
	 * Resets the dialog state and sets up wrapped text. The second argument is not read here.
	 */
	private static void startDialog(int textId, int ignored, boolean flag)
	{
		cursorTicks = 1;
		hasBonus = flag;
		lastCommandId = textId;
		statusText2 = getStringAt(textId);
		lastCommandResult = 0;
		messageOffset = 0;
		// Text is wrapped to the panel width minus 10 before being measured, so measuredHeight
		// counts the wrapped lines.
		currentText = fonts[2].wrapText(statusText2, panelWidth - 10);
		fonts[2].setText(currentText, null);
		// Must come right after setText, since measuredHeight reflects only the most recent
		// measured text.
		dialogId = Chunk.measuredHeight;
		needsRepaint = true;
	}

    /**
     * The clip is always anchored at 0,0, whatever x and y are passed. A negative screen or clip
     * size gives an empty clip, and the size is capped at the screen.
     */
    private static void setClipRect(int x, int y, int width, int height, Graphics graphics)
    {
        int clipWidth = width + 0;
        int clipHeight = height + 0;
        if(screen_width < 0 || screen_height < 0 || clipWidth < 0 || clipHeight < 0) {
            clipWidth = clipHeight = 0;
        }
        if(clipWidth > screen_width) clipWidth = screen_width;
        if(clipHeight > screen_height) clipHeight = screen_height;
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    private static void fillRectangle(int x, int y, int width, int height, Graphics graphics)
	{
		// Fills from y = 0 whatever y is passed, so height counts from the top edge.
		graphics.fillRect(x, 0, width, height);
	}

}
