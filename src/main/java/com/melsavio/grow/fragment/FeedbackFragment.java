/*
 * Shows a feedback form together with the user's past feedback entries and any replies.
 * onViewCreated finds the views, binds a list adapter to mData and calls initTitle. Only when the
 * host is ManagerInfoActivity does initTitle turn the toolbar's right button into a submit control
 * and start the first list load. A successful submit clears both inputs and reloads the list, and
 * loadFeedbacks replaces mData with the server's list before refreshing the adapter.
 */
package com.melsavio.grow.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.melsavio.grow.ManagerInfoActivity;
import com.melsavio.grow.R;
import com.melsavio.grow.base.CommonAdapterRV;
import com.melsavio.grow.base.ViewHolderRV;
import com.melsavio.grow.data.bean.CommonResponse;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.UIUtil;
import com.melsavio.utils.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 意见反馈
 */
public class FeedbackFragment extends Fragment {

    /**
     * Backing list shared with the adapter; loadFeedbacks changes it in place so the adapter sees
     * the new rows after notifyDataSetChanged.
     */
    private List<FeedBackInfo> mData = new ArrayList<>();
    private CommonAdapterRV mAdapter;
    private EditText mEt;
    private EditText mEtContact;
    private RecyclerView mRv;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEt = view.findViewById(R.id.et_feedback);
        mEtContact = view.findViewById(R.id.et_contact);
        mRv = view.findViewById(R.id.rv);
        // Called after the three views are looked up, since the submit handler set up there reads
        // mEt and mEtContact.
        initTitle();

        mRv.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is kept in mAdapter so loadFeedbacks can call notifyDataSetChanged on it.
        mRv.setAdapter(mAdapter = new CommonAdapterRV<FeedBackInfo>(getActivity(), mData, R.layout.item_feedback) {
            @Override
            public void convert(ViewHolderRV holder, FeedBackInfo info) {
                holder.setText(R.id.title, info.content);
                // A null or empty reply shows the fixed no-reply text; otherwise the reply is
                // formatted into the reply string.
                holder.setText(R.id.content, TextUtils.isEmpty(info.reply)
                        ? getString(R.string.feekback_no_reply)
                        : getString(R.string.feekback_reply, info.reply));
            }
        });
    }

    public void initTitle() {
        // In any other host neither the submit button nor the list load is set up, so the list
        // stays empty.
        if (getActivity() == null || !(getActivity() instanceof ManagerInfoActivity)) {
            return;
        }

        ManagerInfoActivity activity = (ManagerInfoActivity) getActivity();

        activity.getToolbarRight().setVisibility(View.VISIBLE);
        activity.getToolbarRight().setText(R.string.feekback_commit);
        activity.getToolbarRight().setOnClickListener(v -> {

            String text = mEt.getText().toString();
            // Text shorter than 5 characters, e.g. "help" (length 4), gets a toast and nothing is
            // sent.
            if (TextUtils.isEmpty(text) || text.length() < 5) {
                ToastUtils.showToast(v.getContext(), R.string.feekback_need);
                return;
            }

            // Text and contact are sent as one string joined by a newline, e.g. "it crashes\n123".
            // A blank contact leaves a trailing newline. The contact also goes in its own field.
            HttpService.getInstance().startRequest(RequestUtil.feedback(text+"\n"+mEtContact.getText().toString(),
                            mEtContact.getText().toString()),
                    new HttpService.CZCallBack<CommonResponse>() {

                        @Override
                        public void onSuccess(CommonResponse response) {
                            UIUtil.hideKeyBoard(mEt);
                            ToastUtils.showToast(getActivity(), getString(R.string.guide_complete),
                                    Toast.LENGTH_LONG);
                            // Inputs are cleared only after the server accepts the entry; on
                            // failure they keep their text so it can be sent again.
                            mEt.setText("");
                            mEtContact.setText("");
                            // Reloads the list so the entry just sent can show up.
                            loadFeedbacks();
                        }

                        @Override
                        public void onFail(String msg) {
                            ToastUtils.showToast(getActivity(), getString(R.string.toast_net_fial),
                                    Toast.LENGTH_LONG);
                        }
                    });
        });
        // First load of past feedback, reached only when the host is ManagerInfoActivity.
        loadFeedbacks();
    }

    private void loadFeedbacks() {
        HttpService.getInstance().startRequest(RequestUtil.feedbackList(),
                new HttpService.CZCallBack<List<FeedBackInfo>>() {
                    @Override
                    public void onSuccess(List<FeedBackInfo> response) {
                        // Clearing before addAll replaces the list rather than appending, so the
                        // reload after each submit does not duplicate entries.
                        mData.clear();
                        mData.addAll(response);
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(String msg) {

                    }
                });
    }

    /**
     * One row of the feedback list: content is the user's text and reply is the answer, null or
     * empty when there is none.
     */
    public static class FeedBackInfo {
        public String content;
        public String reply;
    }

}
