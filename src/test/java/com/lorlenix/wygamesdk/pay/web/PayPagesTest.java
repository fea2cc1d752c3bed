/*
 * Robolectric tests that drive WyPayActivity, its H5 pay page and its check page through their
 * views and WebViewClient, while a SdkServerStandIn answers order checks over loopback HTTP. Each
 * test gets a fresh server and a callback that records every game callback as text in heard, so
 * assertions compare the exact sequence. Asynchronous steps are awaited with waitFor, which runs
 * main-looper tasks posted by RetrofitUtils until a condition holds. Static SDK state is shared
 * between tests: setUp resets the server URL and customer number, and the channel test restores
 * the channel number itself.
 */
package com.lorlenix.wygamesdk.pay.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorlenix.wygamesdk.R;
import com.lorlenix.wygamesdk.common.WyGameHandler;
import com.lorlenix.wygamesdk.fusion.FusionUtil;
import com.lorlenix.wygamesdk.pay.WyPayActivity;
import com.lorlenix.wygamesdk.stubs.SdkServerStandIn;
import com.sun.net.httpserver.HttpServer;

import core.app.config.constants.SdkConstants;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayPagesTest {

    /**
     * Links fed to the page's WebViewClient: one asks to return to the game, and the other uses a
     * wallet app's scheme that the pay page hands to another app.
     */
    private static final String ORDER = "order-1", RETURN_GAME = "wygamesdk://return_game", WEIXIN = "weixin://wap/pay?id=1";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each game callback, recorded as "onSuccess msg" or "onFail msg", in arrival order.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private SdkServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // A new server per test starts with no orders and no recorded checks, on its own free
        // port.
        server = new SdkServerStandIn();
        SdkConstants.sdkServerUrl = server.url();
        // Reset here because a test blanks it; the check page shows the contact line only when
        // this value is not empty.
        SdkConstants.customerQq = "10001";
        WyGameHandler.payCallBack = new WyGameHandler.PayCallBack() {
            @Override
            public void onSuccess(String msg) {
                heard.add("onSuccess " + msg);
            }

            @Override
            public void onFail(String msg) {
                heard.add("onFail " + msg);
            }
        };
    }

    @After
    public void tearDown() {
        // Stops the server's listener at once; the next test's server takes another free port.
        server.stop();
    }

    /** A null visible leaves is_show_web_pay out. */
    private ActivityController<WyPayActivity> start(Boolean visible, String orderId) {
        // The pay URL points at a path the server has no handler for; the tests only check which
        // URL the WebView was asked to load.
        Intent intent = new Intent(app, WyPayActivity.class).putExtra("wy_order_id", orderId).putExtra("wy_pay_url", server.url() + "/h5");
        // Leaving the extra out (null) and passing false both give a hidden page in the tests
        // below.
        if (visible != null) {
            intent.putExtra("is_show_web_pay", visible.booleanValue());
        }
        // setup() runs create, start and resume, so the pay fragment's views can be found as soon
        // as this returns.
        return Robolectric.buildActivity(WyPayActivity.class, intent).setup();
    }

    private static boolean follow(WebView webView, String url) {
        // Calls the WebViewClient the fragment installed, as a link click would; true means the
        // page took over the URL, and false means the WebView loads it itself.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static void tap(Activity page, int id) {
        page.findViewById(id).performClick();
    }

    private static WebView webView(Activity page) {
        return page.findViewById(R.id.wy_pay_wv);
    }

    /**
     * Opens a visible pay page and taps close; idling the main looper runs the fragment swap,
     * which leaves CheckPayStatusFragment in the container.
     */
    private Activity openCheckPage(String orderId) {
        Activity page = start(true, orderId).get();
        tap(page, R.id.wy_close_btn);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 15 s, draining main-looper tasks every 20 ms so results that
        // RetrofitUtils posts from OkHttp's thread reach the page and the callback.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each idle, so a condition that never holds fails with
            // "timed out" instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private long checksOf(String orderId) {
        // Counts the checks the server received for this order, e.g. 2 after two polls of order-1;
        // checks for other orders in the same test are not counted.
        return server.checks.stream().filter(c -> c.get("order_id").getAsString().equals(orderId)).count();
    }

    @Test
    public void visiblePayShowsAndLoadsThePage() {
        Activity page = start(true, ORDER).get();
        assertTrue(page.findViewById(R.id.wy_h5_pay_ll).isShown());
        assertTrue(page.findViewById(R.id.wy_close_btn).isShown());
        assertEquals(server.url() + "/h5", shadowOf(webView(page)).getLastLoadedUrl());
        assertTrue(webView(page).getSettings().getJavaScriptEnabled());
        assertTrue(webView(page).getSettings().getDomStorageEnabled());
    }

    @Test
    public void hiddenPayLoadsUnderASpinnerThatGoesAfterTheDelay() throws Exception {
        // Taken before the page starts, so the elapsed time covers the whole time the spinner is
        // up.
        long started = System.currentTimeMillis();
        Activity page = start(null, ORDER).get();
        // Without the is_show_web_pay extra the H5 block is hidden, yet the pay URL is still
        // loaded behind a spinner that cannot be cancelled.
        assertEquals(View.GONE, page.findViewById(R.id.wy_h5_pay_ll).getVisibility());
        assertEquals(server.url() + "/h5", shadowOf(webView(page)).getLastLoadedUrl());
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在等待支付中...", shadowOf(spinner).getMessage());
        assertFalse(shadowOf(spinner).isCancelable());
        // The spinner must go away by itself, and no sooner than 3 s of wall-clock time after the
        // page started.
        waitFor(() -> !spinner.isShowing());
        assertTrue(System.currentTimeMillis() - started >= 3000);
    }

    @Test
    public void hiddenPaySpinnerGoesAtOnceOnALoadError() {
        WebView webView = webView(start(false, ORDER).get());
        // A load error (here code -2) dismisses the spinner at once with no looper idle; the HTTP
        // error path is checked on a second page with a null request and response.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net", null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        webView = webView(start(false, ORDER).get());
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, null, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void walletLinksOpenTheWalletAppOtherSchemesAreSwallowedAndHttpLoads() {
        Activity page = start(true, ORDER).get();
        // Links in other schemes are swallowed without starting anything, while https is left to
        // the WebView and does not mark a wallet as paying.
        assertTrue(follow(webView(page), "tel:10086"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(follow(webView(page), "https://pay.local/next"));
        assertFalse(WyGameHandler.isThirdPartyPaying);

        // The wallet link starts a VIEW intent that carries the same URL in a new task, sets
        // isThirdPartyPaying and keeps the pay page open.
        assertTrue(follow(webView(page), WEIXIN));
        Intent wallet = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wallet.getAction());
        assertEquals(WEIXIN, wallet.getDataString());
        assertTrue((wallet.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(WyGameHandler.isThirdPartyPaying);
        assertFalse(page.isFinishing());
    }

    @Test
    public void missingWalletAppToastsDropsTheOrderAndCloses() {
        // With this set, Robolectric throws ActivityNotFoundException for intents that no activity
        // resolves, acting as if the wallet app were not installed.
        shadowOf(app).checkActivities(true);
        Activity page = start(true, ORDER).get();
        assertTrue(follow(webView(page), WEIXIN));
        // The failure shows a toast, clears currentOrderId to "" and finishes the page.
        assertEquals("请检查是否已安装客户端", ShadowToast.getTextOfLatestToast());
        assertEquals("", WyGameHandler.currentOrderId);
        assertTrue(page.isFinishing());
    }

    @Test
    public void closeHandsTheOrderToTheCheckPageOnceOrClosesThePage() {
        Activity page = start(true, ORDER).get();
        WebView webView = webView(page);
        // Close replaces the pay page with the check page and passes the order id in its arguments
        // under wy_order_id.
        tap(page, R.id.wy_close_btn);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Fragment shown = page.getFragmentManager().findFragmentById(R.id.wy_content_fl);
        assertEquals(ORDER, ((CheckPayStatusFragment) shown).getArguments().getString("wy_order_id"));
        // After close, the old WebView's return link is still taken over, but it neither swaps the
        // check page again nor finishes the page; on a hidden page the same link finishes the
        // page.
        assertTrue(follow(webView, RETURN_GAME));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, page.getFragmentManager().findFragmentById(R.id.wy_content_fl));
        assertFalse(page.isFinishing());

        Activity hidden = start(false, ORDER).get();
        assertTrue(follow(webView(hidden), RETURN_GAME));
        assertTrue(hidden.isFinishing());
    }

    @Test
    public void hiddenPayClosesOnReturnFromTheWalletAndTheNextPageStaysOpen() {
        ActivityController<WyPayActivity> first = start(false, ORDER);
        follow(webView(first.get()), WEIXIN);
        // Pausing and then resuming is how returning from the wallet app looks to the page; with
        // isThirdPartyPaying set, the hidden page finishes on resume.
        first.pause().resume();
        assertTrue(first.get().isFinishing());
        // Destroying the first page clears isThirdPartyPaying in WyPayActivity.onDestroy, so the
        // next hidden page, which setup() resumes, must stay open.
        first.destroy();
        assertFalse(start(false, "order-2").get().isFinishing());
    }

    @Test
    public void checkPageShowsItsButtonsAndContactLineAndSwallowsBack() {
        Activity page = openCheckPage(ORDER);
        assertTrue(page.findViewById(R.id.wy_already_cancel_pay_tv).isShown());
        assertTrue(page.findViewById(R.id.wy_already_complete_pay_tv).isShown());
        // The contact line takes the number from SdkConstants.customerQq, here "10001" from setUp.
        assertEquals("联系客服QQ：10001", ((TextView) page.findViewById(R.id.wy_please_call_customer_q_tv)).getText().toString());
        // Back is sent as a full down and up pair, and the check page must keep the activity open.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(page.isFinishing());

        // An empty customer number hides the contact line; setUp sets "10001" again for the next
        // test.
        SdkConstants.customerQq = "";
        assertFalse(openCheckPage(ORDER).findViewById(R.id.wy_please_call_customer_q_tv).isShown());
    }

    @Test
    public void cancelTellsTheGameAndCloses() {
        Activity page = openCheckPage(ORDER);
        tap(page, R.id.wy_already_cancel_pay_tv);
        // Cancel reports onFail synchronously, so heard can be read with no looper idle.
        assertEquals(Arrays.asList("onFail 已取消支付"), heard);
        assertTrue(page.isFinishing());
    }

    @Test
    public void completedCountsDownAndPollsUntilPaid() throws Exception {
        // The order exists but is unpaid, so each check is answered "ok" with pay_status "0" and
        // polling continues.
        server.addOrder(ORDER);
        Activity page = openCheckPage(ORDER);
        tap(page, R.id.wy_already_complete_pay_tv);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping completed hides the button area and shows a countdown that starts at 12.
        assertFalse(page.findViewById(R.id.wy_adk_pay_ly).isShown());
        assertEquals("12", ((TextView) page.findViewById(R.id.wy_count_down_tv)).getText().toString());
        assertTrue(page.findViewById(R.id.wy_count_down_tv).isShown());
        // Two checks while the order is unpaid show that the page polls and reports nothing until
        // payment.
        waitFor(() -> checksOf(ORDER) >= 2);
        assertTrue(heard.isEmpty());
        // Once the server returns "1", the next check reports onSuccess and finishes the page.
        server.markPaid(ORDER);
        waitFor(() -> !heard.isEmpty());
        assertEquals(Arrays.asList("onSuccess 支付成功"), heard);
        assertTrue(page.isFinishing());
    }

    @Test
    public void aLaterOrderGetsSixChecksThroughAnswersOtherThanOkThenFailsOnce() throws Exception {
        // One paid order goes through first, so the failing order below comes later in the same
        // run.
        server.addOrder(ORDER);
        server.markPaid(ORDER);
        tap(openCheckPage(ORDER), R.id.wy_already_complete_pay_tv);
        waitFor(() -> heard.size() == 1);

        // The stand-in answers an unknown order with a status other than "ok". The sixth check is
        // answered "paid" after the page has already reported the failure and closed.
        Activity page = openCheckPage("unknown");
        tap(page, R.id.wy_already_complete_pay_tv);
        // After the fifth check, the short sleep lets its answer be handled before the order turns
        // paid.
        waitFor(() -> checksOf("unknown") == 5);
        Thread.sleep(300);
        server.markPaid("unknown");
        // Waits for both the failure and the sixth check, which the server now answers as paid.
        waitFor(() -> heard.size() == 2 && checksOf("unknown") == 6);
        // The extra time and the idle let any task posted for the sixth answer run, so the list
        // below also shows that no second success was reported.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onSuccess 支付成功", "onFail 支付失败"), heard);
        assertTrue(page.isFinishing());
    }

    @Test
    public void anHttpErrorOrAnUnreadableAnswerFails() throws Exception {
        // A second server on a free loopback port answers every path with 200 and the text "oops",
        // which is not JSON.
        HttpServer unreadable = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        unreadable.createContext("/", exchange -> {
            // A length of 0 makes HttpServer send the body chunked, with no declared length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("oops".getBytes());
            exchange.close();
        });
        unreadable.start();
        // The first URL adds a base path in front of /order/check, which has no context on the
        // server, so it answers 404 and RetrofitUtils turns that into onError; the second URL
        // gives the unreadable 200 answer.
        for (String url : Arrays.asList(server.url() + "/missing", "http://127.0.0.1:" + unreadable.getAddress().getPort())) {
            SdkConstants.sdkServerUrl = url;
            // Cleared on each round so the assertion sees only that round's callbacks.
            heard.clear();
            Activity page = openCheckPage(ORDER);
            tap(page, R.id.wy_already_complete_pay_tv);
            waitFor(() -> !heard.isEmpty());
            assertEquals(Arrays.asList("onFail 支付失败"), heard);
            assertTrue(page.isFinishing());
        }
        // Only this server is stopped here; the one from setUp is stopped in tearDown.
        unreadable.stop(0);
    }

    @Test
    public void contactOpensTheChatOrToastsAndCloses() {
        Activity page = openCheckPage(ORDER);
        tap(page, R.id.wy_please_call_customer_q_tv);
        // The contact tap starts a chat link built from the customer number and finishes the page.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10001&version=1", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(page.isFinishing());

        // When no app resolves the chat link, a toast is shown instead and the page still
        // finishes.
        shadowOf(app).checkActivities(true);
        page = openCheckPage(ORDER);
        tap(page, R.id.wy_please_call_customer_q_tv);
        assertEquals("请检查是否已安装客户端", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void closingTheCheckPageChecksTheOrderForAChannelOtherThanZero() throws Exception {
        // The first cancel runs under the channel number from resources, which the finally block
        // takes to be "0"; it must send no check, as the total of 1 below confirms.
        tap(openCheckPage("own-order"), R.id.wy_already_cancel_pay_tv);
        // Set after a page has run ResourceUtil.init, which the singleton's field initializer
        // needs on first use.
        FusionUtil.getInstance().channelNum = "7";
        try {
            tap(openCheckPage(ORDER), R.id.wy_already_cancel_pay_tv);
            waitFor(() -> checksOf(ORDER) == 1);
        } finally {
            // Restored because the singleton outlives this test, and later cancels would otherwise
            // send checks.
            FusionUtil.getInstance().channelNum = "0";
        }
        // Exactly one check arrives, for ORDER, with channel_num "7" taken from RequestBodyUtil.
        assertEquals(1, server.checks.size());
        assertEquals("7", server.checks.get(0).get("channel_num").getAsString());
    }
}
