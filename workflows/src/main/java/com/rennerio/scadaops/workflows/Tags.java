/*
 * Turns a tag reference such as "[name]/path" into a live provider id and a catalog descriptor,
 * then reads or writes that signal through a provider session, refusing first when the caller's
 * roles may not see or change it. parse picks the provider, resolve asks the model catalog and
 * caches the descriptor per provider and path for RESOLVE_TTL, and session opens one provider
 * session on first use and keeps it. read and write always run parse, resolve and hold before
 * touching the provider, so a refused or unknown tag never opens a session. heldTo and viewer turn
 * an actor into the role set those checks take, with null meaning unrestricted, while hiddenFrom
 * and denied answer visibility for one path or many signal ids. forget drops one provider's
 * session and resolutions; close closes every session still open.
 */
package com.rennerio.scadaops.workflows;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Resolves tag paths against the live tag providers and reads, writes and
 * role-checks the tags behind them, with the resolutions and the provider
 * sessions cached.
 */
final class Tags implements AutoCloseable {

  /** Why the roles of the person who started a run could not be read, as said to them. */
  static final String UNREAD_ROLES =
      "refused: the roles of the person who started this could not be read just now; "
          + "try again, or ask an administrator";

  /** Why the roles of someone asking which tags they may read could not be read. */
  static final String UNREAD_VIEWER =
      "Your roles could not be read just now, so the tags you may read are not known; "
          + "try again";

  /** How long a resolved path is used before it is looked up again. */
  static final java.time.Duration RESOLVE_TTL = java.time.Duration.ofSeconds(30);

  /** A path separated into the provider it is on and the path itself. */
  static record Address(java.util.UUID providerId, String path) {}

  private final Services services;
  /**
   * Stamps each cached resolution and ages it against RESOLVE_TTL in resolve.
   */
  private final java.time.Clock clock;

  /** The open session per provider, so each read and write reuses it. */
  private final java.util.Map<java.util.UUID, java.util.UUID> sessions = new java.util.concurrent.ConcurrentHashMap<>();

  /** Resolution cache: provider + path → the descriptor the catalog resolved. */
  private record Resolved(com.rennerio.scadaops.sdk.models.SignalDescriptor descriptor, java.time.Instant at) {}
  /**
   * Keyed by provider id, "|", then the path as written, so "Line1/Temp" and "line1/temp" are
   * cached separately; forget relies on the key starting with the provider id.
   */
  private final java.util.Map<String, Resolved> resolved = new java.util.concurrent.ConcurrentHashMap<>();

  Tags(Services services, java.time.Clock clock) {
    this.services = services;
    this.clock = clock;
  }

  /** Split {@code [name]/path}, validate the provider, and normalise the path's
   *  leading slash.  The provider may be named by id or by its live name. */
  static Address parse(String raw, java.util.Map<java.util.UUID, SignalProvider.Provider> providers) {
    // A null reference becomes empty and so ends in "A tag path is required".
    String text = raw == null ? "" : raw.strip();
    String provider = null;
    if (text.startsWith("[")) {
      // The first "]" closes the provider part, so a provider name cannot itself contain "]";
      // "[Plant A]/Line1/Temp" gives provider "Plant A" and text "/Line1/Temp".
      int end = text.indexOf(']');
      if (end < 0) {
        throw new com.rennerio.scadaops.sdk.Failure(
            com.rennerio.scadaops.sdk.Failure.Code.INVALID_CONFIGURATION, "Unclosed [provider]");
      }
      provider = text.substring(1, end).strip();
      text = text.substring(end + 1);
    }
    // Only one leading slash is dropped, so "/Line1/Temp" becomes "Line1/Temp" while "//x" keeps
    // "/x".
    if (text.startsWith("/")) {
      text = text.substring(1);
    }
    if (text.isEmpty()) {
      throw new com.rennerio.scadaops.sdk.Failure(
          com.rennerio.scadaops.sdk.Failure.Code.INVALID_CONFIGURATION, "A tag path is required");
    }
    // providerOf gets null when there were no brackets and an empty string for "[]", and treats
    // both alike.
    return new Address(providerOf(provider, providers), text);
  }

  private static java.util.UUID providerOf(
      String text, java.util.Map<java.util.UUID, SignalProvider.Provider> providers) {
    if (text == null || text.isEmpty()) {
      // With no provider named and exactly one live, that one is used; with two or more the
      // reference must name one.
      if (providers.size() == 1) {
        return providers.keySet().iterator().next();
      }
      throw new com.rennerio.scadaops.sdk.Failure(
          com.rennerio.scadaops.sdk.Failure.Code.INVALID_CONFIGURATION,
          providers.isEmpty() ? "No tag provider is live" : "Name the [provider] of the tag");
    }
    try {
      // An id is tried first; a well-formed UUID that is not live falls through to matching by
      // name rather than failing here.
      java.util.UUID id = java.util.UUID.fromString(text);
      if (providers.containsKey(id)) {
        return id;
      }
    } catch (IllegalArgumentException ignored) {
      // not an id — match by name below
    }
    // Names match ignoring case and the first match wins, so which of two same-named providers is
    // chosen depends on the map's iteration order.
    for (java.util.Map.Entry<java.util.UUID, SignalProvider.Provider> e : providers.entrySet()) {
      String name = providerName(e.getValue().bodyJson());
      if (name != null && name.equalsIgnoreCase(text)) {
        return e.getKey();
      }
    }
    throw new com.rennerio.scadaops.sdk.Failure(
        com.rennerio.scadaops.sdk.Failure.Code.INVALID_CONFIGURATION, "No live tag provider '" + text + "'");
  }

  static String providerName(String bodyJson) {
    try {
      // A body that is unparsable, not an object, or lacks a string "name" yields null, leaving
      // that provider reachable only by its id.
      Object body = Json.parse(bodyJson);
      if (!(body instanceof Map<?, ?> m) || !(m.get("name") instanceof String s)) {
        return null;
      }
      return s;
    } catch (IllegalArgumentException unreadable) {
      return null;
    }
  }

  /** The roles a tag access by this run is held to, or null when nothing holds
   *  it: no actor, or a module call.  Roles that cannot be read refuse the run. */
  Set<String> heldTo(UUID startedBy) {
    // Null means unrestricted, which hold treats as a pass.
    if (startedBy == null || StepRegistry.MODULE_ACTOR.equals(startedBy)) {
      return null;
    }
    try {
      // An actor with no roles on record also gets null and is unrestricted; only a failure to
      // read the roles refuses, recast as PERMISSION_DENIED.
      return services.roles(startedBy).orElse(null);
    } catch (Failure unread) {
      throw new Failure(Failure.Code.PERMISSION_DENIED, UNREAD_ROLES);
    }
  }

  /** Refuse unless these roles may read the tag, or write it when writing.  A
   *  tag without write roles of its own may be written by whoever may read it. */
  static void hold(SignalDescriptor d, String path, Set<String> roles, boolean writing) {
    // No roles to hold, or a tag with no security, passes every check.
    if (roles == null || d.security() == null) {
      return;
    }
    SignalDescriptor.Security s = d.security();
    boolean sees = s.mayRead(roles);
    // When the tag has write roles, mayWrite alone decides a write; otherwise a write needs only
    // read access, and a read always needs it.
    boolean may = writing ? (s.writeRoles().isEmpty() ? sees : s.mayWrite(roles)) : sees;
    if (may) {
      return;
    }
    // A tag the roles cannot see is refused without naming its path; a tag they can see but not
    // write is refused by path.
    throw new Failure(Failure.Code.PERMISSION_DENIED,
        !sees ? "refused: your role can't see a tag this chart " + (writing ? "writes" : "reads")
            : "refused: your role can't write " + path);
  }

  /**
   * This overload always checks as a write.
   */
  void hold(SignalDescriptor d, String path, Set<String> roles) {
    hold(d, path, roles, true);
  }

  TypedValue read(String path) {
    return read(path, null);
  }

  TypedValue read(String path, Set<String> heldTo) {
    Address address = parse(path, services.providers());
    SignalDescriptor descriptor = resolve(address);
    hold(descriptor, path, heldTo, false);
    SignalProvider provider = signals();
    SignalProvider.SignalId id = new SignalProvider.SignalId(address.providerId(), descriptor.signalId());
    // One id is read, and only the first result is used.
    List<SignalProvider.ReadResult> results =
        provider.read(invocation(), session(address.providerId()), List.of(id));
    if (results.isEmpty()) {
      throw new Failure(Failure.Code.UNAVAILABLE, "No value for " + path);
    }
    SignalProvider.ReadResult result = results.getFirst();
    // A result without a sample is a failure, reported with the provider's error code if it gave
    // one and UNAVAILABLE otherwise.
    if (result.sample() == null) {
      throw new Failure(result.error() == null ? Failure.Code.UNAVAILABLE : result.error(),
          "Tag " + path + " could not be read");
    }
    return result.sample().value();
  }

  SignalProvider.WriteResult write(String path, TypedValue value) {
    return write(path, value, null);
  }

  SignalProvider.WriteResult write(String path, TypedValue value, Set<String> heldTo) {
    Address address = parse(path, services.providers());
    SignalDescriptor descriptor = resolve(address);
    hold(descriptor, path, heldTo, true);
    // Convert the value to the tag's own type when it differs.
    TypedValue typed = value.type() == descriptor.type() ? value
        : Values.typed(Values.json(value), descriptor.type());
    SignalProvider.SignalId id = new SignalProvider.SignalId(address.providerId(), descriptor.signalId());
    List<SignalProvider.WriteResult> results = signals().write(invocation(),
        session(address.providerId()), List.of(new SignalProvider.WriteRequest(id, typed)));
    if (results.isEmpty()) {
      throw new Failure(Failure.Code.UNAVAILABLE, "No write result for " + path);
    }
    // The provider's write result is handed back as it is, so per-tag outcomes it carries are the
    // caller's to check.
    return results.getFirst();
  }

  /** Whether a tag is hidden from these roles.  A path that will not resolve
   *  is hidden unless the roles may edit resources. */
  boolean hiddenFrom(String path, Set<String> roles) {
    // No roles means nothing is hidden.
    if (roles == null) {
      return false;
    }
    try {
      SignalDescriptor d = describe(path);
      return d.security() != null && !d.security().mayRead(roles);
    } catch (com.rennerio.scadaops.sdk.Failure unresolved) {
      // Any failure to describe the path, whether a bad reference, no catalog or no such tag,
      // hides it unless the roles include "#resources.edit".
      return !roles.contains("#resources.edit");
    }
  }

  /** What a path is — its security and its type — without reading a value. */
  SignalDescriptor describe(String path) {
    // Goes through the same cache as read and write, so a described tag stays cached for
    // RESOLVE_TTL.
    return resolve(parse(path, services.providers()));
  }

  /** The roles someone viewing tags holds, or null when nothing restricts them:
   *  no actor, a module actor, or a module call with no roles on record. */
  java.util.Set<String> viewer(java.util.UUID actor, boolean moduleCall) {
    // No actor, or the module actor, is unrestricted.
    if (actor == null || StepRegistry.MODULE_ACTOR.equals(actor)) {
      return null;
    }
    try {
      java.util.Optional<java.util.Set<String>> roles = services.roles(actor);
      if (roles.isPresent()) {
        // A copy is returned, so later changes to the source set do not reach the caller.
        return java.util.Set.copyOf(roles.get());
      }
      // A person nothing has vouched for sees nothing they have not been
      // granted — which for a module call is everything.
      return moduleCall ? null : java.util.Set.of();
    } catch (com.rennerio.scadaops.sdk.Failure unread) {
      throw new com.rennerio.scadaops.sdk.Failure(
          com.rennerio.scadaops.sdk.Failure.Code.PERMISSION_DENIED, UNREAD_VIEWER);
    }
  }

  /** The members of the offered set these roles may NOT read.  A signal the
   *  catalog does not describe is denied unless the roles may edit resources;
   *  when the catalog fails, every one is denied. */
  java.util.Set<UUID> denied(java.util.Collection<UUID> signals, java.util.Set<String> roles) {
    java.util.Set<UUID> out = new java.util.HashSet<>();
    // Unrestricted roles or an empty offer deny nothing.
    if (roles == null || signals.isEmpty()) {
      return out;
    }
    boolean editor = roles.contains("#resources.edit");
    // Duplicates are removed while keeping the first-seen order, so each signal is described once
    // and the batches are stable.
    java.util.List<UUID> list =
        java.util.List.copyOf(new java.util.LinkedHashSet<>(signals));
    com.rennerio.scadaops.sdk.models.ModelCatalog catalog =
        services.catalog().orElse(null);
    if (catalog == null) {
      // Nothing can be described, so only an editor keeps the signals.
      if (!editor) {
        out.addAll(list);
      }
      return out;
    }
    java.util.Set<UUID> described = new java.util.HashSet<>();
    try {
      // Described a thousand at a time.
      for (int from = 0; from < list.size(); from += 1000) {
        // Batches cover list indexes [from, from + 1000); 2500 signals go out as 0–1000, 1000–2000
        // and 2000–2500.
        for (com.rennerio.scadaops.sdk.models.SignalDescriptor d : catalog.describe(invocation(),
            list.subList(from, Math.min(list.size(), from + 1000)))) {
          described.add(d.signalId());
          if (d.security() != null && !d.security().mayRead(roles)) {
            out.add(d.signalId());
          }
        }
      }
    } catch (com.rennerio.scadaops.sdk.Failure failure) {
      // A catalog failure on any batch denies the whole offer, editors included, and drops what
      // earlier batches found.
      out.addAll(list);
      return out;
    }
    // Signals the catalog returned no descriptor for are denied to everyone except editors.
    if (!editor) {
      for (UUID signal : list) {
        if (!described.contains(signal)) {
          out.add(signal);
        }
      }
    }
    return out;
  }

  private com.rennerio.scadaops.sdk.models.SignalDescriptor resolve(Address address) {
    String key = address.providerId() + "|" + address.path();
    Resolved cached = resolved.get(key);
    java.time.Instant now = clock.instant();
    // An entry is reused while less than 30 seconds old; one resolved at 12:00:00 is looked up
    // again from 12:00:30 on.
    if (cached != null && cached.at().plus(RESOLVE_TTL).isAfter(now)) {
      return cached.descriptor();
    }
    com.rennerio.scadaops.sdk.models.ModelCatalog catalog =
        services.catalog().orElseThrow(() -> new com.rennerio.scadaops.sdk.Failure(
            com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE, "No model catalog is running"));
    java.util.Map<String, com.rennerio.scadaops.sdk.models.SignalDescriptor> found =
        catalog.resolve(invocation(), address.providerId(), java.util.List.of(address.path()));
    // An exact path match is preferred; otherwise a key equal ignoring case is taken, and if
    // several qualify the last one iterated wins.
    com.rennerio.scadaops.sdk.models.SignalDescriptor descriptor = found.get(address.path());
    if (descriptor == null) {
      for (Map.Entry<String, com.rennerio.scadaops.sdk.models.SignalDescriptor> e : found.entrySet()) {
        if (e.getKey().equalsIgnoreCase(address.path())) {
          descriptor = e.getValue();
        }
      }
    }
    if (descriptor == null) {
      throw new com.rennerio.scadaops.sdk.Failure(
          com.rennerio.scadaops.sdk.Failure.Code.NOT_FOUND, "No tag at " + address.path());
    }
    // Only successful resolutions are cached, so an unknown path asks the catalog again on every
    // use.
    resolved.put(key, new Resolved(descriptor, now));
    return descriptor;
  }

  private SignalProvider signals() {
    return services.signals().orElseThrow(
        () -> new com.rennerio.scadaops.sdk.Failure(
            com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE, "No tag provider is running"));
  }

  private java.util.UUID session(java.util.UUID providerId) {
    // Sessions are opened lazily on first use per provider and kept until forget or close removes
    // them.
    java.util.UUID session = sessions.get(providerId);
    if (session != null) {
      return session;
    }
    // The session is opened against the provider's definition as it is live now.
    SignalProvider.Provider definition = services.providers().get(providerId);
    if (definition == null) {
      throw new com.rennerio.scadaops.sdk.Failure(
          com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE, "Provider is not live");
    }
    SignalProvider provider = signals();
    session = provider.open(invocation(), definition);
    java.util.UUID existing = sessions.putIfAbsent(providerId, session);
    if (existing != null) {
      try {
        provider.close(session);
      } catch (RuntimeException ignored) {
        // The session already kept serves this use.
      }
      return existing;
    }
    return session;
  }

  /** Drop a provider's session and cached resolutions, so the next use opens a
   *  session against the definition that exists now. */
  void forget(java.util.UUID providerId) {
    java.util.UUID dropped = sessions.remove(providerId);
    if (dropped != null) {
      services.signals().ifPresent(p -> {
        try {
          p.close(dropped);
        } catch (RuntimeException ignored) {
          // One provider's failure to clean up is not ours to rethrow.
        }
      });
    }
    // Keys begin with the provider id's text followed by "|", so this removes exactly that
    // provider's resolutions.
    resolved.keySet().removeIf(k -> k.startsWith(providerId.toString()));
  }

  private Invocation invocation() {
    // Every catalog and provider call gets a fresh invocation with a ten-second limit.
    return services.invocation(java.time.Duration.ofSeconds(10));
  }

  @Override
  public void close() {
    // A session that fails to close must not stop the others from closing.
    List<java.util.UUID> open = new ArrayList<>(sessions.values());
    sessions.clear();
    services.signals().ifPresent(p -> {
      for (java.util.UUID session : open) {
        try {
          p.close(session);
        } catch (RuntimeException ignored) {
          // One provider's failure to clean up is not ours to rethrow.
        }
      }
    });
  }

  static String lower(String s) {
    // Locale.ROOT keeps case mapping independent of the default locale, for example of a Turkish
    // locale's dotted and dotless i.
    return s.toLowerCase(java.util.Locale.ROOT);
  }
}
