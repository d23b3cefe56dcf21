/*
 * A projectile built from the row of record 13 whose id matches. setAction picks the flying or hit
 * frames from that row, and update adds gravity to dy while flying, lets GameWorld move it, then
 * applies dx and dy and refreshes its box.
 */
package unnamed;

// a shot; record 13: id|flySpeed|startDy|width|height|offsetX|offsetY|gravity|animId|flyFirst|flyCount|hitFirst|hitCount
public final class Bullet extends Sprite2 {
   private static TextBox table;
   public int type;
   public int flySpeed;
   public int startDy;
   private int gravity;
   private String row;

   public static Bullet create(int id, Sprite2 shooter) {
      if (table == null) {
         table = DataTables.getRecord(13);
      }
      Bullet b = new Bullet();
      b.type = id;
      // filterRecords returns an empty array for an id with no row, so [0] then throws
      // ArrayIndexOutOfBoundsException.
      b.row = DataTables.filterRecords(table, new int[]{0}, new String[]{String.valueOf(id)})[0];
      b.flySpeed = b.field(1);
      b.startDy = b.field(2);
      b.setSpriteBounds(b.field(3), b.field(4), b.field(5), b.field(6));
      b.gravity = b.field(7);
      b.setLanded(false);
      return b;
   }

   private int field(int column) {
      return DataTables.parseIntField(this.row, column);
   }

   // 2 flying, 3 hit (stops, plays its hit frames once, then EntityList drops it)
   public final void setAction(int newAction) {
      this.action = newAction;
      if (newAction == 3) {
         this.setDx(0);
         this.setDy(0);
      }
      MenuList a = new MenuList(newAction == 2);
      // Flying uses frame columns 9 and 10, hit uses 11 and 12; the flag given to MenuList is true
      // only for the flying action.
      a.addStep(this.field(newAction == 2 ? 9 : 11), this.field(newAction == 2 ? 10 : 12));
      a.setPauseLength(1);
      a.setAnimId(this.field(8));
      this.setAnim(a);
   }

   public final void update() {
      if (this.isAction(2)) {
         // Gravity builds up in dy only in action 2, so a hit bullet, whose dx and dy were zeroed,
         // stays where it struck.
         this.dy += this.gravity;
         GameWorld.moveBullet(this);
      }
      this.x += this.dx;
      this.y += this.dy;
      this.updateBounds();
   }

   public final void updateBounds() {
      // When facing(1) the box is mirrored around x: with x=100, offsetX=4 and width=10 the left
      // edge is 94 rather than 96.
      this.setBox(this.facing(1) ? this.x + this.offsetX - this.width : this.x - this.offsetX, this.y - this.offsetY, this.width, this.height);
   }

   public final void draw(int posX, int posY) {
      this.anim().drawAt(this.x - posX, this.y - posY, -1, 100, this.facing(1) ? 2 : 0);
   }

   public final void onMessage(int target, int message) {
   }
}
