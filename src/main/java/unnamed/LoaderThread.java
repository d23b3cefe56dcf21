/*
 * Sends Launcher's code through SmsSender on its own thread, storing 1 on success or 0 in
 * connectStatus.
 */
package unnamed;

public final class LoaderThread extends Thread {
   public void run() {
      Launcher.connectStatus = SmsSender.sendCode(Launcher.getCode()) ? 1 : 0;
      Launcher.getDisplay().setResult(1);
   }
}
