/*
 * Turns a publisher's ResourceStatus metrics into a ContributedService with two budgets, queued
 * messages and queued bytes, checked against limits from the store-and-forward settings. The state
 * comes from the resource state and is raised to EXHAUSTED when either budget is reached, unless
 * it is DOWN. failed() builds a DOWN entry with no budgets from just a name and a problem text.
 */
package com.rennerio.scadaops.mqtt;

import java.util.UUID;

/// Maps a publisher's status and queue settings to its contributed health service: a full
/// queue is reported as exhausted, and without store-and-forward the queue is bounded at
/// `10 000` messages.
final class PublisherHealth {

  static final String PREFIX = "publisher.";

  private PublisherHealth() {}

  static String id(UUID publisherId) {
    return PREFIX + publisherId;
  }

  static com.rennerio.scadaops.sdk.health.ContributedService of(UUID id,
      PublisherSettings settings, com.rennerio.scadaops.sdk.ResourceStatus status) {
    // With store-and-forward off and maxRecords 50 000 the limit is 10 000; with it on, 50 000.
    long records = recordLimit(settings.storeAndForward());
    var f = settings.storeAndForward();
    long limitBytes = f.maxBytes();
    // These read the values refreshStatus wrote; a missing or non-numeric entry counts as 0.
    long queued = number(status.metrics(), "buffered");
    long bytes = number(status.metrics(), "bufferedBytes");
    var budgets = java.util.List.of(
        new com.rennerio.scadaops.sdk.health.ContributedService.Budget(
            "queue.messages", "Queued messages", queued, records, "messages"),
        new com.rennerio.scadaops.sdk.health.ContributedService.Budget(
            "queue.bytes", "Queued bytes", bytes, limitBytes, "bytes"));
    var state = state(status);
    String reason = reason(status, queued);
    // A full queue overrides the state unless the publisher is down.
    boolean full = queued >= records || bytes >= limitBytes;
    if (full && state != com.rennerio.scadaops.sdk.health.ContributedService.State.DOWN) {
      state = com.rennerio.scadaops.sdk.health.ContributedService.State.EXHAUSTED;
      reason = "Queue full; overflow " + settings.storeAndForward().overflow();
    }
    return new com.rennerio.scadaops.sdk.health.ContributedService(
        id(id), label(settings.name()), state, reason, null, budgets, "device-connection");
  }

  static com.rennerio.scadaops.sdk.health.ContributedService failed(
      UUID id, String name, String problem) {
    return new com.rennerio.scadaops.sdk.health.ContributedService(
        id(id), label(name), com.rennerio.scadaops.sdk.health.ContributedService.State.DOWN,
        problem, null, java.util.List.of(), "device-connection");
  }

  static long recordLimit(PublisherSettings.StoreAndForward f) {
    // Returns maxRecords as is when enabled, otherwise the smaller of maxRecords and 10 000.
    return f.enabled() ? f.maxRecords() : Math.min(10_000L, f.maxRecords());
  }

  private static com.rennerio.scadaops.sdk.health.ContributedService.State state(
      com.rennerio.scadaops.sdk.ResourceStatus status) {
    return switch (status.state()) {
      case RUNNING -> com.rennerio.scadaops.sdk.health.ContributedService.State.READY;
      case DEGRADED -> com.rennerio.scadaops.sdk.health.ContributedService.State.DEGRADED;
      case STARTING -> com.rennerio.scadaops.sdk.health.ContributedService.State.ALIVE;
      // FAILED and any other unlisted state map to DOWN.
      default -> com.rennerio.scadaops.sdk.health.ContributedService.State.DOWN;
    };
  }

  private static String reason(com.rennerio.scadaops.sdk.ResourceStatus status, long queued) {
    // A missing "connected" entry counts as not connected.
    boolean connected = Boolean.TRUE.equals(status.metrics().get("connected"));
    if (status.state() == com.rennerio.scadaops.sdk.ResourceStatus.State.FAILED) {
      return status.message();
    }
    if (status.state() == com.rennerio.scadaops.sdk.ResourceStatus.State.STARTING) {
      return "Starting";
    }
    // Being disconnected is reported before the RUNNING check, with the queue depth in the text.
    if (!connected) return "Not connected; " + queued + " message(s) queued";
    if (status.state() == com.rennerio.scadaops.sdk.ResourceStatus.State.RUNNING) {
      return "Connected; " + queued + " message(s) queued";
    }
    // Covers DEGRADED while connected, such as a source problem or a subclass waiting reason.
    return status.message();
  }

  private static String label(String name) {
    return "MQTT publisher " + name;
  }

  private static long number(java.util.Map<String, Object> metrics, String key) {
    return metrics.get(key) instanceof Number n ? n.longValue() : 0;
  }
}
