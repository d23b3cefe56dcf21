/*
 * Handles non-enemy map objects identified by type. Each update shows a tip when the player
 * touches types 21 or 22, or comes within 40 pixels of a type 26 on level 0 past x 910 while on
 * the ground. It then applies dx and dy and rebuilds the box there, which is why updateBounds is
 * empty. setAction loads animations from DataTables record 5, in a table shared by all instances.
 */
package unnamed;

public final class Hazard extends Sprite2 {
  public int type;
  public int variant;
  private static TextBox actionTable;
  public static TextBox typeTable;
  private static int[][] actionRules;

  public final void update() {
    switch (type) {
      case 21:
      case 22:
        if (overlaps(GameWorld.getPlayer()))
          GameWorld.instance.showTip(3);
        break;
      case 26:
        if (Math.abs(x - GameWorld.getPlayer().x()) <= 40
            && GameWorld.level == 0 && GameWorld.getPlayer().x() > 910
            && GameWorld.getPlayer().onGround())
          GameWorld.instance.showTip(15);
        break;
    }
    x += dx;
    y += dy;
    setBox(x - offsetX, y - offsetY, width, height);
  }

  public final void loadType() {
    // Only types 2 and 11 override the size, and type 11 only for variant 1; type 1 keeps the
    // width and height it already has.
    switch (type) {
      case 1:
        setBox(x - offsetX, y - offsetY, width, height);
        break;
      case 2:
        width = 36;
        height = 36;
        offsetX = 0;
        offsetY = 0;
        setBox(x - offsetX, y - offsetY, width, height);
        break;
      case 11:
        if (variant == 1) {
          width = 30;
          height = 46;
        }
        offsetX = 0;
        offsetY = 0;
        setBox(x - offsetX, y - offsetY, width, height);
        break;
    }
  }

  public final boolean hasType(int kind) {
    if (type == kind)
      return true;
    return false;
  }

  public final void setAction(int newAction) {
    this.action = newAction;
    if (actionTable == null)
      if ((actionTable = DataTables.getRecord(5)) == null)
        actionRules = null;
      else {
        actionRules = new int[actionTable.lineCount][];
        for (int i = 0; i < actionRules.length; i++) {
          int len = TextBox.split(actionTable.getLine(i), "|").length;
          actionRules[i] = new int[len];
          for (int c = 0; c < actionRules[i].length; c++)
            actionRules[i][c] = DataTables.parseIntField(
                actionTable.getLine(i), c);
        }
      }
    // Unlike Enemy, a missing table or an unmatched row clears the animation. The animation id is
    // read from column 6 here.
    MenuList a = null;
    if (actionRules != null)
      for (int i = 0; i < actionRules.length; i++) {
        if (actionRules[i][0] == type && actionRules[i][1] == action) {
          a = new MenuList(actionRules[i][4] > 0);
          a.addStep(actionRules[i][2], actionRules[i][3]);
          a.setPauseLength(actionRules[i][5]);
          a.setAnimId(actionRules[i][6]);
          break;
        }
      }
    setAnim(a);
  }

  public final void draw(int x, int y) {
    if (!isActive())
      return;
    // Types 25 to 27 are never drawn, though they still update and show tips.
    switch (type) {
      case 25:
      case 26:
      case 27:
        break;
      default:
        int flip = direction == 2 ? 2 : 0;
        if (anim() != null)
          anim().drawAt(x() - x, y() - y, -1, 100,
              flip);
        break;
    }
  }

  public final void updateBounds() {}

}
