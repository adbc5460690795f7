/*
 * Receives the packets decoded by RtcpPacketParser.parseRtcpPacket: first onSourceInfo for each
 * packet, then at most one type-specific callback.
 */
package app.rtp.payload;

public interface RtcpPacketListener {
    void onAppPacket(AppPacket packet);

    void onByePacket(ByePacket packet);

    void onReceiverReport(ReceiverReportPacket packet);

    void onSdesPacket(SdesPacket packet);

    void onSenderReport(SenderReportPacket packet);

    void onSourceInfo(long lastPacketArrival, int ssrc);
}
