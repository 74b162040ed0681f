import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; the single Game canvas is kept in a static so it survives pause and resume
 * cycles.
 */
public final class GloftBLOK extends MIDlet {

    private static Game game;
    public static GloftBLOK instance;


    public GloftBLOK() {
        GloftBLOK.instance = this;
    }

    public final void startApp() {
        // startApp runs again after every pauseApp, so the canvas is built only once and later
        // calls just resume it.
        if (game == null) {
            game = new Game(this, Display.getDisplay(this));
            game.startLoop();
        }
        game.resumeGame();
    }

    public final void pauseApp() {
        Game.initAssets();
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            Game.stopGame();
        }
    }
}
