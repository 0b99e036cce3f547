/*
 * Static helpers shared by the two components. They cover the event names and message codes,
 * random id and timestamp generators, and copying stream settings into a publish configuration.
 * They also switch the speaker through the system AudioManager, using an application context kept
 * in a static field, so initGlobal must run before openSpeaker or closeSpeaker. isOpenSpeaker and
 * mic_disabled_time are plain public statics shared by every component in the process.
 */
package com.quaveren.util;

import android.content.Context;
import android.media.AudioManager;

import com.quaveren.mediamanager.EMediaPublishConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * What the live pusher and the live player share: the events they fire to the page, their codes,
 * ids, and the speaker.
 */
public class LiveUntils {

    /**
     * Event type names passed to the page's fireEvent; the tests select the events they received
     * by these strings.
     */
    public static final String BIND_STATE_CHANGE = "statechange";
    public static final String BIND_NET_STATUS = "netstatus";
    public static final String CALLBACK_DATA = "callbackdata";
    public static final String CALLBACK_STATS = "callbackstats";

    /**
     * The type of a callbackdata event: signalling for the page, or a log line.
     */
    public static final String FEATURE = "FEATURE";
    public static final String LOG = "LOG";

    /**
     * Set by the player's openSpeaker prop and applied by each play.
     */
    public static boolean isOpenSpeaker = false;

    public static long mic_disabled_time = 0;

    private static Context appContext;

    /**
     * The message types of the components' handlers, whose switches name these codes as literals.
     */
    public enum LiveCallBackType {
        /**
         * Each code comes from its constructor argument, not from the ordinal, so reordering the
         * constants keeps their values.
         */
        STATECHANGE(0),
        NETSATTUS(1),
        DATA(2),
        STATS(3);

        public final int Code;

        LiveCallBackType(int code) {
            Code = code;
        }
    }

    /**
     * The codes of the statechange and netstatus events. The ICE states stand in one range, from
     * ICECONNECTION_NEW to ICECONNECTION_DISCONNECTED, which the components test to track them.
     */
    public enum UniappNoticeCode {
        /**
         * Each name must equal "ICECONNECTION_" plus an engine IceState name, because
         * EMediaManager finds the constant with valueOf; renaming one breaks that lookup at run
         * time.
         */
        ICECONNECTION_NEW(100),
        ICECONNECTION_CHECKING(101),
        ICECONNECTION_CONNECTED(102),
        ICECONNECTION_FAILED(103),
        ICECONNECTION_CLOSED(104),
        ICECONNECTION_DISCONNECTED(105),
        /**
         * These follow the same rule with "NETWORK_" plus the engine's NetworkQuality names.
         */
        NETWORK_EXCELLENT(200),
        NETWORK_POOR(201);

        public final int noticeCode;

        UniappNoticeCode(int noticeCode) {
            this.noticeCode = noticeCode;
        }
    }

    /**
     * Keeps the application context for the speaker calls. A later call replaces it only when
     * replace is true.
     */
    public static void initGlobal(boolean replace, Context context) {
        if (replace || appContext == null) {
            // Stores the application context rather than the one passed in, so an Activity given
            // here is not the object kept.
            appContext = context.getApplicationContext();
        }
    }

    public static String generateRtcId() {
        // Dashes are stripped, so the 36-character UUID becomes 32 hex digits and every id is
        // "RTC" plus 32 characters, 35 in all.
        return "RTC" + UUID.randomUUID().toString().replace("-", "");
    }

    public static String generateTsxId() {
        // Unlike the rtcId, this keeps the dashes and has no prefix.
        return UUID.randomUUID().toString();
    }

    public static String getStringDate() {
        // A new formatter on every call, because SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits in ASCII, and the value includes milliseconds.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    public static EMediaPublishConfiguration configWrap(EMUniStreamParam param) {
        // A null param gives a null configuration, which the caller has to check before
        // publishing.
        if (param == null) {
            return null;
        }
        EMediaPublishConfiguration configuration = new EMediaPublishConfiguration();
        configuration.audioOff = param.isAudioOff();
        configuration.videoOff = param.isVideoOff();
        configuration.useBackCamera = param.isUseBackCamera();
        configuration.videoWidth = param.getVideoWidth();
        configuration.videoHeight = param.getVideoHeight();
        configuration.minVideoKbps = param.getMinVideoKbps();
        configuration.maxVideoKbps = param.getMaxVideoKbps();
        configuration.clarityFirst = param.isClarityFirst();
        // Sends the enum's val; a param straight from init gives 0.
        configuration.streamType = param.getStreamType().val;
        return configuration;
    }

    public static void openSpeaker() {
        getAudioManager().setSpeakerphoneOn(true);
    }

    public static void closeSpeaker() {
        getAudioManager().setSpeakerphoneOn(false);
    }

    private static AudioManager getAudioManager() {
        // appContext stays null until initGlobal has run.
        return (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }
}
