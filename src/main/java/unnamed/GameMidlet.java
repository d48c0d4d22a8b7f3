/*
 * Ties the MIDlet lifecycle to the engine. The first startApp records the instance, attaches it to
 * Engine and runs ResourceTables.init then start. Later startApp calls only resume, pauseApp
 * pauses and destroyApp shuts the tables down.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
  public static final int MBOOSTER_MAX_INSTANCES = 0;
  public static GameMidlet instance;

  public void startApp() throws MIDletStateChangeException {
    // startApp runs again after a pause, so a set instance marks a resume, not a first start.
    if (instance == null) {
      instance = this;
      Engine.attachMidlet(this);
      initGame();
    } else {
      Engine.resume();
    }
  }

  public static final void initGame() {
    ResourceTables.init();
    ResourceTables.start();
  }

  public void pauseApp() {
    Engine.pause();
  }

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    ResourceTables.shutdown();
  }
}
