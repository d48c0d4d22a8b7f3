package unnamed;

// Walks a byte height map row by row in fixed point, keeping bilinearly
// interpolated heights at the current point, one cell to its right and one
// cell below it.
public final class HeightMapWalker {

    // Shift applied to the differences between neighbouring samples
    public static final int interpShift =
        10 - TerrainRenderer.BLOCK_SIZE + 1;

    // Height samples around the current cell
    public int c00, c10, c20;
    public int c01, c11, c21;
    public int c02, c12;
    // Shifted differences between neighbouring samples
    public int gradX0, gradY0, gradY1, gradX2, gradY2;

    // Per-step increments of the accumulators
    public int stepX, stepY, stepZ;

    // Integer cell position and sub-cell offset
    public int cellX, cellY;
    public int fracX, fracY;

    // Fixed-point accumulators for interpolators
    public int fx0, fy0, accumX, accumY, accumZ;

    // Height map backing store
    public byte[] heights;
    public int width, height;

    // Flat index of the current top-left cell
    public int cellIndex;

    public final void setSource(byte[] data, int w, int h) {
        heights = data;
        width = w;
        height = h;
    }

    public final void setPosition(int x, int y) {
        cellX = x >> TerrainRenderer.BLOCK_SIZE;
        // Sub-cell offset is 0..15: the low five bits of the position, halved.
        fracX = (x & 0x1f) >> 1;
        // Keeps room for the two extra columns read by loadSamples(); the point is pinned to the
        // right edge, at the last sub-cell offset.
        if (cellX > width - 3) {
            cellX = width - 3;
            fracX = 15;
        }
        cellY = y >> TerrainRenderer.BLOCK_SIZE;
        fracY = (y & 0x1f) >> 1;
        cellIndex = cellX + cellY * width;
        c00 = heights[cellIndex];     c10 = heights[cellIndex + 1];
        c01 = heights[cellIndex + width]; c11 = heights[cellIndex + width + 1];
        gradX0 = (c10 - c00) << interpShift;
        gradY0 = (c11 - c01) << interpShift;
        // Heights are kept in fixed point shifted by 10, so c00 = 3 becomes 3072.
        fx0 = (c00 << 10) + fracX * gradX0;
        fy0 = (c01 << 10) + fracX * gradY0;
        // Per-row step from the top interpolated height to the bottom one.
        stepX = (fy0 - fx0) >> TerrainRenderer.BLOCK_MASK;
        accumX = fx0 + fracY * stepX;
    }

    public final void loadSamples() {
        try {
            // Reads two columns and two rows past the cell; near the far edge these can go out of
            // range and are left at their previous values.
            c20 = heights[cellIndex + 2];
            c21 = heights[cellIndex + width + 2];
            c12 = heights[cellIndex + width + width];
            c02 = heights[cellIndex + width + width + 1];
            gradY2 = (c02 - c12) << interpShift;
            gradX2 = (c20 - c10) << interpShift;
            gradY1 = (c21 - c11) << interpShift;
            fx0 = (c10 << 10) + fracX * gradX2;
            fy0 = (c11 << 10) + fracX * gradY1;
            stepY = (fy0 - fx0) >> TerrainRenderer.BLOCK_MASK;
            accumY = fx0 + fracY * stepY;

            fx0 = (c01 << 10) + fracX * gradY0;
            fy0 = (c12 << 10) + fracX * gradY2;
            stepZ = (fy0 - fx0) >> TerrainRenderer.BLOCK_MASK;
            accumZ = fx0 + fracY * stepZ;
        } catch (Exception _e) {
            // Out-of-range reads near the map edge are ignored
        }
    }

    public final boolean advance() {
        accumX += stepX;
        accumY += stepY;
        accumZ += stepZ;

        fracY++;
        // After BLOCK_COUNT rows the walker moves to the next cell row and reloads all samples.
        if (fracY >= TerrainRenderer.BLOCK_COUNT) {
            fracY -= TerrainRenderer.BLOCK_COUNT;
            cellY++;
            // Stops two rows before the bottom so that cellIndex + 2*width stays in the map.
            if (cellY >= height - 2) return false;
            cellIndex += width;
            c00 = heights[cellIndex];     c10 = heights[cellIndex + 1];
            c01 = heights[cellIndex + width]; c11 = heights[cellIndex + width + 1];
            gradX0 = (c10 - c00) << interpShift;
            gradY0 = (c11 - c01) << interpShift;
            fx0 = (c00 << 10) + fracX * gradX0;
            fy0 = (c01 << 10) + fracX * gradY0;
            stepX = (fy0 - fx0) >> TerrainRenderer.BLOCK_MASK;
            accumX = fx0 + fracY * stepX;
            loadSamples();
        }
        return true;
    }
}
