/*
 * Adds a public stream-type field to the engine connection; the name given here is the rtcId that
 * the manager keys it by.
 */
package com.quaveren.mediamanager;

import com.quaveren.sdk.RtcConnection;

/**
 * A connection of the manager's, with the type of the stream that it publishes.
 */
public class RtcConnectionExt extends RtcConnection {

    public int pubType;

    public RtcConnectionExt(String name, boolean publish) {
        super(name, publish);
    }
}
