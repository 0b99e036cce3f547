/*
 * Turns queued report messages into JSON strings and holds the shared log sink that
 * ReportMsgBuffer writes through. ReportBaseToString picks a branch by the message's type and
 * copies the concrete subclass's fields into a HashMap under fixed wire keys. For events it
 * delegates to ReportEventToJson, which branches again on eventType. convertMapToJSONObject then
 * turns that map into a JSONObject. An exception while building the map ends in an empty string,
 * while a value rejected during conversion loses only its own key.
 */
package com.quaveren.qualityReport;

import android.util.Log;

import com.quaveren.mediamanager.XClientBridger;
import com.quaveren.qualityReport.ReportEvents.ReportEventCloseAudio;
import com.quaveren.qualityReport.ReportEvents.ReportEventCloseVideo;
import com.quaveren.qualityReport.ReportEvents.ReportEventExitConfr;
import com.quaveren.qualityReport.ReportEvents.ReportEventFirstAudioRecived;
import com.quaveren.qualityReport.ReportEvents.ReportEventFirstAudioSended;
import com.quaveren.qualityReport.ReportEvents.ReportEventFirstVideoRecived;
import com.quaveren.qualityReport.ReportEvents.ReportEventFirstVideoSended;
import com.quaveren.qualityReport.ReportEvents.ReportEventJoinConfr;
import com.quaveren.qualityReport.ReportEvents.ReportEventMemAdd;
import com.quaveren.qualityReport.ReportEvents.ReportEventMemRemove;
import com.quaveren.qualityReport.ReportEvents.ReportEventOpenAudio;
import com.quaveren.qualityReport.ReportEvents.ReportEventOpenVideo;
import com.quaveren.qualityReport.ReportEvents.ReportEventPCConnectState;
import com.quaveren.qualityReport.ReportEvents.ReportEventPoorQuality;
import com.quaveren.qualityReport.ReportEvents.ReportEventRoleChange;
import com.quaveren.qualityReport.ReportEvents.ReportEventStreamAdd;
import com.quaveren.qualityReport.ReportEvents.ReportEventStreamPub;
import com.quaveren.qualityReport.ReportEvents.ReportEventStreamPubFailed;
import com.quaveren.qualityReport.ReportEvents.ReportEventStreamRePub;
import com.quaveren.qualityReport.ReportEvents.ReportEventStreamRemove;
import com.quaveren.qualityReport.ReportEvents.ReportEventStreamSub;
import com.quaveren.qualityReport.ReportEvents.ReportEventStreamUnPub;
import com.quaveren.qualityReport.ReportEvents.ReportEventStreamUnSub;
import com.quaveren.qualityReport.ReportEvents.ReportEventUserBackCamera;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportUtils {
    public static int counterId = 0;

    public static int currentCounterId = 0;

    /**
     * SDK内部日志等级
     */
    public enum logLevel {
        /**
         * Callers pass ordinal() as the level, so this order fixes the numbers the sink receives:
         * LS_INFO is 0, LS_DEBUG is 1 and LS_ERROR is 2. Reordering the constants changes them.
         */
        LS_INFO,
        LS_DEBUG,
        LS_ERROR
    }

    /**
     * The default sink writes every level with Log.i, using tag and msg as they are, and ignores
     * the level. The field is public static, so callers may replace it. Every
     * ReportMsgBuffer log line goes through whatever is set here.
     */
    public static XClientBridger.ReportLogcallbackfunc report_logcallback = (level,tag,msg)->{
        Log.i(tag,msg);
    };



    /**
     * Each branch casts reportBase to the class its type implies, so a type that does not match
     * the runtime class throws ClassCastException. A null argument throws NullPointerException.
     * Both are caught, printed and returned as an empty string. The output key order is not fixed,
     * because the keys come from a HashMap.
     */
    public static String ReportBaseToString(final ReportBase reportBase) {
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            switch (reportBase.type) {
                case REPORT_OP_DATA: {
                    ReportData data = (ReportData) reportBase;
                    map.put("type", ReportType.REPORT_OP_DATA.getDesc());
                    map.put("counterId", data.counterId);
                    map.put("appCpuUsage", data.appCPUUsage);
                    map.put("systemCpuUsage", data.systemCPUUsage);
                    // Subscriber identity is written only for a received stream. When isPub is
                    // true, the subMemId and subMemName keys are absent from the output.
                    if(!data.isPub){
                        map.put("subMemId", data.subMemId);
                        map.put("subMemName", data.subMemName);
                    }
                    map.put("sId", data.streamId);
                    map.put("streamType", data.streamType);
                    map.put("rtcId", data.rtcId);
                    map.put("isPub", data.isPub);
                    // The timestamp goes out under "time", the same key the event and init
                    // branches use.
                    map.put("time", data.timestamp);
                    map.put("vKBps", data.vKBps);
                    map.put("vFps", data.vFps);
                    map.put("vW", data.vW);
                    map.put("vH", data.vH);
                    map.put("vP", data.vP);
                    map.put("vPL", data.vPL);
                    map.put("vPLR", data.vPLR);
                    map.put("aKBps", data.aKBps);
                    map.put("aP", data.aP);
                    map.put("aPL", data.aPL);
                    map.put("aPLR", data.aPLR);
                    map.put("audioInputLevel", data.audioInputLevel);
                    map.put("vCodec", data.vCodec);
                    map.put("aCodec", data.aCodec);
                    break;
                }
                case REPORT_OP_EVENT: {
                    ReportEvent event = (ReportEvent) reportBase;
                    // The helper fills this same map, so the single conversion below handles all
                    // three kinds alike.
                    ReportEventToJson(event, map);
                    break;
                }
                case REPORT_OP_INIT: {
                    ReportInit init = (ReportInit) reportBase;
                    // Like the data branch and the event helper, this branch writes type and
                    // counterId first, so every converted record has those two keys.
                    map.put("type", ReportType.REPORT_OP_INIT.getDesc());
                    map.put("counterId", init.counterId);
                    map.put("appkey", init.appkey);
                    map.put("confrId", init.confrId);
                    map.put("memId", init.memId);
                    map.put("memName", init.memName);
                    map.put("time", init.timestamp);
                    map.put("networkType", init.networkType);
                    map.put("sessionId", init.sessionId);
                    map.put("sdkOS", init.sdkOS);
                    map.put("sdkVersion", init.sdkVersion);
                    map.put("deviceInfo", init.deviceInfo);
                    map.put("osVersion", init.osVersion);
                    map.put("joinConfrTime", init.joinConfrTime);
                    map.put("result", init.result);
                    break;
                }
                // This is reached only for a type with no case above. The map stays empty and the
                // method returns "{}".
                default:

                    break;
            }
            // A null field value drops out of the output, because org.json's put removes the key
            // instead of storing null. For example, a null vCodec yields no vCodec key at all.
            return convertMapToJSONObject(map).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Writes the four keys every event carries (type, counterId, time and the event description),
     * then adds the fields of the subclass selected by eventType. Each cast relies on eventType
     * matching the runtime class. A mismatch throws ClassCastException, which propagates to
     * ReportBaseToString and yields an empty string. A null eventType fails at getDesc before the
     * switch, with the same result. Event types without a case below produce only the four common
     * keys.
     */
    private static void ReportEventToJson(ReportEvent event, Map<String, Object> map) {
        map.put("type", ReportType.REPORT_OP_EVENT.getDesc());
        map.put("counterId", event.counterId);
        map.put("time", event.timestamp);
        map.put("event", event.eventType.getDesc());
        switch (event.eventType) {
            // Key names repeat across events: sId, rtcId, streamType, voff and aoff are written
            // under the same names wherever they appear.
            case EXIT_CONFR: {
                ReportEventExitConfr exitConfr = (ReportEventExitConfr) event;
                map.put("reason", exitConfr.reason);
                break;
            }
            case JOIN_CONFR: {
                ReportEventJoinConfr joinConfr = (ReportEventJoinConfr) event;
                map.put("ip", joinConfr.ip);
                map.put("hopeVcode", joinConfr.hopeVcode);
                break;
            }
            case STREAM_ADD: {
                ReportEventStreamAdd streamAdd = (ReportEventStreamAdd) event;
                map.put("addMemId", streamAdd.addMemId);
                map.put("addMemName", streamAdd.addMemName);
                map.put("sId", streamAdd.sId);
                map.put("streamType", streamAdd.streamType);
                map.put("voff", streamAdd.voff);
                map.put("aoff", streamAdd.aoff);
                break;
            }
            case STREAM_REMOVE: {
                ReportEventStreamRemove streamRemove = (ReportEventStreamRemove) event;
                map.put("removeMemId", streamRemove.removeMemId);
                map.put("removeMemName", streamRemove.removeMemName);
                map.put("sId", streamRemove.sId);
                map.put("streamType", streamRemove.streamType);
                break;
            }
            case MEM_ADD: {
                ReportEventMemAdd memAdd = (ReportEventMemAdd) event;
                map.put("role", memAdd.role);
                map.put("addMemId", memAdd.addMemId);
                map.put("addMemName", memAdd.addMemName);
                break;
            }
            case NETWORK_POORQUALITY: {
                ReportEventPoorQuality poorQuality = (ReportEventPoorQuality) event;
                map.put("sId", poorQuality.sId);
                map.put("rtcId", poorQuality.rtcId);
                break;
            }
            case MEM_REMOVE: {
                ReportEventMemRemove memRemove = (ReportEventMemRemove) event;
                map.put("role", memRemove.role);
                map.put("removeMemId", memRemove.removeMemId);
                map.put("removeMemName", memRemove.removeMemName);
                break;
            }
            case STREAM_PUB: {
                ReportEventStreamPub streamPub = (ReportEventStreamPub) event;
                map.put("sId", streamPub.sId);
                map.put("streamType", streamPub.streamType);
                map.put("rtcId", streamPub.rtcId);
                map.put("voff", streamPub.voff);
                map.put("aoff", streamPub.aoff);
                map.put("vcode", streamPub.vcode);
                map.put("w", streamPub.w);
                map.put("h", streamPub.h);
                map.put("result", streamPub.result);
                break;
            }
            // This writes the same keys as STREAM_PUB, plus reason.
            case STREAM_REPUB:{
                ReportEventStreamRePub streamRePub = (ReportEventStreamRePub) event;
                map.put("sId", streamRePub.sId);
                map.put("streamType", streamRePub.streamType);
                map.put("rtcId", streamRePub.rtcId);
                map.put("voff", streamRePub.voff);
                map.put("aoff", streamRePub.aoff);
                map.put("vcode", streamRePub.vcode);
                map.put("w", streamRePub.w);
                map.put("h", streamRePub.h);
                map.put("result", streamRePub.result);
                map.put("reason",streamRePub.reason);
                break;
            }
            case STREAM_UNPUB: {
                ReportEventStreamUnPub streamUnPub = (ReportEventStreamUnPub) event;
                map.put("sId", streamUnPub.sId);
                map.put("streamType", streamUnPub.streamType);
                map.put("rtcId", streamUnPub.rtcId);
                map.put("result", streamUnPub.result);
                break;
            }
            // A failed publish writes only rtcId and reason, with no sId or streamType, unlike the
            // other publish events.
            case STREAM_PUBFAIL: {
                ReportEventStreamPubFailed streamPubFailed = (ReportEventStreamPubFailed) event;
                map.put("rtcId", streamPubFailed.rtcId);
                map.put("reason", streamPubFailed.reason);
                break;
            }
            // This is the only event that writes both sId and subSId. It also writes the
            // subscription flags and the subscriber identity, with isPub alongside them.
            case STREAM_PC_CONNECT_STATE: {
                ReportEventPCConnectState connectState = (ReportEventPCConnectState) event;
                map.put("rtcId", connectState.rtcId);
                map.put("connState", connectState.connState);
                map.put("isPub", connectState.isPub);
                map.put("sId", connectState.sId);
                map.put("subSId",connectState.subSId);
                map.put("rtcCfg", connectState.rtcCfg);
                map.put("subVideo", connectState.subVideo);
                map.put("subAudio", connectState.subAudio);
                map.put("voff", connectState.voff);
                map.put("aoff", connectState.aoff);
                map.put("subMemName", connectState.subMemName);
                map.put("subMemId", connectState.subMemId);
                break;
            }
            // Subscription writes the remote member under subMemId and subMemName. STREAM_UNSUB
            // below uses unsubMemId and unsubMemName, so readers must look under different keys
            // for the two events.
            case STREAM_SUB: {
                ReportEventStreamSub streamSub = (ReportEventStreamSub) event;
                map.put("rtcId", streamSub.rtcId);
                map.put("sId", streamSub.sId);
                map.put("result", streamSub.result);
                map.put("streamType", streamSub.streamType);
                map.put("subMemName", streamSub.subMemName);
                map.put("subMemId", streamSub.subMemId);
                break;
            }
            case STREAM_UNSUB: {
                ReportEventStreamUnSub streamUnSub = (ReportEventStreamUnSub) event;
                map.put("rtcId", streamUnSub.rtcId);
                map.put("sId", streamUnSub.sId);
                map.put("result", streamUnSub.result);
                map.put("streamType", streamUnSub.streamType);
                map.put("unsubMemName", streamUnSub.unsubMemName);
                map.put("unsubMemId", streamUnSub.unsubMemId);
                break;
            }
            case ROLE_CHANGE: {
                ReportEventRoleChange changeRole = (ReportEventRoleChange) event;
                map.put("role", changeRole.role);
                map.put("prerole", changeRole.prerole);
                break;
            }
            case OPEN_AUDIO: {
                ReportEventOpenAudio openAudio = (ReportEventOpenAudio) event;
                map.put("sId", openAudio.sId);
                map.put("rtcId", openAudio.rtcId);
                break;
            }
            case OPEN_VIDEO: {
                ReportEventOpenVideo openVideo = (ReportEventOpenVideo) event;
                map.put("sId", openVideo.sId);
                map.put("rtcId", openVideo.rtcId);
                break;
            }
            case CLOSE_AUDIO: {
                ReportEventCloseAudio closeAudio = (ReportEventCloseAudio) event;
                map.put("sId", closeAudio.sId);
                map.put("rtcId", closeAudio.rtcId);
                break;
            }
            case CLOSE_VIDEO: {
                ReportEventCloseVideo closeVideo = (ReportEventCloseVideo) event;
                map.put("sId", closeVideo.sId);
                map.put("rtcId", closeVideo.rtcId);
                break;
            }
            case USE_BACKCAMERA: {
                ReportEventUserBackCamera backCamera = (ReportEventUserBackCamera) event;
                map.put("sId", backCamera.sId);
                map.put("rtcId", backCamera.rtcId);
                map.put("cameraPos", backCamera.cameraPos);
                break;
            }
            // The received-first-frame events carry the remote member's identity. The
            // sent-first-frame events further down carry codec instead.
            case STREAM_RECIEVE_FIRST_AUDIO_FRAME: {
                ReportEventFirstAudioRecived firstAudioRecived = (ReportEventFirstAudioRecived) event;
                map.put("sId", firstAudioRecived.sId);
                map.put("streamType", firstAudioRecived.streamType);
                map.put("rtcId", firstAudioRecived.rtcId);
                map.put("voff", firstAudioRecived.voff);
                map.put("aoff", firstAudioRecived.aoff);
                map.put("subMemName", firstAudioRecived.subMemName);
                map.put("subMemId", firstAudioRecived.subMemId);
                break;
            }
            case STREAM_RECIEVE_FIRST_VIDEO_FRAME: {
                ReportEventFirstVideoRecived firstVideoRecived = (ReportEventFirstVideoRecived) event;
                map.put("sId", firstVideoRecived.sId);
                map.put("streamType", firstVideoRecived.streamType);
                map.put("rtcId", firstVideoRecived.rtcId);
                map.put("voff", firstVideoRecived.voff);
                map.put("aoff", firstVideoRecived.aoff);
                map.put("subMemName", firstVideoRecived.subMemName);
                map.put("subMemId", firstVideoRecived.subMemId);
                break;
            }
            case STREAM_SEND_FIRST_AUDIO_FRAME: {
                ReportEventFirstAudioSended firstAudioSended = (ReportEventFirstAudioSended) event;
                map.put("sId", firstAudioSended.sId);
                map.put("streamType", firstAudioSended.streamType);
                map.put("rtcId", firstAudioSended.rtcId);
                map.put("voff", firstAudioSended.voff);
                map.put("aoff", firstAudioSended.aoff);
                map.put("codec", firstAudioSended.codec);
                break;
            }
            case STREAM_SEND_FIRST_VIDEO_FRAME: {
                ReportEventFirstVideoSended firstVideoSended = (ReportEventFirstVideoSended) event;
                map.put("sId", firstVideoSended.sId);
                map.put("streamType", firstVideoSended.streamType);
                map.put("rtcId", firstVideoSended.rtcId);
                map.put("voff", firstVideoSended.voff);
                map.put("aoff", firstVideoSended.aoff);
                map.put("codec", firstVideoSended.codec);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 将Map<String, Object>转换为JSONObject
     */
    private static JSONObject convertMapToJSONObject(Map<String, Object> map) {
        // Copies each entry into a new JSONObject, converting container values first. Nested Maps
        // are converted recursively, while Lists and Object arrays become JSONArrays. All other
        // values go straight to put.
        JSONObject object = new JSONObject();
        Set<Map.Entry<String, Object>> entrySet = map.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            Object value = entry.getValue();
            // This test matches any Map implementation, and the nested entries are converted by
            // the same rules to any depth.
            if (value instanceof Map) {
                @SuppressWarnings("unchecked") // 此处一定安全
                Map<String, Object> cast = (Map<String, Object>) value;
                // 递归
                value = convertMapToJSONObject(cast);
            } else if (value instanceof List) {
                // Elements are appended as they are. A Map or List inside a List is not converted
                // here; it is handed to JSONArray unchanged.
                JSONArray array = new JSONArray();
                List<?> list = (List<?>) value;
                for (Object object2 : list) {
                    array.put(object2);
                }
                value = array;
            } else if (value instanceof Object[]) {
                JSONArray array = new JSONArray();
                Object[] list = (Object[]) value;
                for (Object object2 : list) {
                    array.put(object2);
                }
                value = array;
            }
            // Each entry has its own try, so one rejected entry does not stop the rest. For
            // example, JSONObject.put throws JSONException for a NaN or infinite double; that key
            // is logged and skipped, and the remaining entries are still written.
            try {
                object.put(entry.getKey(), value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }
}
