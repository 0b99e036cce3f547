/*
 * Records every event that components fire on this test page, in firing order, and lets tests
 * query them by type after draining the main looper. fireEvent fills two parallel lists. events
 * filters those lists by type, and ops, logs and stateCodes narrow the CALLBACK_DATA and
 * BIND_STATE_CHANGE details further. coverShown checks a view's cover image rather than the event
 * record.
 */
package com.quaveren;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.quaveren.util.EMUniAppSurfaceView;
import com.quaveren.util.LiveUntils;
import com.taobao.weex.WXSDKInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A test's page: the instance that keeps the events that its components fire.
 */
class Page extends WXSDKInstance {

    /**
     * types and details are parallel lists: index i of each belongs to the i-th fired event, so
     * the two must always grow together.
     */
    private final List<String> types = new ArrayList<>();
    private final List<JSONObject> details = new ArrayList<>();

    Page(Context context) {
        super(context);
    }

    @Override
    public void fireEvent(String elementRef, String type, Map<String, Object> params) {
        types.add(type);
        // params must be a fastjson JSONObject or the cast throws. A missing "detail" key is
        // stored as null, so the lists stay aligned.
        details.add(((JSONObject) params).getJSONObject("detail"));
    }

    /**
     * The details of the events of that type, once the main looper has run.
     */
    List<JSONObject> events(String type) {
        // Robolectric's idle() runs the tasks already due on the main looper, so events posted
        // there are recorded before the lists are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).equals(type)) {
                found.add(details.get(i));
            }
        }
        return found;
    }

    /**
     * The data of the signalling events of that op.
     */
    List<JSONObject> ops(int op) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject detail : events(LiveUntils.CALLBACK_DATA)) {
            // The constant goes first, so a detail without a type is skipped rather than throwing.
            // fastjson's getIntValue gives 0 for a missing op, so ops(0) also matches those
            // details.
            if (LiveUntils.FEATURE.equals(detail.getString("type")) && detail.getJSONObject("data").getIntValue("op") == op) {
                found.add(detail.getJSONObject("data"));
            }
        }
        return found;
    }

    List<String> logs() {
        List<String> found = new ArrayList<>();
        for (JSONObject detail : events(LiveUntils.CALLBACK_DATA)) {
            if (LiveUntils.LOG.equals(detail.getString("type"))) {
                found.add(detail.getJSONObject("data").getString("logInfo"));
            }
        }
        return found;
    }

    List<Integer> stateCodes() {
        List<Integer> found = new ArrayList<>();
        for (JSONObject detail : events(LiveUntils.BIND_STATE_CHANGE)) {
            // getInteger gives null for a detail without a code, so the list can hold nulls.
            found.add(detail.getInteger("code"));
        }
        return found;
    }

    /**
     * Whether the view's cover image shows, once the main looper has run.
     */
    static boolean coverShown(EMUniAppSurfaceView view) {
        shadowOf(Looper.getMainLooper()).idle();
        // Child 1 is cast as the cover ImageView. It counts as shown only when it holds a
        // BitmapDrawable with a bitmap; its visibility is not checked.
        BitmapDrawable cover = (BitmapDrawable) ((ImageView) view.getChildAt(1)).getDrawable();
        return cover != null && cover.getBitmap() != null;
    }
}
