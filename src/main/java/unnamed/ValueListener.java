/*
 * Callback that receives a single int through onValue.
 */
package unnamed;

public interface ValueListener
{
    void onValue(final int value);
}
