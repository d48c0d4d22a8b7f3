package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that sends painting, keys, visibility and size changes to Engine.
 */
public final class MainCanvas extends FullCanvas {

    public MainCanvas() {
        Engine.setSize(getWidth(), getHeight());
    }

    public final void paint(Graphics g) {
        Engine.render(g);
    }

    // Override the FullCanvas keyPressed method
    public final void keyPressed(int keyCode) {
        // Key code -10 is not passed on, either pressed or released.
        if(keyCode != -10) {
            Engine.pressKey(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if(keyCode != -10) {
            Engine.releaseKey(keyCode);
        }
    }

    /**
     * Pauses when the canvas is hidden and resumes when it is shown again.
     */
    public final void hideNotify () {
        Engine.pause();
    }

    public final void showNotify () {
        Engine.resume();
    }

    // Called by the device when the screen size changes
    public final void sizeChanged (int width, int height) {
        // Also called at construction, so Engine always has the current size.
        Engine.setSize(width, height);
    }
}
