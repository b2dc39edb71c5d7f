/*
 * Exposes agent settings, runs and the proposal inbox over HTTP by wiring one WebBackend into
 * AgentRuns and AgentProposals and turning query parameters and JSON bodies into calls on them.
 * create builds the AgentProposals first so that the same instance reaches the run host, its
 * toolboxes and the inbox routes. Every route goes through server.authed and is reduced to a
 * FeatureRoutes.Req that holds the caller's invocation, query map, path map and body. Optional
 * text and enum inputs read as null when absent, and input of the wrong type or an unknown
 * constant raises a WireJson invalid failure.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.rennerio.scadaops.kernel.AgentSettings;
import com.rennerio.scadaops.kernel.AgentStore;
import com.rennerio.scadaops.kernel.ResourceAdministration;
import com.rennerio.scadaops.kernel.SessionAuthority;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Cancellation;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.ai.AiService;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Handler;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * HTTP routes for agent settings, runs and the proposal inbox.
 *
 * <p>The loop that drives the agents lives in {@link AgentRuns}; the apply mechanism lives in
 * {@link AgentProposals}. This class is the HTTP adaptation over them.</p>
 */
final class AgentRoutes {

    /**
     * The fallback handed to intParam for the "limit" query parameter in both runList and
     * proposalList.
     */
    static final int DEFAULT_LIMIT = 50;

    /** Connection type used to resolve the AI module when the connection resource is retired. */
    static final NamespacedId AI_CONNECTION =
            new NamespacedId("com.rennerio.scadaops.ai/connection");

    /**
     * Only the settings routes call the backend directly; run and proposal routes go through runs
     * and proposals, which reach it through the adapters built below.
     */
    private final WebBackend backend;
    private final AgentRuns runs;
    private final AgentProposals proposals;

    /**
     * Takes collaborators that are already built; create is the path that wires all three to one
     * backend.
     */
    AgentRoutes(WebBackend backend, AgentRuns runs, AgentProposals proposals) {
        this.backend = backend;
        this.runs = runs;
        this.proposals = proposals;
    }

    /** The run engine. */
    AgentRuns runs() {
        return runs;
    }

    AgentProposals proposals() {
        return proposals;
    }

    /**
     * Order matters: the proposals instance must exist before runHost is built, because the host
     * passes it to every toolbox and returns it from proposals().
     */
    static AgentRoutes create(WebBackend backend, McpServer mcp) {
        AgentProposals proposals = new AgentProposals(proposalBackend(backend));
        AgentRuns runs = new AgentRuns(runHost(backend, mcp, proposals));
        return new AgentRoutes(backend, runs, proposals);
    }

    /**
     * Adapts the backend to the narrow AgentProposals.Backend contract; every method delegates
     * directly except head, which maps missing targets to an empty Optional.
     */
    static AgentProposals.Backend proposalBackend(WebBackend backend) {
        return new AgentProposals.Backend() {
            @Override
            public Clock clock() {
                return backend.clock();
            }

            @Override
            public AgentStore store() {
                return backend.agentStore();
            }

            @Override
            public void authorize(Invocation invocation, NamespacedId capability) {
                backend.authorizeTool(invocation, capability);
            }

            @Override
            public PipelineService.Validation validatePipeline(
                    Invocation invocation, UUID instanceId, String definitionJson) {
                return backend.features().validatePipeline(invocation, instanceId, definitionJson);
            }

            @Override
            public List<ResourceAdministration.ValidationOutcome> validate(
                    Invocation invocation, List<ResourceAdministration.WriteRequest> writes) {
                return backend.resources().validateAll(invocation, writes);
            }

            @Override
            public Optional<ResourceRevision> head(Invocation invocation, UUID instanceId) {
                try {
                    ResourceRevision head = backend.resources().read(invocation, instanceId);
                    // A retired instance is treated as absent.
                    return head.retired() ? Optional.empty() : Optional.of(head);
                } catch (Failure f) {
                    // Only NOT_FOUND becomes empty; any other failure code is rethrown unchanged,
                    // so a permission or storage failure is never read as a missing resource.
                    if (f.code() == Failure.Code.NOT_FOUND) {
                        return Optional.empty();
                    }
                    throw f;
                }
            }

            @Override
            public ResourceRevision commit(Invocation invocation, ResourceAdministration.WriteRequest write) {
                return backend.resources().commit(invocation, write);
            }

            @Override
            public void audit(Invocation invocation, NamespacedId event, String outcome, Map<String, String> attributes) {
                backend.recordAgentEvent(invocation, event, outcome, attributes);
            }
        };
    }

    /**
     * Adapts the backend and MCP server to the run loop's Host contract; the given proposals
     * instance is shared by both toolbox overloads and proposals().
     */
    static AgentRuns.Host runHost(WebBackend backend, McpServer mcp, AgentProposals proposals) {
        return new AgentRuns.Host() {
            @Override
            public Clock clock() {
                return backend.clock();
            }

            @Override
            public AgentSettings settings() {
                return backend.agentSettings();
            }

            @Override
            public AgentStore store() {
                return backend.agentStore();
            }

            @Override
            public void authorize(Invocation invocation, NamespacedId capability) {
                backend.authorizeTool(invocation, capability);
            }

            @Override
            public AgentRuns.Authority open(UUID userId, Instant expiresAt, Cancellation cancellation) {
                // The session outlives the run deadline by 30 seconds.
                Duration lifetime = Duration.between(backend.clock().instant(), expiresAt)
                        .plus(Duration.ofSeconds(30));
                // Example: if expiresAt is 300 seconds after the clock's current instant, the
                // session is keyed for 330 seconds. The call bound below carries the exact
                // deadline and the run's cancellation under a fresh random id.
                SessionAuthority.Session session = backend.authority().keySession(userId, lifetime);
                SessionAuthority.Call call;
                // If binding fails the session is closed before the failure is rethrown, so a
                // failed open leaves nothing open; once bound, the returned Authority owns both
                // the call and the session.
                try {
                    call = session.bind(
                            UUID.randomUUID(), expiresAt, cancellation);
                } catch (RuntimeException f) {
                    session.close();
                    throw f;
                }
                return new AgentRuns.Authority() {
                    @Override
                    public Invocation invocation() {
                        return call.invocation();
                    }

                    @Override
                    public void close() {
                        // The call is closed before its session, and the finally block still
                        // closes the session when call.close throws.
                        try {
                            call.close();
                        } finally {
                            session.close();
                        }
                    }
                };
            }

            // Picks the module from the connection's head: a retired connection falls back to the
            // fixed AI_CONNECTION type, otherwise the content's type id is used. Unlike the
            // proposal adapter's head, read failures such as NOT_FOUND propagate here. With no
            // running module for that type the call fails with AiService UNAVAILABLE before any
            // request is sent.
            @Override
            public AiService.Completion complete(
                    Invocation invocation, UUID connectionId, AiService.Request request) {
                ResourceRevision head = backend.resources().read(invocation, connectionId);
                NamespacedId type = head.retired() ? AI_CONNECTION : head.content().typeId();
                ServiceKey<AiService> key = backend.modules()
                        .key(AiService.FAMILY, type, AiService.class)
                        .orElseThrow(() -> AiService.Code.UNAVAILABLE.failure(
                                "No running module serves the agents' AI connection"));
                return backend.modules().call(invocation, key,
                        ai -> ai.complete(invocation, connectionId, request));
            }

            @Override
            public AgentRuns.Toolbox toolbox(
                    AgentStore.Agent agent, Invocation invocation, JsonNode context) {
                // This overload ignores context and builds a toolbox without command tools or a
                // run id.
                return new AgentToolbox(backend, mcp, proposals, agent, invocation);
            }

            @Override
            public AgentRuns.Toolbox toolbox(
                    AgentStore.Agent agent, Invocation invocation, JsonNode context,
                    UUID runId, AgentSettings settings) {
                // Command tools exist only under the CONFIGURED_APPROVAL action policy; for every
                // other policy the toolbox gets null. The context argument is not used by this
                // overload either.
                CommandTools commands = settings.actionPolicy() == AgentSettings.ActionPolicy.CONFIGURED_APPROVAL
                        ? new CommandTools(backend.commands(), CommandTools.resolver(backend))
                        : null;
                return new AgentToolbox(backend, mcp, proposals, agent, invocation,
                        commands, runId);
            }

            @Override
            public void cancelCommands(Invocation caller, UUID runId) {
                // Cancels, on behalf of caller, the commands recorded against runId.
                backend.commands().cancelRun(caller, runId);
            }

            @Override
            public AgentProposals proposals() {
                return proposals;
            }

            @Override
            public void audit(Invocation invocation, NamespacedId event, String outcome,
                              Map<String, String> attributes) {
                backend.recordAgentEvent(invocation, event, outcome, attributes);
            }

            @Override
            public Invocation system() {
                // A host-level invocation scoped to AgentRuns.RUN with a 30 second duration,
                // separate from any user's session.
                return backend.hostInvocation(AgentRuns.RUN, Duration.ofSeconds(30));
            }
        };
    }

    void register(RoutesConfig r, String v1, HttpServer server) {
        // All routes sit under the v1 prefix and are wrapped in server.authed, so each handler
        // receives an authenticated invocation.
        r.get(v1 + "/system/agents", route(server, this::settings));
        r.put(v1 + "/system/agents", route(server, this::updateSettings));
        // Starting a run answers 202 Accepted.
        r.post(v1 + "/agents/runs", server.authed(q -> {
            Object started = start(request(q));
            // The status is set only after start returns, so a thrown failure never answers 202.
            q.http().status(202);
            return started;
        }));
        r.get(v1 + "/agents/runs", route(server, this::runList));
        r.get(v1 + "/agents/runs/{id}", route(server, this::run));
        r.post(v1 + "/agents/runs/{id}/cancel", route(server, this::cancel));
        r.get(v1 + "/agents/proposals", route(server, this::proposalList));
        r.get(v1 + "/agents/proposals/{id}", route(server, this::proposal));
        r.post(v1 + "/agents/proposals/{id}/apply", route(server, this::apply));
        r.post(v1 + "/agents/proposals/{id}/reject", route(server, this::reject));
    }

    private static Handler route(HttpServer server, FeatureRoutes.Handler handler) {
        // Adapts a FeatureRoutes.Handler to a Javalin handler that runs only after authentication.
        return server.authed(q -> handler.handle(request(q)));
    }

    private static FeatureRoutes.Req request(HttpServer.Request q) {
        // Bundles the caller's invocation with the query and path parameter maps and the parsed
        // body, so handlers never touch the HTTP context.
        return new FeatureRoutes.Req(q.invocation(), q.http().queryParamMap(),
                q.http().pathParamMap(), q.body());
    }

    Object settings(FeatureRoutes.Req q) {
        // Reads settings as the caller, unlike the run host's settings(), which reads them without
        // an invocation.
        return backend.agentSettings(q.invocation()).toJson();
    }

    Object updateSettings(FeatureRoutes.Req q) {
        return backend.updateAgentSettings(q.invocation(), q.body()).toJson();
    }

    Object start(FeatureRoutes.Req q) {
        JsonNode body = q.body();
        // Matching ignores case, so "pipeline" resolves to PIPELINE; a missing or empty agent
        // yields null and the error below.
        AgentStore.Agent agent = enumValue(AgentStore.Agent.class, text(body, "agent"), "agent");
        if (agent == null) {
            throw WireJson.invalid("agent is required (PIPELINE or MODELING)");
        }
        // The prompt may be null, and context is passed as the raw JSON node, which is null when
        // the field is absent.
        AgentStore.Run run = runs.start(q.invocation(), agent,
                text(body, "prompt"), body.get("context"));
        // A freshly started run is returned with an empty step list.
        return AgentRuns.json(run, List.of());
    }

    Object runList(FeatureRoutes.Req q) {
        AgentStore.Agent agent = enumValue(AgentStore.Agent.class, q.param("agent"), "agent");
        AgentStore.RunState state = enumValue(AgentStore.RunState.class, q.param("state"), "state");
        ArrayNode rows = WireJson.array();
        // Both filters are optional and parsed the same way as in start; unknown values fail
        // before the store is queried.
        for (AgentStore.Run run : runs.list(q.invocation(), agent, state, q.intParam("limit", DEFAULT_LIMIT))) {
            // List rows pass null for steps, while the single-run routes attach the full step
            // list.
            rows.add(AgentRuns.json(run, null));
        }
        return rows;
    }

    Object run(FeatureRoutes.Req q) {
        UUID id = q.id();
        // The run and its steps are two separate reads with the same id.
        AgentStore.Run run = runs.get(q.invocation(), id);
        return AgentRuns.json(run, runs.steps(q.invocation(), id));
    }

    Object cancel(FeatureRoutes.Req q) {
        UUID id = q.id();
        // Returns the run as it stands after cancelling, together with its steps.
        AgentStore.Run run = runs.cancel(q.invocation(), id);
        return AgentRuns.json(run, runs.steps(q.invocation(), id));
    }

    Object proposalList(FeatureRoutes.Req q) {
        AgentStore.ProposalState state = enumValue(AgentStore.ProposalState.class, q.param("state"), "state");
        AgentStore.ProposalKind kind = enumValue(AgentStore.ProposalKind.class, q.param("kind"), "kind");
        ArrayNode rows = WireJson.array();
        for (AgentStore.Proposal proposal : proposals.list(q.invocation(), state, kind, q.intParam("limit", DEFAULT_LIMIT))) {
            rows.add(AgentProposals.json(proposal));
        }
        return rows;
    }

    Object proposal(FeatureRoutes.Req q) {
        return AgentProposals.json(proposals.get(q.invocation(), q.id()));
    }

    Object apply(FeatureRoutes.Req q) {
        // The mode is optional; a JSON null or absent field stays null and is passed on as such.
        String mode = text(q.body(), "mode");
        return AgentProposals.json(proposals.apply(
                q.invocation(), q.id(), mode == null ? null : mode.toUpperCase(Locale.ROOT)));
    }

    Object reject(FeatureRoutes.Req q) {
        return AgentProposals.json(proposals.reject(q.invocation(), q.id()));
    }

    /**
     * An absent field and an explicit JSON null both give null; numbers, booleans, arrays and
     * objects fail, e.g. {"prompt": 5} yields "prompt must be a string".
     */
    private static String text(JsonNode body, String field) {
        JsonNode value = body.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        if (!value.isTextual()) {
            throw WireJson.invalid(field + " must be a string");
        }
        return value.textValue();
    }

    /**
     * An empty string counts as absent. Input is upper-cased but not trimmed, so "pipeline"
     * matches while " pipeline" fails, and the failure message lists every constant of the enum.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String raw, String name) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return Enum.valueOf(type, raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw WireJson.invalid(name + " is not one of " + List.of(type.getEnumConstants()));
        }
    }
}
