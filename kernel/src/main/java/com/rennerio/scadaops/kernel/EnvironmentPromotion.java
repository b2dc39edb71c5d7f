/*
 * Builds a promotion plan for one project release and one publish target, then either commits it
 * through the publisher or sends the target the tag providers it lacks. plan() gathers the
 * release, both environments, the resolved bindings and the required modules. Over one Remote
 * session it adds the target's reported environment, secrets, modules and dry run, each step
 * feeding a Builder that collects refusals and warnings into a single JSON object. Builder.finish
 * seals that object with a digest; promote() and sendTags() build the plan again instead of
 * reusing a stored one, and promote() commits only when the new digest equals the one the caller
 * previewed. Target sessions are opened per use through the Connector and always closed by
 * try-with-resources.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Promotes a project's release from this gateway to a publish target in another environment, translating the
 * environment-bound values (bindings) for the target. A plan is previewed first; a commit goes ahead only while
 * the plan's digest still matches the previewed one. Every commit attempt is recorded.
 */
public final class EnvironmentPromotion {

    /**
     * The target's side of a session, as {@link #connector} wires it over a {@link ProjectPublisher.Session}.
     */
    public interface Remote extends AutoCloseable {

        /** The environment the target reports of its own. */
        String environment();

        /** The modules the target has, as a listing with {@code items}. */
        JsonNode modules();

        /** Which of the given secrets the target holds, as {@code {"present":[ids]}}. */
        JsonNode secrets(Collection<UUID> ids);

        /** The target's own dry run of applying the translated bundle. */
        JsonNode plan(ObjectNode bundle);

        /** The target's resources of one type, as a listing with {@code items}. */
        default JsonNode resources(String typeId) {
            // The three default methods throw UNSUPPORTED, so a Remote that only supports planning
            // still works for plan(). sendTags lets this Failure propagate, while need() catches
            // it from resources() and treats the type as having no items.
            throw new Failure(Failure.Code.UNSUPPORTED, "The target's resources cannot be listed");
        }

        /** Writes one resource on the target. */
        default JsonNode write(ObjectNode write) {
            throw new Failure(Failure.Code.UNSUPPORTED, "Resources cannot be written on the target");
        }

        /** The target's own tag import, dry run or apply. */
        default JsonNode importTags(ObjectNode request) {
            throw new Failure(Failure.Code.UNSUPPORTED, "Tags cannot be imported on the target");
        }

        /**
         * close() is redeclared without a checked exception, so the try-with-resources blocks
         * below need no catch of Exception.
         */
        @Override
        void close();
    }

    /** Opens a {@link Remote} on the named target. */
    public interface Connector {
        /**
         * Every call opens a new session; the caller owns the returned Remote and must close it.
         */
        Remote open(Invocation context, ProjectPublisher.Target target);
    }

    /** Modules installed on this gateway, id to version. */
    public interface LocalModules {
        Map<String, String> versions(Invocation context);
    }

    /** One record per promotion attempt. */
    public interface Recorder {
        /**
         * The actions passed here are "denied", "failed" and "succeeded", with details keyed
         * resourceId, planDigest and reason.
         */
        void record(Invocation context, String action, Map<String, String> details);
    }

    /**
     * A previewed plan.
     *
     * @param json           the plan as shown to the operator
     * @param bundle         the translated bundle, {@code null} when nothing can be promoted
     * @param target         the destination, pinned in {@code json} and so in {@link #digest()}
     * @param releaseVersion {@code null} when there was no release
     */
    public record Plan(
            ObjectNode json,
            boolean allowed,
            String digest,
            ProjectPublisher.Target target,
            ProjectBundles.Bundle bundle,
            Integer releaseVersion) {}

    /**
     * Used only when the target checks inside plan() fail, which are logged at INFO and turned
     * into a refusal.
     */
    private static final System.Logger LOG = System.getLogger(EnvironmentPromotion.class.getName());

    /**
     * Used both to list the providers the target already has and to recognise a provider among the
     * locally read missing items.
     */
    private static final String PROVIDER_TYPE = "com.rennerio.scadaops.tags/provider";

    private final ResourceAdministration administration;
    private final ProjectReleases releases;
    private final ProjectPublisher publisher;
    private final Environments environments;
    private final Connector connector;
    private final LocalModules modules;
    private final Recorder recorder;
    private final Clock clock;

    /**
     * Every collaborator is required, so a missing one fails with NullPointerException at
     * construction rather than later during a promotion.
     */
    public EnvironmentPromotion(
            ResourceAdministration administration,
            ProjectReleases releases,
            ProjectPublisher publisher,
            Environments environments,
            Connector connector,
            LocalModules modules,
            Recorder recorder,
            Clock clock) {
        this.administration = Objects.requireNonNull(administration);
        this.releases = Objects.requireNonNull(releases);
        this.publisher = Objects.requireNonNull(publisher);
        this.environments = Objects.requireNonNull(environments);
        this.connector = Objects.requireNonNull(connector);
        this.modules = Objects.requireNonNull(modules);
        this.recorder = Objects.requireNonNull(recorder);
        this.clock = Objects.requireNonNull(clock);
    }

    /** A {@link Connector} that delegates every call to a {@link ProjectPublisher.Session} on the target. */
    public static Connector connector(ProjectPublisher publisher) {
        // The session is opened as soon as open() is called. Every Remote method forwards to it,
        // including the three that default to UNSUPPORTED, so a Remote from this connector can
        // also list, write and import tags.
        return (context, target) -> {
            ProjectPublisher.Session session = publisher.open(context, target);
            return new Remote() {
                @Override
                public String environment() {
                    return session.environment();
                }

                @Override
                public JsonNode modules() {
                    return session.modules();
                }

                @Override
                public JsonNode secrets(Collection<UUID> ids) {
                    return session.secrets(ids);
                }

                @Override
                public JsonNode plan(ObjectNode bundle) {
                    return session.plan(bundle);
                }

                @Override
                public JsonNode resources(String typeId) {
                    return session.resources(typeId);
                }

                @Override
                public JsonNode write(ObjectNode write) {
                    return session.write(write);
                }

                @Override
                public JsonNode importTags(ObjectNode request) {
                    return session.importTags(request);
                }

                @Override
                public void close() {
                    session.close();
                }
            };
        };
    }

    /** Previews the project's current release promoted to the target. */
    public Plan plan(Invocation context, UUID projectId, UUID targetId) {
        // A null version selects the project's current release.
        return plan(context, projectId, targetId, null);
    }

    /**
     * Previews the promotion of the given release, or of the current one when {@code version} is {@code null}.
     * Refusals name each blocker; the rest of the plan is still filled in.
     */
    public Plan plan(Invocation context, UUID projectId, UUID targetId, Integer version) {
        // Unlike the target checks later on, whatever publisher.target throws for this id is not
        // caught here and ends the call.
        ProjectPublisher.Target target = publisher.target(context, targetId);
        Builder plan = new Builder(projectId, target);

        // With no matching release the plan holds one NO_RELEASE refusal and a null bundle, so
        // finish() marks it not allowed.
        ProjectReleases.Release release = release(context, projectId, version);
        if (release == null) {
            String reason = version == null ? "The project has no release; release it before promoting"
                    : "The project has no release " + version;
            plan.refuse("NO_RELEASE", reason, null);
            return plan.finish(null, null);
        }
        plan.release(release);

        String source = environments.current().name();
        String destination = target.environment();
        plan.environments(source, destination);
        // Builder.environments has already refused each of these cases, so the plan stops before
        // bindings and target checks. It keeps the release version so recorded reasons can still
        // name it, and passes a null bundle so the plan is never allowed.
        if (source == null || destination == null || source.equals(destination)) {
            return plan.finish(null, release.version());
        }

        // Bindings are loaded again on every plan, so a changed binding changes the digest and
        // makes an earlier preview stale.
        List<EnvironmentBindings.Binding> bindings = EnvironmentBindings.load(administration, context);
        EnvironmentBindings.Resolution resolution =
                EnvironmentBindings.resolve(release.bundle(), bindings, source, destination);
        plan.bindings(bindings, resolution, source, destination);
        // Module owners are taken from the translated bundle and paired with the versions
        // installed here; the rows are written later, once the target's modules are known.
        plan.modules(required(context, resolution.bundle()), modules.versions(context));
        // Any Failure from the target becomes a refusal inside this call, so plan() still returns
        // a complete Plan.
        remoteChecks(context, plan, target, resolution);
        // The translated bundle is kept even when the plan is refused; finish() decides whether it
        // may be published.
        return plan.finish(resolution.bundle(), release.version());
    }

    /**
     * A null version means the current release. Otherwise every release is scanned for an equal
     * version, and null is returned when none matches.
     */
    private ProjectReleases.Release release(Invocation context, UUID projectId, Integer version) {
        if (version == null) {
            return releases.current(context, projectId).orElse(null);
        }
        for (ProjectReleases.Release release : releases.releases(context, projectId)) {
            if (release.version() == version) {
                return release;
            }
        }
        return null;
    }

    /**
     * The part of a plan that needs the target. Any target failure becomes a plan refusal rather than an
     * exception.
     */
    private void remoteChecks(
            Invocation context,
            Builder plan,
            ProjectPublisher.Target target,
            EnvironmentBindings.Resolution resolution) {
        // One session serves all four checks and is closed even when one of them throws. The
        // reported environment is checked first, so a failure there leaves the later sections for
        // finish() to fill with defaults.
        try (Remote remote = connector.open(context, target)) {
            plan.reported(remote.environment());
            // Secret presence is asked only when the translated bundle names target secrets, so
            // without them the rows get no targetHeld field.
            if (!resolution.targetSecrets().isEmpty()) {
                plan.secrets(remote.secrets(resolution.targetSecrets()));
            }
            plan.targetModules(remote.modules());
            // dryRun() turns the target's refusal into an error object, so a rejected bundle
            // becomes a TARGET_VALIDATION refusal rather than TARGET_UNREACHABLE.
            plan.dryRun(dryRun(remote, resolution.bundle()));
        } catch (Failure failure) {
            LOG.log(
                    System.Logger.Level.INFO,
                    "Promotion target " + target.name() + " not checked",
                    failure);
            plan.refuse("TARGET_UNREACHABLE", "The target could not be checked: " + failure.getMessage(), null);
        }
    }

    /** The target's own dry run of the translated bundle; a refusal comes back as {@code {"error": message}}. */
    private static JsonNode dryRun(Remote target, ProjectBundles.Bundle translated) {
        try {
            return target.plan(ProjectBundles.encode(translated));
        } catch (Failure refusal) {
            // The error object stands in for the target's answer; Builder.dryRun recognises it by
            // its non-null "error" field.
            ObjectNode error = WireJson.object();
            error.put("error", refusal.getMessage());
            return error;
        }
    }

    /** The owners of the bundle's types, other than the gateway itself. */
    private Set<String> required(Invocation context, ProjectBundles.Bundle bundle) {
        // The project's own type counts alongside each resource type; a set keeps each type once.
        Set<String> typeIds = new HashSet<>();
        typeIds.add(bundle.project().typeId().value());
        for (ProjectBundles.Item item : bundle.resources()) {
            typeIds.add(item.typeId().value());
        }
        Set<String> required = new LinkedHashSet<>();
        // Only types the administration publishes are matched, so a type with no published entry
        // adds no module. Owners equal to the gateway id are left out, and the LinkedHashSet keeps
        // the first order an owner appears in, once.
        for (ExtensionRegistry.PublishedType type : administration.types(context)) {
            if (typeIds.contains(type.type().typeId().value())
                    && !"com.rennerio.scadaops.gateway".equals(type.owner())) {
                required.add(type.owner());
            }
        }
        return required;
    }

    /**
     * Re-builds the plan and publishes it only while it is allowed and its digest still matches what the
     * operator previewed. Denials, failures and results are all recorded.
     *
     * @param expectedDigest the digest the operator previewed
     * @param comment        the comment passed on to the publish
     */
    public ObjectNode promote(
            Invocation context, UUID projectId, UUID targetId, String expectedDigest, String comment, String actor) {
        // The current release is always planned again here, with fresh bindings and fresh target
        // answers, so the comparison below sees any change since the preview.
        Plan plan = plan(context, projectId, targetId);
        // The reason starts as the plain context; each outcome below overwrites it with a message.
        Map<String, String> details = details(projectId, plan);
        // A refused plan is denied before its digest is compared, so the record carries the
        // refusal text even when the digest differs too.
        if (!plan.allowed()) {
            reason(details, plan, reasons(plan.json()));
            recorder.record(context, "denied", details);
            throw new Failure(
                    Failure.Code.INVALID_CONFIGURATION, "Promotion refused: " + reasons(plan.json()));
        }
        // A null expected digest is always denied. Equal state gives an equal digest because
        // digest() ignores checkedAt and planDigest.
        if (expectedDigest == null || !expectedDigest.equals(plan.digest())) {
            reason(details, plan, "the plan changed since it was previewed");
            recorder.record(context, "denied", details);
            throw new Failure(
                    Failure.Code.CONFLICT, "The plan changed since it was previewed; preview it again");
        }
        ProjectPublisher.Result result;
        // publish() checks allowed and the bundle again before publishing, which guards direct
        // callers of publish().
        try {
            result = publish(context, plan, comment, actor);
        } catch (Failure failure) {
            // Record the failure; the exception still propagates.
            reason(details, plan, String.valueOf(failure.getMessage()));
            recorder.record(context, "failed", details);
            throw failure;
        }
        // A publish that returns without applying is recorded as failed, but it is not an
        // exception: the caller still gets the plan and the encoded result.
        reason(details, plan, result.applied() ? "promoted" : "not committed on the target");
        recorder.record(context, result.applied() ? "succeeded" : "failed", details);

        ObjectNode response = WireJson.object();
        response.set("plan", plan.json());
        response.set("result", ProjectPublisher.encode(result));
        return response;
    }

    /** Publishes an allowed plan's bundle to its target; a refused plan throws. */
    public ProjectPublisher.Result publish(
            Invocation context, Plan plan, String comment, String actor) {
        // This check holds for any Plan handed in, including one built elsewhere; a null bundle
        // comes only from plans that stopped early.
        if (!plan.allowed() || plan.bundle() == null) {
            throw new Failure(
                    Failure.Code.INVALID_CONFIGURATION,
                    "Promotion refused: " + reasons(plan.json()));
        }
        // Seven positional options; the fourth carries the operator's comment through to the
        // publish.
        ProjectPublisher.Options options = new ProjectPublisher.Options(
                false,
                false,
                true,
                comment,
                true,
                false,
                true);
        // The bundle published is the translated one held in the plan, not the release as stored
        // here.
        return publisher.publishBundle(
                context, plan.target(), plan.bundle(), options, actor, ProjectPublisher.Trigger.PROMOTION);
    }

    /** The refusal messages of a plan, joined. */
    public static String refusalText(ObjectNode plan) {
        // Public access to the same joined, 1000-character-capped refusal text used in denial
        // messages.
        return reasons(plan);
    }

    /**
     * Keys are kept in insertion order: resourceId, planDigest and reason.
     */
    private static Map<String, String> details(UUID projectId, Plan plan) {
        Map<String, String> details = new LinkedHashMap<>();
        details.put("resourceId", projectId.toString());
        details.put("planDigest", plan.digest());
        details.put("reason", context(plan));
        return details;
    }

    /**
     * A plan for release 7 of a target declared as "production" gives "target <id> (production),
     * release 7"; without a release the suffix is empty.
     */
    private static String context(Plan plan) {
        String release = plan.releaseVersion() == null ? "" : ", release " + plan.releaseVersion();
        return "target " + plan.target().id() + " (" + plan.target().environment() + ")" + release;
    }

    /**
     * The context prefix counts towards the 1024-character cap, so a long message loses its tail
     * rather than its context.
     */
    private static void reason(Map<String, String> details, Plan plan, String message) {
        String reason = context(plan) + ": " + message;
        details.put("reason", reason.length() > 1024 ? reason.substring(0, 1024) : reason);
    }

    /**
     * A plan with no refusals iterates nothing and yields "". With the messages "A" and "B" the
     * result is "A; B", cut to 1000 characters.
     */
    private static String reasons(ObjectNode plan) {
        List<String> messages = new ArrayList<>();
        for (JsonNode refusal : plan.path("refusals")) {
            messages.add(refusal.path("message").asText());
        }
        String joined = String.join("; ", messages);
        return joined.length() > 1000 ? joined.substring(0, 1000) : joined;
    }

    /** Builds the preview JSON section by section, collecting refusals and warnings along the way. */
    private final class Builder {

        private final ObjectNode json = WireJson.object();
        /**
         * Both arrays are attached to json only in finish(), so they appear after every section
         * and hold everything added by then.
         */
        private final ArrayNode refusals = WireJson.array();
        private final ArrayNode warnings = WireJson.array();
        private final ProjectPublisher.Target target;

        /** Rows of used SECRET bindings with a target value, by binding name. */
        private final Map<String, ObjectNode> secretBindings = new LinkedHashMap<>();

        /**
         * Maps each target secret id to the binding that names it; an id named by two bindings
         * keeps the later binding's name.
         */
        private final Map<UUID, String> secretOwners = new LinkedHashMap<>();

        /** Module id to the version installed here. */
        private final Map<String, String> required = new LinkedHashMap<>();

        /**
         * The target's declared environment, set by environments(); status, reported and secrets
         * compare against it or quote it.
         */
        private String declared;

        /**
         * checkedAt comes from the injected clock and is left out of the digest.
         * reportedEnvironment starts as null so an unchecked target still has the field.
         */
        Builder(UUID projectId, ProjectPublisher.Target target) {
            this.target = target;
            json.put("projectId", projectId.toString());
            json.put("checkedAt", clock.instant().toString());
            ObjectNode targetNode = json.putObject("target");
            targetNode.put("id", target.id().toString());
            targetNode.put("name", target.name());
            targetNode.put("baseUrl", target.baseUrl());
            putText(targetNode, "environment", target.environment());
            targetNode.putNull("reportedEnvironment");
        }

        /**
         * items is always an array, empty when none is given, so every refusal has the same shape.
         */
        void refuse(String code, String message, Collection<String> items) {
            ObjectNode refusal = refusals.addObject();
            refusal.put("code", code);
            refusal.put("message", message);
            ArrayNode listed = refusal.putArray("items");
            if (items != null) {
                items.forEach(listed::add);
            }
        }

        /**
         * The project name and release section come only from a found release; a NO_RELEASE plan
         * has neither.
         */
        void release(ProjectReleases.Release release) {
            json.put("projectName", release.projectName());
            ObjectNode section = json.putObject("release");
            section.put("resourceId", release.resourceId().toString());
            section.put("version", release.version());
            section.put("bundleDigest", release.bundleDigest());
            section.put("resources", release.resources());
        }

        /**
         * The checks are independent: a null source and a null destination give two refusals, and
         * equal names give SAME_ENVIRONMENT.
         */
        void environments(String source, String destination) {
            declared = destination;
            putText(json.putObject("source"), "environment", source);
            if (source == null) {
                refuse(
                        "SOURCE_ENVIRONMENT_UNSET",
                        "This gateway's environment is not set; set it under Promotion before promoting",
                        null);
            }
            if (destination == null) {
                refuse(
                        "TARGET_ENVIRONMENT_UNDECLARED",
                        "The publish target " + target.name() + " declares no environment",
                        null);
            }
            if (source != null && source.equals(destination)) {
                refuse(
                        "SAME_ENVIRONMENT",
                        "The target is in " + source + ", the same environment as this gateway",
                        null);
            }
            // Names whose rank is negative never warn. With ranks 0 and 2, to - from is 2, so the
            // warning names the environment ranked 1; ranks 2 and 0 warn of promoting back.
            if (source != null && destination != null) {
                int from = Environments.rank(source);
                int to = Environments.rank(destination);
                if (from >= 0 && to >= 0 && to < from) {
                    warnings.add("Promotes back from " + source + " to " + destination);
                }
                if (from >= 0 && to >= 0 && to - from > 1) {
                    warnings.add("Skips " + Environments.KNOWN.get(from + 1) + " on the way to " + destination);
                }
            }
        }

        /**
         * The parameter declared shadows the environment field in this method only; status() reads
         * the field.
         */
        void bindings(
                List<EnvironmentBindings.Binding> declared,
                EnvironmentBindings.Resolution resolution,
                String source,
                String destination) {
            ArrayNode rows = json.putArray("bindings");
            for (EnvironmentBindings.Binding binding : declared) {
                // Sites are where the binding occurs in the translated bundle; none gives the
                // status UNUSED and no occurrences.
                List<EnvironmentBindings.Occurrence> sites = resolution.of(binding.name());
                ObjectNode row = rows.addObject();
                row.put("name", binding.name());
                row.put("kind", binding.kind().name());
                putText(row, "sourceValue", binding.value(source));
                putText(row, "targetValue", binding.value(destination));
                row.put("status", status(binding, sites));
                ArrayNode occurrences = row.putArray("occurrences");
                for (EnvironmentBindings.Occurrence occurrence : sites) {
                    occurrences.add(place(occurrence.resourceName(), occurrence.field()));
                }
                // Only used SECRET bindings with a target value are tracked for the presence
                // check. The value is parsed as a UUID, so a value that is not one throws
                // IllegalArgumentException out of plan().
                if (binding.kind() == EnvironmentBindings.Kind.SECRET
                        && !sites.isEmpty()
                        && binding.value(destination) != null) {
                    secretBindings.put(binding.name(), row);
                    secretOwners.put(UUID.fromString(binding.value(destination)), binding.name());
                }
            }

            // The missing names go into both the message and items, so a client can list them
            // without parsing text.
            if (!resolution.missingValues().isEmpty()) {
                refuse(
                        "BINDING_NO_VALUE",
                        "These bindings have no value for " + destination + ": "
                                + String.join(", ", resolution.missingValues()),
                        resolution.missingValues());
            }
            unbound(resolution.unbound());
            foreign(resolution.foreign());
        }

        /**
         * Order matters: an unused binding stays UNUSED even without a target value, and NO_VALUE
         * is tested against the declared destination.
         */
        private String status(EnvironmentBindings.Binding binding, List<EnvironmentBindings.Occurrence> sites) {
            if (sites.isEmpty()) {
                return "UNUSED";
            }
            if (binding.value(declared) == null) {
                return "NO_VALUE";
            }
            return "RESOLVED";
        }

        /**
         * Each finding is shown as "resource: field"; one refusal lists them all.
         */
        private void unbound(List<EnvironmentBindings.Unbound> unbound) {
            if (unbound.isEmpty()) {
                return;
            }
            List<String> places = new ArrayList<>();
            for (EnvironmentBindings.Unbound finding : unbound) {
                places.add(place(finding.resourceName(), finding.field()));
            }
            refuse(
                    "UNBOUND_SECRET",
                    "These secret references are not covered by a SECRET binding and would carry this gateway's"
                            + " credentials: " + String.join(", ", places),
                    places);
        }

        /**
         * A finding is shown as "binding (environment) at resource: field", for example "DB_URL
         * (production) at Pump view: url".
         */
        private void foreign(List<EnvironmentBindings.Foreign> foreign) {
            if (foreign.isEmpty()) {
                return;
            }
            List<String> places = new ArrayList<>();
            for (EnvironmentBindings.Foreign finding : foreign) {
                places.add(finding.binding() + " (" + finding.environment() + ") at "
                        + place(finding.resourceName(), finding.field()));
            }
            refuse(
                    "FOREIGN_VALUE",
                    "These values belong to another environment: " + String.join(", ", places),
                    places);
        }

        /**
         * A module missing here maps to null; moduleStatus then checks only that it exists and is
         * running on the target.
         */
        void modules(Set<String> required, Map<String, String> local) {
            for (String id : required) {
                this.required.put(id, local.get(id));
            }
        }

        /**
         * The cast relies on the constructor having put an object under "target".
         */
        void reported(String reportedEnvironment) {
            putText((ObjectNode) json.get("target"), "reportedEnvironment", reportedEnvironment);
            if (reportedEnvironment == null) {
                refuse(
                        "TARGET_ENVIRONMENT_UNSET",
                        "The target " + target.name() + " reports no environment of its own",
                        null);
            } else if (!reportedEnvironment.equals(declared)) {
                // A target declared as "production" that reports "test" is refused, and the
                // reported name is listed.
                refuse(
                        "TARGET_ENVIRONMENT_MISMATCH",
                        "The target " + target.name() + " reports " + reportedEnvironment + ", not " + declared,
                        List.of(reportedEnvironment));
            }
        }

        /**
         * Ids are compared as text with the UUID's string form; an answer without "present" marks
         * every tracked secret as not held.
         */
        void secrets(JsonNode answer) {
            Set<String> present = new HashSet<>();
            for (JsonNode id : answer.path("present")) {
                present.add(id.asText());
            }
            List<String> missing = new ArrayList<>();
            for (Map.Entry<UUID, String> entry : secretOwners.entrySet()) {
                boolean held = present.contains(entry.getKey().toString());
                ObjectNode row = secretBindings.get(entry.getValue());
                row.put("targetHeld", held);
                if (!held) {
                    row.put("status", "SECRET_MISSING");
                    missing.add(entry.getValue());
                }
            }
            if (!missing.isEmpty()) {
                refuse(
                        "SECRET_MISSING_ON_TARGET",
                        "The target does not hold the secrets these bindings name for " + declared + ": "
                                + String.join(", ", missing),
                        missing);
            }
        }

        /**
         * An entry without "active" counts as active; inactive ones are left out and so count as
         * MISSING. For a repeated moduleId the later entry wins.
         */
        void targetModules(JsonNode answer) {
            Map<String, JsonNode> installed = new LinkedHashMap<>();
            for (JsonNode module : answer.path("items")) {
                if (module.path("active").asBoolean(true)) {
                    installed.put(module.path("moduleId").asText(), module);
                }
            }
            ArrayNode rows = json.putArray("modules");
            List<String> refused = new ArrayList<>();
            // One row per required module in required order; VERSION_DIFFERS only warns, while
            // MISSING, NOT_RUNNING and MAJOR_VERSION are gathered into one refusal.
            for (Map.Entry<String, String> entry : required.entrySet()) {
                ObjectNode row = rows.addObject();
                row.put("moduleId", entry.getKey());
                putText(row, "required", entry.getValue());
                JsonNode there = installed.get(entry.getKey());
                String status = moduleStatus(entry.getValue(), there);
                putText(row, "installed", there == null ? null : there.path("version").asText(null));
                putText(row, "state", there == null ? null : there.path("state").asText(null));
                row.put("status", status);
                if (status.equals("VERSION_DIFFERS")) {
                    warnings.add(
                            entry.getKey() + " is " + row.path("installed").asText() + " on the target");
                } else if (!status.equals("OK")) {
                    refused.add(entry.getKey() + " " + status);
                }
            }
            if (!refused.isEmpty()) {
                refuse("MODULES", "The target cannot run this release: " + String.join(", ", refused), refused);
            }
        }

        /**
         * Required "2.3.1" against installed "2.4.0" gives VERSION_DIFFERS, against "3.0.0" gives
         * MAJOR_VERSION; a null required version is OK whenever the module is running.
         */
        private static String moduleStatus(String required, JsonNode there) {
            if (there == null) {
                return "MISSING";
            }
            if (!"RUNNING".equals(there.path("state").asText())) {
                return "NOT_RUNNING";
            }
            String installed = there.path("version").asText("");
            if (required != null && !required.equals(installed)) {
                /*
                 * Same major version only warns; a different major version refuses.
                 */
                return major(required).equals(major(installed)) ? "VERSION_DIFFERS" : "MAJOR_VERSION";
            }
            return "OK";
        }

        /**
         * The text before the first dot: "2.3.1" gives "2", and a version without a dot, or "", is
         * returned whole.
         */
        private static String major(String version) {
            int dot = version.indexOf('.');
            return dot < 0 ? version : version.substring(0, dot);
        }

        /**
         * An error answer sets only the error field and returns, so such a plan has no changes or
         * missing lists.
         */
        void dryRun(JsonNode plan) {
            ObjectNode section = json.putObject("dryRun");
            if (plan.hasNonNull("error")) {
                section.put("error", plan.path("error").asText());
                refuse(
                        "TARGET_VALIDATION",
                        "The target's dry run failed: " + plan.path("error").asText(),
                        null);
                return;
            }
            section.set("summary", plan.path("summary"));
            ArrayNode changes = section.putArray("changes");
            for (JsonNode item : plan.path("items")) {
                String action = item.path("action").asText();
                // Items that would not change are left out; the name falls back to the resource id
                // when the target gives none.
                if (action.equals("UNCHANGED") || action.equals("SKIP")) {
                    continue;
                }
                ObjectNode change = changes.addObject();
                change.put("action", action);
                change.put("kind", kind(item.path("typeId").asText("")));
                change.put("name", item.path("name").asText(item.path("resourceId").asText()));
            }
            /*
             * Dependencies the target reports missing; tag-like ones are counted, since they can be sent
             * from here.
             */
            List<String> missing = new ArrayList<>();
            ArrayNode items = section.putArray("missingItems");
            int tags = 0;
            // Only dependencies with status MISSING count; the key falls back to the id.
            for (JsonNode dependency : plan.path("dependencies")) {
                if (!"MISSING".equals(dependency.path("status").asText())) {
                    continue;
                }
                String key = dependency.path("key").asText(dependency.path("id").asText());
                missing.add(key);
                String type = dependency.path("typeId").asText("");
                ObjectNode item = items.addObject();
                item.put("id", dependency.path("id").asText());
                item.put("typeId", type);
                item.put("kind", kind(type));
                item.put("name", key);
                if (tagLike(type)) {
                    tags++;
                }
            }
            ArrayNode names = section.putArray("missing");
            missing.forEach(names::add);
            section.put("missingTags", tags);
            // Eleven missing items, three of them tag-like, list the first eight with "and 3
            // more", then both hints. Tags alone get only the first hint, and no tags only the
            // second.
            if (!missing.isEmpty()) {
                refuse(
                        "TARGET_VALIDATION",
                        "The target lacks " + missing.size() + (missing.size() == 1 ? " thing" : " things")
                                + " the release names: "
                                + String.join(", ", missing.size() > 8 ? missing.subList(0, 8) : missing)
                                + (missing.size() > 8 ? " and " + (missing.size() - 8) + " more" : "")
                                + ". "
                                + (tags > 0
                                        ? "Tags can be sent from here (Send the tags), or "
                                                + "with Tags > Export here and Import there. "
                                        : "")
                                + (tags < missing.size()
                                        ? "Anything else (a connection, a history store, a named query)"
                                                + " is created on the target under the same name."
                                        : ""),
                        missing);
            }
        }

        /** Fills the sections the plan never reached and seals it with its digest. */
        Plan finish(ProjectBundles.Bundle bundle, Integer releaseVersion) {
            if (!json.has("bindings")) {
                json.putArray("bindings");
            }
            if (!json.has("modules")) {
                json.putArray("modules");
            }
            if (!json.has("dryRun")) {
                json.putNull("dryRun");
            }
            if (!json.has("source")) {
                json.putObject("source").putNull("environment");
            }
            json.set("refusals", refusals);
            json.set("warnings", warnings);
            boolean allowed = refusals.isEmpty() && bundle != null;
            json.put("allowed", allowed);
            /* Computed last, so it covers everything the operator is shown. */
            String digest = digest(json);
            // planDigest is added after hashing and removed again in digest(), so recomputing over
            // the finished json gives the same value.
            json.put("planDigest", digest);
            return new Plan(json, allowed, digest, target, bundle, releaseVersion);
        }
    }

    /** The environment the target reports; a target failure propagates. */
    public String reach(Invocation context, UUID targetId) {
        // Unlike plan(), a failure from the target or the lookup reaches the caller; the session
        // is closed either way.
        try (Remote remote = connector.open(context, publisher.target(context, targetId))) {
            return remote.environment();
        }
    }

    /**
     * Sends the tag providers behind the tags the target lacks, creating a provider there when none matches by
     * id or name. A dry run reports and changes nothing; a commit imports with conflicts skipped and is recorded.
     */
    public ObjectNode sendTags(
            Invocation context, UUID projectId, UUID targetId, boolean dryRun, Map<UUID, UUID> mappings) {
        // The plan is built again for the current release. Its missingItems exist only when the
        // target's dry run succeeded, so a failed dry run leaves nothing to send and throws below.
        Plan plan = plan(context, projectId, targetId);
        Set<UUID> providers = providersOf(context, plan.json().path("dryRun").path("missingItems"));
        if (providers.isEmpty()) {
            throw new Failure(
                    Failure.Code.INVALID_CONFIGURATION,
                    "Nothing the target lacks is a tag of this gateway; there is nothing to send");
        }
        ObjectNode answer = WireJson.object();
        answer.put("dryRun", dryRun);
        ArrayNode sent = answer.putArray("providers");
        // &= evaluates the right side on every pass, so each provider is sent even after an
        // earlier one fails, and one failure makes the whole send not applied.
        boolean applied = true;
        try (Remote remote = connector.open(context, plan.target())) {
            JsonNode there = remote.resources(PROVIDER_TYPE).path("items");
            for (UUID provider : providers) {
                applied &= sendProvider(context, remote, there, provider, dryRun, mappings, sent);
            }
        } catch (Failure failure) {
            // A commit that stops partway is recorded as failed; the exception still propagates.
            if (!dryRun) {
                Map<String, String> details = details(projectId, plan);
                reason(details, plan, String.valueOf(failure.getMessage()));
                recorder.record(context, "failed", details);
            }
            throw failure;
        }
        // A dry run always reports applied as false and records nothing; only a commit is
        // recorded.
        answer.put("applied", !dryRun && applied);
        if (!dryRun) {
            Map<String, String> details = details(projectId, plan);
            reason(details, plan, applied ? "tags sent" : "tags not sent: the target lacks what they need");
            recorder.record(context, applied ? "succeeded" : "failed", details);
        }
        return answer;
    }

    /** Which providers the missing items involve — a tag's provider, a missing provider itself. */
    private Set<UUID> providersOf(Invocation context, JsonNode missing) {
        // Each tag-like item is read here: a provider adds its own id, any other adds its body's
        // providerId. The LinkedHashSet sends a provider once however many of its tags are
        // missing.
        Set<UUID> out = new LinkedHashSet<>();
        for (JsonNode item : missing) {
            if (!tagLike(item.path("typeId").asText(""))) {
                continue;
            }
            try {
                ResourceRevision head = administration.read(context, UUID.fromString(item.path("id").asText()));
                JsonNode body = WireJson.MAPPER.readTree(head.content().bodyJson());
                if (head.content().typeId().value().equals(PROVIDER_TYPE)) {
                    out.add(head.content().resourceId());
                } else if (body.path("providerId").isTextual()) {
                    out.add(UUID.fromString(body.path("providerId").asText()));
                }
            } catch (Failure | IOException | IllegalArgumentException unreadable) {
                // Items that cannot be read here are skipped.
            }
        }
        return out;
    }

    private boolean sendProvider(
            Invocation context,
            Remote remote,
            JsonNode there,
            UUID provider,
            boolean dryRun,
            Map<UUID, UUID> mappings,
            ArrayNode out) {
        // A fresh TagBundles is built for each provider over the same administration and clock.
        TagBundles.Bundle bundle =
                new TagBundles(administration, clock).export(context, new TagBundles.ExportRequest(provider, null, true, true));
        ObjectNode entry = out.addObject();
        entry.put("providerId", provider.toString());
        entry.put("name", bundle.providerName());
        entry.put("resources", bundle.size());
        UUID target = null;
        // An id match on the target takes precedence; the name search below runs only without one.
        for (JsonNode item : there) {
            if (provider.toString().equals(item.path("resourceId").asText())) {
                target = provider;
            }
        }
        if (target == null) {
            /* The target may hold a provider of the same name under another id. */
            for (JsonNode item : there) {
                if (bundle.providerName().equalsIgnoreCase(item.path("body").path("name").asText())) {
                    target = UUID.fromString(item.path("resourceId").asText());
                }
            }
        }
        entry.put("createsProvider", target == null);
        // Without a provider on the target only the bundle's requirements are checked. The send
        // counts as possible when none stays missing.
        if (target == null && dryRun) {
            /*
             * The provider does not exist on the target yet, so its import cannot be dry-run there;
             * report what the bundle requires instead.
             */
            ArrayNode needs = entry.putArray("requirements");
            boolean missing = false;
            for (TagBundles.Requirement requirement : bundle.requires()) {
                // |= evaluates every requirement, so each gets a row even after one is missing.
                missing |= need(remote, requirement, mappings, needs);
            }
            entry.put("blocked", missing);
            entry.putNull("report");
            return !missing;
        }
        // Only on a commit: the local provider body is written to the target under the same id, so
        // the import below refers to it.
        if (target == null) {
            /*
             * The provider is written first, under this gateway's id.
             */
            ResourceRevision head = administration.read(context, provider);
            ObjectNode write = WireJson.object();
            write.put("resourceId", provider.toString());
            write.put("typeId", PROVIDER_TYPE);
            try {
                write.set("body", WireJson.MAPPER.readTree(head.content().bodyJson()));
            } catch (IOException unreadable) {
                throw new Failure(Failure.Code.INDETERMINATE, "The tag provider could not be read");
            }
            remote.write(write);
            target = provider;
        }
        // Ids are kept, conflicting items are skipped, and the caller's mappings are passed as
        // string pairs.
        ObjectNode request = WireJson.object();
        request.set("bundle", TagBundles.encode(bundle));
        request.put("providerId", target.toString());
        request.put("ids", "KEEP");
        request.put("conflicts", "SKIP");
        request.put("dryRun", dryRun);
        ObjectNode chosen = request.putObject("mappings");
        mappings.forEach((from, to) -> chosen.put(from.toString(), to.toString()));
        JsonNode report = remote.importTags(request);
        entry.set("report", report);
        entry.set("requirements", report.path("requirements"));
        /*
         * Any import error blocks the send.
         */
        boolean blocked = !report.path("errors").isEmpty();
        entry.put("blocked", blocked);
        // A dry run succeeds when there are no import errors; a commit succeeds only when the
        // report says applied, which is false when the field is absent.
        return dryRun ? !blocked : report.path("applied").asBoolean(false);
    }

    /**
     * One requirement, matched against the target's items of its type by id, by the caller's mapping and then
     * by a unique name; returns whether it stays missing.
     */
    private static boolean need(Remote target, TagBundles.Requirement requirement, Map<UUID, UUID> mappings,
            ArrayNode out) {
        // A requirement without a type is not listed and never counts as missing.
        if (requirement.type() == null) {
            return false;
        }
        ObjectNode need = out.addObject();
        need.put("id", requirement.id().toString());
        need.put("type", requirement.type());
        need.put("kind", TagBundleImport.kind(requirement.type()));
        need.put("name", requirement.name());
        ArrayNode candidates = need.putArray("candidates");
        String status = "MISSING";
        String mappedTo = null;
        String mappedName = null;
        List<JsonNode> named = new ArrayList<>();
        JsonNode items;
        // A target that cannot list the type yields no candidates, so the requirement stays
        // MISSING unless nothing else is needed to match.
        try {
            items = target.resources(requirement.type()).path("items");
        } catch (Failure unknownType) {
            items = WireJson.array();
        }
        // Each item can set PRESENT by id or MAPPED by the caller's mapping; when both occur, the
        // item seen last decides the status.
        UUID asked = mappings.get(requirement.id());
        for (JsonNode item : items) {
            String id = item.path("resourceId").asText();
            String name = item.path("body").path("name").asText("");
            candidates.addObject().put("id", id).put("name", name);
            if (id.equals(requirement.id().toString())) {
                status = "PRESENT";
            }
            if (asked != null && id.equals(asked.toString())) {
                status = "MAPPED";
                mappedTo = id;
                mappedName = name;
            }
            if (requirement.name() != null && requirement.name().equalsIgnoreCase(name)) {
                named.add(item);
            }
        }
        // The name is used only when nothing matched by id or mapping and exactly one item shares
        // it ignoring case; two such items leave it MISSING.
        if (status.equals("MISSING") && named.size() == 1) {
            status = "MAPPED_BY_NAME";
            mappedTo = named.getFirst().path("resourceId").asText();
            mappedName = named.getFirst().path("body").path("name").asText("");
        }
        need.put("status", status);
        if (mappedTo != null) {
            need.put("mappedTo", mappedTo);
        }
        if (mappedName != null) {
            need.put("mappedName", mappedName);
        }
        return status.equals("MISSING");
    }

    /** Whether the type belongs to the tags family. */
    static boolean tagLike(String typeId) {
        // Prefix test on the type id; provider, folder, tag and instance types all match.
        return typeId.startsWith("com.rennerio.scadaops.tags/");
    }

    /**
     * Known ids map to fixed words, an empty id gives "resource", and any other id is named by
     * TagBundleImport.kind.
     */
    static String kind(String typeId) {
        return switch (typeId) {
            case "com.rennerio.scadaops.tags/tag" -> "tag";
            case "com.rennerio.scadaops.tags/folder" -> "folder";
            case "com.rennerio.scadaops.tags/instance" -> "instance";
            case "com.rennerio.scadaops.tags/provider" -> "tag provider";
            case "com.rennerio.scadaops.views/view" -> "view";
            case "com.rennerio.scadaops.views/project" -> "project";
            case "" -> "resource";
            default -> TagBundleImport.kind(typeId);
        };
    }

    /**
     * A digest over the canonical plan without {@code checkedAt} and {@code planDigest}, so previewing twice
     * yields the same digest. The target is pinned by the plan's own {@code target} section.
     */
    static String digest(ObjectNode plan) {
        // The deep copy leaves checkedAt and planDigest in the returned plan. The digest is the
        // hex SHA-256 of the canonical text's UTF-8 bytes.
        ObjectNode copy = plan.deepCopy();
        copy.remove("checkedAt");
        copy.remove("planDigest");
        String canonical = CanonicalJson.canonicalObject(copy.toString());
        return CanonicalJson.sha256(canonical.getBytes(StandardCharsets.UTF_8)).hex();
    }

    /**
     * For example "Pump view" and "url" give "Pump view: url".
     */
    private static String place(String resourceName, String field) {
        return resourceName + ": " + field;
    }

    /**
     * A null value becomes an explicit JSON null instead of a missing field, so rows keep fixed
     * keys and the digest sees the absence.
     */
    private static void putText(ObjectNode node, String field, String value) {
        if (value == null) {
            node.putNull(field);
        } else {
            node.put(field, value);
        }
    }
}
