/*
 * Bottom sheet for entering or renaming a custom habit, with a byte-limited title field and a live
 * length indicator. A caller creates it, optionally preloads an existing HabitRecordBean with
 * editHabit, sets a return listener and shows it. show stretches the sheet across the screen and
 * raises the keyboard. Confirm fills retBean with the title, a default icon if none is set and,
 * for a new habit, a fresh id. It then dismisses and hands editMode and the bean to the listener.
 * Cancel and taps on the transparent area hide the keyboard and close.
 */
package com.melsavio.grow.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.grow.R;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.util.CubeUtil;
import com.melsavio.grow.util.DataUtil;
import com.melsavio.utils.ui.ToastUtils;

public class HabitEditDialog extends Dialog {

    /*1.依赖外部设置的内容控件*/
    TextView left;
    TextView right;

    /*2.依赖外部传入数据的通用控件*/
    private Context mContext;


    /*3.控制流程的无关外观控件*/
    private EditText           editText;
    private EditTextIndicator  mIndicator;
    private ImageView          habit_icon;
    private InputMethodManager inputMethodManager;
    /*4.程序运行需要的临时变量*/

    boolean     isDismiss = true;
    Runnable callable; //回调函数
    Runnable dismissListener;

    private        boolean                      editMode;
    private        OnReturnListener             onReturnListener;
    public interface OnReturnListener{
        public void onReturn(boolean editMode, HabitRecordBean habitRecordBean);
    }
    /**
     * Starts as an empty bean for a new habit; editHabit replaces it with the caller's own object,
     * so confirming in edit mode changes that object in place.
     */
    private HabitRecordBean retBean = new HabitRecordBean();

    /*=========================================================================*/
    public HabitEditDialog(@NonNull Context context) {
        super(context, R.style.DlgAdjustNothing);
        setContentView(R.layout.dlg_habit_edit);
        mContext   = context;
        left       = findViewById(R.id.dialog_cancel);
        right      = findViewById(R.id.dialog_ok);
        editText   = findViewById(R.id.editText);
        // filter and maxLen are declared further down, but field initializers run before this
        // constructor body, so both are ready here.
        editText.setFilters(new InputFilter[]{filter});
        mIndicator = findViewById(R.id.tv_indicator);
        // The indicator is given the same limit of 24 that the filter enforces.
        mIndicator.setEditText(editText, maxLen);
        habit_icon = findViewById(R.id.habit_icon);
        findViewById(R.id.transparent_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                if (isDismiss) {
                    dismiss();
                }
            }
        });
        setCanceledOnTouchOutside(true);
        setCancelable(false);    //设置返回键无效
        viewEventProcess();
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void viewEventProcess() {
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editMode) {
                    // The id is made before the empty-title check, so each rejected tap on a new
                    // habit replaces the previous id; edit mode keeps the bean's existing id.
                    retBean.id = CubeUtil.creatCustomId();
                }

                if (TextUtils.isEmpty(editText.getText().toString())) {
                    ToastUtils.showToast(mContext, mContext.getString(R.string.habit_custom_title_empty), Toast.LENGTH_SHORT);
                    return;
                }

                if (TextUtils.isEmpty(retBean.icon)) {
                    // A habit confirmed without a chosen icon gets this default.
                    retBean.icon = "icon_001";
                }
                hideSoftInput();
                retBean.title = editText.getText().toString();
                if (isDismiss) {
                    dismiss();
                }
                if (onReturnListener != null) {
                    // The listener receives the same retBean instance, after the dialog has
                    // already been dismissed.
                    onReturnListener.onReturn(editMode, retBean);
                }
            }
        });

        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                // Only cancel runs this; confirming and tapping the transparent area do not.
                if (dismissListener != null) {
                    dismissListener.run();
                }
                if (isDismiss) {
                    dismiss();
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void show() {
        super.show();
        Window           window = getWindow(); //得到对话框
        WindowManager.LayoutParams params = window.getAttributes(); //获取对话框当前的参数值
        window.setGravity(Gravity.BOTTOM);//此处可以设置dialog显示的位置

        //设置view宽度
        Display d = window.getWindowManager().getDefaultDisplay(); //获取屏幕
        Point   p = new Point();
        d.getSize(p);
        params.width = p.x;  // 宽度设置为屏幕宽度
        window.setAttributes(params);       //设置生效
        //设置软件盘自动弹出(放在窗口显示后)
        showSoftInput();
    }
    private void showSoftInput(){
        // Posted 100 ms later so the window is shown and the field attached before the keyboard is
        // requested; show calls this only after super.show.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(editText,InputMethodManager.SHOW_FORCED);
            }
        },100);
    }

    private void hideSoftInput(){
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0); // 隐藏键盘
    }

    public static HabitEditDialog create(Context context) {
        return new HabitEditDialog(context);
    }


    public HabitEditDialog setReturnListener(OnReturnListener onReturnListener) {
        this.onReturnListener = onReturnListener;
        return this;
    }

    public HabitEditDialog setListener(Runnable callable) {
        this.callable = callable;
        return this;
    }

    public HabitEditDialog setDismissListener(Runnable callable) {
        this.dismissListener = callable;
        return this;
    }

    public HabitEditDialog editHabit(HabitRecordBean habit) {
        this.retBean = habit;
        editText.setText(habit.title);
        DataUtil.loadImg(habit.icon, habit_icon);
        // Keeps confirm from assigning a new id to the preloaded bean.
        editMode = true;
        return this;
    }
    private final int maxLen = 24;
    // 按字节长度限制输入: ASCII 计 1, 其他字符计 2, 总数不超过 maxLen
    private InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Weighs text as 1 per ASCII char and 2 per other char, with the total capped at
            // maxLen 24; the existing text dest is counted first, stopping once it passes the cap.
            String dest_str = dest.toString();
            int i = 0, dstringCount = 0;
            int k = dest_str.length();
            while (dstringCount <= maxLen && i < k) {
                char c = dest_str.charAt(i++);
                if (c < 128)
                    dstringCount++;
                else
                    dstringCount += 2;
            }
            if (dstringCount > maxLen) {   // dest 大于 max
                // When the existing text alone is over the cap, this returns dest up to the char
                // before the one that crossed it, in place of the typed source.
                return dest.subSequence(0, i - 1);  // 返回 dest 的前部
            } else {
                int j = 0;
                k = source.length();
                // Otherwise adds the typed chars one by one until the total passes 24 or source
                // runs out.
                while (dstringCount <= maxLen && j < k) {
                    char c = source.charAt(j++);
                    if (c < 128)
                        dstringCount++;
                    else
                        dstringCount += 2;
                }
                if (dstringCount > maxLen) {   // 超出 max 时去掉最后一个字符
                    // Drops the char that crossed the cap. With 23 ASCII chars present, one
                    // Chinese char makes 25, j falls back to 0 and the input is rejected. With 20
                    // present, two Chinese chars make exactly 24 and both are kept.
                    j--;
                }
                return source.subSequence(0, j); // 返回 source 的子串
            }
        }
    };

}
