/*
 * resend takes a predecessor delivery and a comment and returns the new Delivery, while close
 * records a Review from a primary and a secondary code. ADMIN is a namespaced identifier kept
 * beside SERVICE, and MAX_NOTE is a plain constant that this interface does not check.
 */
package com.rennerio.scadaops.sdk.alarms;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.UUID;

/** Administrative resend and closure of notification deliveries. */
public interface NotificationReview {
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.alarms/notification-review");
    NamespacedId ADMIN =
            new NamespacedId("com.rennerio.scadaops/alarms.notification.admin");
    int MAX_NOTE = 1024;

    /** Resends a delivery. */
    AlarmNotifications.Delivery resend(Invocation invocation, UUID predecessor, String comment);
    /** Closes a delivery. */
    NotificationOperations.Review close(Invocation invocation, UUID deliveryId, String primaryCode,
                                        String secondaryCode);
}
