package com.mellalix.payment.kit;

/** Ids of the layouts that the checkout inflates, from the R that aapt makes. */
public final class LayoutResources {
    public static final int activity_pwecoupons = R.layout.activity_pwecoupons;
    public static final int pwe_error_dialog = R.layout.pwe_error_dialog;

    private LayoutResources() {
    }
}
