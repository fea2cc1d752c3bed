package com.lorlenix.wygamesdk.base;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

/**
 * Description :SDK页面基类
 * PackageName : com.lorlenix.wygamesdk.base
 */
public class BaseFragment extends Fragment implements View.OnTouchListener {

    /**
     * Consumes every touch on the page's root, so taps don't fall through to the game below.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
