/*
 * Owns the Jetty TLS factory for the HTTPS listener, which points at a PKCS12 key store on disk
 * that has a ".previous" sibling holding the certificate it last replaced. `replace` writes new
 * material to a ".next" file, copies the live store to the previous one, moves the new file into
 * place and reloads. `rollback` swaps the two files through a ".swap" file. `poll` reloads when
 * the store's modification time changes. Every method that touches the files or reports on them is
 * synchronized, and each successful reload updates `reloadedAt` and `seen`. Updating `seen` keeps
 * `poll` from reloading a file this class just wrote.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Instant;
import java.util.List;

import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The hot-replaceable listener material. The Jetty factory references the key store by path, so a
 * swap is: write the new store, reload the factory, and restore the old file if that fails. The
 * factory and every status read share one lock, so a status request never observes a half-replaced
 * certificate.
 */
final class ListenerTls {

    private static final System.Logger LOG = System.getLogger(ListenerTls.class.getName());

    /** What changed, plus anything the validation noticed worth telling the operator. */
    record Change(boolean applied, X509Certificate certificate, List<String> warnings) {
    }

    private final HttpConfig config;
    private final Clock clock;
    private final SslContextFactory.Server factory;
    private final Path store;
    /**
     * For a store named "gateway.p12" this is "gateway.p12.previous" in the same directory.
     */
    private final Path previous;
    private Instant reloadedAt;
    /**
     * The store's modification time as of the last load or attempted load; `poll` compares against
     * it.
     */
    private FileTime seen;

    ListenerTls(HttpConfig config, Clock clock) {
        this.config = config;
        this.clock = clock;
        this.store = config.keyStore();
        this.previous = store.resolveSibling(store.getFileName() + ".previous");

        factory = new SslContextFactory.Server();
        factory.setKeyStorePath(store.toString());
        factory.setKeyStoreType("PKCS12");
        factory.setKeyStorePassword(new String(config.keyStorePassword()));
        factory.setIncludeProtocols(GatewayTls.PROTOCOLS.toArray(new String[0]));
        factory.setExcludeCipherSuites(GatewayTls.EXCLUDED_SUITES.toArray(new String[0]));
        factory.setRenegotiationAllowed(false);

        reloadedAt = clock.instant();
        // Recording the current time here keeps the first `poll` from reloading a store that has
        // not changed.
        seen = modified();
    }

    SslContextFactory.Server factory() {
        return factory;
    }

    /** Everything status needs to describe the listener, read under the lock that replaces it. */
    synchronized ObjectNode status() {
        Instant now = clock.instant();
        ObjectNode node = WireJson.object();
        node.put("enabled", true);
        node.put("source", config.selfSigned() ? "selfSigned" : "keystore");
        ArrayNode protocols = node.putArray("protocols");
        for (String protocol : GatewayTls.PROTOCOLS) {
            protocols.add(protocol);
        }
        node.put("reloadedAt", reloadedAt.toString());
        node.set("current", summary(store, now));
        // Yields JSON null both when no previous store exists and when `summary` cannot read it.
        node.set("previous", Files.exists(previous) ? summary(previous, now) : null);
        ArrayNode hostnames = node.putArray("hostnames");
        for (String hostname : config.hostnames()) {
            hostnames.add(hostname);
        }
        return node;
    }

    /** The certificate the listener should be serving right now. */
    synchronized ObjectNode current() {
        return summary(store, clock.instant());
    }

    private ObjectNode summary(Path path, Instant now) {
        try {
            // An unreadable store is logged and reported as null instead of failing the whole
            // status response.
            return GatewayTls.describe(GatewayTls.read(path, config.keyStorePassword()).leaf(), now);
        } catch (IOException | RuntimeException unreadable) {
            LOG.log(System.Logger.Level.WARNING, "TLS key store " + path.getFileName() + " unreadable", unreadable);
            return null;
        }
    }

    /** Apply new material, or only validate it. A swap that cannot load restores the old store. */
    synchronized Change replace(GatewayTls.Material material, boolean dryRun) {
        // Validation runs before the dry-run check, so a dry run returns the same warnings an
        // applied change would.
        List<String> warnings = GatewayTls.validate(material, config.hostnames(), clock.instant());
        if (dryRun) {
            return new Change(false, material.leaf(), warnings);
        }

        Path incoming = store.resolveSibling(store.getFileName() + ".next");
        try {
            GatewayTls.write(incoming, config.keyStorePassword(), material);
            // The outgoing store is copied before the new one is moved in, so `previous` holds it
            // for `reloadOrRestore` and `rollback`; if writing ".next" fails, the live store is
            // untouched.
            copy(store, previous);
            GatewayTls.move(incoming, store);
        } catch (IOException writeFailure) {
            LOG.log(System.Logger.Level.WARNING, "TLS key store not written", writeFailure);
            throw new Failure(Failure.Code.UNAVAILABLE, "The new key store could not be written");
        }
        // `reloadOrRestore` throws on failure, so the success log and the applied `Change` are
        // reached only after Jetty has loaded the new store.
        reloadOrRestore();
        LOG.log(System.Logger.Level.INFO, "Gateway certificate replaced: sha256=" + GatewayTls.sha256(material.leaf()));
        return new Change(true, material.leaf(), warnings);
    }

    /** Put the most recently replaced certificate back in service. */
    synchronized Change rollback() {
        if (!Files.exists(previous)) {
            throw new Failure(Failure.Code.NOT_FOUND, "There is no previous certificate to roll back to");
        }
        GatewayTls.Material restored;
        try {
            restored = GatewayTls.read(previous, config.keyStorePassword());
        } catch (IOException unreadable) {
            throw new Failure(Failure.Code.CONFLICT, "The previous key store cannot be read");
        }
        // Validation runs on the restored material before any file moves, and its warnings go back
        // to the caller.
        List<String> warnings = GatewayTls.validate(restored, config.hostnames(), clock.instant());

        // Swap the two files so that rolling back twice returns to the certificate that was
        // replaced in the first place.
        Path swap = store.resolveSibling(store.getFileName() + ".swap");
        try {
            // Trace with store A and previous B: A is copied to swap, B moves into store, and A
            // moves into previous, leaving store B and previous A.
            copy(store, swap);
            GatewayTls.move(previous, store);
            GatewayTls.move(swap, previous);
        } catch (IOException rollbackFailure) {
            LOG.log(System.Logger.Level.WARNING, "TLS rollback not written", rollbackFailure);
            throw new Failure(Failure.Code.UNAVAILABLE, "The previous key store could not be restored");
        }
        // If this reload fails, `reloadOrRestore` copies `previous`, which now holds the
        // certificate just rolled away from, back over the store.
        reloadOrRestore();
        LOG.log(System.Logger.Level.INFO, "Gateway certificate rolled back: sha256=" + GatewayTls.sha256(restored.leaf()));
        return new Change(true, restored.leaf(), warnings);
    }

    /**
     * Reload when the key store on disk changed behind the server's back. A drop-in that does not
     * parse is logged and ignored, keeping the certificate already serving.
     */
    synchronized void poll() {
        FileTime now = modified();
        // A store that is missing or unreadable (null time) is left alone until it reappears with
        // a new time.
        if (now == null || now.equals(seen)) {
            return;
        }
        // `seen` is updated before the load is attempted, so a broken drop-in is tried once per
        // change instead of on every poll.
        seen = now;
        try {
            GatewayTls.Material material = GatewayTls.read(store, config.keyStorePassword());
            GatewayTls.validate(material, config.hostnames(), clock.instant());
            factory.reload(ignored -> {});
            reloadedAt = clock.instant();
            LOG.log(System.Logger.Level.INFO, "Gateway key store changed on disk; reloaded sha256=" + GatewayTls.sha256(material.leaf()));
        } catch (Exception unusable) {
            LOG.log(System.Logger.Level.WARNING, "Gateway key store changed on disk but was not loaded; "
                    + "the listener keeps its certificate", unusable);
        }
    }

    /** The file is already in place; put the old one back if Jetty cannot load the new one. */
    private void reloadOrRestore() {
        try {
            factory.reload(ignored -> {});
            reloadedAt = clock.instant();
            // Recording the time of the file this class wrote keeps `poll` from treating it as an
            // outside change.
            seen = modified();
        } catch (Exception reloadFailure) {
            LOG.log(System.Logger.Level.WARNING, "TLS reload failed; restoring the previous key store", reloadFailure);
            try {
                // After `replace`, `previous` holds the store that was live before the swap, so
                // copying it back restores the old material.
                copy(previous, store);
                factory.reload(ignored -> {});
            } catch (Exception alsoFailed) {
                // Nothing sensible to do beyond saying so.
                LOG.log(System.Logger.Level.ERROR, "TLS restore failed", alsoFailed);
            }
            // Updated even when the restore failed, so `poll` does not immediately retry the file
            // left on disk.
            seen = modified();
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "The listener could not load the new certificate; the previous one is still in use");
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        // The copy is written to a ".tmp" sibling of the destination and then moved into place;
        // any leftover temp file from an earlier attempt is cleared first.
        Path temp = to.resolveSibling(to.getFileName() + ".tmp");
        Files.deleteIfExists(temp);
        GatewayTls.createPrivate(temp);
        Files.write(temp, Files.readAllBytes(from));
        GatewayTls.move(temp, to);
    }

    private FileTime modified() {
        try {
            // Yields null rather than throwing when the store is missing or its attributes cannot
            // be read, which `poll` treats as no change.
            return Files.getLastModifiedTime(store);
        } catch (IOException gone) {
            return null;
        }
    }
}
