/*
 * Keeps a scrolling view of 16-pixel cells in an off-screen image used as a ring buffer, one cell
 * wider and taller than the viewport needs. On paint, the scroll position becomes a cell plus a
 * pixel offset. Cells that came into view are rendered into the buffer slots of cells that left,
 * by asking each non-null layer in turn to render that region. The buffer is then drawn to the
 * screen as up to four wrapped pieces. configure must run before paint because it creates the
 * buffer and strips; setLayer and configure both force a full redraw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileScroller {
    private int bufferWidth;
    private int bufferHeight;
    private int viewTilesX;
    private int viewTilesY;
    /**
     * Leftmost world column and top world row held in the buffer; their buffer slots are these
     * values modulo viewTilesX and viewTilesY.
     */
    private int cellX;
    private int cellY;
    private int offsetX;
    private int offsetY;
    private Image bufferImage;
    private Graphics bufferGraphics;
    private int bgColor;
    private int scrollX;
    private int scrollY;
    private Renderable[] layers = new Renderable[4];
    private final int[] viewport = new int[4];
    /**
     * Pixel scratch areas for narrow regions: a row strip bufferWidth wide and 16 high, and a
     * column strip 16 wide and bufferHeight high, chosen by selectStrip.
     */
    private int[] horizontalStrip;
    private int[] verticalStrip;
    /**
     * Buffer-pixel bounds of the region being rendered, set by renderRegion and read by fillArea
     * and selectStrip.
     */
    private int clipX;
    private int clipY;
    private int clipRight;
    private int clipBottom;
    /**
     * Out parameter of selectStrip that holds the chosen strip's stride.
     */
    private int[] stripInfo = new int[1];
    private static int originY;

    public final void setLayer(int layerIdx, Renderable renderable) {
        layers[layerIdx] = renderable;
        invalidate();
    }

    public final void setScroll(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    public final void configure(int vx, int vy, int vw, int vh) {
        ResourceManager.setRect(viewport, vx, vy, vw, vh);
        originY = vy;
        // One cell more than the viewport needs, so a partly scrolled view is still covered: a
        // width of 176 gives 11 + 1 = 12 cells, a 192-pixel buffer.
        viewTilesX = ((vw + 15) >> 4) + 1;
        viewTilesY = ((vh + 15) >> 4) + 1;
        int pixW = viewTilesX << 4;
        int pixH = viewTilesY << 4;
        // The image and strips are rebuilt only on first use or when the buffer size in cells
        // changes.
        if (bufferGraphics == null || pixW != bufferWidth || pixH != bufferHeight) {
            bufferWidth = pixW;
            bufferHeight = pixH;
            bufferImage = ResourceManager.createEmptyImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
            horizontalStrip = new int[bufferWidth * 16];
            verticalStrip = new int[bufferHeight * 16];
        }
        invalidate();
    }

    // Moves the cached cell position far away so the next paint redraws the whole buffer
    public final void invalidate() {
        // -2^30 differs from any real cell by more than the buffer size, so the next paint takes
        // the jump path and redraws every slot.
        cellX = -1073741824;
        cellY = -1073741824;
    }

    public final void paint(Graphics g) {
        int sx = scrollX;
        // The vertical scroll is offset by the viewport top recorded in configure.
        int sy = scrollY + originY;
        // Shifts give floor division, and the fixed-up remainders stay in 0..15 for negative
        // scrolls: sx -5 gives cell -1 and offset 11.
        int newCellX = sx >> 4;
        int newCellY = sy >> 4;
        int ox = sx % 16;
        if (ox < 0) ox += 16;
        int oy = sy % 16;
        if (oy < 0) oy += 16;
        offsetX = ox;
        offsetY = oy;
        if (newCellX != cellX || newCellY != cellY) {
            int dx = newCellX - cellX;
            int absDx = dx < 0 ? -dx : dx;
            // A jump larger than the buffer is treated as starting one buffer-width away. The
            // shift below then redraws each slot once instead of walking the whole gap.
            if (absDx > viewTilesX) {
                cellX = newCellX - viewTilesX;
            }
            int dy = newCellY - cellY;
            int absDy = dy < 0 ? -dy : dy;
            if (absDy > viewTilesY) {
                cellY = newCellY - viewTilesY;
            }
            // Buffer slots holding the current leftmost column and top row; the modulo fix keeps
            // them non-negative.
            int srcCol = cellX % viewTilesX;
            if (srcCol < 0) srcCol += viewTilesX;
            int srcRow = cellY % viewTilesY;
            if (srcRow < 0) srcRow += viewTilesY;
            // Columns move first and return the new left slot, so the row pass splits its blocks
            // at the updated seam.
            if (cellX < newCellX) {
                srcCol = shiftColumnsRight(newCellX, srcCol, srcRow);
            } else if (cellX > newCellX) {
                srcCol = shiftColumnsLeft(newCellX, srcCol, srcRow);
            }
            if (cellY < newCellY) {
                shiftRowsDown(newCellY, srcCol, srcRow);
            } else if (cellY > newCellY) {
                shiftRowsUp(newCellY, srcCol, srcRow);
            }
        }
        drawTiles(g);
    }

    /**
     * Steps left in runs that end at slot 0, so each run is contiguous in the buffer; at slot 0 a
     * run of 1 wraps to the last slot. With 12 slots, srcCol 0 and 3 cells to go, the runs are 1
     * (slot 11) then 2 (slots 9 and 10). The new leftmost world columns are drawn in two vertical
     * parts when the row seam is not at 0.
     */
    private int shiftColumnsLeft(int targetCellX, int srcCol, int srcRow) {
        int remaining = cellX - targetCellX;
        while (remaining > 0) {
            int n = srcCol == 0 ? 1 : srcCol;
            int step = (remaining < n) ? remaining : n;
            srcCol -= step;
            if (srcCol < 0) srcCol += viewTilesX;
            cellX -= step;
            remaining -= step;
            int colSrc = srcCol;
            int colDst = cellX;
            int width = step;
            int rowTopSrc = srcRow;
            int rowDst = cellY;
            int rowTopHeight = viewTilesY - srcRow;
            drawBlock(colSrc, rowTopSrc, colDst, rowDst, width, rowTopHeight);
            if (rowTopHeight < viewTilesY) {
                drawBlock(colSrc, 0, colDst, rowDst + rowTopHeight, width, srcRow);
            }
        }
        return srcCol;
    }

    /**
     * The incoming world column cellX + viewTilesX reuses the slot of cellX, which is leaving
     * view, and runs stop at the buffer's right edge. With 12 slots, srcCol 10 and 5 cells to go,
     * the runs are 2 (slots 10, 11) then 3 (slots 0 to 2).
     */
    private int shiftColumnsRight(int targetCellX, int srcCol, int srcRow) {
        int remaining = targetCellX - cellX;
        while (remaining > 0) {
            int n = viewTilesX - srcCol;
            int step = (remaining < n) ? remaining : n;
            int colSrc = srcCol;
            int colDst = cellX + viewTilesX;
            int width = step;
            int rowTopSrc = srcRow;
            int rowDst = cellY;
            // Buffer rows from the seam to the bottom hold world rows from cellY on; the rows
            // above the seam hold the world rows after them.
            int rowTopHeight = viewTilesY - srcRow;
            drawBlock(colSrc, rowTopSrc, colDst, rowDst, width, rowTopHeight);
            if (rowTopHeight < viewTilesY) {
                drawBlock(colSrc, 0, colDst, rowDst + rowTopHeight, width, srcRow);
            }
            srcCol += step;
            if (srcCol >= viewTilesX) srcCol -= viewTilesX;
            cellX += step;
            remaining -= step;
        }
        return srcCol;
    }

    /**
     * Mirror of shiftColumnsLeft for rows: it draws full-width strips split at the column seam.
     */
    private void shiftRowsUp(int targetCellY, int srcCol, int srcRow) {
        int remaining = cellY - targetCellY;
        while (remaining > 0) {
            int n = srcRow == 0 ? 1 : srcRow;
            int step = (remaining < n) ? remaining : n;
            srcRow -= step;
            if (srcRow < 0) srcRow += viewTilesY;
            cellY -= step;
            remaining -= step;
            int rowSrc = srcRow;
            int rowDst = cellY;
            int height = step;
            int colLeftSrc = srcCol;
            int colDst = cellX;
            int colLeftWidth = viewTilesX - srcCol;
            drawBlock(colLeftSrc, rowSrc, colDst, rowDst, colLeftWidth, height);
            if (colLeftWidth < viewTilesX) {
                drawBlock(0, rowSrc, colDst + colLeftWidth, rowDst, srcCol, height);
            }
        }
    }

    /**
     * Mirror of shiftColumnsRight for rows: the incoming world row cellY + viewTilesY takes the
     * slot of the row leaving at the top.
     */
    private void shiftRowsDown(int targetCellY, int srcCol, int srcRow) {
        int remaining = targetCellY - cellY;
        while (remaining > 0) {
            int n = viewTilesY - srcRow;
            int step = (remaining < n) ? remaining : n;
            int rowSrc = srcRow;
            int rowDst = cellY + viewTilesY;
            int height = step;
            int colLeftSrc = srcCol;
            int colDst = cellX;
            int colLeftWidth = viewTilesX - srcCol;
            drawBlock(colLeftSrc, rowSrc, colDst, rowDst, colLeftWidth, height);
            if (colLeftWidth < viewTilesX) {
                drawBlock(0, rowSrc, colDst + colLeftWidth, rowDst, srcCol, height);
            }
            srcRow += step;
            if (srcRow >= viewTilesY) srcRow -= viewTilesY;
            cellY += step;
            remaining -= step;
        }
    }

    /**
     * Converts cells to pixels; the first pair is the buffer position and the second the world
     * position passed to the layers.
     */
    private void drawBlock(int srcCol, int srcRow, int dstCol, int dstRow, int width, int height) {
        renderRegion(srcCol << 4, srcRow << 4, dstCol << 4, dstRow << 4, width << 4, height << 4);
    }

    /**
     * Fills a rectangle given in buffer pixels. While a strip is selected, the rectangle is cut to
     * the current region and written straight into the strip as opaque ARGB. Otherwise it goes to
     * the buffer's Graphics with no clipping done here.
     */
    public final void fillArea(int r, int g, int b, int rx, int ry, int rw, int rh) {
        int[] strip = selectStrip(stripInfo);
        if (strip != null) {
            int stride = stripInfo[0];
            if (rx < clipRight && ry < clipBottom) {
                if (rx < clipX) {
                    rw += rx - clipX;
                    rx = clipX;
                }
                if (ry < clipY) {
                    rh += ry - clipY;
                    ry = clipY;
                }
                int rxEnd = rx + rw;
                int ryEnd = ry + rh;
                // Right and bottom edges are clamped to the region. A rectangle lying left of or
                // above the region can end with a width or height of zero or less, and is then
                // skipped.
                if (rxEnd >= clipRight) {
                    rw = clipRight - rx;
                }
                if (ryEnd >= clipBottom) {
                    rh = clipBottom - ry;
                }
                if (rw > 0 && rh > 0) {
                    // Alpha is forced to 255: r 255, g 0, b 0 gives 0xFFFF0000.
                    int argb = ((255 << 8 | r) << 8 | g) << 8 | b;
                    // The strip index is relative to the region's top-left: at stride 16, a point
                    // 2 right of and 3 below clipX, clipY lands at index 50.
                    int start = (rx - clipX) + (ry - clipY) * stride;
                    int rowIdx = start;
                    for (int row = 0; row < rh; row++) {
                        int pix = rowIdx;
                        for (int col = 0; col < rw; col++) {
                            strip[pix++] = argb;
                        }
                        rowIdx += stride;
                    }
                }
            }
        } else {
            bufferGraphics.setColor(r, g, b);
            bufferGraphics.fillRect(rx, ry, rw, rh);
        }
    }

    public final boolean isRectVisible(int x, int y, int w, int h) {
        return Engine.isInClip(bufferGraphics, x, y, w, h);
    }

    public final void drawTile(int imgIdx, int x, int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        bufferGraphics.drawImage(ResourceManager.getImage(imgIdx), x, y, 20);
    }

    /**
     * srcX and srcY are buffer pixels, dstX and dstY world pixels. Layers are called from index 0
     * up, so later layers draw over earlier ones.
     */
    private void renderRegion(int srcX, int srcY, int dstX, int dstY, int width, int height) {
        int color = bgColor;
        if (color != 0) {
            bufferGraphics.setColor(color);
            bufferGraphics.fillRect(srcX, srcY, width, height);
        }
        // These bounds must be set before the layers run, because fillArea and selectStrip read
        // them.
        clipX = srcX;
        clipY = srcY;
        clipRight = srcX + width;
        clipBottom = srcY + height;
        Graphics g = bufferGraphics;
        Engine.saveClip(g);
        if (Engine.isInClip(g, srcX, srcY, width, height)) {
            int layerCount = layers.length;
            for (int i = 0; i < layerCount; i++) {
                Renderable layer;
                if ((layer = layers[i]) != null) {
                    layer.render(this, srcX, srcY, dstX, dstY, width, height);
                    // The base layer may have been drawn into a pixel strip; copy it to the buffer
                    if (i == 0) {
                        int[] strip = selectStrip(stripInfo);
                        if (strip != null) {
                            DrawUtil.drawRgbClippedOffset(g, strip, srcX, srcY, 0, 0, width, height, stripInfo[0], false);
                        }
                    }
                }
            }
        }
        Engine.restoreClip(g);
    }

    // Picks a pixel strip that fits the current region and stores its stride in info[0]
    private int[] selectStrip(int[] info) {
        // A region at most 16 wide uses the column strip with stride 16, and one at most 16 high
        // uses the row strip with stride bufferWidth. The column case wins when both hold. Larger
        // regions, such as a full redraw, get null.
        int w = clipRight - clipX;
        int h = clipBottom - clipY;
        if (w <= 16 && h <= bufferHeight) {
            info[0] = 16;
            return verticalStrip;
        }
        if (h <= 16 && w <= bufferWidth) {
            info[0] = bufferWidth;
            return horizontalStrip;
        }
        return null;
    }

    // The buffer wraps around, so it is drawn as up to four pieces
    private void drawTiles(Graphics g) {
        // Slot of the leftmost visible world column. rightW slots run from it to the buffer's
        // right edge, and the cellOX slots before it show the columns that follow.
        int cellOX = cellX % viewTilesX;
        if (cellOX < 0) cellOX += viewTilesX;
        int rightW = viewTilesX - cellOX;
        int cellOY = cellY % viewTilesY;
        if (cellOY < 0) cellOY += viewTilesY;
        int bottomH = viewTilesY - cellOY;
        bufferGraphics.setColor(-1);
        Engine.saveClip(g);
        if (Engine.isInClip(g, viewport)) {
            Engine.saveClip(g);
            // Pieces in order: the main block, the wrapped rows below it, the wrapped corner, then
            // the wrapped columns to its right.
            drawPiece(g, cellOX, cellOY, 0, 0, rightW, bottomH);
            drawPiece(g, cellOX, 0, 0, bottomH, rightW, cellOY);
            drawPiece(g, 0, 0, rightW, bottomH, cellOX, cellOY);
            drawPiece(g, 0, cellOY, rightW, 0, cellOX, bottomH);
            Engine.restoreClip(g);
        }
        Engine.restoreClip(g);
    }

    private void drawPiece(Graphics g, int tileSx, int tileSy, int screenCellX, int screenCellY, int tileW, int tileH) {
        // An empty piece occurs when a seam sits at slot 0.
        if (tileW == 0 || tileH == 0) return;
        // Screen position of the piece, moved back by the sub-cell offset: screen cell 3, offsetX
        // 5 and a viewport x of 0 give 43.
        int screenX = ((screenCellX << 4) - offsetX) + viewport[0];
        int screenY = ((screenCellY << 4) - offsetY) + viewport[1];
        int pixW = tileW << 4;
        int pixH = tileH << 4;
        int bufSx = tileSx << 4;
        int bufSy = tileSy << 4;
        if (Engine.isVisible(screenX, screenY, pixW, pixH)) {
            // The whole buffer image is placed so that slot tileSx, tileSy lands at screenX,
            // screenY.
            g.drawImage(bufferImage, screenX - bufSx, screenY - bufSy, 20);
        }
    }
}
