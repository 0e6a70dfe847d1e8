package com.melsavio.grow.data;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.melsavio.grow.util.stat.StatisticalUtil;

/**
 * Told by the share chooser (ShareUtil) which app the user picked; reports its package.
 */
public class ShareReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (chosen != null) {
            StatisticalUtil.onEvent("share", chosen.getPackageName());
        }
    }
}
