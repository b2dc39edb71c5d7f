/*
 * Mounts one extension route that answers POST echo with the request's own text as JSON with
 * status 200. prepare stores the module context, which start and descriptor both read, so prepare
 * must run before either. start looks up the route-extension service and, only when it is present,
 * registers this module under a ten-second invocation and passes what the registration returns to
 * context.own.
 */
package com.example.echo;

import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.RouteContribution;
import com.rennerio.scadaops.sdk.RouteExtensions;
import java.time.Duration;

/** A module for the kernel's tests: it mounts POST /api/v1/ext/MODULE/echo, which answers its body. */
public final class EchoModule implements GatewayModule, RouteContribution {

    private ModuleContext context;

    @Override
    public void prepare(ModuleContext context) {
        this.context = context;
    }

    @Override
    public void start() {
        Invocation invocation = context.invocation(Duration.ofSeconds(10));
        context.find(RouteContribution.FAMILY, RouteExtensions.SERVICE, RouteExtensions.class)
                .ifPresent(h -> context.own(h.call(invocation, x -> x.register(invocation, this))));
    }

    @Override
    public Descriptor descriptor() {
        return new Descriptor(context.moduleId(), Method.POST, "echo",
                new NamespacedId("com.rennerio.scadaops/diagnostics.read"), "Echoes the body", "", "", 16, Duration.ofSeconds(5));
    }

    @Override
    public Response handle(Request request) {
        // The body goes back as text unchanged; nothing parses or checks it.
        return Response.json(200, request.text());
    }
}
