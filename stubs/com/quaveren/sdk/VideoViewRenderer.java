// Stand-in for the RTC SDK's GL renderer, which can't be had here: what VideoView.getRenderer hands out.
package com.quaveren.sdk;

public class VideoViewRenderer {
}
