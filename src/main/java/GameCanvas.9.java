import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that keeps the game's shared static state and provides drawing helpers, packed resource
 * decoding, the string table and record storage.
 */
public class GameCanvas
  extends Canvas
  implements Runnable
{
  public static boolean bufferReady;
  private static int[] itemIds;
  public static int lastKey;
  public static boolean bonusEnabled;
  public static int[] palette;
  private static long lastBlinkTime;
  private static boolean stateFlag;
  private static Graphics bufferGraphics;
  static int[] levelData2;
  public static int cursorRow;
  private static boolean dirty;
  public static Image[] images;
  public static Sprite[] sprites;
  public static Animator currentScene;
  private static Animator menuList;
  public static Animator cursorAnim;
  public static Sprite[] spriteSheets;
  public static short[] indexTable;
  public static int cursorCol;
  public static final String[] labels;
  public static int[] boundsMax;
  public static int[] cellTable;
  public static Actor[] enemies;
  public static final int[][] collisionTable;
  public static byte[][][] animationFrames;
  public static Cutscene activeEntityGroup;
  private static int[][][] animTable;
  private static ByteArrayInputStream[] soundStreams;
  public static Graphics screenGraphics = null;
  private static int screenWidth = 128;
  private static int screenHeight = 160;
  private static int angle180;
  private static InputStream resourceStream;
  private static int readLimit;
  private static int bytesConsumed;
  private static int levelStep;
  private static String encoding;
  private static byte[] stringData;
  private static int[] pathOffsets;
  private static String[] pathNames;
  private static String labelZero;
  private static String labelOne;
  private static String labelTwo;
  private static String labelThree;
  private static String labelFour;
  private static String labelFive;
  private static String labelSix;
  private static String labelSeven;
  private static String labelEight;
  private static String labelNine;
  private static String labelTen;
  private static String labelEleven;
  private static String labelTwelve;
  private static String labelThirteen;
  private static String labelFourteen;
  private static RecordStore recordStore;
  private static int fillColor;
  private static int[] fillPattern;
  
  static int readInt()
  {
    // Java evaluates the operands from left to right, so the first byte read becomes the lowest
    // byte (little-endian).
    return readByte() & 0xFF | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24;
  }
  
  static int readFully(byte[] buffer, int offset, int length)
  {
    int position = 0;
    int remaining = length;
    try
    {
      while (remaining > 0)
      {
        int read = resourceStream.read(buffer, position, remaining);
        remaining -= read;
        position += read;
      }
    }
    catch (Exception e) {}
    // The requested length is counted, not the number of bytes actually returned by the stream.
    readLimit += length;
    return length;
  }
  
  static final Object readObjectAt(int locationX)
  {
    int offsetX = locationX;
    seekChunk(locationX);
    // bytesConsumed is reset so that only this value's bytes are added to readLimit.
    bytesConsumed = 0;
    Object value = readTypedValue(resourceStream);
    readLimit += bytesConsumed;
    return value;
  }
  
  static final int getScreenWidth()
  {
    return screenWidth;
  }
  
  static final int getScreenHeight()
  {
    return screenHeight;
  }
  
  static final void runGarbageCollector()
  {
    System.gc();
  }
  
  static final void setDrawColor(int color)
  {
    screenGraphics.setColor(color);
  }
  
  static final int getCurrentClipX()
  {
    return screenGraphics.getClipX();
  }
  
  static final int getCurrentClipY()
  {
    return screenGraphics.getClipY();
  }
  
  static final int getCurrentClipWidth()
  {
    return screenGraphics.getClipWidth();
  }
  
  static final int getCurrentClipHeight()
  {
    return screenGraphics.getClipHeight();
  }
  
  static final void setCurrentClip(int x, int y, int width, int height)
  {
    setClip(screenGraphics, x, y, width, height);
  }
  
  static final int getClipX2(Graphics graphics)
  {
    return graphics.getClipX();
  }
  
  static final int getClipY2(Graphics graphics)
  {
    return graphics.getClipY();
  }
  
  static final int getClipWidth2(Graphics graphics)
  {
    return graphics.getClipWidth();
  }
  
  static final int getClipHeight2(Graphics graphics)
  {
    return graphics.getClipHeight();
  }
  
  static final void intersectClip(Graphics graphics, int x, int y, int width, int height)
  {
    graphics.clipRect(x, y, width, height);
  }
  
  static final void setClip(Graphics gc, int x, int y, int width, int height)
  {
    gc.setClip(x, y, width, height);
  }
  
  static final boolean isGraphicsPresent(Graphics graphics)
  {
    if (graphics != null) {
      return true;
    }
    return false;
  }
  
  static final void drawLineCurrent(int x1, int y1, int x2, int y2)
  {
    drawLine(screenGraphics, x1, y1, x2, y2);
  }
  
  static final void drawLine(Graphics gc, int x1, int y1, int x2, int y2)
  {
    gc.drawLine(x1, y1, x2, y2);
  }
  
  static final void fillRectCurrent(int x, int y, int width, int height)
  {
    fillRect(screenGraphics, x, y, width, height);
  }
  
  static final void fillRect(Graphics gc, int x, int y, int width, int height)
  {
    gc.fillRect(x, y, width, height);
  }
  
  static final void drawRectCurrent(int x, int y, int width, int height)
  {
    screenGraphics.drawRect(x, y, width, height);
  }
  
  static final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
  {
    screenGraphics.drawRoundRect(x, y, width, 25, 5, 7);
  }
  
  static final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
  {
    screenGraphics.fillRoundRect(x, y, width, 25, 5, 7);
  }
  
  static final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    screenGraphics.fillArc(x, y, width, height, startAngle, arcAngle);
  }
  
  static final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    screenGraphics.drawArc(x, y, width, height, startAngle, arcAngle);
  }
  
  static final void drawText(String text, int x, int y, int anchor)
  {
    int offset = anchor;
    // VCENTER is not allowed for text, so it is replaced by BASELINE
    if ((anchor & 0x2) != 0) {
      offset = anchor & 0xFFFFFFFD | 0x40;
    }
    try
    {
      screenGraphics.drawString(text, x, y, offset);
    }
    catch (Exception e) {}
  }
  
  static final void drawImage(Graphics gc, Image img, int x, int y, int anchor)
  {
    // always drawn with TOP | LEFT
    try
    {
      gc.drawImage(img, x, y, 20);
    }
    catch (Exception e) {}
  }
  
  static final Image createImage(int[] rgbData, int width, int height, boolean processAlpha)
  {
    return Image.createRGBImage(rgbData, width, height, processAlpha);
  }
  
  static final void drawPixels(Graphics gc, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
  {
    // Transform 0 draws the pixels unchanged through drawRGB.
    drawPixelsTransformed(gc, rgbData, offset, scanlength, x, y, width, height, processAlpha, true, 0);
  }
  
  static final void drawPixelsTransformed(Graphics gc, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean reserved, int transform)
  {
    int[] pixels = rgbData;
    int drawWidth = width;
    int drawHeight = height;
    int drawScanlength = scanlength;
    if (transform != 0)
    {
      // rotated transforms swap the width and height
      if ((transform & 0x4) != 0)
      {
        int swap = drawWidth;
        drawWidth = drawHeight;
        drawHeight = swap;
        drawScanlength = drawWidth;
      }
      pixels = Sprite.transformPixels(pixels, drawWidth, drawHeight, transform);
    }
    gc.drawRGB(pixels, offset, drawScanlength, x, y, drawWidth, drawHeight, processAlpha);
  }
  
  static int writeByte(byte[] buffer, int position, byte value)
  {
    buffer[(position++)] = value;
    return position;
  }
  
  /**
   * Stores low byte first and returns the next free position, so writes can be chained. Example:
   * 0x1234 gives 0x34, 0x12.
   */
  static int writeShort(byte[] buffer, int position, short value)
  {
    buffer[(position++)] = ((byte)value);
    buffer[(position++)] = ((byte)(value >>> 8));
    return position;
  }
  
  static int writeInt(byte[] buffer, int position, int value)
  {
    buffer[(position++)] = ((byte)value);
    buffer[(position++)] = ((byte)(value >>> 8));
    buffer[(position++)] = ((byte)(value >>> 16));
    buffer[(position++)] = ((byte)(value >>> 24));
    return position;
  }
  
  static byte peekByte(byte[] buffer, int position)
  {
    return buffer[2];
  }
  
  /**
   * The result is signed, so bytes FF FF read back as -1.
   */
  static short readShort(byte[] buffer, int position)
  {
    return (short)(buffer[(position++)] & 0xFF | (buffer[position] & 0xFF) << 8);
  }
  
  static int readIntAt(byte[] buffer, int position)
  {
    return buffer[(position++)] & 0xFF | (buffer[(position++)] & 0xFF) << 8 | (buffer[(position++)] & 0xFF) << 16 | (buffer[position] & 0xFF) << 24;
  }
  
  /**
   * Reads a tagged array: the low three bits give the element type, bit 3 a two-byte length,
   * the high bits the stored width or the nesting depth.
   */
  private static Object readTypedValue(InputStream in)
  {
    Object result = null;
    try
    {
      int tag = readUnsignedByte(in);
      int dimensions = tag >> 4;
      int baseType = tag & 0x7;
      boolean isLarge = (tag & 0x8) != 0;
      
      int length = isLarge ? readUnsignedShort(in) : readUnsignedByte(in);
      switch (baseType)
      {
      case 0: 
      {
        byte[] bytes = new byte[length];
        for (int n = 0; n < length; n++) {
          bytes[n] = ((byte)readUnsignedByte(in));
        }
        result = bytes;
        break;
      }
      case 1: 
      {
        short[] shorts = new short[length];
        // With a zero width field each short is stored as one signed byte; otherwise it is stored
        // as two bytes, low byte first.
        if (dimensions == 0) {
          for (int n = 0; n < length; n++) {
            shorts[n] = ((byte)readUnsignedByte(in));
          }
        } else {
          for (int n = 0; n < length; n++) {
            shorts[n] = ((short)readUnsignedShort(in));
          }
        }
        result = shorts;
        break;
      }
      case 2: 
      {
        int[] ints = new int[length];
        // Width 0 stores signed bytes, 1 stores signed 16-bit values, and anything else stores
        // full four-byte ints.
        if (dimensions == 0) {
          for (int n = 0; n < length; n++) {
            ints[n] = ((byte)readUnsignedByte(in));
          }
        } else if (dimensions == 1) {
          for (int n = 0; n < length; n++) {
            ints[n] = ((short)readUnsignedShort(in));
          }
        } else {
          for (int n = 0; n < length; n++) {
            ints[n] = readInt32(in);
          }
        }
        result = ints;
        break;
      }
      default: 
      {
        Object[] elements;
        // Types 3 to 7 are nested arrays whose element type is the low two bits. A depth of 2
        // gives a two-level array, and any other depth gives three levels.
        switch (baseType & 0x3)
        {
        case 0: 
          if (dimensions == 2) {
            elements = new byte[length][];
          } else {
            elements = new byte[length][][];
          }
          break;
        case 1: 
          if (dimensions == 2) {
            elements = new short[length][];
          } else {
            elements = new short[length][][];
          }
          break;
        default: 
          if (dimensions == 2) {
            elements = new int[length][];
          } else {
            elements = new int[length][][];
          }
        }
        for (int n = 0; n < length; n++) {
          elements[n] = readTypedValue(in);
        }
        result = elements;
      }
      }
    }
    catch (Exception exception)
    {
      result = null;
    }
    return result;
  }
  
  private static int readUnsignedByte(InputStream in)
    throws IOException
  {
    int b = in.read();
    if (b >= 0) {
      // Only bytes actually returned are counted. End of stream (-1) adds nothing.
      bytesConsumed += 1;
    }
    return b;
  }
  
  private static int readUnsignedShort(InputStream in)
    throws IOException
  {
    return readUnsignedByte(in) & 0xFF | (readUnsignedByte(in) & 0xFF) << 8;
  }
  
  private static int readInt32(InputStream in)
    throws IOException
  {
    return readUnsignedByte(in) & 0xFF | (readUnsignedByte(in) & 0xFF) << 8 | (readUnsignedByte(in) & 0xFF) << 16 | (readUnsignedByte(in) & 0xFF) << 24;
  }
  
  private static int readStreamFully(InputStream in, byte[] buffer, int offset, int length)
  {
    int position = 0;
    int remaining = length;
    try
    {
      while (remaining > 0)
      {
        int read = in.read(buffer, position, remaining);
        remaining -= read;
        position += read;
      }
    }
    catch (Exception e) {}
    // Like readFully, this counts the requested length into bytesConsumed.
    bytesConsumed += length;
    return length;
  }
  
  /**
   * Indices outside 0 to 14 return null.
   */
  static String getLabel(int index)
  {
    switch (index)
    {
    case 0: 
      return labelZero;
    case 1: 
      return labelOne;
    case 2: 
      return labelTwo;
    case 3: 
      return labelThree;
    case 4: 
      return labelFour;
    case 5: 
      return labelFive;
    case 6: 
      return labelSix;
    case 7: 
      return labelSeven;
    case 8: 
      return labelEight;
    case 9: 
      return labelNine;
    case 10: 
      return labelTen;
    case 11: 
      return labelEleven;
    case 12: 
      return labelTwelve;
    case 13: 
      return labelThirteen;
    case 14: 
      return labelFourteen;
    }
    return null;
  }
  
  private static int loadStringTable(InputStream in)
  {
    try
    {
      levelStep = readInt32(in);
      // Slot 0 stays 0 and slot i holds the end of string i - 1, so string i spans pathOffsets[i]
      // to pathOffsets[i + 1] and the last offset is the total text size.
      pathOffsets = new int[levelStep + 1];
      for (int i = 1; i < levelStep + 1; i++) {
        pathOffsets[i] = readInt32(in);
      }
      stringData = new byte[pathOffsets[levelStep]];
      readStreamFully(in, stringData, 0, stringData.length);
    }
    catch (Exception e) {}
    // The shift binds after the addition, so this is (count + 1) * 4 plus the text bytes. Example:
    // 3 strings with 40 text bytes give 40 + 16 = 56.
    return stringData.length + (levelStep + 1 << 2);
  }
  
  static void loadResource(String name, int flags)
  {
    int chunk = 0;
    String str = name;
    // The old table is dropped before chunk 0 of the new resource is read, so a failed load leaves
    // no stale strings behind.
    clearStringTable();
    openResource(str);
    seekChunk(chunk);
    loadStringTable(resourceStream);
    releaseResource();
  }
  
  private static String decodeUtf8(byte[] data, int offset, int length)
  {
    char[] chars = new char[length];
    int i = 0;
    int k = offset;
    for (int m = offset + length; k < m; k++) {
      if ((data[k] & 0x80) == 0)
      {
        chars[(i++)] = ((char)data[k]);
      }
      else if (((data[k] & 0xE0) == 224) && (k + 2 < m) && ((data[(k + 1)] & 0xC0) == 128) && ((data[(k + 2)] & 0xC0) == 128))
      {
        chars[(i++)] = ((char)((data[k] & 0xF) << 12 | (data[(k + 1)] & 0x3F) << 6 | data[(k + 2)] & 0x3F));
        k += 2;
      }
      else if (((data[k] & 0xC0) == 192) && (k + 1 < m) && ((data[(k + 1)] & 0xC0) == 128))
      {
        chars[(i++)] = ((char)((data[k] & 0x1F) << 6 | data[(k + 1)] & 0x3F));
        k++;
      }
      else
      {
        // Any malformed, truncated or four-byte sequence makes the whole string empty, not just
        // the bad character.
        return "";
      }
    }
    return new String(chars, 0, i);
  }
  
  static String getStringAt(int index)
  {
    try
    {
      int length = pathOffsets[(index + 1)] - pathOffsets[index];
      // An empty entry reads as null, not as an empty string. A bad index or a decoding failure
      // also returns null.
      if (length == 0) {
        return null;
      }
      String text;
      if (!encoding.equals("UTF-8")) {
        text = new String(stringData, pathOffsets[index], length, encoding);
      } else {
        text = decodeUtf8(stringData, pathOffsets[index], length);
      }
      return text;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  private static void clearStringTable()
  {
    if (pathNames != null)
    {
      // Entries are cleared before the array itself is released.
      for (int i = 0; i < levelStep; i++) {
        pathNames[i] = null;
      }
      pathNames = null;
    }
    pathOffsets = null;
    stringData = null;
    levelStep = 0;
  }
  
  /** Replaces each %s0 .. %s9 in the pattern with the matching argument. */
  private static String formatString(String pattern, String argument)
  {
    String[] arguments = { argument };
    String source = pattern;
    String output = "";
    if (source.indexOf('%') < 0) {
      return source;
    }
    int start = 0;
    int k = 0;
    do
    {
      if (((k = source.indexOf('%', k)) < 0) || (k == source.length() - 1))
      {
        output = output + source.substring(start);
        k = -1;
      }
      else if (source.charAt(k + 1) == 's')
      {
        int m = -1;
        if (k + 2 < source.length()) {
          m = source.charAt(k + 2) - '0';
        }
        if ((m >= 0) && (m <= 9))
        {
          output = output + source.substring(start, k) + arguments[m];
          // Skips the three characters of the marker, so the next search starts after it.
          start = k = k + 3;
        }
        else
        {
          k++;
        }
      }
      else
      {
        k++;
      }
    } while (k >= 0);
    return output;
  }
  
  private static void closeRecordStore()
  {
    if (recordStore == null) {
      return;
    }
    try
    {
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException e) {}
    recordStore = null;
  }
  
  private static void openRecordStore(String name)
    throws RecordStoreException
  {
    // true creates the store when it does not exist yet.
    recordStore = RecordStore.openRecordStore(name, true);
  }
  
  static byte[] loadRecord(String name)
  {
    return loadRecordSafe(name);
  }
  
  /**
   * Only record 1 is used. Returns null when the store is empty or cannot be opened, and the store
   * is closed in every case.
   */
  private static byte[] loadRecordSafe(String name)
  {
    byte[] data = null;
    try
    {
      openRecordStore(name);
      if (recordStore.getNumRecords() > 0) {
        data = recordStore.getRecord(1);
      }
    }
    catch (RecordStoreException e)
    {
      data = null;
    }
    closeRecordStore();
    return data;
  }
  
  /**
   * data must not be null. The first save adds the record, and later saves overwrite record 1.
   * Store errors are ignored.
   */
  static void saveRecord(String name, byte[] data)
  {
    int length = data.length;
    try
    {
      openRecordStore(name);
      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, data, 0, length);
      } else {
        recordStore.addRecord(data, 0, length);
      }
    }
    catch (RecordStoreException e) {}
    closeRecordStore();
  }
  
  public static void setFillPattern(int color)
  {
    // The 256 entries form one 16x16 tile. It is refilled only when the colour changes or on first
    // use.
    if ((color != fillColor) || (fillPattern == null))
    {
      fillColor = color;
      if (fillPattern == null) {
        fillPattern = new int[256];
      }
      for (int k = 256; k > 0; fillPattern[(--k)] = color) {}
    }
  }
  
  /** Fills the rectangle, limited to the current clip, with the fill pattern in 16x16 tiles. */
  public static void fillClippedRect(Graphics g, int x, int y, int width, int height)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int left = x > clipX ? x : clipX;
    int top = y > clipY ? y : clipY;
    int fillWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
    int fillHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
    if ((fillWidth > 0) && (fillHeight > 0))
    {
      // Tiles are always 16 wide and may run past the right or bottom edge, so the clip is
      // narrowed to the intersection before drawing and restored afterwards.
      setClip(g, left, top, fillWidth, fillHeight);
      // Below 256 pixels the whole area fits in the 16x16 pattern, so it is drawn in one call with
      // the fill width as scanlength.
      if (fillWidth * fillHeight < 256)
      {
        drawPixels(g, fillPattern, 0, fillWidth, left, top, fillWidth, fillHeight, true);
      }
      else
      {
        int right = fillWidth + left;
        int bottom = fillHeight + top;
        for (int tileX = left; tileX < right; tileX += 16) {
          for (int tileY = top; tileY < bottom; tileY += 16) {
            drawPixels(g, fillPattern, 0, 16, tileX, tileY, 16, 16, true);
          }
        }
      }
      setClip(g, clipX, clipY, clipWidth, clipHeight);
    }
  }
  
  /**
   * Touch input is ignored. These handlers do nothing.
   */
  protected void pointerReleased(int x, int y) {}
  
  protected void pointerPressed(int x, int y) {}
  
  protected void pointerDragged(int x, int y) {}
}
