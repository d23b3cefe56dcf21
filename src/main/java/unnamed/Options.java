/*
 * Holds two global flags: enabled (starts true) and paused (starts false).
 */
package unnamed;

public final class Options {
  public static boolean enabled = true;
  public static boolean paused = false;
}
