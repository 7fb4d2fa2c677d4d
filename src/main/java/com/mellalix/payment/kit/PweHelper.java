package com.mellalix.payment.kit;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import datamodels.PweConstants;

public class PweHelper {
    // The checkout hands itself in; none of the helpers needs it yet.
    public PweHelper(Activity activity) {
    }

    public static String getPlatformIdentifier() {
        return "android";
    }

    // pay_mode has been checked by validateParams; "prod" and "production" get the production checkout.
    public String resolveBaseUrl(String payMode) {
        // Matching is exact and case-sensitive, so "Test" or "DEV" also falls through to the
        // production base.
        if ("test".equals(payMode)) {
            return "https://testpay.paygateway.example";
        } else if ("dev".equals(payMode)) {
            return "https://devpay.paygateway.example";
        }
        return PweConstants.DEFAULT_BASE_URL;
    }

    /**
     * False when the service is missing, when no network is active, or when the active one is not
     * connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
