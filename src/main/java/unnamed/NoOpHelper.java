/*
 * Holds one empty static method; calling it does nothing.
 */
package unnamed;

public class NoOpHelper {

    public static void noOp()
    {

    }
}
