/*
 * GameScreen implements this to receive a result code through setResult.
 */
package unnamed;

public interface Renderable {
   void setResult(int result);
}
