/*
 * Field-by-field equality checks for parsed SDP structures: sessions, media blocks, time blocks,
 * repeats and zones. Each method returns false at the first field that differs, and true only when
 * every listed field matches. Strings and lists go through equalValues, session attributes through
 * equalMaps, and media parameters through equalAttributes. Byte and offset arrays use
 * Arrays.equals, which treats two nulls as equal, and numbers compare with !=. equalSession checks
 * every session field that writeSession emits, and equalMedia every field that writeMedia emits.
 */
package app.rtp.payload;

import java.util.Arrays;
import java.util.Map;

import app.rtp.payload.SessionDescription.SdpSession;
import app.rtp.payload.SessionDescription.SdpSession.SdpMedia;
import app.rtp.payload.SessionDescription.SdpSession.SdpTimeBlock;
import app.rtp.payload.SessionDescription.SdpSession.SdpTimeBlock.SdpRepeat;
import app.rtp.payload.SessionDescription.SdpSession.SdpTimeRange;

public final class SdpComparator extends RtcpPacketEqualityBase
{

    /**
     * Compares the fields writeMedia emits, in the same order. parameters holds an array of values
     * per name, so it goes through equalAttributes.
     */
    static public boolean equalMedia(final SdpMedia a, final SdpMedia b)
    {
        if(equalValues(a.type,b.type) == false)
        {
            return false;
        }
        if(equalValues(a.port,b.port) == false)
        {
            return false;
        }
        if(equalValues(a.protocol,b.protocol) == false)
        {
            return false;
        }
        if(equalValues(a.formats,b.formats) == false)
        {
            return false;
        }
        if(equalValues(a.control,b.control) == false)
        {
            return false;
        }
        if(equalValues(a.clipRect,b.clipRect) == false)
        {
            return false;
        }
        if(equalValues(a.rtpMapEncoding,b.rtpMapEncoding) == false)
        {
            return false;
        }
        if(a.clockRate != b.clockRate)
        {
            return false;
        }
        if(equalValues(a.encryptionKey,b.encryptionKey) == false)
        {
            return false;
        }
        if(Arrays.equals(a.encryptionData,b.encryptionData) == false)
        {
            return false;
        }
        if(equalAttributes(a.parameters,b.parameters) == false)
        {
            return false;
        }

        return true;
    }

    static public boolean equalRepeat(final SdpRepeat a, final SdpRepeat b)
    {
        if(a.repeatInterval != b.repeatInterval)
        {
            return false;
        }
        if(a.activeDuration != b.activeDuration)
        {
            return false;
        }
        // Arrays.equals compares element by element, so the same offsets in a different order
        // count as unequal.
        if(Arrays.equals(a.offsets,b.offsets) == false)
        {
            return false;
        }

        return true;
    }

    static public boolean equalTimeDescription(final SdpTimeBlock a, final SdpTimeBlock b)
    {
        if(a.blockStart != b.blockStart)
        {
            return false;
        }
        if(a.blockStop != b.blockStop)
        {
            return false;
        }
        // Repeats are compared as a list through equalValues, not through equalRepeat directly.
        if(equalValues(a.mediaBlocks,b.mediaBlocks) == false)
        {
            return false;
        }

        return true;
    }

    static public boolean equalZone(final SdpTimeRange a, final SdpTimeRange b)
    {
        if(a.startTime != b.startTime)
        {
            return false;
        }
        if(a.stopTime != b.stopTime)
        {
            return false;
        }

        return true;
    }

    static public boolean equalSession(final SdpSession a, final SdpSession b)
    {
        if(a.version != b.version)
        {
            return false;
        }
        if(equalValues(a.username,b.username) == false)
        {
            return false;
        }
        if(a.sessionId != b.sessionId)
        {
            return false;
        }
        if(a.sessionVersion != b.sessionVersion)
        {
            return false;
        }
        if(equalValues(a.address,b.address) == false)
        {
            return false;
        }
        if(equalValues(a.sessionName,b.sessionName) == false)
        {
            return false;
        }
        if(equalValues(a.sessionInfo,b.sessionInfo) == false)
        {
            return false;
        }
        if(equalValues(a.uri,b.uri) == false)
        {
            return false;
        }
        if(equalValues(a.connectionNetType,b.connectionNetType) == false)
        {
            return false;
        }
        if(equalValues(a.connectionAddress,b.connectionAddress) == false)
        {
            return false;
        }
        if(equalValues(a.bandwidthType,b.bandwidthType) == false)
        {
            return false;
        }
        if(equalValues(a.bandwidthValue,b.bandwidthValue) == false)
        {
            return false;
        }
        if(equalValues(a.email,b.email) == false)
        {
            return false;
        }
        if(equalValues(a.mediaKind,b.mediaKind) == false)
        {
            return false;
        }
        if(a.mediaPort != b.mediaPort)
        {
            return false;
        }
        // Time blocks, zones and media are compared as whole lists through equalValues.
        if(equalValues(a.timeBlocks,b.timeBlocks) == false)
        {
            return false;
        }
        if(equalValues(a.timeRanges,b.timeRanges) == false)
        {
            return false;
        }
        if(equalValues(a.encryptionKey,b.encryptionKey) == false)
        {
            return false;
        }
        if(Arrays.equals(a.encryptionData,b.encryptionData) == false)
        {
            return false;
        }
        // Session attributes hold one string per name, so equalMaps is used here instead of
        // equalAttributes.
        if(equalMaps(a.attributes,b.attributes) == false)
        {
            return false;
        }
        if(equalValues(a.mediaList,b.mediaList) == false)
        {
            return false;
        }

        return true;
    }

    /**
     * Checks if two maps of <code>String</code> arrays are equal.<BR>
     * They are equal if the maps contain the same number of elements and
     * each value of <code>a</code> map is equal to the value stored under
     * the same key in <code>b</code> map.
     * 
     * @param a the first map
     * 
     * @param b the second map
     * 
     * @return <code>true</code> if maps are equal otherwise <code>false</code>
     */
    public static boolean equalAttributes(final Map<String, String[]> a, final Map<String, String[]> b)
    {
        // Different sizes fail at once. With equal sizes, a key of a that is missing from b yields
        // null from b.get, so the result then depends on how equalValues compares a's array with
        // null.
        if(a.size() != b.size())
        {
            return false;
        }

        for(final Map.Entry<String, String[]> e : a.entrySet())
        {
            if(equalValues(e.getValue(),b.get(e.getKey())) == false)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Only static methods are used, so no instance is created.
     */
    private SdpComparator()
    {
    }

}
