/*
 * Drives the checkout by hand under Robolectric instead of asserting. run reads its inputs from
 * system properties and prints what the checkout shows and returns. It stops early when no web
 * view was made.
 */
package com.mellalix.payment.kit;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The merchant app's part, run on demand (see README): starts the checkout with the access_key and
 * pay_mode system properties, prints the page it loads, hands the "report" property to the page
 * bridge as the checkout page does, and prints the result that the merchant app receives.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutHost {

    @Test
    public void run() {
        // An unset access_key becomes empty, which the checkout rejects with an error dialog;
        // pay_mode defaults to production.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PWECheckoutActivity.class)
                .putExtra("access_key", System.getProperty("access_key", ""))
                .putExtra("pay_mode", System.getProperty("pay_mode", "production"));
        // setup() takes the activity through create, start and resume, so validation and the page
        // load are done by the next line.
        PWECheckoutActivity activity = Robolectric.buildActivity(PWECheckoutActivity.class, intent).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Error dialog: " + ((TextView) dialog.findViewById(R.id.text_error_title)).getText()
                    + " - " + ((TextView) dialog.findViewById(R.id.text_error_desc)).getText());
        }
        // The web view stays null when there is no network, so there is no page or bridge to
        // report to.
        if (activity.pbwebview == null) {
            return;
        }
        // With rejected parameters the web view exists but loaded nothing, so this prints null.
        System.out.println("Loaded: " + shadowOf(activity.pbwebview).getLastLoadedUrl());
        Object bridge = shadowOf(activity.pbwebview).getJavascriptInterface("PwePayStatus");
        String report = System.getProperty("report");
        if (bridge != null && report != null) {
            System.out.println("Report: " + report);
            ((PWECheckoutActivity.PaymentStatusBridge) bridge).onResponse(report);
            // Runs tasks the report posted to the main looper that are due now; it does not
            // advance the clock, so a delayed task stays queued.
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity shadow = shadowOf(activity);
        System.out.println("Finished: " + activity.isFinishing() + ", result code: " + shadow.getResultCode());
        // Null until the checkout sets a result intent, so an unfinished checkout prints no
        // extras.
        if (shadow.getResultIntent() != null) {
            System.out.println("result: " + shadow.getResultIntent().getStringExtra("result"));
            System.out.println("payment_response: " + shadow.getResultIntent().getStringExtra("payment_response"));
        }
    }
}
