/**
 * Plain record describing one item, with a copy method.
 */
public final class UnitData {
     public byte itemId;
     public String name;
     public String description;
     public byte category;
     public byte iconFrame;
     public short attackBonus;
     public short defenseBonus;
     public short healAmount;
     public short energyAmount;
     /**
      * Copied element by element by copy, which throws a NullPointerException if bytes is null.
      */
     public byte[] bytes;
     /**
      * Each instance starts with ten zeroed slots; copy leaves the new object with its own fresh
      * array rather than these values.
      */
     public short[] slots = new short[10];
     public int price;
     public boolean equipped;
     public byte quantity = 0;
     /**
      * Strings are shared by reference and scalar fields copied directly; only bytes gets a new
      * array.
      */
     public final UnitData copy() {
          UnitData copy;
          (copy = new UnitData()).name = this.name;
          copy.description = this.description;
          copy.category = this.category;
          copy.iconFrame = this.iconFrame;
          copy.itemId = this.itemId;
          copy.attackBonus = this.attackBonus;
          copy.defenseBonus = this.defenseBonus;
          copy.healAmount = this.healAmount;
          copy.energyAmount = this.energyAmount;
          copy.price = this.price;
          // Equipped state and quantity carry over too, so a copy starts in the same state as its
          // source.
          copy.equipped = this.equipped;
          copy.quantity = this.quantity;
          copy.bytes = new byte[this.bytes.length];
          for (int i = 0; i < this.bytes.length; i++) {
               copy.bytes[i] = this.bytes[i];
          }
          return copy;
     }

     /**
      * Categories 0 to 2 count as basic.
      */
     public final boolean isBasic() {
          // Negative category values are neither basic nor advanced.
          if (this.category >= 0 && this.category <= 2) {
               return true;
          }
          return false;
     }

     /**
      * Categories 3, 4 and 6 count as advanced; category 5 and anything else are neither.
      */
     public final boolean isAdvanced() {
          if (this.category != 3 && this.category != 4 && this.category != 6) {
               return false;
          }
          return true;
     }
}
