/*
 * Robolectric tests of the checkout activity. Each test starts it from an intent with access_key
 * and pay_mode, then checks what it loads, which dialogs it shows and the result it finishes with.
 * Reports reach it through the JavaScript interface registered as PwePayStatus, and links reach it
 * through its WebViewClient. Results are read as the result code plus the result and
 * payment_response extras.
 */
package com.mellalix.payment.kit;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import datamodels.PweConstants;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PWECheckoutActivityTest {
    /**
     * The page expected for access key key123 under pay_mode test;
     * startLoadsCheckoutPageWithStatusBridge checks the query appended to it.
     */
    private static final String PAGE = "https://testpay.paygateway.example/v2/pay/key123";

    private static PWECheckoutActivity start(String accessKey, String payMode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PWECheckoutActivity.class)
                .putExtra("access_key", accessKey)
                .putExtra("pay_mode", payMode);
        // setup() runs create, start and resume, so the parameter and network checks and the first
        // page load are done on return.
        return Robolectric.buildActivity(PWECheckoutActivity.class, intent).setup().get();
    }

    private static PWECheckoutActivity.PaymentStatusBridge bridge(PWECheckoutActivity activity) {
        // The object the activity registered with its web view under PwePayStatus, which the
        // checkout page calls.
        return (PWECheckoutActivity.PaymentStatusBridge) shadowOf(activity.pbwebview).getJavascriptInterface("PwePayStatus");
    }

    private static void clickInLatestDialog(int id) {
        // Needs a dialog to be showing; with none, this throws a NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(id).performClick();
    }

    private static void assertResult(PWECheckoutActivity activity, int code, String result, String response) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(code, shadow.getResultCode());
        assertEquals(result, shadow.getResultIntent().getStringExtra("result"));
        assertEquals(response, shadow.getResultIntent().getStringExtra("payment_response"));
    }

    @Test
    public void startLoadsCheckoutPageWithStatusBridge() {
        PWECheckoutActivity activity = start("key123", "test");

        // The query adds the platform identifier from PweHelper, the device's Android release and
        // a fixed SDK version.
        assertEquals(PAGE + "?platform_identifier=android&os_version=Android-" + Build.VERSION.RELEASE
                + "&sdk_version=v2_12_24", shadowOf(activity.pbwebview).getLastLoadedUrl());
        assertTrue(bridge(activity) != null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void badParametersShowErrorDialogThatEndsWithRetryFailError() {
        // An empty access_key is rejected before any page load; OK then ends with retry_fail_error
        // and names the bad parameter in error_msg.
        PWECheckoutActivity activity = start("", "test");
        assertNull(shadowOf(activity.pbwebview).getLastLoadedUrl());
        clickInLatestDialog(R.id.btn_alert_ok);
        assertResult(activity, RESULT_CANCELED, "retry_fail_error",
                "{\"error\":\"Invalid Parameter\",\"error_msg\":\" access_key ,\"}");

        // pay_mode live is not an accepted mode, so it is rejected the same way.
        activity = start("key123", "live");
        assertNull(shadowOf(activity.pbwebview).getLastLoadedUrl());
        clickInLatestDialog(R.id.btn_alert_ok);
        assertResult(activity, RESULT_CANCELED, "retry_fail_error", "{\"error\":\"Invalid Parameter\",\"error_msg\":\" pay_mode \"}");
    }

    @Test
    public void noNetworkShowsErrorDialogThatEndsWithServerError() {
        Context application = RuntimeEnvironment.getApplication();
        // With no active network, PweHelper.isNetworkAvailable returns false, and the activity
        // then builds no web view at all.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        PWECheckoutActivity activity = start("key123", "test");
        assertNull(activity.pbwebview);
        clickInLatestDialog(R.id.btn_alert_ok);
        assertResult(activity, RESULT_CANCELED, "error_server_error", "{\"error\":\"" + PweConstants.GENERIC_ERROR_TITLE
                + "\",\"error_msg\":\"" + PweConstants.NO_NETWORK_MESSAGE + "\"}");
    }

    @Test
    public void statusReportFromCheckoutPageEndsWithMappedResult() {
        PWECheckoutActivity activity = start("key123", "test");
        // A status of success finishes at once with RESULT_OK and passes the report on unchanged
        // as payment_response.
        bridge(activity).onResponse("{\"status\":\"success\"}");
        assertResult(activity, RESULT_OK, "payment_successfull", "{\"status\":\"success\"}");

        // The "success" key wins over "status".
        activity = start("key123", "test");
        String report = "{\"status\":\"success\",\"success\":\"bounced\"}";
        bridge(activity).onResponse(report);
        assertResult(activity, RESULT_CANCELED, "trxn_not_allowed", report);
    }

    @Test
    public void reportsThatAreMalformedOrFromAnotherOriginAreDropped() {
        PWECheckoutActivity activity = start("key123", "test");
        // Unparseable JSON is ignored and the checkout stays open.
        bridge(activity).onResponse("{\"status\":");
        assertFalse(activity.isFinishing());

        // From here the web view shows a page of another origin, so both kinds of report are
        // dropped.
        activity.pbwebview.loadUrl("https://elsewhere.example/pay");
        bridge(activity).onResponse("{\"status\":\"success\"}");
        bridge(activity).onErrorResponse("{\"success\":\"false\"}");
        // Five seconds covers the three-second wait of a failed error report, which shows that a
        // dropped report does not finish the checkout late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(activity.isFinishing());
        assertEquals("", activity.mLastResponse);
    }

    @Test
    public void failedErrorReportEndsCheckoutThreeSecondsLater() {
        PWECheckoutActivity activity = start("key123", "test");
        // A report with success false ends the checkout after three seconds, with description as
        // error and message as error_msg.
        bridge(activity).onErrorResponse("{\"success\":\"false\",\"description\":\"Declined\",\"message\":\"Card declined\"}");

        // 2900 ms is just before the delay runs out, and the next 100 ms reaches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertResult(activity, RESULT_CANCELED, "trxn_not_allowed", "{\"error\":\"Declined\",\"error_msg\":\"Card declined\"}");
    }

    private static boolean open(PWECheckoutActivity activity, String url) {
        WebViewClient client = shadowOf(activity.pbwebview).getWebViewClient();
        // The proxy answers every WebResourceRequest method with the parsed Uri, so only getUrl
        // gives a meaningful answer.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                PWECheckoutActivityTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // True means the activity handled the link itself and the web view does not load it.
        return client.shouldOverrideUrlLoading(activity.pbwebview, request);
    }

    @Test
    public void linksFromPageOpenOutsideLaunchUpiAppsOrStay() {
        PWECheckoutActivity activity = start("key123", "test");
        ShadowActivity shadow = shadowOf(activity);

        // A plain https link on another host is opened outside with ACTION_VIEW.
        assertTrue(open(activity, "https://paygateway.example/help"));
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://paygateway.example/help", intent.getDataString());

        // A upi link with package_name goes straight to that app.
        assertTrue(open(activity, "upi://pay?pa=shop@bank&package_name=com.bank.app"));
        assertEquals("com.bank.app", shadow.getNextStartedActivity().getPackage());

        // Without package_name, the upi link is offered through a chooser whose EXTRA_INTENT
        // carries the link.
        assertTrue(open(activity, "upi://pay?pa=shop@bank"));
        intent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        assertEquals("upi://pay?pa=shop@bank", ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // A checkout-page link carrying upi and package_name also launches that app.
        assertTrue(open(activity, PAGE + "?upi=1&package_name=com.bank.app"));
        assertEquals("com.bank.app", shadow.getNextStartedActivity().getPackage());

        assertTrue(open(activity, "intent://pay?pa=shop@bank#Intent;scheme=upi;package=com.bank.app;S.browser_fallback_url=x;end"));
        intent = shadow.getNextStartedActivity();
        assertEquals("upi://pay?pa=shop@bank", intent.getDataString());
        assertEquals("com.bank.app", intent.getPackage());

        // Another page of the checkout stays in the web view and starts nothing.
        assertFalse(open(activity, PAGE + "/step2"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void backGoesBackInHistoryElseCancelDialogKeepsOrEndsCheckout() {
        PWECheckoutActivity activity = start("key123", "test");
        ShadowWebView webView = shadowOf(activity.pbwebview);
        // With doHistory set and history to go back to, back steps back in the web view and shows
        // no dialog.
        activity.doHistory = true;
        webView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.doHistory = false;
        // Without doHistory, back opens a cancel dialog: OK keeps the checkout, and cancel ends it
        // with back_pressed.
        activity.onBackPressed();
        clickInLatestDialog(R.id.btn_alert_ok);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        clickInLatestDialog(R.id.btn_alert_cancel);
        assertResult(activity, RESULT_CANCELED, "back_pressed", "{\"error\":\"" + PweConstants.DEFAULT_CANCEL_ERROR + "\"}");
    }

    @Test
    public void cancelAfterFailedErrorReportEndsWithPaymentFailed() {
        PWECheckoutActivity activity = start("key123", "test");
        // Cancelling after a failed error report, before its three-second finish, gives
        // payment_failed with the description as error and the generic message as error_msg.
        bridge(activity).onErrorResponse("{\"success\":\"false\",\"description\":\"Declined\"}");
        activity.onBackPressed();
        clickInLatestDialog(R.id.btn_alert_cancel);
        assertResult(activity, RESULT_CANCELED, "payment_failed",
                "{\"error\":\"Declined\",\"error_msg\":\"" + PweConstants.GENERIC_ERROR_MESSAGE + "\"}");
    }
}
