/*
 * Serves a GET route that renders the Settings given at construction as JSON: the allow list,
 * whether it holds a bare *, the file root as text and the timeout ceiling in milliseconds.
 */
package com.rennerio.scadaops.scriptlib;

import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.RouteContribution;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@code settings} route: reports the script library's effective settings,
 * including whether {@code system.net} may reach every host.
 */
final class SettingsRoute implements RouteContribution {

    static final String MODULE = "com.rennerio.scadaops.scriptlib";

    private final Settings settings;

    SettingsRoute(Settings settings) {
        this.settings = settings;
    }

    @Override
    public Descriptor descriptor() {
        return new Descriptor(MODULE, Method.GET, "settings",
                new NamespacedId("com.rennerio.scadaops/diagnostics.read"),
                "The script library's effective settings: the system.net allow list and the system.file root");
    }

    @Override
    public Response handle(Request request) {
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        List<Object> allow = new ArrayList<>(settings.netAllow());
        out.put("netAllow", allow);
        // Tests the entry list itself, so only a literal * entry sets this flag.
        out.put("netOpen", allow.contains("*"));
        out.put("fileRoot", settings.fileRoot().toString());
        // The default 60-second ceiling renders as 60000.
        out.put("maxTimeoutMs", settings.maxTimeout().toMillis());
        return Response.ok(Json.render(out));
    }
}
