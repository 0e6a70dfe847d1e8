/*
 * Secondary screen that shows feedback, license, terms or gift content in one container. The
 * string resource id passed to startManagerInfo becomes both the toolbar title and the key that
 * picks the fragment. An id outside the four handled ones stops creation with an exception.
 */
package com.melsavio.grow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.melsavio.grow.base.BaseActivity;
import com.melsavio.grow.fragment.FeedbackFragment;
import com.melsavio.grow.fragment.GiftDeliveruFragment;
import com.melsavio.grow.fragment.LicenseTermsFragment;
import com.githang.statusbar.StatusBarCompat;

/**
 * 管理关于意见反馈隐私许可的activity
 */

public class ManagerInfoActivity extends BaseActivity {

    private Toolbar mToolBar;
    private TextView mBtnRight;
    private int mTitleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, which matches no case in showFragmentByType and so throws
        // there.
        mTitleId = getIntent().getIntExtra("Title", 0);
        setContentView(R.layout.activity_manager_info);
        mToolBar = findViewById(R.id.toolbar);
        mBtnRight = findViewById(R.id.toolbar_right);
        setSupportActionBar(mToolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitleId);
        }
        showFragmentByType();
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.white), true);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The toolbar's home button simply closes this screen.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void showFragmentByType() {
        Fragment toShow = null;
        // The cases compare resource ids, so callers must pass exactly these string ids.
        switch (mTitleId) {
            case R.string.menu_feedback:
                toShow = FeedbackFragment.newInstance();
                break;
            case R.string.menu_terms_conditions:
                // The same fragment class serves terms and license, with the boolean true for
                // license.
                toShow = LicenseTermsFragment.newInstance(false);
                break;
            case R.string.menu_license:
                toShow = LicenseTermsFragment.newInstance(true);
                break;
            case R.string.gift_my:
                toShow = GiftDeliveruFragment.newInstance();
                break;
            default:
                break;
        }
        if (toShow == null) {
            throw new IllegalArgumentException("无效的 id");
        }
        // replace clears anything already in manager_container, so only one content fragment is
        // ever shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.manager_container, toShow)
                .commitAllowingStateLoss();
    }

    /***
     * @param secType 使用资源的id
     */
    public static void startManagerInfo(Context context, int secType) {
        Intent intent = new Intent(context, ManagerInfoActivity.class);
        intent.putExtra("Title", secType);
        context.startActivity(intent);
    }

    /**
     * Gives hosted fragments access to the toolbar's right-hand text view.
     */
    public TextView getToolbarRight() {
        return mBtnRight;
    }
}
