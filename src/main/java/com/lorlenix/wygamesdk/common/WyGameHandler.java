/*
 * Static state shared by the game and the pay pages: the game's callback, the current order, the
 * open pay activity and whether a wallet app was launched. closePayPage finishes the recorded
 * activity and does nothing when none is set.
 */
package com.lorlenix.wygamesdk.common;

import android.app.Activity;

/**
 * Description :SDK与游戏之间的全局状态
 * PackageName : com.lorlenix.wygamesdk.common
 */
public class WyGameHandler {

    //是否已唤起第三方支付
    public static boolean isThirdPartyPaying = false;

    //当前订单号
    public static String currentOrderId = "";

    //游戏设置的支付回调
    public static PayCallBack payCallBack;

    //当前的支付页面
    public static Activity payActivity;

    public interface PayCallBack {
        void onSuccess(String msg);

        void onFail(String msg);
    }

    /**
     * 关闭支付页面
     */
    public static void closePayPage() {
        if (payActivity != null) {
            payActivity.finish();
        }
    }
}
