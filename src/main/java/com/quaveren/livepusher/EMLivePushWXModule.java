/*
 * Hosts a Weex surface-view component that publishes the device's local camera and microphone
 * stream through EMediaManager and relays the signaling exchange to JavaScript. Props set from the
 * page accumulate in normalParam, and start() reads them together with the session JSON to build a
 * publish configuration, passing localRtcId and this component to publish(). The public callback
 * methods wrap SDP, ICE candidates, state, network status, stats and log lines into JSON events.
 * Each event goes as a Message to a handler bound to the main looper, which fires it to the page.
 * The page sends the remote SDP and candidates back through setData, and stop() unpublishes and,
 * unless a reopen is in progress, resets the stream parameters.
 */
package com.quaveren.livepusher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.apkfuns.logutils.LogUtils;
import com.quaveren.mediamanager.EMediaManager;
import com.quaveren.mediamanager.EMediaPublishConfiguration;
import com.quaveren.mediamanager.EMediaSession;
import com.quaveren.mediamanager.RtcConnectionExt;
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

public class EMLivePushWXModule extends WXComponent<EMUniAppSurfaceView>  {

    private static final String TAG = "EMLivePushWXModule";

    private Context mainContext;

    private Handler handler;

    /**
     * Never read or written by any method in this class; stop() checks mediaSession, not this
     * field, despite its log text.
     */
    private String localStreamId = null;
    private String localRtcId;


    /**
     * Holds every publish option the props collect. start() reads it once when it builds the
     * configuration, and the callback builders read it again to report voff, aoff, stream type and
     * resolution.
     */
    private EMUniStreamParam normalParam;

    /**
     * Non-null only between a successful start() and the next stop(). Several methods test it to
     * tell whether a stream is live, and the callback builders read its name and session id
     * without a null check.
     */
    private EMediaSession mediaSession;

    /**
     * Stays null until a start() whose first vcodes entry is H264 or VP8. Later calls without a
     * valid entry keep the last accepted value.
     */
    private String codec;
    private boolean isLogToConsole = false;
    /**
     * Set only by start() just before it calls stop(), so that stop() keeps normalParam instead of
     * re-initialising it. stop() clears it again right away.
     */
    private boolean reOpen = false;
    /**
     * Latest ICE connection state reported through setStateChange(). start() reads it to decide
     * whether a reopen request must first tear down the old session.
     */
    private int iceConnectionCode = LiveUntils.UniappNoticeCode.ICECONNECTION_NEW.noticeCode;

    public EMLivePushWXModule(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected EMUniAppSurfaceView initComponentHostView(@NonNull Context context) {
        // The local-rtc id, handler and fresh stream parameters are all set up here, before the
        // view is returned. Later props, JS methods and callbacks depend on them. The handler must
        // exist before the first setLogToConsole() can post an event.
        EMUniAppSurfaceView uniAppSurfaceView = new EMUniAppSurfaceView(context);
        LiveUntils.initGlobal(true,getContext());

        mainContext = context;
        normalParam = new EMUniStreamParam();
        localRtcId = LiveUntils.generateRtcId();
        createHandle();
        LiveUntils.mic_disabled_time = 0;
        requestPermissions();
        setLogToConsole("create EMLivePushWXModule success");
        return  uniAppSurfaceView;
    }

    @WXComponentProp(name = "objectFit")
    public void setObjectFit(String objectFitStr) {
        // Values other than "fill" and "fit" leave the scale mode unchanged but are still logged.
        if (objectFitStr.equals("fill")) {
            getHostView().setScaleMode(VideoView.EMCallViewScaleMode.EMCallViewScaleModeAspectFill);

        } else if (objectFitStr.equals("fit")) {
            getHostView().setScaleMode(VideoView.EMCallViewScaleMode.EMCallViewScaleModeAspectFit);
        }
        setLogToConsole("setObjectFit:"+objectFitStr);

    }

    @WXComponentProp(name = "muted")
    public void setMuted(Boolean isMuted) {
        // The flag is always stored, so a value set before start() is used by the next publish.
        // The media manager is told directly, and the page notified, only while a session exists.
        normalParam.setAudioOff(isMuted);
        if(mediaSession != null) {
            EMediaManager.getInstance().setMuteEnabled(isMuted);
            setOptionCallBack();
        }
        setLogToConsole("setMuted:"+isMuted);
    }

    @WXComponentProp(name = "enableCamera")
    public void setEnableCamera(Boolean enableCamera) {
        // The stored flag is the inverse of the prop: enableCamera=false becomes videoOff=true.
        // This is the value later reported as voff.
        normalParam.setVideoOff(!enableCamera);
        if(mediaSession != null) {
            EMediaManager.getInstance().setVideoEnabled(enableCamera);
            setOptionCallBack();
        }
        setLogToConsole("setEnableCamera:"+enableCamera);
    }

    @WXComponentProp(name = "devicePosition")
    public void setDevicePosition(String devicePositionStr) {
        // Only "front" and "back" change the stored choice. Any other string leaves it as it was.
        if (devicePositionStr.equals("front")){
            normalParam.setUseBackCamera(false);
        }else if(devicePositionStr.equals("back")){
            normalParam.setUseBackCamera(true);
        }
        // While publishing, switchCamera() is called whatever string arrived, even if it names the
        // camera already in use.
        if(mediaSession != null) {
            EMediaManager.getInstance().switchCamera();
        }
        setLogToConsole("setDevicePosition:"+devicePositionStr);

    }

    @WXComponentProp(name = "videoWidth")
    public void setVideoWidth(int videoWidth) {
        // A width or height left at 0 is replaced with 960x640 when start() runs.
        normalParam.setVideoWidth(videoWidth);
        setLogToConsole("setVideoWidth:"+videoWidth);

    }

    @WXComponentProp(name = "videoHeight")
    public void setVideoHeight(int videoHeight) {
        normalParam.setVideoHeight(videoHeight);
        setLogToConsole("setVideoHeight:"+videoHeight);

    }

    @WXComponentProp(name = "minBitrate")
    public void setMinBitrate(int minBitrate) {
        normalParam.setMinVideoKbps(minBitrate);
        setLogToConsole("setMinBitrate:"+minBitrate);

    }

    @WXComponentProp(name = "maxBitrate")
    public void setMaxBitrate(int maxBitrate) {
        normalParam.setMaxVideoKbps(maxBitrate);
        setLogToConsole("setMaxBitrate:"+maxBitrate);

    }


    @WXComponentProp(name = "mirror")
    public void setMirror(boolean mirror) {
        // Unlike most props, this goes straight to the media manager and is not stored in
        // normalParam. It takes effect whether or not a session exists.
        if(mirror) {
            EMediaManager.getInstance().setLocalVideoViewMirror(RtcConnection.MIRROR.ON);
        } else {
            EMediaManager.getInstance().setLocalVideoViewMirror(RtcConnection.MIRROR.OFF);
        }
        setLogToConsole("setMirror:"+mirror);

    }

    @WXComponentProp(name = "isClarityFirst")
    public void setIsClarityFirst(boolean isClarityFirst) {
        normalParam.setClarityFirst(isClarityFirst);
        setLogToConsole("setIsClarityFirst:"+isClarityFirst);

    }

    @WXComponentProp(name = "rtcLogToConsole")
    public void setRtcLogToConsole(Boolean rtcLogToConsole) {
        // Affects only whether setLogToConsole() also posts log events to the page. Local logging
        // happens regardless.
        isLogToConsole = rtcLogToConsole;

    }



    @JSMethod
    public void start(String json) {

        JSONObject jsonObject = null;

        if (json != null){
            try {
                // A parse failure is caught below and leaves jsonObject null. The required-field
                // check then rejects the call.
                jsonObject = JSONObject.parseObject(json);

                // a failed or closed ICE connection is torn down before publishing again
                if(jsonObject.getBoolean("reopen") && (iceConnectionCode == LiveUntils.UniappNoticeCode.ICECONNECTION_FAILED.noticeCode||
                        iceConnectionCode == LiveUntils.UniappNoticeCode.ICECONNECTION_CLOSED.noticeCode)) {
                    // The tear-down happens before the published-session check below. With that
                    // order, a reopen after ICE failed or closed can publish a new session instead
                    // of returning early.
                    reOpen = true;
                    stop();

                    setLogToConsole("stop Publish local iceConntionCode:"+iceConnectionCode);
                }


            } catch (Exception e) {
                e.printStackTrace();

            }

            Log.d(TAG, "Publish local stream data:" +json);
            setLogToConsole("Publish local stream data:" +json);

            // A second start() while a session is live is ignored, unless the reopen path above
            // has already cleared mediaSession.
            if(mediaSession != null) {
                Log.d(TAG,"local stream has being published");
                setLogToConsole("local stream has being published");

                return ;
            }

            mediaSession = new EMediaSession();

            if(jsonObject != null) {

                mediaSession.rtcCfg=jsonObject.getString("rtcCfg");

                mediaSession.myName = jsonObject.getString("uId");
                mediaSession.sessionId = jsonObject.getString("sessId");
                JSONArray jsonArray = jsonObject.getJSONArray("vcodes");
                if(jsonArray != null && jsonArray.size()>0 ) {

                    // Only the first listed codec is considered. For example, ["VP9","H264"]
                    // leaves codec unchanged because "VP9" is rejected.
                    String codecStr = jsonArray.getString(0);
                    if(codecStr.equals("H264") || codecStr.equals("VP8")) {
                        codec = codecStr;
                    }
                }
            }
            // rtcCfg, uId and sessId are all required. A null JSON object leaves all three null,
            // so it also ends here, with the session discarded and the parameters reset.
            if(mediaSession.rtcCfg == null || mediaSession.myName == null || mediaSession.sessionId == null ) {
                mediaSession = null;
                normalParam.init();
                setLogToConsole("Publish  stream parameter:" +json+"is error");

                return;
            }

            // If either dimension is unset, both are overwritten. Setting only videoWidth=1280
            // still publishes at 960x640.
            if(normalParam.getVideoWidth() == 0 || normalParam.getVideoHeight() == 0){
                normalParam.setVideoWidth(960);
                normalParam.setVideoHeight(640);
            }

            normalParam.setStreamType(EMUniStreamParam.StreamType.NORMAL);

            EMediaPublishConfiguration conn = LiveUntils.configWrap(normalParam);

            if(conn == null) {
                Log.i(TAG, "Publish local stream, configuration is null");
                setLogToConsole("Publish local stream, configuration is null");

                // Resets to the same idle state as the parameter-error path, so a later start()
                // begins from scratch.
                mediaSession = null;
                normalParam.init();
                return ;
            }
            // This component is passed as the callback target, so the public set* callback methods
            // below may be invoked with results for localRtcId.
            EMediaManager.getInstance().publish(mediaSession,conn,codec,localRtcId,this);


            Log.d(TAG, "Publish local stream end");
            setLogToConsole("Publish local stream end");

        } else {
            Log.d(TAG, "local stream pub parameter is null");
            setLogToConsole("local stream pub parameter is null");

        }
    }

    @JSMethod
    public void stop() {

        setLogToConsole("unPublish local stream start");

        Log.d(TAG, "unPublish local stream start");

        // Also reached from onActivityDestroy() and from start()'s reopen path, so calling it with
        // no session must be harmless. It only logs.
        if (mediaSession == null) {
            Log.d(TAG, "unPublish failed localStreamId is null");
            setLogToConsole("unPublish failed localStreamId is null");

            return;
        }
        EMediaManager.getInstance().unpublish(mediaSession, localRtcId);
        setLogToConsole("unPublish local stream end");

        Log.d(TAG, "unPublish local stream end");

        mediaSession = null;
        // A normal stop wipes all prop values. A reopen keeps them so the republish uses the same
        // resolution, bitrate and on/off flags.
        if(!reOpen) {
            normalParam.init();
        }
        reOpen = false;
    }

    @JSMethod
    public void setData(String data){
        Log.i(TAG,"publish setData:" + data);
        setLogToConsole("publish setData:" + data);

        if(data != null) {
            // A null data string is skipped. Otherwise data must be valid JSON, since parse
            // exceptions are not caught here.
            JSONObject jsonObject = JSONObject.parseObject(data);
            if(jsonObject.containsKey("sdp")) {
                String sdp = jsonObject.getString("sdp");

                EMediaManager.getInstance().setRemoteDescription(localRtcId, sdp);
            }
            if(jsonObject.containsKey("cands")) {
                JSONArray jsonArray = jsonObject.getJSONArray("cands");
                if (jsonArray != null && jsonArray.size() > 0) {
                    // Candidates are forwarded one at a time in array order, each entry converted
                    // with toString().
                    for (int i = 0; i < jsonArray.size(); i++) {
                        String cands =jsonArray.get(i).toString();

                        EMediaManager.getInstance().setRemoteIceCandidate(localRtcId, cands);
                    }
                }
            }
        }
    }

    /**
     * Builds an op 102 event carrying the local SDP plus the stream description taken from
     * normalParam. It reads mediaSession, so it must run only while a session exists.
     */
    public  void  setCallbackSdp(String sdp) {
        JSONObject event =new JSONObject();
        JSONObject detail =new JSONObject();
        detail.put("type",LiveUntils.FEATURE);
        JSONObject data =new JSONObject();
        data.put("op",102);
        data.put("rtcId",localRtcId);
        data.put("sdp",sdp);

        JSONObject publish =new JSONObject();
        publish.put("name",mediaSession.myName);
        publish.put("voff", normalParam.isVideoOff() ? 1 : 0);
        publish.put("aoff", normalParam.isAudioOff() ? 1 : 0);
        publish.put("type",normalParam.getStreamType().val);
        JSONObject resolution = new JSONObject();
        resolution.put("w",normalParam.getVideoWidth());
        resolution.put("h",normalParam.getVideoHeight());
        publish.put("resolution",resolution);

        data.put("pubS",publish);
        data.put("cctx",1);
        data.put("sessId",mediaSession.sessionId);
        data.put("tsxTime",LiveUntils.getStringDate());
        data.put("tsxId",LiveUntils.generateTsxId());
        detail.put("data",data);
        event.put("detail",detail);

        Message toMain = Message.obtain();
        toMain.what = LiveUntils.LiveCallBackType.DATA.Code;
        toMain.obj = event;
        handler.sendMessage(toMain);
    }

    public void setCallbackCand(String cands) {

        Log.e(TAG,"setCallbackCand11:"+cands);
        JSONObject event =new JSONObject();
        JSONObject detail =new JSONObject();
        detail.put("type",LiveUntils.FEATURE);
        JSONObject data = new JSONObject();
        data.put("op",105);
        data.put("rtcId",localRtcId);
        JSONArray jsonArray = new JSONArray();
        // All backslashes are stripped before the candidate is wrapped as the single element of
        // the cands array.
        cands=cands.replace("\\","");
        Log.e(TAG,"setCallbackCand11:"+cands);
        jsonArray.add(cands);
        data.put("cands",jsonArray);
        data.put("sessId",mediaSession.sessionId);
        data.put("tsxTime",LiveUntils.getStringDate());
        data.put("tsxId",LiveUntils.generateTsxId());
        detail.put("data",data);
        event.put("detail",detail);

        Message toMain = Message.obtain();
        toMain.what = LiveUntils.LiveCallBackType.DATA.Code;
        toMain.obj = event;
        handler.sendMessage(toMain);
    }


    /**
     * Reports the current voff/aoff flags as op 400. It is called only from the prop setters when
     * mediaSession is non-null, since sessionId is read here.
     */
    public void setOptionCallBack() {
        JSONObject event =new JSONObject();
        JSONObject detail =new JSONObject();
        detail.put("type",LiveUntils.FEATURE);
        JSONObject data = new JSONObject();
        data.put("op",400);
        data.put("rtcId",localRtcId);
        data.put("voff",normalParam.isVideoOff() ? 1 : 0);
        data.put("aoff",normalParam.isAudioOff() ? 1 : 0);
        data.put("sessId",mediaSession.sessionId);
        data.put("tsxTime",LiveUntils.getStringDate());
        data.put("tsxId",LiveUntils.generateTsxId());
        detail.put("data",data);
        event.put("detail",detail);


        Message toMain = Message.obtain();
        toMain.what = LiveUntils.LiveCallBackType.DATA.Code;
        toMain.obj = event;
        handler.sendMessage(toMain);
    }


    public void setStateChange(int code,String info) {

        // Only codes from ICECONNECTION_NEW to ICECONNECTION_DISCONNECTED, inclusive, update
        // iceConnectionCode. Every code, in range or not, is still forwarded to the page.
        if( code >=LiveUntils.UniappNoticeCode.ICECONNECTION_NEW.noticeCode &&
                code <=LiveUntils.UniappNoticeCode.ICECONNECTION_DISCONNECTED.noticeCode) {
            iceConnectionCode = code;
        }

        JSONObject event =new JSONObject();
        JSONObject data =new JSONObject();
        data.put("code",code);
        data.put("info",info);
        event.put("detail",data);

        Message toMain = Message.obtain();
        toMain.what = LiveUntils.LiveCallBackType.STATECHANGE.Code;
        toMain.obj = event;
        handler.sendMessage(toMain);
    }

    public void setNetStatus(int code,String description) {
        JSONObject event =new JSONObject();
        JSONObject data =new JSONObject();
        data.put("code",code);
        JSONObject info =new JSONObject();
        // The pusher identifies itself by localRtcId here, while setStats() reports the media
        // manager's stream id separately.
        info.put("streamId",localRtcId);
        info.put("description",description);
        info.put("isPusher",true);
        data.put("info",info);
        event.put("detail",data);

        Message toMain = Message.obtain();
        toMain.what = LiveUntils.LiveCallBackType.STATECHANGE.Code;
        toMain.obj = event;
        handler.sendMessage(toMain);
    }


    public void setStats(RtcConnection rtcConnection, RtcConnection.RtcStatistics rtcStatistics) {
        JSONObject event =new JSONObject();
        JSONObject detail =new JSONObject();
        JSONObject data =new JSONObject();
        data.put("audioInputLevel",rtcStatistics.audioInputLevel);
        data.put("vP",rtcStatistics.localVideoPacket);
        data.put("vPL",rtcStatistics.localVideoPacketsLost);
        data.put("vPLR",rtcStatistics.localVideoPacketsLostrate);
        data.put("aKBps",rtcStatistics.localAudioBps);
        data.put("aP",rtcStatistics.localAudioPacket);
        data.put("aPL",rtcStatistics.localAudioPacketsLost);
        data.put("aPLR",rtcStatistics.localAudioPacketsLostrate);
        data.put("vKBps",rtcStatistics.localVideoActualBps);
        data.put("vFps",rtcStatistics.localEncodedFps);
        data.put("vW",rtcStatistics.localEncodedWidth);
        data.put("vH",rtcStatistics.localEncodedHeight);
        data.put("appCPUUsage",rtcStatistics.appCPUUsage);
        data.put("systemCPUUsage",rtcStatistics.systemCPUUsage);
        data.put("streamId", EMediaManager.getInstance().getStreamId(rtcConnection));
        data.put("audioInputLevel",rtcStatistics.audioInputLevel);
        // Assumes the connection is an RtcConnectionExt, since the cast would otherwise throw.
        data.put("streamType",((RtcConnectionExt)rtcConnection).pubType);
        data.put("rtcId",rtcConnection.name);
        data.put("isPub",true);
        data.put("aCodec",rtcConnection.getLuseacodectype());
        data.put("vCodec",rtcConnection.getLusevcodectype());

        detail.put("data",data);
        event.put("detail",detail);

        Message toMain = Message.obtain();
        toMain.what = LiveUntils.LiveCallBackType.STATS.Code;
        toMain.obj = event;
        handler.sendMessage(toMain);
    }

    public void setLogToConsole(String msg) {
        // Always written to the local log. The page event is added only when rtcLogToConsole is
        // on, and it requires the handler from createHandle().
        LogUtils.d(" EMLivePushWXModule"+" "+" rtcId:"+localRtcId+" "+msg);
        if(isLogToConsole) {

            JSONObject event =new JSONObject();
            JSONObject detail =new JSONObject();
            detail.put("type",LiveUntils.LOG);
            JSONObject data =new JSONObject();
            data.put("rtcId",localRtcId);
            data.put("logInfo",msg);
            detail.put("data",data);
            event.put("detail",detail);

            Message toMain = Message.obtain();
            toMain.what = LiveUntils.LiveCallBackType.DATA.Code;
            toMain.obj = event;
            handler.sendMessage(toMain);
        }
    }



    private void createHandle() {

        // Binding to the main looper means fireEvent always runs on the UI thread, whichever
        // thread posted the message.
        handler = new Handler(mainContext.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Each message's what value selects which Weex event name its JSON object is fired
                // under. Unknown values are dropped.
                switch (msg.what) {
                    case 0:
                        fireEvent(LiveUntils.BIND_STATE_CHANGE, (JSONObject) msg.obj);
                        break;
                    case 1:
                        fireEvent(LiveUntils.BIND_NET_STATUS, (JSONObject) msg.obj);
                        break;
                    case 2:
                        fireEvent(LiveUntils.CALLBACK_DATA, (JSONObject) msg.obj);
                        Log.e(TAG,"LivePusher setCallback data :"+msg.obj.toString());
                        break;
                    case 3:
                        fireEvent(LiveUntils.CALLBACK_STATS, (JSONObject) msg.obj);
                        break;
                    default:
                        break;
                }
            }


        };
    }

    public String getLocalRtcId() {
        return  localRtcId;
    }

    public  EMUniStreamParam getNormalParam() {
        return normalParam;
    }

    public boolean isLogToConsole() {
        return isLogToConsole;
    }


    @TargetApi(23)
    private void requestPermissions() {
        // Casts the host context to Activity, so the component must be created with an Activity
        // context. The grant and deny callbacks take no action.
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary((Activity)mainContext, new PermissionsResultAction() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied(String permission) {

            }
        });
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,@NonNull int[] grantResults) {
        // Must be forwarded from the host's permission callback for the permissions manager to
        // learn the user's answers.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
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

        // Unpublishes any live session when the host Activity is destroyed, so the media manager
        // is not left publishing for a view that is gone.
        stop();
    }
}
