package com.mellalix.payment.kit;

/** Ids of the views that the checkout looks up, from the R that aapt makes. */
public final class ResourceIds {
    public static final int webview_pwe_payment = R.id.webview_pwe_payment;
    public static final int text_error_title = R.id.text_error_title;
    public static final int text_error_desc = R.id.text_error_desc;
    public static final int btn_alert_ok = R.id.btn_alert_ok;
    public static final int btn_alert_cancel = R.id.btn_alert_cancel;

    private ResourceIds() {
    }
}
