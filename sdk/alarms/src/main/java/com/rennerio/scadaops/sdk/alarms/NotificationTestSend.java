/*
 * send takes a selected id, an alarm id, a channel name and a recipient address and returns the
 * resulting Delivery; TEST is a namespaced identifier kept beside SERVICE.
 */
package com.rennerio.scadaops.sdk.alarms;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.UUID;

/** Sends a test notification. */
public interface NotificationTestSend {
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.alarms/notification-test");
    NamespacedId TEST = new NamespacedId("com.rennerio.scadaops/alarms.notification.test");

    AlarmNotifications.Delivery send(Invocation invocation, UUID selectedId, UUID alarmId,
                                     String channel, String recipientAddress);
}
