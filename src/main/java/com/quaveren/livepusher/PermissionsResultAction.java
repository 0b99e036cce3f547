/*
 * A pair of callbacks supplied by whoever calls PermissionsManager, invoked once per answer.
 */
package com.quaveren.livepusher;

/**
 * What to do once the permissions that PermissionsManager asked for are answered.
 */
public interface PermissionsResultAction {

    void onGranted();

    void onDenied(String permission);
}
