/*
 * Creates a new gift or edits an existing one for the target held by GiftActivity. The gift has a
 * type, a description, an optional compressed image and a day count. newInstance sets two static
 * fields, editMode and giftBean, which every later method reads, so it must run before the
 * fragment's views are set up. In create mode the OK button saves through GiftUtil.addGift. In
 * edit mode the OK and cancel buttons are hidden, and onBackPressed writes the changes back
 * instead. The image file is owned by this screen: it is deleted when replaced or removed, and
 * also deleted on back when a new gift is left unsaved.
 */
package com.melsavio.grow.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.grow.GiftActivity;
import com.melsavio.grow.R;
import com.melsavio.grow.base.BaseFragment;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetGiftBean;
import com.melsavio.grow.util.FileUtil;
import com.melsavio.grow.util.GiftUtil;
import com.melsavio.grow.util.PicassoEngine;
import com.melsavio.grow.util.RxUtil;
import com.melsavio.grow.util.stat.StatisticalUtil;
import com.melsavio.utils.ui.ToastUtils;
import com.orhanobut.logger.Logger;
import com.squareup.picasso.Picasso;
import com.rxjava.rxlife.RxLife;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.List;

import top.zibin.luban.Luban;

public class GiftEditFrgmt extends BaseFragment implements View.OnClickListener {
    /**
     * Upper bound for the day count. loadData narrows it to the days left from today.
     */
    private int day_max = HabitRecordBean.TOTAL_DAYS;

    private View gift1, gift2,gift3;
    private ImageView gift_img,gift_img_del;
    private TextView img_add_btn;
    private EditText gift_et;
    private TextView dlg_cancel, dlg_ok, dlg_remove;
    private TextView day_minus, day_plus, day_tv;

    /**
     * Selected gift type: 0, 1 or 2, matching gift1, gift2 and gift3.
     */
    private byte giftType;
    /**
     * Day count, starting at 3. The minus button never takes it below 3.
     */
    private byte days = 3;
    /**
     * Set once the user changes the day count. onBackPressed uses it to clear the saved cardDate
     * of an edited gift.
     */
    private boolean day_change = false;

    /**
     * Path of the compressed image in the app's target_gift directory. An empty string or null
     * means there is no image.
     */
    private String imgPath;
    public static final String ARG = "arg";
    String type;
    /**
     * Static, so the gift being edited is shared by all instances. newInstance sets it, and
     * removing the gift clears it.
     */
    private static TargetGiftBean giftBean;
    private static boolean editMode = false;
    private static final int REQUEST_CODE_CHOOSE = 23;

    /**
     * Passing a non-null bean switches every instance into edit mode for that gift. Passing null
     * switches back to create mode but keeps the last giftBean.
     */
    public static GiftEditFrgmt newInstance(String param1, TargetGiftBean bean) {
        GiftEditFrgmt fragment = new GiftEditFrgmt();
        Bundle args = new Bundle();
        args.putString(ARG, param1);
        fragment.setArguments(args);
        if (bean!=null){
            editMode = true;
            giftBean =bean;
        }else{
            editMode = false;
        }
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_gift_edit;
    }

    @Override
    protected void initViews(View view) {
        type = getArguments().getString(ARG);
        gift1 = view.findViewById(R.id.gift1);
        gift2 = view.findViewById(R.id.gift2);
        gift3 = view.findViewById(R.id.gift3);
        gift_et = view.findViewById(R.id.gift_et);
        dlg_cancel = view.findViewById(R.id.dlg_cancel);
        dlg_ok = view.findViewById(R.id.dlg_ok);
        dlg_remove = view.findViewById(R.id.dlg_remove);
        day_minus = view.findViewById(R.id.day_minus);
        day_plus = view.findViewById(R.id.day_plus);
        day_tv = view. findViewById(R.id.day_tv);
        img_add_btn = view.findViewById(R.id.img_add_btn);
        gift_img = view.findViewById(R.id.gift_img);
        gift_img_del = view.findViewById(R.id.gift_img_del);

        gift1.setOnClickListener(this);
        gift2.setOnClickListener(this);
        gift3.setOnClickListener(this);
        dlg_cancel.setOnClickListener(this);
        dlg_ok.setOnClickListener(this);
        dlg_remove.setOnClickListener(this);
        day_minus.setOnClickListener(this);
        day_plus.setOnClickListener(this);
        img_add_btn.setOnClickListener(this);
        gift_img.setOnClickListener(this);
        gift_img_del.setOnClickListener(this);
        loadData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void onVisableChange(boolean isFirst) {
        super.onVisableChange(isFirst);
    }

    /**
     * 编辑
     */
    private void loadData(){
        //总天数显示
        int day_index = HabitRecordBean.getTodayIndex(((GiftActivity)getActivity()).mTarget.startTime);
        day_max = HabitRecordBean.TOTAL_DAYS - day_index;
        day_tv.setText(getString(R.string.gift_activity_max_day,String.valueOf(days)));
        if (editMode){
            if (!TextUtils.isEmpty(giftBean.imgPath)){
                File file = new File(giftBean.imgPath);
                // A stored path whose file no longer exists is dropped, so imgPath stays empty and
                // the add button stays visible.
                if (file.exists()) {
                    setGiftImg(giftBean.imgPath);
                    imgPath = giftBean.imgPath;
                }
            }
            giftType = giftBean.type;
            // callOnClick runs the same onClick branch as a tap. That applies the highlight and
            // hint, and in edit mode et_check clears the text field.
            switch (giftType){
                case 0:
                    gift1.callOnClick();
                    break;
                case 1:
                    gift2.callOnClick();
                    break;
                case 2:
                    gift3.callOnClick();
                    break;
            }
            // This must come after the type click above, because et_check would otherwise wipe the
            // restored description.
            gift_et.setText(giftBean.describe);
            days = giftBean.remainDay;
            //总天数显示
            day_tv.setText(getString(R.string.gift_activity_max_day,String.valueOf(days)));

            // In edit mode there is no OK or cancel button; changes are saved by onBackPressed.
            dlg_cancel.setVisibility(View.INVISIBLE);
            dlg_ok.setVisibility(View.INVISIBLE);
            dlg_remove.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.day_minus:
                // Example: with days 3 and day_max 5, plus gives 4, then 5, then stays at 5, and
                // minus stops at 3.
                if (days > 3) {
                    days--;
                    day_tv.setText(getString(R.string.gift_activity_max_day,String.valueOf(days)));
                    day_change = true;
                }
                break;
            case R.id.day_plus:
                if (days < day_max) {
                    days++;
                    day_tv.setText(getString(R.string.gift_activity_max_day,String.valueOf(days)));
                    day_change = true;
                }
                break;
            case R.id.dlg_cancel:
                getActivity().onBackPressed();
                break;
            case R.id.dlg_ok://确定
                // A description is required. The toast shows the current hint, which depends on
                // the selected gift type.
                if (!TextUtils.isEmpty(gift_et.getText().toString())) {
                    TargetGiftBean bean = new TargetGiftBean();
                    // The gift is keyed by the target's id, and giftDayIndex starts at 0.
                    bean.id = ((GiftActivity)getActivity()).mTarget.id;
                    bean.remainDay = days;
                    bean.type = giftType;
                    bean.describe = gift_et.getText().toString();
                    bean.imgPath = imgPath;
                    bean.giftDayIndex = 0;
                    GiftUtil.addGift(bean);
                    //自定义事件统计
                    StatisticalUtil.onEvent("gift_add",String.valueOf(bean.type));
                    getActivity().finish();
                } else {
                    ToastUtils.showToast(getActivity(), gift_et.getHint().toString());
                    gift_et.requestFocus();
                    gift_et.requestFocusFromTouch();
                }
                break;
            case R.id.dlg_remove://删除礼物
                // Removes the gift by id, deletes its image file, and clears the static giftBean
                // before closing the activity.
                GiftUtil.removeGift(giftBean.id);
                if (!TextUtils.isEmpty(giftBean.imgPath)){
                    FileUtil.deleteFile(new File(giftBean.imgPath));
                }
                giftBean = null;
                getActivity().finish();
                break;

            case R.id.gift1:
                // Each type button highlights itself and resets the other two, then sets the hint
                // for that type.
                gift1.setBackgroundResource(R.drawable.select_green_rect_black_border);
                gift2.setBackgroundResource(R.drawable.select_white_rect_black_border);
                gift3.setBackgroundResource(R.drawable.select_white_rect_black_border);
                gift_et.setHint(R.string.gift_activity_edit_hint1);
                giftType = 0;
                et_check();
                break;
            case R.id.gift2:
                gift2.setBackgroundResource(R.drawable.select_green_rect_black_border);
                gift1.setBackgroundResource(R.drawable.select_white_rect_black_border);
                gift3.setBackgroundResource(R.drawable.select_white_rect_black_border);

                gift_et.setHint(R.string.gift_activity_edit_hint2);
                giftType = 1;
                et_check();
                break;
            case R.id.gift3:
                gift3.setBackgroundResource(R.drawable.select_green_rect_black_border);
                gift2.setBackgroundResource(R.drawable.select_white_rect_black_border);
                gift1.setBackgroundResource(R.drawable.select_white_rect_black_border);
                gift_et.setHint(R.string.gift_activity_edit_hint3);
                giftType = 2;
                et_check();
                break;
            case R.id.gift_img:
            case R.id.img_add_btn:
                pickImg();
                break;
            case R.id.gift_img_del:
                // Deletes the image file at once and sets imgPath to an empty string, so later
                // saves store no image.
                gift_img.setImageDrawable(null);
                gift_img_del.setVisibility(View.GONE);
                img_add_btn.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(imgPath)){
                    FileUtil.deleteFile(new File(imgPath));
                }
                imgPath = "";
                break;
        }
    }
    /**
     * Opens the picker only after the storage permission is granted; a denial does nothing.
     */
    private void pickImg(){
        RxPermissions rxPermissions = new RxPermissions(getActivity());
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean aBoolean) {
                if (aBoolean){
                    // Allows picking or capturing a single image. Camera captures are written
                    // through the app's FileProvider authority, and the result comes back with
                    // REQUEST_CODE_CHOOSE.
                    Matisse.from(getActivity())
                            .choose(MimeType.ofImage())
                            .theme(R.style.Matisse_Zhihu)
                            .countable(true)
                            .capture(true)
                            .captureStrategy(new CaptureStrategy(true, "com.melsavio.grow.fileprovider"))
                            .maxSelectable(1)
                            .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.record_img_size))
                            .thumbnailScale(0.85f)
                            .imageEngine(new PicassoEngine())
                            .forResult(REQUEST_CODE_CHOOSE);
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
            List<String> mPaths = Matisse.obtainPathResult(data);
            //压缩图片
            Single.create((SingleOnSubscribe<List<File>>) emitter -> {
                // Luban compresses the chosen images into the app's external target_gift
                // directory, with 100 passed as its ignoreBy size threshold. get() blocks, so this
                // runs inside the Single rather than on the caller's thread.
                List<File> files = Luban.with(getActivity())
                        .ignoreBy(100)
                        .setTargetDir(getActivity().getExternalFilesDir("target_gift").getAbsolutePath())
                        .load(mPaths)
                        .get();
                for (File file : files){
                    // Before taking each new file, the file at the previous imgPath is deleted, so
                    // only the newest compressed image is kept.
                    if (!TextUtils.isEmpty(imgPath)){
                        FileUtil.deleteFile(new File(imgPath));
                    }
                    imgPath = file.getPath();
                }
                emitter.onSuccess(files);
            })
                    .compose(RxUtil.scheduleS())
                    .as(RxLife.as(this))
                    .subscribe(files ->  setGiftImg(imgPath),
                            e -> {
                                Logger.e("请求失败"+e.toString());
                            });
        }
    }

    /**
     * Loads the file with Picasso, hides the add button and shows the delete button.
     */
    private void setGiftImg(String path){
        Picasso.get().load(new File(path)).into(gift_img);
        img_add_btn.setVisibility(View.GONE);
        gift_img_del.setVisibility(View.VISIBLE);
    }
    /**
     * 清空EditText内容
     */
    private void et_check(){
        // Only edit mode clears the text when the type changes. In create mode, typed text
        // survives switching types.
        if (editMode){
            gift_et.setText("");
            gift_et.requestFocusFromTouch();
            gift_et.requestFocus();
        }
    }

    /**
     * 返回时保存编辑中的礼物
     */
    public boolean onBackPressed(){
        // Returns whether the back action may go ahead. In create mode nothing has been saved, so
        // any picked image file is deleted and the method returns true.
        if (!TextUtils.isEmpty(imgPath) && !editMode){//退出选择图片时，如果之前选择了图片需要删除
            FileUtil.deleteFile(new File(imgPath));
        }
        if (editMode){
            if (!TextUtils.isEmpty(gift_et.getText().toString())) {
                // Writes the edits into the shared giftBean and saves it again with
                // GiftUtil.addGift. giftDayIndex is reset to 0.
                giftBean.remainDay = days;
                giftBean.type = giftType;
                giftBean.giftDayIndex = 0;
                giftBean.describe = gift_et.getText().toString();
                giftBean.imgPath = imgPath;
                // The stored cardDate is cleared only when the day count was changed.
                if (day_change){
                    giftBean.cardDate = "";
                }
                GiftUtil.addGift(giftBean);
            } else {
                ToastUtils.showToast(getActivity(), gift_et.getHint().toString());
                gift_et.requestFocus();
                gift_et.requestFocusFromTouch();
                // An empty description blocks leaving edit mode: the hint is shown as a toast and
                // focus returns to the field.
                return false;
            }
        }
        return true;
    }


}
