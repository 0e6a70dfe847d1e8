/*
 * Shows a placeholder screen with an add button for a target that has no gift. Tapping the button
 * replaces the container with a GiftEditFrgmt in create mode and records it as the activity's
 * mFragment. The transaction is added to the back stack, so going back returns to this
 * placeholder.
 */
package com.melsavio.grow.fragment;

import android.os.Bundle;
import android.view.View;

import com.melsavio.grow.GiftActivity;
import com.melsavio.grow.R;
import com.melsavio.grow.base.BaseFragment;

public class GiftEmptyFrgmt extends BaseFragment {
    public static final String ARG = "arg";
    String type;
    public static GiftEmptyFrgmt newInstance(String param1) {
        GiftEmptyFrgmt fragment = new GiftEmptyFrgmt();
        Bundle args = new Bundle();
        args.putString(ARG, param1);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.frag_gift_empty;
    }

    @Override
    protected void initViews(View view) {
        type = getArguments().getString(ARG);
        view.findViewById(R.id.git_add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //切换到gift_edit模式
                    getFragmentManager().beginTransaction()
                            .addToBackStack("gift_empty")
                            .replace(R.id.container,((GiftActivity)getActivity()).mFragment=GiftEditFrgmt.newInstance("gift_edit",null))
                            .commit();
            }

        });

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void onVisableChange(boolean isFirst) {
        super.onVisableChange(isFirst);
    }

}
