/*
 * Declares the storage contract for a bounded queue of MQTT messages, each with an id and a
 * caller-chosen tag, with byte accounting, a drop count and named long counters; MemoryQueue keeps
 * it in memory.
 */
package com.rennerio.scadaops.mqtt;

import java.nio.charset.StandardCharsets;
import java.util.List;

interface MessageQueue extends AutoCloseable {

  record Entry(long id, MqttTransport.Message message, long tag) {}

  record Limits(
      long maxRecords,
      long maxBytes,
      PublisherSettings.Overflow overflow,
      PublisherSettings.QueueMode mode) {}

  final class StorageException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    StorageException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  boolean append(MqttTransport.Message message, long tag);

  void prepend(List<MqttTransport.Message> messages, long tag);

  List<Entry> peek(long afterId, int limit);

  void remove(long id);

  long size();

  long bytes();

  long dropped();

  void limits(Limits limits);

  long counter(String key, long fallback);

  void saveCounter(String key, long value);

  @Override
  void close();

  static long weight(MqttTransport.Message message) {
    // Charges 32 bytes per entry on top of the payload and the UTF-8 topic bytes: topic a/b with a
    // 10-byte payload weighs 45.
    return 32L
        + message.payload().length
        + message.topic().getBytes(StandardCharsets.UTF_8).length;
  }
}
