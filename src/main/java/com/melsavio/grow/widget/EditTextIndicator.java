/*
 * Turns a TextView into a counter for a linked EditText: while the box has focus it shows used/max
 * as halved numbers and marks itself selected at the limit, and without focus it shows only the
 * icon. setEditText does all the wiring and must be called once before use; its afterTextChanged
 * trims text whose DataUtil length passes max, and tapping the counter focuses the box.
 */
package com.melsavio.grow.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melsavio.grow.R;
import com.melsavio.grow.util.DataUtil;

/**
 * 编辑框字数计数器
 */

public class EditTextIndicator extends AppCompatTextView {
    private Context mCtx;
    private Drawable mIcon;
    /**
     * Set by setEditText, in the units DataUtil.stringLegth returns; setIndicator halves it for
     * display.
     */
    private int max;

    public EditTextIndicator(Context context) {
        this(context, null);
    }

    public EditTextIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        mCtx = context;
        mIcon = getResources().getDrawable(R.drawable.edit_white);
        // Bounds are needed because setCompoundDrawables draws with the drawable's own bounds, not
        // its intrinsic size.
        mIcon.setBounds(0, 0, mIcon.getIntrinsicWidth(), mIcon.getIntrinsicHeight());
    }

    public void setEditText(final EditText edit, final int max) {
        this.max = max;
        this.setCompoundDrawables(mIcon, null, null, null);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unfocused, the pencil stays and no count shows.
                if (edit.hasFocus()) {
                    setIndicator(DataUtil.stringLegth(s.toString()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trims only text longer than max; changing s here re-runs the watchers on the
                // shortened text.
                if (!TextUtils.isEmpty(s) && (DataUtil.stringLegth(s.toString()) > max)) {
                    int index = DataUtil.stringMaxIndex(s.toString(), max);
                    if (index > 0) {
                        // Removes the span from the index stringMaxIndex gives for max to the one
                        // it gives for the full length; an index of 0 or less deletes nothing.
                        s.delete(index, DataUtil.stringMaxIndex(s.toString(), DataUtil.stringLegth(edit.getText().toString())));
                    }
                }
            }
        });

        edit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focused: icon off and count on. Unfocused: icon back and text cleared.
                setCompoundDrawables(hasFocus ? null : mIcon, null, null, null);
                if (hasFocus) {
                    setIndicator(DataUtil.stringLegth(edit.getText().toString()));
                } else {
                    setText("");
                }
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focuses the box and asks for the keyboard with SHOW_IMPLICIT.
                edit.requestFocus();
                InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                // Puts the cursor after the last character.
                edit.setSelection(edit.getText().length());
            }
        });
    }

    private void setIndicator(int length) {
        setCompoundDrawables(null, null, null, null);
        // Selected from length equal to max upward, so a selector can mark the limit.
        setSelected(length >= max);
        // Both numbers are halved with integer division, e.g. length 7 and max 24 show 3/12.
        setText((length / 2) + "/" + (max / 2));
    }
}
