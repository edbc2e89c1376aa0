/*
 * Hands the phone's lifecycle calls to one GameCanvas: channel settings are loaded before that
 * canvas is built, and exit passes shutdown to it.
 */
package CE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ChannelConfig;
import unnamed.GameCanvas;

/**
 * The MIDlet the phone starts. It creates the one GameCanvas, whose constructor builds GameScreen
 * and starts the game thread; a later startApp after a pause only shows it again.
 */
public class CEMidlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // A null field marks the first start, so a resume after a pause keeps the running canvas
        // and skips setup.
        if (this.canvas == null) {
            // No "/channel" ships, so this logs and keeps the defaults.
            ChannelConfig.loadChannelConfig();
            this.canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * The title menu's exit row: closes sound, saves the options record and destroys the app.
     */
    public void exit() {
        // The canvas is only set once startApp has run, so calling this earlier would hit a null
        // field.
        this.canvas.quit();
    }
}
