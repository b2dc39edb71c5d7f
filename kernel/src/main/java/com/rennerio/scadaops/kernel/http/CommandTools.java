/*
 * Implements the agent tools that write a signal value and report a command's state. write
 * resolves the target signal from a signal id, or from a provider-relative path searched across
 * the named or all configured providers. It then turns the argument into a TypedValue, submits one
 * value request through Commands and returns a summary with a plain-language note. status parses a
 * command id, fetches the command and hides it unless the caller requested it. Signal and provider
 * lookups go through the Resolver, whose web-backed form forwards to WebBackend.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CommandStore;
import com.rennerio.scadaops.kernel.Commands;
import com.rennerio.scadaops.kernel.FeatureBackend;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The command agent tools: {@code signal_write} submits a write through {@link Commands} and
 * returns its answer in the same turn; {@code command_status} follows a write that settled later.
 */
final class CommandTools {

  /** The write tool's name. */
  static final String SIGNAL_WRITE = "signal_write";

  /** The name of the tool that requests a write. */
  static final String REQUEST_SIGNAL_WRITE = "request_signal_write";

  /** The status tool's name. */
  static final String COMMAND_STATUS = "command_status";

  /**
   * JSON Schema for the write tool's arguments: value and reason are required, and the target is
   * given by signalId or by path with an optional providerId; target() enforces that one of the
   * two is present.
   */
  static final String WRITE_SCHEMA =
      "{\"type\":\"object\",\"properties\":{\"signalId\":{\"type\":\"string\",\"description\":\"The signal (tag) id\"},"
          + "\"path\":{\"type\":\"string\",\"description\":\"A provider-relative tag path such as Line1/TargetFlow "
          + "(instead of signalId)\"},"
          + "\"providerId\":{\"type\":\"string\",\"description\":\"The tag provider (id or name) of path; "
          + "optional when only one provider has the path\"},"
          + "\"value\":{\"description\":\"The value to write, in the tag's data type\"},"
          + "\"reason\":{\"type\":\"string\",\"description\":\"Why the value is written\"}},"
          + "\"required\":[\"value\",\"reason\"]}";

  /**
   * JSON Schema for the status tool: a single required commandId string.
   */
  static final String STATUS_SCHEMA =
      "{\"type\":\"object\",\"properties\":{\"commandId\":{\"type\":\"string\"}}"
          + ",\"required\":[\"commandId\"]}";

  private final Commands commands;
  /**
   * Every lookup of signals, providers and current values goes through this resolver.
   */
  private final Resolver resolver;

  /** Looks up signals and tag providers. */
  interface Resolver {
    List<SignalDescriptor> describe(Invocation caller, List<UUID> signalIds);

    /** The configured tag providers, by id. */
    Map<UUID, String> providers(Invocation caller);

    /** Descriptors for provider-relative paths, keyed by path; paths without a signal are absent. */
    Map<String, SignalDescriptor> resolve(
        Invocation caller, UUID providerId, Collection<String> paths);

    /**
     * The signal's current value as typed JSON, for building a composite write value. {@code null}
     * when it cannot be read.
     */
    default JsonNode current(Invocation caller, SignalDescriptor signal) {
      // With this default the composite builder receives null as the current value.
      return null;
    }
  }

  CommandTools(Commands commands, Resolver resolver) {
    this.commands = commands;
    this.resolver = resolver;
  }

  /** A resolver served by the web backend. */
  static Resolver resolver(WebBackend backend) {
    return new Resolver() {
      @Override
      public List<SignalDescriptor> describe(Invocation caller, List<UUID> signalIds) {
        return backend.features().describe(caller, signalIds);
      }

      @Override
      public Map<UUID, String> providers(Invocation caller) {
        // A LinkedHashMap keeps the listing's order, so target() searches providers in that order.
        var ids = new LinkedHashMap<UUID, String>();
        for (var listed :
            backend.resources().list(caller, FeatureBackend.TAG_PROVIDER, null, null, 1000)) {
          // Keyed by the resource id from the provider's revision, with its listed name as value,
          // so providers() can match either one.
          ids.put(listed.revision().content().resourceId(), listed.name());
        }
        return ids;
      }

      @Override
      public Map<String, SignalDescriptor> resolve(
          Invocation caller, UUID providerId, Collection<String> paths) {
        return backend.features().resolve(caller, providerId, paths);
      }

      @Override
      public JsonNode current(Invocation caller, SignalDescriptor signal) {
        // The workspace is closed by try-with-resources once the read returns.
        try (var workspace = backend.workspace()) {
          var read =
              backend.readSignals(caller, workspace, java.util.List.of(signal.signalId()));
          // Only the first result is used because exactly one signal was asked for; an empty read,
          // a missing result or a missing sample all give null.
          var result = read.isEmpty() ? null : read.getFirst().result();
          if (result == null || result.sample() == null) return null;
          return WireJson.typed(result.sample().value());
        }
      }
    };
  }

  ObjectNode write(
      Invocation caller, CommandStore.Source source, UUID agentRunId, JsonNode arguments) {
    // The target is resolved before the value because the value's kind comes from the target's
    // type; reason is checked only after both succeeded.
    var target = target(caller, arguments);
    // The current value is passed as a supplier, so the signal is read only when a composite value
    // needs it.
    var value = value(arguments.get("value"), target, () -> resolver.current(caller, target));
    var reason = text(arguments, "reason");
    if (reason == null) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "reason is required");
    }
    // Exactly one request is submitted, so the first entry of the result is this write.
    var submitted =
        commands.submit(
            caller,
            source,
            java.util.List.of(
                com.rennerio.scadaops.kernel.Commands.Request.value(
                    target.signalId(), value)),
            reason,
            agentRunId)
            .getFirst();
    var r = summary(submitted.command(), submitted.stored());
    r.put("note", note(submitted.command()));
    return r;
  }

  /** What the outcome means, in words for the model. */
  private static String note(CommandStore.Command command) {
    // Any state not named here reports that nothing happened and appends the command's message.
    return switch (command.state()) {
      case PENDING_APPROVAL -> "The write waits for a person's approval; it has not changed "
          + "anything yet. Use command_status to follow it.";
      case CONFIRMED -> "The target confirmed the write.";
      case ACCEPTED -> "The target accepted the write without confirming it.";
      case INDETERMINATE -> "The outcome is unknown: the write may or may not have reached "
          + "the device. Do not write again before checking the device.";
      default -> "The write did not happen: " + command.message();
    };
  }

  /** The arguments' signal, by id or by provider and path. */
  private SignalDescriptor target(Invocation caller, JsonNode arguments) {
    var signalId = text(arguments, "signalId");
    // signalId wins over path when both are given.
    if (signalId != null) return described(caller, signalId);
    var path = text(arguments, "path");
    if (path == null) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "signalId or path is required");
    }
    // Tag paths never carry a leading slash (paths are provider-relative).
    var clean = path.startsWith("/") ? path.substring(1) : path;
    var providerId = text(arguments, "providerId");
    var providers = providers(caller, providerId);
    var found = new ArrayList<SignalDescriptor>();
    // Each selected provider is asked for the single path; e.g. "/Line1/TargetFlow" is cleaned to
    // "Line1/TargetFlow" and looked up in every provider, and each hit is collected.
    for (var id : providers.keySet()) {
      var signal = resolver.resolve(caller, id, java.util.List.of(clean)).get(clean);
      if (signal != null) found.add(signal);
    }
    if (found.isEmpty()) {
      throw new Failure(Failure.Code.NOT_FOUND, "No tag at " + clean);
    }
    if (found.size() > 1) {
      // Ambiguous: the caller has to name the provider.
      throw new Failure(
          Failure.Code.INVALID_CONFIGURATION,
          "Several providers have " + clean + "; name the providerId");
    }
    return found.getFirst();
  }

  private SignalDescriptor described(Invocation caller, String signalId) {
    UUID id;
    try {
      // A string that is not an id fails as INVALID_CONFIGURATION rather than NOT_FOUND.
      id = UUID.fromString(signalId);
    } catch (IllegalArgumentException ex) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "signalId must be an id");
    }
    var found = resolver.describe(caller, java.util.List.of(id));
    if (found.isEmpty()) {
      throw new Failure(Failure.Code.NOT_FOUND, "No signal " + signalId);
    }
    return found.getFirst();
  }

  /** The providers to search: the one named, or all of them. */
  private Map<UUID, String> providers(Invocation caller, String providerText) {
    var configured = resolver.providers(caller);
    // With no providerId every configured provider is searched.
    if (providerText == null) return configured;
    var selected = new LinkedHashMap<UUID, String>();
    for (var entry : configured.entrySet()) {
      // The text matches a provider's id string or its name; several providers sharing a name are
      // all kept, and target() reports ambiguity if more than one has the path.
      if (entry.getKey().toString().equals(providerText) || providerText.equals(entry.getValue())) {
        selected.put(entry.getKey(), entry.getValue());
      }
    }
    if (selected.isEmpty()) {
      throw new Failure(Failure.Code.NOT_FOUND, "No tag provider " + providerText);
    }
    return selected;
  }

  /**
   * The write value for the target: a typed envelope is taken as it is, a composite kind is built
   * from the plain value, and any other plain value is wrapped in the target's kind.
   */
  static TypedValue value(JsonNode value, SignalDescriptor target) {
    return value(value, target, () -> null);
  }

  /** As {@link #value(JsonNode, SignalDescriptor)}, reading {@code current} only for a composite. */
  static TypedValue value(JsonNode value, SignalDescriptor target, Supplier<JsonNode> current) {
    // An absent, JSON null or missing value fails before any type work.
    if (value == null || value.isNull() || value.isMissingNode()) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "value is required");
    }
    // An object with a textual type and a value field is taken as already typed, whatever the
    // target's own type is.
    if (value.isObject() && value.path("type").isTextual() && value.has("value")) {
      return WireJson.parseTyped(value); // already a typed envelope
    }
    var kind = target.type();
    // Composite kinds are built by PlainValues from the plain value and the current value, which
    // is fetched here and nowhere else.
    if (PlainValues.composite(kind)) {
      return PlainValues.of(kind, value, current.get());
    }
    // Any other plain value is wrapped as a typed envelope; e.g. 42 for a target of kind K becomes
    // {"type":"K","value":42} before parsing.
    var envelope = WireJson.object();
    envelope.put("type", kind.name());
    envelope.set("value", value);
    try {
      return WireJson.parseTyped(envelope);
    } catch (IllegalArgumentException ex) {
      throw new Failure(
          Failure.Code.INVALID_CONFIGURATION,
          "The value is not a " + kind + " for " + target.path());
    }
  }

  ObjectNode status(Invocation caller, JsonNode arguments) {
    var commandId = text(arguments, "commandId");
    if (commandId == null) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "commandId is required");
    }
    UUID id;
    try {
      id = UUID.fromString(commandId);
    } catch (IllegalArgumentException ex) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "commandId must be an id");
    }
    CommandStore.Command command;
    // Only PERMISSION_DENIED is turned into NOT_FOUND; every other failure is rethrown unchanged.
    try {
      command = commands.get(caller, id);
    } catch (Failure failure) {
      // A command the caller may not see reads as not found.
      if (failure.code() != Failure.Code.PERMISSION_DENIED) throw failure;
      throw new Failure(Failure.Code.NOT_FOUND, "Command not found");
    }
    // A caller sees their own commands only, however the grants are cut.
    if (!command.requestedBy().equals(caller.actorId())) {
      // Same code and text as the permission case above, so the two cannot be told apart.
      throw new Failure(Failure.Code.NOT_FOUND, "Command not found");
    }
    // A fetched command exists in the store, so its id is always reported.
    var r = summary(command, true);
    r.put("note", note(command));
    return r;
  }

  /** The command's state as the agent tools return it; a command that was not stored has no id. */
  static ObjectNode summary(CommandStore.Command command, boolean stored) {
    var r = WireJson.object();
    // The id is written under both commandId and id; both are null for a command that was not
    // stored.
    var id = stored ? command.id().toString() : null;
    r.put("commandId", id);
    r.put("id", id);
    r.put("name", "command");
    r.put("state", command.state().name());
    r.put("code", command.code());
    r.put("message", command.message());
    r.put("signal", command.signal().toString());
    r.put("path", command.path());
    r.put("providerId", command.providerId() == null ? null : command.providerId().toString());
    // pending is true only in PENDING_APPROVAL.
    r.put("pending", command.state() == CommandStore.State.PENDING_APPROVAL);
    return r;
  }

  /** The field as text, {@code null} when absent, null or blank. */
  private static String text(JsonNode arguments, String field) {
    // Unlike CommandRoutes.text, any node is accepted and read with asText, and blank text counts
    // as absent; e.g. a reason of "   " fails as required.
    var value = arguments == null ? null : arguments.get(field);
    if (value == null || value.isNull()) return null;
    var text = value.asText();
    return text.isBlank() ? null : text;
  }
}
