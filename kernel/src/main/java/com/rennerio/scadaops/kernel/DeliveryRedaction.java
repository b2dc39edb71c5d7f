/*
 * Masks the recipient of notification delivery records while keeping enough to tell deliveries
 * apart. URLs keep their scheme and host, email addresses keep their first character and domain,
 * and phone numbers keep their last four digits. Anything else becomes the mask.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;

import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

/// Redacts delivery recipients of notification attempts.
public final class DeliveryRedaction {
    static final String MASK = "***";
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9 ()./-]{4,32}");
    private DeliveryRedaction() {}

    public static List<AlarmNotifications.Delivery> redact(List<AlarmNotifications.Delivery> deliveries) {
        return deliveries.stream().map(DeliveryRedaction::redact).toList();
    }

    /**
     * Records with no recipient pass through unchanged; otherwise only the recipient is replaced
     * in a copy.
     */
    public static AlarmNotifications.Delivery redact(AlarmNotifications.Delivery d) {
        return d.to() == null ? d : new AlarmNotifications.Delivery(d.time(), d.pipelineId(), d.pipeline(),
                d.occurrenceId(), d.alarm(), d.stage(), d.channel(), recipient(d.to()), d.outcome(), d.detail(),
                d.id(), d.receipt(), d.receiptTime(), d.block());
    }

    public static String recipient(String to) {
        String text = to.strip();
        // URLs are checked before the @ test because a URL may carry an @ in its user part.
        if (text.contains("://")) return url(text);
        int at = text.lastIndexOf('@');
        if (at >= 0) return email(text, at);
        if (PHONE.matcher(text).matches()) return phone(text);
        return MASK;
    }

    private static String email(String text, int at) {
        // For ops@plant this gives o***@plant.
        String domain = text.substring(at + 1), first = at > 0 ? text.substring(0, 1) : "";
        return first + MASK + "@" + domain;
    }

    private static String phone(String text) {
        String digits = text.replaceAll("[^0-9]", "");
        // Matching text may hold fewer than four digits, such as "(-) 12", and is then masked
        // whole.
        if (digits.length() < 4) return MASK;
        return MASK + digits.substring(digits.length() - 4);
    }

    private static String url(String text) {
        try {
            URI uri = URI.create(text);
            if (uri.getScheme() == null || uri.getHost() == null) return MASK;
            // Path, query, port and user part are dropped; unparsable text is masked whole.
            return uri.getScheme() + "://" + uri.getHost() + "/" + MASK;
        } catch (IllegalArgumentException ex) { return MASK; }
    }
}
