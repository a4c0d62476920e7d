import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Layout, Screen, Anchors, Runnable {

	private static GameObject layer;

	public static int cameraZ;

	static int blackCount;

	static Actor[] Actors;

	private static int[] blockOffsets;
	
	static int cameraX, cameraY2, cameraZ2, cameraX2;

	private static short[] heights;
	
	private static short[] depths;

	static boolean hardMode;

	private static Image[] images;

	static short[] cellIndices;

	private static short[] frameIndex;

	private static long[] bitMasks;

	private static Chunk[] fonts;
	
	private static long accumulator;

	private static boolean[] flags;
	private static int[][] grid;
	
	public static Graphics screenGraphics = null;
	
	private static Display display;
	
	private static MIDlet midlet;

	// katy - tablica arcus tangens; pelny obrot to pixelScale
	
	private static int angleSteps = 256;
	private static int[] angleTable;
	
	/**
	 * Multiplying before dividing keeps precision in integer math; a full turn of 1024 would give
	 * 256 here.
	 */
	private static int angleEast = (90 * pixelScale) / 360;
	private static int angleSouth = (180 * pixelScale) / 360;
	private static int angleWest = (270 * pixelScale) / 360;
	private static int angleNorth = (360 * pixelScale) / 360;
	
	/**
	 * Angle of the vector (dx, dy), looked up in the arctangent table.
	 *
	 * @param dx x component
	 * @param dy y component
	 * @return angle, a full turn being pixelScale
	 */
	static int atan2Lookup(int dx, int dy)
	{
		int i, ret;

		if (angleTable == null)
		{
		// The table has angleSteps + 1 slots because the index (smaller * angleSteps) / larger
		// runs from 0 to angleSteps inclusive, reaching angleSteps when the two components are
		// equal.
		angleTable = new int[angleSteps + 1];
		for (i = 0; i < angleSteps + 1; i++)
		{
			// angleSteps is positive, so only the first branch runs: slot 0 is 0 and every other
			// slot is findAngleIndex(0, angleEast, i).
			angleTable[i] =
				(angleSteps > 0) ?
		
					(i > 0 ?
						findAngleIndex(
							0,
							angleEast,
							(i * angleSteps) / angleSteps
						)
					:
						(i == 0) ? 0 : findAngleIndex(angleWest, angleNorth, (i * angleSteps) / angleSteps))
				:
					(angleSteps == 0) ?
						(i > 0) ?
							angleEast
						:
							(i == 0) ? 0 : angleWest
					:
						(i > 0) ?
							findAngleIndex(
								angleEast,
								angleSouth,
								(i * angleSteps) / angleSteps
							)
						:
							(i == 0) ? angleSouth : findAngleIndex(angleSouth, angleWest, (i * angleSteps) / angleSteps);

		}
		}

		// The axis and the zero vector are handled first, so later divisions by dx never see zero.
		// dy is a divisor only when it exceeds dx, so it is then positive.
		if (dx == 0) 
			return (dy > 0) ? angleEast : ((dy == 0) ? 0 : angleWest);

		if (dx > 0)
		{
			if (dy >= 0)
			{
				// Within each quadrant the smaller component is divided by the larger, keeping the
				// index in 0..angleSteps. A component times angleSteps must fit in an int.
				ret = ((dx >= dy) ?
					angleTable[(dy * angleSteps) / dx]
				:
					angleEast - angleTable[(dx * angleSteps) / dy]
				);
			}
			else
			{
				// Negated so the table index stays non-negative; the base angle restores the
				// quadrant.
				dy = -dy;
				ret = ((dx >= dy) ?
					angleNorth - angleTable[(dy * angleSteps) / dx]
				:
					angleWest + angleTable[(dx * angleSteps) / dy]
				);
			}
		}
		else // < 0
		{
			dx = -dx;

			if (dy >= 0)
			{
				ret = ((dx >= dy) ?
					angleSouth - angleTable[(dy * angleSteps) / dx]
				:
					angleEast + angleTable[(dx * angleSteps) / dy]
				);
			}
			else
			{
				dy = -dy;
				ret = ((dx >= dy) ?
					angleSouth + angleTable[(dy * angleSteps) / dx]
				:
					angleWest - angleTable[(dx * angleSteps) / dy]
				);
			}
		}

		return ret;
	}

	// Integer square root, one bit per step
	static int integerSqrt(long a)
	{
		// Builds the root one bit at a time from the top. With b = 2^y, t = (2x + b) * b, which is
		// how much x squared grows if bit b is added; the shift binds looser than +. Results stop
		// at 65535. Example: a = 10 takes b = 2, then b = 1, giving 3.
		long x = 0L;

		for (long b = 0x8000, y = 15; b > 0; b >>= 1, y--)
		{
			long t = (x << 1) + b << y;
			if (a >= t)
			{
			a -= t;
			x += b;
			}
		}

			return (int) x;
	}

	// dane zasobu
	private static String currentPath;
	private static InputStream dataStream;
	
	private static int sourceKind;// 1 - zasob z jar, 3 - z bufora w pamieci

	private static byte[] dataBuffer;
	private static int bufferOffset;
	
	private static int readPosition;//bieżący adres odczytu z zasobu
	
	// dane zasobu
	private static short totalSize;// calkowita liczba wpisow zasobu
	
	private static int[] blockIndex;
	
	private static short sectionCount;
	private static short[] sectionStart;

	private static int currentSection;

	static int lastByte;
	
	private static boolean keepFlag;
	
	/** Bufor do pomijania danych */
	private static byte[] scratch;
	
	private static byte[][] dataBlocks;
	
	private static int bytesRead = 0;
	
	// String
	private static int stringCount;
	private static String encoding = "UTF-8"; // domyslna strona kodowa tekstow
	
  private static byte[] stringBytes;
  private static int[] stringOffsets;
  private static String[] strings;
  
	private static RecordStore recordStore;
	
	private static int fillValue;
	
	private static int[] backBuffer2;
	
  static final void openFile(String filename) {

    		sourceKind = 1;

        // Reopens only when the name differs or either name is null, so repeated calls for the
        // same file keep its stream and position.
        if (currentPath == null || filename == null || filename.compareTo(currentPath) != 0) {

          releaseBuffer();

          currentPath = filename;

          dataBuffer = null;
          bufferOffset = 0;

          dataStream = openStream(currentPath);
		
          // Header: the entry total and the section count, then the first entry of each section,
          // all UInt16 little-endian. The block table of section 0 follows.
          totalSize = (short)readShort();

          sectionCount = (short)readShort();

          sectionStart = new short[sectionCount];

          for (int i = 0; i < sectionCount; i ++) {
              sectionStart[i] = (short)readShort();
          }

          currentSection = 0;

          readBlockTable();

        }
	  }
	
	 private static InputStream openStream(String path) {

		 InputStream in = null;
		 
		 switch (sourceKind) {
		 	case 3:
		 		
		        in = new ByteArrayInputStream(dataBuffer, bufferOffset, dataBuffer.length - bufferOffset);
		        
		         break;
		 	// Kind 2 opens nothing and yields null.
		 	case 2:
		        break;
			        
		 	case 1:
	            
	           	String s = "";
	           	
	            in = s.getClass().getResourceAsStream(path);
       		    
		     break;
		 }

		 return in;
	   }

	 private static void releaseBuffer() {
	        closeStream();

	        // Only a memory source drops its buffer; closeStream also resets readPosition to 0.
	        if (sourceKind == 3) {
	            dataBuffer = null;
	        }

	        System.gc();
	   }

	 private static final void closeStream() {
	        if (dataStream != null) {
	            try {
	                dataStream.close();
	            } catch (Exception e) {
	            }

	            dataStream = null;
	        }

	        readPosition = 0;
	 }

	 static final byte[] readEntry(int entry) {

		        byte data[] = new byte[seekEntry(entry)];

		        readFully(data, 0, data.length);

        return data;
		   }

	 /**
	  * Positions the stream at an entry and returns its length minus one, because the entry's
	  * first byte is already read into lastByte. An empty entry leaves lastByte unchanged and
	  * returns 0.
	  */
	 private static int seekEntry(int entry) {

	        	int section;

	            // Picks the last section whose first entry is not above the wanted one. The loop
	            // has no body; the condition does the work.
	            for (section = sectionCount - 1; section >= 0 && sectionStart[section] > entry; section --) {
	            }

		            if (currentSection != section) {

		                currentSection = section;

		                releaseBuffer();

		                   if (currentSection == 0) {

		                       // Clearing currentPath makes openFile reread the header instead of
		                       // treating the same name as already open.
		                       String tmpPath = currentPath;
		                       currentPath = null;
		                       
		                       openFile(tmpPath);
		                       
		                   } else {

		                       // Sections after the first are read from path.N, where N is the
		                       // section number.
		                       dataStream = openStream(currentPath + "." + currentSection);

		                       readBlockTable();

		                   }

		            } else if (dataStream == null) {

		                if (currentSection == 0) {

		                    String tmpPath = currentPath;
		                    currentPath = null;
		                    
		                    openFile(tmpPath);
		                    
		                } else {

		                    dataStream = openStream(currentPath + "." + currentSection);
		                }

		            }

		            // blockIndex holds one more offset than there are entries, so entry + 1 is
		            // valid and the difference is the entry's length.
		            entry -= sectionStart[currentSection];

		            int off = blockIndex[entry];

		            int len = blockIndex[entry + 1] - blockIndex[entry];

		            int skip = off;
		            
		            // Offsets count from the start of the stream, header included. Going back
		            // means reopening at position 0 and skipping forward; going forward only skips
		            // the gap.
		            if (readPosition != skip) {

		                if (readPosition > skip) {

		                    closeStream();

			                  if (currentSection == 0) {

			                      dataStream = openStream(currentPath);
			                      
			                  } else {

			                      dataStream = openStream(currentPath + "." + currentSection);
			                  }

		                } else {

		                    skip -= readPosition;

		                }

		                skipBytes(skip);

		            }

		            keepFlag = false;

		            if (len > 0) {

		                lastByte = readByte() & 0xFF;

		                len --;

		            }

		            return len;

	    }

	  private static void skipBytes(int n) {

		  if (n == 0) {
		      return;
		  }

		  // Here skip moves the stream, so readPosition is advanced by hand. The other path goes
		  // through readFully, which counts for itself.
		  if (sourceKind == 3) {

			  readPosition += n;
			  
		      try {
		    	  
		          while (n > 0) {
		              n -= dataStream.skip(n);
		          }
		          
		      } catch (Exception e) {
		      }

		      return;
		  }

		  if (scratch == null) {
		      scratch = new byte[256];
		  }

		  while (n > 256) {

		      readFully(scratch, 0, 256);

		      n -= 256;

		  }

		  if (n > 0) {
		      readFully(scratch, 0, n);
		  }

	  }

	  private static int readByte() {
  
		  int i = 0;
  
		  	try {
		  	  // End of stream gives -1 and a failure gives 0, but readPosition advances either
		  	  // way.
		  	  i = dataStream.read();
		  	} catch (Exception ex) {
			}
  
		  	readPosition++;
  
		  	return i;
	  }
  
	  private static int readShort() { // UInt16
		  
		  // Java evaluates operands left to right, so the first byte read is the low one: 0x34
		  // then 0x12 gives 0x1234.
		  return (readByte() & 0xFF) |
		          (readByte() & 0xFF) << 8;
	  }
  
	  private static int readFully(byte[] b, int off, int len) {

		  int count = len;
		  int offset = 0;
		  
		  try {
			  while (count > 0) {

				  int n =	dataStream.read(b, offset, count);
				  count -= n;
				  offset += n;
			  }  

		 } catch (Exception ex) {
		 }

		 readPosition += len;

		 return len;
	  }
	   
	  private static void readBlockTable() {
  
		  int blockCount;
  
		  // The last section's entry count comes from the file total, the others from the next
		  // section's start.
		  if (currentSection == sectionCount - 1) {
			  
		      blockCount = totalSize - sectionStart[currentSection];
		      
		  } else {
			  
		      blockCount = sectionStart[currentSection + 1] - sectionStart[currentSection];
		           
		  }
  
		 // One extra 32-bit little-endian offset marks the end of the last entry.
		 blockIndex = new int[blockCount + 1];
		  
		  for (int i = 0; i < blockCount + 1; i ++) {
			  blockIndex[i] =
				  (readByte() & 0xFF) |
				  (readByte() & 0xFF) << 8 | 
				  ((readByte() & 0xFF) << 16 |
				  (readByte() & 0xFF) << 24);
		  }
		  
	  }
	  
	  private static Object readObject(int entry) {

		  Object obj = null;
		  
	      seekEntry(entry);
	      
	      // The typed reader counts into bytesRead, not readPosition, so the count is reset before
	      // the read and added after it to keep seekEntry's position right.
	      bytesRead = 0;
	                 
	      obj = readTypedValue(dataStream);
            
	      readPosition += bytesRead;
	     
	      return obj;
	}
	  
	  private static void loadStringTable(String path) {
		  
		    // Loads only once. The count and each length are single bytes, so there are at most
		    // 255 strings of up to 255 bytes each.
		    if (dataBlocks == null) {
	
		        // Save the currently open stream.
		        InputStream i = dataStream;
	
		        // Open a stream to the String Table.
		        dataStream = openStream(path);
	
		        // Read the table of raw string data.
		        dataBlocks = new byte[readByte()][];
	
		        for (int j = 0; j < dataBlocks.length; ++j) {
	
		            dataBlocks[j] = new byte[readByte()];
		            readFully(dataBlocks[j], 0, dataBlocks[j].length);
		            
		        }
	
		        // Close the String Table stream.
		        try {
		             dataStream.close();
		        } catch (Exception ex) {
		        }
		        
		        // Restore the previously open stream.
		        dataStream = i;
		    }
	}
	  
	  static String getString(int index) {

		   // Needs loadStringTable to have run. An index past the table, or bytes that fail to
		   // decode, give an empty string.
		   if (index >= dataBlocks.length) {
		       return "";
		   }

		   String s = "";

		    try
		    {
		        s = new String(dataBlocks[index], "UTF-8");
		    } catch (Exception e)	{
		    }

		  return s;
	  }	  
	
	///////////////////////////////////////////////
	// graphics system
	///////////////////////////////////////////////
	
	static final void setClipRect(Graphics g, int x, int y, int clipX, int clipY) {

		g.setClip(x, y, clipX, clipY);
		
	}
	
	private static void drawLine(int x1, int y1, int x2, int y2) {
		
		screenGraphics.drawLine(x1, y1, x2, y2);
		
	}
	
	static final  void fillRectangle(Graphics g, int x, int y, int width, int height) {
	    
	    g.fillRect(x, y, width, height);        
	}
	
    static final void drawRectangle(int x, int y, int width, int height) {
    	screenGraphics.drawRect(x, y, width, height);
    	
    }
 	
	private static void drawImageSafe(Graphics g, Image img, int x, int y, int flags) {
		
            try {
            	        	
                  g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
                  
            } catch (Exception ex) {
            }
	}
	
	static final void drawTransformedRgb(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,	boolean processAlpha, boolean rotate, int transform) {
		
		if (transform != 0)
		{
			// Bit 4 of transform swaps width and height, and scanlength becomes the new width.
			if ((transform & 4) != 0)
			{
				int w = width;
				width = height;
				height = w;
				scanlength = width;
			}
			rgbData = Chunk.transformPixels(rgbData, width, height, transform);
		}
	
		g.drawRGB(
			rgbData,
			offset, 
			scanlength,
			x,
			y,
			width,
			height,
			processAlpha
		);
	}
	
	///////////////////////////////////////////////
	// memory
	///////////////////////////////////////////////
	
    private static Object readTypedValue(InputStream in) {

    	int b;
        Object data = null;
        
        try {
        	
            // Header byte: the high nibble is the element width code, the low three bits the array
            // kind, and bit 3 selects a 16-bit length over an 8-bit one. For example 0x19 gives a
            // short array with a UInt16 length and UInt16 elements.
            b = readUnsignedByte(in);
            int type = b >> 4;
            int arrayType = b & 0x7;
            int len = (b & 0x8) != 0 ? readUnsignedShort(in) : readUnsignedByte(in);

            switch (arrayType) {
            
                case 0: // byte
                {
                    byte[] a = new byte[len];

                    for (int i = 0; i < len; ++i) {
                        a[i] = (byte)readUnsignedByte(in);
                    }

                    data = a;
                    break;
                }
            case 1: // short
            {
                short[] a = new short[len];
                // Code 0 stores each element as one byte, sign-extended by the (byte) cast.
                if (type == 0) {
                    for (int i = 0; i < len; ++i) {
                    	a[i] = (byte)readUnsignedByte(in);
                    }
                } else {
                    for (int i = 0; i < len; ++i) {
                        a[i] = (short)readUnsignedShort(in);
                    }
                }
                data = a;
                break;
            }
                case 2: // int
                {
                    int[] a = new int[len];

                    if (type == 0) {

                        for (int i = 0; i < len; ++i) {
                        	a[i] = (byte) readUnsignedByte(in);
                        }

                    } else if (type == 1) {

                        // Code 1 stores 16-bit values, sign-extended into the int.
                        for (int i = 0; i < len; ++i) {
                        	a[i] = (short) readUnsignedShort(in);
                        }

                    } else {

                        for (int i = 0; i < len; ++i) {
                            a[i] = readInt(in);
                        }

                    }

                    data = a;
                    break;
                }

                // Kinds 3 to 7 are arrays of arrays. The low two bits pick byte, short or int;
                // code 2 gives two dimensions and any other code three. Each element carries its
                // own header and is read recursively.
                default:
                {
                    Object[] a;

                    switch (arrayType & 0x3) {
                    
                        case 0: // byte
	                            if (type == 2) {
	                                a = new byte[len][];
	                            } else {
	                                a = new byte[len][][];
	                            }
	                            break;
                      case 1: // short
	                            if (type == 2) {
	                                a = new short[len][];
	                            } else {
	                                a = new short[len][][];
	                            }
	                            break;

                        default: // int
                            	if (type == 2) {
                                	a = new int[len][];
                            	} else {
                                	a = new int[len][][];
                            	}
                            	break;
                    }

                    for (int i = 0; i < len; ++i) {
                        a[i] = readTypedValue(in);
                    }

                    data = a;
                }
            }

        } catch (Exception ex) {        	               
        }

        // data is set only after a full read, so any exception returns null. Nested calls catch
        // their own, so a bad nested element leaves only that slot null.
        return data;
    }
	
	  private static int readUnsignedByte(InputStream in) throws IOException {

			int i = in.read();
			
		  if (i >= 0) {
		      ++bytesRead;
		  }

		  return i;
	  }
	
	  private static int readUnsignedShort(InputStream in) throws IOException {
		  
	     return	readUnsignedByte(in) & 0xFF | (readUnsignedByte(in) & 0xFF) << 8;
	  }
	
	  private static int readInt(InputStream in) throws IOException {
			  
		  int i =	readUnsignedByte(in) & 0xFF			  
				  | (readUnsignedByte(in) & 0xFF) << 8
				  | ((readUnsignedByte(in) & 0xFF) << 16
				  | (readUnsignedByte(in) & 0xFF) << 24);
		
		  return i;
	  }
	  
	  private static int readBytesFully(InputStream in, byte[] b, int off,	int len)	{
		  
		  int count = len;
	      int offset = 0;

	      try {

	          while (count > 0) {

	              int n = in.read(b, offset, count);
	              
	              count -= n;
	              offset += n;
	              
	          }

	      } catch (Exception e) {
	      }

	    bytesRead += len;  
	  return len;
	  }
	  
	  private static int readStringTable(InputStream in)	  {
		  
          try    {
        	  
              stringCount = readInt(in);

              // Offsets are end positions: slot 0 stays 0 and the last slot is the total byte
              // count, so string i spans offsets i to i + 1.
              stringOffsets = new int[stringCount + 1];
        	  
              for (int i = 1; i < stringCount + 1; ++i) {
            	  stringOffsets[i] = readInt(in);
              }

              stringBytes = new byte[stringOffsets[stringCount]];

              readBytesFully(in, stringBytes, 0, stringBytes.length);
              
          } catch (Exception ex) {	        
		  }

          	// Returns the bytes held. For 3 strings totalling 20 bytes this is 20 + 4 * 4 = 36.
          	return stringBytes.length + ((stringCount + 1) << 2);

	  }
	  
	  private static String decodeUtf8(byte[] bytes, int off, int len) {

		   // Each char takes at least one byte, so len chars is enough; k holds the real count.
		   char[] chars = new char[len];
		   int i = off;
		   int len2 = off + len;
		   int k = 0;

		   while (i < len2) {

		       if ((bytes[i] & (byte)0x80) == (byte)0) {

		           chars[k++] = (char)bytes[i++];

		       } else if ((bytes[i] & (byte)0xE0) == (byte)0xE0 && i + 2 < len2 && (bytes[i+1] & (byte)0xC0) == (byte)0x80 &&	(bytes[i+2] & (byte)0xC0) == (byte)0x80)  {

		           chars[k++] = (char)((bytes[i] & 0xF) << 12 | (bytes[i+1] & 0x3F) << 6 | (bytes[i+2] & 0x3F));

		           i += 3;

		       } else if ((bytes[i] & (byte)0xC0) == (byte)0xC0 && i + 1 < len2 && (bytes[i+1] & (byte)0xC0) == (byte)0x80)   {

		           chars[k++] = (char)((bytes[i] & 0x1F) << 6 | (bytes[i+1] & 0x3F));

		           i += 2;

		       }   else  {
		           // Invalid or truncated sequence.
		           return "";
		       }

		   }

		   return new String(chars, 0, k);
	  	}
	  
	  private static String getStringAt(int index)   {

		   if (strings != null)    {
		       return strings[index];
		   }

		   String str = null;

		      try      {    

		          int dataSize = stringOffsets[index + 1] - stringOffsets[index];  
		          
		          // A zero-length string comes back as null, not as an empty string.
		          if (dataSize == 0)          {
		              return null;
		          }

	              if (encoding.equals("UTF-8"))          {
	                  // own UTF-8 decoder
	                  str = decodeUtf8(stringBytes, stringOffsets[index], dataSize);
	              }  else   
	              {
	                  str = new String(stringBytes, stringOffsets[index], dataSize, encoding);
	              }
	         
		      } catch (Exception ex) {
		    	  
		      }

		      return str;
	  }
	    
	  private static void buildStringCache() {

		  // Needs stringOffsets and stringBytes still present. After decoding they are dropped,
		  // and getStringAt then reads only the cache.
		  String[] cache = new String[stringCount];
		        
		  for (int i = 0; i < stringCount; ++i)
		  {
			  cache[i] = getStringAt(i);
		  }
		  
		  strings = cache;
		  stringOffsets = null;
		  stringBytes = null;
		  
		  System.gc();
	  }
	  
	  private static void clearStringCache() {
		  
		   if (strings != null) {
			   
		       for (int i = 0; i < stringCount; ++i) {
		    	   strings[i] = null;
		       }
		       
		       strings = null;
		   }
		   
		   stringOffsets = null;
		   stringBytes = null;
		   stringCount = 0;
	  }
	  
	 ////////////////////////////////////////
	  // number and message formatting
	  ////////////////////////////////////////	  
	  
	  // Groups thousands with the separator chosen by format
	  private static String formatNumber(int number, int format) {
	      String result = "";
	      String separator = "";

	      // Every number below 1000, negatives included, is returned without grouping.
	      if (number < 1000) {
	          return number + "";
	      }

	      switch (format) {

	          case 0:
	          case 7:
	          case 8:
	          case 9:
	              separator = ",";
	              break;

	          case 1:
	          case 5:
	                  separator = ".";
	                  break;

	          case 2:
	          case 6:
	          case 4:
	          case 10:
	              // These formats group only from five digits up, so 5000 stays 5000 and 12345
	              // becomes 12 345.
	              if (number >= 10000) {
	                  separator = " ";
	              }
	              break;

	          case 12:
	          case 3:
	          case 13:
	              separator = " ";
	              break;

	          case 11:
	          case 14:
	              if (number >= 10000) {
	                  separator = ".";
	              }
	              break;

	          default:
	          return number + "";

	      }

      int i = (number % 1000 < 0) ? - (number % 1000) : number % 1000;
      
      int j = number / 1000;

      // Groups of three are built from the right and zero-padded; the leftmost group is added
      // unpadded once j reaches 0. With format 0, 1234567 gives 1,234,567 and 1000 gives 1,000.
      while (i != 0 || j != 0) {

           if (i < 10) {
               result = "00" + (i < 0 ? -i : i) + result;
           } else if (i < 100) {
               result = "0" + (i < 0 ? -i : i) + result;
           } else {
               result = (i < 0 ? -i : i) + result;
           }
      		
           i = j % 1000;

           j /= 1000;

           if (j != 0) {
               result = separator + result;
           } else if (i != 0) {
               result = i + separator + result;
               i = 0;
           }
      }

      return result;
    }
	
    private static String formatMessage(String fmstring, String[] data) {

        String m = "";

        int start = fmstring.indexOf('%');

        int index = start;

        if (start < 0) {
            return fmstring;
        }

        start = 0;

        // Only %s followed by one digit n is replaced, by data[n]; any other % stays as written.
        // "Score %s0 of %s1" with {"5", "9"} gives "Score 5 of 9". data must hold every index
        // used.
        do {

            index = fmstring.indexOf('%', index);
            
            // A % at the very end cannot start a placeholder, so the rest is copied and the loop
            // ends.
            if (index < 0 || index == fmstring.length() - 1) {
            	
                m += fmstring.substring(start);
                
                index = -1;
                
            } else if (fmstring.charAt(index + 1) == 's') {
            	
                // It's a '%s'. See if it is followed by a digit.

                int n = -1;
                
                if (index + 2 < fmstring.length()) {
                	
                    n = fmstring.charAt(index + 2) - '0';
                    
                }

                if (n < 0 || n > 9) {

                    ++index;
                    
                } else {

                    m += fmstring.substring(start, index);
                    m += data[n];

                    start = index + 3;
                    index = start;
                }
                
            } else {
            	
                ++index;
                
            }

        } while (index >= 0);

        return m;
    }
	 
	 ////////////////////////////////////////
	// RMS
	////////////////////////////////////////	    
    
    private static void closeRecordStore() {

        if (recordStore == null) {
            return;
        }

        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }

        recordStore = null;
    }

    private static void openRecordStore(String recordStoreName) throws RecordStoreException {
    	
        recordStore = RecordStore.openRecordStore(recordStoreName, true);
    }

    private static byte[] loadRecord(String recordStoreName) {; return readRecord(recordStoreName); }

    private static byte[] readRecord(String recordStoreName) {

        byte record[] = null;

        try {

            openRecordStore(recordStoreName);

            // Only record 1 is used. An empty store gives null, and so does any store error.
            if (recordStore.getNumRecords() > 0) {
            	
                record = recordStore.getRecord(1);
                
            }

        } catch (RecordStoreException ex) {
        	
           	new StringBuffer().append("ERROR! Failed reading from RMS: ").append(ex);
            record = null;
        }

        // The store is closed after each read or write.
        closeRecordStore();

        return record;
    }

    private static void saveRecord(String recordStoreName, byte[] data) {

        int offset = 0;
        int numBytes = data.length;

        try {

            openRecordStore(recordStoreName);

            if (recordStore.getNumRecords() > 0) {
            	
                recordStore.setRecord(1, data, offset, numBytes);
                
            } else {
            	
                // The first record added to a new store gets ID 1, which readRecord reads back.
                recordStore.addRecord(data, offset, numBytes);
            }

        } catch (RecordStoreException ex) {
        	// Failed to write to RMS
        }

        closeRecordStore();

    }
    
  	public static void setFillValue(int value) {
  	    // Refills the 256 slots only on the first call or when the value changes.
  	    if (value != fillValue || backBuffer2 == null)   {
  	    	
  	        fillValue = value;

  	        if (backBuffer2 == null) {
  	            backBuffer2 = new int[256];
  	        }
  	        
  	        int i = 256;
  	        
  	        while (i > 0)   {
  	            backBuffer2[--i] = value;
  	        }

  	    }
  	}

	}
