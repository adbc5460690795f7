package app.rtp.payload;

/**
 * General utility methods for arrays - retaining maximum generic type information.
 *
 */
public final class ArrayUtils {

	/**
	 * Fills up the specified array by repeating the values provided.
	 * @param <T>
	 * The most specific type of the array to receive the value/s.
	 * @param array
	 * The array to fill.
	 * @param value
	 * The range of values with which to fill the specified array (must not be empty).
	 * @return
	 * The array that was filled, with the specified set of values.
	 */
	public static <T> T[] fillArray(final T[] array, final T[] value) {
    	// An empty value array makes the offset never advance, so the loop never ends when array
    	// is non-empty.
    	for(int offset = 0; offset < array.length; offset += value.length) {
        	// The last copy is truncated so that it fits. Filling 5 slots from {a, b} gives a, b,
        	// a, b, a.
        	final int size = Math.min(array.length - offset, value.length);
            System.arraycopy(value, 0, array, offset, size);
		}
        return array;
    }

	/**
	 * Determines whether a specific element (using the Equals operator) exists in the array specified.<br/>
	 * This function will return <code>true</code> if any element's equality operator produces <code>true</code>.
	 *
	 * @param <T>
	 * The most specific type of the array to search.
	 * @param array
	 * The array to search.
	 * @param value
	 * The source of equality to check when searching the array specified.
	 * @return
	 * The <code>true</code> if the value is contained in the array.
	 */
	public static <T> boolean contains(final T[] array, final T value) {
        return indexOf(array, value) >= 0;
    }

    /**
     * Iterates from start to end over the array, comparing the reference of each element with the value specified.
     * @param <T>
     *            The element type.
     * @param array
     *            The array to iterate over.
     * @param value
     *            The value to compare with each element, individually.
     * @return
     * The zero-based integer index of the value if found in the array; otherwise -1.
     */
    public static <T> int identityIndexOf(final T[] array, final T value) {
        for(int index = 0; index < array.length; index++) {
            if (array[index] == value) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Iterates from start to end over the array, comparing the value of each element with the value specified.<br/>
     * If the value specified is null, then an identity comparison occurs.
     *
     * @param <T>
     *            The element type.
     * @param array
     *            The array to iterate over.
     * @param value
     *            The value to compare with each element, individually.
     * @return
     * The zero-based integer index of the value if found in the array; otherwise -1.
     */
    public static <T> int indexOf(final T[] array, final T value) {
        if (value == null) {
            return identityIndexOf(array, null);
        }
        for(int index = 0; index < array.length; index++) {
            // Calls equals on value rather than on the element, so null elements in the array are
            // safe.
            if (value.equals(array[index])) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Copies the source values into the array, followed by the value.
     *
     * @param <T>
     * The most specific type of the array.
     * @param array
     * The array to receive the values (at least one longer than source).
     * @param source
     * The values to copy to the start of the array.
     * @param value
     * The new value to store after the copied values.
     * @return
     * The array, with the new value after the copied values.
     *
     */
    public static <T> T[] append(final T[] array, final T[] source, final T value) {
        if (source.length > 0) {
            System.arraycopy(source, 0, array, 0, source.length);
        }
        // The array must have length of at least source.length + 1.
        array[source.length] = value;
        return array;
    }

    /**
     * Stores the value in the first position of the array, followed by the source values.
     *
     * @param <T>
     * The most specific type of the array to receive the value.
     * @param array
     * The array to receive the values (at least one longer than source).
     * @param source
     * The values to copy after the first position.
     * @param value
     * The new value to store at the front of the array.
     * @return
     * The array, with the value stored in the first position (zero).
     */
    public static <T> T[] prepend(T[] array, T[] source, T value) {
        if (source.length > 0) {
            // The values are copied before slot 0 is set, so array and source may be the same
            // array only if source has a spare slot beyond its items.
            System.arraycopy(source, 0, array, 1, source.length);
        }
        array[0] = value;
        return array;
    }

    /**
     * Moves a value (by Equality) to the front of the array.
     * This function will perform a copy of the items in the array such that the specified value is placed into position zero.<br/>
     * No copy is performed if the value specified was already in position zero, or could not be found in the array specified.
     * @param <T>
     *            The most specific type of the array.
     * @param array
     *            The array to copy and reorder in memory.
     * @param value
     *            The value to place in the first position of the array.
     * @return
     * The array with the specified value in the first position.
     */
    public static <T> T[] moveToFront(T[] array, final T value) {
        int index;
        // An index of 0 means the value is already in front and -1 means it is absent. In both
        // cases the array is returned unchanged.
        if (((index = indexOf(array, value)) <= 0)) {
            return array;
        }
        // System.arraycopy handles overlapping ranges as if through a temporary copy, so shifting
        // within the same array is safe. Example: moving c in {a, b, c, d} gives {c, a, b, d}.
        System.arraycopy(array, 0, array, 1, index);
        // The value argument is stored, not the element that matched. That element may be a
        // different object that is merely equal to it.
        array[0] = value;
        return array;
    }

    /**
     * Removes the value stored at the index specifed.
     * @param <T>
     *            The type of elements to copy into the final array (with one less element).
     * @param array
     *            The array to populate (one smaller than source).
     * @param source
     *            The source array to remove the value from.
     * @param index
     *            The index to skip during copy.
     * @return
     * The destination array.
     */
    public static <T> T[] removeAt(T[] array, final T[] source, final int index) {
        // The index is checked against source, so an array that is too short still fails on write
        // unless it is empty.
        if (index < 0 || index >= source.length) {
            throw new IllegalArgumentException("Index is out of range");
        } else if (array.length == 0) {
             return array;
        }

        for(int i = 0; i < index; i++) {
            array[i] = source[i];
        }
        for(int i = index + 1; i < source.length; i++) {
            array[i - 1] = source[i];
        }
        return array;
    }

	/**
	 * Retains the items in the source array that have a reference in the range specified
	 * and returns the count of items retained.
     * @param <T>
     *            The array type used.
     * @param array
     *            The array to populate with the values specified.
     * @param source
     *            The source array of values.
     * @param range
     *            The range of values to retain if found in the source array.
     * @return
	 * The count of values added.
     */
    public static <T> int retainAll(
        T[] array, final T[] source, final T[] range) {
      int count = 0;
      for (final T item : source) {
          // Matches by reference, so an element that equals an item in range but is a different
          // object is not retained.
          if (identityIndexOf(range, item) >= 0) {
            array[count++] = item;
          }
        }
        return count;
    }

    /**
     * Copies elements from the source array, starting at the offset, until the array is filled.
     * @param <T>
     *            The most specific type of the array.
     * @param array The copy array.
     * @param source The source array.
     * @param offset The offset to start at.
     * @param count The number of items to extract (unused; the array's length is used).
     * @return The array, filled with the values copied.
     */
    public static <T> T[] copyRange(T[] array, final T[] source, final int offset, final int count) {
        // Copies array.length items, so offset + array.length must not exceed source.length.
        for (int i = 0; i < array.length; i++) {
            array[i] = source[offset + i];
        }
        return array;
    }

    private ArrayUtils() {

    }

}
