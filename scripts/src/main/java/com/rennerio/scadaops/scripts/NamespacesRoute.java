/*
 * Serves a GET route that renders the catalog of the script namespaces registered right now: one
 * entry per namespace with its functions, their parameters and what they return.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.RouteContribution;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The {@code namespaces} route: the {@code system.*} namespaces that modules contribute. */
final class NamespacesRoute implements RouteContribution {

    /**
     * The registry is read again on every request, so the catalog lists whatever is registered at
     * that moment.
     */
    private final Namespaces namespaces;

    NamespacesRoute(Namespaces namespaces) {
        this.namespaces = namespaces;
    }

    @Override
    public Descriptor descriptor() {
        // TestHost.get finds routes by the path given here, namespaces.
        return new Descriptor(ScriptsModule.MODULE_ID, Method.GET, "namespaces",
                new NamespacedId("com.rennerio.scadaops/scripts.read"),
                "The script namespaces that modules contribute, with their functions");
    }

    @Override
    public Response handle(Request request) {
        // LinkedHashMaps keep the keys in insertion order, so each level renders as name first,
        // then description, then its children.
        List<Object> out = new ArrayList<>();
        for (var d : namespaces.descriptors()) {
            List<Object> functions = new ArrayList<>();
            for (var f : d.functions()) {
                List<Object> parameters = new ArrayList<>();
                for (var p : f.parameters()) {
                    Map<String, Object> parameter = new LinkedHashMap<>();
                    parameter.put("name", p.name());
                    parameter.put("type", p.type());
                    parameter.put("required", p.required());
                    parameter.put("description", p.description());
                    parameters.add(parameter);
                }
                Map<String, Object> function = new LinkedHashMap<>();
                function.put("name", f.name());
                function.put("description", f.description());
                function.put("parameters", parameters);
                function.put("returns", f.returns());
                functions.add(function);
            }
            Map<String, Object> item = new LinkedHashMap<>();
            // A descriptor named greet is listed as system.greet, the name scripts write.
            item.put("name", "system." + d.name());
            item.put("description", d.description());
            item.put("functions", functions);
            out.add(item);
        }
        // The list is wrapped in an object under namespaces; an empty registry gives an empty list
        // rather than no key.
        return Response.ok(Json.render(Map.of("namespaces", out)));
    }
}
