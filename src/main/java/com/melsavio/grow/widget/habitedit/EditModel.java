/*
 * ViewModel holding the edit type and a local target as LiveData, so components sharing it can
 * observe both.
 */
package com.melsavio.grow.widget.habitedit;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.melsavio.grow.data.bean.TargetBean;

public class EditModel extends ViewModel {

    public MutableLiveData<String> editTypeData = new MutableLiveData<>();
    public MutableLiveData<TargetBean> localTargetBean = new MutableLiveData<>();
}
