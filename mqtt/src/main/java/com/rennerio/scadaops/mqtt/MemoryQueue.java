/*
 * Keeps queued MQTT messages in memory, ordered by numeric id so the smallest id is the head that
 * peek returns first. Every change goes through put and removeEntry, which keep the entry map, the
 * byte total and the per-topic index in step. Every public method is synchronized on the queue.
 * Input over the limits is either refused or given room by evicting from the head, and each loss
 * is counted in dropped.
 */
package com.rennerio.scadaops.mqtt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class MemoryQueue implements MessageQueue {
  private final TreeMap<Long, MessageQueue.Entry> entries = new TreeMap<>();
  /**
   * In LATEST mode, maps each topic to the id of its one queued entry, so a new message for that
   * topic replaces the older one.
   */
  private final Map<String, Long> latest = new HashMap<>();
  /**
   * Named counters kept apart from the messages; close clears neither these nor dropped or nextId.
   */
  private final Map<String, Long> counters = new HashMap<>();
  private MessageQueue.Limits limits;
  private long nextId = 1L, bytes, dropped;

  MemoryQueue(MessageQueue.Limits limits) {
    this.limits = Objects.requireNonNull(limits);
  }

  @Override
  public synchronized boolean append(MqttTransport.Message message, long tag) {
    long weight = MessageQueue.weight(message);
    // A message heavier than the whole byte budget could never fit, so it is dropped before
    // anything is evicted for it.
    if (weight > limits.maxBytes()) {
      dropped++;
      return false;
    }
    MessageQueue.Entry replaced = null;
    if (limits.mode() == PublisherSettings.QueueMode.LATEST) {
      Long old = latest.remove(message.topic());
      if (old != null) {
        replaced = entries.get(old);
        removeEntry(old);
      }
    }
    if (!fits(weight)) {
      if (limits.overflow() == PublisherSettings.Overflow.REJECT_NEW) {
        if (replaced != null) put(replaced);
        dropped++;
        return false;
      }
      // Otherwise the oldest entries are evicted until there is room; if the queue empties first,
      // the message is stored anyway.
      while (!entries.isEmpty() && !fits(weight)) {
        removeEntry(entries.firstKey());
        dropped++;
      }
    }
    long id = nextId++;
    put(new MessageQueue.Entry(id, message, tag));
    return true;
  }

  @Override
  public synchronized void prepend(List<MqttTransport.Message> messages, long tag) {
    // Prepended entries take ids just below the current head so they are peeked first.
    long id = entries.isEmpty() ? nextId : Math.min(entries.firstKey(), nextId);
    List<MqttTransport.Message> kept = new java.util.ArrayList<>();
    for (MqttTransport.Message m : messages) {
      // In LATEST mode a message whose topic is already queued is skipped, so the newer queued
      // value wins.
      if (limits.mode() != PublisherSettings.QueueMode.LATEST || !latest.containsKey(m.topic()))
        kept.add(m);
    }
    // Example: head id 10, nextId 15 and three kept messages give ids 7, 8 and 9, in list order.
    id -= kept.size();
    for (MqttTransport.Message m : kept) put(new MessageQueue.Entry(id++, m, tag));
    // Trimming evicts from the head, so when limits are exceeded the just-prepended entries go
    // first.
    trim();
  }

  @Override
  public synchronized List<MessageQueue.Entry> peek(long afterId, int limit) {
    List<MessageQueue.Entry> out = new java.util.ArrayList<>();
    for (MessageQueue.Entry e : entries.tailMap(afterId, false).values()) {
      if (out.size() >= limit) break;
      out.add(e);
    }
    return out;
  }

  @Override
  public synchronized void remove(long id) {
    removeEntry(id);
  }

  @Override
  public synchronized long size() {
    return entries.size();
  }

  @Override
  public synchronized long bytes() {
    return bytes;
  }

  @Override
  public synchronized long dropped() {
    return dropped;
  }

  @Override
  public synchronized void limits(MessageQueue.Limits limits) {
    this.limits = Objects.requireNonNull(limits);
    trim();
  }

  @Override
  public synchronized long counter(String key, long fallback) {
    return counters.getOrDefault(key, fallback);
  }

  @Override
  public synchronized void saveCounter(String key, long value) {
    counters.put(key, value);
  }

  @Override
  public synchronized void close() {
    entries.clear();
    latest.clear();
    bytes = 0;
  }

  private boolean fits(long weight) {
    // Example: with maxRecords 3 and three entries queued, 4 > 3, so nothing more fits.
    return entries.size() + 1 <= limits.maxRecords() && bytes + weight <= limits.maxBytes();
  }

  private void trim() {
    while (!entries.isEmpty()
        && (entries.size() > limits.maxRecords() || bytes > limits.maxBytes())) {
      removeEntry(entries.firstKey());
      dropped++;
    }
  }

  private void put(MessageQueue.Entry e) {
    entries.put(e.id(), e);
    bytes += MessageQueue.weight(e.message());
    if (limits.mode() == PublisherSettings.QueueMode.LATEST) latest.put(e.message().topic(), e.id());
  }

  private void removeEntry(long id) {
    MessageQueue.Entry e = entries.remove(id);
    if (e == null) return;
    bytes -= MessageQueue.weight(e.message());
    // The two-argument remove clears the index only if it still points at this id, so a newer
    // entry for the same topic stays indexed.
    latest.remove(e.message().topic(), id);
  }
}
