/*
 * Hosts a payment checkout page in a WebView and turns the page's outcome into an activity result
 * for the caller. onCreate checks the network, reads access_key and pay_mode from the launching
 * intent and validates them. It then registers a JavaScript bridge and loads the checkout URL
 * built from the resolved base URL. PaymentWebViewClient filters navigation, handing gateway and
 * UPI links to other apps, while PaymentStatusBridge takes status JSON from the page and maps it
 * through handleStatus. finish is only called from returnResult, so every ending puts a result key
 * and a JSON payload in the result intent.
 */
package com.mellalix.payment.kit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import datamodels.PweConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class PWECheckoutActivity extends AppCompatActivity {
    public WebView pbwebview;
    public PweHelper pweHelper;

    /**
     * access_key and pay_mode come from the launching intent; pay_mode must be prod, production,
     * test or dev before the checkout loads.
     */
    public String access_key = "";
    public String pay_mode = "production";
    /**
     * loadCheckout replaces this with the URL resolved from pay_mode, and isCheckoutPageUrl
     * compares pages against it to decide whether bridge calls are accepted.
     */
    public String base_url = PweConstants.DEFAULT_BASE_URL;
    /**
     * While false, the back key never walks WebView history and always opens the cancel dialog.
     */
    public boolean doHistory = false;

    public String error_title = "";
    public String error_msg = "";

    /**
     * Holds the app package taken from the last intent link parsed by parseIntentUrl;
     * getPendingPackage reads it back.
     */
    public String gPackage_name = "";
    /**
     * Set only by onErrorResponse with the raw string; empty means no error response arrived,
     * which the cancel dialog uses to choose between a plain back_pressed result and the stored
     * error.
     */
    public String mLastResponse = "";

    /**
     * Reads the "success" key when present, else "status"; org.json coerces a boolean false to the
     * string "false". If neither key exists the exception is caught and "" is returned, which
     * handleStatus maps to payment_failed.
     */
    public final String getPaymentStatus(JSONObject jSONObject) {
        String status = "";
        try {
            status = jSONObject.getString(!jSONObject.has("success") ? "status" : "success");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Maps the status string to a case number, then to a result code and result key. Example:
     * "pending" gives case 1, RESULT_OK and payment_pending; "dropped" gives case 3,
     * RESULT_CANCELED and user_cancelled; "failure", "failed" and unknown strings reach the
     * default payment_failed. The raw response string passes through unchanged.
     */
    public final void handleStatus(JSONObject jSONObject, String responseStr) {
        String returnResponse;
        int resultCode;
        String paymentStatus = getPaymentStatus(jSONObject);
        int i;
        switch (paymentStatus) {
            case "success":
                i = 0;
                break;
            case "userCancelled":
                i = 2;
                break;
            case "dropped":
                i = 3;
                break;
            case "bounced":
                i = 4;
                break;
            // The string "false" comes from a success key holding false and maps to
            // txn_session_timeout.
            case "false":
                i = 5;
                break;
            case "failure":
                i = 6;
                break;
            case "failed":
                i = 7;
                break;
            case "pending":
                i = 1;
                break;
            default:
                i = -1;
        }
        switch (i) {
            case 0:
                resultCode = RESULT_OK;
                returnResponse = "payment_successfull";
                break;
            case 1:
                resultCode = RESULT_OK;
                returnResponse = "payment_pending";
                break;
            case 2:
                resultCode = RESULT_CANCELED;
                returnResponse = "user_cancelled";
                break;
            case 3:
                resultCode = RESULT_CANCELED;
                returnResponse = "user_cancelled";
                break;
            case 4:
                resultCode = RESULT_CANCELED;
                returnResponse = "trxn_not_allowed";
                break;
            case 5:
                resultCode = RESULT_CANCELED;
                returnResponse = "txn_session_timeout";
                break;
            default:
                resultCode = RESULT_CANCELED;
                returnResponse = "payment_failed";
                break;
        }
        returnResult(returnResponse, responseStr, resultCode);
    }

    /**
     * True only when the URL's host equals the fixed gateway host, ignoring case; a URL with no
     * host yields null and so false.
     */
    public final boolean isGatewayHostUrl(String url) {
        try {
            return "paygateway.example".equalsIgnoreCase(Uri.parse(url).getHost());
        } catch (Exception e) {
            Log.e("Exception", e.getMessage());
            return false;
        }
    }

    /**
     * A failure to start the viewer is rethrown as RuntimeException, so the WebView client can
     * catch it and let the WebView load the link instead.
     */
    public final void startViewIntent(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            throw new RuntimeException("Error: " + e.getMessage());
        }
    }

    /**
     * With a package the intent goes straight to that app; with an empty package a chooser titled
     * "Pay with..." is shown. Any failure, such as no app handling the link, is only logged.
     */
    public final void launchIntent(String url, String packageName) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
                startActivity(intent);
            } else {
                startActivity(Intent.createChooser(intent, "Pay with..."));
            }
        } catch (Exception e) {
            Log.e("Exception :", e.toString());
        }
    }

    /**
     * Returns null when the package_name query parameter is absent or parsing fails.
     */
    public final String getPackageNameFromUrl(String url) {
        try {
            return Uri.parse(url).getQueryParameter("package_name");
        } catch (Exception e) {
            Log.e("Exception", "Error extracting package name: " + e.getMessage(), e);
            return null;
        }
    }

    // Turns an intent link into a upi link and remembers the target app package.
    public final String parseIntentUrl(String url) {
        try {
            // A URL that does not start with "intent" returns "" rather than null.
            String upiUrl = "";
            if (url.startsWith("intent")) {
                gPackage_name = url.substring(url.lastIndexOf(";package=") + 9, url.lastIndexOf(";S.browser_fallback_url="));
                upiUrl = url.split("#Intent")[0].replace("intent", "upi");
            }
            return upiUrl;
        } catch (Exception e) {
            Log.e("Exception", e.getMessage());
            return null;
        }
    }

    public final void setupWebView() {
        this.pbwebview = findViewById(R.id.webview_pwe_payment);
        WebSettings settings = this.pbwebview.getSettings();
        // JavaScript and DOM storage are needed by the checkout page and the PwePayStatus bridge;
        // script may also open windows without a user gesture.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        this.pbwebview.setHapticFeedbackEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Consuming every long click suppresses the WebView's text selection and context menu.
        this.pbwebview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * Bad values only show the error dialog here; whether the page loads is still decided by
     * validateParams in onCreate. A missing pay_mode throws a NullPointerException on equals,
     * which lands in the generic catch with the "Unable to parse parameters" message.
     */
    public final void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                access_key = extras.getString("access_key");
                pay_mode = extras.getString("pay_mode");
                if (access_key == null || access_key.isEmpty()) {
                    throw new IllegalArgumentException("access_key is null or empty");
                } else if (!(pay_mode.equals("prod") || pay_mode.equals("production") || pay_mode.equals("test") || pay_mode.equals("dev"))) {
                    throw new IllegalArgumentException("Invalid pay_mode");
                }
            } catch (IllegalArgumentException e) {
                error_msg = e.getMessage();
                showErrorDialog(error_title, error_msg, "retry_fail_error");
            } catch (Exception | Error e2) {
                error_msg = "Unable to parse parameters: " + e2.getMessage();
                showErrorDialog(error_title, error_msg, "retry_fail_error");
            }
        }
    }

    private boolean isCheckoutPageUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            Uri page = Uri.parse(url);
            Uri base = Uri.parse(base_url);
            String baseHost = base.getHost();
            String baseScheme = base.getScheme();
            return baseHost != null && baseHost.equalsIgnoreCase(page.getHost())
                    && baseScheme != null && baseScheme.equalsIgnoreCase(page.getScheme())
                    && base.getPort() == page.getPort();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Must run after setupWebView, since pbwebview is null until then.
     */
    public final void addJavascriptInterface(Object bridge, String name) {
        pbwebview.addJavascriptInterface(bridge, name);
    }

    public final void addStatusBridge() {
        addJavascriptInterface(new PaymentStatusBridge(), "PwePayStatus");
    }

    /**
     * Resolves base_url from pay_mode first, so isCheckoutPageUrl compares against the origin
     * actually loaded. Example: access key "abc" yields base_url + "/v2/pay/abc" with
     * platform_identifier, os_version "Android-" plus the OS release, and sdk_version appended as
     * encoded query parameters.
     */
    public final void loadCheckout(WebView webView, String access_key) {
        String platformIdentifier = PweHelper.getPlatformIdentifier();
        base_url = pweHelper.resolveBaseUrl(pay_mode);
        String url = Uri.parse(base_url + "/v2/pay/" + access_key)
                .buildUpon()
                .appendQueryParameter("platform_identifier", platformIdentifier)
                .appendQueryParameter("os_version", "Android-" + Build.VERSION.RELEASE)
                .appendQueryParameter("sdk_version", "v2_12_24")
                .build()
                .toString();

        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back walks WebView history only when doHistory is true and history exists; otherwise it
        // asks whether to cancel.
        if (!doHistory || !this.pbwebview.canGoBack()) {
            showCancelDialog("Cancel Transaction", "Are you sure you want to cancel this transaction?");
        } else {
            this.pbwebview.goBack();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_pwecoupons);
        this.pweHelper = new PweHelper(this);

        String err_title;
        String error;
        String error_key;

        // Without a network the WebView is never set up and only the server error dialog is shown.
        if (PweHelper.isNetworkAvailable(this)) {
            setupWebView();

            readIntentExtras();

            // Returning true marks console messages as handled, so page console output is dropped.
            pbwebview.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    return true;
                }
            });

            pbwebview.setWebViewClient(new PaymentWebViewClient());

            // The bridge is registered before loadUrl so the first page load already sees
            // PwePayStatus; on success onCreate returns early and skips the error dialog.
            if (validateParams()) {
                addStatusBridge();
                loadCheckout(pbwebview, access_key);
                return;
            } else {
                err_title = this.error_title;
                error = this.error_msg;
                error_key = "retry_fail_error";
            }
        } else {
            err_title = PweConstants.GENERIC_ERROR_TITLE;
            error = PweConstants.NO_NETWORK_MESSAGE;
            error_key = "error_server_error";
        }
        showErrorDialog(err_title, error, error_key);
    }

    /**
     * The OK button only dismisses and leaves the payment in progress; the underlined cancel text
     * is what ends the activity.
     */
    public void showCancelDialog(String title, String desc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        View viewGroup = LayoutInflater.from(this).inflate(R.layout.pwe_error_dialog, null);
        builder.setView(viewGroup);
        builder.setCancelable(false);
        TextView title_view = viewGroup.findViewById(R.id.text_error_title);
        TextView desc_view = viewGroup.findViewById(R.id.text_error_desc);
        Button btnOk = viewGroup.findViewById(R.id.btn_alert_ok);
        TextView btnCancel = viewGroup.findViewById(R.id.btn_alert_cancel);
        // Underline the cancel text
        btnCancel.setPaintFlags(btnCancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // show runs before texts and listeners are set; if creating or showing throws, the
        // activity finishes with a generic server error instead.
        final AlertDialog dialog;
        try {
            dialog = builder.create();
            dialog.show();
        } catch (Exception unused) {
            finishWithError(PweConstants.GENERIC_ERROR_TITLE, PweConstants.GENERIC_ERROR_MESSAGE, "error_server_error");
            return;
        }
        title_view.setText(title);
        desc_view.setText(desc);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // With no stored error response, finishes as RESULT_CANCELED with key back_pressed
                // and a JSON error holding the default cancel message.
                if (mLastResponse.isEmpty() || mLastResponse.length() == 0) {
                    JSONObject jSONObject = new JSONObject();
                    try {
                        jSONObject.put("error", PweConstants.DEFAULT_CANCEL_ERROR);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    finishWithResult(PWECheckoutActivity.this, "back_pressed", jSONObject.toString(), RESULT_CANCELED);
                } else {
                    // With a stored response, the activity finishes only when its success field is
                    // "false"; otherwise, or on unparsable JSON, the dialog just closes and the
                    // checkout stays open.
                    try {
                        JSONObject jSONObject = new JSONObject(mLastResponse);
                        if (jSONObject.optString("success").equals("false")) {
                            String description = optStringOrDefault(jSONObject, "description", "Transaction failed");
                            String message = optStringOrDefault(jSONObject, "message", PweConstants.GENERIC_ERROR_MESSAGE);
                            finishWithError(description, message, "payment_failed");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * The only visible button, labeled "Try Again", finishes the activity with the given title,
     * description and key; INVISIBLE keeps the cancel view's space in the layout.
     */
    public void showErrorDialog(String err_title, String err_desc, String error_key) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        View viewGroup = LayoutInflater.from(this).inflate(R.layout.pwe_error_dialog, null);
        builder.setView(viewGroup);
        builder.setCancelable(false);
        TextView title_view = viewGroup.findViewById(R.id.text_error_title);
        TextView desc_view = viewGroup.findViewById(R.id.text_error_desc);
        Button btnOk = viewGroup.findViewById(R.id.btn_alert_ok);
        TextView btnCancel = viewGroup.findViewById(R.id.btn_alert_cancel);
        btnOk.setText("Try Again");
        btnCancel.setVisibility(View.INVISIBLE);

        final AlertDialog dialog;
        try {
            dialog = builder.create();
            dialog.show();
        } catch (Exception unused) {
            finishWithError(PweConstants.GENERIC_ERROR_TITLE, PweConstants.GENERIC_ERROR_MESSAGE, "error_server_error");
            return;
        }
        title_view.setText(err_title);
        desc_view.setText(err_desc);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finishWithError(err_title, err_desc, error_key);
                dialog.dismiss();
            }
        });
    }

    /**
     * Always finishes with RESULT_CANCELED and a payload such as {"error":"Invalid
     * Parameter","error_msg":" pay_mode "}.
     */
    public void finishWithError(String title, String message, String resultKey) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("error", title);
            jSONObject.put("error_msg", message);
        } catch (JSONException unused) {
        }
        returnResult(resultKey, jSONObject.toString(), RESULT_CANCELED);
    }

    /**
     * Sets error_title and error_msg for onCreate's dialog. When both values are bad, the pay_mode
     * message overwrites the access_key one; when only access_key is bad, isValid copies
     * isAccessKeyValid and stays false. A null access_key throws on the first equals call and is
     * caught with the same outcome.
     */
    public final boolean validateParams() {
        boolean isValid = false, isAccessKeyValid = true;
        error_title = "Invalid Parameter";
        try {
            if (this.access_key.equals("") || this.access_key.isEmpty() || this.access_key == null) {
                this.error_msg = " access_key ,";
                isAccessKeyValid = false;
            }
        } catch (Exception | Error e) {
            this.error_msg = " access_key ,";
            isAccessKeyValid = false;
        }
        try {
            // A null or unsupported pay_mode fails validation, so the checkout does not load.
            if (this.pay_mode != null && (this.pay_mode.equals("prod") || (pay_mode.equals("production") || pay_mode.equals("test") || pay_mode.equals("dev")))) {
                isValid = isAccessKeyValid;
            } else {
                this.error_msg = " pay_mode ";
            }
        } catch (Exception | Error e) {
            this.error_msg = " pay_mode ";
        }
        return isValid;
    }

    /**
     * The caller receives the key under "result" and the JSON text under "payment_response".
     */
    public final void returnResult(String result, String response, int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("payment_response", response);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * These static forwarders let the inner classes reach the activity's methods and fields
     * through an explicit activity argument.
     */
    public static void deliverResponse(PWECheckoutActivity activity, JSONObject jSONObject, String responseStr) {
        activity.handleStatus(jSONObject, responseStr);
    }

    public static String getLastResponse(PWECheckoutActivity activity) {
        return activity.mLastResponse;
    }

    public static String setLastResponse(PWECheckoutActivity activity, String resp) {
        activity.mLastResponse = resp;
        return resp;
    }

    public static boolean isGatewayHost(PWECheckoutActivity activity, String url) {
        return activity.isGatewayHostUrl(url);
    }

    public static void openUrl(PWECheckoutActivity activity, String url) {
        activity.startViewIntent(url);
    }

    public static String extractPackageName(PWECheckoutActivity activity, String url) {
        return activity.getPackageNameFromUrl(url);
    }

    public static void launchUpiApp(PWECheckoutActivity activity, String upiUrl, String packageName) {
        activity.launchIntent(upiUrl, packageName);
    }

    public static String parseUpiFromIntent(PWECheckoutActivity activity, String url) {
        return activity.parseIntentUrl(url);
    }

    public static String getPendingPackage(PWECheckoutActivity activity) {
        return activity.gPackage_name;
    }

    public static void finishWithResult(PWECheckoutActivity activity, String result, String resultStr, int code) {
        activity.returnResult(result, resultStr, code);
    }

    /**
     * isNull is true both for a missing key and for JSON null, so both give the default; other
     * values come back as strings from optString.
     */
    public static String optStringOrDefault(JSONObject jSONObject, String key, String defaultValue) {
        if (jSONObject.isNull(key)) {
            return defaultValue;
        }
        return jSONObject.optString(key, defaultValue);
    }

    /**
     * Returning false lets the WebView load a link itself; returning true means the link was
     * handed elsewhere.
     */
    public class PaymentWebViewClient extends WebViewClient {


        public PaymentWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            try {
                String link = request.getUrl().toString();
                if (PweHelper.isNullOrEmpty(link)) {
                    Log.e("Exception", "URL is null or empty.");
                    return false;
                } else if (isGatewayHost(PWECheckoutActivity.this, link)) {
                    try {
                        openUrl(PWECheckoutActivity.this, link);
                        return true;
                    } catch (Exception e) {
                        Log.e("Exception", e.getMessage());
                        return false;
                    }
                } else if (link.startsWith("upi://")) {
                    String packageName = extractPackageName(PWECheckoutActivity.this, link);
                    if (PweHelper.isNullOrEmpty(packageName)) {
                        launchUpiApp(PWECheckoutActivity.this, link, "");
                        return true;
                    } else {
                        launchUpiApp(PWECheckoutActivity.this, link, packageName);
                        return true;
                    }
                } else if (link.contains("&package_name=")) {
                    String packageName2 = extractPackageName(PWECheckoutActivity.this, link);
                    if (PweHelper.isNullOrEmpty(packageName2)) {
                        return false;
                    } else {
                        launchUpiApp(PWECheckoutActivity.this, link, packageName2);
                        return true;
                    }
                } else if (!link.startsWith("intent")) {
                    return false;
                } else {
                    // parseUpiFromIntent also stores the package that getPendingPackage reads, so
                    // it must run first.
                    String upiUrl = parseUpiFromIntent(PWECheckoutActivity.this, link);
                    if (upiUrl != null) {
                        launchUpiApp(PWECheckoutActivity.this, upiUrl, getPendingPackage(PWECheckoutActivity.this));
                        return true;
                    }
                    Log.e("Exception", "Failed to extract UPI URL");
                    return false;
                }
            } catch (Exception e2) {
                Log.e("Exception", e2.getMessage());
                return false;
            }
        }
    }
    /**
     * Page JavaScript calls these methods on a WebView thread, not the UI thread, so work touching
     * pbwebview is posted with runOnUiThread.
     */
    public class PaymentStatusBridge {
        public PaymentStatusBridge() {
        }

        @JavascriptInterface
        @SuppressLint({"JavascriptInterface"})
        public void onErrorResponse(final String str) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Calls are ignored unless the current page is on the checkout origin.
                    if (pbwebview == null || !isCheckoutPageUrl(pbwebview.getUrl())) {
                        return;
                    }
                    // The raw text is stored before parsing, so even unparsable input sends the
                    // cancel dialog down its stored-response path.
                    setLastResponse(PWECheckoutActivity.this, str);
                    try {
                        JSONObject jSONObject = new JSONObject(str);
                        if (jSONObject.optString("success").equals("false")) {
                            final String description = optStringOrDefault(jSONObject, "description", "Transaction failed");
                            final String message = optStringOrDefault(jSONObject, "message", PweConstants.GENERIC_ERROR_MESSAGE);
                            // A success value of "false" finishes the activity with
                            // trxn_not_allowed after 3000 ms; the Handler is created on the UI
                            // thread, so the delayed finish runs there.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    finishWithError(description, message, "trxn_not_allowed");
                                }
                            }, 3000L);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        @SuppressLint({"JavascriptInterface"})
        public void onResponse(final String str) {
            // Parsing happens on the calling thread; invalid JSON is dropped before any UI work.
            try {
                final JSONObject jSONObject = new JSONObject(str);
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (pbwebview == null || !isCheckoutPageUrl(pbwebview.getUrl())) {
                            return;
                        }
                        deliverResponse(PWECheckoutActivity.this, jSONObject, str);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
