package unnamed;

public final class Hazard extends Sprite2 {
  public int kind3;
  public int variant;
  private static TextBox rectTable;
  public static TextBox sheet;
  private static int[][] rects;

  public final void update() {
    switch (kind3) {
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
    x += speed;
    y += frame;
    setBox(x - offsetX, y - offsetY, width, height);
  }

  public final void loadType() {
    switch (kind3) {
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
    if (kind3 == kind)
      return true;
    return false;
  }

  public final void setAction(int newAction) {
    this.action = newAction;
    int kind = kind3;
    int action = this.action;
    if (rectTable == null)
      if ((rectTable = DataTables.getRecord(5)) == null)
        rects = null;
      else {
        rects = new int[rectTable.lineCount][];
        for (int i = 0; i < rects.length; i++) {
          int len = TextBox.split(rectTable.getLine(i), "|").length;
          rects[i] = new int[len];
          for (int z = 0; z < rects[i].length; z++)
            rects[i][z] = DataTables.parseIntField(
                rectTable.getLine(i), z);
        }
      }
    MenuList a2 = null;
    if (rects != null)
      for (int h = 0; h < rects.length; h++) {
        if (rects[h][0] == kind && rects[h][1] == action) {
          a2 = new MenuList(rects[h][4] > 0);
          a2.addStep(rects[h][2], rects[h][3]);
          a2.setPauseLength(rects[h][5]);
          a2.setAnimId(rects[h][6]);
          break;
        }
      }
    setOwner(a2);
  }

  public final void draw(int x, int y) {
    if (!isActive())
      return;
    switch (kind3) {
      case 25:
      case 26:
      case 27:
        break;
      default:
        int flip = state == 2 ? 2 : 0;
        if (anim() != null)
          anim().drawAt(x() - x, y() - y, -1, 100,
              flip);
        break;
    }
  }

  public final void updateBounds() {}

}
