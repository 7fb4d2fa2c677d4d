package com.mellalix.payment.kit;

/** Ids of the style of the checkout's dialogs, from the R that aapt makes. */
public final class StyleResources {
    public static final int CustomAlertDialog = R.style.CustomAlertDialog;

    private StyleResources() {
    }
}
