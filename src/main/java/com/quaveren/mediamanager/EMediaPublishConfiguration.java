/*
 * A plain holder of the publish settings that EMediaManager.publish reads field by field;
 * streamType holds the int val of EMUniStreamParam.StreamType.
 */
package com.quaveren.mediamanager;

/**
 * What a publish sends: copied from the pusher's stream settings by LiveUntils.configWrap.
 */
public class EMediaPublishConfiguration {
    public boolean audioOff;
    public boolean videoOff;
    public boolean useBackCamera;
    public int videoWidth;
    public int videoHeight;
    public int minVideoKbps;
    public int maxVideoKbps;
    public boolean clarityFirst;
    public int streamType;
}
