/*
 * Holds a shared palette array, which starts out empty.
 */
package unnamed;

public final class MenuConfig {
   public static int[] palette = new int[0];
}
