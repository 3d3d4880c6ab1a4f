/*
 * MIDlet entry point that keeps a static reference to itself and forwards the platform's start,
 * pause and destroy calls to the GameEngine it creates.
 */
import javax.microedition.midlet.MIDlet;

public class GloftPH extends MIDlet {

    public static final long _id = -1L;
    public GameEngine engine;
    public static GloftPH instance;
    public static String exitUrl;

    public static GloftPH getInstance() {
        return instance;
    }

    public GloftPH() {
        instance = this;
        engine = new GameEngine();
    }

    public final void startApp() {
        engine.startGame();
    }

    public final void pauseApp() {
        GameEngine.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
        GameEngine.exitGame();
        // A URL longer than two characters is opened via platformRequest first; any failure is
        // ignored so notifyDestroyed still runs.
        if (exitUrl != null && exitUrl.length() > 2) {
            try {
                platformRequest(exitUrl);
            } catch(Exception e) {
            }
        }
        notifyDestroyed();
    }
}
