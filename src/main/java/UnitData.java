/**
 * Plain record describing one unit, with a copy method.
 */
public final class UnitData {
     public byte kind;
     public String label;
     public String tag;
     public byte state;
     public byte level;
     public short posX;
     public short posY;
     public short width;
     public short height;
     public byte[] bytes;
     public short[] slots = new short[10];
     public int count;
     public boolean flag;
     public byte mode = 0;
     /**
      * Copies the scalar fields and makes a fresh bytes array. slots is not copied, so the copy
      * keeps its own new 10-element array. Throws if bytes is null.
      */
     public final UnitData copy() {
          UnitData copy;
          (copy = new UnitData()).label = this.label;
          copy.tag = this.tag;
          copy.state = this.state;
          copy.level = this.level;
          copy.kind = this.kind;
          copy.posX = this.posX;
          copy.posY = this.posY;
          copy.width = this.width;
          copy.height = this.height;
          copy.count = this.count;
          copy.flag = this.flag;
          copy.mode = this.mode;
          copy.bytes = new byte[this.bytes.length];
          for (int i = 0; i < this.bytes.length; i++) {
               copy.bytes[i] = this.bytes[i];
          }
          return copy;
     }

     /**
      * States 0 to 2 count as basic.
      */
     public final boolean isBasic() {
          if (this.state >= 0 && this.state <= 2) {
               return true;
          }
          return false;
     }

     /**
      * States 3, 4 and 6 count as advanced; state 5 and anything else are neither.
      */
     public final boolean isAdvanced() {
          if (this.state != 3 && this.state != 4 && this.state != 6) {
               return false;
          }
          return true;
     }
}
