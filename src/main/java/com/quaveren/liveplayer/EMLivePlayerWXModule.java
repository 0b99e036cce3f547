/*
 * Renders a subscribed remote media stream in a Weex component and relays the connection's
 * signalling, state and statistics to JavaScript as events. JS props set the scale mode, audio and
 * video-off flags, stream id, speaker and console logging, and play and stop start or end the
 * subscription. play reads "sessId" and "streamId" from a JSON string, creates an EMediaSession
 * and hands this component to EMediaManager.subscribe. setData feeds the remote SDP and ICE
 * candidates in, keyed by subRtcId, which only setSubRtcId assigns. The public setCallback*,
 * setStateChange, setNetStatus and setStats methods wrap their input in a JSON "detail" object and
 * post it to a main-looper Handler, which turns it into a fired event.
 */
package com.quaveren.liveplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.apkfuns.logutils.LogUtils;
import com.quaveren.mediamanager.EMediaManager;
import com.quaveren.mediamanager.EMediaSession;
import com.quaveren.sdk.RtcConnection;
import com.quaveren.sdk.VideoView;
import com.quaveren.util.EMUniAppSurfaceView;
import com.quaveren.util.EMUniStreamParam;
import com.quaveren.util.LiveUntils;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

public class EMLivePlayerWXModule extends WXComponent<EMUniAppSurfaceView> {
    /**
     * Set by the streamId prop or by play; null means no stream is subscribed, and stop clears it.
     */
    private String subStreamId = null;
    /**
     * Only setSubRtcId assigns this; openSpeaker switches audio immediately only while it is
     * non-null, and it is sent as "rtcId" in signalling and log payloads.
     */
    private String subRtcId   ;
    private EMUniStreamParam normalParam;
    /**
     * A non-null session marks an active subscription: play refuses to subscribe again, and stop
     * does nothing without one.
     */
    private EMediaSession mediaSession;
    private final static String TAG = "EMLivePlayerWXModule";
    private Context mainContext;
    private boolean isLogToConsole =false;
    private Handler handler;
    /**
     * Last ICE state seen by setStateChange; play checks it when asked to reopen.
     */
    private int iceConnectionCode = LiveUntils.UniappNoticeCode.ICECONNECTION_NEW.noticeCode;

    public EMLivePlayerWXModule(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected EMUniAppSurfaceView initComponentHostView(@NonNull Context context) {
        EMUniAppSurfaceView emliveplayer = new EMUniAppSurfaceView(context);
        mainContext=context;
        LiveUntils.initGlobal(true,getContext());
        normalParam=new EMUniStreamParam();
        // createHandle reads mainContext, so the assignment above must come first, and the handler
        // must exist before any message is posted.
        createHandle();
        setLogToConsole("create EMLivePlayerWXModule success");
        return emliveplayer;
    }


    /**
     * 设置视频的显示模式
     *
     * @param objectFit 视频显示模式，
     */
    @WXComponentProp(name = "objectFit")
    public void setObjectFit(String objectFit) {
        // Values other than "fill" and "fit" leave the current scale mode unchanged but are still
        // logged.
        if (objectFit.equals("fill")) {
            getHostView().setScaleMode(VideoView.EMCallViewScaleMode.EMCallViewScaleModeAspectFill);
        } else if (objectFit.equals("fit")) {
            getHostView().setScaleMode(VideoView.EMCallViewScaleMode.EMCallViewScaleModeAspectFit);
        }
        setLogToConsole("objectFit:"+objectFit);
    }

    /**
     * 设置服务器关闭音频
     *
     * @param muted Boolean类型，如果muted为true的话，服务器会把当前所有订阅的音频关闭
     */
    @WXComponentProp(name = "muted")
    public void setMuted(Boolean muted) {
        normalParam.setAudioOff(muted);
        setLogToConsole("setMuted:"+muted);
    }

    /**
     * 打开或关闭服务器摄像头数据
     *
     * @param enableCamera Boolean类型，true 显示摄像头画面，false不显示摄像头画面。
     */
    @WXComponentProp(name = "enableCamera")
    public void setEnableCamera(Boolean enableCamera) {
        // The prop is inverted into the stored flag: enableCamera true stores videoOff false.
        normalParam.setVideoOff(!enableCamera);
        setLogToConsole("setEnableCamera:"+enableCamera);
    }

    /**
     * 设置流id
     *
     * @param streamId 流id
     */
    @WXComponentProp(name = "streamId")
    public void setStreamId(String streamId) {
        subStreamId = streamId;
        setLogToConsole("setStreamId:"+subStreamId);
    }


    /**
     * 打开或关闭屏幕视频输出的调试信息
     *
     * @param enable Boolean类型，true 打开，false关闭
     */
    @WXComponentProp(name = "rtcLogToConsole")
    public void setRtcLogToConsole(Boolean enable) {
        // The message is logged before the flag changes, so it reaches JS only if console logging
        // was already on.
        setLogToConsole("setRtcLogToConsole:"+enable);
        isLogToConsole = enable;
    }

    /**
     * 打开或关闭扬声器
     * @param enable Boolean类型，true 打开，false关闭
     */
    @WXComponentProp(name = "openSpeaker")
    public void openSpeaker(Boolean enable) {
        // The choice is always stored so play can apply it later; it is switched at once only when
        // a connection id is known.
        LiveUntils.isOpenSpeaker=enable;
        if (subRtcId!=null){
            if (enable) {
                LiveUntils.openSpeaker();
            } else {
                LiveUntils.closeSpeaker();
            }
        }
    }

    /**
     * 开始播放
     *
     * @param data Stream data need to play
     */
    @JSMethod
    public void play(String data) {
        Log.d(TAG, "Subscribe stream data:" + data);
        // Stays null if the string cannot be parsed, which makes the session check below reject
        // the call.
        JSONObject streamData= null;
        if (data != null){
            try {
                streamData = JSONObject.parseObject(data);
                if (streamData.getBoolean("reopen")) {
                    // With "reopen", an existing subscription is torn down only when ICE has
                    // failed or closed; in any other state the session stays and the duplicate
                    // check below returns.
                    if (iceConnectionCode == LiveUntils.UniappNoticeCode.ICECONNECTION_FAILED.noticeCode || iceConnectionCode == LiveUntils.UniappNoticeCode.ICECONNECTION_CLOSED.noticeCode) {
                        stop();
                        setLogToConsole("stop Subscribe stream  iceConntionCode:" + iceConnectionCode);
                    }
                }

            } catch (Exception e) {
                // Exceptions here are only printed; streamData keeps whatever was parsed before
                // the failure.
                e.printStackTrace();
            }
            setLogToConsole("Subscribe stream data:" + data);

        }else {
            setLogToConsole("Subscribe stream data:" + data);
            Log.d(TAG,"Subscribe stream  parameter is null");
            return;
        }
        if (mediaSession!=null){
            Log.d(TAG,"stream has being subscribed");
            setLogToConsole("stream has being subscribed");
            return;
        }
        // The stored speaker choice is applied before subscribing, since openSpeaker could not act
        // without a connection id.
        if (LiveUntils.isOpenSpeaker){
            LiveUntils.openSpeaker();
        }else {
            LiveUntils.closeSpeaker();
        }
        mediaSession=new EMediaSession();
        if (streamData != null){
            mediaSession.sessionId=streamData.getString("sessId");
            // This overwrites any id set by the streamId prop, and getString yields null when the
            // key is absent.
            subStreamId=streamData.getString("streamId");
        }
        // Both ids are required. For example {"sessId":"s1"} with no "streamId" leaves subStreamId
        // null, so all state is reset and no subscription is made.
        if (mediaSession.sessionId==null || subStreamId==null){
            subStreamId=null;
            subRtcId=null;
            mediaSession=null;
            normalParam.init();
            setLogToConsole("Subscribe  stream parameter:" + data + "is error");
            return;
        }

        // Passes this component so the manager can reach it for the subscribed stream.
        EMediaManager.getInstance().subscribe(subStreamId,this);
        setLogToConsole("Subscribe stream end");

    }

    /**
     * 停止播放
     *
     */
    @JSMethod
    public void stop() {
        setLogToConsole("unSubscribe  subStreamId stop");
        if (mediaSession==null) {
            Log.d(TAG, "unSubscribe " + "failed subStreamId is null");
            setLogToConsole("unSubscribe failed subStreamId is null");
            return;
        }
        // Unsubscribing needs the stream id, so it runs before the fields are cleared.
        EMediaManager.getInstance().unsubscribe(subStreamId);
        subStreamId = null;
        subRtcId =null;
        mediaSession =null;
        normalParam.init();
        setLogToConsole("unSubscribe subStreamId end");
    }
    /**
     * 设置远端SDP和ICE候选
     *
     * @param data 数据
     */
    @JSMethod
    public void setData(String data) {
        Log.i(TAG, "GET_DATA:" + data);
        setLogToConsole("setData:"+data);
        if (data != null) {
            // "sdp" and "cands" are each optional, and a message may carry either or both.
            JSONObject subData = JSONObject.parseObject(data);

            if (subData.containsKey("sdp")){
                String sdp=subData.getString("sdp");
                EMediaManager.getInstance().setRemoteDescription(subRtcId,sdp);
            }
            if (subData.containsKey("cands")){
                JSONArray cands = subData.getJSONArray("cands");
                if (cands != null) {
                    // Each candidate is forwarded on its own, in array order, to the connection
                    // named by subRtcId.
                    for (int index=0;index<cands.size();index++){
                        String cand = cands.get(index).toString();
                        EMediaManager.getInstance().setRemoteIceCandidate(subRtcId, cand);
                    }
                }
            }
        }
    }

    /**
     * Builds an op 102 message carrying the local SDP, shaped
     * {"detail":{"type":FEATURE,"data":{...}}}. It reads mediaSession.sessionId, so it is only
     * meaningful while a subscription is active; the Handler then fires it to JS on the main
     * thread.
     */
    public void setCallbackSdp(String data) {
        JSONObject json=new JSONObject();
        JSONObject subJson =new JSONObject();
        subJson.put("type", LiveUntils.FEATURE);
        JSONObject sdpJson=new JSONObject();
        sdpJson.put("op", 102);
        sdpJson.put("rtcId", subRtcId);
        sdpJson.put("sdp", data);
        sdpJson.put("subSId", subStreamId);
        sdpJson.put("cctx", 1);
        sdpJson.put("sessId", mediaSession.sessionId);
        sdpJson.put("tsxTime", LiveUntils.getStringDate());
        sdpJson.put("tsxId", LiveUntils.generateTsxId());
        subJson.put("data",sdpJson);
        json.put("detail",subJson);
        Message msg=Message.obtain();
        msg.what= LiveUntils.LiveCallBackType.DATA.Code;
        msg.obj=json;
        handler.sendMessage(msg);
    }
    @JSMethod(uiThread = false)
    public void setCallbackCand(String data) {
        JSONObject json=new JSONObject();
        JSONObject subJson =new JSONObject();
        subJson.put("type",LiveUntils.FEATURE);
        JSONObject candJson=new JSONObject();
        candJson.put("op", 105);
        candJson.put("rtcId", subRtcId);
        JSONArray jsonArray= new JSONArray();
        // Every backslash is removed from the candidate, so an escaped quote \" arrives in JS as a
        // plain ".
        jsonArray.add(data.replace("\\",""));
        candJson.put("cands", jsonArray);
        candJson.put("sessId", mediaSession.sessionId);
        candJson.put("tsxTime",  LiveUntils.getStringDate());
        candJson.put("tsxId", LiveUntils.generateTsxId());
        subJson.put("data",candJson);
        json.put("detail",subJson);
        Message msg=Message.obtain();
        msg.what= LiveUntils.LiveCallBackType.DATA.Code;
        msg.obj=json;
        handler.sendMessage(msg);
    }
    public void setStateChange(int errorCode, String info) {
        // Only codes from ICECONNECTION_NEW through ICECONNECTION_DISCONNECTED update the stored
        // ICE state; every code, in range or not, is still forwarded to JS.
        if (errorCode>=LiveUntils.UniappNoticeCode.ICECONNECTION_NEW.noticeCode&&errorCode<=LiveUntils.UniappNoticeCode.ICECONNECTION_DISCONNECTED.noticeCode){
            iceConnectionCode=errorCode;
        }
        JSONObject json=new JSONObject();
        JSONObject detail=new JSONObject();
        detail.put("code",errorCode);
        JSONObject subDetail=new JSONObject();
        subDetail.put("streamId",subStreamId);
        subDetail.put("description",info);
        // Marks the event as coming from a player rather than a publisher.
        subDetail.put("isPusher",false);
        detail.put("info",subDetail);
        json.put("detail",detail);
        Message msg=Message.obtain();
        msg.what= LiveUntils.LiveCallBackType.STATECHANGE.Code;
        msg.obj=json;
        handler.sendMessage(msg);
    }

    public void setNetStatus(int errorCode, String message) {
        // Wraps the code and message as detail.code and detail.info under the net-status callback
        // type.
        JSONObject json=new JSONObject();
        JSONObject detail=new JSONObject();
        detail.put("code",errorCode);
        detail.put("info",message);
        json.put("detail",detail);
        Message msg=Message.obtain();
        msg.what= LiveUntils.LiveCallBackType.NETSATTUS.Code;
        msg.obj=json;
        handler.sendMessage(msg);
    }

    public void setStats(RtcConnection rtcConnection, RtcConnection.RtcStatistics stats) {
        JSONObject json=new JSONObject();
        JSONObject detail=new JSONObject();
        JSONObject data=new JSONObject();
        // Only the remote side's audio and video figures are reported, under short keys, along
        // with CPU usage and input level.
        data.put("aKBps", stats.remoteAudioBps);
        data.put("aP", stats.remoteAudioPacket);
        data.put("aPL", stats.remoteAudioPacketsLost);
        data.put("aPLR", stats.remoteAudioPacketsLostrate);
        data.put("vKBps", stats.remoteVideoBps);
        data.put("vFps", stats.remoteFps);
        data.put("vW", stats.remoteWidth);
        data.put("vH", stats.remoteHeight);
        data.put("vP", stats.remoteVideoPacket);
        data.put("vPL", stats.remoteVideoPacketsLost);
        data.put("vPLR", stats.remoteVideoPacketsLostrate);
        data.put("audioInputLevel", stats.audioInputLevel);
        // The stream type comes from the params that the props and stop/init maintain, not from
        // the connection.
        data.put("streamType", normalParam.getStreamType().val);
        data.put("appCPUUsage", stats.appCPUUsage);
        data.put("systemCPUUsage",stats.systemCPUUsage);
        // The stream id is looked up from the manager by connection rather than taken from
        // subStreamId.
        data.put("streamId", EMediaManager.getInstance().getStreamId(rtcConnection));
        data.put("rtcId", rtcConnection.name);
        data.put("isPub",false);
        data.put("aCodec", rtcConnection.getRuseacodectype());
        data.put("vCodec", rtcConnection.getRusevcodectype());
        detail.put("data",data);
        json.put("detail",detail);
        Message msg=Message.obtain();
        msg.what= LiveUntils.LiveCallBackType.STATS.Code;
        msg.obj=json;
        handler.sendMessage(msg);
    }

    public void setLogToConsole(String log) {
        // Every message goes to the local log; it is also posted to JS as a LOG-type data event
        // only when rtcLogToConsole is on.
        LogUtils.d(" EMLivePlayerWXModule  streamId:"+subStreamId+" "+log);
        if (isLogToConsole){
            JSONObject json=new JSONObject();
            JSONObject detail=new JSONObject();
            detail.put("type", LiveUntils.LOG);
            JSONObject data=new JSONObject();
            data.put("rtcId", subRtcId);
            data.put("logInfo", log);
            detail.put("data",data);
            json.put("detail",detail);
            Message msg=Message.obtain();
            msg.what= LiveUntils.LiveCallBackType.DATA.Code;
            msg.obj=json;
            handler.sendMessage(msg);
        }
    }

    /**
     * dispatch event for main thread
     */
    private void createHandle(){
         // Bound to the main looper, so fireEvent runs on the main thread whichever thread posted
         // the message, including setCallbackCand's non-UI calls.
         handler=new Handler(mainContext.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Dispatches on msg.what; a value with no case is dropped silently.
                switch (msg.what){
                    case 0:
                        fireEvent(LiveUntils.BIND_STATE_CHANGE,(JSONObject) msg.obj);
                        break;
                    case 1:
                        fireEvent(LiveUntils.BIND_NET_STATUS,(JSONObject) msg.obj);
                        break;
                    case 2:
                        fireEvent(LiveUntils.CALLBACK_DATA,(JSONObject) msg.obj);
                        // Data events are also written to the error log in full.
                        Log.e(TAG,"LivePlayer setCallback data :"+msg.obj.toString());
                        break;
                    case 3:
                        fireEvent(LiveUntils.CALLBACK_STATS,(JSONObject) msg.obj);
                        break;
                }
            }
        };
    }

    public void setSubRtcId(String rtcId) {
        // Must be called before setData, setCallbackSdp or setCallbackCand can address the right
        // connection.
        subRtcId = rtcId;
    }
    public String getSubRtcId() {
        return subRtcId;
    }
    public EMUniStreamParam getNormalParam() {
        return normalParam;
    }
    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Releases the subscription when the activity is destroyed; stop returns early if nothing
        // is subscribed.
        stop();
    }

}
