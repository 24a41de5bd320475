/**
 * Growable array-backed list whose public size counts the used slots at the front of the backing
 * array. add grows the array through ensureCapacity, remove finds the first equal element and
 * shifts the tail left through removeAt, and get returns null for an index out of range. add and
 * remove ignore null arguments.
 */
public final class ObjectList {
    private Object[] items;
    public int size;

    public ObjectList() {
        this(10);
    }

    private ObjectList(int capacity) {
        this(capacity, 0);
    }

    private ObjectList(int capacity, int size) {
        this.items = new Object[capacity];
        this.size = size;
    }

    public final void add(Object o) {
        if (o == null) {
            return;
        }
        // Grows first so the store at index size always fits.
        this.ensureCapacity(this.size + 1);
        this.items[this.size++] = o;
    }

    private void ensureCapacity(int minCapacity) {
        int length = this.items.length;
        if (minCapacity > length) {
            Object[] oldItems = this.items;
            int newCapacity;
            // Capacity doubles, or jumps to minCapacity if doubling is not enough; e.g. length 10
            // and minCapacity 11 give 20.
            if ((newCapacity = length * 2) < minCapacity) {
                newCapacity = minCapacity;
            }
            this.items = new Object[newCapacity];
            System.arraycopy(oldItems, 0, this.items, 0, this.size);
        }
    }

    public final void remove(Object o) {
        if (o == null) {
            return;
        }
        for (int i = 0; i < this.size; i++) {
            if (this.items[i].equals(o)) {
                this.removeAt(i);
                return;
            }
        }
    }

    private void removeAt(int index) {
        if (index >= 0 && index <= this.size) {
            // Shifts the size - 1 - index elements after index one place left, then nulls the
            // freed last slot; e.g. size 4 and index 1 move indices 2 and 3 down and leave size 3.
            System.arraycopy(this.items, index + 1, this.items, index, this.size - 1 - index);
            this.items[--this.size] = null;
            return;
        }
        throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" index <> ").append(this.size).toString());
    }

    public final void clear() {
        for (int i = 0; i < this.items.length; i++) {
            this.items[i] = null;
        }
        // Capacity returns to 10 however large the array had grown.
        this.items = new Object[10];
        this.size = 0;
    }

    public final Object get(int index) {
        if (index >= 0 && index < this.size) {
            return this.items[index];
        }
        return null;
    }

    public final UnitData getEntry(int index) {
        return (UnitData) this.get(index);
    }

    public final int indexOf(Object o) {
        for (int i = 0; i < this.size; i++) {
            if (this.items[i].equals(o)) {
                return i;
            }
        }
        return -1;
    }

    public final void copyTo(Object[] o) {
        System.arraycopy(this.items, 0, o, 0, this.size);
    }

    public final int getInt(int index) {
        try {
            // Parses the element's toString text; an out-of-range index makes get return null,
            // which getString maps to an empty string.
            return Integer.parseInt(this.getString(index));
        } catch (ClassCastException classCastEx) {
            try {
                return (Integer) this.get(index);
            } catch (NumberFormatException numberEx) {
                throw new NumberFormatException("NumberIllegalFormat");
            }
        }
    }

    private String getString(int index) {
        try {
            return this.get(index).toString();
        } catch (Exception ex) {
            return "";
        }
    }

}
