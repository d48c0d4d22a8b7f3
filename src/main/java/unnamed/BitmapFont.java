/*
 * Draws text from bitmap font sheets and measures it with per-glyph advance tables. init must run
 * first: it fills the static per-font arrays for four fonts from resource table 8, and every other
 * method reads them. A character is mapped to a glyph index by its position in charTable. That
 * index picks both the advance and the glyph's cell in a sheet laid out 16 cells wide and 9 high.
 * drawString resolves the anchor, picks a font by size and image id, then draws each glyph by
 * offsetting the whole sheet so the wanted cell lands at the pen.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
  /**
   * A glyph's index is its position in this table; it indexes the advance tables and the sheet
   * cells alike.
   */
  private static char[] charTable;
  private static byte[] glyphWidths;
  private static byte[] glyphHeights;
  private static byte[][] glyphAdvances;

  public static void init() {
    // Repeated calls keep the first load.
    if (BitmapFont.charTable == null) {
      BitmapFont.charTable = " !\"#$%&'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u201c\u201e\u20ac*\u00bd\u00bc\u00be  \u0082\u200b\n\u00a0\u00ad".toCharArray();
      glyphWidths = new byte[4];
      glyphHeights = new byte[4];
      glyphAdvances = new byte[4][];
      for (int i = 0; i < 4; ++i) {
        int imgId = ResourceManager.getCell(8, i, 0);
        int advancesId = ResourceManager.getCell(8, i, 1);
        // The sheet holds 16 by 9 cells, so a 128 by 90 image gives 8 by 10 pixel cells.
        glyphWidths[i] = (byte) (ResourceManager.getWidth(imgId) / 16);
        glyphHeights[i] = (byte) (ResourceManager.getHeight(imgId) / 9);
        // The advance bytes are read in charTable order, so advance[i] belongs to charTable[i].
        glyphAdvances[i] = ResourceManager.getBytes(advancesId);
      }
    }
  }

  /**
   * A linear scan that returns the first matching position, or -1 for a character not in the
   * table.
   */
  private static final int indexOf(char ch) {
    char[] table = BitmapFont.charTable;
    for (int i = 0; i < table.length; ++i) {
      if (ch == table[i]) {
        return i;
      }
    }
    return -1;
  }

  public static final int getFontHeight(Font font) {
    int fontIndex = getFontIndex(font);
    return BitmapFont.glyphHeights[fontIndex];
  }

  public static final int getCharWidth(Font font, char ch) {
    byte width = 0;
    int idx;
    // This character is measured with the advance at index 0.
    if (ch == '\u0093') {
      idx = 0;
    } else {
      idx = indexOf(ch);
      // Glyph indices 144, 145, 146 and 148 are treated as absent, so those characters have zero
      // width and are never drawn.
      switch (idx) {
        case 146:
        case 145:
        case 144:
        case 148:
          idx = -1;
      }
    }
    if (idx != -1) {
      int fontIdx = getFontIndex(font);
      width = BitmapFont.glyphAdvances[fontIdx][idx];
    }
    return width;
  }

  public static final int getStringWidth(Font font, String text) {
    return getStringWidthRange(font, text, 0, text.length());
  }

  /**
   * The end is clamped to the string length, but start is not checked. Only positive advances are
   * summed: start 3 with len 10 on a 5-character string sums characters 3 and 4.
   */
  public static final int getStringWidthRange(Font font, String text, int start, int len) {
    int totalWidth = 0;
    int strLen = text.length();
    int end = start + len;
    if (end > strLen) end = strLen;
    for (int i = start; i < end; ++i) {
      int charWidth;
      if ((charWidth = getCharWidth(font, text.charAt(i))) > 0) {
        totalWidth += charWidth;
      }
    }
    return totalWidth;
  }

  public static void drawString(Graphics g, Font font, int imgId, String text, int x, int y, int anchor) {
    drawStringRange(g, font, imgId, text, x, y, 0, 0, text.length(), anchor);
  }

  /**
   * spacing adds extra pixels after each drawn glyph; drawString passes 0.
   */
  private static void drawStringRange(Graphics g, Font font, int imgId, String text, int x, int y, int spacing, int start, int end, int anchor) {
    // BASELINE lifts the text by the font height minus 2.
    if (anchor != 0) {
      if ((anchor & Graphics.HCENTER) != 0) {
        // HCENTER moves the pen left by half the width: width 50 gives x - 25.
        x -= getStringWidth(font, text) >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
        x -= getStringWidth(font, text);
      }
      if ((anchor & Graphics.BOTTOM) != 0) {
        y -= getFontHeight(font);
      } else if ((anchor & Graphics.BASELINE) != 0) {
        y -= getFontHeight(font) - 2;
      }
    }
    // This prefers a font whose image id and size both match, and otherwise falls back to the
    // size-only choice.
    int fontIndex = findFontIndex(font, imgId);
    Image image = ResourceManager.getImage(ResourceManager.getCell(8, fontIndex, 0));
    byte charWidth = glyphWidths[fontIndex];
    byte charHeight = glyphHeights[fontIndex];
    byte[] widths = glyphAdvances[fontIndex];
    if (end > text.length()) end = text.length();
    // Paired with restoreClip after the loop.
    Engine.saveClip(g);
    for (int i = start; i < end; ++i) {
      char ch = text.charAt(i);
      int idx;
      if (ch == '\u0093') {
        idx = 0;
      } else {
        idx = indexOf(ch);
        switch (idx) {
          case 146:
          case 145:
          case 144:
          case 148:
            idx = -1;
        }
      }
      if (idx != -1) {
        int advance;
        if ((advance = widths[idx]) > 0) {
          // glyphs are laid out 16 per row in the font image
          int col = idx & 15;
          int row = idx >> 4;
          // Index 37 gives column 5 and row 2, so the sheet is drawn at x - 5*cellWidth, y -
          // 2*cellHeight.
          if (Engine.isInClip(g, x, y, charWidth, charHeight)) {
            g.drawImage(image, x - col * charWidth, y - row * charHeight, Graphics.TOP | Graphics.LEFT);
          }
          // Glyphs with a zero advance are neither drawn nor moved past.
          x += advance + spacing;
        }
      }
    }
    Engine.restoreClip(g);
  }

  /**
   * Font.SIZE_MEDIUM is 0, so it is bumped to 1 to take part in the bitmask test against column 2.
   * The first of the four fonts sharing a bit wins, and font 0 is the fallback.
   */
  private static final int getFontIndex(Font font) {
    int size;
    if ((size = font.getSize()) == 0) size++;
    for (int i = 0; i < 4; ++i) {
      if ((size & ResourceManager.getCell(8, i, 2)) != 0) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Column 3 of each font's row holds the image id to match.
   */
  private static final int findFontIndex(Font font, int imageId) {
    int size;
    if ((size = font.getSize()) == 0) size++;
    for (int i = 0; i < 4; ++i) {
      if ((ResourceManager.getCell(8, i, 3) == imageId) && ((size & ResourceManager.getCell(8, i, 2)) != 0)) {
        return i;
      }
    }
    return getFontIndex(font);
  }
}
