/*
 * Registers extra notification channel types and lists the descriptors of those registered, with
 * each registration tied to the handle register returns; EXTEND is a namespaced identifier kept
 * beside SERVICE.
 */
package com.rennerio.scadaops.sdk.alarms;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.List;

/** Registers extension channel types. */
public interface NotificationExtensions {
    NamespacedId SERVICE =
            new NamespacedId("com.rennerio.scadaops.alarms/channel-extensions");
    NamespacedId EXTEND =
            new NamespacedId("com.rennerio.scadaops/alarms.extend");

    /** Registers a channel type; closing the result revokes the registration. */
    AutoCloseable register(Invocation invocation, NotificationChannelType channel);

    /** Registered extension descriptors. */
    List<NotificationChannelType.Descriptor> channels(Invocation invocation);
}
