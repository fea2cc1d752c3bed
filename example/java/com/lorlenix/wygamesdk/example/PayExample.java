/*
 * Example: a game's part of a pay, played under Robolectric against the SDK server stand-in.
 * Run it with: mvn test -Dtest=PayExample
 */
package com.lorlenix.wygamesdk.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorlenix.wygamesdk.R;
import com.lorlenix.wygamesdk.common.WyGameHandler;
import com.lorlenix.wygamesdk.pay.WyPayActivity;
import com.lorlenix.wygamesdk.stubs.SdkServerStandIn;

import core.app.config.constants.SdkConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayExample {

    @Test
    public void pay() throws Exception {
        SdkServerStandIn server = new SdkServerStandIn();
        server.addOrder("order-1001");

        // The game's part: the SDK server, the customer number, the callback and the pay page.
        SdkConstants.sdkServerUrl = server.url();
        SdkConstants.customerQq = "10001";
        final String[] heard = new String[1];
        WyGameHandler.payCallBack = new WyGameHandler.PayCallBack() {
            @Override
            public void onSuccess(String msg) {
                heard[0] = "onSuccess(" + msg + ")";
            }

            @Override
            public void onFail(String msg) {
                heard[0] = "onFail(" + msg + ")";
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WyPayActivity.class)
                .putExtra(app.getString(R.string.wy_order_id), "order-1001")
                .putExtra(app.getString(R.string.wy_key_pay_url), server.url() + "/h5/pay?order_id=order-1001")
                .putExtra("is_show_web_pay", true);
        Activity payPage = Robolectric.buildActivity(WyPayActivity.class, intent).setup().get();

        // The player pays in the H5 page, closes it and taps completed on the order check page.
        server.markPaid("order-1001");
        payPage.findViewById(R.id.wy_close_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        payPage.findViewById(R.id.wy_already_complete_pay_tv).performClick();
        long end = System.currentTimeMillis() + 15000;
        while (heard[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("The game's pay callback heard: " + heard[0]);
        server.stop();
        assertNotNull(heard[0]);
    }
}
