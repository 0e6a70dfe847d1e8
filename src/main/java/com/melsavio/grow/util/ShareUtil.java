/*
 * Shares a line of text through the system chooser. share first asks the package manager for every
 * activity that takes plain-text ACTION_SEND. It keeps all of them, or only the two activities
 * named in the loop when the locale's country is CN, and builds one explicit intent per kept
 * activity. The first becomes the chooser's main intent and the rest are added as initial intents.
 * From API 22 the chooser also reports the picked component to ShareReceiver; if nothing is kept,
 * a long toast is shown instead.
 */
package com.melsavio.grow.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Parcelable;
import android.widget.Toast;

import com.melsavio.grow.R;
import com.melsavio.grow.data.ShareReceiver;
import com.melsavio.utils.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareUtil {

    public static void share(Context context) {
        share(context, context.getString(R.string.share_content));
    }

    public static void share(Context context, String content) {
        List<Intent> targetIntents = new ArrayList<>();
        boolean isChinese = PkgUtil.getCurrentLocale(context).getCountry().equals("CN");
        Intent mIntent = new Intent();
        mIntent.setAction(Intent.ACTION_SEND);
        mIntent.setType("text/plain");
        // mIntent serves only as a query probe here; it is replaced by the chooser intent below.
        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(mIntent, 0);
        if (resInfos != null && resInfos.size() > 0) {
            for (ResolveInfo ri : resInfos) {
                // In China only WeChat and QQ are offered as share targets
                if ("com.tencent.mm.ui.tools.ShareImgUI".equals(ri.activityInfo.name)
                    || "com.tencent.mobileqq.activity.JumpActivity".equals(ri.activityInfo.name)
                    || !isChinese) {
                    Intent target = new Intent(Intent.ACTION_SEND);
                    target.setType("text/plain");
                    target.putExtra(Intent.EXTRA_TEXT, content);
                    target.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                    targetIntents.add(target);
                }
            }
        }

        if (targetIntents.isEmpty()) {
            ToastUtils.showToast(context, context.getString(R.string.share_app_empty), Toast.LENGTH_LONG);
        } else {
            Intent shareIntent = new Intent(context, ShareReceiver.class);
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls
            // rather than making a new one each time.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                10, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                // remove(0) takes the first target out of the list so it is not passed again among
                // the initial intents.
                mIntent = Intent.createChooser(targetIntents.remove(0), context.getString(R.string.menu_share), pendingIntent.getIntentSender());
            } else {
                mIntent = Intent.createChooser(targetIntents.remove(0), context.getString(R.string.menu_share));
            }
            mIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[] {}));
            context.startActivity(mIntent);
        }
    }
}
