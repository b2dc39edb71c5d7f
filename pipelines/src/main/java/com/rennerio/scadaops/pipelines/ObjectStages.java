/*
 * Implements the writeObject and readObject pipeline stages on top of an object-store service.
 * WriteObject renders a key and a payload for each event and queues them. ObjectDestination later
 * resolves the connection again and writes the queued items in order, or writes one item at once
 * through direct(). ReadObject either renders one key or lists a prefix page by page. It then
 * reads each object up to MAX_BYTES, decodes it by format, may delete it, and emits the result.
 * Keys are checked with problem() when they are rendered, and checked again before each write.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.objects.ObjectStoreService;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The object-store node kinds: {@code writeObject} and {@code readObject}. */
final class ObjectStages {

  private ObjectStages() {}

  /** The most bytes a read takes from one object. */
  static final long MAX_BYTES = 16L * 1024 * 1024;

  /** The page size a prefix read lists with. */
  static final int PAGE = 1_000;

  /**
   * The reason an object key cannot be used, or {@code null} when it can.
   *
   * <p>Keys are 1 to 1024 characters, relative (no leading {@code /}), with no control
   * characters and no {@code .} or {@code ..} segments.
   */
  static String problem(String key) {
    // The length is checked first, so the later loops never scan more than 1024 characters.
    if (key.isEmpty() || key.length() > 1024) return "is empty or longer than 1024 characters";
    if (key.startsWith("/")) return "must not start with /";
    for (var i = 0; i < key.length(); i++) {
      if (Character.isISOControl(key.charAt(i))) return "contains a control character";
    }
    // The limit of -1 keeps empty segments. "a/./b" and "a/.." are rejected, while "a//b" passes,
    // because an empty segment is neither "." nor "..".
    for (var segment : key.split("/", -1)) {
      if (segment.equals(".") || segment.equals(".."))
        return "must not contain . or .. segments";
    }
    return null;
  }

  private static String safe(String value) {
    // This is the escaper handed to Template.render. It replaces backslashes, slashes and control
    // characters with '_'. For example, "x/../y" becomes "x_.._y" and "a\b" becomes "a_b".
    return value.replaceAll("[\\\\/\\p{Cntrl}]", "_");
  }

  private static UUID connection(Cfg c) {
    var id = c.uuid("connectionId");
    // Cfg.uuid yields null when the option is unset, so here the absence is turned into a
    // configuration error.
    if (id == null) throw c.bad("connectionId", "is required");
    return id;
  }

  /** An object-store connection by its id, or a stage failure when it is not available. */
  static ObjectStoreService service(Services services, UUID connectionId) {
    return services
        .objects(connectionId)
        .orElseThrow(
            () -> new StageFailure("the object-store connection " + connectionId + " is not available"));
  }

  // --- writeObject -------------------------------------------------------------------------

  /**
   * writeObject: queues the current event to be written as one object under a templated key.
   *
   * <p>{@code TEXT} and {@code BINARY} write the event as-is ({@code BINARY} must be Base64);
   * {@code PARQUET} renders the event through {@link ParquetCodec#write}.
   */
  static final class WriteObject extends WriteStages.Queued {
    final UUID connectionId;
    final Template key;
    final String format;
    final String contentType;
    final boolean overwrite;
    final Csv.Options csv;
    final XmlCodec.Options xml;
    final ParquetCodec.Options parquet;

    WriteObject(Graph.StageNode node, Cfg c) {
      super(node);
      this.connectionId = ObjectStages.connection(c);
      this.key = c.template("key", true);
      this.format = c.choice("format", "JSON", "JSON", "CSV", "XML", "PARQUET", "TEXT", "BINARY");
      var type = c.string("contentType", null, 256);
      // A blank value, or one containing a control character, is rejected. When the option is
      // absent, the content type follows from the format.
      if (type != null && (type.isBlank() || type.chars().anyMatch(Character::isISOControl))) {
        throw c.bad("contentType", "is not a media type");
      }
      // For example, format CSV with no contentType gives "text/csv; charset=utf-8". Any format
      // not named in defaultType, such as JSON, gets "application/json".
      this.contentType = type != null ? type : defaultType(format);
      this.overwrite = c.bool("overwrite", false);
      this.csv = Csv.options(c);
      this.xml = XmlCodec.formatOptions(c);
      this.parquet = ParquetCodec.options(c);
      delivery(c);
      c.done();
    }

    static String defaultType(String format) {
      return switch (format) {
        case "CSV" -> "text/csv; charset=utf-8";
        case "XML" -> "application/xml";
        case "PARQUET" -> "application/vnd.apache.parquet";
        case "TEXT" -> "text/plain; charset=utf-8";
        case "BINARY" -> "application/octet-stream";
        default -> "application/json";
      };
    }

    boolean binary() {
      // This flag controls two things: whether ObjectDestination Base64-decodes the payload before
      // writing, and whether describe() reports a byte count instead of the text.
      return format.equals("PARQUET") || format.equals("BINARY");
    }

    @Override
    String target(Run run, Object event) {
      // Values are escaped by safe() while the key is rendered. The whole result is then checked,
      // so a template's own literal text can still produce a rejected key.
      var rendered = key.render(event, run.meta(), ObjectStages::safe);
      var problem = ObjectStages.problem(rendered);
      if (problem != null) throw new StageFailure("object key '" + rendered + "' " + problem);
      return rendered;
    }

    @Override
    String payload(Run run, Object event) {
      return switch (format) {
        case "CSV" -> Csv.format(event, csv);
        case "XML" -> XmlCodec.format(event, xml, false);
        // Binary payloads are queued as Base64 text and decoded when delivered.
        case "PARQUET" -> Base64.getEncoder().encodeToString(ParquetCodec.write(event, parquet));
        // A String event is written unchanged; any other event is rendered as JSON text.
        case "TEXT" -> event instanceof String text ? text : Json.render(event);
        case "BINARY" -> {
          // The decoded bytes are discarded. This call only makes the event go through
          // ParquetCodec.base64 before it is queued, and the stripped text is what gets stored.
          ParquetCodec.base64(event);
          yield ((String) event).strip();
        }
        default -> Json.render(event);
      };
    }

    @Override
    Map<String, Object> describe(String target, String payload, Object event) {
      Map<String, Object> d = new LinkedHashMap<>();
      d.put("connectionId", connectionId.toString());
      d.put("key", target);
      d.put("format", format);
      d.put("contentType", contentType);
      d.put("overwrite", overwrite);
      if (binary()) {
        // A binary payload is described by its size, not its content.
        d.put("bytes", BigDecimal.valueOf(ParquetCodec.base64(payload).length));
      } else {
        d.put("text", payload);
      }
      return d;
    }

    @Override
    Destination destination(Run.Env env) {
      // The destination keeps the connection id rather than a service, so the connection is looked
      // up again each time items are delivered.
      return new ObjectDestination(
          env.services(), connectionId, contentType, binary(), overwrite);
    }
  }

  /**
   * The sink for queued object writes: re-resolves the connection and writes every item in
   * order, stopping at the first that fails.
   */
  static final class ObjectDestination implements Destination {
    final Services services;
    final UUID connectionId;
    final String contentType;
    final boolean binary;
    final boolean overwrite;

    ObjectDestination(
        Services services,
        UUID connectionId,
        String contentType,
        boolean binary,
        boolean overwrite) {
      this.services = services;
      this.connectionId = connectionId;
      this.contentType = contentType;
      this.binary = binary;
      this.overwrite = overwrite;
    }

    /** An invalid key or payload rejects; a missing connection or a transient failure retries. */
    @Override
    public Outcome deliver(List<DeliveryStore.Item> items) {
      // Items are written in list order. A failure returns at once, so items before it have
      // already been written and items after it have not.
      for (var item : items) {
        if (item.target() == null || ObjectStages.problem(item.target()) != null) {
          return Outcome.rejected("invalid object key");
        }
        // The connection is looked up per item, so a connection that disappears partway through
        // the list causes a retry from that item on.
        var service = services.objects(connectionId).orElse(null);
        if (service == null) {
          return Outcome.retry("the object-store connection " + connectionId + " is not available");
        }
        try {
          put(service, item);
        } catch (Failure failure) {
          var message = ReadStages.failure(failure);
          // Only the failure codes listed in transientFailure lead to a retry. Any other failure
          // rejects the item.
          return transientFailure(failure)
              ? Outcome.retry(message)
              : Outcome.rejected(message);
        } catch (IllegalArgumentException invalid) {
          // The MIME decoder throws IllegalArgumentException when a binary payload is not valid
          // Base64. Such a payload is rejected rather than retried.
          return Outcome.rejected("the payload is not Base64");
        }
      }
      return Outcome.DELIVERED;
    }

    private ObjectStoreService.PutResult put(
        ObjectStoreService service, DeliveryStore.Item item) {
      var bytes =
          binary
              ? Base64.getMimeDecoder().decode(item.payload())
              : item.payload().getBytes(StandardCharsets.UTF_8);
      return service.put(
          services.invocation(), connectionId, item.target(), bytes, contentType, !overwrite);
    }

    /** Writes one item at once and returns its key, and its etag when there is one. */
    Map<String, Object> direct(DeliveryStore.Item item) throws DirectWrites.Failed {
      // The checks are the same as in deliver(), but every failure is thrown as Failed, with no
      // split between retrying and rejecting.
      if (item.target() == null || ObjectStages.problem(item.target()) != null) {
        throw new DirectWrites.Failed("invalid object key");
      }
      var service = services.objects(connectionId).orElse(null);
      if (service == null) {
        throw new DirectWrites.Failed(
            "the object-store connection " + connectionId + " is not available");
      }
      final ObjectStoreService.PutResult result;
      try {
        result = put(service, item);
      } catch (Failure failure) {
        throw new DirectWrites.Failed(ReadStages.failure(failure));
      } catch (IllegalArgumentException invalid) {
        throw new DirectWrites.Failed("the payload is not Base64");
      }
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("key", result.key());
      // The etag is added only when the store returned one, so the map may hold just "key".
      if (result.etag() != null) out.put("etag", result.etag());
      return out;
    }

    /** Which failures are worth retrying. */
    private static boolean transientFailure(Failure failure) {
      return switch (failure.code()) {
        // These four codes count as transient. Every other code, including an unknown one, gives
        // false.
        case UNAVAILABLE, TIMEOUT, CANCELED, INDETERMINATE -> true;
        default -> false;
      };
    }
  }

  // --- readObject --------------------------------------------------------------------------

  /**
   * readObject: brings stored objects in as the pipeline's event.
   *
   * <p>By key when there is one; by prefix otherwise, listing in provider order and taking at
   * most {@code maxObjects}.
   */
  static final class ReadObject extends Stage {
    final UUID connectionId;
    final Template key;
    final Template prefix;
    final int maxObjects;
    final String format;
    final Csv.Options csv;
    final XmlCodec.Options xml;
    final boolean each;
    final boolean withName;
    final boolean delete;
    final String target;

    ReadObject(Graph.StageNode node, Cfg c) {
      super(node.id(), node.kind());
      this.connectionId = ObjectStages.connection(c);
      this.key = c.template("key", false);
      this.prefix = c.template("prefix", false);
      // Exactly one of key and prefix must be set: both absent or both present is rejected.
      if ((key == null) == (prefix == null)) {
        throw c.bad("key", "set key or prefix");
      }
      // By default at most 10 objects are taken, and the setting can be from 1 to 1000.
      this.maxObjects = (int) c.integer("maxObjects", 10, 1, 1_000);
      this.format = c.choice("format", "JSON", "JSON", "CSV", "XML", "PARQUET", "TEXT", "BINARY");
      this.csv = Csv.options(c);
      this.xml = XmlCodec.parseOptions(c);
      this.each = c.choice("emit", "VALUE", "VALUE", "EACH").equals("EACH");
      this.withName = c.bool("withName", false);
      this.delete = c.choice("afterRead", "KEEP", "KEEP", "DELETE").equals("DELETE");
      this.target = c.path("target", false);
      c.done();
    }

    @Override
    void accept(Run run, String from, Object event, Stage.Out out) {
      var service = ObjectStages.service(run.services(), connectionId);
      // A key gives a one-element list. A prefix lists matching keys, up to maxObjects.
      var keys = key != null ? List.of(named(run, event)) : listed(run, event, service);
      // When nothing matches, the stage records a note and emits nothing, rather than failing.
      if (keys.isEmpty()) {
        run.note(id, "no object matched the prefix");
        return;
      }
      for (var name : keys) {
        // The object is read and decoded before any delete. A decode failure therefore ends the
        // stage with the object still in the store.
        var content = parse(name, read(run, service, name));
        // In a dry run the object is kept, and one note is recorded for each object that would
        // have been deleted.
        if (delete && !run.dryRun) {
          delete(run, service, name);
        } else if (delete) {
          run.note(id, "afterRead DELETE is not applied in a test");
        }
        List<Object> results = new ArrayList<>();
        // For example, with EACH, a CSV object that parses to a list of 3 rows emits 3 events.
        // With VALUE, or when the content is not a List, it emits one event.
        if (each && content instanceof List<?> list) {
          for (var r : list) results.add(shape(name, r));
        } else {
          results.add(shape(name, content));
        }
        for (var result : results) {
          // Without a target, the result replaces the event. With a target, the result is set at
          // that path on a copy made by Paths.copy.
          out.emit("out", target == null ? result : Paths.set(Paths.copy(event), target, result));
        }
      }
    }

    private String named(Run run, Object event) {
      var rendered = key.render(event, run.meta(), ObjectStages::safe);
      var problem = ObjectStages.problem(rendered);
      if (problem != null) throw new StageFailure("object key '" + rendered + "' " + problem);
      return rendered;
    }

    private List<String> listed(Run run, Object event, ObjectStoreService service) {
      var rendered = prefix.render(event, run.meta(), ObjectStages::safe);
      // An empty prefix is allowed and lists the whole store. A non-empty prefix must pass the
      // same checks as a key.
      if (!rendered.isEmpty() && ObjectStages.problem(rendered) != null) {
        throw new StageFailure("prefix '" + rendered + "' " + ObjectStages.problem(rendered));
      }
      List<String> keys = new ArrayList<>();
      String cursor = null;
      // A null cursor asks for the first page. Listing continues until the store returns no
      // cursor.
      do {
        final ObjectStoreService.ObjectPage page;
        try {
          page = service.list(run.services().invocation(), connectionId, rendered, cursor, PAGE);
        } catch (Failure failure) {
          throw new StageFailure(ReadStages.failure(failure), failure);
        }
        for (var o : page.objects()) {
          // Keys ending in '/' are folders, not objects.
          if (o.key().endsWith("/")) continue;
          keys.add(o.key());
          // The method returns as soon as maxObjects keys are collected, even mid-page. For
          // example, with maxObjects 10 and a page of 1000 keys, only the first 10 keys that are
          // not folders are taken.
          if (keys.size() == maxObjects) return keys;
        }
        cursor = page.cursor();
      } while (cursor != null);
      return keys;
    }

    private byte[] read(Run run, ObjectStoreService service, String name) {
      try {
        // MAX_BYTES is passed as the limit. An object over it fails with CAPACITY_EXHAUSTED, which
        // is handled below.
        return service
            .get(run.services().invocation(), connectionId, name, MAX_BYTES)
            .bytes();
      } catch (Failure failure) {
        // An object over the size limit gets its own message.
        if (failure.code() == Failure.Code.CAPACITY_EXHAUSTED) {
          throw new StageFailure(name + " is larger than 16 MiB", failure);
        }
        throw new StageFailure(ReadStages.failure(failure), failure);
      }
    }

    private void delete(Run run, ObjectStoreService service, String name) {
      try {
        service.delete(run.services().invocation(), connectionId, name);
      } catch (Failure failure) {
        // The message names the delete, so it reads apart from a failed read.
        throw new StageFailure(
            "cannot delete " + name + ": " + ReadStages.failure(failure), failure);
      }
    }

    /** Decode failures are stage failures that name their object. */
    private Object parse(String name, byte[] bytes) {
      try {
        return switch (format) {
          case "PARQUET" -> ParquetCodec.read(bytes);
          // BINARY content is handed on as Base64 text, not as raw bytes.
          case "BINARY" -> Base64.getEncoder().encodeToString(bytes);
          default -> parseText(new String(bytes, StandardCharsets.UTF_8));
        };
      } catch (StageFailure | IllegalArgumentException e) {
        // For example, an invalid JSON object under "data/a.json" fails with "data/a.json: "
        // followed by the parser's message.
        throw new StageFailure(name + ": " + e.getMessage(), e);
      }
    }

    private Object parseText(String text) {
      return switch (format) {
        case "CSV" -> Csv.parse(text, csv);
        case "XML" -> XmlCodec.parse(text, xml);
        case "TEXT" -> text;
        default -> Json.parse(text);
      };
    }

    private Object shape(String name, Object value) {
      // With withName on, each result becomes {"key": name, "value": value}; with it off, the
      // decoded value passes through unchanged.
      if (!withName) return value;
      Map<String, Object> wrapped = new LinkedHashMap<>();
      wrapped.put("key", name);
      wrapped.put("value", value);
      return wrapped;
    }
  }
}
