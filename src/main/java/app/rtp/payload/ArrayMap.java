/*
 * A map that keeps its entries in insertion order in a flat array whose first size slots are
 * filled, and finds keys by a linear scan. put either replaces a value in place or appends a new
 * entry, doubling the array when it is full, while remove shifts later entries left so the filled
 * prefix stays contiguous. entrySet wraps the current array and size in a view whose iterator
 * walks the filled slots.
 */
package app.rtp.payload;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ArrayMap<K, V>
    extends AbstractMap<K, V>
    implements Map<K,V> {

    private ArrayEntry[] entries;

    private int size = 0;

    public ArrayMap() {
        this(16);
    }

    public ArrayMap(final int initialCapacity) {
        this.entries = new ArrayEntry[initialCapacity];
    }

    public ArrayMap(final Map<K,V> values) {
        // Leaves eight spare slots with at least 16 in total, so 20 source entries start with
        // capacity 28.
        this(Math.max(16, values.size() + 8));
        for (final Map.Entry<K,V> entry : values.entrySet()) {
            this.put(entry.getKey(), entry.getValue());
        }
    }

    public void clear() {
        this.size = 0;
        // Nulls every slot, not only the first size, so no entries stay referenced from the array.
        for(int i = 0; i < this.entries.length; i++) {
            this.entries[i] = null;
        }
    }

    public Set<Map.Entry<K,V>> entrySet() {
        final EntrySet smap = new EntrySet(this.entries, this.size);
        return smap;
    }

    public V get(final Object key) {
        final int index = indexOf(key);
        // A missing key and a key mapped to null both give null.
        return index < 0 ? null : (V) this.entries[index].value;
    }

    public V put(final K key, final V value) {
        final int index = indexOf(key);
        if (index < 0) {
            if (this.size < this.entries.length) {
                this.entries[this.size++] = new ArrayEntry(key, value);
            }
            else {
                // A full array of 16 becomes 32, and the 17th entry goes to index 16.
                final ArrayEntry[] tmp = new ArrayEntry[2 * this.entries.length];

				System.arraycopy(this.entries, 0, tmp, 0, this.entries.length);

                tmp[this.size++] = new ArrayEntry(key, value);

                this.entries = tmp;
            }
            return null;
        }
        else {
            // An existing key keeps its position and the previous value is returned.
            return (V) this.entries[index].setValue(value);
        }
    }

    public V remove(final Object key) {
        final int index = indexOf(key);
        if (index < 0) {
            return null;
        }
        final ArrayEntry res = this.entries[index];
        this.size--;

        // With size 4 and index 1, size drops to 3, entries 2 and 3 move to 1 and 2, and slot 3 is
        // then cleared below.
        for(int i = index; i < this.size; i++) {
            this.entries[i] = this.entries[i + 1];
        }
        this.entries[this.size] = null;

        return (V) res.value;
    }

    public int size() {
        return this.size;
    }

    // Looks up by identity first, then by equality.
    private int indexOf(final Object key) {
        // Equal keys that are not identical are only found in the second pass.
        for(int i = 0; i < this.size; i++) {
            if (this.entries[i].key == key) {
                return i;
            }
        }
        for (int i = 0; i < this.size; i++) {
            if (this.entries[i].key.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The key is fixed once made, while setValue swaps the value and returns the old one.
     */
    class ArrayEntry<K,V> implements Map.Entry<K,V> {
        public final K key;

        public V value;

        public ArrayEntry(final K key, final V value) {
            this.key = key;
            this.value = value;
        }

        public final K getKey() {
            return this.key;
        }

        public final V getValue() {
            return this.value;
        }

        public final V setValue(final V value) {
            final Object tmp = this.value;
            this.value = value;
            return (V) tmp;
        }
    }

    /**
     * Allows a set of array entries to be collected into a Map.Entry<K,V> set.
     *
     */
    final class EntrySet<K,V>
        extends AbstractSet<Map.Entry<K,V>> {
        private final ArrayMap<K,V>.ArrayEntry<K,V>[] entries;
        private final int count;

        /**
         * Holds the array and count as they are when entrySet is called, so a later put or remove
         * does not change this view's size.
         */
        public EntrySet(final ArrayMap<K,V>.ArrayEntry<K,V>[] entries,
            final int count) {
            this.entries = entries;
            this.count = count;
        }

        public Iterator<Map.Entry<K,V>> iterator() {
            return new EntryIterator();
        }

        public int size() {
            return this.count;
        }

        final class EntryIterator
            implements Iterator {
            private int index = 0;

            private int consumed = 0;

            public EntryIterator() {
            }

            public boolean hasNext() {
                // Ends after count entries have been handed out, not at the end of the array.
                return this.consumed < count;
            }

            public Map.Entry<K,V> nextEntry() {
                ArrayEntry entry = entries[this.index++];
                // Steps past null slots until a filled one is found.
                while (entry == null) {
                    entry = entries[this.index++];
                }
                this.consumed++;
                return entry;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

            public Object next() {
                return this.nextEntry();
            }
        }
    }
}
