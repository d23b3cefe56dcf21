/*
 * Abstract base for game sprites, holding position, speed, direction, health, lives and several
 * rectangles: the body box set by setBox, the attack box set by setHitBox and the area set by
 * setArea. The overlap tests compare these boxes, and strikes runs the sprite's bullet list
 * against another sprite. tickCountdown advances timers only near the view, and updateMovement
 * applies gravity through Viewport and GameWorld. Subclasses supply draw, updateBounds and
 * setAction.
 */
package unnamed;

public abstract class Sprite2 {
   protected int x;
   protected int y;
   protected int dx;
   protected int dy;
   /**
    * Starts at 2; isOnScreen places the image differently when this is 1.
    */
   protected int direction = 2;
   /**
    * Written only by setDx, so it follows horizontal speed rather than facing.
    */
   private int moveDirection;
   protected int action;
   protected MenuList anim;
   public int width;
   public int height;
   public int offsetX;
   public int offsetY;
   public int attackWidth;
   public int attackHeight;
   public int attackOffsetX;
   public int attackOffsetY;
   /**
    * With topY, boxWidth and boxHeight this forms the body box that boxIn, overlaps, contains and
    * hitsAttack test, and it changes only through setBox.
    */
   private int left;
   public int topY;
   public int boxWidth;
   public int boxHeight;
   public int hitX;
   public int hitY;
   public int hitWidth;
   public int hitHeight;
   private int points;
   protected int hp;
   protected int spawnOffsetY;
   protected int atkLimit;
   protected int spawnCount;
   protected int extraCount;
   protected int damage;
   private int timer;
   public int areaX;
   public int areaY;
   public int areaWidth;
   public int areaHeight;
   public int zoneX;
   public int zoneY;
   private boolean active = true;
   private boolean onGround = true;
   private boolean paused = false;
   protected int hurtTimer;
   private boolean climbing;
   private boolean attacking;
   private int countdown;
   protected int idleTicks;
   protected int maxHp;
   protected int moveSpeed;
   private int lives;
   private int deaths;
   private int fireTimer;
   protected EntityList bullets;
   public boolean mirrored;
   public int tint = 0;
   public int alpha;
   public int speedX;
   public int speedY;
   public boolean moved;
   public int blinkCount;
   public int bulletCount;
   public boolean tagged;
   public boolean autoWalk;
   public int autoTargetX;
   public boolean walking;
   public int walkTargetX;
   public int walkSpeed;
   public int followSpeed;
   public int aiMode;
   public boolean falling;
   protected int travel;
   protected boolean freeMove;
   protected int stepSize;

   /**
    * The mode argument is ignored; the body box is tested against GameWorld.viewBounds.
    */
   public final boolean inView(int mode) {
      return this.boxIn(GameWorld.viewBounds);
   }

   public final boolean nearView(int mode) {
      return this.boxIn(GameWorld.outerBounds);
   }

   // the box meets the rectangle {x0, y0, x1, y1}
   private boolean boxIn(int[] rect) {
      // Comparisons are strict, so shared edges do not count: a box at left 10 with width 5 misses
      // a rect starting at x 15. A zero-size box is never in view.
      return this.boxWidth > 0 && this.boxHeight > 0 && this.left < rect[2] && rect[0] < this.left + this.boxWidth && this.topY < rect[3] && rect[1] < this.topY + this.boxHeight;
   }

   public abstract void draw(int posX, int posY);

   public final void setSpeed(int newSpeedX, int newSpeedY) {
      this.speedX = newSpeedX;
      this.speedY = newSpeedY;
      this.moved = true;
   }

   public final int getFireTimer() {
      return this.fireTimer;
   }

   public final void setFireTimer(int value) {
      this.fireTimer = value;
   }

   public final void setLives(int value) {
      this.lives = value;
   }

   public final int lives() {
      return this.lives;
   }

   /**
    * Every call counts one death, whatever the sign of amount; addLives(-1) on 3 lives leaves 2
    * lives and one more death.
    */
   public final void addLives(int amount) {
      this.lives += amount;
      this.deaths++;
   }

   public final int deathCount() {
      return this.deaths;
   }

   public final void setActive(boolean value) {
      this.active = value;
   }

   public final boolean isActive() {
      return this.active;
   }

   public final MenuList anim() {
      return this.anim;
   }

   public final void setAnim(MenuList value) {
      this.anim = value;
   }

   public abstract void updateBounds();

   public final void setSpriteBounds(int newWidth, int newHeight, int newOffsetX, int newOffsetY) {
      this.width = newWidth;
      this.height = newHeight;
      this.offsetX = newOffsetX;
      this.offsetY = newOffsetY;
   }

   public final void setBox(int newLeft, int newTop, int newWidth, int newHeight) {
      this.left = newLeft;
      this.topY = newTop;
      this.boxWidth = newWidth;
      this.boxHeight = newHeight;
   }

   public final void setHitBox(int newX, int newY, int newWidth, int newHeight) {
      this.hitX = newX;
      this.hitY = newY;
      this.hitWidth = newWidth;
      this.hitHeight = newHeight;
   }

   public final void setArea(int newX, int newY, int newWidth, int newHeight) {
      this.areaX = newX;
      this.areaY = newY;
      this.areaWidth = newWidth;
      this.areaHeight = newHeight;
   }

   // 0 inside the area, otherwise 1 left, 2 right, 3 above, 4 below
   public final int getRegion() {
      // The horizontal tests come first, so a point both left of and above the area gives 1. For
      // area (0, 0, 100, 50), x -5 with y -5 gives 1, and x 50 with y 60 gives 4.
      return this.inBounds() ? 0 : (this.x <= this.areaX ? 1 : (this.x >= this.areaX + this.areaWidth ? 2 : (this.y <= this.areaY ? 3 : (this.y >= this.areaY + this.areaHeight ? 4 : 0))));
   }

   public final boolean inBounds() {
      // A zero-width or zero-height area is never inside, so getRegion then reports a side from
      // position alone.
      return this.areaWidth > 0 && this.areaHeight > 0 ? SpriteGroup.inRect(this.x, this.y, this.areaX, this.areaY, this.areaX + this.areaWidth, this.areaY + this.areaHeight) : false;
   }

   public static boolean inRange(int pointX, int pointY, int rectX, int rectY, int rectWidth, int rectHeight) {
      return rectWidth > 0 && rectHeight > 0 ? SpriteGroup.inRect(pointX, pointY, rectX, rectY, rectX + rectWidth, rectY + rectHeight) : false;
   }

   public final boolean overlaps(Sprite2 other) {
      // Both boxes must have positive size, and the edge tests are strict: boxes at left 0 width
      // 10 and left 10 width 5 do not overlap.
      return this.boxWidth > 0 && this.boxHeight > 0 && other.boxWidth > 0 && other.boxHeight > 0 ? (this.left < other.left + other.boxWidth && other.left < this.left + this.boxWidth && this.topY < other.topY + other.boxHeight && other.topY < this.topY + this.boxHeight ? true : false) : false;
   }

   public final boolean contains(int pointX, int pointY) {
      // Strict on all four sides, so a point exactly on an edge, such as pointX equal to left, is
      // outside.
      return this.boxWidth > 0 && this.boxHeight > 0 ? (pointX < this.left + this.boxWidth && pointX > this.left && pointY < this.topY + this.boxHeight && pointY > this.topY ? true : false) : false;
   }

   public final boolean hitsAttack(Sprite2 other) {
      // Tests this sprite's body box against the other sprite's attack box rather than its body
      // box.
      return this.boxWidth > 0 && this.boxHeight > 0 && other.hitWidth > 0 && other.hitHeight > 0 ? (this.left < other.hitX + other.hitWidth && other.hitX < this.left + this.boxWidth && this.topY < other.hitY + other.hitHeight && other.hitY < this.topY + this.boxHeight ? true : false) : false;
   }

   public final boolean strikes(Sprite2 other) {
      // No bullet list means nothing can strike.
      if (this.bullets == null) {
         return false;
      } else {
         EntityList list = this.bullets;
         if (!other.active) {
            return false;
         } else {
            boolean hit = false;

            // Reads slots until the first null or the tenth slot, so items must be null-terminated
            // or hold at least ten entries.
            for(int i = 0; i < 10 && list.items[i] != null; ++i) {
               if (list.items[i].isAction(3)) {
                  // A bullet already in action 3 ends the scan with false, dropping any hit found
                  // in earlier slots.
                  return false;
               }

               if (!list.items[i].isActive()) {
                  list.removeAt(i);
                  // An inactive bullet is removed and the scan ends there, returning whatever hit
                  // has been found so far.
                  return hit;
               }

               if (list.items[i].overlaps(other)) {
                  switch(list.items[i].type) {
                  case 4:
                  // Types 4 and 45 stay in the list and switch to action 3; other types are
                  // removed on contact.
                  case 45:
                     hit = true;
                     list.items[i].setAction(3);
                     break;
                  default:
                     hit = true;
                     list.removeAt(i);
                  }
               }
            }

            return hit;
         }
      }
   }

   public void initBullets() {
      // Created lazily; an existing list, including one given through setBullets, is kept.
      if (this.bullets == null) {
         this.bullets = new EntityList();
      }
   }

   public final void removeBullet(int index) {
      if (this.bullets != null) {
         this.bullets.removeAt(index);
      }
   }

   public final void setPosition(int newX, int newY) {
      this.x = newX;
      this.y = newY;
   }

   public final int getPoints() {
      return this.points;
   }

   public final void setPoints(int value) {
      this.points = value;
   }

   public final int hp() {
      return this.hp;
   }

   public final void setHp(int value) {
      this.hp = value;
   }

   public final int x() {
      return this.x;
   }

   public final void setX(int value) {
      this.x = value;
   }

   public final int y() {
      return this.y;
   }

   public final void setY(int value) {
      this.y = value;
   }

   public final int dx() {
      return this.dx;
   }

   // moveDirection follows the sign of dx: 2 positive, 1 negative, 0 standing
   public void setDx(int value) {
      // For example setDx(-3) gives moveDirection 1 and setDx(0) gives 0, while direction itself
      // is left unchanged.
      this.dx = value;
      if (this.dx > 0) {
         this.moveDirection = 2;
      } else if (this.dx < 0) {
         this.moveDirection = 1;
      } else {
         this.moveDirection = 0;
      }
   }

   public final int dy() {
      return this.dy;
   }

   public final void setDy(int value) {
      this.dy = value;
   }

   public final int direction() {
      return this.direction;
   }

   public void setDirection(int value) {
      this.direction = value;
   }

   public final boolean facing(int value) {
      return this.direction == value;
   }

   public final int moveDirection() {
      return this.moveDirection;
   }

   public abstract void setAction(int action);

   public final int action() {
      return this.action;
   }

   public final boolean isAction(int value) {
      return this.action == value;
   }

   public final boolean onGround() {
      return this.onGround;
   }

   public final void setLanded(boolean value) {
      this.onGround = value;
   }

   public final void setAttacking(boolean value) {
      this.attacking = value;
      // Only starting an attack clears idleTicks; ending one leaves the count as it is.
      if (this.attacking) {
         this.idleTicks = 0;
      }

   }

   public final void setBullets(EntityList list) {
      this.bullets = list;
   }

   public final Bullet[] bullets() {
      // Returns the list's own items array, so writes through it change the sprite's bullets.
      return this.bullets == null ? null : this.bullets.items;
   }

   public final boolean isClimbing() {
      return this.climbing;
   }

   public final void setClimbing(boolean value) {
      this.climbing = value;
   }

   public final void setCountdown(int value) {
      this.countdown = value;
   }

   protected final void tickCountdown() {
      // Nothing advances while the sprite is outside both view rectangles. idleTicks counts every
      // tick in range, and countdown only drops while positive, so it stops at 0.
      if (this.inView(0) || this.nearView(0)) {
         ++this.idleTicks;
         if (this.hasCountdown()) {
            --this.countdown;
         }

      }
   }

   public final boolean hasCountdown() {
      return this.countdown > 0;
   }

   public final int invincible() {
      return this.hurtTimer;
   }

   public final void setInvincible(int value) {
      this.hurtTimer = value;
   }

   public final int maxHp() {
      return this.maxHp;
   }

   public final void setMaxHp(int value) {
      this.maxHp = value;
   }

   public final int moveSpeed() {
      return this.moveSpeed;
   }

   public void setMoveSpeed(int value) {
      this.moveSpeed = value;
   }

   public final void resetSpawnCount(int value) {
      // The argument is ignored; the count always returns to 0.
      this.spawnCount = 0;
   }

   public final int spawnOffsetY() {
      return this.spawnOffsetY;
   }

   public final void setSpawnOffsetY(int value) {
      this.spawnOffsetY = value;
   }

   public final void setAtkLimit(int value) {
      this.atkLimit = value;
   }

   public final int spawnOffsetX() {
      // Returns the value stored by setTimer.
      return this.timer;
   }

   public final void setTimer(int value) {
      this.timer = value;
   }

   public final int attack() {
      return this.damage;
   }

   public final void setDamage(int value) {
      this.damage = value;
   }

   public static boolean isOnScreen(Sprite2 sprite) {
      // Uses a fixed 128 by 149 screen with its origin at 0.
      int screenWidth = 128;
      int screenHeight = 149;
      byte origin = 0;
      int screenX;
      // The left edge depends on facing: with x 100, offsetX 10 and width 30, facing 1 gives 90
      // and any other facing gives 80, before scrollX is subtracted.
      if (sprite.facing(1)) {
         screenX = sprite.x - sprite.offsetX;
      } else {
         screenX = sprite.x + sprite.offsetX - sprite.width;
      }

      screenX -= Viewport.scrollX();
      int screenY = sprite.y - sprite.offsetY - Viewport.scrollY();
      // Strict comparisons, so an image that only touches a screen edge counts as off screen.
      return screenX < screenWidth && origin < screenX + sprite.width && screenY < screenHeight && origin < screenY + sprite.height ? true : false;
   }

   public final void setWidth(int value) {
      this.width = value;
   }

   public final void setHeight(int value) {
      this.height = value;
   }

   public final int climbSpeed() {
      return this.speedY;
   }

   public final boolean isBusy() {
      return this.attacking;
   }

   // body contact, or my body inside the other's attack box
   public final boolean touches(Sprite2 other) {
      return this.overlaps(other) || this.hitsAttack(other);
   }

   public final void walkTo(int targetX, int newSpeed) {
      this.autoWalk = true;
      this.autoTargetX = targetX;
      // Overwrites moveSpeed, so the walk speed replaces the sprite's normal speed until it is set
      // again.
      this.moveSpeed = newSpeed;
   }

   // gravity step of a walker: falls once the tile under it is empty, until it lands
   protected final void updateMovement() {
      // Only a tile result of -1 lifts the sprite off the ground; landing again relies on
      // setLanded from outside this method.
      if (this.onGround && Viewport.tileUnder(this, 0, 0) == -1) {
         this.onGround = false;
      }
      if (this.onGround) {
         this.dy = 0;
      } else {
         // The first airborne tick only sets falling and keeps dy; each later tick adds 4. From dy
         // 0 that gives 0, 4, 8, and moveSprite runs on every airborne tick. falling is not
         // cleared on landing.
         if (this.falling) {
            this.dy += 4;
         } else {
            this.falling = true;
         }
         GameWorld.moveSprite(this);
      }
   }
}
