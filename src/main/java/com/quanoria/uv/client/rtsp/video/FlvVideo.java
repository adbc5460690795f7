/*
 * Prefixes each audio and video frame with a fixed header and passes it to an
 * IMediaStreamAcceptor, dropping other track types. Before the first frame of each kind it sends
 * one configuration message built from that track's codecConfig, and the pending flags limit this
 * to once per instance.
 */
package com.quanoria.uv.client.rtsp.video;

import app.rtp.payload.ExecutingMediaStreamAcceptor;
import app.rtp.payload.UrlMediaSource;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.util.concurrent.Executors;

public class FlvVideo implements IVideo {

    static private final ByteArray  audioDataHeader        = new ByteArray( new byte[] { ( byte ) 0xAF , 0x01 } );

    static private final ByteArray  keyframeVideoHeader    = new ByteArray( new byte[] { 0x17 , 0x01 , 0x00 , 0x00 ,
            0x00                                              } );

    static private final ByteArray  interframeVideoHeader  = new ByteArray( new byte[] { 0x27 , 0x01 , 0x00 , 0x00 ,
            0x00                                              } );

    private final IMediaStreamAcceptor acceptor;

    /**
     * Cleared after the first audio config is sent and never reset, so a later codecConfig is not
     * forwarded.
     */
    private boolean                 audioConfigPending     = true;

    private boolean                 videoConfigPending     = true;

    public FlvVideo ( IMediaStreamAcceptor acceptor ) {
        this.acceptor = acceptor;
    }

    public FlvVideo ( String outputUrl ) throws Exception {
        this( outputUrl , false );
    }

    public FlvVideo ( String outputUrl , boolean direct ) throws Exception {
        this( outputUrl , -1 , direct );
    }

    /**
     * Unlike the URL-only constructor, which passes direct false with timeout -1, this one passes
     * direct true.
     */
    public FlvVideo ( String outputUrl , int timeout ) throws Exception {
        this( outputUrl , timeout , true );
    }

    public FlvVideo ( String outputUrl , int timeout , boolean direct ) throws Exception {
        this( new ExecutingMediaStreamAcceptor( new UrlMediaSource( outputUrl , false , timeout ) , direct ? null
                : Executors.newSingleThreadExecutor() , false == direct ) );
    }

    public void release () {
        this.acceptor.release();
    }

    @Override
    public void onMediaData ( MediaTrackInfo info , MediaData data ) {
        switch ( info.type ) {
        case 0 : {
            if ( this.audioConfigPending ) {
                // codecConfig must not be null. Byte 0 is 0xAF, byte 1 stays 0 and the config
                // starts at index 2, so a 2-byte config gives a 4-byte message.
                byte[] audioConfig = new byte[2 + info.codecConfig.length];
                audioConfig[0] = ( byte ) 0xAF;
                System.arraycopy( info.codecConfig , 0 , audioConfig , 2 , info.codecConfig.length );
                this.acceptor.onAudioData( MediaDataFactory.create( 0 , audioConfig ) );
                this.audioConfigPending = false;
            }
            // Tag 0xAF matches the header's first byte, and data's payload follows the header as a
            // second chunk, keeping data's timestamps.
            this.acceptor.onAudioData( MediaDataFactory.create( 0xAF , audioDataHeader , data ) );
            break;
        }
        case 1 : {
            if ( this.videoConfigPending ) {
                // Same layout with a 5-byte prefix, 0x17 then four zeros, so a 4-byte config gives
                // 9 bytes.
                byte[] videoConfig = new byte[5 + info.codecConfig.length];
                videoConfig[0] = ( byte ) 0x17;
                System.arraycopy( info.codecConfig , 0 , videoConfig , 5 , info.codecConfig.length );
                this.acceptor.onVideoData( MediaDataFactory.create( 0 , videoConfig ) );
                this.videoConfigPending = false;
            }
            // Only a tag whose low byte is 5 picks the keyframe header: 0x105 does, 1 does not.
            final ByteArray videoDataHeader = ( data.tag() & 0xFF ) == 5 ? keyframeVideoHeader : interframeVideoHeader;
            // The header's first byte, 0x17 or 0x27, becomes the new tag in place of data's own.
            this.acceptor.onVideoData( MediaDataFactory.create( videoDataHeader.array[videoDataHeader.offset] ,
                    videoDataHeader , data ) );
            break;
        }
        default:
            break;
        }
    }
}
