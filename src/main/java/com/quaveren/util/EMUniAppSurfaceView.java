/*
 * A thin subclass of the engine's video wrapper that only passes the context through, giving both
 * components one host view type.
 */
package com.quaveren.util;

import android.content.Context;

import com.quaveren.sdk.VideoViewWrapper;

/**
 * The host view of the live pusher and the live player.
 */
public class EMUniAppSurfaceView extends VideoViewWrapper {

    public EMUniAppSurfaceView(Context context) {
        super(context);
    }
}
