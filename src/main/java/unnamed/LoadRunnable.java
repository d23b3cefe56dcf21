/*
 * Thread body that runs one pending load step, then marks the loader idle.
 */
package unnamed;

public final class LoadRunnable implements Runnable
{
    public final void run() {
        LoadingScreen.runLoad();
        LoadingScreen.stopThread();
    }
}
