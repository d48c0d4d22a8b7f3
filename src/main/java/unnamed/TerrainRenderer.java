/*
 * Renders a heightmap as shaded vertical strips, column by column. Loading goes loadHeightmap,
 * loadTiles, then computeBounds, which needs the heights already set and yields the projected
 * height range that render uses to limit its rows. render walks columns two pixels apart and steps
 * a HeightMapWalker down each column. It projects each sample to a screen y from the walker's
 * accumulated depth, then fills a two-pixel-wide strip from the previous sample's y to this one.
 * The strip's colour comes from a wrapped tiled texture, scaled by a shade taken from neighbouring
 * depths. sampleHeight gives a bilinear height at any world point, clamped to the map.
 * releaseBuffers drops the large arrays, after which render and sampleHeight cannot be used until
 * reloading.
 */
package unnamed;

public final class TerrainRenderer implements Renderable {
  /**
   * sampleHeight pairs this shift with & 31 masks and 32 - fraction weights, so it assumes 32-unit
   * cells.
   */
  private static final int SHIFT = Engine.shiftOf(32);
  public static final int BLOCK_SIZE = Engine.shiftOf(32);
  public static final int BLOCK_MASK = BLOCK_SIZE - 1;
  public static final int BLOCK_COUNT = 1 << BLOCK_MASK;

  private byte[] heights;
  private int width;
  private int height;
  private byte[] tiles;
  private int tileStride;
  private int tileMaskX;
  private int tileMaskY;
  private int shift;
  private int subTileMask;
  private int[] palette;
  private byte[] pixelIndices;
  private int minHeight;
  private int maxHeight;
  private static final int[] scratch = new int[4];
  public int anchorX;
  public int anchorY;
  public int maxX;
  public int maxY;
  private int offsetX;
  private int offsetY;
  private HeightMapWalker cursor;

  public TerrainRenderer() {
    this.cursor = new HeightMapWalker();
  }

  public final void render(TileScroller scroller, int x, int y, int camX, int camY, int viewW, int viewH) {
    int worldX = camX - this.offsetX;
    int worldY = camY - this.offsetY;
    int baseX = x - worldX;
    int baseY = y - worldY;
    ResourceManager.setRect(scratch, worldX, worldY, viewW, viewH);
    // The view is clipped to the terrain extent, minus a 32-unit margin at the right and bottom.
    ResourceManager.intersectRect(scratch, 0, 0, this.getPixelWidth() - 32, this.getPixelHeight() - 32);
    int startCol = scratch[0];
    int startRow = scratch[1];
    int endCol = scratch[2];
    int endRow = scratch[3];
    // The row range is widened by the scaled height bounds, doubled into row units, so samples
    // that heights move into view are not skipped. It returns early when the band misses the
    // terrain.
    int top = (startRow + this.minHeight) * 2;
    int bottom = (endRow + this.maxHeight) * 2;
    int maxHeight = this.getPixelHeight() - 2;
    if (top >= maxHeight) {
      return;
    }
    if (bottom <= 0) {
      return;
    }
    if (top < 0) {
      top = 0;
    }
    if (bottom > maxHeight) {
      bottom = maxHeight;
    }
    int limitY = y + viewH;
    // Columns step by 2 because each sample fills a strip 2 pixels wide.
    for (int col = startCol; col < endCol; col += 2) {
      this.cursor.setPosition(col, top);
      int screenX = baseX + col;
      // MIN_VALUE marks "no previous sample": the first sample only sets prevY. The column stops
      // once the previous y passes the view's bottom.
      int prevY = Integer.MIN_VALUE;
      boolean loaded = false;
      for (int row = top; row <= bottom && prevY < limitY; row += 2) {
        int depth = this.cursor.accumX;
        // height samples are scaled by 320/1024 before projection
        int screenY = baseY + (row >> 1) - ((depth * 320) >> 20);
        if (screenY >= y && prevY > Integer.MIN_VALUE) {
          if (!loaded) {
            // Samples are loaded once per column, and only when the first visible strip is
            // reached.
            this.cursor.loadSamples();
            loaded = true;
          }
          // The two depth differences are summed and then shifted, then times 5 plus 250, with a
          // floor of 140. Differences 2048 and 1024 give 3072 >> 10 = 3, so the shade is 265; 256
          // leaves colours unchanged in drawSample.
          int shade = (this.cursor.accumY - depth + (this.cursor.accumZ - depth) >> 10) * 5 + 250;
          if (shade < 140) {
            shade = 140;
          }
          this.drawSample(scroller, col, screenX, prevY, row, screenY, shade);
        }
        prevY = screenY;
        if (!this.cursor.advance()) {
          break;
        }
      }
    }
  }

  private void drawSample(TileScroller scroller, int col, int screenX, int top, int row, int bottom, int shade) {
    // Column and row are halved back to texel coordinates.
    int tx = col >> 1;
    int ty = row >> 1;
    int pixel = 0;
    int px = tx & this.subTileMask;
    int py = ty & this.subTileMask;
    int tileX = tx >> this.shift;
    int tileY = ty >> this.shift;
    int tileXWrap = tileX & this.tileMaskX;
    int tileYWrap = tileY & this.tileMaskY;
    // Tile map values are 1-based. Masking by size - 1 wraps correctly only for power-of-two map
    // sizes.
    int tileIndex = this.tiles[tileXWrap + tileYWrap * this.tileStride] - 1;
    // Each tile spans (1 << shift) squared bytes, so with shift 4 tile 3 starts at byte 768.
    int tileStride = tileIndex << (this.shift << 1);
    pixel = tileStride + px + (py << this.shift);
    // The palette is indexed by the unsigned byte value.
    int color = this.palette[this.pixelIndices[pixel] & 255];
    int rShade = (color & 16711680) >> 16;
    int gShade = (color & 65280) >> 8;
    int bShade = (color & 255);
    // Each channel is scaled by shade/256 and clamped: red 200 at shade 140 becomes 109.
    rShade = (rShade * shade) >> 8;
    gShade = (gShade * shade) >> 8;
    bShade = (bShade * shade) >> 8;
    if (rShade < 0) rShade = 0; else if (rShade > 255) rShade = 255;
    if (gShade < 0) gShade = 0; else if (gShade > 255) gShade = 255;
    if (bShade < 0) bShade = 0; else if (bShade > 255) bShade = 255;
    // The strip runs from the previous sample's y down to this sample's y.
    scroller.fillArea(rShade, gShade, bShade, screenX, top, 2, bottom - top);
  }

  public final void loadHeightmap(int id) {
    this.heights = ResourceManager.getBytes(id);
    this.width = ResourceManager.getWidth(id);
    this.height = ResourceManager.getHeight(id);
    // The walker shares this same heights array.
    this.cursor.setSource(this.heights, this.width, this.height);
  }

  /**
   * The walker's reference is cleared as well. The tile map is kept.
   */
  public final void releaseBuffers() {
    this.cursor.heights = null;
    this.heights = null;
    this.pixelIndices = null;
    this.palette = null;
  }

  public final void loadTiles(int idIndices, int idColors) {
    this.tiles = ResourceManager.getBytes(idIndices);
    this.tileStride = ResourceManager.getWidth(idIndices);
    this.tileMaskX = ResourceManager.getWidth(idIndices) - 1;
    this.tileMaskY = ResourceManager.getHeight(idIndices) - 1;
    this.pixelIndices = ResourceManager.getPixels(idColors);
    this.palette = ResourceManager.getPalette(idColors);
    this.shift = Engine.shiftOf(ResourceManager.getWidth(idColors));
    this.subTileMask = (1 << this.shift) - 1;
  }

  /**
   * Needs loadHeightmap first. min and max are padded by 4 and scaled by 320/1024: heights
   * -20..100 give -24*320 >> 10 = -8 and 104*320 >> 10 = 32.
   */
  public final void computeBounds() {
    this.minHeight = Integer.MAX_VALUE;
    this.maxHeight = Integer.MIN_VALUE;
    int length = this.heights.length;
    for (int i = 0; i < length; ++i) {
      byte h;
      if ((h = this.heights[i]) < this.minHeight) {
        this.minHeight = h;
      }
      if (h > this.maxHeight) {
        this.maxHeight = h;
      }
    }
    this.minHeight -= 4;
    this.maxHeight += 4;
    this.minHeight *= 320;
    this.minHeight >>= 10;
    this.maxHeight *= 320;
    this.maxHeight >>= 10;
    int minTop = Integer.MAX_VALUE;
    int maxTop = Integer.MIN_VALUE;
    int maxBottom = Integer.MIN_VALUE;
    int minBottom = Integer.MAX_VALUE;
    // Offset of the second-to-last row, the last row that sampleHeight uses as a base.
    int bottomRowOffset = (this.height - 2) * this.width;
    for (int x = 0; x < this.width; ++x) {
      byte left;
      if ((left = this.heights[x]) < minTop) {
        minTop = left;
      }
      if (left > maxTop) {
        maxTop = left;
      }
      byte right;
      if ((right = this.heights[x + bottomRowOffset]) > maxBottom) {
        maxBottom = right;
      }
      if (right < minBottom) {
        minBottom = right;
      }
    }
    int minTopY = (minTop * 320) >> 10;
    int maxTopY = (maxTop * 320) >> 10;
    int maxBottomY = (maxBottom * 320) >> 10;
    int minBottomY = (minBottom * 320) >> 10;
    this.anchorX = (this.offsetY >> 1) - minTopY;
    this.anchorY = ((this.offsetY + ((this.height - 2) << SHIFT)) >> 1) - maxBottomY;
    this.maxX = this.anchorX + maxTopY << 1;
    this.maxX <<= 10;
    this.maxY = this.anchorY + minBottomY << 1;
    this.maxY <<= 10;
  }

  public final int getPixelHeight() {
    return this.height << SHIFT;
  }

  /**
   * w samples bound w - 1 cells.
   */
  public final int getPixelWidth() {
    return this.width - 1 << SHIFT;
  }

  /**
   * Points outside the map clamp to the edge cell, with fraction 0 or 31.
   */
  public final int sampleHeight(int px, int py) {
    byte[] hmap = this.heights;
    int w = this.width;
    int h = this.height;
    int gx = px >> SHIFT;
    int gy = py >> SHIFT;
    int fx = px & 31;
    int fy = py & 31;
    if (gx < 0) {
      gx = 0;
      fx = 0;
    }
    if (gx > w - 2) {
      gx = w - 2;
      fx = 31;
    }
    if (gy < 0) {
      gy = 0;
      fy = 0;
    }
    if (gy > h - 2) {
      gy = h - 2;
      fy = 31;
    }
    int ox = 32 - fx;
    int oy = 32 - fy;
    int index = gx + gy * w;
    int h00 = hmap[index];
    int h10 = hmap[index + 1];
    int h01 = hmap[index + w];
    int h11 = hmap[index + 1 + w];
    // bilinear interpolation of the four surrounding samples
    int value = (h00 * ox * oy + h10 * fx * oy + h01 * ox * fy + h11 * fx * fy) >> (SHIFT << 1);
    // For example, fx 8 and fy 0 with h00 10 and h10 42 give (7680 + 10752) / 1024 = 18, then
    // 18*320 >> 10 = 5, the same scale as computeBounds.
    return value * 320 >> 10;
  }
}
