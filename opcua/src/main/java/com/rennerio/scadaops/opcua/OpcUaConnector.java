/*
 * Serves OPC UA connections to callers through short-lived sessions, keeping one ConnectionRuntime
 * per applied connection and routing every session call to the runtime of the session's
 * connection. Configuration arrives through apply, retire and snapshot; open then creates a
 * session that reads, writes, validates, monitors or browses through that runtime. Browse paging
 * hands out single-use continuation tokens, each an id plus an HMAC bound to the session; a
 * background sweeper drops expired ones and releases their server-side continuation points. The
 * client certificate comes from configured secrets or from one installation-wide identity, which
 * is loaded from or stored to the credential store. After close, new sessions and applies are
 * refused, and every session call fails.
 */
package com.rennerio.scadaops.opcua;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.connectors.BoundedSampleQueue;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;

/** Shared OPC UA connector service plus lightweight protocol-neutral session handles. */
public final class OpcUaConnector implements ConnectorProvider, ServerCertificateAccess {
  private static final System.Logger LOG = System.getLogger(OpcUaConnector.class.getName());
  /**
   * Default lifetime of a browse continuation token; the public constructor passes it on.
   */
  static final Duration CONTINUATION_TTL = Duration.ofSeconds(60);
  /**
   * open refuses a new session once this many sessions exist.
   */
  private static final int MAX_SESSIONS = 4_096;
  /**
   * Caps both the stored continuation tokens (issue evicts one when full) and the number of ids
   * that resourceStatus accepts.
   */
  private static final int MAX_CONTINUATIONS = 1_024;
  /**
   * Fixed sampling rate used for subscriptions made through subscribe, which callers then drain
   * with poll.
   */
  private static final Duration LEGACY_RATE = Duration.ofSeconds(1);

  private final MiloResources resources;
  private final Credentials credentials;
  private final TrustList trust;
  private final Duration continuationTtl;
  private final Clock clock = Clock.systemUTC();
  /**
   * One runtime per connection id. apply creates entries lazily, and retire or connector close
   * removes them.
   */
  private final Map<UUID, ConnectionRuntime> runtimes = new ConcurrentHashMap<>();
  /**
   * A session keeps only its connection id, so each call looks the runtime up again, and retiring
   * a connection makes the session's calls fail with NOT_FOUND.
   */
  private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
  /**
   * Keyed by the random id part of a token, the text before the dot.
   */
  private final Map<String, Continuation> continuations = new ConcurrentHashMap<>();
  /**
   * Random per connector instance, so tokens issued by one instance never verify on another.
   */
  private final byte[] hmacKey = new byte[32];
  private final SecureRandom random = new SecureRandom();
  private final ScheduledFuture<?> sweeper;

  /** Certificate presented as this client when the connection has none configured. */
  private volatile Certificates.ApplicationIdentity generatedIdentity;
  /**
   * Keyed by the list [certificate secret id, key secret id]; Arrays.asList allows a null key id
   * and compares by value.
   */
  private final Map<List<UUID>, Certificates.ApplicationIdentity> configuredIdentities =
      new ConcurrentHashMap<>();
  private volatile boolean closed;

  /** Application instance certificate secret purpose used by this client. */
  static final String APPLICATION_INSTANCE_PURPOSE = "opcua-client-application-instance";

  /**
   * monitors holds what monitor() created and legacy holds what subscribe() created, keyed by
   * subscription id; close(session) closes both.
   */
  private record Session(
      UUID connectionId,
      Set<RuntimeMonitor> monitors,
      Map<UUID, Legacy> legacy) {}

  private record Legacy(RuntimeMonitor monitor, BoundedSampleQueue queue) {}

  /**
   * pending holds nodes already fetched beyond the caller's limit, and point is the server's
   * continuation point. expiresAt is in System.nanoTime units and is always compared by
   * difference.
   */
  private record Continuation(
      UUID session,
      UUID connectionId,
      ConnectionRuntime.Link link,
      List<ConnectorProvider.Node> pending,
      ByteString point,
      long expiresAt) {}

  public OpcUaConnector(MiloResources resources, Credentials credentials, TrustList trust) {
    this(resources, credentials, trust, CONTINUATION_TTL);
  }

  OpcUaConnector(
      MiloResources resources,
      Credentials credentials,
      TrustList trust,
      Duration continuationTtl) {
    this.resources = Objects.requireNonNull(resources);
    this.credentials = Objects.requireNonNull(credentials);
    this.trust = Objects.requireNonNull(trust);
    this.continuationTtl = continuationTtl;
    // The key is filled before the sweeper or any token can use it.
    random.nextBytes(hmacKey);
    // Every runtime present at the time of a trust-list change is told about it.
    trust.onChange(() -> runtimes.values().forEach(ConnectionRuntime::trustChanged));
    // A quarter of the TTL, clamped to 100..5000 ms: a 60 s TTL gives 15000, which is clamped to
    // 5000; a 200 ms TTL gives 50, which is raised to 100.
    long period = Math.max(100, Math.min(5_000, continuationTtl.toMillis() / 4));
    // Fixed delay means a slow sweep never overlaps the next one.
    sweeper = resources.scheduler().scheduleWithFixedDelay(
        this::sweep, period, period, TimeUnit.MILLISECONDS);
  }

  public void apply(UUID connectionId, Digest revision, String bodyJson) {
    // After close, configuration updates are ignored without error.
    if (closed) return;
    // The first apply for an id creates its runtime; later applies hand the new revision to the
    // existing runtime.
    runtimes.computeIfAbsent(connectionId, id -> new ConnectionRuntime(id, this))
        .apply(revision, bodyJson);
  }

  public void retire(UUID connectionId) {
    // The runtime is removed before it is closed, so no new lookup finds it. Retire passes true,
    // whereas connector shutdown passes false.
    ConnectionRuntime runtime = runtimes.remove(connectionId);
    if (runtime != null) runtime.close(true);
  }

  public void snapshot(Map<UUID, Map.Entry<Digest, String>> heads) {
    // Iterates a copy of the keys because retire removes from the map. Connections absent from
    // heads are retired first, then every head is applied.
    for (UUID id : List.copyOf(runtimes.keySet()))
      if (!heads.containsKey(id)) retire(id);
    heads.forEach((connectionId, head) -> apply(connectionId, head.getKey(), head.getValue()));
  }

  MiloResources resources() { return resources; }
  TrustList trust() { return trust; }
  /** Secret bytes for the given id; fails when the secret is not available. */
  byte[] secret(UUID id) {
    return credentials.secret(id).orElseThrow(
        () -> OpcUaConnectionConfig.invalid("Secret " + id + " is not available"));
  }

  Certificates.ApplicationIdentity applicationIdentity(OpcUaConnectionConfig cfg) {
    if (cfg.applicationCertificateSecretId() != null) {
      List<UUID> key = Arrays.asList(
          cfg.applicationCertificateSecretId(), cfg.applicationKeySecretId());
      // computeIfAbsent caches the parsed identity. If loading throws, no mapping is stored and
      // the next call tries again.
      return configuredIdentities.computeIfAbsent(key, k -> {
        String certificatePem = new String(
            secret(cfg.applicationCertificateSecretId()), StandardCharsets.UTF_8);
        // Without a key secret, the certificate secret must hold both the certificate and the
        // private key PEM, and both are parsed from the same text.
        String keyPem = cfg.applicationKeySecretId() == null
            ? certificatePem
            : new String(secret(cfg.applicationKeySecretId()), StandardCharsets.UTF_8);
        try {
          X509Certificate certificate = Certificates.certificate(certificatePem);
          PrivateKey privateKey = Certificates.privateKey(keyPem);
          return new Certificates.ApplicationIdentity(
              Certificates.applicationUri(certificate).orElse("urn:scadaops:opcua:client"),
              new KeyPair(certificate.getPublicKey(), privateKey),
              certificate);
        } catch (IllegalArgumentException e) {
          // A parse failure surfaces as an invalid-configuration failure that carries the parser's
          // message.
          throw OpcUaConnectionConfig.invalid("Application certificate secret: " + e.getMessage());
        }
      });
    }
    // Without a configured certificate the installation-wide generated identity is used.
    return generatedIdentity();
  }

  /**
   * The certificate this client presents to a connection's server, without the side effect of
   * generating one. Empty while the identity has not been created yet.
   */
  Optional<X509Certificate> clientCertificate(OpcUaConnectionConfig cfg) {
    // Only the caches are read: a null cfg or one without a certificate secret yields the
    // generated identity, which may still be null.
    Certificates.ApplicationIdentity identity = cfg != null && cfg.applicationCertificateSecretId() != null
        ? configuredIdentities.get(Arrays.asList(
            cfg.applicationCertificateSecretId(), cfg.applicationKeySecretId()))
        : generatedIdentity;
    return Optional.ofNullable(identity).map(Certificates.ApplicationIdentity::certificate);
  }

  /** Bounded status of the given connections that are currently known. */
  List<ResourceStatus> resourceStatus(Invocation invocation, List<UUID> connectionIds) {
    check(invocation);
    // The invocation is checked first, then the id count is limited before any lookup.
    if (connectionIds.size() > MAX_CONTINUATIONS) {
      throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Too many resource ids");
    }
    List<ResourceStatus> result = new ArrayList<>();
    for (UUID id : connectionIds) {
      ConnectionRuntime runtime = runtimes.get(id);
      // Unknown ids are skipped, so the result can be shorter than the input and does not line up
      // with it by index.
      if (runtime != null) result.add(runtime.resourceStatus());
    }
    return result;
  }

  /** The fallback client certificate: loaded from its stored secret, otherwise generated and stored. */
  synchronized Certificates.ApplicationIdentity generatedIdentity() {
    // Together with the volatile field, synchronization makes the first caller load or generate
    // the identity while concurrent callers wait and receive the same one.
    if (generatedIdentity != null) return generatedIdentity;
    Certificates.ApplicationIdentity stored = loadStoredIdentity();
    if (stored != null) {
      generatedIdentity = stored;
      LOG.log(System.Logger.Level.INFO, "Loaded OPC UA client certificate "
          + Certificates.sha1(stored.certificate()));
      return stored;
    }
    Certificates.ApplicationIdentity created =
        Certificates.generate("urn:scadaops:opcua:client");
    // The certificate PEM is followed by the private key PEM, the same layout that
    // loadStoredIdentity parses.
    String material = Certificates.pem(created.certificate())
        + Certificates.pem(created.keyPair().getPrivate());
    UUID secret = null;
    try {
      // Certificate and key form one PEM bundle, so one secret always means one complete
      // identity. A failed store degrades to an in-memory identity.
      secret = credentials.store(
          APPLICATION_INSTANCE_PURPOSE, material.getBytes(StandardCharsets.UTF_8));
    } catch (RuntimeException e) {
      LOG.log(System.Logger.Level.WARNING, "Could not store the OPC UA client certificate", e);
    }
    // The identity is kept in memory even when storing failed, so this process uses one
    // certificate consistently.
    generatedIdentity = created;
    LOG.log(System.Logger.Level.INFO, "Generated OPC UA client certificate "
        + Certificates.sha1(created.certificate())
        + (secret == null
            ? "; it is not persisted and changes after a restart"
            : "; stored as secret " + secret));
    return created;
  }

  private Certificates.ApplicationIdentity loadStoredIdentity() {
    Optional<UUID> secret;
    try {
      secret = credentials.find(APPLICATION_INSTANCE_PURPOSE);
    } catch (Failure e) {
      // Only missing *support* is recoverable here. A transient lookup failure must not make the
      // connector silently generate a second, divergent certificate identity for the installation.
      if (e.code() != Failure.Code.UNSUPPORTED) throw e;
      LOG.log(System.Logger.Level.WARNING, "Secret lookup unsupported: " + e.getMessage());
      return null;
    }
    if (secret.isEmpty()) return null;
    // A secret id that is found but has no readable content leads to generation of a new identity.
    byte[] material = credentials.secret(secret.get()).orElse(null);
    try {
      if (material == null) {
        LOG.log(System.Logger.Level.WARNING, "OPC UA client certificate secret " + secret.get()
            + " is unreadable; generating a new one");
        return null;
      }
      String pem = new String(material, StandardCharsets.UTF_8);
      X509Certificate certificate = Certificates.certificate(pem);
      // The key is parsed from the same PEM text as the certificate, matching the bundle written
      // by generatedIdentity.
      PrivateKey key = Certificates.privateKey(pem);
      return new Certificates.ApplicationIdentity(
          Certificates.applicationUri(certificate).orElse("urn:scadaops:opcua:client"),
          new KeyPair(certificate.getPublicKey(), key),
          certificate);
    } catch (RuntimeException e) {
      // An unusable stored secret falls back to generating a new identity.
      LOG.log(System.Logger.Level.WARNING, "OPC UA client certificate secret " + secret.get()
          + " is unusable; generating a new one", e);
      return null;
    } finally {
      // The raw secret bytes are zeroed on every path, including the early return and parse
      // failures.
      if (material != null) Arrays.fill(material, (byte) 0);
    }
  }

  public Capabilities capabilities(Connection connection) {
    requireType(connection);
    // Parsing rejects an invalid body before any capabilities are reported; the parsed result
    // itself is not used.
    OpcUaConnectionConfig.parse(connection.bodyJson());
    Set<TypedValue.Kind> kinds = EnumSet.allOf(TypedValue.Kind.class);
    // Every value kind except these six is advertised.
    kinds.removeAll(EnumSet.of(TypedValue.Kind.MISSING, TypedValue.Kind.NULL, TypedValue.Kind.STRUCT,
        TypedValue.Kind.DECIMAL, TypedValue.Kind.DURATION, TypedValue.Kind.ENUM));
    return new Capabilities(EnumSet.of(Operation.READ, Operation.SUBSCRIBE),
        kinds, 10_000, 1_000, 10_000);
  }

  public UUID open(Invocation invocation, Connection connection) {
    // Invocation validity, connector state and connection type are checked, in that order, before
    // any capacity check.
    check(invocation);
    requireOpen();
    requireType(connection);
    if (sessions.size() >= MAX_SESSIONS)
      throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "OPC UA session limit reached");
    ConnectionRuntime runtime = runtimes.get(connection.resourceId());
    // When the runtime is missing or holds another revision, the body is parsed first so an
    // invalid body fails before apply replaces anything.
    if (runtime == null || !connection.revision().equals(runtime.revision())) {
      OpcUaConnectionConfig.parse(connection.bodyJson());
      apply(connection.resourceId(), connection.revision(), connection.bodyJson());
    }
    // The session id is random and maps only to the connection id.
    UUID id = UUID.randomUUID();
    sessions.put(id, new Session(connection.resourceId(),
        ConcurrentHashMap.newKeySet(), new ConcurrentHashMap<>()));
    return id;
  }

  public Health health(Invocation invocation, UUID session) {
    check(invocation);
    return runtime(session).health();
  }

  public BrowsePage browse(Invocation invocation, UUID session, String cursor, int limit) {
    // Always unsupported: address-space browsing goes through browseNodes, which pages with
    // continuation tokens.
    throw new Failure(Failure.Code.UNSUPPORTED, "Use browseNodes for OPC UA address-space browsing");
  }

  public List<ReadResult> read(Invocation invocation, UUID session, List<Address> addresses) {
    check(invocation);
    ConnectorProvider.bound(addresses.size(), 10_000);
    // List.copyOf snapshots the addresses and rejects null entries before the runtime sees them.
    return runtime(session).read(List.copyOf(addresses));
  }

  public UUID subscribe(Invocation invocation, UUID session, List<Address> addresses,
      int capacity) {
    check(invocation);
    ConnectorProvider.bound(addresses.size(), 10_000);
    // Both lookups throw NOT_FOUND for an unknown session or a retired connection before a queue
    // is created.
    Session handle = session(session);
    ConnectionRuntime runtime = runtime(session);
    // The queue takes the caller's capacity and the runtime's current epoch.
    BoundedSampleQueue queue = new BoundedSampleQueue(capacity, runtime.epoch);
    RuntimeMonitor monitor = runtime.monitor(
        LEGACY_RATE, List.copyOf(addresses), new Observer() {
      @Override
      public void values(List<ReadResult> values) {
        for (ReadResult value : values) {
          // Once offer throws, the rest of this batch is dropped; the next batch is offered
          // afresh.
          try { queue.offer(value); } catch (Failure failure) { return; }
        }
      }

      @Override public void health(Health health) {}
    });
    UUID id = UUID.randomUUID();
    // Registering the subscription in the session lets close(session) stop its monitor and close
    // its queue.
    handle.legacy().put(id, new Legacy(monitor, queue));
    return id;
  }

  public Batch poll(Invocation invocation, UUID session, UUID subscription, int limit) {
    check(invocation);
    // Lookup stays within this session, so a subscription id from another session yields
    // NOT_FOUND.
    Legacy legacy = session(session).legacy().get(subscription);
    if (legacy == null) throw new Failure(Failure.Code.NOT_FOUND, "Unknown subscription");
    return legacy.queue().poll(limit);
  }

  public void unsubscribe(UUID session, UUID subscription) {
    Session handle = sessions.get(session);
    // There is no invocation check here, and an unknown session or subscription is a no-op.
    if (handle == null) return;
    Legacy legacy = handle.legacy().remove(subscription);
    if (legacy != null) {
      legacy.monitor().close();
      legacy.queue().close();
    }
  }

  public void close(UUID session) {
    // The session is removed first, so concurrent calls on it fail while its monitors and queues
    // are closed.
    Session handle = sessions.remove(session);
    if (handle == null) return;
    handle.monitors().forEach(RuntimeMonitor::close);
    handle.legacy().values().forEach(l -> {
      l.monitor().close();
      l.queue().close();
    });
    // Continuations owned by this session are dropped and their server continuation points
    // released.
    continuations.entrySet().removeIf(e -> {
      if (!e.getValue().session().equals(session)) return false;
      release(e.getValue());
      return true;
    });
  }

  @Override
  public void close() {
    if (closed) return;
    // The flag is set before the sweeper stops, so apply, open and session lookups reject work
    // during shutdown.
    closed = true;
    sweeper.cancel(false);
    // Sessions close before runtimes are removed, because release needs the runtime to free server
    // continuation points.
    for (UUID session : List.copyOf(sessions.keySet())) close(session);
    for (UUID connection : List.copyOf(runtimes.keySet())) {
      ConnectionRuntime runtime = runtimes.remove(connection);
      if (runtime != null) runtime.close(false);
    }
  }

  public NodePage browseNodes(Invocation invocation, UUID session, String parentNodeId,
      String continuation, int limit) {
    check(invocation);
    ConnectorProvider.bound(limit, 1_000);
    Session handle = session(session);
    ConnectionRuntime runtime = runtime(session);
    ConnectionRuntime.Link link;
    List<Node> nodes;
    ByteString point;
    if (continuation != null) {
      // take removes the entry, so each token works once; a repeated use fails with NOT_FOUND.
      Continuation entry = take(continuation, session);
      // If the runtime's link changed since the token was issued, the old continuation point is
      // released and the caller must restart the browse.
      if (!runtime.current(entry.link())) {
        release(entry);
        throw new Failure(Failure.Code.CONFLICT, "The OPC UA session changed; restart the browse");
      }
      link = entry.link();
      // Nodes left over from the last page are served before the server is asked for more; the
      // stored point is carried forward unchanged.
      if (!entry.pending().isEmpty()) {
        nodes = entry.pending();
        point = entry.point();
      } else {
        ConnectionRuntime.Page page = runtime.browseNext(link, entry.point());
        nodes = page.nodes();
        point = page.continuation();
      }
    } else {
      link = runtime.link();
      // A fresh browse starts from the parent node on the runtime's current link.
      ConnectionRuntime.Page page = runtime.browse(link, parentNodeId, limit);
      nodes = page.nodes();
      point = page.continuation();
    }
    List<Node> pending = List.of();
    // Example: with limit 100 and 250 nodes, 100 are returned and 150 become pending, so a token
    // is issued even when the server gave no point.
    if (nodes.size() > limit) {
      pending = List.copyOf(nodes.subList(limit, nodes.size()));
      nodes = List.copyOf(nodes.subList(0, limit));
    }
    String token = null;
    // A token is issued only when more data remains, either on the server or in pending.
    if (point != null || !pending.isEmpty()) {
      token = issue(session, handle.connectionId(), link, pending, point);
    }
    return new NodePage(nodes, token);
  }

  public void releaseContinuation(UUID session, String continuation) {
    if (continuation == null) return;
    // verify rejects tokens whose MAC was not made for this session.
    String id = verify(continuation, session);
    if (id == null) return; // Malformed or copied between sessions: nothing here is theirs.
    Continuation entry = continuations.remove(id);
    if (entry != null && entry.session().equals(session)) release(entry);
  }

  public List<AddressCheck> validate(Invocation invocation, UUID session, List<String> addresses) {
    check(invocation);
    ConnectorProvider.bound(addresses.size(), 10_000);
    return runtime(session).validate(List.copyOf(addresses));
  }

  public CompletableFuture<List<WriteResult>> write(Invocation invocation, UUID session,
      List<Write> writes) {
    check(invocation);
    ConnectorProvider.bound(writes.size(), 10_000);
    ConnectionRuntime runtime = runtime(session);
    // The list is copied before the thread starts, so later changes by the caller do not reach the
    // write.
    List<Write> copy = List.copyOf(writes);
    CompletableFuture<List<WriteResult>> result = new CompletableFuture<>();
    // The write runs on a virtual thread so the caller's thread does not wait.
    Thread.ofVirtual().name("scadaops-opcua-write").start(() -> {
      try {
        // Any Throwable, including errors, completes the future instead of ending silently on the
        // virtual thread.
        result.complete(runtime.write(copy));
      } catch (Throwable failure) {
        result.completeExceptionally(failure);
      }
    });
    return result;
  }

  public Monitor monitor(Invocation invocation, UUID session, java.time.Duration rate,
      List<Address> addresses, Observer observer) {
    check(invocation);
    Objects.requireNonNull(observer);
    // Zero and negative rates are rejected, as are rates longer than 24 whole hours.
    if (rate.isNegative() || rate.isZero() || rate.toHours() > 24)
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Rate must be between 1 ms and 24 h");
    Session handle = session(session);
    RuntimeMonitor monitor = runtime(session).monitor(rate, List.copyOf(addresses), observer);
    // Tracking the monitor in the session lets close(session) close it if the caller never does.
    handle.monitors().add(monitor);
    return new Monitor() {
      public void add(List<Address> more) { monitor.add(more); }
      public void remove(List<Address> fewer) { monitor.remove(fewer); }

      public void close() {
        // The monitor leaves the session before it closes, so a later close(session) does not
        // close it again.
        handle.monitors().remove(monitor);
        monitor.close();
      }
    };
  }

  /** Live operational status for the connection's console page. */
  @Override
  public Map<String, String> connectionStatus(Invocation invocation, UUID connectionId) {
    check(invocation);
    ConnectionRuntime runtime = runtimes.get(connectionId);
    // An unknown connection yields an empty map rather than a failure.
    return runtime == null ? Map.of() : runtime.status();
  }

  /** Asks the server at a URL which endpoints it offers. */
  @Override
  public List<Map<String, String>> endpoints(Invocation invocation, String endpointUrl) {
    check(invocation);
    requireOpen();
    String url = EndpointDiscovery.checked(endpointUrl);
    try {
      return EndpointDiscovery.describe(EndpointDiscovery.fetch(resources(), url));
    } catch (InterruptedException interrupted) {
      // The interrupt flag is restored before the failure is reported.
      Thread.currentThread().interrupt();
      throw new Failure(Failure.Code.UNAVAILABLE, "Asking " + url + " was interrupted");
    } catch (Exception failed) {
      // The SDK wraps connection failures; the operator needs the server's words, not the wrapper.
      Throwable cause = failed.getCause() == null ? failed : failed.getCause();
      // A cause without a message is named by its class.
      String why = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
      // The reported reason is cut to 200 characters.
      throw new Failure(Failure.Code.UNAVAILABLE, "The server at " + url + " did not answer: "
          + (why.length() > 200 ? why.substring(0, 200) : why));
    }
  }

  /** The certificate the server presented, or empty when none has been seen. */
  @Override
  public Optional<Map<String, String>> serverCertificate(
      Invocation invocation, UUID connectionId) {
    check(invocation);
    ConnectionRuntime runtime = runtimes.get(connectionId);
    // An unknown connection, or one whose server has presented no certificate, gives an empty
    // result.
    X509Certificate certificate = runtime == null ? null : runtime.serverCertificate();
    if (certificate == null) return Optional.empty();
    // LinkedHashMap keeps the fields in the order they are put.
    Map<String, String> result = new LinkedHashMap<>();
    result.put("thumbprint", Certificates.sha1(certificate));
    result.put("sha256", Certificates.sha256(certificate));
    result.put("subject", certificate.getSubjectX500Principal().getName());
    result.put("issuer", certificate.getIssuerX500Principal().getName());
    result.put("notBefore", certificate.getNotBefore().toInstant().toString());
    result.put("notAfter", certificate.getNotAfter().toInstant().toString());
    // Trust is evaluated now against the current trust list.
    result.put("trusted", Boolean.toString(trust.trusted(certificate)));
    result.put("pem", Certificates.pem(certificate));
    Certificates.applicationUri(certificate).ifPresent(uri -> result.put("applicationUri", uri));
    return Optional.of(result);
  }

  /** Proposes a trusted-certificate resource for the certificate the server currently presents. */
  @Override
  public Map<String, String> trustRequest(
      Invocation invocation, UUID connectionId, String thumbprint) {
    check(invocation);
    ConnectionRuntime runtime = runtimes.get(connectionId);
    X509Certificate certificate = runtime == null ? null : runtime.serverCertificate();
    if (certificate == null) {
      throw new Failure(Failure.Code.NOT_FOUND, "The server has not presented a certificate");
    }
    // The caller must echo the thumbprint of the certificate currently presented.
    if (thumbprint == null || !Certificates.sha1(certificate).equalsIgnoreCase(thumbprint.trim())) {
      throw new Failure(Failure.Code.CONFLICT,
          "Thumbprint does not match the certificate currently presented");
    }
    OpcUaConnectionConfig cfg = runtime.config();
    String label = cfg == null ? null : cfg.name() + " (" + cfg.endpointUrl() + ")";
    // The label is null without a config and is cut to 256 characters.
    if (label != null && label.length() > 256) label = label.substring(0, 256);
    return Map.of("typeId", OpcUaModule.TRUSTED_CERTIFICATE_TYPE.value(),
        "bodyJson", TrustList.body(certificate, label));
  }

  private String issue(UUID session, UUID connectionId, ConnectionRuntime.Link link,
      List<Node> pending, ByteString point) {
    if (continuations.size() >= MAX_CONTINUATIONS) {
      // When the store is full, the entry that expires soonest is evicted, and its point is
      // released only by the thread that actually removed it.
      continuations.entrySet().stream().min(Comparator.comparingLong(e -> e.getValue().expiresAt()))
          .ifPresent(e -> { if (continuations.remove(e.getKey()) != null) release(e.getValue()); });
    }
    byte[] raw = new byte[16];
    random.nextBytes(raw);
    // 16 random bytes encode to a 22-character URL-safe id.
    String id = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    continuations.put(id, new Continuation(session, connectionId, link, pending, point,
        System.nanoTime() + continuationTtl.toNanos()));
    // The MAC part is 24 characters, so a token is 47 characters, well under the 256 limit that
    // verify applies.
    return id + "." + mac(id, session);
  }

  private Continuation take(String token, UUID session) {
    String id = verify(token, session);
    if (id == null) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid browse continuation");
    Continuation entry = continuations.remove(id);
    // An unknown id and another session's entry both produce NOT_FOUND.
    if (entry == null || !entry.session().equals(session))
      throw new Failure(Failure.Code.NOT_FOUND, "Browse continuation expired or already used");
    // A positive difference means the deadline has passed. The entry is already removed here, so
    // only its server point still needs releasing.
    if (System.nanoTime() - entry.expiresAt() > 0) {
      release(entry);
      throw new Failure(Failure.Code.NOT_FOUND, "Browse continuation expired");
    }
    return entry;
  }

  private String verify(String token, UUID session) {
    int dot = token.indexOf('.');
    // A missing dot or an empty id is rejected, and so is an overlong token, before any MAC is
    // computed.
    if (dot <= 0 || token.length() > 256) return null;
    String id = token.substring(0, dot);
    byte[] expected = mac(id, session).getBytes(StandardCharsets.US_ASCII);
    byte[] actual = token.substring(dot + 1).getBytes(StandardCharsets.US_ASCII);
    // MessageDigest.isEqual compares the MACs in time independent of where they differ.
    return MessageDigest.isEqual(expected, actual) ? id : null;
  }

  private String mac(String id, UUID session) {
    try {
      // A new Mac is created per call because Mac instances are not thread-safe and tokens are
      // checked concurrently.
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
      mac.update(id.getBytes(StandardCharsets.US_ASCII));
      // Hashing the session id binds the token to it, so a token copied to another session fails
      // verification.
      mac.update(session.toString().getBytes(StandardCharsets.US_ASCII));
      // The HMAC-SHA256 output is cut to 18 bytes before encoding.
      return Base64.getUrlEncoder().withoutPadding()
          .encodeToString(Arrays.copyOf(mac.doFinal(), 18));
    } catch (Exception e) {
      throw new IllegalStateException("HMAC unavailable", e);
    }
  }

  private void release(Continuation entry) {
    // A continuation holding only pending nodes has no server state to free.
    if (entry.point() == null) return;
    ConnectionRuntime runtime = runtimes.get(entry.connectionId());
    // If the connection was retired, nothing is released.
    if (runtime != null) runtime.releaseContinuation(entry.link(), entry.point());
  }

  private void sweep() {
    long now = System.nanoTime();
    continuations.entrySet().removeIf(e -> {
      // Entries whose deadline has not yet passed are kept.
      if (now - e.getValue().expiresAt() <= 0) return false;
      release(e.getValue());
      return true;
    });
  }

  /**
   * Number of continuation tokens currently stored.
   */
  int openContinuations() { return continuations.size(); }

  private Session session(UUID id) {
    // ConcurrentHashMap rejects null keys, so a null id is treated as an unknown session.
    Session handle = id == null ? null : sessions.get(id);
    // Once the connector is closed, every session-based call fails here.
    if (handle == null || closed) throw new Failure(Failure.Code.NOT_FOUND, "Unknown OPC UA session");
    return handle;
  }

  private ConnectionRuntime runtime(UUID session) {
    ConnectionRuntime runtime = runtimes.get(session(session).connectionId());
    if (runtime == null) throw new Failure(Failure.Code.NOT_FOUND, "Connection was retired");
    return runtime;
  }

  /** The runtime of a connection, or null when it is not known. */
  ConnectionRuntime runtimeFor(UUID connectionId) {
    return runtimes.get(connectionId);
  }

  private void check(Invocation invocation) {
    // Every public call validates its invocation against the UTC clock; a null invocation throws
    // NullPointerException.
    Objects.requireNonNull(invocation).check(clock);
  }

  private void requireOpen() {
    if (closed) throw new Failure(Failure.Code.UNAVAILABLE, "OPC UA connector is closed");
  }

  private static void requireType(Connection connection) {
    // Only connections of this module's connection type are accepted.
    if (!OpcUaModule.CONNECTION_TYPE.equals(connection.typeId()))
      throw new Failure(Failure.Code.UNSUPPORTED, "Connection type not supported");
  }
}
