/*
 * The flag is saved in the fragment's arguments, and onCreateView reads it back to choose one of
 * two string resources for a single TextView.
 */
package com.melsavio.grow.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsavio.grow.R;

/**
 * Shows the licence (isLicense true) or the terms and conditions.
 */
public class LicenseTermsFragment extends Fragment {
    private static final String KEY_IS_LICENSE = "is_license";

    /**
     * Arguments are kept by the framework, so the choice survives the fragment being recreated.
     */
    public static LicenseTermsFragment newInstance(boolean isLicense) {
        LicenseTermsFragment fragment = new LicenseTermsFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_LICENSE, isLicense);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_license_terms, container, false);
        // With no arguments, or with the flag false, the terms text is shown.
        boolean isLicense = getArguments() != null && getArguments().getBoolean(KEY_IS_LICENSE);
        TextView text = root.findViewById(R.id.tv_license_terms);
        text.setText(isLicense ? R.string.license_text : R.string.terms_text);
        return root;
    }
}
