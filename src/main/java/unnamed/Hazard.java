package unnamed;

public final class Hazard extends Sprite2 {
  public int kind3;
  public int variant;
  private static TextBox rectTable;
  public static TextBox sheet;
  private static int[][] rects;

  public final void step() {
    switch (kind3) {
      case 21:
      case 22:
        if (overlaps(Game.getPlayer()))
          Game.instance.showHint(3);
        break;
      case 26:
        if (Math.abs(x - Game.getPlayer().getX()) <= 40
            && Game.level == 0 && Game.getPlayer().getX() > 910
            && Game.getPlayer().isVisible())
          Game.instance.showHint(15);
        break;
    }
    x += speed;
    y += frame;
    setBodyBox(x - offsetX, y - offsetY, width, height);
  }

  public final void refreshSize() {
    switch (kind3) {
      case 1:
        setBodyBox(x - offsetX, y - offsetY, width, height);
        break;
      case 2:
        width = 36;
        height = 36;
        offsetX = 0;
        offsetY = 0;
        setBodyBox(x - offsetX, y - offsetY, width, height);
        break;
      case 11:
        if (variant == 1) {
          width = 30;
          height = 46;
        }
        offsetX = 0;
        offsetY = 0;
        setBodyBox(x - offsetX, y - offsetY, width, height);
        break;
    }
  }

  public final boolean isKind(int kind) {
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
    Animation a2 = null;
    if (rects != null)
      for (int h = 0; h < rects.length; h++) {
        if (rects[h][0] == kind && rects[h][1] == action) {
          a2 = new Animation(rects[h][4] > 0);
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
        int flip = facing == 2 ? 2 : 0;
        if (getOwner() != null)
          getOwner().drawAt(getX() - x, getY() - y, -1, 100,
              flip);
        break;
    }
  }

  public final void updateState() {}

}
