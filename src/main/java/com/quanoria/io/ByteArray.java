package com.quanoria.io;

/**
 * A window on an array of bytes: the bytes from offset up to offset + length.
 */
public final class ByteArray {

    public final byte[] array;

    public final int offset;

    public final int length;

    /**
     * Covers the whole array. A null array throws NullPointerException.
     */
    public ByteArray(final byte[] array) {
        this(array, 0, array.length);
    }

    /**
     * Offset and length are not checked against the array.
     */
    public ByteArray(final byte[] array, final int offset, final int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;
    }

    public ByteArray(final int size) {
        this(new byte[size]);
    }

}
