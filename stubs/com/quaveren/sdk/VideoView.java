// Stand-in for the RTC SDK's GL video view, whose renderer can't be had here: a plain SurfaceView that
// keeps its scale mode and its wrapper. The connection flips it horizontally to mirror it.
package com.quaveren.sdk;

import android.content.Context;
import android.view.SurfaceView;

public class VideoView extends SurfaceView {

    public enum EMCallViewScaleMode {
        EMCallViewScaleModeAspectFit,
        EMCallViewScaleModeAspectFill
    }

    public interface CallViewListener {
    }

    private final VideoViewRenderer renderer = new VideoViewRenderer();
    private EMCallViewScaleMode scaleMode = EMCallViewScaleMode.EMCallViewScaleModeAspectFit;
    VideoViewWrapper wrapper;

    public VideoView(Context context) {
        super(context);
    }

    public void init(VideoViewWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public EMCallViewScaleMode getScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(EMCallViewScaleMode scaleMode) {
        this.scaleMode = scaleMode;
    }

    public VideoViewRenderer getRenderer() {
        return renderer;
    }

    /**
     * The stand-in renders no frames, so there is nothing to request, release or listen to.
     */
    public void requestRender() {
    }

    public void release() {
    }

    public void setGestureEnable(boolean gestureEnable) {
    }

    public void setCallViewListener(CallViewListener listener) {
    }
}
