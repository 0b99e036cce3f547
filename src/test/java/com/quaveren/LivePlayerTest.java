/*
 * Drives the player component on a Robolectric Activity and checks the events it fires to a
 * recording page. The checks cover the subscribe offer and candidate data, state and network
 * codes, stats, the cover image, the speaker state and log lines. setUp builds a fresh Activity,
 * page and player for each test, and simulated time on the main looper is advanced wherever stats
 * are expected. The constants are a stream request, an answer SDP with VP8 at 800 kbps and
 * 640x360, and a candidate, all fed through setData in place of the page's signalling.
 */
package com.quaveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.quaveren.liveplayer.EMLivePlayerWXModule;
import com.quaveren.mediamanager.RtcConnectionExt;
import com.quaveren.sdk.RtcConnection;
import com.quaveren.util.LiveUntils;
import com.quaveren.util.LiveUntils.UniappNoticeCode;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {

    /**
     * With reopen false, a play while a subscription is open is refused.
     */
    static final String STREAM = "{\"sessId\":\"s2\",\"streamId\":\"st1\",\"reopen\":false}";
    /**
     * The fmtp and framesize lines carry the values the stats test expects back: 800 kbps and
     * 640x360.
     */
    static final String ANSWER = "{\"sdp\":\"v=0\\r\\nm=audio 9 RTP/SAVPF 111\\r\\na=rtpmap:111 opus/48000/2\\r\\n"
            + "m=video 9 RTP/SAVPF 97\\r\\na=rtpmap:97 VP8/90000\\r\\na=fmtp:97 x-google-max-bitrate=800\\r\\n"
            + "a=framesize:97 640-360\\r\\n\"}";
    static final String CANDIDATE = "{\"cands\":[\"candidate:1 1 UDP 1 127.0.0.1 5000 typ host\"]}";

    private Activity activity;
    private Page page;
    private EMLivePlayerWXModule player;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new Page(activity);
        player = new EMLivePlayerWXModule(page, null, new BasicComponentData("player"));
        player.createView();
        activity.setContentView(player.getHostView());
    }

    @Test
    public void playSendsARecvOnlyOfferThenTheCandidate() {
        player.play(STREAM);

        List<JSONObject> data = page.events(LiveUntils.CALLBACK_DATA);
        JSONObject offer = data.get(0).getJSONObject("data");
        // Op 102 is the offer and op 105 the candidate, in that order, and both carry the player's
        // rtcId.
        assertEquals(102, offer.getIntValue("op"));
        assertEquals(player.getSubRtcId(), offer.getString("rtcId"));
        // The player only receives, so both media sections are recvonly.
        assertTrue(offer.getString("sdp").contains("a=recvonly\r\na=rtpmap:111 opus/48000/2"));
        assertTrue(offer.getString("sdp").contains("a=recvonly\r\na=rtpmap:96 VP8/90000"));
        // subSId carries the streamId from the play JSON.
        assertEquals("st1", offer.getString("subSId"));
        assertEquals("s2", offer.getString("sessId"));
        JSONObject candidate = data.get(1).getJSONObject("data");
        assertEquals(105, candidate.getIntValue("op"));
        assertEquals(player.getSubRtcId(), candidate.getString("rtcId"));
    }

    @Test
    public void badPlaySubscribesNothing() {
        player.setRtcLogToConsole(true);
        // A request without streamId is rejected before any rtcId is made, so getSubRtcId stays
        // null.
        player.play("{\"sessId\":\"s2\",\"reopen\":false}");
        assertNull(player.getSubRtcId());
        player.play(null);
        assertEquals(0, page.ops(102).size());
        player.play(STREAM);
        // The second identical play is refused because the first is still open, which leaves one
        // offer.
        player.play(STREAM);
        assertEquals(1, page.ops(102).size());

        List<String> logs = page.logs();
        // The log texts are matched exactly, spacing included, so any change to their wording
        // breaks these checks.
        assertTrue(logs.contains("Subscribe  stream parameter:{\"sessId\":\"s2\",\"reopen\":false}is error"));
        assertTrue(logs.contains("Subscribe stream data:null"));
        assertTrue(logs.contains("stream has being subscribed"));
    }

    @Test
    public void mutedAndCameraOffBeforePlayReceiveNothing() {
        player.getHostView().setCoverImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // With both turned off before play, the offer has no audio or video section at all, and
        // the cover image shows in place of video.
        player.setMuted(true);
        player.setEnableCamera(false);
        player.play(STREAM);

        String sdp = page.ops(102).get(0).getString("sdp");
        assertFalse(sdp.contains("m=audio"));
        assertFalse(sdp.contains("m=video"));
        assertTrue(Page.coverShown(player.getHostView()));
    }

    @Test
    public void remoteSdpWithoutVideoShowsTheCover() {
        player.getHostView().setCoverImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        player.play(STREAM);
        assertFalse(Page.coverShown(player.getHostView()));
        // An answer that has only an audio section counts as having no video and brings the cover
        // back.
        player.setData("{\"sdp\":\"v=0\\r\\nm=audio 9 RTP/SAVPF 111\\r\\na=rtpmap:111 opus/48000/2\\r\\n\"}");
        assertTrue(Page.coverShown(player.getHostView()));
    }

    @Test
    public void remoteDataConnectsAndStatsFollow() {
        player.play(STREAM);
        // The candidate arrives before the answer, and the connection still reaches CONNECTED with
        // a single state event.
        player.setData(CANDIDATE);
        player.setData(ANSWER);

        JSONObject connected = page.events(LiveUntils.BIND_STATE_CHANGE).get(0);
        assertEquals(UniappNoticeCode.ICECONNECTION_CONNECTED.noticeCode, connected.getIntValue("code"));
        assertEquals("st1", connected.getJSONObject("info").getString("streamId"));
        assertEquals(false, connected.getJSONObject("info").getBoolean("isPusher"));
        assertEquals(1, page.stateCodes().size());

        // Two seconds lets the first round of stats and network quality run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(UniappNoticeCode.NETWORK_EXCELLENT.noticeCode,
                page.events(LiveUntils.BIND_NET_STATUS).get(0).getIntValue("code"));
        JSONObject stats = page.events(LiveUntils.CALLBACK_STATS).get(0).getJSONObject("data");
        assertEquals(false, stats.getBoolean("isPub"));
        assertEquals("st1", stats.getString("streamId"));
        assertEquals("opus", stats.getString("aCodec"));
        assertEquals("VP8", stats.getString("vCodec"));
        // 640x360 and 800 come from the answer's framesize and fmtp lines.
        assertEquals(640, stats.getIntValue("vW"));
        assertEquals(360, stats.getIntValue("vH"));
        assertEquals(800, stats.getIntValue("vKBps"));
    }

    @Test
    public void statsReportTheVideoLossRateAsVPLR() {
        RtcConnection.RtcStatistics stats = new RtcConnection.RtcStatistics();
        stats.remoteAudioPacketsLostrate = 0.1;
        stats.remoteVideoPacketsLostrate = 0.3;
        // setStats is called directly with a bare connection, so no play is needed; vPLR must
        // carry the remote video loss rate, 0.3, not the audio rate.
        player.setStats(new RtcConnectionExt("r1", false), stats);
        JSONObject data = page.events(LiveUntils.CALLBACK_STATS).get(0).getJSONObject("data");
        assertEquals(0.3, data.getDoubleValue("vPLR"), 0);
    }

    @Test
    public void openSpeakerSwitchesTheSpeakerphone() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The speaker follows the prop only while playing. After stop the prop is kept without
        // touching the speakerphone, and the next play applies it.
        player.openSpeaker(false);
        player.play(STREAM);
        assertFalse(audioManager.isSpeakerphoneOn());
        player.openSpeaker(true);
        assertTrue(audioManager.isSpeakerphoneOn());
        player.openSpeaker(false);
        assertFalse(audioManager.isSpeakerphoneOn());

        player.stop();
        player.openSpeaker(true);
        assertFalse(audioManager.isSpeakerphoneOn());
        player.play(STREAM);
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void stopDestroyAndReopenAfterFailure() {
        int closed = UniappNoticeCode.ICECONNECTION_CLOSED.noticeCode;
        player.play(STREAM);
        player.stop();
        // stop fires one CLOSED state tagged with the stream id and clears the rtcId.
        assertEquals(List.of(closed), page.stateCodes());
        assertEquals("st1", page.events(LiveUntils.BIND_STATE_CHANGE).get(0).getJSONObject("info").getString("streamId"));
        assertNull(player.getSubRtcId());

        player.play(STREAM);
        String failedRtcId = player.getSubRtcId();
        // An answer with no media sections makes the connection fail, which fires FAILED.
        player.setData("{\"sdp\":\"v=0\\r\\n\"}");
        // reopen true allows a play over the failed subscription. The failed one is closed and
        // replaced under a new rtcId, which gives the third offer.
        player.play(STREAM.replace("\"reopen\":false", "\"reopen\":true"));
        assertNotEquals(failedRtcId, player.getSubRtcId());
        assertEquals(3, page.ops(102).size());
        player.onActivityDestroy();

        // The codes come in order: CLOSED from the first stop, FAILED, CLOSED from the reopen,
        // then CLOSED from destroy.
        assertEquals(List.of(closed, UniappNoticeCode.ICECONNECTION_FAILED.noticeCode, closed, closed), page.stateCodes());
    }

    @Test
    public void logLinesReachThePageOnlyWhenAskedFor() {
        player.setObjectFit("fill");
        // Logs reach the page only after setRtcLogToConsole(true), so the first objectFit line is
        // dropped.
        player.setRtcLogToConsole(true);
        player.setObjectFit("fit");

        assertEquals(List.of("objectFit:fit"), page.logs());
    }
}
