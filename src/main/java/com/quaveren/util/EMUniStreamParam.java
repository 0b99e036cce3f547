/*
 * Holds one component's changeable stream settings behind getters and setters, starting from the
 * defaults that init sets. LiveUntils.configWrap copies them into a publish configuration.
 * EMediaManager.subscribe reads the audio and video flags directly. A setter therefore takes
 * effect only at the next publish or subscribe that reads this object.
 */
package com.quaveren.util;

/**
 * The stream settings that a component's props write, read when it publishes or subscribes.
 */
public class EMUniStreamParam {

    /**
     * Only NORMAL exists; its val 0 is the value sent as the publish configuration's streamType,
     * and it appears as "type":0 in the offer.
     */
    public enum StreamType {
        NORMAL(0);

        public final int val;

        StreamType(int val) {
            this.val = val;
        }
    }

    private boolean audioOff;
    private boolean videoOff;
    private boolean useBackCamera;
    /**
     * 0 until a prop sets it; start() then publishes 960x640.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Bitrate bounds in kbps, 200 and 1000 by default, copied unchanged into the publish
     * configuration.
     */
    private int minVideoKbps;
    private int maxVideoKbps;
    private boolean clarityFirst;
    private StreamType streamType;

    public EMUniStreamParam() {
        init();
    }

    /**
     * Puts every field back to its default.
     */
    public void init() {
        // Called by the constructor, so a new object and one reset through init hold the same
        // values.
        audioOff = false;
        videoOff = false;
        useBackCamera = false;
        videoWidth = 0;
        videoHeight = 0;
        minVideoKbps = 200;
        maxVideoKbps = 1000;
        clarityFirst = false;
        // init never leaves streamType null, and configWrap reads its val without a check.
        streamType = StreamType.NORMAL;
    }

    public boolean isAudioOff() {
        return audioOff;
    }

    public void setAudioOff(boolean audioOff) {
        this.audioOff = audioOff;
    }

    public boolean isVideoOff() {
        return videoOff;
    }

    public void setVideoOff(boolean videoOff) {
        this.videoOff = videoOff;
    }

    public boolean isUseBackCamera() {
        return useBackCamera;
    }

    public void setUseBackCamera(boolean useBackCamera) {
        this.useBackCamera = useBackCamera;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getMinVideoKbps() {
        return minVideoKbps;
    }

    public void setMinVideoKbps(int minVideoKbps) {
        this.minVideoKbps = minVideoKbps;
    }

    public int getMaxVideoKbps() {
        return maxVideoKbps;
    }

    public void setMaxVideoKbps(int maxVideoKbps) {
        this.maxVideoKbps = maxVideoKbps;
    }

    public boolean isClarityFirst() {
        return clarityFirst;
    }

    public void setClarityFirst(boolean clarityFirst) {
        this.clarityFirst = clarityFirst;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public void setStreamType(StreamType streamType) {
        this.streamType = streamType;
    }
}
