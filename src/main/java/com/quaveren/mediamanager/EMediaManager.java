/*
 * Builds one engine connection for each publish or subscribe, configures it from the component's
 * settings, stores it under its rtcId and starts the offer. The page's answer SDP and ICE
 * candidates are then routed back to that connection by rtcId. A single connections map serves
 * both kinds. Published connections receive the global mute, video, camera and mirror switches.
 * Subscribed connections are also indexed by stream id, so unsubscribe and getStreamId can find
 * them. Callbacks carry each connection's local SDP, candidates, ICE state, stats and network
 * quality back to the pusher or player that created it, turning states into notice codes.
 */
package com.quaveren.mediamanager;

import com.quaveren.liveplayer.EMLivePlayerWXModule;
import com.quaveren.livepusher.EMLivePushWXModule;
import com.quaveren.sdk.RtcConnection;
import com.quaveren.util.EMUniStreamParam;
import com.quaveren.util.LiveUntils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the live pusher and the live player to the RTC engine: it keeps their connections by rtcId
 * and hands each connection's callbacks back to the component that made it.
 */
public class EMediaManager {

    private static final EMediaManager instance = new EMediaManager();

    /**
     * Every open connection by its rtcId, published and subscribed alike; entries leave only
     * through close.
     */
    private final Map<String, RtcConnectionExt> connections = new HashMap<>();
    /**
     * The rtcId of each subscribed stream, by the stream's id.
     */
    private final Map<String, String> subscriptions = new HashMap<>();
    /**
     * The last mirror mode set. It is applied to each new publish, so a publish started after
     * setLocalVideoViewMirror is mirrored too.
     */
    private RtcConnection.MIRROR mirror = RtcConnection.MIRROR.OFF;

    public static EMediaManager getInstance() {
        return instance;
    }

    /**
     * Every setting is applied before the connection is stored and createOffer runs, so the offer
     * already reflects mute, size, bitrate and codec.
     */
    public void publish(EMediaSession session, EMediaPublishConfiguration config, String codec, String rtcId, EMLivePushWXModule pusher) {
        RtcConnectionExt connection = new RtcConnectionExt(rtcId, true);
        connection.pubType = config.streamType;
        // Only the pusher is given, so every callback of this connection goes to the pusher.
        connection.setListener(new Callbacks(pusher, null));
        connection.setView(pusher.getHostView().getSurfaceView());
        connection.setMuted(config.audioOff);
        connection.setVideoEnabled(!config.videoOff);
        connection.setBackCamera(config.useBackCamera);
        connection.setVideoSize(config.videoWidth, config.videoHeight);
        connection.setVideoKbps(config.minVideoKbps, config.maxVideoKbps);
        connection.setClarityFirst(config.clarityFirst);
        connection.setCodec(codec);
        connection.setMirror(mirror);
        // Stored before the offer starts, so setRemoteDescription and setRemoteIceCandidate for
        // this rtcId can reach the connection.
        connections.put(rtcId, connection);
        connection.createOffer();
    }

    public void unpublish(EMediaSession session, String rtcId) {
        // An rtcId that is unknown or already closed does nothing, because close ignores a missing
        // entry.
        close(rtcId);
    }

    /**
     * Receives the stream's audio and video unless the player's settings turn them off.
     */
    public void subscribe(String streamId, EMLivePlayerWXModule player) {
        // A fresh rtcId for every subscribe, given to the player before the connection is built.
        String rtcId = LiveUntils.generateRtcId();
        player.setSubRtcId(rtcId);
        EMUniStreamParam param = player.getNormalParam();
        RtcConnectionExt connection = new RtcConnectionExt(rtcId, false);
        connection.setListener(new Callbacks(null, player));
        connection.setView(player.getHostView().getSurfaceView());
        // The flags are inverted: audioOff true asks to receive no audio, and the same holds for
        // video.
        connection.setMedia(!param.isAudioOff(), !param.isVideoOff());
        connections.put(rtcId, connection);
        // A second subscribe of the same stream id points this index at the newer rtcId.
        subscriptions.put(streamId, rtcId);
        connection.createOffer();
    }

    public void unsubscribe(String streamId) {
        // remove gives null for a stream that is not subscribed; close then finds nothing under
        // that key and does nothing.
        close(subscriptions.remove(streamId));
    }

    public void setRemoteDescription(String rtcId, String sdp) {
        // An rtcId that was closed or never made is ignored, so signalling that arrives after a
        // stop is dropped.
        RtcConnectionExt connection = connections.get(rtcId);
        if (connection != null) {
            connection.setRemoteDescription(sdp);
        }
    }

    public void setRemoteIceCandidate(String rtcId, String candidate) {
        // Same lookup as setRemoteDescription: candidates for an unknown rtcId are dropped.
        RtcConnectionExt connection = connections.get(rtcId);
        if (connection != null) {
            connection.addRemoteIceCandidate(candidate);
        }
    }

    public void setMuteEnabled(boolean muted) {
        for (RtcConnectionExt connection : published()) {
            connection.setMuted(muted);
        }
    }

    public void setVideoEnabled(boolean enabled) {
        for (RtcConnectionExt connection : published()) {
            connection.setVideoEnabled(enabled);
        }
    }

    public void switchCamera() {
        for (RtcConnectionExt connection : published()) {
            connection.switchCamera();
        }
    }

    /**
     * Kept for the connections published later as well.
     */
    public void setLocalVideoViewMirror(RtcConnection.MIRROR mirror) {
        // Stored first so that later publishes pick the value up; connections already published
        // are switched in the loop.
        this.mirror = mirror;
        for (RtcConnectionExt connection : published()) {
            connection.setMirror(mirror);
        }
    }

    /**
     * The stream's id for a subscribed connection, the rtcId for a published one.
     */
    public String getStreamId(RtcConnection connection) {
        // Searches the subscription index by rtcId. A published connection has no entry, so the
        // loop falls through to its name, which publish set to the rtcId.
        for (Map.Entry<String, String> subscription : subscriptions.entrySet()) {
            if (subscription.getValue().equals(connection.name)) {
                return subscription.getKey();
            }
        }
        return connection.name;
    }

    private void close(String rtcId) {
        // Null-safe: a null or unknown rtcId removes nothing and closes nothing.
        RtcConnectionExt connection = connections.remove(rtcId);
        if (connection != null) {
            connection.close();
        }
    }

    private List<RtcConnectionExt> published() {
        // Built fresh on every call from the map's values and filtered by isPublish, so the
        // switches never touch subscribed connections.
        List<RtcConnectionExt> published = new ArrayList<>();
        for (RtcConnectionExt connection : connections.values()) {
            if (connection.isPublish()) {
                published.add(connection);
            }
        }
        return published;
    }

    /**
     * Hands a connection's callbacks to the pusher or the player that made it.
     */
    private static class Callbacks implements RtcConnection.Listener {

        /**
         * The manager always sets exactly one of these two. Each callback tests pusher and
         * otherwise uses player.
         */
        private final EMLivePushWXModule pusher;
        private final EMLivePlayerWXModule player;

        Callbacks(EMLivePushWXModule pusher, EMLivePlayerWXModule player) {
            this.pusher = pusher;
            this.player = player;
        }

        @Override
        public void onLocalSdp(RtcConnection connection, String sdp) {
            if (pusher != null) {
                pusher.setCallbackSdp(sdp);
            } else {
                player.setCallbackSdp(sdp);
            }
        }

        @Override
        public void onLocalCandidate(RtcConnection connection, String candidate) {
            if (pusher != null) {
                pusher.setCallbackCand(candidate);
            } else {
                player.setCallbackCand(candidate);
            }
        }

        /**
         * Each engine state has the notice code of the same name.
         */
        @Override
        public void onIceStateChange(RtcConnection connection, RtcConnection.IceState state) {
            // For the state CONNECTED, the name ICECONNECTION_CONNECTED gives code 102 and the
            // description "ice connection connected".
            int code = LiveUntils.UniappNoticeCode.valueOf("ICECONNECTION_" + state.name()).noticeCode;
            String description = "ice connection " + state.name().toLowerCase();
            if (pusher != null) {
                pusher.setStateChange(code, description);
            } else {
                player.setStateChange(code, description);
            }
        }

        @Override
        public void onStats(RtcConnection connection, RtcConnection.RtcStatistics stats) {
            if (pusher != null) {
                pusher.setStats(connection, stats);
            } else {
                player.setStats(connection, stats);
            }
        }

        @Override
        public void onNetworkQuality(RtcConnection connection, RtcConnection.NetworkQuality quality) {
            // For the quality POOR, the name NETWORK_POOR gives code 201 and the description
            // "network poor".
            int code = LiveUntils.UniappNoticeCode.valueOf("NETWORK_" + quality.name()).noticeCode;
            String description = "network " + quality.name().toLowerCase();
            if (pusher != null) {
                pusher.setNetStatus(code, description);
            } else {
                player.setNetStatus(code, description);
            }
        }
    }
}
