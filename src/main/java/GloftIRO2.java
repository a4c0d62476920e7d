import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the game canvas on the first start and forwards pause and resume to it.
 */
public final class GloftIRO2 extends MIDlet {
    // The game reaches the MIDlet and its Display through these.
    static GloftIRO2 instance;
    static Display display;

    private GameCanvas canvas;

    protected void startApp() {
        // The canvas exists after the first start, so every later startApp is a return from
        // pauseApp and only resumes the game.
        if (canvas == null) {
            instance = this;
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this, display);
            // The host shows the canvas later, on its own event thread; starting the game loop
            // after that keeps its own show check from showing the canvas a second time.
            display.callSerially(new Runnable() {
                public void run() {
                    // Runs on the event thread through callSerially, after startApp has returned.
                    canvas.startGame();
                }
            });
        } else {
            canvas.resumeGame();
        }
    }

    protected void pauseApp() {
        GameCanvas.pauseGame();
    }

    /**
     * Declared without throws because the game calls it outside a try. It only ends the game
     * loop; the loop then frees its data and calls notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
        GameCanvas.threadState = -1;
    }
}
