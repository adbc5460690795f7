package com.quanoria.uv.stream;

import app.rtp.payload.ChunkedMediaData;
import app.rtp.payload.RawMediaData;

import com.quanoria.io.ByteArray;

/**
 * This is a factory class of {@link MediaData} abstract type.
 * 
 * @see MediaData
 */
public final class MediaDataFactory {

    /**
     * @param payload
     *            raw payload.
     * @return media data instance that wraps the payload inside.
     */
    static public MediaData create ( int tag , byte[] payload ) {
        return new RawMediaData( tag , payload );
    }

    /**
     * 
     * @param tag
     *            tag of the created media data.
     * @param payload
     *            raw payload.
     * @return media data instance that wraps the payload inside.
     */
    static public MediaData create ( int tag , ByteArray payload ) {
        return new RawMediaData( tag , payload );
    }

    static public MediaData create ( ByteArray headerPayload , MediaData payload ) {
        return create( payload.tag() , headerPayload , payload );
    }

    /**
     * @param tag
     *            tag of the created media data.
     * @return media data with a customized tag and the specified header payload
     *         inserted as the first payload of a chunked data stream.
     */
    static public MediaData create ( int tag , ByteArray headerPayload , MediaData payload ) {
        // The source's rtime and timestamp are kept, and only the tag is replaced.
        if ( payload instanceof RawMediaData ) {
            final RawMediaData mediaData = ( RawMediaData ) payload;
            return new ChunkedMediaData( mediaData.rtime , mediaData.timestamp , tag , new ByteArray[] {
                    headerPayload , mediaData.payload                 } );
        } else if ( payload instanceof ChunkedMediaData ) {
            // Chunks are flattened: the header goes in front of the existing chunks. Three chunks
            // become four.
            final ChunkedMediaData mediaData = ( ChunkedMediaData ) payload;
            final ByteArray[] payloads = new ByteArray[mediaData.payloads.length + 1];
            payloads[0] = headerPayload;
            System.arraycopy( mediaData.payloads , 0 , payloads , 1 , mediaData.payloads.length );
            return new ChunkedMediaData( mediaData.rtime , mediaData.timestamp , tag , payloads );
        } else {
            // Other types are read into a single contiguous array, placed after the header.
            return new ChunkedMediaData( payload.rtime , payload.timestamp , tag , new ByteArray[] {
                    headerPayload , getMediaDataPayload( payload ) } );
        }
    }

    static public ByteArray getMediaDataPayload ( MediaData mediaData ) {
        return getMediaDataPayload( mediaData , null , 0 );
    }

    static public ByteArray getMediaDataPayload ( MediaData mediaData , byte[] payload , int offset ) {
        // Raw data hands back its own payload field without reading the stream.
        if ( mediaData instanceof RawMediaData ) {
            return ( ( RawMediaData ) mediaData ).payload;
        }
        final int size = mediaData.size();
        // With no buffer, or one that ends at or before offset + size, a new array of exactly size
        // bytes is used from offset 0. For example, size 100, offset 20, length 120 gets a new
        // 100-byte array.
        if ( payload == null || ( payload != null && ( offset + size ) >= payload.length ) ) {
            payload = new byte[size];
            offset = 0;
        }
        try {
            // A failed read is thrown on, never handed out as payload.
            mediaData.read().read( payload , offset , size );
        } catch ( java.io.IOException e ) {
            throw new java.io.UncheckedIOException( e );
        }

        return new ByteArray( payload , offset , size );
    }

    private MediaDataFactory () {
    }
}
