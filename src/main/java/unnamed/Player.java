package unnamed;

// the player; GameWorld drives its actions. record 11: action|first|count|loop|pause|animId|shotId|shotTick
// (shotId > 0: the slingshot shot fired when the animation's timer reaches shotTick)
public final class Player extends Sprite2 {
   private static TextBox table;
   /**
    * Read once, when the player is created; buying item 1 sets it on the live player separately.
    */
   public int attackAction = GameScreen.relive ? 50 : 33;
   public boolean canDoubleJump;
   public boolean riding;
   public boolean jumpLocked;
   public boolean restored;
   public boolean canAct;
   public int speedLevel = 1;
   public int power = 1;
   public int armor;
   private Monster platform;
   private int shotId;
   private int shotTick;

   public Player() {
      this.setLives(3);
      this.setMaxHp(6);
      this.setHp(6);
      this.setSpriteBounds(16, 32, 8, 32);
   }

   // ground attack -> the same attack in the air
   public static int airAttack(int groundAction) {
      // Every ground attack other than 50 maps to 36.
      return groundAction == 50 ? 51 : 36;
   }

   public final void setAction(int newAction) {
      this.action = newAction;
      switch (newAction) {
      case 1:
         this.setDx(0);
         this.setDy(0);
         break;
      case 12:
         this.setClimbing(true);
         break;
      // 18 falls through into 4 and then 3. Dying stops sideways motion and also takes the jump's
      // flag and the leave-ground reset.
      case 18:
         this.setDx(0);
      case 4:
         // a second jump started while still rising is deferred by GameWorld until the fall
         this.canDoubleJump = this.dy == 0;
      // These actions all leave the ground: riding, falling and landed are cleared.
      case 3:
      case 10:
      case 17:
         this.riding = false;
         this.falling = false;
         this.setLanded(false);
         break;
      default:
         break;
      }
      if (table == null) {
         table = DataTables.getRecord(11);
      }
      // Record 11 needs a row for every action set, or this throws.
      String row = DataTables.filterRecords(table, new int[]{0}, new String[]{String.valueOf(newAction)})[0];
      // A loop field above 0 makes the animation repeat.
      MenuList a = new MenuList(DataTables.parseIntField(row, 3) > 0);
      a.addStep(DataTables.parseIntField(row, 1), DataTables.parseIntField(row, 2));
      a.setPauseLength(DataTables.parseIntField(row, 4));
      a.setAnimId(DataTables.parseIntField(row, 5));
      this.setAnim(a);
      this.shotId = DataTables.parseIntField(row, 6);
      this.shotTick = DataTables.parseIntField(row, 7);
   }

   // per frame: invincibility, riding a platform, then the move by dx/dy
   public final void think() {
      if (this.hurtTimer > 0) {
         --this.hurtTimer;
      }
      if (this.riding) {
         // platform must be set whenever riding is. The player stays on while one pixel below the
         // platform top at its x is still inside it; otherwise it falls (action 3).
         if (this.platform.contains(this.x, this.platform.topY + 1)) {
            this.x += this.platform.dx();
            this.y += this.platform.dy();
         } else {
            this.setAction(3);
         }
      }
      this.x += this.dx;
      this.y += this.dy;
   }

   // per frame: the slingshot shot on the attack frame, then the shots in flight
   public final void animate() {
      // Fires once, on the frame whose timer equals shotTick exactly.
      if (this.shotId > 0 && this.anim().getTimer() == this.shotTick) {
         this.initBullets();
         // The damage is set from power before the shot is made.
         this.setDamage(this.power);
         Bullet b = Bullet.create(this.shotId, this);
         b.setAction(2);
         b.setDirection(this.direction);
         b.setPosition(this.x, this.y);
         // The sign of the speed follows the facing copied just above.
         b.setDx(b.facing(2) ? b.flySpeed : -b.flySpeed);
         this.bullets.add(b);
      }
      if (this.bullets != null) {
         this.bullets.update();
      }
   }

   public final boolean canAttack() {
      // Three shots in flight block another attack.
      return this.bullets == null || this.bullets.count < 3;
   }

   // damage < 0: knocked back away from the side it faces, or dying when no hp is left
   public final void hurt(int damage) {
      // damage is negative for a hit, so adding it lowers hp.
      this.hp += damage;
      this.setInvincible(24);
      if (this.hp <= 0) {
         this.setAction(18);
      } else {
         // The push goes against facing(2), 4 pixels sideways and 8 up.
         this.setDx(this.facing(2) ? -4 : 4);
         this.setDy(-8);
         this.setAction(17);
      }
   }

   public final void ride(boolean on, Monster m) {
      this.riding = on;
      this.platform = m;
   }

   public final void updateBounds() {
      this.setBox(this.facing(1) ? this.x + this.offsetX - this.width : this.x - this.offsetX, this.y - this.offsetY, this.width, this.height);
   }

   // blinks while invincible
   public final void draw(int posX, int posY) {
      // Shown for 2 frames, hidden for 2, and always shown at hurtTimer 0. The hidden frames still
      // advance the animation so it stays in step.
      if (this.hurtTimer % 4 < 2) {
         this.anim().drawAt(this.x - posX, this.y - posY, -1, 100, this.facing(1) ? 2 : 0);
      } else {
         this.anim().advance();
      }
      if (this.bullets != null) {
         this.bullets.draw(posX, posY);
      }
   }
}
