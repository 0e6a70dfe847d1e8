/*
 * Full-screen dialog for creating or editing a custom habit: the user types a title, picks one of
 * 30 local icons, or taps a matching habit from a server search, and the result reaches
 * OnReturnListener as a HabitRecordBean. retBean is the one result object that the icon grid, the
 * search list and the OK button all write into. editHabit switches to edit mode, which keeps the
 * bean's id and stops searching; outside it each OK tap draws a new id. Search results go into
 * searchHabitBeans, the same list the list adapter reads, so each change to it is followed by
 * notifyDataSetChanged.
 */
package com.melsavio.grow.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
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
import com.melsavio.grow.adapter.CustomHabitIconAdapter;
import com.melsavio.grow.base.CommonAdapterRV;
import com.melsavio.grow.base.ViewHolderRV;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.SearchHabitBean;
import com.melsavio.grow.util.CubeUtil;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.UIUtil;
import com.melsavio.utils.ui.ToastUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CustomHabitAddDialog extends Dialog {

    TextView left, right;
    /**
     * callable is stored by setListener but no handler here runs it; dismissListener runs only
     * from the cancel button.
     */
    Runnable callable, dismissListener;
    boolean isDismiss = true;
    private RecyclerView icon_rv;
    private MaxHeightRecyclerView habit_list_rv;
    private CustomHabitIconAdapter customHabitIconAdapter;
    private CommonAdapterRV listAdapter;
    private Context mContext;
    private EditText editText;
    private ImageView habit_icon;
    private InputMethodManager inputMethodManager;
    /**
     * Set only by editHabit and never reset; true keeps retBean's id on OK, skips searching and is
     * passed on to the listener.
     */
    private boolean editMode;

    private List<SearchHabitBean> searchHabitBeans = new ArrayList<SearchHabitBean>();
    /**
     * Shared result object; editHabit swaps in the caller's bean, so later icon picks and titles
     * are written into that caller-owned object.
     */
    private HabitRecordBean retBean = new HabitRecordBean();

    /**
     * Local mipmap names shown in the icon grid; a tap stores the name at that position in
     * retBean.icon.
     */
    private String[] customIconArray = new String[]{"icon_001", "icon_002", "icon_003",
            "icon_004", "icon_005", "icon_006", "icon_007", "icon_008", "icon_009", "icon_010",
            "icon_011", "icon_012", "icon_013", "icon_014", "icon_015",
            "icon_016", "icon_017", "icon_018", "icon_019", "icon_020",
            "icon_021", "icon_022", "icon_023", "icon_024", "icon_025",
            "icon_026", "icon_027", "icon_028", "icon_029", "icon_030"};

    public CustomHabitAddDialog(@NonNull Context context) {
        super(context, R.style.DlgAdjustNothing);
        setContentView(R.layout.dlg_custom_habit_add);
        mContext = context;
        left = findViewById(R.id.dialog_cancel);
        right = findViewById(R.id.dialog_ok);
        icon_rv = findViewById(R.id.icon_rv);
        habit_list_rv = findViewById(R.id.habit_list_rv);
        editText = findViewById(R.id.editText);
        // Caps the title at 12 chars; longer pasted text is cut by the filter.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12) {
        }});
        habit_icon = findViewById(R.id.habit_icon);

        // Hides the keyboard before closing, and hides it even when isDismiss keeps the dialog
        // open.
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
        // Comes after setCanceledOnTouchOutside, which in the framework can turn cancelability
        // back on, so the back key does not close the dialog; closing goes through the buttons, a
        // search item or transparent_layout.
        setCancelable(false);
        viewEventProcess();
        initIconList();
        initHabitList();
        // Fetched last; only show, showSoftInput and hideSoftInput use it, all after construction.
        inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void viewEventProcess() {
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editMode) {
                    // A new id is drawn on every tap outside edit mode, before the empty check, so
                    // a tap with an empty title still replaces retBean.id.
                    retBean.id = CubeUtil.creatCustomId();
                }
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    ToastUtils.showToast(mContext,
                            mContext.getString(R.string.habit_custom_title_empty), Toast.LENGTH_SHORT);
                } else {
                    // No icon picked falls back to the first local icon name.
                    if (TextUtils.isEmpty(retBean.icon)) {
                        retBean.icon = "icon_001";
                    }
                    retBean.title = editText.getText().toString();
                    // Closes before notifying, so the listener runs after dismiss has been called.
                    if (isDismiss) {
                        dismiss();
                    }
                    if (onReturnListener != null) {
                        onReturnListener.onReturn(editMode, retBean);
                    }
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
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In edit mode typing never searches, so the list keeps its last results.
                if (editMode) return;

                if (TextUtils.isEmpty(s)) {
                    // Clearing empty text empties the list; the size check skips a refresh when it
                    // is already empty.
                    if (searchHabitBeans.size() > 0) {
                        searchHabitBeans.clear();
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    // One request per text change. A success for text that has changed since is
                    // dropped; else it clears and refills the list.
                    String query = s.toString();
                    HttpService.getInstance().startRequest(RequestUtil.searchHabits(s.toString()),
                            new HttpService.CZCallBack<List<SearchHabitBean>>() {
                                @Override
                                public void onSuccess(List<SearchHabitBean> result) {
                                    if (!query.equals(editText.getText().toString())) {
                                        return;
                                    }
                                    searchHabitBeans.clear();
                                    // Keeps the first result for each title, e.g. titles Run,
                                    // Read, Run give Run, Read.
                                    for (SearchHabitBean http : result) {
                                        boolean allow = true;
                                        for (SearchHabitBean s : searchHabitBeans) {
                                            if (s.title.equals(http.title)) {
                                                allow = false;
                                                break;
                                            }
                                        }
                                        if (allow) {
                                            searchHabitBeans.add(http);
                                        }
                                    }
                                    listAdapter.notifyDataSetChanged();
                                }

                                // A failed request leaves the current list untouched.
                                @Override
                                public void onFail(String msg) {

                                }
                            });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void show() {
        // Attributes are set after super.show: the window takes the display's full size from
        // getSize and is anchored to the bottom.
        super.show();
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        Display d = window.getWindowManager().getDefaultDisplay();
        Point p = new Point();
        d.getSize(p);
        lp.height = p.y;
        lp.width = p.x;
        window.setAttributes(lp);
        // Each show asks for the keyboard, not only the first.
        showSoftInput();
    }

    public int getToolBarHeight() {
        int[] attrs = new int[]{R.attr.actionBarSize};
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        // Returns -1 when the theme has no actionBarSize value.
        final int toolBarHeight = ta.getDimensionPixelSize(0, -1);
        // The TypedArray must be recycled after reading; the value is copied out first.
        ta.recycle();
        return toolBarHeight;
    }

    private void showSoftInput() {
        // Posted 100 ms later on the edit text so the request runs after the window has been
        // shown.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }
        }, 100);
    }

    private void hideSoftInput() {
        // Uses the edit text's window token; the flags of 0 apply no extra conditions.
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static CustomHabitAddDialog create(Context context) {
        return new CustomHabitAddDialog(context);
    }

    private OnReturnListener onReturnListener;

    public CustomHabitAddDialog setReturnListener(OnReturnListener onReturnListener) {
        this.onReturnListener = onReturnListener;
        return this;
    }

    public CustomHabitAddDialog setListener(Runnable callable) {
        this.callable = callable;
        return this;
    }

    public CustomHabitAddDialog setDismissListener(Runnable dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    /**
     * Call after create and before show; it replaces retBean with the caller's bean, so the
     * listener later gets that same object back.
     */
    public CustomHabitAddDialog editHabit(HabitRecordBean bean) {
        this.retBean = bean;
        // editMode is still false here, so this setText triggers the text watcher and starts one
        // search for the bean's title.
        editText.setText(bean.title);
        // getIdentifier returns 0 when no mipmap has that name.
        habit_icon.setImageResource(mContext.getResources().getIdentifier(bean.icon,
                "mipmap", mContext.getPackageName()));
        editMode = true;
        return this;
    }

    private void initIconList() {
        // Five columns, so the 30 icons fill 6 rows.
        icon_rv.setLayoutManager(new GridLayoutManager(mContext, 5,
                GridLayoutManager.VERTICAL, false));
        customHabitIconAdapter = new CustomHabitIconAdapter(mContext, customIconArray);
        icon_rv.setAdapter(customHabitIconAdapter);
        customHabitIconAdapter.setOnItemClickListener(new CustomHabitIconAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String icon_res) {
                // Takes the name from customIconArray by position; icon_res from the adapter is
                // not used.
                retBean.icon = customIconArray[position];
                habit_icon.setImageResource(mContext.getResources().getIdentifier(customIconArray[position],
                        "mipmap", mContext.getPackageName()));
            }
        });
    }

    private void initHabitList() {
        habit_list_rv.setLayoutManager(new LinearLayoutManager(mContext));
        // The list grows up to 150dp tall, then scrolls.
        habit_list_rv.setMaxHeight(UIUtil.dp2px(150));
        listAdapter = new CommonAdapterRV<SearchHabitBean>(mContext, searchHabitBeans,
                R.layout.custom_habit_item) {
            @Override
            public void convert(ViewHolderRV holder, SearchHabitBean bean) {
                ImageView icon = holder.getView(R.id.icon);
                // A non-empty icon is loaded through Picasso with the first local icon as
                // placeholder; an empty one uses that local icon directly.
                if (!TextUtils.isEmpty(bean.icon)) {
                    Picasso.get().load(bean.icon).placeholder(R.mipmap.icon_001).into(icon);
                } else {
                    holder.setImageResource(R.id.icon, R.mipmap.icon_001);
                }
                TextView name = holder.getView(R.id.name);
                name.setText(bean.title);
                TextView info = holder.getView(R.id.info);
                // add_num plus a space is passed into the string resource's format argument.
                info.setText(mContext.getString(R.string.habit_custom_same_use, bean.add_num + " "));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Copies the search result into retBean, so its icon becomes the string
                        // Picasso loaded from, not a local mipmap name; in edit mode this
                        // overwrites the edited bean's id too.
                        retBean.id = bean.id;
                        retBean.title = bean.title;
                        retBean.icon = bean.icon;
                        if (isDismiss) {
                            dismiss();
                        }
                        if (onReturnListener != null) {
                            onReturnListener.onReturn(editMode, retBean);
                        }
                    }
                });
            }
        };
        habit_list_rv.setAdapter(listAdapter);
    }

    /**
     * Receives the editMode flag and retBean, which is one object for the dialog's whole life.
     */
    public interface OnReturnListener {
        void onReturn(boolean editMode, HabitRecordBean bean);

    }
}
