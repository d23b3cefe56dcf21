/*
 * Holds one global switch, useThread, which starts out false.
 */
package unnamed;

public final class DeviceConfig {
   public static boolean useThread = false;
}
