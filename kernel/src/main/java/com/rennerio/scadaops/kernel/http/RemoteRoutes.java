/*
 * Serves two authenticated routes over remote gateway links. `providers` requires the service.read
 * permission and lists the providers reachable through one link. `remoteCommand` loads a local
 * command record and hides it when the caller may not read its signal. It then finds the link the
 * command crossed and asks that link's gateway for the command's outcome.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CommandStore;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.network.remote.RemoteProviders;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;

import io.javalin.config.RoutesConfig;

import java.util.List;
import java.util.UUID;

/**
 * Reading another gateway's tags, and the remote command loop: the per-link
 * provider directory and the outcome of a command that crossed the link.
 */
final class RemoteRoutes {

    /** The permission required to list a link's providers. */
    static final NamespacedId SYSTEM_READ = new NamespacedId("com.rennerio.scadaops/service.read");

    private final WebBackend backend;

    RemoteRoutes(WebBackend backend) {
        this.backend = backend;
    }

    void register(RoutesConfig r, String v1, HttpServer server) {
        r.get(v1 + "/network/links/{id}/providers", server.authed(this::providers));
        r.get(v1 + "/network/commands/{commandId}/remote", server.authed(this::remoteCommand));
    }

    private Object providers(HttpServer.Request q) {
        backend.authorizeResource(q.invocation(), SYSTEM_READ, null);
        UUID link = FeatureWire.uuid(q.http().pathParam("id"));
        return backend.remoteProviders().providers(q.invocation(), link);
    }

    /**
     * The outcome of a command that crossed the wire, asked of the gateway that
     * owns the device. A command whose signal the caller may not read is reported
     * as not found.
     */
    private Object remoteCommand(HttpServer.Request q) {
        UUID commandId = FeatureWire.uuid(q.http().pathParam("commandId"));
        CommandStore.Command command = backend.commands().get(q.invocation(), commandId);
        // Commands without a signal skip the tag check. A denied signal is answered with the same
        // NOT_FOUND as a missing command, so its existence is not revealed.
        if (command.signal() != null && backend.tagSecurity().reader(q.invocation())
                .denied(List.of(command.signal())).contains(command.signal())) {
            throw new Failure(Failure.Code.NOT_FOUND, "Command not found");
        }
        RemoteProviders remote = backend.remoteProviders();
        // The link comes from the command's provider first, then from a recorded command-to-link
        // entry. If neither is known, the request ends with NOT_FOUND.
        UUID link = remote.provider(command.providerId()).map(p -> p.linkId())
                .or(() -> remote.commandLink(commandId))
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND,
                        "The command's signal is not on a remote provider"));
        ObjectNode node = WireJson.object();
        node.put("commandId", commandId.toString());
        node.put("linkId", link.toString());
        node.put("gateway", remote.linkName(link));
        // The outcome is embedded as the JSON returned by the remote gateway query.
        node.set("outcome", remote.commandStatus(q.invocation(), link, commandId));
        return node;
    }
}
