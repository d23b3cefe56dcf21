/*
 * MIDlet entry point. The first start loads the saved records, creates the GameCore canvas and
 * runs it on its own thread; every start then makes that canvas the current display. Pausing and
 * destroying are passed on to the canvas.
 */
package st;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCore;

public class STA extends MIDlet
{
    public static STA instance;
    public static STA a;
    private GameCore canvas;

    protected void startApp() {
        if (canvas == null) {
            instance = a = this;
            GameCore.loadRecords();
            canvas = new GameCore();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        GameCore.requestStop();
    }
}
