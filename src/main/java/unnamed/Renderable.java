package unnamed;

/**
 * A layer TileScroller draws into its buffer, in layer order, for each region it repaints.
 */
public interface Renderable {
  /**
   * Draws the part of the layer that lies at world position (camX, camY), of size viewW by viewH,
   * at (x, y) in the scroller's buffer.
   */
  void render(TileScroller scroller, int x, int y, int camX, int camY, int viewW, int viewH);
}
