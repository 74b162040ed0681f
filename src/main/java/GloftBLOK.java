import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; the single GameCanvas is kept in a static so it survives pause and resume
 * cycles.
 */
public final class GloftBLOK extends MIDlet {

    private static GameCanvas game;
    public static GloftBLOK instance;


    public GloftBLOK() {
        GloftBLOK.instance = this;
    }

    public final void startApp() {
        // startApp runs again after every pauseApp, so the canvas is built only once and later
        // calls just resume it.
        if (game == null) {
            game = new GameCanvas(this, Display.getDisplay(this));
            game.initialize();
        }
        game.resume();
    }

    public final void pauseApp() {
        GameCanvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            GameCanvas.destroy();
        }
    }
}
