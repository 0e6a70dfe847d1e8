/*
 * Lets the user pick one of the stored targets, type text and attach pictures, then sends them to
 * the server as one record. Picked pictures are compressed by Luban into cache/record, and only
 * the paths of those copies are kept in mImages. That list drives the grid, the nine-picture cap,
 * the upload and the cleanup in onDestroy. publish reads every copy into bytes, builds the request
 * with RequestUtil.addRecord and hands it to HttpService, keeping the publish button disabled
 * while the request is in flight.
 */
package com.melsavio.grow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melsavio.grow.adapter.NineImageAdapter;
import com.melsavio.grow.base.BaseActivity;
import com.melsavio.grow.data.bean.FriendCircleBean;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.util.DataUtil;
import com.melsavio.grow.util.FileUtil;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.PicassoEngine;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.RxUtil;
import com.melsavio.grow.widget.NineGridView;
import com.melsavio.utils.ui.ToastUtils;
import com.orhanobut.logger.Logger;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import okio.BufferedSource;
import okio.Okio;
import top.zibin.luban.Luban;

/**
 * Writes a growth record (text and up to nine pictures) for one of the user's targets and posts
 * it to the server; on success the screen closes with RESULT_OK.
 */
public class RecordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Lets onActivityResult tell the picker's result apart from other results reaching this
     * activity.
     */
    private static final int REQUEST_CODE_CHOOSE = 23;
    /**
     * The cap is checked twice: when the picker opens (it may offer only the free slots) and again
     * when compressed files come back.
     */
    private static final int MAX_IMAGES = 9;

    /**
     * Same order as the spinner's titles, so the spinner's selected position indexes straight into
     * this list.
     */
    private final List<TargetBean> mTargets = new ArrayList<>();
    /**
     * Compressed copies of the picked pictures, in the app's cache.
     */
    private final List<String> mImages = new ArrayList<>();
    private Spinner mSpTarget;
    private EditText mEtContent;
    private NineGridView mGrid;
    private TextView mPublish;

    /**
     * The caller gets RESULT_OK under its requestCode only after a successful post; back or the
     * toolbar arrow finish without setting a result.
     */
    public static void startRecordRequest(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, RecordActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_post);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.record_post_title);
        toolbar.setNavigationOnClickListener(v -> finish());
        mSpTarget = findViewById(R.id.sp_target);
        mEtContent = findViewById(R.id.et_record);
        mGrid = findViewById(R.id.iv_grid);
        mPublish = findViewById(R.id.tv_publish);
        mPublish.setOnClickListener(this);
        findViewById(R.id.tv_add_picture).setOnClickListener(this);
        // Tapping a picture takes it out of the record again.
        mGrid.setOnImageClickListener((pos, view) -> {
            FileUtil.deleteFile(new File(mImages.remove(pos)));
            showImages();
        });

        mTargets.addAll(DataUtil.getTargetList());
        List<String> titles = new ArrayList<>();
        TargetBean current = DataUtil.getCurrentTarget();
        for (TargetBean target : mTargets) {
            titles.add(target.title);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpTarget.setAdapter(adapter);
        // Selects the entry whose id matches the current target; if none matches or there is no
        // current target, the spinner keeps its default first entry.
        for (int i = 0; i < mTargets.size(); i++) {
            if (current != null && mTargets.get(i).id == current.id) {
                mSpTarget.setSelection(i);
            }
        }
        // With no targets the spinner is empty, so disabling publish keeps publish() from indexing
        // an empty list.
        if (mTargets.isEmpty()) {
            mEtContent.setHint(R.string.record_no_target);
            mPublish.setEnabled(false);
        }
        showImages();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add_picture:
                // When all nine slots are full the tap does nothing; otherwise the picker allows
                // only the free slots, e.g. with 6 pictures it allows 3.
                if (mImages.size() < MAX_IMAGES) {
                    Matisse.from(this)
                            .choose(MimeType.ofImage())
                            .capture(true)
                            .captureStrategy(new CaptureStrategy(false, "com.melsavio.grow.fileprovider"))
                            .maxSelectable(MAX_IMAGES - mImages.size())
                            .imageEngine(new PicassoEngine())
                            .forResult(REQUEST_CODE_CHOOSE);
                }
                break;
            case R.id.tv_publish:
                publish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
            List<String> paths = Matisse.obtainPathResult(data);
            File dir = new File(getCacheDir(), "record");
            // Luban writes the compressed copies into cache/record; the picked originals are left
            // untouched.
            Single.fromCallable(() -> Luban.with(this).ignoreBy(100).setTargetDir(dir.getAbsolutePath()).load(paths).get())
                    .compose(RxUtil.scheduleS())
                    .subscribe(files -> {
                        // Files past the cap are deleted straight away. For example, with 8
                        // pictures already kept and 3 files returned, 1 is added and 2 are removed
                        // from the cache.
                        for (File file : files) {
                            if (mImages.size() < MAX_IMAGES) {
                                mImages.add(file.getPath());
                            } else {
                                FileUtil.deleteFile(file);
                            }
                        }
                        showImages();
                    }, e -> Logger.e("compress failed " + e));
        }
    }

    /**
     * Rebuilds the grid from scratch on every change. Paths become file: URIs because
     * NineImageAdapter hands them to Picasso. An empty list hides the grid.
     */
    private void showImages() {
        List<String> uris = new ArrayList<>();
        for (String path : mImages) {
            uris.add(Uri.fromFile(new File(path)).toString());
        }
        mGrid.setAdapter(new NineImageAdapter(this, uris));
        mGrid.setVisibility(uris.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void publish() {
        String content = mEtContent.getText().toString().trim();
        // A record needs text or at least one picture; text made only of whitespace counts as
        // empty.
        if (content.isEmpty() && mImages.isEmpty()) {
            ToastUtils.showToast(this, R.string.record_empty);
            return;
        }
        TargetBean target = mTargets.get(mSpTarget.getSelectedItemPosition());
        // getTodayIndex counts from 0, so the first day of the target is sent as day 1.
        int day = HabitRecordBean.getTodayIndex(target.startTime) + 1;
        // A snapshot, so the background read does not walk mImages while a tap on the grid changes
        // it.
        List<String> paths = new ArrayList<>(mImages);
        // Disabled until the request fails or reading a file fails, so a second tap cannot post
        // the record twice.
        mPublish.setEnabled(false);
        Single.fromCallable(() -> {
            List<byte[]> images = new ArrayList<>();
            for (String path : paths) {
                // Each compressed copy is read whole into memory; try-with-resources closes the
                // file, and any read error goes to the error handler below.
                try (BufferedSource source = Okio.buffer(Okio.source(new File(path)))) {
                    images.add(source.readByteArray());
                }
            }
            return RequestUtil.addRecord(target.id, target.title, day, content, images);
        })
                .compose(RxUtil.scheduleS())
                .subscribe(params -> HttpService.getInstance().startRequest(params, new HttpService.CZCallBack<FriendCircleBean>() {
                    @Override
                    public void onSuccess(FriendCircleBean record) {
                        // The result must be set before finish so that the caller's
                        // onActivityResult sees RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFail(String msg) {
                        mPublish.setEnabled(true);
                        ToastUtils.showToast(App.get(), R.string.toast_net_fial);
                    }
                }), e -> {
                    mPublish.setEnabled(true);
                    Logger.e("read failed " + e);
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The compressed copies are only needed until the record is posted or dropped.
        for (String path : mImages) {
            FileUtil.deleteFile(new File(path));
        }
    }
}
