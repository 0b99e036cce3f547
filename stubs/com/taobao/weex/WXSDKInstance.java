// Stand-in for the uni-app/Weex host's page instance: the Weex SDK is not on Maven Central.
package com.taobao.weex;

import android.content.Context;

import java.util.Map;

public class WXSDKInstance {

    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * In a real host the event reaches the page's script; this stand-in has no script to reach.
     */
    public void fireEvent(String elementRef, String type, Map<String, Object> params) {
    }
}
