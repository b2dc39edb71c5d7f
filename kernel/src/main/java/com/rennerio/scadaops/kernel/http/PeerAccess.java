/*
 * Decides, for one served peer session, which tag providers the session may see and read, and
 * builds the invocations its reads and writes run under. Every read check goes through access,
 * which takes the export policy's answer and withdraws read access from remote providers when the
 * policy does not allow proxying. Locality is cached per session in the remote map. providers()
 * fills it from the bodies it already has, and remote() fills misses with one body lookup each.
 * requireReadable and resolve both build on access, so the proxy rule reaches listing, single
 * checks and batch resolution alike.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.FeatureBackend;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.network.ExportPolicy;
import com.rennerio.scadaops.kernel.network.NetworkException;
import com.rennerio.scadaops.kernel.network.NetworkOps;
import com.rennerio.scadaops.kernel.network.PeerStore;
import com.rennerio.scadaops.sdk.Invocation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Gates one served peer session: which providers it may read, and the
 * invocations its reads and writes run under. {@link #policy()} is the
 * export policy the session is bound by.
 */
final class PeerAccess {

  /** The system tag provider's id, derived from a fixed name. */
  static final UUID SYSTEM_PROVIDER = UUID.nameUUIDFromBytes(
      "com.rennerio.scadaops.tags/system".getBytes(StandardCharsets.UTF_8));

  /** One provider as this node offers it, and whether it is remote. */
  record Provider(UUID id, String name, boolean remote) {}

  /** What this gate needs from the kernel. */
  interface Directory {

    /**
     * Every listed provider. providers() reads each one's resource id, name and body JSON.
     */
    List<FeatureBackend.Listed> tagProviders();

    /**
     * The body of one provider, fetched by remote() only when its locality is not yet cached. A
     * null body counts as local.
     */
    JsonNode tagProviderBody(UUID providerResourceId);

    /**
     * Maps signal ids to their provider ids. An id with no entry in the answer is reported by
     * resolve as NOT_FOUND.
     */
    Map<UUID, UUID> providersOf(Collection<UUID> sourceIds);

    /** The invocation a served peer's call runs under. */
    Invocation invocation(UUID peerId, String peerName, String callerUser,
        UUID policyRole, boolean mayWrite, Instant deadline);

    /**
     * Adapts a WebBackend by delegating each method one to one; invocation maps to
     * networkInvocation.
     */
    static Directory of(WebBackend backend) {
      return new Directory() {
        @Override
        public List<FeatureBackend.Listed> tagProviders() {
          return backend.tagProviders();
        }

        @Override
        public JsonNode tagProviderBody(UUID providerResourceId) {
          return backend.tagProviderBody(providerResourceId);
        }

        @Override
        public Map<UUID, UUID> providersOf(Collection<UUID> sourceIds) {
          return backend.providersOf(sourceIds);
        }

        @Override
        public Invocation invocation(UUID peerId, String peerName, String callerUser,
            UUID policyRole, boolean mayWrite, Instant deadline) {
          return backend.networkInvocation(peerId, peerName, callerUser, policyRole,
              mayWrite, deadline);
        }
      };
    }
  }

  private final Directory backend;
  private final NetworkOps.Served served;
  /**
   * Provider id to locality, filled by providers() and by remote(). Entries live as long as this
   * object, so a provider whose kind changes keeps its cached answer here.
   */
  private final Map<UUID, Boolean> remote = new HashMap<>();

  PeerAccess(Directory backend, NetworkOps.Served served) {
    this.backend = backend;
    this.served = served;
  }

  ExportPolicy policy() {
    return served.policy();
  }

  NetworkOps.Served served() {
    return served;
  }

  /**
   * The invocation a served read runs under: the served peer, the caller it
   * asserted, the policy role and the served deadline.
   */
  Invocation reader() {
    // reader and writer differ only in the mayWrite flag. Both carry the peer's id and name, the
    // user the caller asserted, and the policy role.
    PeerStore.Peer peer = served.peer();
    return backend.invocation(peer.id(), peer.name(), served.caller().user(),
        policy().role(), false, served.deadline());
  }

  /**
   * The invocation a served write runs under: the same assertion and the
   * same deadline as {@link #reader}, write-capable.
   */
  Invocation writer() {
    PeerStore.Peer peer = served.peer();
    return backend.invocation(peer.id(), peer.name(), served.caller().user(),
        policy().role(), true, served.deadline());
  }

  /** The caller this session speaks for, one place for its rendering. */
  String label() {
    // A null or blank user renders as system. For example, peer plant-a with no user gives
    // "plant-a / system".
    var user = served.caller().user();
    return served.peer().name() + " / " + (user == null || user.isBlank() ? "system" : user);
  }

  /**
   * The providers this session may read, the system provider included,
   * sorted by name.
   */
  Map<UUID, Provider> providers() {
    var all = new ArrayList<Provider>();
    // The system provider is added first under the fixed name System and counts as local. A listed
    // copy of it is skipped below, so it never appears twice.
    all.add(new Provider(SYSTEM_PROVIDER, "System", false));
    for (var listed : backend.tagProviders()) {
      if (listed.resourceId().equals(SYSTEM_PROVIDER)) {
        continue;
      }
      // Locality is decided from the body already in the listing and then cached, so later access
      // checks on these providers need no tagProviderBody lookup.
      boolean isRemote = remoteBody(listed.bodyJson());
      remote.put(listed.resourceId(), isRemote);
      all.add(new Provider(listed.resourceId(), listed.name(), isRemote));
    }
    // Sorting happens before filtering and ignores case. The LinkedHashMap keeps that order for
    // callers.
    all.sort(Comparator.comparing(Provider::name, String.CASE_INSENSITIVE_ORDER));
    var visible = new LinkedHashMap<UUID, Provider>();
    for (var provider : all) {
      // Visible means readable after the proxy rule, so an exported remote provider is hidden when
      // proxying is off.
      if (access(provider.id()).reads()) {
        visible.put(provider.id(), provider);
      }
    }
    return visible;
  }

  /**
   * This session's access to one provider; a remote provider is not readable
   * unless the policy allows proxying.
   */
  ExportPolicy.Access access(UUID providerId) {
    // A null id, such as a missing mapping, gets no access and never reaches the policy.
    if (providerId == null) {
      return ExportPolicy.Access.NONE;
    }
    var access = policy().access(providerId);
    // remote() is consulted last, so a locality lookup happens only when the policy grants reads
    // and proxying is off. A remote provider then loses all access, not only reads.
    if (access.reads() && !policy().allowProxy() && remote(providerId)) {
      return ExportPolicy.Access.NONE;
    }
    return access;
  }

  /**
   * Throws unless this session may read the provider. "Exported but not
   * reachable through this gateway" is reported apart from "not exported".
   */
  void requireReadable(UUID providerId) {
    if (access(providerId).reads()) {
      return;
    }
    // access has already refused. If the raw policy still grants reads, the only cause left is the
    // proxy rule on a remote provider, reported as HOPS_EXCEEDED.
    if (policy().access(providerId).reads() && remote(providerId)) {
      throw new NetworkException(NetworkException.Code.HOPS_EXCEEDED,
          "This gateway does not proxy for this peer");
    }
    throw new NetworkException(NetworkException.Code.NOT_EXPORTED, "The provider is not exported");
  }

  boolean remote(UUID providerId) {
    // The system provider is always local and is never cached or looked up.
    if (SYSTEM_PROVIDER.equals(providerId)) {
      return false;
    }
    // A miss costs one body lookup. The answer is cached, including false for a missing body.
    return remote.computeIfAbsent(providerId, id -> remoteBody(backend.tagProviderBody(id)));
  }

  /** Decide locality where the body is already in hand, sparing a lookup. */
  private static boolean remoteBody(String bodyJson) {
    try {
      // Invalid JSON surfaces here as an IOException from Jackson.
      return remoteBody(WireJson.MAPPER.readTree(bodyJson));
    } catch (IOException corrupt) {
      // An unreadable body counts as local.
      return false;
    }
  }

  private static boolean remoteBody(JsonNode body) {
    // Only a kind of exactly REMOTE is remote. A missing kind reads as LOCAL, and a null body is
    // local.
    return body != null && "REMOTE".equals(body.path("kind").asText("LOCAL"));
  }

  /**
   * Resolve signal ids to their provider. A value is the provider, or the
   * {@link NetworkException.Code} of the refusal: NOT_FOUND or NOT_EXPORTED.
   */
  Map<UUID, Object> resolve(Collection<UUID> sourceIds) {
    // One batch lookup covers all ids. The output keeps input order, and a duplicate id lands on
    // the same key with the same answer.
    var providers = backend.providersOf(sourceIds);
    var out = new LinkedHashMap<UUID, Object>();
    for (var id : sourceIds) {
      var provider = providers.get(id);
      if (provider == null) {
        out.put(id, NetworkException.Code.NOT_FOUND);
      } else if (!access(provider).reads()) {
        out.put(id, NetworkException.Code.NOT_EXPORTED);
      } else {
        out.put(id, provider);
      }
    }
    return out;
  }
}
