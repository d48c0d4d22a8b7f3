/*
 * Draws the items that GameView.scanRegion reports inside a view rectangle, shifted by this
 * layer's origin. Each reported item takes eight ints in GameView's scratch buffer: x at 0, y at
 * 1, a value at 3 that is compared with rect[3], and an id at 4. render draws items as tiles
 * through a TileScroller, and paintSprites draws them as icons under a saved clip. The static
 * scratch rectangle is shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteLayer implements Renderable {
  private int originX;
  private int originY;
  private static final int[] scratch = new int[4];

  public final void render(TileScroller scroller, int x, int y, int camX, int camY, int viewW, int viewH) {
    // The camera is moved into layer space by subtracting the origin.
    int worldX = camX - this.originX;
    int worldY = camY - this.originY;
    ResourceManager.setRect(scratch, worldX, worldY, viewW, viewH);
    int count;
    if ((count = GameView.scanRegion(scratch)) > 0) {
      int[] buffer = GameView.scratchBuffer();
      int offset = 0;
      for (int i = 0; i < count; ++i) {
        int id = buffer[offset + 4];
        int sx = buffer[offset];
        int sy = buffer[offset + 1];
        if (scroller.isRectVisible(x, y, viewW, viewH)) {
          // The screen position is x plus the item's offset from worldX.
          scroller.drawTile(id, x - worldX + sx, y - worldY + sy);
        }
        offset += 8;
      }
    }
  }

  public final void paintSprites(Graphics g, int[] rect) {
    int screenX = rect[0];
    int screenY = rect[1];
    int x = screenX - this.originX;
    int y = screenY - this.originY;
    int count;
    if ((count = GameView.scanRegion(rect)) > 0) {
      Engine.saveClip(g);
      int[] buffer = GameView.scratchBuffer();
      int offset = 0;
      for (int i = 0; i < count; ++i) {
        int bottom;
        // Only items whose field 3 exceeds rect[3] are drawn.
        if ((bottom = buffer[offset + 3]) > rect[3]) {
          int id = buffer[offset + 4];
          int sx = buffer[offset];
          int sy = buffer[offset + 1];
          if (Engine.isInClip(g, rect)) {
            // screenX - x equals originX, so the icon lands at originX + sx. Anchor 20 is
            // Graphics.TOP | Graphics.LEFT (16 + 4).
            Engine.drawIconAt(id, screenX - x + sx, screenY - y + sy, 20);
          }
        }
        offset += 8;
      }
      Engine.restoreClip(g);
    }
  }
}
