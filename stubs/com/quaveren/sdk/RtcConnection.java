// Stand-in for the RTC SDK's connection over the native WebRTC engine, which can't be had here. It
// sends and receives no media: its offer, its ICE states and its stats are worked out from its
// settings and from the remote SDP and candidates that it is given.
package com.quaveren.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtcConnection {

    public enum MIRROR {
        ON,
        OFF
    }

    public enum IceState {
        CHECKING,
        CONNECTED,
        FAILED,
        CLOSED
    }

    public enum NetworkQuality {
        EXCELLENT,
        POOR
    }

    /**
     * What the connection reports: the offer and the states on the thread that caused them, the
     * stats and the network notices on the main looper.
     */
    public interface Listener {
        void onLocalSdp(RtcConnection connection, String sdp);

        void onLocalCandidate(RtcConnection connection, String candidate);

        void onIceStateChange(RtcConnection connection, IceState state);

        void onStats(RtcConnection connection, RtcStatistics stats);

        void onNetworkQuality(RtcConnection connection, NetworkQuality quality);
    }

    /**
     * One stats sample: bitrates in kbps, packets counted since the connection connected.
     */
    public static class RtcStatistics {
        public int audioInputLevel;
        public double appCPUUsage;
        public double systemCPUUsage;

        public int localAudioBps;
        public long localAudioPacket;
        public long localAudioPacketsLost;
        public double localAudioPacketsLostrate;
        public int localVideoActualBps;
        public long localVideoPacket;
        public long localVideoPacketsLost;
        public double localVideoPacketsLostrate;
        public int localEncodedFps;
        public int localEncodedWidth;
        public int localEncodedHeight;

        public int remoteAudioBps;
        public long remoteAudioPacket;
        public long remoteAudioPacketsLost;
        public double remoteAudioPacketsLostrate;
        public int remoteVideoBps;
        public long remoteVideoPacket;
        public long remoteVideoPacketsLost;
        public double remoteVideoPacketsLostrate;
        public int remoteFps;
        public int remoteWidth;
        public int remoteHeight;
    }

    private static final String DEFAULT_VIDEO_CODEC = "VP8";
    private static final String AUDIO_CODEC = "opus";
    private static final int STATS_INTERVAL_SECONDS = 2;
    private static final int AUDIO_KBPS = 32;
    private static final int AUDIO_PACKETS_PER_SECOND = 50;
    private static final int VIDEO_PACKET_BYTES = 1200;
    /**
     * A sample that loses more than this percentage of its packets gives a POOR network notice.
     */
    private static final double POOR_LOSS_RATE = 5;
    private static final Pattern RTPMAP = Pattern.compile("a=rtpmap:\\d+ ([^/\\s]+)/");
    private static final Pattern FRAMESIZE = Pattern.compile("a=framesize:\\d+ (\\d+)-(\\d+)");
    private static final Pattern MAX_BITRATE = Pattern.compile("x-google-max-bitrate=(\\d+)");

    public String name;

    private final boolean publish;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private VideoView view;
    private boolean audio = true;
    private boolean video = true;
    private boolean muted;
    private boolean videoOff;
    private boolean backCamera;
    private boolean clarityFirst;
    private MIRROR mirror = MIRROR.OFF;
    private String codec = DEFAULT_VIDEO_CODEC;
    private int width;
    private int height;
    private int minKbps;
    private int maxKbps;
    private boolean remoteMedia;
    private boolean remoteVideo = true;
    private boolean remoteCandidate;
    private String remoteAudioCodec;
    private String remoteVideoCodec;
    private IceState state;
    private long audioPackets;
    private long videoPackets;

    /**
     * @param publish true to send the local media, false to receive a remote stream
     */
    public RtcConnection(String name, boolean publish) {
        this.name = name;
        this.publish = publish;
    }

    public boolean isPublish() {
        return publish;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The local view of a publish or the remote view of a subscribe. Set before anything that
     * changes what the view shows.
     */
    public void setView(VideoView view) {
        this.view = view;
    }

    /**
     * Whether the offer has an audio and a video section: what a subscribe receives.
     */
    public void setMedia(boolean audio, boolean video) {
        this.audio = audio;
        this.video = video;
    }

    public void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Offered as the video's bitrate range. Without loss the encoder sends at the maximum.
     */
    public void setVideoKbps(int minKbps, int maxKbps) {
        this.minKbps = minKbps;
        this.maxKbps = maxKbps;
    }

    /**
     * Clarity first keeps the size and halves the frame rate.
     */
    public void setClarityFirst(boolean clarityFirst) {
        this.clarityFirst = clarityFirst;
    }

    /**
     * @param codec H264 or VP8; null for the default
     */
    public void setCodec(String codec) {
        this.codec = codec != null ? codec : DEFAULT_VIDEO_CODEC;
    }

    public void setBackCamera(boolean backCamera) {
        this.backCamera = backCamera;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setVideoEnabled(boolean enabled) {
        videoOff = !enabled;
        updateView();
    }

    public void switchCamera() {
        backCamera = !backCamera;
        updateView();
    }

    public void setMirror(MIRROR mirror) {
        this.mirror = mirror;
        updateView();
    }

    public String getLuseacodectype() {
        return audio ? AUDIO_CODEC : null;
    }

    public String getLusevcodectype() {
        return video ? codec : null;
    }

    public String getRuseacodectype() {
        return remoteAudioCodec;
    }

    public String getRusevcodectype() {
        return remoteVideoCodec;
    }

    /**
     * Reports the offer built from the settings, then one host candidate.
     */
    public void createOffer() {
        updateView();
        String direction = publish ? "a=sendonly\r\n" : "a=recvonly\r\n";
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.currentTimeMillis())
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        if (audio) {
            sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\n").append(direction)
                    .append("a=rtpmap:111 ").append(AUDIO_CODEC).append("/48000/2\r\n");
        }
        if (video) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\n").append(direction)
                    .append("a=rtpmap:96 ").append(codec).append("/90000\r\n");
            if (publish) {
                sdp.append("a=fmtp:96 x-google-min-bitrate=").append(minKbps).append(";x-google-max-bitrate=")
                        .append(maxKbps).append("\r\na=framesize:96 ").append(width).append('-').append(height).append("\r\n");
            }
        }
        listener.onLocalSdp(this, sdp.toString());
        listener.onLocalCandidate(this, "candidate:1 1 UDP 2122260223 127.0.0.1 9 typ host");
    }

    /**
     * A remote SDP with a media section starts the checks, one without fails them. A subscribe
     * takes the size and bitrate that the remote side sends from it.
     */
    public void setRemoteDescription(String sdp) {
        remoteMedia = sdp.contains("m=");
        if (!remoteMedia) {
            setState(IceState.FAILED);
            return;
        }
        remoteAudioCodec = codecOf(sdp, "m=audio");
        remoteVideoCodec = codecOf(sdp, "m=video");
        remoteVideo = sdp.contains("m=video");
        Matcher frameSize = FRAMESIZE.matcher(sdp);
        if (!publish && frameSize.find()) {
            setVideoSize(Integer.parseInt(frameSize.group(1)), Integer.parseInt(frameSize.group(2)));
        }
        Matcher maxBitrate = MAX_BITRATE.matcher(sdp);
        if (!publish && maxBitrate.find()) {
            maxKbps = Integer.parseInt(maxBitrate.group(1));
        }
        updateView();
        setState(remoteCandidate ? IceState.CONNECTED : IceState.CHECKING);
    }

    public void addRemoteIceCandidate(String candidate) {
        remoteCandidate = true;
        if (remoteMedia) {
            setState(IceState.CONNECTED);
        }
    }

    public void close() {
        handler.removeCallbacksAndMessages(null);
        setState(IceState.CLOSED);
    }

    private void setState(IceState newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        listener.onIceStateChange(this, newState);
        if (newState == IceState.CONNECTED) {
            handler.postDelayed(this::sample, STATS_INTERVAL_SECONDS * 1000L);
        }
    }

    private boolean videoRuns() {
        return video && !videoOff && remoteVideo;
    }

    /**
     * Mirroring flips the front camera's local view; the cover shows while no video runs.
     */
    private void updateView() {
        view.setScaleX(publish && mirror == MIRROR.ON && !backCamera ? -1 : 1);
        view.wrapper.showCover(!videoRuns());
    }

    private void sample() {
        boolean audioRuns = audio && !muted;
        boolean videoRuns = videoRuns();
        int audioKbps = audioRuns ? AUDIO_KBPS : 0;
        int videoKbps = videoRuns ? maxKbps : 0;
        int fps = videoRuns ? (clarityFirst ? 15 : 30) : 0;
        audioPackets += (audioRuns ? AUDIO_PACKETS_PER_SECOND : 0) * STATS_INTERVAL_SECONDS;
        videoPackets += videoKbps * 1000L / 8 / VIDEO_PACKET_BYTES * STATS_INTERVAL_SECONDS;

        // Nothing is lost on the way, so the lost counts and rates stay 0.
        RtcStatistics stats = new RtcStatistics();
        double lossRate;
        if (publish) {
            stats.localAudioBps = audioKbps;
            stats.localAudioPacket = audioPackets;
            stats.localVideoActualBps = videoKbps;
            stats.localVideoPacket = videoPackets;
            stats.localEncodedFps = fps;
            stats.localEncodedWidth = videoRuns ? width : 0;
            stats.localEncodedHeight = videoRuns ? height : 0;
            lossRate = Math.max(stats.localAudioPacketsLostrate, stats.localVideoPacketsLostrate);
        } else {
            stats.remoteAudioBps = audioKbps;
            stats.remoteAudioPacket = audioPackets;
            stats.remoteVideoBps = videoKbps;
            stats.remoteVideoPacket = videoPackets;
            stats.remoteFps = fps;
            stats.remoteWidth = videoRuns ? width : 0;
            stats.remoteHeight = videoRuns ? height : 0;
            lossRate = Math.max(stats.remoteAudioPacketsLostrate, stats.remoteVideoPacketsLostrate);
        }
        listener.onStats(this, stats);
        listener.onNetworkQuality(this, lossRate > POOR_LOSS_RATE ? NetworkQuality.POOR : NetworkQuality.EXCELLENT);
        handler.postDelayed(this::sample, STATS_INTERVAL_SECONDS * 1000L);
    }

    private static String codecOf(String sdp, String section) {
        int start = sdp.indexOf(section);
        if (start < 0) {
            return null;
        }
        int end = sdp.indexOf("m=", start + section.length());
        Matcher rtpmap = RTPMAP.matcher(end < 0 ? sdp.substring(start) : sdp.substring(start, end));
        return rtpmap.find() ? rtpmap.group(1) : null;
    }
}
