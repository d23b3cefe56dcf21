package unnamed;

// growing list of sprites (the walking enemies and the bosses of a scene)
public final class SpriteList {
   public int size;
   private Sprite2[] items = new Sprite2[10];

   public final void add(Sprite2 sprite) {
      if (this.size == this.items.length) {
         Sprite2[] old = this.items;
         // Grows 10 slots at a time: 10, 20, 30 and so on.
         this.items = new Sprite2[this.size + 10];
         System.arraycopy(old, 0, this.items, 0, this.size);
      }
      this.items[this.size++] = sprite;
   }

   public final Sprite2 get(int index) {
      // There is no check against size, so past size this returns null.
      return this.items[index];
   }

   public final void clear() {
      // A new array, so the old sprites are no longer referenced.
      this.items = new Sprite2[10];
      this.size = 0;
   }
}
