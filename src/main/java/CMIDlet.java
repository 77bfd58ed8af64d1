import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts: it shows the game canvas and runs its thread.
 */
public final class CMIDlet extends MIDlet {
    public static CMIDlet instance;

    public CMIDlet() {
        // This is set when the phone constructs the MIDlet, before any startApp.
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause; the canvas and its thread are made only once.
        if (RallyCanvas.instance == null) {
            RallyCanvas canvas = new RallyCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // This runs on every destroyApp, whatever the value of unconditional.
        notifyDestroyed();
    }
}
