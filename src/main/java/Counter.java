/**
 * Byte value starting at 1 that tryIncrement raises by one up to 6.
 */
public final class Counter {
     public byte value = 1;

     public Counter(int limit) {
     }

     public final boolean tryIncrement() {
          if (this.value < 6) {
               ++this.value;
               return true;
          }
          return false;
     }
}
