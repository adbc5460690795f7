/*
 * Parses SDP text into session objects and writes session objects back out as SDP lines. Parsing
 * is event-driven. parseInto feeds each line from ByteArrayEncoder.forEachLine to parseLine, which
 * cuts the line by its one-letter tag and calls an SdpListener. SessionBuilder is the listener
 * that assembles SdpSession objects, keeping the current session, time block and media block as
 * state between calls. A "v=" line closes any open session and starts a new one, and parseInto
 * calls endSession after the last line to flush the final one. Writing goes the other way:
 * writeSession emits lines in a fixed order through the writeLine overloads, each ending in CRLF.
 */
package app.rtp.payload;

import com.quanoria.io.ByteArray;
import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import app.rtp.payload.ByteArrayEncoder.LineVisitor;
import app.rtp.payload.SessionDescription.SdpSession;
import app.rtp.payload.SessionDescription.SdpSession.SdpMedia;
import app.rtp.payload.SessionDescription.SdpSession.SdpTimeBlock;
import app.rtp.payload.SessionDescription.SdpSession.SdpTimeBlock.SdpRepeat;
import app.rtp.payload.SessionDescription.SdpSession.SdpTimeRange;

public final class SdpCodec
{

    /**
     * Listener that turns parse events into SdpSession objects. The session-level setters
     * dereference the current session, so they expect a "v=" line, and with it startSession, to
     * have come first.
     */
    static final class SessionBuilder implements SdpListener
    {

        /**
         * Finished sessions, in the order their endSession calls happened.
         */
        private final List<SdpSession> sessions;

        private final ILogger          logger;

        // current SDP session
        private SdpSession             session         = null;

        // current time description
        private SdpTimeBlock           timeDescription = null;

        // current media description
        private SdpMedia               mediaDescription = null;

        public SessionBuilder()
        {
            this(null);
        }

        public SessionBuilder(final ILogger logger)
        {
            // A null logger is replaced with the one from Loggers.createNullLogger, so onError can
            // log without a null check.
            this.logger = logger == null ? Loggers.createNullLogger() : logger;
            this.sessions = new ArrayList<SdpSession>(4);
        }

        public SdpSession[] getSessions()
        {
            // Returns a new array of the finished sessions. A session still open is not included,
            // because only endSession adds to the list.
            return this.sessions.toArray(new SdpSession[this.sessions.size()]);
        }

        /* interface SdpListener */

        public String getEncoding()
        {
            return "UTF-8";
        }

        /**
         * Per-line hook left empty; this builder needs only the typed callbacks.
         */
        public void onLineStart(final int tag, final ByteArray line)
        {
        }

        public void startSession()
        {
            this.session = new SdpSession();
        }

        public void setVersion(final int version)
        {
            this.session.setVersion(version);
        }

        public void setOrigin(final String username, final long sessionId,
                final long sessionVersion, final String address)
        {
            this.session.setOrigin(username,sessionId,sessionVersion,address);
        }

        public void setSessionName(final String sessionName)
        {
            this.session.setSessionName(sessionName);
        }

        public void setInfo(final String info)
        {
            // Before the first "m=" line the value belongs to the session; after it, to the
            // current media block. setConnection, setBandwidth, setKey and setAttribute follow the
            // same rule.
            if(this.mediaDescription == null)
            {
                this.session.setSessionInfo(info);
            }
            else
            {
                this.mediaDescription.setControl(info);
            }
        }

        public void setUri(final String uri)
        {
            // The URI is stored at session level even after an "m=" line.
            this.session.uri = uri;
        }

        public void setEmail(final String type, final String value)
        {
            this.session.setConnection(type,value);
        }

        public void setPhone(final String type, final String value)
        {
            this.session.setBandwidth(type,value);
        }

        public void setConnection(final String value)
        {
            if(this.mediaDescription == null)
            {
                this.session.setEmail(value);
            }
            else
            {
                this.mediaDescription.setClipRect(value);
            }
        }

        public void setBandwidth(final String type, final int value)
        {
            if(this.mediaDescription == null)
            {
                this.session.setMedia(type,value);
            }
            else
            {
                this.mediaDescription.setRtpMap(type,value);
            }
        }

        /**
         * Each "t=" line opens a new time block and closes the previous one. The last open block
         * is added to the session by setZones, or else by endSession.
         */
        public void addTime(final long startTime, final long stopTime)
        {
            if(this.timeDescription != null)
            {
                this.session.timeBlocks.add(this.timeDescription);
            }
            this.timeDescription = new SdpTimeBlock(startTime,stopTime);
        }

        public void addRepeat(final long repeatInterval,
                final long activeDuration, final long[] offsets)
        {
            // Expects a "t=" line to have opened a time block; with no open block, timeDescription
            // is null here.
            this.timeDescription.addMedia(new SdpRepeat(repeatInterval,
                    activeDuration,offsets));
        }

        public void setZones(final long[] terms)
        {
            // A zone line closes the open time block, so no block is open for repeats until
            // another "t=" line arrives.
            if(this.timeDescription != null)
            {
                this.session.timeBlocks.add(this.timeDescription);
                this.timeDescription = null;
            }
            // Terms are read in pairs. For example, 5 terms give last = 2, so pairs (0,1) and
            // (2,3) become ranges and the fifth term is dropped.
            final int last = terms.length / 2;
            for(int i = 0; i < last; i++)
            {
                this.session.timeRanges.add(new SdpTimeRange(terms[2 * i + 0],
                        terms[2 * i + 1]));
            }
        }

        public void setKey(final String method, final ByteArray data)
        {
            // The key is stored at session or media level depending on whether an "m=" line has
            // been seen.
            final byte[] bytes = data == null ? null : ByteUtils.copyOfRange(data.array, data.offset, data.length);
            // A null data, meaning a "k=" line without a colon, is stored as a null key.
            if(this.mediaDescription == null)
            {
                this.session.setEncryption(method, bytes);
            }
            else
            {
                this.mediaDescription.setEncryptionKey(method, bytes);
            }
        }

        public void setAttribute(final String name, final String value)
        {
            if(this.mediaDescription == null)
            {
                // Session attributes go into a map, so a repeated name keeps only its last value;
                // media parameters go through addParameter instead.
                this.session.attributes.put(name, value);
            }
            else
            {
                this.mediaDescription.addParameter(name,value);
            }
        }

        public void addMedia(final String type, final String port,
                final String proto, final String formats)
        {
            // Like addTime, a new "m=" line pushes the previous media block, and endSession pushes
            // the last one.
            if(this.mediaDescription != null)
            {
                this.session.mediaList.add(this.mediaDescription);
            }
            this.mediaDescription = new SdpMedia(type,port,proto,formats);
        }

        public void endSession()
        {
            // endSession is called by the first "v=" line before any session exists and again at
            // the end of input, so it must tolerate having no open session.
            if(this.session == null)
            {
                return;
            }
            
            // Flushes the trailing time and media blocks.
            if(this.timeDescription != null)
            {
                this.session.timeBlocks.add(this.timeDescription);
                this.timeDescription = null;
            }
            if(this.mediaDescription != null)
            {
                this.session.mediaList.add(this.mediaDescription);
                this.mediaDescription = null;
            }
            this.sessions.add(this.session);
            this.session = null;
        }

        public void onError(final int tag, final ByteArray line,
                final String message)
        {
            // Logs at level 2 with the line decoded as UTF-8; the caller keeps parsing the
            // remaining lines.
            this.logger.log(2, "Unknown SDP format", null, message,
                    new String(line.array, line.offset, line.length, StandardCharsets.UTF_8));
        }

    }

    /**
     * Callbacks fired by parseLine, in input order. startSession and endSession bracket each
     * session, and onLineStart comes before the checks on every non-empty line.
     */
    public static interface SdpListener
    {

        String getEncoding();

        void onLineStart(int tag, ByteArray line);

        void startSession();

        // Header information

        void setVersion(int version);

        void setOrigin(String username, long sessionId, long sessionVersion,
                       String address);

        void setSessionName(String sessionName);

        void setInfo(String sessionInformation);

        void setUri(String uri);

        void setEmail(String type, String value);

        void setPhone(String type, String value);

        void setConnection(String value);

        void setBandwidth(String type, int value);

        void addTime(long startTime, long stopTime);

        void addRepeat(long repeatInterval, long activeDuration, long[] offsets);

        void setZones(long[] terms);

        void setKey(String method, ByteArray data);

        void setAttribute(String name, String value);

        void addMedia(String type, String port, String proto, String formats);

        void endSession();

        void onError(int tag, ByteArray line, String message);

    }

    public final static int CR              = '\r';

    public final static int LF              = '\n';

    public final static byte[] CRLF         = ByteUtils.CRLF;

    // Literals for SDP session tags

    public static final int TAG_VERSION     = 'v';

    /**
     * Tags are the first byte of a line, compared as ints in the parseLine switch.
     */
    public static final int TAG_ORIGIN      = 'o';

    public static final int TAG_SESSION     = 's';

    public static final int TAG_INFO        = 'i';

    public static final int TAG_URI         = 'u';

    public static final int TAG_EMAIL       = 'e';

    public static final int TAG_PHONE       = 'p';

    public static final int TAG_CONNECTION  = 'c';

    public static final int TAG_BANDWIDTH   = 'b';

    public static final int TAG_ZONE        = 'z';

    public static final int TAG_KEY         = 'k';

    public static final int TAG_ATTRIBUTE   = 'a';

    public static final int TAG_TIME        = 't';

    public static final int TAG_REPEAT      = 'r';

    public static final int TAG_MEDIA       = 'm';

    /* parsing */

    public static SdpSession[] parse(final ByteArray data)
    {
        return parse(data, (ILogger) null);
    }

    public static SdpSession[] parse(final ByteArray data, final ILogger logger)
    {
        // A fresh builder per call, so no state carries over between parses.
        final SessionBuilder builder = new SessionBuilder(logger);
        parseInto(data, builder);
        return builder.getSessions();
    }

    public static void parseInto(final ByteArray data, final SdpListener listener)
    {
        // The visitor returns true for every line, so an error on one line does not stop the lines
        // after it.
        ByteArrayEncoder.forEachLine(data, new LineVisitor() {

            public boolean accept(final byte[] bytes, final int position, final int length)
            {
                parseLine(new ByteArray(bytes, position, length), listener);
                return true;
            }
        });

        // Hit the last parse event
        listener.endSession();
    }

    public static void parseLine(final ByteArray line, final SdpListener listener)
    {
        // An empty line is reported with tag -1 and skipped before onLineStart fires.
        if(line.length < 1)
        {
            listener.onError(-1, line, "Wrong line format. = is not found");
            return;
        }

        // The tag is the raw signed byte, so a byte above 0x7F becomes negative and falls to the
        // default case.
        final int tag = line.array[line.offset];
        final String s;
        int i, j, k, l;
        final ByteArray value;

        // Starting parsing the line
        listener.onLineStart(tag, line);

        // Check required format
        if((l = indexOf(line, '=', 0)) != 1)
        {
            // The '=' must be the second byte, so "v=0" passes, while "vv=0" reports 2 and a line
            // with no '=' reports -1 as the error tag.
            listener.onError(l, line, "Wrong line format. = is not found");
            return;
        }

        // Prepare ByteArray for data
        value = new ByteArray(line.array, line.offset + 2, line.length - 2);

        // value covers everything after the "x=" prefix; for "s=Talk" it is "Talk", at offset + 2
        // with length - 2.
        switch(tag)
        {
        case TAG_VERSION:

            // A bare "v=" is reported and does not start a new session.
            if(value.length < 1)
            {
                listener.onError(tag, line, "Failed to process version");
                break;
            }

            // Closing before opening lets each "v=" line end the previous session; on the first
            // call there is no session, so endSession returns at once.
            listener.endSession();
            listener.startSession(); // Prepare for a new parse
            // Only the first digit is read: "v=0" gives 0, "v=12" gives 1, and a non-digit gives
            // its distance from '0'.
            listener.setVersion(value.array[value.offset] - '0');

            break;

        case TAG_ORIGIN:

            i = indexOf(value, ' ', 0);
            j = indexOf(value, ' ', i + 1);
            k = indexOf(value, ' ', j + 1);
            l = indexOf(value, ' ', indexOf(value, ' ', k + 1) + 1);

            try
            {
                // Ids are parsed as unsigned, so values above Long.MAX_VALUE survive, matching
                // Long.toUnsignedString in writeOrigin. A missing space leaves an index at -1, and
                // the bad length or parse failure that follows lands in the catch.
                listener.setOrigin(new String(value.array, value.offset, i),
                        Long.parseUnsignedLong(new String(value.array, value.offset + i
                                + 1, j - (i + 1))), Long.parseUnsignedLong(new String(
                                value.array, value.offset + j + 1, k - (j + 1))),
                                new String(value.array, value.offset + l + 1,
                                        value.length - (l + 1)));
            }
            catch (final Exception e)
            {
                listener.onError(tag, line, "Failed to process origin ("
                        + e.getMessage() + ")");
            }

            break;

        case TAG_SESSION:

            s = asString(value);
            listener.setSessionName(s);

            break;

        case TAG_INFO:

            s = asString(value);
            listener.setInfo(s);

            break;

        case TAG_URI:

            s = asString(value);
            listener.setUri(s);

            break;

        case TAG_EMAIL:

            // The line is split at the first space. The value skips one byte after the space and
            // drops the last byte, so "x <y@z>" gives "x" and "y@z".
            l = indexOf(value, ' ', 0);

            if(l < 0)
            {
                listener.setEmail(new String(value.array, value.offset,
                        value.length), null);
            }
            else if(value.length - (l + 3) < 0)
            {
                // The value is too short for the space plus an opening and a closing byte; for "x
                // <", length 3 minus (1 + 3) is negative.
                listener.onError(tag, line, "Failed to process email");
            }
            else
            {
                listener.setEmail(new String(value.array, value.offset, l),

                new String(value.array, value.offset + l + 2, value.length
                        - (l + 3)));
            }

            break;

        case TAG_PHONE:

            // Split as the email line is, so "a <b>" yields "a" and "b".
            l = indexOf(value, ' ', 0);

            if(l < 0)
            {
                listener.setPhone(new String(value.array, value.offset,
                        value.length), null);
            }
            else if(value.length - (l + 3) < 0)
            {
                listener.onError(tag, line, "Failed to process phone");
            }
            else
            {
                listener.setPhone(new String(value.array, value.offset, l),

                new String(value.array, value.offset + l + 2, value.length
                        - (l + 3)));
            }

            break;

        case TAG_CONNECTION:

            l = indexOf(value, ' ', 0);
            l = indexOf(value, ' ', l + 1);

            listener.setConnection(new String(value.array, value.offset + l
                    + 1, value.length - (l + 1)));

            break;

        case TAG_BANDWIDTH:

            // Splits at the first colon. A missing colon or a non-integer value gives -1, so
            // "AS:64" gives ("AS", 64) and "AS:x" gives ("AS", -1).
            l = indexOf(value, ':', 0);

            if(l < 0)
            {
                listener.setBandwidth(new String(value.array, value.offset,
                        value.length), -1);
            }
            else
            {
                int ival;
                try
                {
                    ival = Integer.parseInt(new String(value.array,
                            value.offset + l + 1, value.length - (l + 1)));
                }
                catch (final Exception e)
                {
                    ival = -1;
                }
                listener.setBandwidth(new String(value.array, value.offset, l),
                        ival);
            }

            break;

        case TAG_TIME:

            // Start and stop are split at the first space. With no space, i is -1 and the String
            // constructor throws, which the catch reports; a third field makes the second
            // parseLong fail.
            i = indexOf(value, ' ', 0);

            try
            {
                listener.addTime(Long.parseLong(new String(value.array,
                        value.offset, i)),
                        Long.parseLong(new String(value.array, value.offset +
                                (i + 1), value.length - (i + 1))));
            }
            catch (final Exception e)
            {
                listener.onError(tag, line, "Failed to process session time ("
                        + e.getMessage() + ")");
            }

            break;

        case TAG_REPEAT:

            System.out.println("ON REPEAT TIME: " + line);

            break;

        case TAG_ZONE:

            System.out.println("ON TIME ZONE: " + line);

            break;

        case TAG_KEY:

            // Splits at the first colon, so "clear:abc" gives method "clear" and a view over "abc"
            // in the same buffer, while "prompt" gives a null key.
            l = indexOf(value, ':', 0);

            if(l < 0)
            {
                listener.setKey(new String(value.array, value.offset,
                        value.length), null);
            }
            else
            {
                listener.setKey(new String(value.array, value.offset, l),

                new ByteArray(value.array, value.offset + l + 1, value.length -
                        (l + 1)));
            }

            break;

        case TAG_ATTRIBUTE:

            // Only the first colon splits, so "rtpmap:96 opus/48000/2" gives name "rtpmap" and
            // value "96 opus/48000/2". A flag such as "recvonly" gets a null value.
            l = indexOf(value, ':', 0);

            if(l < 0)
            {
                listener.setAttribute(new String(value.array, value.offset,
                        value.length), null);
            }
            else
            {
                listener.setAttribute(new String(value.array, value.offset, l),

                new String(value.array, value.offset + (l + 1), value.length -
                        (l + 1)));
            }

            break;

        case TAG_MEDIA:

            // Find the first three spaces
            i = indexOf(value, ' ', 0);
            j = indexOf(value, ' ', i + 1);
            k = indexOf(value, ' ', j + 1);

            try
            {

                // The fields are media, port and proto, and the rest becomes the format list, so
                // "audio 49170 RTP/AVP 0 8" gives "0 8". Fewer than three spaces produce a
                // negative length, which goes to the catch.
                listener.addMedia(new String(value.array, value.offset, i),

                new String(value.array, value.offset + (i + 1), j - (i + 1)),

                new String(value.array, value.offset + (j + 1), k - (j + 1)),

                new String(value.array, value.offset + (k + 1), value.length -
                        (k + 1)));

            }
            catch (final Exception e)
            {
                listener.onError(tag, line, "Failed to process media ("
                        + e.getMessage() + ")");
            }

            break;

        default:

            // Has a wrong tag
            listener.onError(tag, line, "Encountered unsupported tag '" +
                    ((char) tag) + "'");
        }
    }

    /* generation */

    public static String asString(final ByteArray array)
    {
        // Decodes the slice as UTF-8 regardless of the listener's getEncoding.
        return new String(array.array, array.offset, array.length, StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(final String s)
    {
        // Null becomes an empty array, so an absent value writes nothing. Other strings use the
        // platform default charset.
        return s == null ? new byte[] {} : s.getBytes();
    }

    /**
     * Writes "x=" followed by a slice of a buffer and CRLF.
     */
    public static void writeLine(final OutputStream output, final int tag, final ByteArray a)
            throws IOException
    {
        output.write(tag);
        output.write('=');
        output.write(a.array, a.offset, a.length);
        output.write(CRLF);
    }

    public static void writeLine(final OutputStream output, final int tag, final byte[] a)
            throws IOException
    {
        output.write(tag);
        output.write('=');
        output.write(a);
        output.write(CRLF);
    }

    /**
     * Joins two parts with a space, as in "t=0 0" or "e=name value".
     */
    public static void writeLine(final OutputStream output, final int tag, final byte[] a,
                                 final byte[] b) throws IOException
    {
        output.write(tag);
        output.write('=');
        output.write(a);
        output.write(' ');
        output.write(b);
        output.write(CRLF);
    }

    /**
     * Joins the two parts with a colon, as used for "a=name:value", "b=type:value" and
     * "k=method:data".
     */
    public static void writeLine(final OutputStream output, final int tag, final String a,
                                 final byte[] b) throws IOException
    {
        output.write(tag);
        output.write('=');
        output.write(a.getBytes());
        output.write(':');
        output.write(b);
        output.write(CRLF);
    }

    public static void writeAttribute(final OutputStream output, final String name,
                                      final String value) throws IOException
    {
        // An attribute with no name is dropped, and a null value writes a bare flag such as
        // "a=recvonly".
        if(name == null)
        {
            return;
        }

        if(value == null)
        {
            writeLine(output,TAG_ATTRIBUTE,name.getBytes());
        }
        else
        {
            writeLine(output,TAG_ATTRIBUTE,name,value.getBytes());
        }
    }

    public static void writeAttributes(final OutputStream output,
            final Map<String, String> attributes) throws IOException
    {
        if(attributes == null)
        {
            return;
        }

        // Entries are written in the map's iteration order.
        final Iterator<Entry<String, String>> i = attributes.entrySet().iterator();
        Entry<String, String> e;

        while(i.hasNext())
        {
            e = i.next();
            writeAttribute(output,e.getKey(),e.getValue());
        }
    }

    public static void writeMultiAttributes(final OutputStream output,
            final Map<String, String[]> attributes) throws IOException
    {
        if(attributes == null)
        {
            return;
        }

        final Iterator<Entry<String, String[]>> i = attributes.entrySet()
                .iterator();
        Entry<String, String[]> e;
        String[] a;

        while(i.hasNext())
        {
            e = i.next();
            a = e.getValue();

            // Each value under a name becomes its own "a=" line, in array order; for example, two
            // values under "fmtp" write two "a=fmtp:" lines.
            for(final String v : a)
            {
                writeAttribute(output,e.getKey(),v);
            }
        }
    }

    public static void writeBandwidth(final OutputStream output, final String name,
                                      final int value) throws IOException
    {
        if(name == null)
        {
            return;
        }

        // The int is written in decimal after a colon, so ("AS", 64) gives "b=AS:64", and a parsed
        // -1 is written back as "b=AS:-1".
        writeLine(output,'b',name,(""+value).getBytes());
    }

    public static void writeConnection(final OutputStream output, final String address)
            throws IOException
    {
        if(address == null)
        {
            return;
        }

        writeLine(output,'c',"IN IP4".getBytes(),address.getBytes());
    }

    public static void writeEmail(final OutputStream output, final String name,
                                  final String email) throws IOException
    {
        if(name == null)
        {
            return;
        }

        // A null second part writes as empty, so the line ends in a space after the name.
        writeLine(output,'e',name.getBytes(),toBytes(email));
    }

    public static void writeKey(final OutputStream output, final String method,
                                final byte[] data) throws IOException
    {
        if(method == null)
        {
            return;
        }

        // A key without data, such as "k=prompt", is written as the method alone.
        if(data == null)
        {
            writeLine(output,'k',method.getBytes());
        }
        else
        {
            writeLine(output,'k',method,data);
        }
    }

    public static void writeInfo(final OutputStream output, final String info)
            throws IOException
    {
        if(info == null)
        {
            return;
        }

        writeLine(output,'i',toBytes(info));
    }

    public static void writeMediaOrigin(final OutputStream output, final String name,
                                        final String port, final String proto,
                                        final String format) throws IOException
    {
        writeLine(output,'m',(name+" "+port+" "+proto+" "+format).getBytes());
    }

    public static void writeOrigin(final OutputStream output, final String username,
                                   final long sessionId,
                                   final long sessionVersion,
                                   final String address) throws IOException
    {
        // A null user becomes "-" and spaces are removed, because parseLine splits the origin
        // fields on spaces. The net and address type are written as "IN IP4".
        final String name = username == null ? "-" : username.replace(" ", "");
        writeLine(output,'o',(name+" "+Long.toUnsignedString(sessionId)+" "+Long.toUnsignedString(sessionVersion)+" IN IP4").getBytes(),address.getBytes());
    }

    public static void writePhone(final OutputStream output, final String name,
                                  final String data) throws IOException
    {
        if(name == null)
        {
            return;
        }

        writeLine(output,'p',name.getBytes(),toBytes(data));
    }

    public static void writeVersion(final OutputStream output, final int ver) throws IOException
    {
        // Only one byte is written, so versions 0 to 9 map to '0' to '9'.
        writeLine(output,'v',new byte[] {(byte) ('0' + ver)});
    }

    public static void writeRepeat(final OutputStream output, final long interval,
                                   final long duration, final long[] offsets)
            throws IOException
    {
        output.write('r');
        output.write('=');

        output.write((""+interval).getBytes());
        output.write(' ');
        output.write((""+duration).getBytes());

        // Each offset follows after a space, so (604800, 3600, {0, 90000}) gives "r=604800 3600 0
        // 90000".
        for(final long o : offsets)
        {
            output.write(' ');
            output.write((""+o).getBytes());
        }

        output.write(CRLF);
    }

    public static void writeTime(final OutputStream output, final long startTime,
                                 final long stopTime) throws IOException
    {
        writeLine(output,'t',(""+startTime).getBytes(),(""+stopTime).getBytes());
    }

    public static void writeSessionName(final OutputStream output, final String value)
            throws IOException
    {
        // The session name is written even when null, which gives an empty "s=" line.
        writeLine(output,'s',toBytes(value));
    }

    public static void writeUri(final OutputStream output, final String uri)
            throws IOException
    {
        if(uri == null)
        {
            return;
        }

        writeLine(output,'u',uri.getBytes());
    }

    /**
     * Session-level lines come first and media blocks last, so every media-level line follows its
     * own "m=" line. This matches how SessionBuilder assigns lines to a media block on the way
     * back in.
     */
    public static void writeSession(final OutputStream output,
            final SdpSession session) throws IOException
    {
        // fixed order

        // mandatory
        writeVersion(output,session.version);

        // mandatory
        writeOrigin(output,session.username,session.sessionId,session.sessionVersion,session.address);

        // mandatory
        writeSessionName(output,session.sessionName);

        // optional
        writeInfo(output,session.sessionInfo);
        writeUri(output,session.uri);
        writeEmail(output,session.connectionNetType,session.connectionAddress);
        writePhone(output,session.bandwidthType,session.bandwidthValue);
        writeConnection(output,session.email);
        writeBandwidth(output,session.mediaKind,session.mediaPort);

        // Each time block writes its "t=" line followed by its repeats; all zones then follow as
        // separate "z=" lines.
        if(session.timeBlocks != null)
        {
            for(final SdpTimeBlock td : session.timeBlocks)
            {
                writeTimeDescription(output,td);
            }
        }

        if(session.timeRanges != null)
        {
            for(final SdpTimeRange tr : session.timeRanges)
            {
                writeZone(output,tr);
            }
        }

        // Key and attributes come before the first "m=" line, so SessionBuilder attaches them to
        // the session when parsing.
        writeKey(output,session.encryptionKey,session.encryptionData);
        writeAttributes(output,session.attributes);

        // not mandatory
        if(session.mediaList != null)
        {
            for(final SdpMedia md : session.mediaList)
            {
                writeMedia(output,md);
            }
        }
    }

    public static void writeMedia(final OutputStream output, final SdpMedia media)
            throws IOException
    {
        // fixed order
        // mandatory
        writeMediaOrigin(output,media.type,media.port,media.protocol,media.formats);

        // optional
        writeInfo(output,media.control);
        writeConnection(output,media.clipRect);
        writeBandwidth(output,media.rtpMapEncoding,media.clockRate);
        writeKey(output,media.encryptionKey,media.encryptionData);
        // Multi-valued media parameters write one "a=" line per value.
        writeMultiAttributes(output,media.parameters);
    }

    public static void writeTimeDescription(final OutputStream output,
            final SdpTimeBlock description) throws IOException
    {
        // mandatory
        writeTime(output,description.blockStart,description.blockStop);

        // optional
        if(description.mediaBlocks != null)
        {
            for(final SdpRepeat rt : description.mediaBlocks)
            {
                writeRepeat(output,rt.repeatInterval,rt.activeDuration,rt.offsets);
            }
        }
    }

    public static void writeZone(final OutputStream output, final SdpTimeRange zone)
            throws IOException
    {
        // Start and stop are written as one space-separated pair, e.g. "z=100 -3600".
        writeLine(output,'z',(""+zone.startTime+" "+zone.stopTime).getBytes());
    }

    /**
     * Returns an index relative to array.offset, or -1. A negative fromIndex starts at 0, and a
     * start at or past the end returns -1. Callers depend on -1 + 1 = 0 to search again from the
     * beginning.
     */
    public static int indexOf(final ByteArray array, final int c, final int fromIndex)
    {
        if(fromIndex >= array.length)
        {
            return -1;
        }

        final int fi = fromIndex < 0 ? 0 : fromIndex;
        for(int i = fi; i < array.length; i++)
        {
            if(c == array.array[array.offset + i])
            {
                return i;
            }
        }

        return -1;
    }

    /* Public API */

    public static ResponseCallback toWritable(final SdpSession session)
    {
        // Writing is deferred until a stream is supplied, and the session is read at that point
        // rather than when this method runs.
        return new ResponseCallback() {

            public void writeTo(final OutputStream output) throws IOException
            {
                writeSession(output,session);
            }

        };
    }

    public static String toText(final SdpSession session)
    {
        // Only the starting capacity; the buffer grows as needed.
        final ByteArrayOutputStream output = new ByteArrayOutputStream(32768);
        try
        {
            writeSession(output, session);
        }
        catch (final Exception e)
        {
            // keep what was written so far
        }
        // Decoded with the platform default charset, the same one the writers' getBytes() calls
        // use.
        return new String(output.toByteArray());
    }

    /**
     * Parses a string in the form of
     * <code>key=value;key2=value2;key3</code>.
     * <p>
     * 
     * Whitespaces are trimmed from keys and values.
     * </p>
     * 
     * @param attributes the string to parse
     * 
     * @return the map of parameters
     */
    public static Map<String, String> parseAttributes(final String attributes)
    {
        // LinkedHashMap keeps keys in input order, so appendAttributes writes them back in the
        // same order. A repeated key keeps its last value but its first position.
        final Map<String, String> amap = new LinkedHashMap<String, String>(8);
        int start = 0, semicolon = 0;

        do
        {
            // find semicolon
            semicolon = attributes.indexOf(';',start);

            if(semicolon < 0)
            {
                // last pair, up to the end of the string
                int equals; // index of the equals sign
                // With no semicolon left, any '=' from start onwards splits the last pair, so
                // "b=2" gives b to "2" and "c" gives c to null.
                if((equals = attributes.indexOf('=',start)) >= 0 && equals > semicolon)
                {
                    amap.put(attributes.substring(start,equals).trim(),attributes.substring(equals + 1).trim());
                }
                else
                {
                    amap.put(attributes.substring(start).trim(),null);
                }
            }
            else
            {
                // check for an equals(=) sign before semicolon
                int equals; // index of the equals sign
                // An '=' counts only if it lies before this semicolon. In "a;b=1" the first '=' is
                // past the semicolon, so "a" maps to null and "b=1" is handled on the next pass.
                if((equals = attributes.indexOf('=',start)) >= 0 && equals <= semicolon)
                {
                    amap.put(attributes.substring(start,equals).trim(),attributes.substring(equals + 1,semicolon).trim());
                }
                else
                {
                    amap.put(attributes.substring(start,semicolon).trim(),null);
                }
            }
            // When no semicolon is left, semicolon is -1 and start becomes 0, which ends the loop.
            // A trailing ';' adds an empty key mapped to null.
            start = semicolon + 1;
        } while(start > 0);

        return amap;
    }

    /**
     * Appends key-value attributes to the text buffer in the form of
     * <code>key=value;key2=value2;key3</code>.
     * 
     * @param b the text buffer
     * 
     * @param attributes the map containing the attributes
     * 
     * @return the given text buffer
     */
    public static StringBuilder appendAttributes(final StringBuilder b,
            final Map<String, String> attributes)
    {
        final Iterator<Entry<String, String>> i = attributes.entrySet().iterator();
        boolean first;
        Entry<String, String> e;
        String vs;

        // first is cleared in the body and again in the update, so ';' goes only between entries;
        // for example, {a=1, b=null} gives "a=1;b".
        for(first = true; i.hasNext(); first = false)
        {
            if(first == true)
            {
                first = false;
            }
            else
            {
                b.append(";");
            }

            e = i.next();
            vs = e.getValue();
            b.append(e.getKey());
            if(vs != null)
            {
                b.append("=").append(vs);
            }
        }

        return b;
    }

    /**
     * Builds the text-representation of the given
     * <code>payloadType</code> with the given <code>attributes</code>.
     * 
     * @param payloadType the payload type to build the text-representation for
     * 
     * @param attributes the attributes to append to the type
     * 
     * @return the completed text representation
     */
    public static String formatAttributes(final int payloadType,
            final Map<String, String> attributes)
    {
        final StringBuilder b = new StringBuilder();

        // For example, 96 with {a=1} gives "96 a=1", and an empty map leaves "96 " with a trailing
        // space.
        b.append(payloadType).append(" ");

        return appendAttributes(b, attributes).toString();
    }

    /* Private API */

    private SdpCodec()
    {
    }

}
