package com.lorlenix.wygamesdk.pay;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.lorlenix.wygamesdk.common.WyGameHandler;
import com.lorlenix.wygamesdk.pay.web.WebPayFragment;
import com.lorlenix.wygamesdk.utils.FragmentUtil;
import com.lorlenix.wygamesdk.utils.ResourceUtil;

/**
 * Description :游戏打开的支付页面。The Intent's extras (order id, pay URL, is_show_web_pay) are
 * WebPayFragment's arguments.
 * PackageName : com.lorlenix.wygamesdk.pay
 */
public class WyPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourceUtil.init(this);
        WyGameHandler.payActivity = this;
        setContentView(ResourceUtil.getResourceId("wy_activity_pay", "layout"));
        if (savedInstanceState == null) {
            Fragment fragment = WebPayFragment.newInstance();
            fragment.setArguments(getIntent().getExtras());
            FragmentUtil.showFragment(getFragmentManager(), fragment, ResourceUtil.getResourceId("wy_content_fl", "id"));
        }
    }

    @Override
    protected void onDestroy() {
        // A wallet opened from this page must not close the next one.
        WyGameHandler.isThirdPartyPaying = false;
        super.onDestroy();
    }
}
