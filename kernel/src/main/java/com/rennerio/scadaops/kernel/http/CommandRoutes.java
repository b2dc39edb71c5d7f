/*
 * Serves the HTTP API for tracked commands and for the command-policy settings. Each handler is
 * wrapped by route(), which runs it behind the server's authentication and passes a
 * FeatureRoutes.Req holding the caller's invocation, query and path parameters and body. Reads and
 * actions go through the Backend's Commands service. Every single-command route first fetches the
 * command and passes it through visible(), so a command on a signal the caller may not read
 * answers NOT_FOUND before any action runs. Responses are built by json(), then named() adds
 * display names and the approvable flag.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CommandNotices;
import com.rennerio.scadaops.kernel.CommandPolicies;
import com.rennerio.scadaops.kernel.CommandStore;
import com.rennerio.scadaops.kernel.Commands;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Handler;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The {@code /commands} routes and the command-policy settings, behind a small {@link Backend}.
 * {@link #list} hides the commands of signals the caller cannot view.
 */
final class CommandRoutes {

  /** The page size when the request names none. */
  static final int DEFAULT_LIMIT = 50;

  /** The origin of the SQL module's commands, which hears how their reconciliation settled. */
  static final String SQL_MODULE = "com.rennerio.scadaops.sql";

  /**
   * The only source of commands, policies, display names and visibility for every route.
   */
  private final Backend backend;

  CommandRoutes(Backend backend) {
    this.backend = backend;
  }

  /** The slice of the kernel the routes call. */
  interface Backend {
    /**
     * The command service that the routes list, fetch, approve, deny, cancel and reconcile
     * through.
     */
    Commands commands();

    /** The command policies as the caller sees them. */
    CommandPolicies policies(Invocation caller);

    /** Updates the command policies from the request body. */
    CommandPolicies updatePolicies(Invocation caller, JsonNode body);

    /** The display name of a user or module, or {@code null} when none is known. */
    String name(UUID accountId);

    /** The signals, of the given ones, the caller may not read. */
    default Set<UUID> hidden(Invocation caller, Collection<UUID> signals) {
      // With this default nothing is hidden, so list and visible() let every command through; the
      // web-backed form below overrides it with tag security.
      return Set.of();
    }

    /** Called after a command was reconciled. */
    default void reconciled(Invocation caller, CommandStore.Command settled) {}
  }

  /** A backend served by the web backend. */
  static Backend backend(WebBackend web) {
    // Each method forwards to the WebBackend; only reconciled and name add logic of their own.
    return new Backend() {
      @Override
      public Commands commands() {
        return web.commands();
      }

      @Override
      public CommandPolicies policies(Invocation caller) {
        return web.commandPolicies(caller);
      }

      @Override
      public CommandPolicies updatePolicies(Invocation caller, JsonNode body) {
        return web.updateCommandPolicies(caller, body);
      }

      @Override
      public void reconciled(Invocation caller, CommandStore.Command settled) {
        // Tells the SQL module whether its command was confirmed.
        if (!SQL_MODULE.equals(settled.origin())) {
          // Commands from any other origin get no notice.
          return;
        }
        // The map holds exactly one entry: the command id, mapped to true when it settled
        // CONFIRMED and false for any other state.
        web.features()
            .sqlCommandsSettled(
                caller, Map.of(settled.id(), settled.state() == CommandStore.State.CONFIRMED));
      }

      @Override
      public Set<UUID> hidden(Invocation caller, Collection<UUID> signals) {
        // Asks the caller's tag-security reader which of the given signals it denies; that subset
        // is what the routes hide.
        return web.tagSecurity().reader(caller).denied(signals);
      }

      @Override
      public String name(UUID accountId) {
        try {
          // Prefers the user's display name, falls back to the username when the display name is
          // null or blank, then to a module name for the same id; e.g. a user with display name "
          // " and username "ops1" yields "ops1".
          return web.user(accountId)
              .map(
                  u ->
                      u.displayName() == null || u.displayName().isBlank()
                          ? u.username()
                          : u.displayName())
              .or(() -> web.moduleNameOf(accountId))
              .orElse(null);
        } catch (Failure f) {
          // A Failure during lookup yields null, so a missing name never fails the response that
          // asked for it.
          return null;
        }
      }
    };
  }

  /** Registers the command routes on the versioned API. */
  void register(RoutesConfig r, String v1, HttpServer server) {
    // Paths are relative to v1, so with v1 = "/api/v1" the list is served at /api/v1/commands.
    r.get(v1 + "/commands", route(server, this::list));
    r.get(v1 + "/commands/{id}", route(server, this::get));
    r.post(v1 + "/commands/{id}/approve", route(server, this::approve));
    r.post(v1 + "/commands/{id}/deny", route(server, this::deny));
    r.post(v1 + "/commands/{id}/cancel", route(server, this::cancel));
    r.post(v1 + "/commands/{id}/reconcile", route(server, this::reconcile));
    // The command-policy settings.
    r.get(v1 + "/system/command-policies", route(server, this::policies));
    r.put(v1 + "/system/command-policies", route(server, this::updatePolicies));
    // This route only evaluates a policy decision; it creates no command.
    r.post(v1 + "/system/command-policies/test", route(server, this::test));
  }

  /**
   * Adapts a FeatureRoutes.Handler to a Javalin Handler behind the server's authentication, so
   * every command route gets an authenticated caller in its Req.
   */
  private static Handler route(HttpServer server, FeatureRoutes.Handler handler) {
    return server.authed(
        q ->
            handler.handle(
                new FeatureRoutes.Req(
                    q.invocation(), q.http().queryParamMap(), q.http().pathParamMap(), q.body())));
  }

  // ---- The command routes, over tracked commands ----

  Object list(FeatureRoutes.Req q) {
    // Every filter is optional: a missing or empty state or source becomes null through enumValue,
    // both match case-insensitively, and a missing limit falls back to DEFAULT_LIMIT.
    var query =
        new CommandStore.Query(
            enumValue(CommandStore.State.class, q.param("state"), "state"),
            enumValue(CommandStore.Source.class, q.param("source"), "source"),
            q.uuidParam("signal"),
            q.uuidParam("requestedBy"),
            q.uuidParam("agentRunId"),
            q.intParam("limit", DEFAULT_LIMIT),
            q.param("cursor"),
            q.param("origin"),
            q.param("pathPrefix"),
            q.uuidParam("providerId"));
    var backend = this.backend;
    var service = backend.commands();
    var page = service.list(q.invocation(), query);
    // One approver is fetched and reused for every command on the page, instead of one lookup per
    // command as named(Invocation, Command) would do.
    var approver = service.approver(q.invocation());
    var r = WireJson.object();
    var commands = r.putArray("commands");
    // One visibility check for the whole page: commands on signals the caller cannot read are
    // left out.
    var hidden =
        backend.hidden(
            q.invocation(),
            page.commands().stream()
                .map(CommandStore.Command::signal)
                .filter(Objects::nonNull)
                .toList());
    // Commands without a signal were left out of the check and are always kept.
    for (var c : page.commands()) {
      // Filtering happens after the page was fetched, so a page can hold fewer commands than the
      // limit.
      if (c.signal() != null && hidden.contains(c.signal())) continue;
      commands.add(named(c, approver));
    }
    // nextCursor is copied from the store's page unchanged.
    r.put("nextCursor", page.nextCursor());
    return r;
  }

  Object get(FeatureRoutes.Req q) {
    // The visibility check runs on the fetched command before named() resolves any names for it.
    return named(q.invocation(), visible(q, backend.commands().get(q.invocation(), q.id())));
  }

  /** Existence leaks nothing: a command on a signal they cannot read reads as not found. */
  private CommandStore.Command visible(FeatureRoutes.Req q, CommandStore.Command command) {
    // A command without a signal is always visible; otherwise the backend is asked about that one
    // signal.
    if (command.signal() != null
        && backend.hidden(q.invocation(), List.of(command.signal()))
            .contains(command.signal())) {
      throw new Failure(Failure.Code.NOT_FOUND, "Command not found");
    }
    return command;
  }

  Object approve(FeatureRoutes.Req q) {
    // The command is fetched only for the visibility check, so a hidden command fails NOT_FOUND
    // before any approval is attempted; approve then works from the id again.
    visible(q, backend.commands().get(q.invocation(), q.id()));
    var r = backend.commands().approve(q.invocation(), q.id(), text(q.body(), "reason"));
    return named(q.invocation(), r);
  }

  Object deny(FeatureRoutes.Req q) {
    // Same visibility gate as approve, before the denial is attempted.
    visible(q, backend.commands().get(q.invocation(), q.id()));
    var r = backend.commands().deny(q.invocation(), q.id(), text(q.body(), "reason"));
    return named(q.invocation(), r);
  }

  Object cancel(FeatureRoutes.Req q) {
    // Same visibility gate as approve, before the cancel is attempted.
    visible(q, backend.commands().get(q.invocation(), q.id()));
    return named(q.invocation(), backend.commands().cancel(q.invocation(), q.id()));
  }

  Object reconcile(FeatureRoutes.Req q) {
    // Validation comes first: a missing outcome, or one that names no State, fails before the
    // command is fetched.
    var outcome = text(q.body(), "outcome");
    if (outcome == null) {
      throw WireJson.invalid("outcome is required");
    }
    // The outcome matches State case-insensitively, so "confirmed" becomes CONFIRMED; an unknown
    // word fails with the list of allowed names.
    var state = enumValue(CommandStore.State.class, outcome, "outcome");
    visible(q, backend.commands().get(q.invocation(), q.id()));
    var r = backend.commands().reconcile(q.invocation(), q.id(), state, text(q.body(), "reason"));
    // The backend hears of the settled command only after reconcile returned, so no notice is sent
    // when reconcile throws.
    backend.reconciled(q.invocation(), r);
    return named(q.invocation(), r);
  }

  // ---- The command-policy settings ----

  Object policies(FeatureRoutes.Req q) {
    // The policies as the caller sees them, serialized by CommandPolicies itself.
    return backend.policies(q.invocation()).toJson();
  }

  Object updatePolicies(FeatureRoutes.Req q) {
    // The whole request body goes to the backend; the response is the policies it returns.
    return backend.updatePolicies(q.invocation(), q.body()).toJson();
  }

  /** Evaluate the effective policy for a write without performing it. */
  Object test(FeatureRoutes.Req q) {
    var body = q.body();
    var path = text(body, "path");
    if (path == null) {
      throw WireJson.invalid("path is required");
    }
    var providerText = text(body, "providerId");
    // providerId is optional; when given it is parsed by FeatureWire.uuid.
    var providerId = providerText == null ? null : FeatureWire.uuid(providerText);
    var source = enumValue(CommandStore.Source.class, text(body, "source"), "source");
    var kind = enumValue(CommandStore.Kind.class, text(body, "kind"), "kind");
    // Missing source and kind default to CONSOLE and VALUE, so a body with only a path evaluates a
    // console value write with a null providerId.
    var decision =
        backend
            .policies(q.invocation())
            .decide(
                providerId,
                path,
                source == null ? CommandStore.Source.CONSOLE : source,
                kind == null ? CommandStore.Kind.VALUE : kind);
    var r = WireJson.object();
    // A decision with no rule gives null ruleId and ruleName, and rule below is written as an
    // explicit JSON null, so every key is always present.
    r.put("ruleId", decision.policyId() == null ? null : decision.policyId().toString());
    r.put("ruleName", decision.rule() == null ? null : decision.rule().name());
    r.put("action", decision.action().name());
    r.put("approvalTimeoutMs", decision.approvalTimeoutMs());
    r.set("approverRoles", roles(decision.approverRoles()));
    r.put("refusal", decision.refusal());
    if (decision.rule() == null) {
      r.putNull("rule");
    } else {
      r.set("rule", CommandPolicies.json(decision.rule()));
    }
    return r;
  }

  /** A command's wire shape with the names of the people involved and whether the caller may approve it. */
  ObjectNode named(Invocation caller, CommandStore.Command command) {
    // Looks up the caller's approver for this one command; list passes a shared approver instead.
    return named(command, backend.commands().approver(caller));
  }

  /**
   * The wire shape with the names of the people involved and whether the supplied approver may
   * approve it.
   */
  ObjectNode named(CommandStore.Command command, Commands.Approver approver) {
    // Any name may be null when the backend knows none; decidedByName and reconciledByName are
    // also null until the command was decided or reconciled.
    var r = json(command);
    r.put("requestedByName", backend.name(command.requestedBy()));
    r.put("decidedByName", command.decidedBy() == null ? null : backend.name(command.decidedBy()));
    var confirmation = command.reconciliation();
    r.put("reconciledByName", confirmation == null ? null : backend.name(confirmation.by()));
    r.put("approvable", Commands.approvable(approver, command));
    return r;
  }

  /** A command's wire shape. A HISTORY sample keeps its quality beside the typed value. */
  static ObjectNode json(CommandStore.Command command) {
    var r = WireJson.object();
    r.put("id", command.id().toString());
    r.put("batchId", command.batchId().toString());
    r.put("kind", command.kind().name());
    r.put("source", command.source().name());
    r.put("requestedBy", command.requestedBy().toString());
    r.put("agentRunId", id(command.agentRunId()));
    r.put("signal", command.signal().toString());
    r.put("providerId", id(command.providerId()));
    r.put("path", command.path());
    // The stored value is JSON text; only its type and value fields are copied into the wire
    // value.
    var sample = WireJson.parse(command.value());
    var value = WireJson.object();
    value.set("type", sample.path("type"));
    value.set("value", sample.path("value"));
    r.set("value", value);
    // Only HISTORY commands get sampleQuality, read from the stored sample's quality field as
    // text.
    if (command.kind() == CommandStore.Kind.HISTORY) {
      r.put("sampleQuality", sample.path("quality").asText());
    }
    r.put("timestamp", time(command.timestamp()));
    r.put("reason", command.reason());
    r.put("policyId", id(command.policyId()));
    r.put("state", command.state().name());
    r.put("code", command.code());
    r.put("message", command.message());
    r.put("quality", command.quality());
    r.put("createdAt", time(command.createdAt()));
    r.put("expiresAt", time(command.expiresAt()));
    r.put("decidedBy", id(command.decidedBy()));
    r.put("decidedAt", time(command.decidedAt()));
    r.put("decisionReason", command.decisionReason());
    r.put("dispatchedAt", time(command.dispatchedAt()));
    r.put("completedAt", time(command.completedAt()));
    r.put("origin", command.origin());
    r.put("previous", command.previous());
    r.set("approverRoles", roles(command.approverRoles()));
    reconciliation(r, command.reconciliation());
    // notify is an explicit null when there is no plan, so the key is always present.
    if (command.notifyPlan() == null) {
      r.putNull("notify");
    } else {
      r.set("notify", CommandNotices.node(command.notifyPlan()));
    }
    r.set("notifications", CommandNotices.node(command.notifications()));
    return r;
  }

  private static void reconciliation(ObjectNode r, CommandStore.Reconciliation confirmation) {
    // Writes the reconciliation fields onto the command object itself: a command never reconciled
    // gets all four as null, and observed is also null when the reconciliation carries no
    // snapshot.
    if (confirmation == null || confirmation.observed() == null) {
      r.putNull("observed");
    } else {
      r.set("observed", observed(confirmation.observed()));
    }
    r.put("reconciledBy", confirmation == null ? null : confirmation.by().toString());
    r.put("reconciledAt", confirmation == null ? null : time(confirmation.at()));
    r.put("reconcileReason", confirmation == null ? null : confirmation.reason());
  }

  private static ObjectNode observed(
      CommandStore.Observed snapshot) {
    var r = WireJson.object();
    // Same value shape as json(): only type and value are taken from the stored JSON.
    var value = WireJson.parse(snapshot.value());
    var v = WireJson.object();
    v.set("type", value.path("type"));
    v.set("value", value.path("value"));
    r.set("value", v);
    r.put("quality", snapshot.quality());
    r.put("time", time(snapshot.time()));
    return r;
  }

  // ---- The wire helpers ----

  private static ArrayNode roles(Set<UUID> roles) {
    var array = WireJson.object().arrayNode();
    // Role ids are sorted as strings, so the array order is stable from call to call.
    roles.stream().map(UUID::toString).sorted().forEach(array::add);
    return array;
  }

  /** A submitted write's wire shape, with the tracked command's id when it was stored. */
  static ObjectNode writeResult(Commands.Submitted received) {
    var command = received.command();
    var r = WireJson.object();
    r.put("signal", command.signal().toString());
    r.put("status", command.state().name());
    r.put("code", Commands.quality(command));
    r.put("error", Commands.error(command));
    r.put("message", command.message());
    r.put("detail", Commands.detail(command));
    // commandId is set only when received.stored() is true; otherwise it is null.
    r.put("commandId", received.stored() ? command.id().toString() : null);
    return r;
  }

  private static String id(UUID id) {
    return id == null ? null : id.toString();
  }

  private static String time(Instant at) {
    return at == null ? null : at.toString();
  }

  /** The text field, {@code null} when absent or null; present non-text fails validation. */
  static String text(JsonNode body, String field) {
    // A null body counts as an absent field.
    var value = body == null ? null : body.get(field);
    if (value == null || value.isNull()) return null;
    // E.g. {"reason": 5} fails with "reason must be a string" instead of being coerced.
    if (!value.isTextual()) throw WireJson.invalid(field + " must be a string");
    return value.textValue();
  }

  static <E extends Enum<E>> E enumValue(Class<E> type, String text, String field) {
    // An empty string is treated as absent, like null.
    if (text == null || text.isEmpty()) return null;
    try {
      // The text is upper-cased with the root locale, so "pending_approval" matches
      // PENDING_APPROVAL whatever the default locale is.
      return Enum.valueOf(type, text.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ex) {
      throw WireJson.invalid(
          field + " is not one of " + List.of(type.getEnumConstants()));
    }
  }
}
