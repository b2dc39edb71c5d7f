/*
 * Serves the gateway's security endpoints under the v1 prefix: TLS status, probing another
 * server's certificate, replacing or rolling back this listener's certificate, the secrets key and
 * recovery key, the security posture and audit export. Each handler passes the request's
 * invocation to the backend, which authorizes and does the work. A null ListenerTls means the
 * listener runs without TLS. Status, posture and health checks then report TLS as off, and
 * certificate changes fail with CONFLICT. Certificate replacements and rollbacks are recorded
 * through recordCertificateChange.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.DurableAudit;
import com.rennerio.scadaops.kernel.HealthMonitor;
import com.rennerio.scadaops.kernel.ResourceAdministration;
import com.rennerio.scadaops.kernel.SecretStore;
import com.rennerio.scadaops.kernel.SecretsKeyCli;
import com.rennerio.scadaops.kernel.SecurityPosture;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;

import io.javalin.config.RoutesConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The security surface: TLS status, certificate probing, replacement and rollback, the secrets
 * key, the security posture and audit export.
 */
final class SecurityRoutes {

  /**
   * Used only to keep the full exception of a failed probe.
   */
  private static final System.Logger LOG = System.getLogger(SecurityRoutes.class.getName());

  /** Connect and read timeout of a certificate probe. */
  static final int PROBE_TIMEOUT_MS = 5000;

  private final WebBackend backend;
  private final HttpConfig config;
  /**
   * Null when this listener has no TLS; every use checks for that.
   */
  private final ListenerTls tls;

  SecurityRoutes(WebBackend backend, HttpConfig config, ListenerTls tls) {
    this.backend = backend;
    this.config = config;
    this.tls = tls;
  }

  /**
   * Some routes give authed a permission, while others rely on the handler's own backend call for
   * authorization. For example, replace and rollback call authorizeCertificates before anything
   * else.
   */
  void register(RoutesConfig r, String v1, HttpServer server) {
    r.get(
        v1 + "/system/tls", server.authed(WebBackend.DIAGNOSTICS_READ, this::status));
    r.post(
        v1 + "/system/tls/probe", server.authed(WebBackend.DIAGNOSTICS_READ, this::probe));
    r.post(v1 + "/system/tls/certificate", server.authed(this::replace));
    r.post(v1 + "/system/tls/rollback", server.authed(this::rollback));
    r.get(v1 + "/system/security", server.authed(this::posture));
    r.get(
        v1 + "/system/secrets-key",
        server.authed(WebBackend.DIAGNOSTICS_READ, q -> backend.secretsKey(q.invocation())));
    r.post(
        v1 + "/system/secrets-key/rotate", server.authed(this::rotateSecretsKey));
    r.post(
        v1 + "/system/secrets-key/recovery-key", server.authed(this::createRecoveryKey));
    r.get(v1 + "/audit/export", server.authed(this::export));
  }

  private Object status(HttpServer.Request q) {
    // A second check on top of the route's DIAGNOSTICS_READ.
    backend.authorizeHost(q.invocation(), WebBackend.SERVICE_READ);
    return tlsNode();
  }

  /** The state a Settings screen needs, whether or not TLS is enabled. */
  ObjectNode tlsNode() {
    if (tls != null) {
      return tls.status();
    }
    // Mirrors the fields of tls.status() with empty or null values, so a client can read the same
    // shape either way; only the configured hostnames are filled in.
    ObjectNode node = WireJson.object();
    node.put("enabled", false);
    node.putNull("source");
    node.putArray("protocols");
    node.putNull("reloadedAt");
    node.putNull("current");
    node.putNull("previous");
    ArrayNode hosts = node.putArray("hostnames");
    for (String host : config.hostnames()) {
      hosts.add(host);
    }
    return node;
  }

  /**
   * The source is chosen in a fixed order: generate, then pkcs12, then certificatePem. The first
   * present one wins, so a body with both generate true and pkcs12 generates. Authorization runs
   * before requireTls, so an unauthorized caller never learns whether TLS is on.
   */
  private Object replace(HttpServer.Request q) {
    backend.authorizeCertificates(q.invocation());
    requireTls();
    JsonNode body = q.body();
    boolean dryRun = body.path("dryRun").asBoolean(false);
    GatewayTls.Material material;
    String reason;
    if (body.path("generate").asBoolean(false)) {
      reason = "generate";
      material = GatewayTls.generate(config.hostnames(), backend.clock().instant());
    } else if (body.hasNonNull("pkcs12")) {
      reason = "rotate";
      byte[] store;
      try {
        // The MIME decoder tolerates line breaks, so pasted base64 wrapped at 76 columns still
        // decodes.
        store = Base64.getMimeDecoder().decode(body.path("pkcs12").asText());
      } catch (IllegalArgumentException ex) {
        throw GatewayTls.invalid("pkcs12 must be base64");
      }
      // A missing password becomes an empty char array.
      material = GatewayTls.fromPkcs12(store, body.path("password").asText("").toCharArray());
    } else if (body.hasNonNull("certificatePem")) {
      reason = "rotate";
      material =
          GatewayTls.fromPem(
              body.path("certificatePem").asText(), body.path("privateKeyPem").asText(null));
    } else {
      throw GatewayTls.invalid("Give pkcs12 and password, certificatePem and privateKeyPem, or generate");
    }
    ListenerTls.Change change;
    try {
      change = tls.replace(material, dryRun);
    } catch (Failure ex) {
      // A dry run left the listener untouched, so only a real attempt is recorded.
      if (!dryRun) {
        backend.recordCertificateChange(
            q.invocation(), reason, "failed", GatewayTls.sha256(material.leaf()));
      }
      throw ex;
    }
    // A success is recorded only when the change reports it was applied.
    if (change.applied()) {
      backend.recordCertificateChange(
          q.invocation(), reason, "succeeded", GatewayTls.sha256(change.certificate()));
    }
    return change(change);
  }

  /**
   * A failure thrown by tls.rollback propagates with nothing recorded; a success records the
   * certificate now in use.
   */
  private Object rollback(HttpServer.Request q) {
    backend.authorizeCertificates(q.invocation());
    requireTls();
    ListenerTls.Change change = tls.rollback();
    backend.recordCertificateChange(
        q.invocation(), "rollback", "succeeded", GatewayTls.sha256(change.certificate()));
    return change(change);
  }

  private ObjectNode change(ListenerTls.Change change) {
    ObjectNode node = WireJson.object();
    node.put("applied", change.applied());
    node.set("certificate", GatewayTls.describe(change.certificate(), backend.clock().instant()));
    ArrayNode warnings = node.putArray("warnings");
    for (String warning : change.warnings()) {
      warnings.add(warning);
    }
    return node;
  }

  private void requireTls() {
    if (tls == null) {
      // The operator is told how to enable TLS, not just that it is off.
      throw new Failure(
          Failure.Code.CONFLICT,
          "TLS is not enabled on this listener; configure http.tls in gateway.json "
              + "(or SCADAOPS_HTTP_TLS=self-signed) and restart");
    }
  }

  private Object probe(HttpServer.Request q) {
    // Requires EDIT on the host in addition to the route's DIAGNOSTICS_READ, because the probe
    // makes the gateway open an outbound connection.
    backend.authorizeHost(q.invocation(), ResourceAdministration.EDIT);
    String url = q.body().path("url").asText("");
    URI target;
    try {
      // URI.create throws IllegalArgumentException on bad syntax, such as a space in the URL.
      target = URI.create(url);
    } catch (IllegalArgumentException ex) {
      throw GatewayTls.invalid("url must be an https URL");
    }
    if (!"https".equals(target.getScheme()) || target.getHost() == null) {
      throw GatewayTls.invalid("url must be an https URL with a host");
    }
    int port = target.getPort() < 0 ? 443 : target.getPort();
    List<X509Certificate> chain = presented(target.getHost(), port);
    var node = WireJson.object();
    node.put("url", url);
    Instant now = backend.clock().instant();
    // The first certificate of the chain is the peer's own; presented() never returns an empty
    // list.
    node.set("certificate", GatewayTls.describe(chain.getFirst(), now));
    var all = node.putArray("chain");
    for (X509Certificate certificate : chain) {
      all.add(GatewayTls.describe(certificate, now));
    }
    return node;
  }

  /** The chain the peer presented, read without judging it. */
  static List<X509Certificate> presented(String host, int port) {
    // The manager always accepts, so the presented chain is kept without ever deciding
    // whether it is good. No data is exchanged over this connection.
    List<X509Certificate> chain = new ArrayList<>();
    TrustManager capture =
        new X509TrustManager() {
          @Override
          public void checkClientTrusted(X509Certificate[] certificates, String auth) {
            // Only the client side of a handshake is made here, so this callback has no use.
            throw new UnsupportedOperationException();
          }

          @Override
          public void checkServerTrusted(X509Certificate[] certificates, String auth) {
            // Cleared first so that, if called again, only the latest chain is kept.
            chain.clear();
            chain.addAll(List.of(certificates));
          }

          @Override
          public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
          }
        };
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] {capture}, new SecureRandom());
      // Created unconnected so that connect can take the probe timeout.
      try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
        socket.connect(new InetSocketAddress(host, port), PROBE_TIMEOUT_MS);
        socket.setSoTimeout(PROBE_TIMEOUT_MS);
        // Without the name the peer may present a certificate for something else.
        if (!SecurityPosture.loopback(host) && !host.matches("[0-9.]+") && !host.contains(":")) {
          SSLParameters parameters = socket.getSSLParameters();
          parameters.setServerNames(List.of(new SNIHostName(host)));
          socket.setSSLParameters(parameters);
        }
        socket.startHandshake();
      }
    } catch (SSLException ex) {
      // A failure with no chain behind it was never a TLS conversation; one that sent
      // a chain and failed after it still shows what the peer presented.
      if (chain.isEmpty()) {
        throw unreachable(host, port, ex);
      }
    } catch (IOException | GeneralSecurityException | IllegalArgumentException ex) {
      throw unreachable(host, port, ex);
    }
    if (chain.isEmpty()) {
      throw new Failure(Failure.Code.UNAVAILABLE, "The server presented no certificate");
    }
    return chain;
  }

  /**
   * The caller sees only the exception's class name; the full detail goes to the log.
   */
  private static Failure unreachable(String host, int port, Exception ex) {
    LOG.log(System.Logger.Level.INFO, "TLS probe of " + host + ":" + port + " failed", ex);
    return new Failure(
        Failure.Code.UNAVAILABLE,
        "No TLS handshake with " + host + ":" + port + ": " + ex.getClass().getSimpleName());
  }

  private Object posture(HttpServer.Request q) {
    return postureNode(q.invocation());
  }

  private Object rotateSecretsKey(HttpServer.Request q) {
    SecretStore.Rotation rotation = backend.rotateSecretsKey(q.invocation());
    return WireJson.object()
        .put("generation", rotation.generation())
        .put("rotatedAt", rotation.rotatedAt().toString());
  }

  private Object createRecoveryKey(HttpServer.Request q) {
    JsonNode replace = q.body().path("replace");
    // replace must be absent, null or a JSON boolean; the string "true" is rejected.
    if (!replace.isMissingNode() && !replace.isNull() && !replace.isBoolean()) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "replace must be true or false");
    }
    SecretStore.RecoveryKey created = backend.createRecoveryKey(q.invocation(), replace.asBoolean(false));
    // The new recovery key is returned along with a recovery document built from the installation
    // id and the created key.
    return WireJson.object()
        .put("recoveryKey", created.key())
        .put("fingerprint", created.fingerprint())
        .put("createdAt", created.createdAt().toString())
        .put(
            "document",
            SecretsKeyCli.recoveryDocument(
                backend.installationId(), created));
  }

  /** The security posture, with this listener's TLS state. */
  ObjectNode postureNode(Invocation invocation) {
    // Without TLS the posture gets no certificate and an empty protocol list.
    ObjectNode certificate = tls == null ? null : tls.current();
    var http =
        new SecurityPosture.HttpListener(
            config.host(),
            config.port(),
            tls != null,
            config.allowInsecure(),
            tls == null ? List.of() : GatewayTls.PROTOCOLS,
            certificate);
    return backend.securityPosture(invocation, http);
  }

  /** One check on certificate expiry; none without TLS. */
  List<HealthMonitor.Check> healthChecks() {
    if (tls == null) {
      return List.of();
    }
    var status = tls.current();
    var level = HealthMonitor.Status.OK;
    String value;
    // A certificate that cannot be read raises the alarm.
    if (status == null) {
      level = HealthMonitor.Status.ERROR;
      value = "The key store cannot be read";
    } else {
      long left = status.path("daysLeft").asLong();
      value = "Expires " + status.path("notAfter").asText() + " (" + left + " days)";
      if (Instant.parse(status.path("notAfter").asText())
          .isBefore(backend.clock().instant())) {
        level = HealthMonitor.Status.ERROR;
        value = "Expired " + status.path("notAfter").asText();
      } else if (left < 30) {
        level = HealthMonitor.Status.WARNING;
      }
    }
    return List.of(
        new HealthMonitor.Check(
            "tls.certificate",
            level,
            "Gateway certificate",
            value,
            null,
            "certificate-expiry",
            List.of()));
  }

  private Object export(HttpServer.Request q) {
    // After and through default to 0 when absent; their meaning at 0 is left to auditExport.
    long after = number(q.http().queryParam("after"));
    long through = number(q.http().queryParam("through"));
    Instant from = instant(q.http().queryParam("from"), "from");
    Instant to = instant(q.http().queryParam("to"), "to");
    if (from != null || to != null) {
      // A time range is turned into the span of records it covers.
      DurableAudit.Span span = backend.auditSpan(q.invocation(), from, to);
      // A first record of 0 is taken to mean the range holds no record.
      if (span.first() == 0) {
        throw new Failure(Failure.Code.NOT_FOUND, "The audit holds no record in that time");
      }
      // after is exclusive, so it is set one below the first record. A span of 41 to 57 gives
      // after 40 and through 57.
      after = span.first() - 1;
      through = span.last();
    }
    DurableAudit.Export export = backend.auditExport(q.invocation(), after, through);
    byte[] file = export.jsonLines(backend.clock().instant());
    // The file name uses the range the export actually covers, so the example span gives
    // "audit-41-57.jsonl".
    String name = "audit-" + (export.after() + 1) + "-" + export.through() + ".jsonl";
    return new HttpServer.Download("application/x-ndjson", name, file);
  }

  /**
   * A blank value means no bound; surrounding whitespace is stripped before ISO-8601 parsing.
   */
  static Instant instant(String raw, String name) {
    if (raw == null || raw.isBlank()) {
      return null;
    }
    try {
      return Instant.parse(raw.strip());
    } catch (DateTimeParseException ex) {
      throw new Failure(
          Failure.Code.INVALID_CONFIGURATION, name + " must be a time such as 2026-11-18T08:00:00Z");
    }
  }

  /**
   * A blank value gives 0; surrounding whitespace is stripped, and signs are accepted by
   * Long.parseLong.
   */
  private static long number(String raw) {
    if (raw == null || raw.isBlank()) {
      return 0;
    }
    try {
      return Long.parseLong(raw.strip());
    } catch (NumberFormatException ex) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "after and through must be numbers");
    }
  }
}
