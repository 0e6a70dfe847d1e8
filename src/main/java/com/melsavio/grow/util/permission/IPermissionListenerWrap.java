/*
 * Two callback shapes for permission requests: one receives an overall success flag, the other
 * each Permission; both receive errors.
 */
package com.melsavio.grow.util.permission;

public interface IPermissionListenerWrap {

    interface IPermissionListener {

        void onAccepted(boolean success);

        void onException(Throwable throwable);

    }

    interface IEachPermissionListener {

        void onAccepted(Permission permission);

        void onException(Throwable throwable);
    }

}
