package unnamed;

// Stand-in for the phone's SMS billing service (the WMA-based payment SMS that Launcher sends; not rebuilt here).
// It sends nothing and answers unpaid; only a test may set `paid`.
public final class SmsSender {
   static String prefix;
   static boolean paid = false;

   public static void setSenderPrefix(String senderPrefix) {
      prefix = senderPrefix;
   }

   public static boolean sendCode(int code) {
      return paid;
   }
}
