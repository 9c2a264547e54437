/*
 * Handles the result broadcast of a package-install session. It opens the system confirm screen
 * when Android asks for one, ignores success, and turns every other status into a message for the
 * customer. Failures are passed on as an ACTION_FAILED broadcast, limited to this app, that
 * carries the text in a message extra.
 */
package com.zenranor.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Receives the PackageInstaller session outcome and reports failures to the
 * app via a broadcast.
 *
 * STATUS_SUCCESS (0) needs nothing, and STATUS_PENDING_USER_ACTION (-1) is not
 * a failure but the request to display the system confirm screen.
 */
public class InstallReceiver extends BroadcastReceiver {

    /** Carries a human install-failure message to the foreground screen. */
    static final String ACTION_FAILED = "com.zenranor.store.INSTALL_FAILED";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Status and detail text are read from the extras that PackageInstaller puts on the result
        // intent.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Show the system confirm screen. If Android refuses, tell the
            // customer rather than leaving a spinner that never resolves.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // Without a confirm intent, nothing is started or reported.
            if (confirm != null) {
                // NEW_TASK is needed because a receiver's context is not an activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirm);
                } catch (Exception startFailure) {
                    fail(context, "the TV would not show the install pop-up. "
                            + "Open the store again and retry.");
                }
            }
            // Returning here means a pending confirmation is never reported as a failure.
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) return;

        // Any other code: translate Android's verdict into words the customer
        // can act on.
        fail(context, describe(status,
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
    }

    private static void fail(Context context, String message) {
        // setPackage limits delivery to this app's own receivers.
        context.sendBroadcast(new Intent(ACTION_FAILED)
                .setPackage(context.getPackageName())
                .putExtra("message", message));
    }

    private static String describe(int status, String detail) {
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return "the install was cancelled.";
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                return "this TV blocked the install.";
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                return "an older copy installed from somewhere else is in the " +
                        "way. Uninstall it, then try again.";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                return "this app is not compatible with this TV.";
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return "not enough free space on this TV.";
            default:
                // Statuses not listed keep their numeric code in the message.
                return "Android couldn't install this one (code " + status + ").";
        }
    }
}
