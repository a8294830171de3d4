/*
 * Maps int keys to objects in two parallel arrays kept sorted by key and searched by binary
 * search. remove only marks a slot with the DELETED sentinel and sets gcPending. compact squeezes
 * marked slots out lazily, before index-based reads, before size() and before the arrays grow. put
 * inserts in key order, reusing a marked slot where the key belongs, and append is a shortcut for
 * keys above the current last one.
 */
package app.util;

public class IntObjectMap implements Cloneable {

    // Marks a removed slot until the arrays are compacted.
    private static final Object DELETED = new Object();
    /**
     * True while some slot below size may hold DELETED; size still counts those slots until
     * compact runs.
     */
    private boolean gcPending = false;

    private int[] keys;
    private Object[] values;
    /**
     * Used slots including marked ones; keys[0..size) is strictly increasing.
     */
    private int size;
    public IntObjectMap() {
        this(10);
    }

    public IntObjectMap(int initialCapacity) {
        if (initialCapacity == 0) {
            this.keys = ArrayHelper.EMPTY_INTS;
            this.values = ArrayHelper.EMPTY_OBJECTS;
        } else {
            initialCapacity = ArrayHelper.idealSize(initialCapacity);
            this.keys = new int[initialCapacity];
            this.values = new Object[initialCapacity];
        }
    }

    /**
     * One pass slides each live entry down over the holes, keeping key order, and nulls the
     * vacated value slots. For example, values [a, DELETED, c] with size 3 become [a, c, null]
     * with size 2.
     */
    private void compact() {
        final int n = size;
        final int[] keys = this.keys;
        final Object[] values = this.values;
        int o = 0;
        for (int i = 0; i < n; i++) {
            final Object val = values[i];
            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }
                o++;
            }
        }
        gcPending = false;
        size = o;
    }

    /**
     * A key not above the current last key goes through put to keep the order; otherwise the pair
     * is written at the end without a search.
     */
    public void append(int key, Object value) {
        if (size != 0 && key <= keys[size - 1]) {
            put(key, value);
            return;
        }

        // Compacting first can free room and avoid growing the arrays.
        if (gcPending && size >= keys.length) {
            compact();
        }

        int pos = size;
        if (pos >= keys.length) {
            int n = ArrayHelper.idealSize(pos + 1);

            int[] nkeys = new int[n];
            Object[] nvalues = new Object[n];

            System.arraycopy(keys, 0, nkeys, 0, keys.length);
            System.arraycopy(values, 0, nvalues, 0, values.length);

            keys = nkeys;
            values = nvalues;
        }

        keys[pos] = key;
        values[pos] = value;
        size = pos + 1;
    }

    /**
     * Only values are nulled so they can be collected; stale keys are harmless because size bounds
     * every search.
     */
    public void clear() {
        final int n = size;
        final Object[] values = this.values;
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }
        size = 0;
        gcPending = false;
    }

    /**
     * Both arrays are copied, so this map and its clone can change independently, but they share
     * the stored value objects.
     */
    @Override
    public IntObjectMap clone() {
        IntObjectMap clone = null;
        try {
            clone = (IntObjectMap) super.clone();
            clone.keys = this.keys.clone();
            clone.values = this.values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }

    public Object get(int key) {
        return getOrDefault(key, null);
    }

    /**
     * Marked slots keep their keys, so the search can land on one; such a key counts as missing.
     */
    public Object getOrDefault(int key, Object valueIfKeyNotFound) {
        int i = ArrayHelper.binarySearch(keys, size, key);

        if (i < 0 || values[i] == DELETED) {
            return valueIfKeyNotFound;
        } else {
            return values[i];
        }
    }

    /**
     * Compares by identity, not equals, and returns a post-compaction index, or -1.
     */
    public int indexOfValue(Object value) {
        if (gcPending) {
            compact();
        }

        for (int i = 0; i < size; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public int keyAt(int index) {
        if (gcPending) {
            compact();
        }

        return keys[index];
    }

    /**
     * An existing key, even one whose slot is marked, is overwritten in place.
     */
    public void put(int key, Object value) {
        int i = ArrayHelper.binarySearch(keys, size, key);

        if (i >= 0) {
            values[i] = value;
        } else {
            // ~i turns the negative search result into the insertion point; for example, keys [2,
            // 5, 9] and key 7 give 2.
            i = ~i;

            // Reusing a marked slot at the insertion point keeps the order, since the new key is
            // below the old key there and above its left neighbour.
            if (i < size && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            if (gcPending && size >= keys.length) {
                compact();
                // Search again because indices may have changed.
                i = ~ArrayHelper.binarySearch(keys, size, key);
            }

            if (size >= keys.length) {
                int n = ArrayHelper.idealSize(size + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shifts the tail one place right to open slot i.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    /**
     * Takes a position, not a key, and only marks it; marking the same index twice changes
     * nothing.
     */
    public void remove(int index) {
        Object val = values[index];
        if (val != DELETED) {
            values[index] = DELETED;
            gcPending = true;
        }
    }

    public int size() {
        if (gcPending) {
            compact();
        }

        return size;
    }

    public Object valueAt(int index) {
        if (gcPending) {
            compact();
        }

        return values[index];
    }

    @Override
    public String toString() {
        // size() compacts first, so keyAt and valueAt never compact mid-loop and no entry prints
        // as DELETED.
        if (size() <= 0) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            // A map stored as its own value prints as a placeholder instead of recursing into
            // toString forever.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

}
