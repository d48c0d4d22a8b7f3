package unnamed;

import javax.microedition.lcdui.Graphics;

// Scanline polygon rasteriser with per-pixel texturing into a 96x96
// software framebuffer.
public final class TexturedRasterizer {

    /**
     * Up to 8 crossings per row; a polygon with more edges crossing a row overruns these arrays.
     */
    private static int[][] rowX;      // edge X crossings per scan row (fixed point)
    private static int[][][] edgeAttributes; // texture U/V at each edge crossing
    private static int[] rowCounts = new int[96]; // number of edge crossings per scan row

    private static int[] frameBuffer;
    private static int[] fillRow;

    private static int offsetX, offsetY;

    static {
        rowX = new int[96][8];
        edgeAttributes = new int[96][8][2];
        frameBuffer = new int[96 * 96];
        fillRow = new int[96];
    }

    public static final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    // Copies the template row into every row of the 96x96 buffer.
    public static final void fillBuffer() {
        int offset = 0;
        for (int row = 0; row < 96; row++) {
          System.arraycopy(fillRow, 0, frameBuffer, offset, 96);
          offset += 96;
        }
    }

    // Draws the region given by bounds (x1, y1, x2, y2) of the buffer, shifted by the offset.
    public static final void drawBuffer(Graphics g, int offsetX, int offsetY, int[] bounds) {
        int minX = bounds[0];
        int minY = bounds[1];
        int vpW = bounds[2] - minX;
        int vpH = bounds[3] - minY;
        DrawUtil.drawRgbClippedOffset(g, frameBuffer, minX, minY,
                minX - offsetX, minY - offsetY, vpW, vpH, 96, true);
    }

    /**
     * Rasterise a polygon into the 96x96 framebuffer with
     * per-pixel texture lookup and optional shading.
     *
     * @param g  graphics (unused)
     * @param px  X-coords of the projected vertices (fixed-point  << 10)
     * @param py  Y-coords
     * @param tx  U texture coords per vertex
     * @param ty  V texture coords per vertex
     * @param tex  texture resource id
     * @param nVerts  number of vertices
     * @param shade  shading value, or negative to skip shading
     */
    public static final void drawTexturedPolygon(Graphics g, int[] px, int[] py,
                                                  int[] tx, int[] ty, int tex, int nVerts, int shade) {
        // 1. Find the vertical extent of the polygon
        int minRow = Integer.MAX_VALUE;
        int maxRow = Integer.MIN_VALUE;
        for (int i = 1; i <= nVerts; i++) {
            int y = py[i - 1];
            if (y < minRow) minRow = y;
            if (y > maxRow) maxRow = y;
        }
        // Round the extent up to whole scan rows
        int firstRow = ((minRow + 1023) >> 10);
        int lastRow  = ((maxRow + 1023) >> 10);
        int rowSpan  = lastRow - firstRow;
        // Clamped so per-row indices stay inside the 96-row tables.
        if (rowSpan >= 96) rowSpan = 95;

        // 2. Reset per-row active counts for the affected range
        for (int i = 0; i <= rowSpan; i++) rowCounts[i] = 0;

        // 3. Walk each edge of the polygon
        for (int k = 1; k <= nVerts; k++) {
            int ka = k - 1;
            // The last edge wraps from vertex nVerts-1 back to vertex 0.
            int kb = (k < nVerts) ? k : 0;
            int xa = px[ka], ya = py[ka];
            int xb = px[kb], yb = py[kb];
            int ua = tx[ka], va = ty[ka];
            int ub = tx[kb], vb = ty[kb];

            // orient the edge so that ya <= yb
            int dy = yb - ya;
            if (dy < 0) {
                int t; t = ya; ya = yb; yb = t;
                    t = xa; xa = xb; xb = t;
                    t = ua; ua = ub; ub = t;
                    t = va; va = vb; vb = t;
                dy = -dy;
            }
            if (dy == 0) continue; // horizontal edge contributes nothing

            // per-row steps of x, u and v along the edge
            int dx   = ((xb - xa) << 10) / dy;
            int dTx  = ((ub - ua) << 20) / dy;
            int dTy  = ((vb - va) << 20) / dy;

            int xStart = xa;
            int uStart = ua << 10;
            int vStart = va << 10;

            // Compute the first and last scanline that this edge touches
            int startRow = (ya + 1023) >> 10;
            int endRow   = (yb + 1023) >> 10;
            // Distance from the edge's top to the first row centre it covers, used to advance the
            // start values.
            int fracY    = (startRow << 10) - ya; // sub-pixel fixed-fraction offset

            // values at the first covered row
            int curX = xStart + ((fracY * dx) >> 10);
            int curU = uStart + ((fracY * dTx) >> 10);
            int curV = vStart + ((fracY * dTy) >> 10);

            int rStart = startRow - firstRow;
            int rEnd   = endRow   - firstRow;
            if (rEnd >= 96) rEnd = 95;

            // Rows are half-open: the row holding the bottom end is not covered, so shared
            // vertices are not counted twice.
            for (int y = rStart; y < rEnd; y++) {
                int idx = rowCounts[y]++;
                rowX[y][idx]    = curX;
                edgeAttributes[y][idx][0] = curU;
                edgeAttributes[y][idx][1] = curV;
                curX += dx;
                curU += dTx;
                curV += dTy;
            }
        }

        // 4. Buffer index of the first row, shifted by the offset
        int scanTopY = (firstRow - offsetY) * 96 - offsetX;

        // Uses rowSpan as an exclusive bound, so the last counted row is not filled.
        for (int y = 0; y < rowSpan; y++) {
            // 5. Bubble-sort scan entries within the row by X ascending
            //    so that consecutive entries pair up as left and right edges.
            int c = rowCounts[y];
            int passes = c - 1;
            for (int i = 0; i < passes; i++) {
                int limit = passes - i;
                for (int j = 0; j < limit; j++) {
                    if (rowX[y][j + 1] < rowX[y][j]) {
                        // swap x
                        int temp; temp = rowX[y][j]; rowX[y][j] = rowX[y][j+1]; rowX[y][j+1] = temp;
                        // swap uv
                        int[] cill; cill = edgeAttributes[y][j]; edgeAttributes[y][j] = edgeAttributes[y][j+1]; edgeAttributes[y][j+1] = cill;
                    }
                }
            }

            // 6. Fill the row's spans from left to right, sampling the texture; rows outside the
            //    buffer get none.
            int bufRow = firstRow + y - offsetY;
            int spans = (bufRow < 0 || bufRow >= 96) ? 0 : c >> 1;
            int[] fill = frameBuffer;
            byte[] tex8   = ResourceManager.getPixels(tex);
            int[] palettized = ResourceManager.getPalette(tex);
            int xStride   = ResourceManager.getWidth(tex);
            for (int idx = 0, s = 0; s < spans; s++) {
                int qaX = rowX[y][idx]; int startX = (qaX + 1023) >> 10; int qaU = edgeAttributes[y][idx][0]; int qaV = edgeAttributes[y][idx][1]; idx++;
                int qoX = rowX[y][idx]; int endX = (qoX + 1023) >> 10; int qoU = edgeAttributes[y][idx][0]; int qoV = edgeAttributes[y][idx][1]; idx++;
                int span = qoX - qaX;
                // Zero-width spans are skipped, which also avoids dividing by zero below.
                if (span == 0 || endX <= startX) continue;

                // UV steps per pixel and values at the first covered pixel
                int dux = ((qoU - qaU) << 10) / span;
                int dvx = ((qoV - qaV) << 10) / span;
                int frac = (startX << 10) - qaX; // leading fractional pixels

                int u = qaU + ((frac * dux) >> 10);
                int v = qaV + ((frac * dvx) >> 10);
                int x0 = startX;
                // Pixels left or right of the buffer are clipped; u and v skip the ones on the left.
                if (endX > offsetX + 96) endX = offsetX + 96;
                if (x0 < offsetX) {
                    u += (offsetX - x0) * dux;
                    v += (offsetX - x0) * dvx;
                    x0 = offsetX;
                }

                for (int px2 = x0; px2 < endX; px2++) {
                    // u and v carry 10 fraction bits plus further scaling; shifting by 15 yields
                    // the texel column and row.
                    int tu = u >> 15;
                    int tv = v >> 15;
                    int pal = palettized[tex8[(tu) + (tv) * xStride] & 0xFF];
                    // A negative shade leaves the palette colour unchanged.
                    if (shade >= 0) pal = Engine.shadeColor(pal, shade);
                    fill[px2 + scanTopY] = pal;
                    u += dux;
                    v += dvx;
                }
            }
            scanTopY += 96;
        }
    }
}
