/*
 * Lays a still cover image over a video view inside one frame layout. Both children fill the
 * frame, and the image view is added last so it draws on top. Most calls pass straight through to
 * the video view, while the cover bitmap is kept apart and only reaches the screen through
 * showCover.
 */
package com.quaveren.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * video view, it is a wrapper for {@link VideoView}, the reason of the wrapper is we want to using a new
 * layer to represent when there is no Video data. In order to accomplish this, we use a new {@link ImageView} to
 * display the cover.
 */
public class VideoViewWrapper extends FrameLayout {

    private static final String TAG = "VideoViewWrapper";
    private VideoView videoView;
    private ImageView imageView;
    private Bitmap cover;

    public VideoViewWrapper(Context context) {
        super(context);
        init();
    }

    public VideoViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoViewWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void setVisibility(int visibility) {
        // The frame and both children get the same visibility, so the cover and the video stay in
        // step.
        videoView.setVisibility(visibility);
        imageView.setVisibility(visibility);
        super.setVisibility(visibility);
    }


    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        videoView.setZOrderMediaOverlay(isMediaOverlay);
    }

    public void setZOrderOnTop(boolean onTop) {
        videoView.setZOrderOnTop(onTop);
    }

    public void requestRender() {
        videoView.requestRender();
    }

    /**
     * Both scale-mode accessors lock on this wrapper, so a get and a set cannot interleave.
     */
    public synchronized VideoView.EMCallViewScaleMode getScaleMode() {
        return videoView.getScaleMode();
    }

    public synchronized void setScaleMode(VideoView.EMCallViewScaleMode scaleMode) {
        videoView.setScaleMode(scaleMode);
    }

    public VideoView getSurfaceView() {
        return videoView;
    }

    public VideoViewRenderer getRenderer() {
        return videoView.getRenderer();
    }

    public void release() {
        videoView.release();
    }

    public void setGestureEnable(boolean gestureEnable) {
        videoView.setGestureEnable(gestureEnable);
    }

    public void setCallViewListener(VideoView.CallViewListener listener) {
        videoView.setCallViewListener(listener);
    }

    public void setCoverImage(Bitmap bitmap) {
        // This only stores the bitmap. The image view is not updated until showCover(true) runs.
        cover = bitmap;
    }

    public boolean hasCover() {
        return cover != null;
    }

    void showCover(final boolean isShow) {
        // Posting runs the change later on the UI thread, so callers on other threads can use
        // this. The cover field is read when the runnable runs, not when it is posted.
        post(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    imageView.setImageBitmap(cover);
                } else {
                    // With no bitmap the image view draws nothing, so the video beneath shows
                    // through.
                    imageView.setImageBitmap(null);
                }
            }
        });
    }

    private void init() {
        videoView = new VideoView(getContext());
        videoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(videoView);
        // The wrapper is handed to the video view only after the view has been added as a child.
        videoView.init(this);

        imageView = new ImageView(getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // FIT_XY stretches the cover to fill the frame and ignores its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView);
    }
}
