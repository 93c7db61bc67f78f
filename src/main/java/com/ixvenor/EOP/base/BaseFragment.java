/*
 * Base fragment that runs the subclass's view and data set-up once for each new root view, and
 * calls resumeDatas on every resume.
 */
package com.ixvenor.EOP.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briroza.platform.framework.utils.DialogUtils;

/**
 * Subclasses inflate mRootView in onCreateView and then return super.onCreateView(...), which
 * runs initViews and initDatas once for each new root view.
 */
public abstract class BaseFragment extends Fragment {

    protected View mRootView;
    protected DialogUtils progressDialogUtil = DialogUtils.getInstants();

    private View initializedView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Compares identity: a reused mRootView skips set-up and a new one reruns it. A null
        // mRootView equals the initial null, so nothing runs.
        if (mRootView != initializedView) {
            initializedView = mRootView;
            initViews();
            initDatas();
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, which comes after initDatas.
        resumeDatas();
    }

    protected View findViewById(int id) {
        // Only works once mRootView has been inflated.
        return mRootView.findViewById(id);
    }

    protected abstract void initViews();

    protected abstract void initDatas();

    protected abstract void resumeDatas();
}
