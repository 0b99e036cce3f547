/*
 * Finds the permissions that the manifest requests but the running process does not hold, and asks
 * the Activity for them under one request code. The caller's action waits in a shared list until
 * the answer comes back through notifyPermissionsChange. Both public methods are synchronized on
 * the single instance, so a request and an answer never change that list at the same time. Every
 * waiting action receives the same answer, and the list is emptied after each answer.
 */
package com.quaveren.livepusher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions that the app's manifest requests and are not held yet, and tells the
 * waiting actions how the user answered.
 */
public class PermissionsManager {

    /**
     * Sent with every request; the tests send the answer back with this same value 1.
     */
    private static final int REQUEST_CODE = 1;

    private static final PermissionsManager instance = new PermissionsManager();

    private final List<PermissionsResultAction> pendingActions = new ArrayList<>();

    public static PermissionsManager getInstance() {
        return instance;
    }

    /**
     * Calls onGranted at once when every permission is held, as the install grants them all before
     * API 23, else asks the Activity for the missing ones and keeps the action until
     * notifyPermissionsChange.
     */
    @TargetApi(23)
    public synchronized void requestAllManifestPermissionsIfNecessary(Activity activity, PermissionsResultAction action) {
        List<String> missing = new ArrayList<>();
        for (String permission : getManifestPermissions(activity)) {
            // Checks against this process's own pid and uid, so the result is what the app holds
            // now, not merely what it requested.
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // An empty list means nothing is missing, and that includes a manifest that requests no
        // permissions at all.
        if (missing.isEmpty()) {
            action.onGranted();
            return;
        }
        // Stored before the request is made so the answer finds it. When several requests come
        // before one answer, all of their actions get that answer.
        pendingActions.add(action);
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * The answer to the request: onDenied for each refused permission, or onGranted when all were
     * given.
     */
    public synchronized void notifyPermissionsChange(String[] permissions, int[] grantResults) {
        // Any refused permission fires onDenied for that name and stops onGranted. With results
        // {DENIED, GRANTED, GRANTED, GRANTED}, each action gets a single onDenied for the first
        // name and no onGranted.
        for (PermissionsResultAction action : pendingActions) {
            boolean granted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    action.onDenied(permissions[i]);
                }
            }
            if (granted) {
                action.onGranted();
            }
        }
        // Cleared after the loop, so each action is answered once, and a later answer with no new
        // request reaches nobody.
        pendingActions.clear();
    }

    private static String[] getManifestPermissions(Activity activity) {
        try {
            String[] permissions = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // requestedPermissions is null when the manifest asks for none; the empty array then
            // leads the request straight to onGranted.
            return permissions != null ? permissions : new String[0];
        } catch (PackageManager.NameNotFoundException e) {
            return new String[0];
        }
    }
}
