package unnamed;

// a platform the player rides (map objects 13 and 18): it moves back and forth over spanY (setParam, mode 1)
// or spanX (setRange, mode 2) pixels; kinds 5 and 6 crumble (action 3) once stepped on and then vanish.
// record 14: kind|width|height|offsetX|offsetY|speed|depth|animId|first|count|crumbleFirst|crumbleCount|pause
public final class Monster extends Sprite2 {
   private static TextBox table;
   public int depth;
   private int type;
   private int spanX;
   private int spanY;
   private String row;

   public final void setType(int newType) {
      if (table == null) {
         table = DataTables.getRecord(14);
      }
      this.type = newType;
      // The [0] needs a row for this kind in record 14, or it throws.
      this.row = DataTables.filterRecords(table, new int[]{0}, new String[]{String.valueOf(newType)})[0];
      this.setSpriteBounds(this.field(1), this.field(2), this.field(3), this.field(4));
      this.setMoveSpeed(this.field(5));
      this.depth = this.field(6);
   }

   private int field(int column) {
      return DataTables.parseIntField(this.row, column);
   }

   public final int kind() {
      return this.type;
   }

   public final void setParam(int distance) {
      this.spanY = distance;
   }

   public final void setRange(int distance) {
      this.spanX = distance;
   }

   // 2 in place or moving, 3 crumbling
   public final void setAction(int newAction) {
      this.action = newAction;
      // travel restarts, so each new action begins a full sweep.
      this.travel = 0;
      // Only an axis with a nonzero span moves. If both spans are set, both axes move and share
      // one limit of spanX + spanY.
      this.setDx(newAction == 2 && this.spanX > 0 ? this.moveSpeed() : 0);
      this.setDy(newAction == 2 && this.spanY > 0 ? this.moveSpeed() : 0);
      MenuList a = new MenuList(newAction == 2);
      a.addStep(this.field(newAction == 2 ? 8 : 10), this.field(newAction == 2 ? 9 : 11));
      a.setPauseLength(this.field(12));
      a.setAnimId(this.field(7));
      this.setAnim(a);
      this.updateBounds();
   }

   public final void tick() {
      // A crumbling platform goes inactive once its frames have played; updateBounds then gives it
      // an empty box.
      if (this.isAction(3) && this.anim().isDone()) {
         this.setActive(false);
      }
      this.travel += Math.abs(this.dx) + Math.abs(this.dy);
      // For example, spanY 32 at speed 2: travel reaches 34 on the 17th tick, so the platform
      // turns after 32 pixels.
      if (this.travel > this.spanX + this.spanY) {
         this.travel = 0;
         this.setDx(-this.dx);
         this.setDy(-this.dy);
      }
      this.x += this.dx;
      this.y += this.dy;
      this.updateBounds();
   }

   // a vanished platform has an empty box, so nothing lands on it
   public final void updateBounds() {
      this.setBox(this.x - this.offsetX, this.y - this.offsetY, this.isActive() ? this.width : 0, this.height);
   }

   public final void draw(int posX, int posY) {
      if (this.isActive()) {
         this.anim().drawAt(this.x - posX, this.y - posY, -1, 100, 0);
      }
   }
}
