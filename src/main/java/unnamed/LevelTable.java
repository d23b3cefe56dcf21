/*
 * Holds static tables: a key lookup through findSlot and a level configuration of thirteen groups
 * of three rows. The first group has two-value rows and the others four-value rows.
 */
package unnamed;

public final class LevelTable {
   private static int[][] slotLimits = new int[][]{new int[]{2, 2, 2, 0, 0, 0}, new int[]{2, 1, 0, 2, 1, 0}, new int[]{2, 1, 1, 1, 0, 0}};
   public static final int[][][] levelConfig = new int[][][]{{{0, 30}, {0, 60}, {0, 100}}, {{0, 50, 1, 2}, {0, 100, 1, 2}, {0, 200, 1, 3}}, {{0, 50, 1, 2}, {0, 100, 1, 2}, {0, 200, 1, 3}}, {{0, 60, 1, 2}, {0, 120, 1, 2}, {0, 240, 1, 3}}, {{0, 60, 1, 3}, {0, 150, 1, 6}, {0, 280, 1, 10}}, {{0, 80, 1, 3}, {0, 200, 1, 6}, {0, 300, 1, 10}}, {{0, 100, 1, 4}, {0, 250, 1, 8}, {0, 400, 1, 16}}, {{0, 160, 1, 3}, {0, 300, 1, 6}, {0, 450, 1, 12}}, {{0, 300, 1, 3}, {0, 350, 1, 6}, {0, 500, 1, 12}}, {{0, 100, 1, 4}, {0, 400, 1, 8}, {0, 600, 1, 16}}, {{0, 160, 1, 4}, {0, 500, 1, 8}, {0, 800, 1, 16}}, {{0, 300, 1, 4}, {0, 600, 1, 8}, {0, 1000, 1, 16}}, {{0, 1000, 1, 10}, {0, 2000, 1, 10}, {0, 3000, 1, 20}}};

   // rows 0 and 1 are the keys, row 2 holds the value for a matching column
   public static int findSlot(int first, int second) {
      // Columns are scanned left to right; for example (2, 1) matches column 1 and returns 1. No
      // match also returns 0, the same result as the (0, 2) or (0, 0) columns.
      for(int i = 0; i < slotLimits[0].length; ++i) {
         if (first == slotLimits[0][i] && second == slotLimits[1][i]) {
            return slotLimits[2][i];
         }
      }

      return 0;
   }
}
