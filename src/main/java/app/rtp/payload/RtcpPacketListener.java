package app.rtp.payload;

public interface RtcpPacketListener {
    void onAppPacket(AppPacket packet);

    void onByePacket(TaggedKey packet);

    void onReceiverReport(ReceiverReportPacket packet);

    void onSdesPacket(SdesPacket packet);

    void onSenderReport(ContextKey packet);

    void onSourceInfo(long lastPacketArrival, int ssrc);
}
