/*
 * Builds a read-only security report as one Jackson tree. The root holds checkedAt and the
 * listeners, connections and findings arrays, plus optional audit, transport, secretsKey,
 * embedding and release objects. build checks the controls first, then the HTTP listener and the
 * optional local administration socket, then walks each inspected resource type through the
 * Lister. Each visitor appends one listener or connection entry and any findings. embedding,
 * plainNotify and release write into the same root separately, so one instance builds one report,
 * and build returns that root itself. A plaintext endpoint gets a lower severity when its host is
 * localhost or a loopback literal; names are never resolved to decide this.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.ops.ReleaseInstaller;
import com.rennerio.scadaops.kernel.ops.ReleaseTrust;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * The system's security posture: a read-only report of how the gateway
 * and its connections are protected, assembled from the stored
 * configuration and the HTTP listener's configuration. Every finding
 * names the setting that raises it, and its severity follows the
 * connection's reach (loopback plaintext is informational, a plaintext
 * connection to another host is a warning).
 */
public final class SecurityPosture {

    /**
     * Used only when the Windows access check on the local administration socket refuses, so the
     * cause reaches the log as well as the report.
     */
    private static final System.Logger LOG = System.getLogger(SecurityPosture.class.getName());

    /** The resource types whose transport this report inspects. */
    static final NamespacedId OPCUA_SERVER = new NamespacedId(
            "com.rennerio.scadaops.opcua/server");
    static final NamespacedId OPCUA_CONNECTION = new NamespacedId(
            "com.rennerio.scadaops.opcua/connection");
    static final NamespacedId MQTT_CONNECTION = new NamespacedId(
            "com.rennerio.scadaops.mqtt/connection");
    static final NamespacedId SMTP_PROFILE = new NamespacedId(
            "com.rennerio.scadaops.alarms/notificationProfile");
    static final NamespacedId SQL_DATASOURCE = new NamespacedId(
            "com.rennerio.scadaops.sql/datasource");
    static final NamespacedId ALARM_JOURNAL = new NamespacedId(
            "com.rennerio.scadaops.alarms/journal");
    static final NamespacedId PUBLISH_TARGET = new NamespacedId(
            "com.rennerio.scadaops.views/publishTarget");

    /**
     * Enumeration source: the inspection reads every resource through
     * here.
     */
    @FunctionalInterface
    interface Lister {

        /**
         * Enumerate the resources of {@code type} as
         * {@code (resourceId, bodyJson)} pairs.
         */
        void each(NamespacedId type, BiConsumer<UUID, JsonNode> visit);
    }

    /**
     * The HTTP listener's configuration.
     *
     * @param certificate the listener certificate's inspection view, or
     *     {@code null}
     */
    public record HttpListener(String host, int port, boolean tls, boolean allowInsecure,
                List<String> protocols, ObjectNode certificate) {
    }

    /**
     * Every resource body the report reads comes through here. The package constructor binds it to
     * the paged store walk; the other constructor accepts any enumeration.
     */
    private final Lister lister;

    /**
     * A single clock reading, stamped into checkedAt and compared with the certificate's notAfter,
     * so the whole report uses the same instant.
     */
    private final Instant now;

    /**
     * The object build returns and every section writes into. The three arrays below are its
     * children, created once in the constructor, so each append lands directly in the returned
     * tree.
     */
    private final ObjectNode root = WireJson.object();

    private final ArrayNode listeners;

    private final ArrayNode connections;

    private final ArrayNode findings;

    SecurityPosture(ResourceAdministration resources, Invocation invocation, Instant now) {
        // Binds the store and the caller's invocation into the static paging walk, so every
        // listing runs with that invocation.
        this((type, visit) -> each(resources, invocation, type, visit), now);
    }

    /**
     * @param lister enumeration source of the inspected resources
     */
    SecurityPosture(Lister lister, Instant now) {
        this.lister = lister;
        this.now = now;
        // Jackson object nodes keep insertion order, so checkedAt comes before the three arrays in
        // the serialized report.
        root.put("checkedAt", now.toString());
        listeners = root.putArray("listeners");
        connections = root.putArray("connections");
        findings = root.putArray("findings");
    }

    /**
     * The security-relevant controls beside the transports.
     *
     * @param scriptsMode the scripts mode; one starting with
     *     {@code unconfined} (ending in {@code dev} on a development
     *     gateway) when scripts run without a sandbox, or {@code null}
     * @param dualControl whether a module publisher needs a second,
     *     independent approver
     * @param sharedSecrets secrets referenced by more than one resource
     * @param moduleUploads whether administrators may upload, trust and
     *     install module packages from the console
     * @param auditLevel the configured audit level name, or {@code null}
     *     when unknown
     * @param plainPublish whether publishing may reach its targets over
     *     plain HTTP, or {@code null} when unknown
     * @param secretsKey the secrets key's status: how it is protected,
     *     what its recovery key covers, and whether its seal still opens
     */
    public record Controls(String scriptsMode, boolean dualControl, int sharedSecrets,
            boolean moduleUploads, String auditLevel, Boolean plainPublish,
            SecretStore.KeyStatus secretsKey) {

        /** Everything unknown: no control raises a finding. */
        static final Controls UNKNOWN = new Controls(
                null, true, 0, false, null, null, null);

        /** Without the secrets key's status. */
        public Controls(String scriptsMode, boolean dualControl, int sharedSecrets,
                boolean moduleUploads, String auditLevel, Boolean plainPublish) {
            this(scriptsMode, dualControl, sharedSecrets, moduleUploads, auditLevel, plainPublish, null);
        }

        /** Without the plain-publish switch: unknown, no opinion. */
        public Controls(String scriptsMode, boolean dualControl, int sharedSecrets,
                boolean moduleUploads, String auditLevel) {
            this(scriptsMode, dualControl, sharedSecrets, moduleUploads, auditLevel, null, null);
        }

        /** Without the audit level: unknown, no opinion. */
        public Controls(String scriptsMode, boolean dualControl, int sharedSecrets,
                boolean moduleUploads) {
            this(scriptsMode, dualControl, sharedSecrets, moduleUploads, null, null, null);
        }

        /** Without the upload policy: console uploads counted as off. */
        public Controls(String scriptsMode, boolean dualControl, int sharedSecrets) {
            // Each shorter constructor passes null for the trailing values it omits, and
            // controls() treats null as "skip". Only moduleUploads gets a real default, false.
            this(scriptsMode, dualControl, sharedSecrets, false, null, null, null);
        }
    }

    ObjectNode build(HttpListener http, Path adminSocket) {
        // With UNKNOWN controls no control finding or control section is produced, so the report
        // covers the transports only.
        return build(http, adminSocket, Controls.UNKNOWN);
    }

    ObjectNode build(HttpListener http, Path adminSocket, Controls controls) {
        // Controls run first, so their findings precede the transport findings in the array. This
        // step creates the transport object with putObject, which replaces any existing one.
        // plainNotify must therefore run after build for both flags to survive.
        controls(controls);
        http(http);
        // The socket entry is optional; a null path skips both the listener entry and its
        // permission check.
        if (adminSocket != null) {
            localAdministration(adminSocket);
        }
        // Each type is walked on its own. A listing failure for one type ends only that walk, and
        // the types after it are still inspected.
        each(OPCUA_SERVER, this::opcUaServer);
        each(OPCUA_CONNECTION, this::opcUaConnection);
        each(MQTT_CONNECTION, this::mqtt);
        each(SMTP_PROFILE, this::smtp);
        each(SQL_DATASOURCE, this::datasource);
        each(ALARM_JOURNAL, this::journal);
        each(PUBLISH_TARGET, this::publishTarget);
        return root;
    }

    /**
     * Embedded content: the web pages, video and documents views ask
     * browsers to show, and the map provider that sees the operators'
     * addresses.
     */
    void embedding(Embedding embedding) {
        // putObject replaces any earlier embedding section, so a second call rewrites it rather
        // than merging.
        ObjectNode node = root.putObject("embedding");
        ArrayNode origins = node.putArray("origins");
        embedding.origins().forEach(origins::add);
        node.put("mapTiles", embedding.mapTiles() != null);
        // One INFO finding covers both sources. Each half of the message is empty when its source
        // is absent: two origins and no map tiles give only the origins sentence, which ends in a
        // trailing space.
        if (!embedding.origins().isEmpty() || embedding.mapTiles() != null) {
            finding("views.embedding", "INFO", "Views", null,
                    (embedding.origins().isEmpty() ? "" :
                            "Views may show web pages, video and documents from "
                                    + embedding.origins().size() + " other site(s) ("
                                    + String.join(", ", embedding.origins())
                                    + "); a web page runs in a sandboxed frame, but what those "
                                    + "sites serve is theirs. ")
                            + (embedding.mapTiles() == null ? "" :
                            "Maps load their tiles from "
                                    + Embedding.tileOrigin(embedding.mapTiles())
                                    + ", which then sees the operators' addresses."),
                    "Keep only the sites views need, on Security › Embedded content; "
                            + "remove the rest.");
        }
    }

    /**
     * Whether notifications may reach their targets over plain HTTP — a
     * webhook receiving the alarm texts and its credentials in clear.
     */
    void plainNotify(boolean allowed) {
        // Reuses a transport object that build may already have created for plainPublish.
        // putObject here would drop that flag.
        ObjectNode transport = root.has("transport") ? (ObjectNode) root.get("transport")
                : root.putObject("transport");
        transport.put("plainNotify", allowed);
        if (allowed) {
            finding("notify.plain-allowed", "WARNING", "Notifications", null,
                    "Webhooks and SMS provider APIs may be reached over plain HTTP: "
                            + "their credentials and the alarm texts can travel without TLS.",
                    "Give every webhook and SMS profile an https:// address, then turn off "
                            + "plain notifications on the Security page.");
        }
    }

    /**
     * Which software the gateway accepts: the pinned release keys and
     * whether the first-party modules carry the development publisher
     * key. No pin, a development release key or a development publisher
     * each raise a finding.
     */
    void release(ReleaseInstaller.Pinned pins, boolean developmentPublisher) {
        // Without pins no release section appears and no release or publisher finding is raised,
        // even when developmentPublisher is true.
        if (pins == null) {
            return;
        }
        ObjectNode node = root.putObject("release");
        ArrayNode keys = node.putArray("keys");
        for (ReleaseTrust.Key key : pins.trust().trusted()) {
            keys.addObject().put("keyId", key.keyId()).put("development", key.development());
        }
        // Revoked keys appear only as a count; only the trusted keys are listed individually.
        node.put("revoked", pins.trust().revoked().size());
        node.put("sequence", pins.sequence());
        node.put("developmentPublisher", developmentPublisher);

        // The SCADAOPS_DEV environment variable set to exactly "1" lowers every release finding to
        // INFO. Any other value, or none, keeps WARNING.
        String severity = "1".equals(System.getenv("SCADAOPS_DEV")) ? "INFO" : "WARNING";
        String remedy = "Install a release built with the owner's release keys "
                + "(packaging/release-keys.json) and signed with tools/release-key sign; "
                + "see the release-signing runbook.";
        // An empty pin set takes precedence: the development-key test runs only when at least one
        // key is pinned. The publisher check below is independent of both.
        if (pins.trust().trusted().isEmpty()) {
            finding("release.no-keys", severity, "Releases", null,
                    "This distribution pins no release key, so it accepts no update.",
                    remedy);
        } else if (pins.trust().development()) {
            finding("release.development-key", severity, "Releases", null,
                    "This gateway pins its build directory's development release key: whoever "
                            + "has that build directory can sign updates it accepts.", remedy);
        }
        if (developmentPublisher) {
            finding("modules.development-publisher", severity, "Module trust", null,
                    "The first-party modules are signed with the build directory's development "
                            + "publisher key, which this gateway trusts for every "
                            + "com.rennerio.scadaops module.", remedy);
        }
    }

    private void secretsKey(SecretStore.KeyStatus key) {
        // The section comes from SecretsKeyCli.describe and replaces any earlier secretsKey
        // object.
        root.set("secretsKey", SecretsKeyCli.describe(key));
        String severity = "1".equals(System.getenv("SCADAOPS_DEV")) ? "INFO" : "WARNING";
        // A reported problem uses its own severity, ERROR or WARNING according to problemIsError,
        // never the dev-lowered one. The message is the problem text with a full stop appended.
        if (key.problem() != null) {
            finding(key.problemIsError() ? "secrets.key-mismatch" : "secrets.seal-failed",
                    key.problemIsError() ? "ERROR" : "WARNING", "Secrets", null,
                    key.problem() + ".", "Follow the secrets-key runbook (Diagnostics & help › Runbooks).");
        }
        // The remedy depends on the platform. Windows is tested first, then whether the gateway
        // runs under systemd; otherwise a fallback advises an encrypted disk.
        if (!key.sealed()) {
            finding("secrets.key-unsealed", severity, "Secrets", null,
                    "The secrets key is a plain file protected only by its file permissions: "
                            + "whoever can read the gateway's files can decrypt its stored secrets.",
                    WindowsNative.enabled()
                            ? "Let the gateway seal it with DPAPI: remove the setting that keeps it "
                                    + "a file (secrets.protector in gateway.json, or "
                                    + "SCADAOPS_SECRETS_PROTECTOR) and restart the gateway. If "
                                    + "sealing failed, the Secrets key health check says why."
                            : key.underSystemd()
                            ? "Seal it as a systemd credential: stop the service, run scadaops "
                                    + "secrets seal HOME --protector systemd-creds as root, then "
                                    + "start the service (the secrets-key runbook)."
                            : "Run the gateway as a systemd service and seal the key as a systemd "
                                    + "credential (the secrets-key runbook). Until then, keep the "
                                    + "gateway's home on an encrypted disk.");
        }
        // Only a key with a generation is checked, so a status with a null generation never raises
        // the recovery finding.
        if (key.generation() != null && key.recoveryFingerprint() == null) {
            finding("secrets.no-recovery-key", severity, "Secrets", null,
                    "The secrets key has no recovery key: if this host's protection is lost "
                            + "(a new machine, a reinstalled Windows, a replaced TPM) the stored "
                            + "secrets cannot be restored without a gateway backup.",
                    "Create a recovery key on Security & access › Security (it is shown once) "
                            + "and keep it off this host.");
        }
    }

    private void controls(Controls controls) {
        // The level is compared case-sensitively with the enum constant's name, so only the exact
        // text OFF raises audit.off.
        if (controls.auditLevel() != null) {
            root.putObject("audit").put("level", controls.auditLevel());
            if (controls.auditLevel().equals(AuditLevel.OFF.name())) {
                finding("audit.off", "WARNING", "Audit", null,
                        "The audit level is OFF: the gateway records nothing but changes "
                                + "to the audit level.",
                        "Set the audit level to MANUAL_WRITES (the default) or CRITICAL "
                                + "on the Audit page.");
            }
        }
        if (controls.plainPublish() != null) {
            // Creates the transport object afresh; see build for how this interacts with
            // plainNotify.
            root.putObject("transport").put("plainPublish", controls.plainPublish());
            if (controls.plainPublish()) {
                finding("publish.plain-allowed", "WARNING", "Publishing", null,
                        "Publishing to targets over plain HTTP is allowed: their "
                                + "account passwords travel without TLS.",
                        "Give every publish target an https:// address, then turn off "
                                + "plain publishing on the Security page.");
            }
        }
        if (controls.secretsKey() != null) {
            secretsKey(controls.secretsKey());
        }
        // The mode is matched by prefix and then suffix. "unconfined-dev" gives the development
        // message, "unconfined" alone gives the startup-setting message, and any other value or
        // null raises nothing.
        String mode = controls.scriptsMode();
        if (mode != null && mode.startsWith("unconfined")) {
            finding("scripts.unconfined", "ERROR", "Scripts", null,
                    mode.endsWith("dev")
                            ? "Scripts run without a sandbox because this is a development "
                                    + "gateway; a script can read the gateway's keys and secrets."
                            : "Scripts run without a sandbox because the gateway was started "
                                    + "with the setting that allows it; a script can read the "
                                    + "gateway's keys and secrets.",
                    "Give scripts a sandbox and stop allowing them to run without one. Both "
                            + "are set where the gateway is installed, not in the console: on "
                            + "Linux install bubblewrap for the packaged sandbox or name another "
                            + "launcher (SCADAOPS_SCRIPTS_LAUNCHER), then remove "
                            + "SCADAOPS_SCRIPTS_UNCONFINED from the gateway's environment and "
                            + "restart it.");
        }
        // Single control is ERROR: one administrator key alone can trust a publisher, and that
        // publisher's code then runs in the gateway.
        if (!controls.dualControl()) {
            finding("publisher.single-control", "ERROR", "Publisher trust", null,
                    "One administrator key can trust a module publisher and run its code; "
                            + "no approvers are configured.",
                    "Name publisher approvers: people whose keys are kept off this host and "
                            + "whose approval a new publisher then needs. This is done once on "
                            + "the gateway's host through local administration (the "
                            + "configureApprovers request in the installation guide), not in "
                            + "the console.");
        }
        if (controls.moduleUploads()) {
            finding("modules.console-uploads", "INFO", "Module administration", null,
                    "Administrators can upload, trust and install module packages from the "
                            + "console; a module runs inside the gateway process.",
                    "Turn off Console module uploads on Gateway › Installation to install "
                            + "modules only through local administration on the gateway's host.");
        }
        // Only a positive count raises the finding, and the count appears in the message; zero or
        // less raises nothing.
        if (controls.sharedSecrets() > 0) {
            finding("secrets.shared", "WARNING", "Secrets", null,
                    controls.sharedSecrets() + " secret(s) are referenced by more than one "
                            + "resource, so they are not bound to one resource and module.",
                    "Store a separate secret for each resource that uses it.");
        }
    }

    private void http(HttpListener http) {
        // The HTTP listener is always the first entry in listeners, with or without TLS.
        ObjectNode item = listeners.addObject();
        item.put("kind", "HTTP");
        item.put("name", "Gateway web and API");
        item.putNull("resourceId");
        item.put("address", http.host());
        item.put("port", http.port());
        item.put("encrypted", http.tls());
        // Loopback matters only for plaintext: plain HTTP on loopback is INFO, and on any other
        // host ERROR. A TLS listener raises no transport finding.
        boolean loopback = SecurityPosture.loopback(http.host());
        if (http.tls()) {
            // The protocol list is joined with "and": for example, TLSv1.3 and TLSv1.2 give "HTTPS
            // and WSS, TLSv1.3 and TLSv1.2".
            item.put("detail", "HTTPS and WSS, " + String.join(" and ", http.protocols()));
            item.set("certificate", http.certificate());
        } else {
            item.put("detail", "Plain HTTP and WS");
            item.putNull("certificate");
            if (loopback) {
                finding("http.plain-loopback", "INFO", "Gateway web and API", null,
                        "The gateway listens without TLS on " + http.host() + "; only this host "
                                + "can reach it.",
                        "Enable http.tls (a key store or selfSigned) on Gateway › "
                                + "Installation before binding to a network address.");
            } else {
                finding("http.plain", "ERROR", "Gateway web and API", null,
                        "The gateway listens without TLS on " + http.host() + " (allowInsecure); "
                                + "sign-in passwords and session cookies cross the network in clear.",
                        "Enable http.tls and remove allowInsecure on Gateway › Installation.");
            }
        }
        // Certificate checks run only with TLS on and a certificate view present.
        if (http.tls() && http.certificate() != null) {
            certificate(http.certificate());
        }
    }

    private void certificate(ObjectNode certificate) {
        // A missing daysLeft reads as 0 under Jackson's path, which then counts as expiring.
        long days = certificate.path("daysLeft").asLong();
        String subject = "Gateway certificate";
        // Expiry is decided from notAfter against now, not from daysLeft. Only an unexpired
        // certificate reaches the daysLeft test: 12 days left warns, 30 or more does not. The
        // self-signed test is independent of both.
        if (Instant.parse(certificate.path("notAfter").asText()).isBefore(now)) {
            finding("http.certificate-expired", "ERROR", subject, null,
                    "The gateway certificate expired at " + certificate.path("notAfter").asText()
                            + ".", "Replace the certificate on Security & access › Security.");
        } else if (days < 30) {
            finding("http.certificate-expiring", "WARNING", subject, null,
                    "The gateway certificate expires in " + days + " days.",
                    "Replace the certificate on Security & access › Security before it expires.");
        }
        if (certificate.path("selfSigned").asBoolean()) {
            finding("http.certificate-self-signed", "INFO", subject, null,
                    "The gateway certificate is self-signed; browsers warn and other gateways "
                            + "must pin it.",
                    "Install a certificate from the site's certificate authority, or pin the "
                            + "thumbprint " + certificate.path("sha256").asText() + " on clients.");
        }
    }

    private void localAdministration(Path socket) {
        ObjectNode item = listeners.addObject();
        item.put("kind", "LOCAL_ADMIN");
        item.put("name", "Local administration");
        item.putNull("resourceId");
        // Only the socket's file name is shown, not its full path in the gateway home.
        item.put("address", socket.getFileName().toString());
        item.putNull("port");
        item.put("encrypted", false);
        item.put("detail", "Unix domain socket in the gateway home; not reachable from the network");
        item.putNull("certificate");
        // On Windows the ACL check replaces the POSIX test. Elsewhere the socket must exist before
        // its mode bits are read; a missing socket raises nothing.
        try {
            if (WindowsNative.enabled()) {
                windowsAdministration(socket);
            } else if (Files.exists(socket)) {
                Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(socket);
                // Write access for group or others warns; read bits are not considered.
                if (permissions.contains(PosixFilePermission.OTHERS_WRITE)
                        || permissions.contains(PosixFilePermission.GROUP_WRITE)) {
                    finding("local-admin.permissions", "WARNING", "Local administration", null,
                            "Other accounts on the host can write to the local administration socket.",
                            "Restrict the gateway home to the service account.");
                }
            }
        } catch (IOException | UnsupportedOperationException ignored) {
            // Permissions that cannot be read raise no finding.
        }
    }

    private void windowsAdministration(Path socket) throws IOException {
        // Existence is tested on the path itself, without following a symbolic link; a missing
        // socket raises nothing.
        if (!Files.exists(socket, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            WindowsAcl.checkSocket(socket);
        } catch (IOException refused) {
            LOG.log(System.Logger.Level.WARNING,
                    "Local administration socket is not private", refused);
            finding("local-admin.permissions", "WARNING", "Local administration", null,
                    "Other accounts on the host can write to the local administration socket.",
                    "Restrict the gateway home to the service account.");
        }
    }

    private void opcUaServer(UUID id, JsonNode body) {
        String name = body.path("name").asText();
        String bind = body.path("bindAddress").asText("127.0.0.1");
        String security = body.path("security").asText("SIGN_AND_ENCRYPT");
        boolean anonymous = body.path("anonymous").asBoolean(false);
        boolean enabled = body.path("enabled").asBoolean(true);
        ObjectNode item = listeners.addObject();
        item.put("kind", "OPC_UA");
        item.put("name", name);
        item.put("resourceId", id.toString());
        item.put("address", bind);
        item.put("port", body.path("port").asInt(4840));
        // Only SIGN_AND_ENCRYPT counts as encrypted; any other security value is listed as
        // unencrypted.
        item.put("encrypted", security.equals("SIGN_AND_ENCRYPT"));
        item.put("detail", "Security " + security
                + (anonymous ? ", anonymous access" : ", user names only")
                + (enabled ? "" : " (disabled)"));
        item.putNull("certificate");
        // A disabled server stays listed, with "(disabled)" in its detail, but raises no findings.
        if (!enabled) {
            return;
        }
        if (!security.equals("SIGN_AND_ENCRYPT")) {
            finding("opcua.server.unencrypted", SecurityPosture.loopback(bind) ? "INFO" : "WARNING", name, id,
                    "The OPC UA server offers an endpoint without security (" + security
                            + ") on " + bind + ".",
                    "Set security to SIGN_AND_ENCRYPT unless a client cannot use it.");
        }
        if (anonymous) {
            finding("opcua.server.anonymous", "WARNING", name, id,
                    "The OPC UA server accepts anonymous sessions (they only read, "
                            + "unless their client certificate is mapped to a user).",
                    "Turn off anonymous access and give clients user names.");
        }
        // Service identities are counted across users and clients together. One user and two
        // clients flagged service give 3 and the text "3 clients write"; exactly one gives "1
        // client writes".
        int service = 0;
        for (JsonNode user : body.path("users")) {
            if (user.path("service").asBoolean(false)) {
                service++;
            }
        }
        for (JsonNode client : body.path("clients")) {
            if (client.path("service").asBoolean(false)) {
                service++;
            }
        }
        if (service > 0) {
            finding("opcua.server.service-writes", "INFO", name, id,
                    service + (service == 1 ? " client writes" : " clients write")
                            + " as the server's service identity: automated writes, not "
                            + "audited one by one and not held to a person's tag write roles.",
                    "Map clients that a person operates to that person's gateway user "
                            + "instead.");
        }
    }

    private void opcUaConnection(UUID id, JsonNode body) {
        String endpoint = body.path("endpointUrl").asText();
        // The defaults count a body without security fields as secure. A policy or a mode of None
        // makes the connection insecure.
        String policy = body.path("securityPolicy").asText("Basic256Sha256");
        String mode = body.path("securityMode").asText("SignAndEncrypt");
        boolean secure = !policy.equals("None") && !mode.equals("None");
        ObjectNode item = connection("OPC_UA", id, body, address(endpoint), secure,
                "Policy " + policy + ", mode " + mode);
        // enabled is read back from the listed item, where it defaults to true. Severity follows
        // the endpoint's host: INFO on loopback, WARNING elsewhere.
        if (!secure && item.path("enabled").asBoolean()) {
            finding("opcua.connection.unencrypted",
                    SecurityPosture.loopback(SecurityPosture.host(endpoint)) ? "INFO" : "WARNING", body.path("name").asText(), id,
                    "The OPC UA connection uses no security.",
                    "Choose a security policy such as Basic256Sha256 with SignAndEncrypt.");
        }
    }

    private void mqtt(UUID id, JsonNode body) {
        String uri = body.path("serverUri").asText();
        // The scheme is the text before the first "://", and is empty when the URI has none; it
        // also feeds the "Plain" detail.
        String scheme = uri.contains("://") ? uri.substring(0, uri.indexOf("://")) : "";
        // An ssl or wss scheme forces TLS. Otherwise tls.enabled decides, and it defaults to true
        // when absent.
        boolean tls = scheme.equals("ssl") || scheme.equals("wss") || body.path("tls").path("enabled").asBoolean(true);
        // verifyHostname defaults to true and matters only when TLS is on.
        boolean verify = body.path("tls").path("verifyHostname").asBoolean(true);
        ObjectNode item = connection("MQTT", id, body, address(uri), tls,
                tls ? (verify ? "TLS" : "TLS without host name verification") : "Plain " + scheme);
        if (!item.path("enabled").asBoolean()) {
            return;
        }
        // A plaintext broker on loopback raises nothing at all, not even INFO.
        if (!tls && !SecurityPosture.loopback(SecurityPosture.host(uri))) {
            finding("mqtt.plain", "WARNING", body.path("name").asText(), id,
                    "The MQTT connection to " + SecurityPosture.host(uri) + " is not encrypted.",
                    "Use an ssl:// or wss:// broker address.");
        }
        if (tls && !verify) {
            finding("mqtt.no-hostname-check", "WARNING", body.path("name").asText(), id,
                    "The MQTT connection does not verify the broker's host name.",
                    "Turn on verifyHostname.");
        }
    }

    private void smtp(UUID id, JsonNode body) {
        // channel defaults to EMAIL. The order of tests routes WEBHOOK first, then SMS through the
        // HTTP provider, then any other non-email channel, and finally SMTP.
        String channel = body.path("channel").asText("EMAIL");
        if (channel.equals("WEBHOOK")) {
            webhook(id, body);
            return;
        }
        if (channel.equals("SMS") && body.path("provider").asText("").equals("HTTP")) {
            String url = body.path("http").path("url").asText("");
            // The address is cut at the first '?', so the listing and the message never include
            // the query string.
            int query = url.indexOf('?');
            String address = query < 0 ? url : url.substring(0, query);
            boolean tls = address.startsWith("https://");
            ObjectNode item = connection("SMS", id, body, address, tls,
                    tls ? "HTTPS" : "Plain HTTP");
            if (item.path("enabled").asBoolean() && !tls
                    && !SecurityPosture.loopback(SecurityPosture.host(address))) {
                // Severity depends on the configured credential: an absent auth type or NONE gives
                // INFO, any other type WARNING.
                finding("sms.plain",
                        body.path("http").path("auth").path("type").asText("NONE").equals("NONE")
                                ? "INFO" : "WARNING",
                        body.path("name").asText(), id,
                        "SMS for " + address + " are sent without TLS, with the alarm "
                                + "text and any credential.", "Use the provider's https:// address.");
            }
            return;
        }
        if (!channel.equals("EMAIL")) {
            // Other channels are only listed, never raise a finding, and count as encrypted only
            // for an https baseUrl. An empty baseUrl shows the channel name as the endpoint, with
            // a null detail and encrypted false.
            String base = body.path("baseUrl").asText("");
            connection(channel, id, body, base.isEmpty() ? channel : base,
                    base.startsWith("https://"), base.isEmpty() ? null
                            : base.startsWith("https://") ? "HTTPS" : "Plain HTTP");
            return;
        }
        String host = body.path("host").asText();
        // SMTP defaults to STARTTLS and port 587, and only NONE counts as unencrypted. The
        // endpoint is host and port joined, without URI parsing.
        String security = body.path("security").asText("STARTTLS");
        boolean tls = !security.equals("NONE");
        ObjectNode item = connection("SMTP", id, body,
                host + ":" + body.path("port").asInt(587), tls,
                tls ? security : "No TLS");
        if (item.path("enabled").asBoolean() && !tls
                && !SecurityPosture.loopback(host)) {
            // A non-null username raises the severity to WARNING, because the password then
            // travels in clear; without one it is INFO.
            finding("smtp.plain",
                    body.hasNonNull("username") ? "WARNING" : "INFO", body.path("name").asText(), id,
                    "E-mail to " + host + " is sent without TLS"
                            + (body.hasNonNull("username") ? ", including the SMTP password." : "."),
                    "Set security to STARTTLS or TLS.");
        }
    }

    private void webhook(UUID id, JsonNode body) {
        String url = body.path("url").asText("");
        // Only an https URL counts as TLS, so an empty URL is listed as plain HTTP. A plain URL
        // off loopback is always INFO.
        boolean tls = url.startsWith("https://");
        String shown = address(url);
        ObjectNode item = connection("Webhook", id, body, shown, tls, tls ? "HTTPS" : "Plain HTTP");
        if (item.path("enabled").asBoolean() && !tls
                && !SecurityPosture.loopback(SecurityPosture.host(url))) {
            finding("webhook.plain", "INFO", body.path("name").asText(), id,
                    "Notifications to " + shown + " are sent without TLS.", "Use an https address.");
        }
    }

    private void datasource(UUID id, JsonNode body) {
        // A datasource passes no sslMode, so the mode comes from the URL alone.
        jdbc("SQL", id, body, body.path("jdbcUrl").asText(), null);
    }

    private void journal(UUID id, JsonNode body) {
        // Without a jdbcUrl the journal uses the gateway's own database. It is listed with unknown
        // encryption and raises no finding.
        String url = body.path("jdbcUrl").asText(null);
        if (url == null) {
            connection("ALARM_JOURNAL", id, body, "gateway history database", null,
                    "Gateway database");
            return;
        }
        jdbc("ALARM_JOURNAL", id, body, url, body.path("sslMode").asText(null));
    }

    private void jdbc(String kind, UUID id, JsonNode body, String url, String sslMode) {
        // A SQLite file has no network transport, so encryption is recorded as unknown and no
        // finding is possible.
        if (url.startsWith("jdbc:sqlite:")) {
            connection(kind, id, body, "local file", null, "SQLite file on this host");
            return;
        }
        // Derived properties override any sslMode passed in. encrypt=true with
        // trustServerCertificate=true gives require; encrypt=true alone gives verify-full;
        // encrypt=strict, or any value other than false or optional, also gives verify-full.
        if (url.startsWith("jdbc:sqlserver:")) {
            // The Microsoft driver spells its security in properties:
            // encrypt=true verifies the certificate unless
            // trustServerCertificate keeps the connection encrypted
            // without validation; encrypt absent, false or optional
            // counts as prefer.
            String encrypt = sqlServerParameter(url, "encrypt");
            boolean trustAll = "true".equalsIgnoreCase(sqlServerParameter(url, "trustServerCertificate"));
            sslMode = encrypt == null || encrypt.equalsIgnoreCase("false") || encrypt.equalsIgnoreCase("optional")
                    ? "prefer" : trustAll ? "require" : "verify-full";
        }
        // The explicit or derived mode wins; then the sslmode query parameter; failing both, the
        // ssl parameter below.
        String mode = sslMode != null ? sslMode : parameter(url, "sslmode");
        if (mode == null) {
            // PostgreSQL also spells the security posture ssl=true/false.
            mode = "true".equals(parameter(url, "ssl")) ? "require" : "prefer";
        }
        // prefer, allow and any unrecognised mode leave encryption unknown (JSON null); only
        // disable is recorded as false.
        Boolean encrypted = switch (mode) {
            case "require", "verify-ca", "verify-full" -> Boolean.TRUE;
            case "disable" -> Boolean.FALSE;
            default -> null;
        };
        String host = host(url.startsWith("jdbc:") ? url.substring(5) : url);
        ObjectNode item = connection(kind, id, body,
                address(url.startsWith("jdbc:") ? url.substring(5) : url), encrypted,
                "sslmode " + mode);
        // Only require and the verify modes satisfy the check. prefer, disable or an unknown mode
        // to a host that is not loopback warns, under an id chosen by kind.
        if (item.path("enabled").asBoolean()
                && !mode.equals("require") && !mode.startsWith("verify")
                && !loopback(host)) {
            finding(kind.equals("SQL") ? "sql.tls-not-required" : "journal.tls-not-required",
                    "WARNING", body.path("name").asText(), id,
                    "The database connection to " + host + " does not require TLS "
                            + "(sslmode " + mode + ").",
                    "Set sslmode=verify-full (or require) on the connection.");
        }
    }

    /**
     * Splits on ';'. Names are trimmed and compared case-insensitively, and the value is trimmed
     * with its case kept. The leading URL part has no name=value form and never matches, the first
     * match wins, and an absent name returns null.
     */
    static String sqlServerParameter(String url, String name) {
        for (String part : url.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name)) {
                return part.substring(eq + 1).trim();
            }
        }
        return null;
    }

    /**
     * Whether a publish target is enabled and reached over plain HTTP on
     * another host; a loopback target does not count.
     */
    static boolean plainTarget(JsonNode body) {
        String url = body.path("baseUrl").asText();
        return body.path("enabled").asBoolean(true) && url.startsWith("http://")
                && !loopback(host(url));
    }

    private void publishTarget(UUID id, JsonNode body) {
        String url = body.path("baseUrl").asText();
        boolean https = url.startsWith("https://");
        // A missing trustedCertificates reads as size 0 under Jackson's path, which selects the
        // JDK CA store detail.
        int pins = body.path("trustedCertificates").size();
        String detail = !https ? "Plain HTTP"
                : pins > 0 ? "HTTPS, pinned to " + pins + " certificate(s)" : "HTTPS, JDK CA store";
        ObjectNode item = connection("PUBLISH_TARGET", id, body, address(url), https, detail);
        if (!item.path("enabled").asBoolean()) {
            return;
        }
        if (!https && !SecurityPosture.loopback(SecurityPosture.host(url))) {
            // Plain publishing to another host is ERROR, because the target account's password
            // crosses the network in clear.
            finding("publish.plain", "ERROR", body.path("name").asText(), id,
                    "Publishing to " + SecurityPosture.host(url)
                            + " sends the target account's password without TLS.",
                    "Use an https:// address and pin the target's certificate.");
        }
    }

    /**
     * Every connection entry has the same shape. encrypted null means unknown and is written as
     * JSON null, and enabled defaults to true. The item is returned so callers read enabled back
     * instead of re-parsing the body.
     */
    private ObjectNode connection(String kind, UUID id, JsonNode body, String endpoint,
            Boolean encrypted, String detail) {
        ObjectNode item = connections.addObject();
        item.put("kind", kind);
        item.put("name", body.path("name").asText());
        item.put("resourceId", id.toString());
        item.put("endpoint", endpoint);
        item.put("enabled", body.path("enabled").asBoolean(true));
        if (encrypted == null) {
            item.putNull("encrypted");
        } else {
            item.put("encrypted", encrypted);
        }
        item.put("detail", detail);
        return item;
    }

    /**
     * A null resourceId marks a gateway-wide finding rather than one tied to a stored resource.
     */
    private void finding(String id, String severity, String subject, UUID resourceId,
            String message, String remedy) {
        ObjectNode item = findings.addObject();
        item.put("id", id);
        item.put("severity", severity);
        item.put("subject", subject);
        if (resourceId == null) {
            item.putNull("resourceId");
        } else {
            item.put("resourceId", resourceId.toString());
        }
        item.put("message", message);
        item.put("remedy", remedy);
    }

    /**
     * All visitors enumerate through the configured Lister, so the report's source can be swapped
     * without touching the visitors.
     */
    private void each(NamespacedId type, BiConsumer<UUID, JsonNode> visit) {
        lister.each(type, visit);
    }

    /**
     * Page through a type's resources 1000 at a time, skipping retired
     * ones; a listing failure ends the walk.
     */
    private static void each(ResourceAdministration resources, Invocation invocation, NamespacedId type, BiConsumer<UUID, JsonNode> visit) {
        // Keyset paging: each request asks for 1000 resources after the last id seen. With 2500
        // stored resources the pages are 1000, 1000 and 500; the short third page ends the walk.
        // Exactly 1000 resources cost one more call, which returns an empty page.
        UUID after = null;
        for (;;) {
            List<ResourceStore.Listed> page;
            try {
                page = resources.list(invocation, type, null, after, 1000);
            } catch (Failure ex) {
                return;
            }
            for (ResourceStore.Listed listed : page) {
                ResourceRevision head = listed.revision();
                // Retired resources are skipped after listing, so they still count toward the page
                // size that decides whether another page is fetched.
                if (head.retired()) {
                    continue;
                }
                // The stored body text is parsed into a JSON tree by CanonicalJson before the
                // visitor reads it.
                visit.accept(head.content().resourceId(),
                        CanonicalJson.object(head.content().bodyJson()));
            }
            if (page.size() < 1000) {
                return;
            }
            // The next page starts after the last listed resource, retired or not, so paging
            // advances past skipped entries too.
            after = page.getLast().revision().content().resourceId();
        }
    }

    /** The address an operator recognises: scheme, host, port and path, no user info or query. */
    static String address(String url) {
        // Keeps the scheme, the host, the port when one is given and the raw path; user info,
        // query and fragment are dropped.
        try {
            URI uri = URI.create(url);
            // A string with no parsable host, such as a bare host:port or an opaque form, shows
            // the same marker as a parse failure.
            if (uri.getHost() == null) {
                return "(unparsed address)";
            }
            String host = uri.getHost();
            return uri.getScheme() + "://" + host
                    + (uri.getPort() < 0 ? "" : ":" + uri.getPort())
                    + (uri.getRawPath() == null ? "" : uri.getRawPath());
        } catch (IllegalArgumentException ex) {
            return "(unparsed address)";
        }
    }

    /**
     * Returns an empty string when there is no host or the URI fails to parse, and loopback treats
     * an empty string as not loopback, so such an endpoint counts as remote.
     */
    static String host(String url) {
        try {
            String host = URI.create(url).getHost();
            return host == null ? "" : host;
        } catch (IllegalArgumentException ex) {
            return "";
        }
    }

    private static String parameter(String url, String name) {
        // Reads only after the first '?' and splits on '&'. The name is compared
        // case-insensitively and the value is lowercased without URL decoding; the first match
        // wins.
        int q = url.indexOf('?');
        if (q < 0) {
            return null;
        }
        for (String pair : url.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equalsIgnoreCase(name)) {
                return pair.substring(eq + 1).toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }

    /** Loopback: {@code localhost} or a loopback literal; other names are never resolved. */
    public static boolean loopback(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        // Brackets are stripped from an IPv6 host, as URI returns it: "[::1]" becomes "::1".
        String h = host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
        if (h.equalsIgnoreCase("localhost")) {
            return true;
        }
        InetAddress address = literal(h);
        return address != null && address.isLoopbackAddress();
    }

    /**
     * A literal address: a dotted IPv4 quad or anything with a colon;
     * other names return {@code null} so the report makes no DNS lookup.
     */
    public static InetAddress literal(String host) {
        // The pattern accepts four dot-separated groups of one to three digits; anything with a
        // colon goes to getByName as an IPv6 literal.
        if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !host.contains(":")) {
            return null;
        }
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException ex) {
            return null;
        }
    }
}
