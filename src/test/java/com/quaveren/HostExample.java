/*
 * Runs both components on one Robolectric Activity with a page whose fireEvent prints the element
 * ref, event type and JSON params of every event. It sets the pusher's props, starts a publish
 * from session JSON, and feeds in a scripted answer SDP and candidate. It then plays a stream and
 * feeds the player a scripted answer too. Advancing the main looper four seconds lets the stats
 * work, which runs every two seconds, fire twice before both components are stopped.
 */
package com.quaveren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.quaveren.liveplayer.EMLivePlayerWXModule;
import com.quaveren.livepusher.EMLivePushWXModule;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

/**
 * The host's part for both components: a page that prints each event that they fire, while a
 * pusher publishes and a player plays, each answered as the page's signalling would.
 * Run with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An anonymous subclass overrides fireEvent so no real page is needed; every event from
        // both components passes through here.
        WXSDKInstance page = new WXSDKInstance(activity) {
            @Override
            public void fireEvent(String elementRef, String type, Map<String, Object> params) {
                System.out.println(elementRef + " " + type + " " + JSON.toJSONString(params));
            }
        };
        LinearLayout root = new LinearLayout(activity);
        activity.setContentView(root);
        // No parent is given; createView must run before getHostView can be added to the layout.
        EMLivePushWXModule pusher = new EMLivePushWXModule(page, null, new BasicComponentData("pusher"));
        pusher.createView();
        root.addView(pusher.getHostView());
        EMLivePlayerWXModule player = new EMLivePlayerWXModule(page, null, new BasicComponentData("player"));
        player.createView();
        root.addView(player.getHostView());

        // Props are set before start, so the publish offer is built from them.
        pusher.setObjectFit("fill");
        pusher.setVideoWidth(640);
        pusher.setVideoHeight(480);
        pusher.setMaxBitrate(800);
        player.openSpeaker(true);

        pusher.start("{\"rtcCfg\":\"cfg\",\"uId\":\"alice\",\"sessId\":\"s1\",\"vcodes\":[\"H264\"],\"reopen\":false}");
        // This answer marks each media section recvonly, matching the sendonly offer, and names
        // the same H264 payload.
        pusher.setData("{\"sdp\":\"v=0\\r\\nm=audio 9 RTP/SAVPF 111\\r\\na=recvonly\\r\\na=rtpmap:111 opus/48000/2\\r\\n"
                + "m=video 9 RTP/SAVPF 96\\r\\na=recvonly\\r\\na=rtpmap:96 H264/90000\\r\\n\","
                + "\"cands\":[\"candidate:1 1 UDP 2122260223 127.0.0.1 40000 typ host\"]}");
        // The player's answer is sendonly and carries a maximum bitrate and a 640x480 frame size,
        // which the player's stats report back.
        player.play("{\"sessId\":\"s2\",\"streamId\":\"alice-camera\",\"reopen\":false}");
        player.setData("{\"sdp\":\"v=0\\r\\nm=audio 9 RTP/SAVPF 111\\r\\na=sendonly\\r\\na=rtpmap:111 opus/48000/2\\r\\n"
                + "m=video 9 RTP/SAVPF 96\\r\\na=sendonly\\r\\na=rtpmap:96 VP8/90000\\r\\na=fmtp:96 x-google-max-bitrate=800\\r\\n"
                + "a=framesize:96 640-480\\r\\n\",\"cands\":[\"candidate:1 1 UDP 2122260223 127.0.0.1 40002 typ host\"]}");

        // Four seconds on the paused main looper lets two rounds of the two-second stats run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        pusher.stop();
        player.stop();
        // Idles once more so that work posted by stop runs before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
