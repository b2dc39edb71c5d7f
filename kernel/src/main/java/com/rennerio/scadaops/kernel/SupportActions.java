/*
 * Runs a fixed set of recovery actions offered beside health checks, each calling only the narrow
 * Operations interface. Callers find actions with forCheck or get. run validates the check name,
 * authorizes, confirms any resource against the check, dispatches by id in execute and writes one
 * audit record per attempt that gets past validation: denied, failed or succeeded. Each record
 * carries a reason, an optional resource id and a state.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Guided recovery actions offered beside a health check: a small registry of
 * named fixes. Each action is composed from operations the host already
 * exposes — re-evaluate now, reconcile a blocked activation, test a device
 * connection — never arbitrary execution, and it never edits configuration.
 */
public final class SupportActions {
    private static final System.Logger LOG = System.getLogger(SupportActions.class.getName());

    /** Audit action id for an executed recovery action. */
    public static final NamespacedId AUDIT_ACTION = new NamespacedId("com.rennerio.scadaops/support.action");
    /**
     * Lowercase letter or digit first, then up to 63 lowercase letters, digits, dots or hyphens,
     * so at most 64 characters; "connections.devices" matches, while "*" and "Modules" do not, so
     * ANY_CHECK can never be passed as a check name.
     */
    private static final Pattern CHECK_ID = Pattern.compile("[a-z0-9][a-z0-9.-]{0,63}");

    public record Action(
            String id,
            String title,
            String description,
            String confirm,
            List<String> checks,
            boolean needsResource,
            NamespacedId permission) {
        /**
         * List.copyOf makes checks immutable and rejects a null list or null entries.
         */
        public Action {
            checks = List.copyOf(checks);
        }

        /** Whether the action applies to the named health check. */
        public boolean appliesTo(String check) {
            // "*" matches any name; otherwise an exact, case-sensitive match is needed.
            return checks.contains("*") || checks.contains(check);
        }
    }

    /** The result of running an action. */
    public record Outcome(String action, String check, boolean succeeded, String state, String message) {}

    /** The narrow surface of the kernel and store the actions call into. */
    public interface Operations {
        /** Reject anything the permission policy does not grant. */
        void authorize(Invocation invocation, NamespacedId permission, UUID resourceId);

        /** Evaluate every health check now; returns the overall state. */
        String reevaluate();

        /** The resources a health check names. */
        List<UUID> resourcesOf(String check);

        /** Reconcile a blocked activation and start the selected deployment again; returns activation state. */
        String recoverActivation(Invocation invocation) throws Exception;

        /** Ask one device connection for its health now, without changing configuration. */
        Outcome testConnection(Invocation invocation, UUID resourceId);

        /**
         * Called once per attempt with "denied", "failed" or "succeeded" and the details map.
         */
        void audit(Invocation invocation, String outcome, Map<String, String> details);
    }

    /** Marker in an action's checks for an action that applies to every health check. */
    public static final String ANY_CHECK = "*";

    public static final Action REEVALUATE = new Action(
            "health.reevaluate",
            "Check again",
            "Evaluates every health check now instead of waiting for the next 10 s round, for example after the database or the disk was fixed.",
            "Evaluate every health check now?",
            List.of(ANY_CHECK),
            false,
            WebBackend.DIAGNOSTICS_READ);

    public static final Action RECOVER_ACTIVATION = new Action(
            "activation.recover",
            "Recover activation",
            "Reconciles the blocked activation and starts the selected deployment again; it never "
                    + "activates a different plan. Fix the cause first, as the runbook says.",
            "Reconcile the blocked activation and start the selected deployment again?",
            List.of("modules.activation"),
            false,
            WebBackend.DEPLOYMENTS_RECOVER);

    public static final Action TEST_CONNECTION = new Action(
            "connection.test",
            "Test connection",
            "Asks the device connection for its health now and evaluates the checks again. It changes no configuration.",
            "Test this device connection now?",
            List.of("connections.devices"),
            true,
            ConnectorProvider.READ);

    /**
     * Order matters: forCheck keeps it and get returns the first match by id.
     */
    public static final List<Action> ALL = List.of(RECOVER_ACTIVATION, TEST_CONNECTION, REEVALUATE);

    private final Operations operations;

    public SupportActions(Operations operations) {
        this.operations = Objects.requireNonNull(operations);
    }

    /** The actions that apply to the named check; a null name returns every action. */
    public static List<Action> forCheck(String check) {
        if (check == null) {
            return ALL;
        }
        // Example: "modules.activation" yields RECOVER_ACTIVATION and REEVALUATE,
        // "connections.devices" yields TEST_CONNECTION and REEVALUATE, and any other valid name
        // yields REEVALUATE only.
        return ALL.stream().filter(action -> action.appliesTo(check)).toList();
    }

    /** The registered action by id. */
    public static Action get(String id) {
        // A null or unknown id both end in NOT_FOUND, since no registered id equals it.
        return ALL.stream()
                .filter(action -> action.id().equals(id))
                .findFirst()
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Unknown recovery action"));
    }

    /**
     * Runs one named action for the named check. The permission is checked before
     * any work, and every attempt — allowed or denied — is audited with the
     * failure class instead of a caught exception's message.
     */
    public Outcome run(Invocation invocation, String actionId, String check, UUID resourceId) {
        Action action = get(actionId);
        // This check, like get above, throws before details are built, so an unknown action or an
        // invalid or non-matching check leaves no audit record.
        if (check == null || !CHECK_ID.matcher(check).matches() || !action.appliesTo(check)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The action does not apply to that health check");
        }
        Map<String, String> details = details(action, check, resourceId);
        try {
            operations.authorize(invocation, action.permission(), resourceId);
            // Runs after authorize, so resourcesOf is consulted only for an authorized caller;
            // both share one audit path, PERMISSION_DENIED recorded as denied and any other code
            // as failed.
            requireNamed(action, check, resourceId);
        } catch (Failure e) {
            operations.audit(
                    invocation,
                    e.code() == Failure.Code.PERMISSION_DENIED ? "denied" : "failed",
                    with(details, e.code().name()));
            throw e;
        }
        final Outcome outcome;
        try {
            outcome = execute(action, invocation, check, resourceId);
        } catch (Failure e) {
            operations.audit(invocation, "failed", with(details, e.code().name()));
            throw e;
        } catch (Exception e) {
            // Failures keep their own code; any other exception, including checked ones from
            // recoverActivation, is logged with its stack trace, audited with state INTERNAL and
            // replaced by UNAVAILABLE, so its message reaches neither the audit nor the caller.
            LOG.log(System.Logger.Level.WARNING, "Recovery action failed: " + action.id(), e);
            operations.audit(invocation, "failed", with(details, "INTERNAL"));
            throw new Failure(Failure.Code.UNAVAILABLE, "The recovery action failed; see the log");
        }
        // A completed outcome is audited as succeeded or failed by its own flag, with its state,
        // or UNKNOWN when that state is null.
        operations.audit(invocation, outcome.succeeded() ? "succeeded" : "failed", with(details, outcome.state()));
        return outcome;
    }

    private void requireNamed(Action action, String check, UUID resourceId) {
        // Actions without needsResource skip both checks, so a resourceId given to them still
        // reaches authorize and the audit details unchecked.
        if (!action.needsResource()) {
            return;
        }
        if (resourceId == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "resourceId is required");
        }
        // Never act on a resource the check does not name: the owner's own
        // permission must not become authority over other resources through a
        // crafted request.
        if (!operations.resourcesOf(check).contains(resourceId)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The health check does not name that resource");
        }
    }

    private Outcome execute(Action action, Invocation invocation, String check, UUID resourceId) throws Exception {
        // Dispatch is by string, so each case must match a registered Action id; the default fires
        // only if ALL gains an action with no case here.
        return switch (action.id()) {
            case "health.reevaluate" -> {
                String overall = operations.reevaluate();
                yield new Outcome(action.id(), check, true, overall, "Health checks evaluated: " + overall);
            }
            case "activation.recover" -> {
                // Errors from recoverActivation reach run as exceptions, so getting to the Outcome
                // means success and it is always marked succeeded.
                String state = operations.recoverActivation(invocation);
                // Evaluate the checks again so the result shows right away.
                operations.reevaluate();
                yield new Outcome(action.id(), check, true, state, "Activation " + state);
            }
            case "connection.test" -> {
                Outcome tested = operations.testConnection(invocation, resourceId);
                operations.reevaluate();
                // Keeps the connection test's own success, state and message but reports them
                // under this action's id and the caller's check.
                yield new Outcome(action.id(), check, tested.succeeded(), tested.state(), tested.message());
            }
            default -> throw new Failure(Failure.Code.NOT_FOUND, "Unknown recovery action");
        };
    }

    private static Map<String, String> details(Action action, String check, UUID resourceId) {
        Map<String, String> details = new LinkedHashMap<>();
        // Example: "connection.test for connections.devices", with resourceId added only when one
        // was given.
        details.put("reason", action.id() + " for " + check);
        if (resourceId != null) {
            details.put("resourceId", resourceId.toString());
        }
        return details;
    }

    private static Map<String, String> with(Map<String, String> details, String state) {
        // Copies, so each audit call gets its own map and the shared details stay unchanged.
        Map<String, String> copy = new LinkedHashMap<>(details);
        copy.put("state", state == null ? "UNKNOWN" : state);
        return copy;
    }
}
