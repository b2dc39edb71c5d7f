/*
 * Exposes fleet backups over HTTP: listing, taking, uploading, downloading and deleting them,
 * their settings, and restore planning and execution. Every handler that touches a backup or a
 * restore first calls backups, which checks SETTINGS_EDIT on the host, so no work happens before
 * that check; the settings routes call the backend directly. JSON bodies pass through body, which
 * turns an absent body into an empty object. Uploads are capped at 64 MiB, both by their declared
 * length and by the bytes actually read.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.GatewayBackups;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.fleet.RolloutBackups;
import com.rennerio.scadaops.kernel.fleet.SiteRestore;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/** Fleet backups, their downloads, their settings and their restore planning. */
final class BackupRoutes {

    /**
     * The backend every route delegates to, set once by the constructor.
     */
    private final WebBackend backend;

    BackupRoutes(WebBackend backend) {
        this.backend = backend;
    }

    /**
     * Handlers for routes registered through authed receive a Request; the upload route,
     * registered through authedRaw, receives the Context, session and invocation.
     */
    void register(RoutesConfig r, String v1, HttpServer server) {
        r.get(v1 + "/backups", server.authed(this::list));
        r.post(v1 + "/backups", server.authed(this::take));
        r.get(v1 + "/backups/settings", server.authed(q -> backend.backupSettings(q.invocation())));
        r.put(v1 + "/backups/settings", server.authed(q -> backend.updateBackupSettings(q.invocation(), body(q))));
        // Raw bytes in, like asset upload.
        r.post(v1 + "/backups/upload", server.authedRaw(this::upload));
        r.get(v1 + "/backups/{id}/download", server.authed(this::download));
        r.delete(v1 + "/backups/{id}", server.authed(this::delete));
        r.post(v1 + "/backups/{id}/restore/plan", server.authed(this::plan));
        r.post(v1 + "/backups/{id}/restore", server.authed(this::restore));
    }

    /**
     * Every backup route needs {@code SETTINGS_EDIT}; it is checked before the fleet backups are reached.
     */
    private RolloutBackups backups(Invocation inv) {
        backend.authorizeHost(inv, WebBackend.SETTINGS_EDIT);
        return backend.fleetBackups();
    }

    private Object list(HttpServer.Request q) {
        var fleet = backups(q.invocation());
        ObjectNode answer = WireJson.object();
        ArrayNode array = answer.putArray("backups");
        // Backups are added in the order recent returns them, and the current settings are
        // included in the same answer.
        for (var backup : fleet.recent(q.invocation())) array.add(backup.json());
        answer.set("settings", backend.backupSettings(q.invocation()));
        return answer;
    }

    private Object take(HttpServer.Request q) {
        var fleet = backups(q.invocation());
        // The note is trimmed and cut to 200 characters; "  weekly  " becomes "weekly", and a
        // blank note is passed on as null.
        String note = body(q).path("note").asText("").strip();
        if (note.length() > 200) note = note.substring(0, 200);
        var backup = fleet.take(q.invocation(), note.isEmpty() ? null : note);
        q.http().status(201);
        return backup.json();
    }

    private Object download(HttpServer.Request q) {
        var fleet = backups(q.invocation());
        var id = id(q);
        // The backup is looked up first so its file name can be derived from the record.
        var backup = fleet.find(q.invocation(), id);
        return new HttpServer.Download("application/gzip",
                GatewayBackups.filename(backup),
                fleet.download(q.invocation(), id));
    }

    /** Adopts an uploaded backup file and answers its description. */
    private Object upload(Context http, WebSessions.WebSession web, Invocation inv) throws IOException {
        // The permission check runs before the body is read or the declared length is examined.
        var fleet = backups(inv);
        // A declared length above the cap is refused before anything is read.
        long declared = http.req().getContentLengthLong();
        if (declared > 64 * 1024 * 1024L) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                    "The uploaded file is larger than a backup may be");
        }
        byte[] bytes;
        try (var in = http.bodyInputStream()) {
            bytes = read(in);
        }
        // The X-Filename header is passed as sent, and is null when absent.
        var backup = fleet.upload(inv, bytes, http.header("X-Filename"));
        http.status(201);
        return backup.json();
    }

    /**
     * The cap is enforced again on the streamed bytes, since an undeclared length (-1) passes the
     * check in upload.
     */
    private static byte[] read(InputStream in) throws IOException {
        var out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        // Reading stops once read reports no more bytes; the total is checked before a chunk is
        // buffered.
        for (int n; (n = in.read(buffer)) > 0; ) {
            total += n;
            if (total > 64 * 1024 * 1024L) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                        "The uploaded file is larger than a backup may be");
            }
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private Object delete(HttpServer.Request q) {
        backups(q.invocation()).delete(q.invocation(), id(q));
        // The handler answers null once the deletion returns.
        return null;
    }

    private Object plan(HttpServer.Request q) {
        // Called only for its SETTINGS_EDIT check; planning itself goes through siteRestore.
        backups(q.invocation());
        String passphrase = passphrase(body(q));
        return SiteRestore.json(
                backend.siteRestore().plan(q.invocation(), id(q), passphrase, true));
    }

    private Object restore(HttpServer.Request q) {
        backups(q.invocation());
        JsonNode body = body(q);
        // The digest of a prior plan, bounded in length.
        JsonNode digest = body.path("planDigest");
        // planDigest must be text, not blank and at most 128 characters before trimming; a number
        // or a missing field gets the same refusal, and " abc " is passed on as "abc".
        if (!digest.isTextual() || digest.textValue().isBlank() || digest.textValue().length() > 128) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "planDigest is required");
        }
        return SiteRestore.json(
                backend.siteRestore().restore(q.invocation(), id(q),
                        digest.textValue().trim(), passphrase(body), true));
    }

    /**
     * An absent, non-text or empty passphrase becomes null; anything up to 1024 characters is
     * returned unchanged and untrimmed.
     */
    private static String passphrase(JsonNode body) {
        JsonNode raw = body.path("passphrase");
        // The passphrase is unbounded input: cap its length.
        if (!raw.isTextual() || raw.textValue().isEmpty()) return null;
        if (raw.textValue().length() > 1024) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The passphrase is too long");
        }
        return raw.textValue();
    }

    private static JsonNode body(HttpServer.Request q) {
        // A missing body becomes an empty object, so path() lookups yield missing nodes instead of
        // failing on null.
        return q.body() == null ? WireJson.object() : q.body();
    }

    private static UUID id(HttpServer.Request q) {
        // Parses the id path parameter through ApiRoutes.uuid.
        return ApiRoutes.uuid(q.http().pathParam("id"));
    }
}
