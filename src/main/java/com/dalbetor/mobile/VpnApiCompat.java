/*
 * Groups three static one-call wrappers over Android foreground service, VPN builder and window
 * inset APIs.
 */
package com.dalbetor.mobile;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.view.WindowInsets;

public abstract class VpnApiCompat {
    public static void startForegroundService(
        final DalbeTorVpnService service,
        final Notification notification
    ) {
        // Passes DalbeTorVpnService.NOTIFICATION_ID and declares the data sync foreground service
        // type in a single startForeground call.
        service.startForeground(
                DalbeTorVpnService.NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }


    public static void disableMetered(final VpnService.Builder builder) {
        // Marks the network being built as unmetered.
        builder.setMetered(false);
    }

    public static WindowInsets.Builder createWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }


}
