/*
 * Simulates a low-resolution fire and turns it into an RGB pixel buffer. A heat grid of half the
 * target width and height is seeded along its bottom row, pushed upward with cooling and sideways
 * drift, and smoothed. It is then expanded through a 256-entry colour palette into 2x2 pixel
 * blocks. Call step to advance the fire and rebuild the pixels, then paint to blit them at the
 * position given to the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FireEffect {
    /**
     * Maps heat 0..255 to packed RGB, running from near black through red and orange to pale
     * yellow. The third ramp overwrites the last two entries of the second ramp.
     */
    public int[] palette = new int[256];
    public short[][] heat;
    private int[] pixels;
    private int cellsW;
    private int cellsH;
    private int destX;
    private int destY;

    public FireEffect(int x, int y, int w, int h) {
        cellsW = w >> 1;
        cellsH = h >> 1;
        destX = x;
        destY = y;
        for (int i = 0; i < 128; i++) {
            palette[i] = packRgb(i << 1, i, 2);
        }
        for (int i = 0; i < 64; i++) {
            palette[i + 128] = packRgb(254, i + 167, i + 2);
        }
        for (int i = 0; i < 66; i++) {
            // Green stays within its byte, so the hottest shades stay yellow.
            palette[i + 190] = packRgb(254, Math.min(i + 210, 255), i + 65);
        }
        palette[255] = packRgb(255, 255, 132);
        // The grid has one column and one row beyond what is drawn. Row cellsH holds the seeds and
        // column cellsW is only a drift target, so neither reaches the pixels.
        heat = new short[cellsW + 1][cellsH + 1];
        pixels = new int[w * h];
        for (int gy = 0; gy < cellsH + 1; gy++) {
            for (int gx = 0; gx < cellsW + 1; gx++) {
                heat[gx][gy] = 0;
            }
        }
    }

    private static int packRgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    public final synchronized void step() {
        // Seed the bottom row with random heat
        for (int gx = 0; gx < cellsW + 1; gx++) {
            heat[gx][cellsH] = (short) Engine.randomRange(5, 255);
        }
        // Move heat one row up with cooling and a random sideways drift
        for (int gy = cellsH; gy > 1; gy--) {
            for (int gx = 0; gx < cellsW + 1; gx++) {
                int val;
                if ((val = heat[gx][gy] - 2) < 1) {
                    val = 0;
                }
                int offset = Engine.randomRange(0, 3) - 1;
                if (offset + gx > cellsW || offset + gx < 0) {
                    offset = 0;
                }
                heat[gx + offset][gy - 1] = (short) val;
            }
        }
        // Smooth by averaging the four neighbours
        for (int gy = 1; gy < cellsH; gy++) {
            for (int gx = 1; gx < cellsW; gx++) {
                int avg = heat[gx - 1][gy] + heat[gx + 1][gy] + heat[gx][gy + 1] + heat[gx][gy - 1];
                heat[gx][gy] = (short) (avg >> 2);
            }
        }
        // Each heat cell becomes a 2x2 block of pixels
        int pixelIndex = 0;
        for (int gy = 0; gy < cellsH; gy++) {
            int px = 0;
            for (int gx = 0; gx < cellsW; gx++) {
                pixels[px + pixelIndex] = palette[heat[gx][gy]];
                px++;
                pixels[px + pixelIndex] = palette[heat[gx][gy]];
                px++;
            }
            // The same grid row is written again on the next pixel row, so each cell covers two
            // screen rows.
            pixelIndex += cellsW << 1;
            px = 0;
            for (int gx = 0; gx < cellsW; gx++) {
                pixels[px + pixelIndex] = palette[heat[gx][gy]];
                px++;
                pixels[px + pixelIndex] = palette[heat[gx][gy]];
                px++;
            }
            pixelIndex += cellsW << 1;
        }
    }

    public final void paint(Graphics g) {
        try {
            g.drawRGB(pixels, 0, cellsW << 1, destX, destY, cellsW << 1, cellsH << 1, false);
        } catch (Exception e) {
        }
    }
}
