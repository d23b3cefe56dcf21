/*
 * Keeps a static display and code and sends the code through SmsSender, either directly or by
 * starting a LoaderThread. connectStatus is -1 while pending, 1 on success and 0 on failure.
 */
package unnamed;

public final class Launcher {
   private static Renderable display;
   private static int code;
   public static int lastResult = -1;
   public static int connectStatus = -1;
   public static int retryCount = -1;

   public Launcher(Renderable renderable) {
      display = renderable;
   }

   public static void sendMessage(String message, int id, String prefix, String target) {
      SmsSender.setSenderPrefix(prefix);
   }

   public static void connect(int value, String label) {
      connectStatus = -1;
      code = value;
      if (!DeviceConfig.useThread) {
         try {
            // A NullPointerException from an unset display also lands in the catch, which turns a
            // status of 1 back into 0.
            connectStatus = SmsSender.sendCode(code) ? 1 : 0;
            display.setResult(1);
         } catch (Exception e) {
            connectStatus = 0;
            e.printStackTrace();
         }

      } else {
         (new LoaderThread()).start();
      }
   }

   static int getCode() {
      return code;
   }

   static Renderable getDisplay() {
      return display;
   }
}
