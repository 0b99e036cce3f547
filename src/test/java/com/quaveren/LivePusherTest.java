/*
 * Drives the pusher component through the same kind of recording page. The checks cover the
 * permission request, view scaling and mirroring, and the publish offer built from the props. They
 * also cover signalling order, state and stats events, the mute and camera switches during a
 * publish, and stop, destroy and reopen. setUp builds a fresh Activity and pusher for each test,
 * and creating the view already asks for permissions, which the first test reads from the shadow
 * Activity. The constants are a session JSON naming H264 as the codec and an answer that also
 * carries one candidate.
 */
package com.quaveren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.quaveren.livepusher.EMLivePushWXModule;
import com.quaveren.livepusher.PermissionsManager;
import com.quaveren.livepusher.PermissionsResultAction;
import com.quaveren.sdk.VideoView;
import com.quaveren.util.EMUniAppSurfaceView;
import com.quaveren.util.LiveUntils;
import com.quaveren.util.LiveUntils.UniappNoticeCode;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LivePusherTest {

    /**
     * The session that badOrRepeatedStart sends without rtcCfg and vcodes publishes nothing, while
     * this full one publishes.
     */
    static final String SESSION = "{\"rtcCfg\":\"cfg\",\"uId\":\"alice\",\"sessId\":\"s1\",\"vcodes\":[\"H264\"],\"reopen\":false}";
    static final String ANSWER = "{\"sdp\":\"v=0\\r\\nm=audio 9 RTP/SAVPF 111\\r\\na=rtpmap:111 opus/48000/2\\r\\n"
            + "m=video 9 RTP/SAVPF 96\\r\\na=rtpmap:96 H264/90000\\r\\n\",\"cands\":[\"candidate:1 1 UDP 1 127.0.0.1 5000 typ host\"]}";

    private Activity activity;
    private Page page;
    private EMLivePushWXModule pusher;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new Page(activity);
        pusher = new EMLivePushWXModule(page, null, new BasicComponentData("pusher"));
        pusher.createView();
        activity.setContentView(pusher.getHostView());
    }

    @Test
    public void createAsksForTheManifestsMissingPermissions() {
        assertTrue(pusher.getHostView() instanceof EMUniAppSurfaceView);
        // All four manifest permissions start out missing, so all four are asked for, in manifest
        // order.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET}, asked);

        List<String> answers = new ArrayList<>();
        PermissionsResultAction action = new PermissionsResultAction() {
            @Override
            public void onGranted() {
                answers.add("granted");
            }

            @Override
            public void onDenied(String permission) {
                answers.add(permission);
            }
        };
        int granted = PackageManager.PERMISSION_GRANTED;
        // Each request stores the action until the answer passed through the pusher's
        // onRequestPermissionsResult reaches it. CAMERA denied gives onDenied(CAMERA) and no
        // onGranted.
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(activity, action);
        pusher.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, granted, granted, granted});
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(activity, action);
        pusher.onRequestPermissionsResult(1, asked, new int[]{granted, granted, granted, granted});
        // Once the shadow application holds all four, the request calls onGranted at once without
        // asking, which gives the third entry.
        shadowOf(activity.getApplication()).grantPermissions(asked);
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(activity, action);
        assertEquals(List.of(Manifest.permission.CAMERA, "granted", "granted"), answers);
    }

    @Test
    public void objectFitAndMirrorSetTheView() {
        pusher.setObjectFit("fill");
        // "fill" maps to AspectFill and "fit" to AspectFit.
        assertEquals(VideoView.EMCallViewScaleMode.EMCallViewScaleModeAspectFill, pusher.getHostView().getScaleMode());
        pusher.setObjectFit("fit");
        assertEquals(VideoView.EMCallViewScaleMode.EMCallViewScaleModeAspectFit, pusher.getHostView().getScaleMode());

        pusher.setMirror(true);
        pusher.start(SESSION);
        // Mirroring shows as scaleX -1 on the surface view; turning it off during a publish sets
        // it back to 1 at once.
        assertEquals(-1f, pusher.getHostView().getSurfaceView().getScaleX(), 0);
        pusher.setMirror(false);
        assertEquals(1f, pusher.getHostView().getSurfaceView().getScaleX(), 0);
    }

    @Test
    public void streamPropsReachThePublish() {
        pusher.setMuted(true);
        pusher.setEnableCamera(true);
        pusher.setDevicePosition("back");
        pusher.setMirror(true);
        pusher.setVideoWidth(640);
        pusher.setVideoHeight(480);
        pusher.setMinBitrate(150);
        pusher.setMaxBitrate(900);
        pusher.setIsClarityFirst(true);
        pusher.start(SESSION);

        JSONObject offer = page.ops(102).get(0);
        // The width and height props replace the 960x640 default in pubS.resolution.
        assertEquals(JSONObject.parseObject("{\"w\":640,\"h\":480}"), offer.getJSONObject("pubS").getJSONObject("resolution"));
        // Muted true is sent as aoff 1.
        assertEquals(1, offer.getJSONObject("pubS").getIntValue("aoff"));
        // The bitrate props appear as x-google fmtp parameters in the offer SDP, followed by the
        // framesize line.
        assertTrue(offer.getString("sdp").contains("x-google-min-bitrate=150;x-google-max-bitrate=900\r\na=framesize:96 640-480"));
        // the back camera is not mirrored
        assertEquals(1f, pusher.getHostView().getSurfaceView().getScaleX(), 0);

        pusher.setData(ANSWER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JSONObject stats = page.events(LiveUntils.CALLBACK_STATS).get(0).getJSONObject("data");
        // Muted audio reports 0 kbps, while video reports the maximum bitrate of 900 and 15 fps.
        assertEquals(0, stats.getIntValue("aKBps"));
        assertEquals(900, stats.getIntValue("vKBps"));
        assertEquals(15, stats.getIntValue("vFps"));
    }

    @Test
    public void startSendsTheOfferThenTheCandidate() {
        pusher.start(SESSION);

        List<JSONObject> data = page.events(LiveUntils.CALLBACK_DATA);
        JSONObject offer = data.get(0).getJSONObject("data");
        assertEquals(102, offer.getIntValue("op"));
        assertEquals(pusher.getLocalRtcId(), offer.getString("rtcId"));
        assertTrue(offer.getString("sdp").contains("m=audio"));
        assertTrue(offer.getString("sdp").contains("a=sendonly\r\na=rtpmap:111 opus/48000/2"));
        assertTrue(offer.getString("sdp").contains("a=sendonly\r\na=rtpmap:96 H264/90000"));
        // The default pubS holds the name from uId, both media on, type 0, and 960x640 because
        // width and height are still 0.
        assertEquals(JSONObject.parseObject("{\"name\":\"alice\",\"voff\":0,\"aoff\":0,\"type\":0,\"resolution\":{\"w\":960,\"h\":640}}"),
                offer.getJSONObject("pubS"));
        assertEquals("s1", offer.getString("sessId"));
        assertNotNull(offer.getString("tsxTime"));
        assertNotNull(offer.getString("tsxId"));
        JSONObject candidate = data.get(1).getJSONObject("data");
        assertEquals(105, candidate.getIntValue("op"));
        // The candidate op carries the local host candidate.
        assertTrue(candidate.getJSONArray("cands").getString(0).contains(" 127.0.0.1 "));
    }

    @Test
    public void badOrRepeatedStartPublishesNothingMore() {
        pusher.setRtcLogToConsole(true);
        pusher.start("{\"uId\":\"alice\",\"sessId\":\"s1\",\"reopen\":false}");
        pusher.start(null);
        assertEquals(0, page.ops(102).size());
        pusher.start(SESSION);
        pusher.start(SESSION);
        // The repeated start is refused while the first publish is open, so there is one offer.
        assertEquals(1, page.ops(102).size());

        List<String> logs = page.logs();
        assertTrue(logs.contains("Publish  stream parameter:{\"uId\":\"alice\",\"sessId\":\"s1\",\"reopen\":false}is error"));
        assertTrue(logs.contains("local stream pub parameter is null"));
        assertTrue(logs.contains("local stream has being published"));
    }

    @Test
    public void remoteAnswerConnectsAndStatsFollowEveryTwoSeconds() {
        pusher.start(SESSION);
        pusher.setData(ANSWER);
        // Unlike the player, the pusher reports CHECKING before CONNECTED.
        assertEquals(List.of(UniappNoticeCode.ICECONNECTION_CHECKING.noticeCode, UniappNoticeCode.ICECONNECTION_CONNECTED.noticeCode),
                page.stateCodes());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        List<JSONObject> stats = page.events(LiveUntils.CALLBACK_STATS);
        // Four simulated seconds give exactly two rounds of stats, two seconds apart.
        assertEquals(2, stats.size());
        JSONObject first = stats.get(0).getJSONObject("data");
        assertEquals(true, first.getBoolean("isPub"));
        assertEquals(pusher.getLocalRtcId(), first.getString("streamId"));
        assertEquals(960, first.getIntValue("vW"));
        assertEquals(640, first.getIntValue("vH"));
        assertEquals("opus", first.getString("aCodec"));
        assertEquals("H264", first.getString("vCodec"));
        // aP grows by 100 each round, from 100 to 200.
        assertEquals(100, first.getIntValue("aP"));
        assertEquals(200, stats.get(1).getJSONObject("data").getIntValue("aP"));

        // The network quality is expected as the third statechange event, after CHECKING and
        // CONNECTED.
        JSONObject network = page.events(LiveUntils.BIND_STATE_CHANGE).get(2);
        assertEquals(UniappNoticeCode.NETWORK_EXCELLENT.noticeCode, network.getIntValue("code"));
        assertEquals(true, network.getJSONObject("info").getBoolean("isPusher"));
    }

    @Test
    public void muteCameraAndPositionActOnTheLivePublish() {
        pusher.getHostView().setCoverImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        pusher.setMirror(true);
        pusher.start(SESSION);
        pusher.setData(ANSWER);

        pusher.setMuted(true);
        pusher.setEnableCamera(false);
        // Each change during a publish goes out as its own op 400 update, aoff first and then
        // voff.
        assertEquals(1, page.ops(400).get(0).getIntValue("aoff"));
        assertEquals(1, page.ops(400).get(1).getIntValue("voff"));
        assertTrue(Page.coverShown(pusher.getHostView()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JSONObject stats = page.events(LiveUntils.CALLBACK_STATS).get(0).getJSONObject("data");
        assertEquals(0, stats.getIntValue("aKBps"));
        // With the camera off, the stats report width 0, and audio still reports 0 kbps.
        assertEquals(0, stats.getIntValue("vW"));

        pusher.setEnableCamera(true);
        assertFalse(Page.coverShown(pusher.getHostView()));
        pusher.setDevicePosition("back");
        // Switching to the back camera drops the mirror even though the mirror prop is still true.
        assertEquals(1f, pusher.getHostView().getSurfaceView().getScaleX(), 0);
    }

    @Test
    public void stopAndDestroyCloseThePublish() {
        pusher.setRtcLogToConsole(true);
        pusher.start(SESSION);
        // The answer after stop is dropped, the second stop only logs that the id is null, and
        // destroy closes the new publish, which makes two CLOSED codes in all.
        pusher.stop();
        pusher.setData(ANSWER);
        pusher.stop();
        pusher.start(SESSION);
        pusher.onActivityDestroy();

        int closed = UniappNoticeCode.ICECONNECTION_CLOSED.noticeCode;
        assertEquals(List.of(closed, closed), page.stateCodes());
        assertTrue(page.logs().contains("unPublish failed localStreamId is null"));
    }

    @Test
    public void reopenAfterFailurePublishesAgainWithThePropsKept() {
        pusher.setVideoWidth(640);
        pusher.setVideoHeight(480);
        pusher.start(SESSION);
        // An answer with no media makes the publish fail; reopen true then closes it and publishes
        // again.
        pusher.setData("{\"sdp\":\"v=0\\r\\n\"}");
        pusher.start(SESSION.replace("\"reopen\":false", "\"reopen\":true"));

        assertEquals(List.of(UniappNoticeCode.ICECONNECTION_FAILED.noticeCode, UniappNoticeCode.ICECONNECTION_CLOSED.noticeCode),
                page.stateCodes());
        List<JSONObject> offers = page.ops(102);
        assertEquals(2, offers.size());
        // The second offer still uses 640x480, so the props survive the reopen.
        assertEquals(JSONObject.parseObject("{\"w\":640,\"h\":480}"), offers.get(1).getJSONObject("pubS").getJSONObject("resolution"));
    }

    @Test
    public void logLinesReachThePageOnlyWhenAskedFor() {
        pusher.setObjectFit("fill");
        pusher.setRtcLogToConsole(true);
        pusher.setObjectFit("fit");

        JSONObject log = page.events(LiveUntils.CALLBACK_DATA).get(0).getJSONObject("data");
        // Log lines also carry the pusher's rtcId.
        assertEquals(pusher.getLocalRtcId(), log.getString("rtcId"));
        // Only the line after setRtcLogToConsole(true) arrives, worded "setObjectFit:fit", whereas
        // the player logs "objectFit:fit".
        assertEquals(List.of("setObjectFit:fit"), page.logs());
    }
}
