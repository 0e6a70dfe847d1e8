/*
 * A bottom-sheet dialog that lists strings as radio buttons and reports the chosen index.
 * setRadioStrings adds one button per string with its index as id and records the default choice
 * in checkedId. A check-change listener keeps checkedId current and, if checkChangedCallback is
 * set, reports the new index and closes the dialog at once. The right button dismisses (if
 * isDismiss) and hands checkedId to rightCallback, and the left button runs dismissListener and
 * then dismisses. Left, right and content become visible only when their setters are called.
 */
package com.melsavio.grow.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melsavio.grow.R;

public class RadioGroupDialog extends BottomSheetDialog{

    TextView title;
    TextView content;
    TextView left;
    TextView right;
    ImageView iv;
    RadioGroup radioGroup;
    boolean isDismiss = true;

    public interface RightCallback {
        void onRightReturn(int checkid);
    }

    /**
     * -1 means no selection has been recorded, by the default or the check-change listener in
     * setRadioStrings.
     */
    private int checkedId = -1;
    Runnable dismissListener;

    /**
     * Receives checkedId when the right button is clicked, which is -1 if nothing was selected.
     */
    public RightCallback rightCallback;
    /**
     * When set, each selection change is reported and closes the dialog, so the right button is
     * not needed for the choice.
     */
    public RightCallback checkChangedCallback;

    Context mContext;

    public RadioGroupDialog(@NonNull Context context) {
        super(context, R.style.BottomSheetDialog);
        mContext = context;
        setContentView(R.layout.dialog_radiogroup);
        title = findViewById(R.id.tv_title);
        content = findViewById(R.id.tv_content);
        left = findViewById(R.id.tv_left);
        right = findViewById(R.id.tv_right);
        iv = findViewById(R.id.iv_icon);
        radioGroup = findViewById(R.id.radiogroup);
        setCanceledOnTouchOutside(false);
        setCancelable(false);


        // The width is fixed here in the constructor at 80% of the display width, e.g. 720 px for
        // a 900 px display.
        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = (int) (getWindow().getWindowManager().getDefaultDisplay().getWidth() * 0.8);    //宽度设置为屏幕的0.8
        getWindow().setAttributes(p);     //设置生效

        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDismiss) {
                    dismiss();
                }

                if (rightCallback != null) {
                    rightCallback.onRightReturn(checkedId);
                }
            }
        });

        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dismissListener != null) {
                    dismissListener.run();
                }

                if (isDismiss) {
                    dismiss();
                }
            }
        });
    }


    @Override
    public void show() {
        super.show();
        // Gravity is applied after super.show so the sheet sits at the bottom of the screen.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setBackgroundDrawable(null);
    }

    public static RadioGroupDialog creat(Context context) {
        return new RadioGroupDialog(context);
    }

    public RadioGroupDialog setTitleId(int id) {
        title.setText(id);
        return this;
    }

    public RadioGroupDialog setTitle(String content) {
        title.setText(content);
        return this;
    }

    public RadioGroupDialog setLeftTv(int id) {
        left.setText(id);
        left.setVisibility(View.VISIBLE);
        return this;
    }

    public RadioGroupDialog setRightTv(int id) {
        right.setText(id);
        right.setVisibility(View.VISIBLE);
        return this;
    }

    public RadioGroupDialog setImg(int id) {
        iv.setImageResource(id);
        content.setVisibility(View.GONE);
        return this;
    }

    public RadioGroupDialog setContentId(int id) {
        content.setText(id);
        return this;
    }

    public RadioGroupDialog setContent(String txt) {
        if (txt.contains("<br")) {
            content.setText(Html.fromHtml(txt));
        } else {
            content.setText(txt);
        }
        content.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Buttons are appended to whatever the group already holds. A negative def, or one at or
     * beyond the array length, leaves nothing checked and checkedId unchanged.
     */
    public RadioGroupDialog setRadioStrings(String[] txtArray, int def) {

        for (int i = 0; i < txtArray.length; i++) {
            RadioButton radioButton = new RadioButton(mContext);
            radioButton.setText(txtArray[i]);
            // The id is the array index, so {"A","B","C"} gives ids 0, 1 and 2, and callbacks
            // receive these indexes.
            radioButton.setId(i);
            //隐藏单选框
            radioButton.setButtonDrawable(null);
            //设置右侧图片
            Drawable drawable = mContext.getResources().getDrawable(R.drawable.select_radio);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            radioButton.setCompoundDrawables(null, null, drawable, null);
            if (def >= 0) {
                if (i == def) {
                    radioButton.setChecked(true);
                    // Checked before the listener below is set, so it is recorded here.
                    checkedId = i;
                }
            }
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 15.6 becomes 16 instead
            // of 15.
            int topMargin = (int) (mContext.getResources().getDimension(R.dimen.target_pop_padding) + 0.5f);
            layoutParams.setMargins(0, topMargin, 0, 0);

            radioGroup.addView(radioButton, layoutParams);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // The callback and dismiss run before checkedId is updated, but the update still
                // happens after dismiss.
                if (checkChangedCallback != null) {
                    checkChangedCallback.onRightReturn(id);
                    dismiss();
                }
                checkedId = id;
            }
        });

        return this;
    }

    public RadioGroupDialog setTitleGravity(int gravity) {
        title.setGravity(gravity);
        return this;
    }

    public RadioGroupDialog setContentGravity(int gravity) {
        content.setGravity(gravity);
        return this;
    }

    public RadioGroupDialog setCanDismiss(boolean flag) {
        isDismiss = flag;
        // Hidden with INVISIBLE so the right button keeps its place; false also stops both buttons
        // from dismissing.
        left.setVisibility(isDismiss?View.VISIBLE:View.INVISIBLE);
        return this;
    }

    public RadioGroupDialog setRightListener(RightCallback callable) {
        this.rightCallback = callable;
        return this;
    }

    public RadioGroupDialog setDismissListener(Runnable callable) {
        dismissListener = callable;
        return this;
    }

    public RadioGroupDialog setCheckChangedListener(RightCallback callback) {
        checkChangedCallback = callback;
        return this;
    }

}
