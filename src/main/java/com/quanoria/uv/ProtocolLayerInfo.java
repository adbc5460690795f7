package com.quanoria.uv;

/**
 * Byte counts of a protocol layer: inbound and outbound wire bytes, received and sent messages
 * (or bytes), and inbound and outbound payload bytes.
 */
public final class ProtocolLayerInfo {

    /**
     * All fields are final, so an instance holds the counts as they were when it was made.
     */
    public final long inboundWire;

    public final long outboundWire;

    public final long received;

    public final long sent;

    public final long inboundPayload;

    public final long outboundPayload;

    public ProtocolLayerInfo(final long inboundWire, final long outboundWire, final long received, final long sent) {
        // Layers that count no payload get 0 for both payload counts.
        this(inboundWire, outboundWire, received, sent, 0, 0);
    }

    public ProtocolLayerInfo(final long inboundWire, final long outboundWire, final long received, final long sent,
            final long inboundPayload, final long outboundPayload) {
        this.inboundWire = inboundWire;
        this.outboundWire = outboundWire;
        this.received = received;
        this.sent = sent;
        this.inboundPayload = inboundPayload;
        this.outboundPayload = outboundPayload;
    }

}
