/*
 * Parses and checks address text that points at broker data. An address is either a plain topic
 * with an optional JSON pointer after '|', or a Sparkplug B metric written
 * spb:Group/Node[/Device]:Metric. filters gives the subscription topics an address needs. resolve
 * walks a decoded JSON tree of maps and lists along a pointer.
 */
package com.rennerio.scadaops.mqtt;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** An address on a broker: a topic with an optional JSON pointer, or a Sparkplug B metric. */
record MqttAddress(
    String text,
    String topic,
    String pointer,
    String group,
    String node,
    String device,
    String metric) {

  boolean sparkplug() {
    return group != null;
  }

  String nodeKey() {
    return group + "/" + node;
  }

  List<String> filters() {
    if (!sparkplug()) return List.of(topic);
    // The '+' sits at the Sparkplug message-type level, so one filter covers every message type
    // for the node; a device adds a second filter.
    String base = "spBv1.0/" + group + "/+/" + node;
    return device == null ? List.of(base) : List.of(base, base + "/" + device);
  }

  static MqttAddress parse(String text) {
    if (text == null || text.isEmpty()) throw new IllegalArgumentException("Address required");
    if (text.length() > 1024) throw new IllegalArgumentException("Address too long");
    if (text.indexOf('\0') >= 0) throw new IllegalArgumentException("Address contains NUL");
    if (text.startsWith("spb:")) {
      String rest = text.substring(4);
      // Only the first colon splits ids from metric, so the metric may contain colons; an empty id
      // part or an empty metric is rejected.
      int colon = rest.indexOf(':');
      if (colon <= 0 || colon == rest.length() - 1)
        throw new IllegalArgumentException("Sparkplug addresses are spb:Group/Node[/Device]:Metric/Path");
      // The -1 limit keeps empty trailing parts, so g/n/ yields an empty third id that the id
      // pattern check then sees.
      String[] ids = rest.substring(0, colon).split("/", -1);
      if (ids.length < 2 || ids.length > 3)
        throw new IllegalArgumentException(
            "Sparkplug addresses name a group, an edge node and optionally a device");
      for (String id : ids)
        if (!PublisherSettings.SPARKPLUG_ID.matcher(id).matches())
          throw new IllegalArgumentException(
              "Sparkplug ids must be non-empty without '/', '+' or '#'");
      return new MqttAddress(
          text, null, null, ids[0], ids[1], ids.length == 3 ? ids[2] : null, rest.substring(colon + 1));
    }
    int bar = text.indexOf('|');
    String topic = bar < 0 ? text : text.substring(0, bar);
    // Only the first '|' splits; an empty pointer after it is allowed and resolves to the whole
    // document.
    String pointer = bar < 0 ? null : text.substring(bar + 1);
    try {
      Topics.checkPublishTopic(topic);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Topic " + e.getMessage());
    }
    if (pointer != null && !pointer.isEmpty() && !pointer.startsWith("/"))
      throw new IllegalArgumentException("A JSON pointer starts with '/'");
    if (pointer != null) checkPointer(pointer);
    return new MqttAddress(text, topic, pointer, null, null, null, null);
  }

  private static void checkPointer(String pointer) {
    for (int i = 0; i < pointer.length(); i++)
      if (pointer.charAt(i) == '~'
          && (i + 1 >= pointer.length() || "01".indexOf(pointer.charAt(i + 1)) < 0))
        throw new IllegalArgumentException("Invalid JSON pointer escape");
  }

  static Optional<Object> resolve(Object document, String pointer) {
    // A JSON null comes back as NULL because Optional cannot hold null; an empty Optional means
    // the path is absent.
    if (pointer.isEmpty()) return Optional.ofNullable(document).or(() -> Optional.of(NULL));
    Object node = document;
    for (String raw : pointer.substring(1).split("/", -1)) {
      // ~1 is undone before ~0, so ~01 becomes ~1 rather than /.
      String token = raw.replace("~1", "/").replace("~0", "~");
      if (node instanceof Map<?, ?> map) {
        if (!map.containsKey(token)) return Optional.empty();
        node = map.get(token);
      } else if (node instanceof List<?> list) {
        // Indexes have no leading zeros and at most nine digits, so parseInt cannot overflow; '-'
        // and 007 resolve to nothing.
        if (!token.matches("0|[1-9][0-9]{0,8}")) return Optional.empty();
        int index = Integer.parseInt(token);
        if (index >= list.size()) return Optional.empty();
        node = list.get(index);
      } else {
        return Optional.empty();
      }
    }
    return Optional.of(node == null ? NULL : node);
  }

  /** Stands in for a JSON null found at a pointer. */
  static final Object NULL = new Object();
}
