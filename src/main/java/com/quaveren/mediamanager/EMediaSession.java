/*
 * A plain holder with public fields, passed to the manager's publish and unpublish.
 */
package com.quaveren.mediamanager;

/**
 * The page's session of one publish or subscribe.
 */
public class EMediaSession {
    public String rtcCfg;
    public String myName;
    public String sessionId;
}
