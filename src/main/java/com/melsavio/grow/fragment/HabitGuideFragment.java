/*
 * Guide screen with two choices, for a child or for the user, plus a notice line with clickable
 * links. Either button stores the choice under "app_user" (false for the child, true for the
 * adult), logs a stat only while "first_creat" is true or unset, and opens HabitSelectActivity.
 * updateLicenseSpannable turns the underlined runs of the notice string into ClickSpans, numbered
 * in order, which open the license or terms page.
 */
package com.melsavio.grow.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsavio.grow.HabitSelectActivity;
import com.melsavio.grow.ManagerInfoActivity;
import com.melsavio.grow.R;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.grow.util.stat.Stat;
import com.melsavio.grow.util.stat.StatisticalUtil;

public class HabitGuideFragment extends Fragment implements View.OnClickListener {


    public static HabitGuideFragment newInstance() {
        return new HabitGuideFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_habit_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.habit_guide_for_kid).setOnClickListener(this);
        view.findViewById(R.id.habit_guide_for_adult).setOnClickListener(this);
        updateLicenseSpannable(view);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), HabitSelectActivity.class);
        // CLICK_CHILD is the default; only the adult button replaces it.
        String action = Stat.CLICK_CHILD;
        switch (v.getId()) {
            case R.id.habit_guide_for_kid:
                SPUtils.getInstance().put("app_user", false);
                break;
            case R.id.habit_guide_for_adult:
                action = Stat.CLICK_MYSELF;
                SPUtils.getInstance().put("app_user", true);
                break;
        }
        // A missing flag counts as true, so the stat is sent until something stores false under
        // this key.
        boolean isFirst = SPUtils.getInstance().getBoolean("first_creat",true);
        if(isFirst) StatisticalUtil.onAction(action);
        startActivity(intent);
    }

    private void updateLicenseSpannable(View root) {
        // Underlined runs in the HTML string mark where the links go. Their positions are read
        // from this spannable, because the copy's spans are cleared below.
        Spannable spannable = (Spannable) Html.fromHtml(getString(R.string.notice_for_user));
        UnderlineSpan[] underlineSpans = spannable.getSpans(0, spannable.length(), UnderlineSpan.class);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(spannable);
        // Removes the underlines and any other HTML styling from the copy, so only the spans added
        // below remain.
        stringBuilder.clearSpans();
        int i = 0;
        int len = underlineSpans.length;
        for (; i < len; i++) {
            UnderlineSpan span = underlineSpans[i];
            // The index is the span's place in the array from getSpans, and it decides what the
            // link opens.
            ClickSpan clickSpan = new ClickSpan(i);
            stringBuilder.setSpan(clickSpan, spannable.getSpanStart(span), spannable.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new ForegroundColorSpan(0xff989898),
                    spannable.getSpanStart(span), spannable.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView license = root.findViewById(R.id.habit_license);
        license.setText(stringBuilder);
        // LinkMovementMethod is what routes taps to the ClickableSpans; without it the links do
        // not respond.
        license.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private class ClickSpan extends ClickableSpan {
        int mIndex;

        public ClickSpan(int index) {
            this.mIndex = index;
        }

        @Override
        public void onClick(View widget) {
            // Index 0 opens the license page and index 1 the terms page; any further underlined
            // runs do nothing.
            switch (mIndex) {
                case 0:
                    ManagerInfoActivity.startManagerInfo(getActivity(), R.string.menu_license);
                    break;
                case 1:
                    ManagerInfoActivity.startManagerInfo(getActivity(), R.string.menu_terms_conditions);
                    break;
                default:
                    break;
            }
        }

    }

}
