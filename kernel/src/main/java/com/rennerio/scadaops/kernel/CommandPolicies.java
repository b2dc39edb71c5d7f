/*
 * Holds the ordered command rules read from the commands.policies setting and turns each command
 * request into a Decision. read or parse loads a stored document leniently, and of parses a
 * submitted one strictly, reporting each error with the position of the rule that caused it. The
 * Rule and Limits constructors check every rule whether it came from JSON or from code. decide
 * walks the rules in order and then adds the source-specific holds. toJson writes rules back using
 * the field names that of reads.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

// commands.policies: the ordered rules deciding whether a command is allowed,
// held for approval or denied, together with optional value limits, approver
// roles and notify plans. The values are pure data in this class.
public record CommandPolicies(List<Rule> rules) {

    /**
     * The settings key that read looks up.
     */
    public static final String NAME = "commands.policies";
    public static final int MAX_RULES = 500;

    /** Approval timeout used when no rule names one. */
    public static final long DEFAULT_TIMEOUT_MS = 15 * 60 * 1000L;

    /** Shortest approval timeout a rule may set. */
    public static final long MIN_TIMEOUT_MS = 10 * 1000L;

    /** Longest approval timeout a rule may set: a day. */
    public static final long MAX_TIMEOUT_MS = 24 * 60 * 60 * 1000L;

    static final int MAX_NAME = 256;

    /** The empty document: every command follows the source defaults. */
    public static final CommandPolicies NONE = new CommandPolicies(List.of());

    /**
     * One shared mapper, used both to parse stored text and to build the nodes that toJson
     * returns.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * List.copyOf makes the rule list immutable and rejects a null list or null elements. The size
     * and id checks run on every construction, so a parsed document and one built in code obey the
     * same limits. Two rules with the same id fail even when everything else about them differs.
     */
    public CommandPolicies {
        rules = List.copyOf(rules);
        if (rules.size() > MAX_RULES)
            throw invalid("At most " + MAX_RULES + " rules");
        var ids = new HashSet<UUID>();
        for (var rule : rules)
            if (!ids.add(rule.id()))
                throw invalid("Rule ids must be unique");
    }

    // --- Decisions ----------------------------------------------------------

    /** Most roles one rule may name as approvers. */
    public static final int MAX_APPROVER_ROLES = 32;

    /** The types a notify plan references: a notification profile and the
     *  rosters its stages and outcomes name. */
    public static final NamespacedId PROFILE_TYPE =
            new NamespacedId("com.rennerio.scadaops.alarms/notificationProfile");
    public static final NamespacedId ROSTER_TYPE =
            new NamespacedId("com.rennerio.scadaops.alarms/roster");

    public static final int MAX_NOTIFY_STAGES = 5;
    public static final long MAX_NOTIFY_DELAY_MS = 24 * 60 * 60 * 1000L;

    public static final String APPROVAL_REQUIRED = "APPROVAL_REQUIRED";

    /** Checks a rule's notify plan against its action and approval timeout:
     *  1 to MAX_NOTIFY_STAGES stages with strictly rising delays below the
     *  timeout. */
    private static void checkNotify(CommandStore.Notify plan, Action action,
            long timeoutMs) {
        // A plan only makes sense while a command waits for approval, so an ALLOW or DENY rule
        // cannot carry one.
        if (action != Action.REQUIRE_APPROVAL)
            throw invalid("notify is only allowed when the action is REQUIRE_APPROVAL");
        var stages = plan.stages();
        if (stages.size() < 1 || stages.size() > MAX_NOTIFY_STAGES)
            throw invalid("notify.stages must hold 1 to " + MAX_NOTIFY_STAGES + " stages");
        // Starting at -1 lets the first stage use delay 0. For example, with a 60000 ms timeout,
        // delays 0 and 30000 pass, delays 0 and 0 fail on the second stage, and a delay of 60000
        // fails because it is not below the timeout.
        var earlier = -1L;
        for (var index = 0; index < stages.size(); index++) {
            var delay = stages.get(index).delayMs();
            var field = "notify.stages[" + index + "].delayMs";
            if (delay < 0 || delay > MAX_NOTIFY_DELAY_MS)
                throw invalid(field + " must be 0 to " + MAX_NOTIFY_DELAY_MS);
            if (delay >= timeoutMs)
                throw invalid(field + " must be below approvalTimeoutMs");
            if (delay <= earlier)
                throw invalid(field + " must be greater than the stage before");
            earlier = delay;
        }
    }

    /** Fails when a rule names an approver role that does not exist. */
    public void requireApproverRoles(Predicate<UUID> exists) {
        // The caller supplies the existence test, so this class needs no role store. Checking
        // stops at the first unknown role, and the error names the rule's index.
        for (var index = 0; index < rules.size(); index++)
            for (var role : rules.get(index).approverRoles())
                if (!exists.test(role))
                    throw invalid("rules[" + index + "].approverRoles names a role "
                            + "this gateway does not have: " + role);
    }

    /** Fails when a rule's notify plan names a profile or roster that does
     *  not exist. */
    public void requireNotifyTargets(BiPredicate<UUID, NamespacedId> exists) {
        // Checks the profile first, then each stage's roster in order, then the outcomes roster if
        // one is set. The first target that does not exist ends the check.
        for (var index = 0; index < rules.size(); index++) {
            var plan = rules.get(index).notifyPlan();
            if (plan == null)
                continue;
            var at = "rules[" + index + "].notify.";
            if (!exists.test(plan.profileId(), PROFILE_TYPE))
                throw invalid(at + "profileId does not name a notification profile");
            for (var stage = 0; stage < plan.stages().size(); stage++)
                if (!exists.test(plan.stages().get(stage).rosterId(), ROSTER_TYPE))
                    throw invalid(at + "stages[" + stage + "].rosterId does not name a roster");
            if (plan.outcomes() != null
                    && !exists.test(plan.outcomes().rosterId(), ROSTER_TYPE))
                throw invalid(at + "outcomes.rosterId does not name a roster");
        }
    }

    /** The decision for one request: the first matching rule (ordered
     *  priority) wins; no match falls back to ALLOW. An AGENT source is never
     *  allowed without approval, and an MCP source only when the matched rule
     *  names MCP explicitly. */
    public Decision decide(UUID providerId, String path, CommandStore.Source source,
            CommandStore.Kind kind) {
        // Rule order is the priority. A later rule is never consulted once an earlier one matches,
        // even if it is stricter.
        Rule matched = null;
        for (var rule : rules)
            if (rule.matches(providerId, path, source, kind)) {
                matched = rule;
                break;
            }
        // The source checks below only raise ALLOW to REQUIRE_APPROVAL. A DENY or REQUIRE_APPROVAL
        // from a rule is never relaxed. For example, with no rules an AGENT request gets
        // REQUIRE_APPROVAL with the 15-minute default timeout, and an MCP request that matches a
        // rule with an empty source set is also held, because an empty set does not name MCP.
        var action = matched == null ? Action.ALLOW : matched.action();
        // AGENT commands are always held at least for approval.
        if (action == Action.ALLOW && source == CommandStore.Source.AGENT)
            action = Action.REQUIRE_APPROVAL;
        // MCP commands are held unless the matched rule names MCP.
        if (action == Action.ALLOW && source == CommandStore.Source.MCP
                && !namesMcp(matched))
            action = Action.REQUIRE_APPROVAL;
        // Without a matched rule there are no limits and the default timeout applies. Otherwise
        // the rule's own timeout and limits are carried, even when the action was raised to a
        // hold.
        return new Decision(matched, action,
                matched == null ? DEFAULT_TIMEOUT_MS : matched.approvalTimeoutMs(),
                matched == null ? null : matched.limits(), source);
    }

    /**
     * Only an explicit MCP entry counts. A rule whose empty source set matches every source does
     * not qualify.
     */
    private static boolean namesMcp(Rule rule) {
        return rule != null && rule.sources().contains(CommandStore.Source.MCP);
    }

    // --- Read / parse / of / json -------------------------------------------

    public static CommandPolicies read(SystemSettings settings) {
        // A missing setting yields NONE without any parsing.
        return settings.get(NAME)
                .map(CommandPolicies::parse)
                .orElse(NONE);
    }

    /** Lenient: a stored document that cannot be read is logged and treated
     *  as having no rules (⇒ source defaults). */
    static CommandPolicies parse(String json) {
        // The catch covers both JSON syntax errors and the Failure that of throws on a bad rule.
        // Either way the whole document is dropped, not just the bad rule.
        try {
            return of(JSON.readTree(json));
        } catch (Exception ex) {
            System.getLogger(CommandPolicies.class.getName())
                    .log(System.Logger.Level.WARNING,
                            "Stored command policies are not valid; no rules apply", ex);
            return NONE;
        }
    }

    /** Strict: unknown values and ill-typed fields are rejected. */
    public static CommandPolicies of(JsonNode body) {
        // body.path returns a missing node rather than null when rules is absent, so a missing
        // rules field fails here as "must be an array".
        if (body == null || !body.isObject())
            throw invalid("policies must be an object");
        var rules = body.path("rules");
        if (!rules.isArray())
            throw invalid("rules must be an array");
        var out = new ArrayList<Rule>();
        var index = 0;
        for (var node : rules)
            out.add(rule(node, index++));
        return new CommandPolicies(out);
    }

    /**
     * Errors are reported as rules[i] followed by a field name.
     */
    private static Rule rule(JsonNode node, int index) {
        var at = "rules[" + index + "].";
        if (!node.isObject())
            throw invalid("rules[" + index + "] must be an object");
        try {
            return new Rule(
                    id(node.get("id"), at),
                    text(node, "name", at),
                    optionalId(node.get("providerId"), at + "providerId"),
                    PathPattern.parse(required(node, "pathPattern", at)),
                    enums(node.get("sources"), CommandStore.Source.class, at + "sources"),
                    enums(node.get("kinds"), CommandStore.Kind.class, at + "kinds"),
                    action(node.get("action"), at),
                    timeout(node.get("approvalTimeoutMs"), at),
                    limits(node.get("limits"), at),
                    approverRoles(node.get("approverRoles"), at + "approverRoles"),
                    notifyPlan(node.get("notify"), at + "notify"));
        } catch (Failure failure) {
            // A Failure whose message already starts with a rule position came from one of this
            // class's field readers and is rethrown as is. Anything else, such as a range error
            // from the Rule constructor, is prefixed with the index so the caller can still find
            // the rule. Exceptions that are not Failure are not caught.
            if (failure.getMessage() != null && failure.getMessage().startsWith("rules["))
                throw failure;
            throw invalid("rules[" + index + "]: " + failure.getMessage());
        }
    }

    /** A missing or empty id mints a new one. */
    private static UUID id(JsonNode node, String at) {
        // && binds tighter than ||, so only an empty string mints an id, not any text. Because the
        // minted id is random, parsing the same id-less document twice gives different ids. toJson
        // writes the id back, so a saved document keeps it.
        if (node == null || node.isNull() || node.isTextual() && node.textValue().isEmpty())
            return UUID.randomUUID();
        return optionalId(node, at + "id");
    }

    /**
     * null, JSON null and an empty string all mean "not set". Any non-text node or malformed UUID
     * fails with the same message.
     */
    private static UUID optionalId(JsonNode node, String field) {
        if (node == null || node.isNull() || node.isTextual() && node.textValue().isEmpty())
            return null;
        if (!node.isTextual())
            throw invalid(field + " must be an id");
        try {
            return UUID.fromString(node.textValue());
        } catch (IllegalArgumentException ex) {
            throw invalid(field + " must be an id");
        }
    }

    private static String text(JsonNode node, String field, String at) {
        var value = node.get(field);
        if (value == null || value.isNull())
            return null;
        if (!value.isTextual())
            throw invalid(at + field + " must be a string");
        // Surrounding whitespace is removed, and a blank value counts as absent. For example, a
        // name of "  " becomes null.
        var trimmed = value.textValue().strip();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Because text maps blanks to null, a pathPattern of only spaces is reported as missing.
     */
    private static String required(JsonNode node, String field, String at) {
        var value = text(node, field, at);
        if (value == null)
            throw invalid(at + field + " is required");
        return value;
    }

    /** Absent or null means "every". Names are matched case-insensitively. */
    private static <E extends Enum<E>> Set<E> enums(JsonNode node, Class<E> type, String field) {
        // An explicit empty array also yields an empty set, which Rule treats as matching every
        // value, the same as absent. Repeated names collapse into one entry.
        var out = EnumSet.noneOf(type);
        if (node == null || node.isNull())
            return out;
        if (!node.isArray())
            throw invalid(field + " must be an array");
        for (var item : node)
            try {
                // Items that are not text go through asText with an empty default, so objects and
                // arrays become "" and then fail as unknown values.
                out.add(Enum.valueOf(type, item.asText("").toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                throw invalid(field + " holds an unknown value: " + item.asText(""));
            }
        return out;
    }

    /** The role ids whose members may approve a command held by the rule;
     *  absent means none are named. */
    private static Set<UUID> approverRoles(JsonNode node, String field) {
        // A LinkedHashSet keeps the given order and merges duplicates before the size check, so
        // repeating one id 40 times still counts as one role.
        var out = new LinkedHashSet<UUID>();
        if (node == null || node.isNull() || node.isMissingNode())
            return out;
        if (!node.isArray())
            throw invalid(field + " must be a list of role ids");
        for (var item : node)
            try {
                out.add(UUID.fromString(item.asText("")));
            } catch (IllegalArgumentException bad) {
                throw invalid(field + " holds something that is not a role id: "
                        + item.asText(""));
            }
        if (out.size() > MAX_APPROVER_ROLES)
            throw invalid(field + " names more than " + MAX_APPROVER_ROLES + " roles");
        return out;
    }

    /** The notify plan: a profile, ordered stages each naming a roster, and
     *  optional outcomes. */
    private static CommandStore.Notify notifyPlan(JsonNode node, String field) {
        if (node == null || node.isNull())
            return null;
        if (!node.isObject())
            throw invalid(field + " must be an object");
        var profile = optionalId(node.get("profileId"), field + ".profileId");
        if (profile == null)
            throw invalid(field + ".profileId is required");
        // An empty stages array passes here but is rejected later by checkNotify, which needs at
        // least one stage.
        var list = node.get("stages");
        if (list == null || !list.isArray())
            throw invalid(field + ".stages must be an array");
        var out = new ArrayList<CommandStore.NotifyStage>();
        var index = 0;
        for (var item : list)
            out.add(stage(item, field + ".stages[" + index++ + "]"));
        return new CommandStore.Notify(profile, out,
                outcomes(node.get("outcomes"), field + ".outcomes"));
    }

    /** The optional roster notified when a command enters one of the named
     *  states. */
    private static CommandStore.NotifyOutcomes outcomes(JsonNode node, String field) {
        if (node == null || node.isNull())
            return null;
        if (!node.isObject())
            throw invalid(field + " must be an object");
        var roster = optionalId(node.get("rosterId"), field + ".rosterId");
        if (roster == null)
            throw invalid(field + ".rosterId is required");
        // enums returns an empty set when states is absent, so the emptiness check below also
        // makes states required.
        var states = enums(node.get("states"), CommandStore.State.class, field + ".states");
        if (states.isEmpty())
            throw invalid(field + ".states must name at least one state");
        // Only states in CommandStore.NOTICE_STATES are accepted. One name outside that set
        // rejects the whole outcomes object.
        if (!CommandStore.NOTICE_STATES.containsAll(states))
            throw invalid(field + ".states may name INDETERMINATE, EXPIRED, "
                    + "FAILED and REJECTED");
        return new CommandStore.NotifyOutcomes(roster, states);
    }

    private static CommandStore.NotifyStage stage(JsonNode node, String at) {
        if (!node.isObject())
            throw invalid(at + " must be an object");
        var roster = optionalId(node.get("rosterId"), at + ".rosterId");
        if (roster == null)
            throw invalid(at + ".rosterId is required");
        var delay = node.get("delayMs");
        // A missing delay means the stage fires at once, with delay 0.
        if (delay == null || delay.isNull())
            return new CommandStore.NotifyStage(roster, 0L);
        // A float such as 1.5 fails isIntegralNumber. An integer too large for a long fails
        // canConvertToLong rather than being truncated.
        if (!delay.isIntegralNumber() || !delay.canConvertToLong())
            throw invalid(at + ".delayMs must be an integer");
        return new CommandStore.NotifyStage(roster, delay.longValue());
    }

    private static Action action(JsonNode node, String at) {
        // JSON null and non-text values are reported as a missing action. Case is ignored, so
        // "deny" is read as DENY.
        if (node == null || !node.isTextual())
            throw invalid(at + "action is required");
        try {
            return Action.valueOf(node.textValue().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw invalid(at + "action must be ALLOW, REQUIRE_APPROVAL or DENY");
        }
    }

    private static long timeout(JsonNode node, String at) {
        // Only the type is checked here. The range is checked in the Rule constructor, so a value
        // of 5000 fails there and gets the rules[i] prefix in rule.
        if (node == null || node.isNull())
            return DEFAULT_TIMEOUT_MS;
        if (!node.isIntegralNumber() || !node.canConvertToLong())
            throw invalid(at + "approvalTimeoutMs must be an integer");
        return node.longValue();
    }

    private static Limits limits(JsonNode node, String at) {
        if (node == null || node.isNull())
            return null;
        if (!node.isObject())
            throw invalid(at + "limits must be an object");
        var min = bound(node.get("min"), at + "limits.min");
        var max = bound(node.get("max"), at + "limits.max");
        // An object with neither bound, such as {}, collapses to null, so the rule has no limits
        // at all.
        return min == null && max == null ? null : new Limits(min, max);
    }

    private static Double bound(JsonNode node, String field) {
        if (node == null || node.isNull())
            return null;
        if (!node.isNumber())
            throw invalid(field + " must be a number");
        // Any JSON number is accepted, including integers, and converted to double. Range and
        // finiteness are left to the Limits constructor.
        return node.doubleValue();
    }

    public ObjectNode toJson() {
        var root = JSON.createObjectNode();
        // The output uses the same field names that of reads, so a saved document can be parsed
        // again.
        var list = root.putArray("rules");
        for (var rule : rules)
            list.add(json(rule));
        return root;
    }

    /** The JSON shape of one rule. */
    public static ObjectNode json(Rule rule) {
        var node = JSON.createObjectNode();
        node.put("id", rule.id().toString());
        node.put("name", rule.name());
        node.put("providerId",
                rule.providerId() == null ? null : rule.providerId().toString());
        node.put("pathPattern", rule.pathPattern().text());
        var sources = node.putArray("sources");
        // The stored sets have no fixed iteration order, so sorting here (by enum declaration
        // order) keeps the output stable between calls.
        rule.sources().stream().sorted().forEach(s -> sources.add(s.name()));
        var kinds = node.putArray("kinds");
        rule.kinds().stream().sorted().forEach(k -> kinds.add(k.name()));
        node.put("action", rule.action().name());
        node.put("approvalTimeoutMs", rule.approvalTimeoutMs());
        var roles = node.putArray("approverRoles");
        // Role ids are sorted as strings, which keeps the output stable, not in the order they
        // were configured.
        rule.approverRoles().stream().map(UUID::toString).sorted().forEach(roles::add);
        // Absent limits and bounds are written as explicit nulls, which the parsers read as "not
        // set".
        if (rule.limits() == null)
            node.putNull("limits");
        else {
            var limits = node.putObject("limits");
            if (rule.limits().min() == null)
                limits.putNull("min");
            else
                limits.put("min", rule.limits().min());
            if (rule.limits().max() == null)
                limits.putNull("max");
            else
                limits.put("max", rule.limits().max());
        }
        if (rule.notifyPlan() == null)
            node.putNull("notify");
        else
            node.set("notify", CommandNotices.node(rule.notifyPlan()));
        return node;
    }

    /**
     * Returns the Failure instead of throwing it, so callers write "throw invalid(...)" and the
     * compiler sees that the branch ends.
     */
    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }

    /** Allowed without a ceremony, held for approval, or never executed. */
    public enum Action {
        ALLOW,
        REQUIRE_APPROVAL,
        DENY
    }

    /** Optional inclusive bounds on a command's value; either side may be
     *  absent. */
    public record Limits(Double min, Double max) {
        public Limits {
            // With both bounds set, min may equal max. For example, Limits(5, 5) admits only 5.0.
            if (min != null && max != null && min > max)
                throw CommandPolicies.invalid("limits.min is above limits.max");
            if (min != null && !Double.isFinite(min)
                    || max != null && !Double.isFinite(max))
                throw CommandPolicies.invalid("limits must be finite numbers");
        }

        /** NaN fails any bound that is set (IEEE comparisons are false). */
        public boolean admits(double value) {
            // Both bounds are inclusive. With Limits(0, 100), 100 is admitted and 100.1 is not.
            // With only min 0, any non-negative value passes.
            return (min == null || value >= min) && (max == null || value <= max);
        }
    }

    /** One ordered rule. A null providerId matches any provider; empty
     *  source/kind sets match every value. */
    public record Rule(UUID id, String name, UUID providerId, PathPattern pathPattern,
            Set<CommandStore.Source> sources, Set<CommandStore.Kind> kinds, Action action,
            long approvalTimeoutMs, Limits limits, Set<UUID> approverRoles,
            CommandStore.Notify notifyPlan) {

        public Rule {
            // sources and kinds must also be non-null, since isEmpty is called on them.
            // approverRoles alone may be null.
            Objects.requireNonNull(id);
            Objects.requireNonNull(pathPattern);
            Objects.requireNonNull(action);
            // EnumSet.copyOf needs a non-empty collection, so empty sets go straight to Set.of().
            // Both paths give immutable sets.
            sources = sources.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(sources));
            kinds = kinds.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(kinds));
            approverRoles = approverRoles == null || approverRoles.isEmpty()
                    ? Set.of() : Set.copyOf(approverRoles);
            // Repeats the parser's limit so that rules built in code are held to it too.
            if (approverRoles.size() > MAX_APPROVER_ROLES)
                throw invalid("approverRoles names more than "
                        + MAX_APPROVER_ROLES + " roles");
            if (name != null && name.length() > MAX_NAME)
                throw invalid("name is longer than " + MAX_NAME + " characters");
            // For example, 5000 ms is below the 10-second minimum and fails, while 600000 (ten
            // minutes) passes.
            if (approvalTimeoutMs < MIN_TIMEOUT_MS || approvalTimeoutMs > MAX_TIMEOUT_MS)
                throw invalid("approvalTimeoutMs must be " + MIN_TIMEOUT_MS
                        + " to " + MAX_TIMEOUT_MS);
            // The notify plan is checked against the final action and timeout, so it cannot
            // outlast the approval window.
            if (notifyPlan != null)
                checkNotify(notifyPlan, action, approvalTimeoutMs);
        }

        /** A rule without a notify plan. */
        public Rule(UUID id, String name, UUID providerId, PathPattern pathPattern,
                Set<CommandStore.Source> sources, Set<CommandStore.Kind> kinds, Action action,
                long approvalTimeoutMs, Limits limits, Set<UUID> approverRoles) {
            this(id, name, providerId, pathPattern, sources, kinds, action,
                    approvalTimeoutMs, limits, approverRoles, null);
        }

        /** A rule naming no approver roles and no notify plan. */
        public Rule(UUID id, String name, UUID providerId, PathPattern pathPattern,
                Set<CommandStore.Source> sources, Set<CommandStore.Kind> kinds, Action action,
                long approvalTimeoutMs, Limits limits) {
            this(id, name, providerId, pathPattern, sources, kinds, action,
                    approvalTimeoutMs, limits, Set.of(), null);
        }

        /**
         * All four conditions must hold. For example, a rule with sources [CONSOLE] and kinds
         * empty matches an APPLICATION request of any kind on a matching path, but does not match
         * an AGENT request.
         */
        boolean matches(UUID providerId, String path, CommandStore.Source source,
                CommandStore.Kind kind) {
            // An APPLICATION source also matches rules naming CONSOLE.
            return (this.providerId == null || this.providerId.equals(providerId))
                    && (sources.isEmpty() || sources.contains(source)
                        || source == CommandStore.Source.APPLICATION
                            && sources.contains(CommandStore.Source.CONSOLE))
                    && (kinds.isEmpty() || kinds.contains(kind))
                    && pathPattern.matches(path);
        }
    }

    /** The outcome of deciding one request. */
    public record Decision(Rule rule, Action action, long approvalTimeoutMs, Limits limits,
            CommandStore.Source source) {

        /**
         * null when no rule matched and the default decision applied.
         */
        public UUID policyId() {
            return rule == null ? null : rule.id();
        }

        /** The matched rule's notify plan (null: none configured). */
        public CommandStore.Notify notifyPlan() {
            return rule == null ? null : rule.notifyPlan();
        }

        /** The roles whose members may approve this command (empty: the
         *  matched rule names none). */
        public Set<UUID> approverRoles() {
            return rule == null ? Set.of() : rule.approverRoles();
        }

        /** Why the request is refused outright — APPROVAL_REQUIRED for a
         *  never-approvable source — or null when it may proceed. */
        public String refusal() {
            // A hold becomes an outright refusal only when the source reports neverHeld. ALLOW and
            // DENY decisions always return null here.
            return action == Action.REQUIRE_APPROVAL && source.neverHeld()
                    ? APPROVAL_REQUIRED : null;
        }
    }
}
