package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class DrawUtil 
{

    // Reusable rectangles
    private static final int[] clipBuffer = new int[4];
    
    /**
     * Returns false when the request fails or throws, so the caller cannot tell a refusal from an
     * error.
     */
    public static final boolean launchUrl(MIDlet midlet, String url) {
        boolean created = false;

        try {
            created = midlet.platformRequest(url);
        } catch (Throwable ignore) { }

        return created;
    }
    
    /**
     * Draws the part of an RGB block that lies inside the clip. The translation is removed first
     * so the clip and the position share the same coordinates.
     */
    public static final void drawRgbClipped (Graphics g, int[] rgbData, int x, int y, 
                int width, int height, int stride, boolean processAlpha, int anchor)
    {
        // Apply anchors to the coordinates
        if((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }

        if((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }

        if((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }

        if((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        
        // Remove the translation values
        final int tx = g.getTranslateX();
        final int ty = g.getTranslateY();
        // Everything below uses screen coordinates; the translation is put back at the end.
        g.translate(-tx, -ty);

        // Prepare to draw
        x += tx;
        y += ty;

        // A shared static buffer, so these methods must not run at the same time.
        final int[] clip = clipBuffer;

        // Save a reference to the clipping
        ResourceManager.setRect(clip, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

        // Intersect the clip rectangle
        ResourceManager.intersectRect(clip, x, y, width, height);

        // Only draw the intersection when is visible
        if (!ResourceManager.isEmptyRect(clip)) {
            // Get the clipping coordinates
            final int colClipX = clip[0];
            final int colClipY = clip[1];

            final int colClipWidth = clip[2] - colClipX;
            final int colClipHeight = clip[3] - colClipY;

            // Offset into the RGB data
            int offset = (colClipX - x) + ((colClipY - y) * stride);

            // Drawing errors are ignored, and the translation is restored anyway.
            try {
                // Draw the area using the buffered RGB data
                drawRgb(g, rgbData, offset, stride, colClipX, colClipY,
                        colClipWidth, colClipHeight, processAlpha);
            } catch (Exception ex) {
            }

        }

        // Restore the translation
        g.translate(tx, ty);
    }

    /**
     * Like drawRgbClipped with no anchors; offsetX and offsetY move the source window inside
     * rgbData.
     */
    public static final void drawRgbClippedOffset (Graphics g, int[] rgbData, int x, int y,
                                             int offsetX, int offsetY, int width, int height,
                                             int stride, boolean processAlpha)
    {
        // Remove the translation values
        final int tx = g.getTranslateX();
        final int ty = g.getTranslateY();
        g.translate(-tx, -ty);

        // Prepare to draw
        x += tx;
        y += ty;

        final int[] clip = clipBuffer;

        // Save a reference to the clipping
        ResourceManager.setRect(clip, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

        // Intersect the clip rectangle
        ResourceManager.intersectRect(clip, x, y, width, height);

        // Only draw the intersection when is visible
        if (!ResourceManager.isEmptyRect(clip)) {
            // Get the clipping coordinates
            final int colClipX = clip[0];
            final int colClipY = clip[1];

            final int colClipWidth = clip[2] - colClipX;
            final int colClipHeight = clip[3] - colClipY;

            // Offset into the RGB data
            int offset = offsetX + (colClipX - x) + ((offsetY + colClipY - y) * stride);

            try {
                // Draw the area using the buffered RGB data
                drawRgb(g, rgbData, offset, stride, colClipX, colClipY,
                        colClipWidth, colClipHeight, processAlpha);
            } catch (Exception ex) {
            }

        }

        // Restore the translation
        g.translate(tx, ty);
    }
    
    /**
     * MicroEmulator's drawRGB copies pixels without blending them, so a block with alpha is drawn
     * through an RGB image, which the host blends.
     */
    private static final void drawRgb(Graphics g, int[] rgbData, int offset, int stride, int x, int y,
                                      int width, int height, boolean processAlpha)
    {
        if (!processAlpha) {
            g.drawRGB(rgbData, offset, stride, x, y, width, height, false);
            return;
        }
        final int[] block = new int[width * height];
        for (int row = 0; row < height; row++) {
            System.arraycopy(rgbData, offset + row * stride, block, row * width, width);
        }
        g.drawImage(Image.createRGBImage(block, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
