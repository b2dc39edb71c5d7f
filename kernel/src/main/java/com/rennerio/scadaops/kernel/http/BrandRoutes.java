/*
 * Serves the branding. Its description, files and PNG icons are on open routes reachable before
 * anyone signs in, while reading, changing and uploading the settings needs authentication. Files
 * and icons are looked up through the backend by content hash. An upload names its role in a query
 * parameter and is read through AssetRoutes.read with a 5 MiB cap.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.Branding;
import com.rennerio.scadaops.kernel.ProjectAssets;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.io.IOException;
import java.util.Locale;

/** The branding: the public face, its files, and the settings page that edits them. */
final class BrandRoutes {

    /**
     * The backend that holds the branding, its files and its icons, set once by the constructor.
     */
    private final WebBackend backend;

    BrandRoutes(WebBackend backend) {
        this.backend = backend;
    }

    void register(RoutesConfig r, String v1, HttpServer server) {
        // Open, like the login page: the public face is shown before anybody is signed in.
        r.get(v1 + "/branding", server.open((http, body) -> backend.branding().toJson(), false));
        r.get(v1 + "/branding/files/{sha}",
                server.open(this::file, false));
        // Icons as PNGs in a three-digit pixel size.
        r.get(v1 + "/branding/icons/{sha}/{size}", server.open(this::icon, false));
        // The settings page and its uploads.
        r.get(v1 + "/system/branding", server.authed(q -> backend.brandingSettings(q.invocation()).toJson()));
        r.put(v1 + "/system/branding", server.authed(q -> backend.setBranding(q.invocation(), q.body()).toJson()));
        r.post(v1 + "/system/branding/files", server.authedRaw(this::upload));
    }

    private Object file(Context http, JsonNode body) {
        String sha = http.pathParam("sha");
        ProjectAssets.File file = backend.brandFile(sha);
        // The download name is "brand-" followed by the first 12 characters of the hash.
        return new HttpServer.InlineFile(file.contentType(), "brand-" + sha.substring(0, 12), sha, file.bytes());
    }

    private Object icon(Context http, JsonNode body) {
        String sha = http.pathParam("sha");
        // The ".png" suffix is optional: "192.png" and "192" both give 192, while "64.png" becomes
        // "64", fails the three-digit pattern and answers NOT_FOUND, as does "1024"; "048" passes
        // and parses to 48.
        String size = http.pathParam("size").replaceFirst("\\.png$", "");
        if (!size.matches("[0-9]{3}"))
            throw new Failure(Failure.Code.NOT_FOUND, "No such icon size");
        int px = Integer.parseInt(size);
        // The third argument joins hash and size, as in "<sha>-192", so each size of an image has
        // its own value.
        return new HttpServer.InlineFile("image/png", "icon-" + px + ".png", sha + "-" + px,
                backend.brandIcon(sha, px));
    }

    private Object upload(Context http, WebSessions.WebSession web, Invocation inv) throws IOException {
        Branding.Role role;
        try {
            // The role is matched case-insensitively; an absent parameter becomes the text "null"
            // via String.valueOf and is looked up as "NULL" rather than raising a
            // NullPointerException.
            role = Branding.Role.valueOf(String.valueOf(http.queryParam("role")).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "role is logo, favicon, icon, font or background");
        }
        // Brand files are capped at 5 MiB, so a refusal reads "larger than 5 MiB".
        return backend.uploadBrandFile(inv, role, AssetRoutes.read(http, 5 * 1024 * 1024L));
    }
}
