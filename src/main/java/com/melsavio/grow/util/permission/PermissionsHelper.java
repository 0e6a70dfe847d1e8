/*
 * Binds one RxPermissions instance to an activity through init. requestPermissions then asks for
 * the whole set at once and hands a single combined answer to the listener.
 */
package com.melsavio.grow.util.permission;

import android.support.v4.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

/**
 * Runtime-permission requests through RxPermissions, answered on an IPermissionListener.
 */
public class PermissionsHelper {
    private final RxPermissions mRxPermissions;

    private PermissionsHelper(FragmentActivity activity) {
        mRxPermissions = new RxPermissions(activity);
    }

    public static PermissionsHelper init(FragmentActivity activity) {
        return new PermissionsHelper(activity);
    }

    /**
     * onAccepted(true) only when every permission is granted.
     */
    public void requestPermissions(String[] permissions, IPermissionListenerWrap.IPermissionListener listener) {
        // An error in the request stream reaches onException rather than being thrown to the
        // caller.
        mRxPermissions.request(permissions).subscribe(listener::onAccepted, listener::onException);
    }
}
