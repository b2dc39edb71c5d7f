/*
 * Explains the fate of one alarm occurrence by reading the notifier's current status, the
 * occurrence's delivery ledger entries, the graph tokens still waiting for it, and per-stage
 * records from the notified table. inspect gathers these once into Facts, then derives the rest in
 * order: the timed path of steps, the rosters reached, each roster's coverage around the moment it
 * was reached, one row per roster contact, a verdict, and its reasons. Coverage and people both
 * come from the reached list, the verdict depends on the path's WAITING steps, and the reasons
 * depend on the verdict and on coverage. Nothing is written back; the only query runs inside a
 * transaction of the ledger's store.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.alarms.NotificationOperations;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Explains what happened to one alarm occurrence in the notifier, named by
 * the occurrence or by a delivery about it. It works only from configuration
 * and from records the notifier already kept: the stage record, the waiting
 * graph tokens and the delivery ledger.
 */
final class NotificationInspector {

    /** The most deliveries of one occurrence that are read. */
    static final int MAX_DELIVERIES = 500;

    /** How far before and after the moment a roster was reached its coverage is shown. */
    static final Duration AROUND = Duration.ofHours(12L);

    /**
     * The source of every lookup: ledger, graphs, pipelines, rosters, profiles, status and
     * coverage. The inspector keeps no state of its own between calls.
     */
    private final Notifier notifier;

    NotificationInspector(Notifier notifier) {
        this.notifier = notifier;
    }

    /** Either identity may be withheld; the other then finds the occurrence. */
    NotificationOperations.Inspection inspect(UUID occurrenceId, UUID deliveryId) {
        // When both identities are given, occurrenceId wins and deliveryId is never looked up.
        UUID occurrence = occurrenceId != null ? occurrenceId : occurrenceOf(deliveryId);
        Facts facts = facts(occurrence);
        // An occurrence counts as unknown only with no status, no deliveries and no waiting
        // tokens; stage records alone never make it found.
        if (facts.status() == null && facts.entries().isEmpty() && facts.tokens().isEmpty())
            throw new Failure(Failure.Code.NOT_FOUND, "Nothing is known about this alarm occurrence");
        // The order matters: verdict reads the WAITING steps of path, and reached feeds both
        // coverage and people, while reasons reads coverage to find gaps.
        List<NotificationOperations.Step> path = path(facts);
        List<Reached> reached = reached(facts);
        List<NotificationOperations.RosterCoverage> coverage = coverage(reached);
        List<NotificationOperations.Person> people = people(reached);
        NotificationOperations.Verdict verdict = verdict(facts, path);
        List<String> reasons = reasons(verdict, facts, reached, coverage);
        return inspection(facts, verdict, reasons, path, people, coverage);
    }

    private UUID occurrenceOf(UUID deliveryId) {
        // Reached only when both identities are null, so the missing input is reported as a
        // configuration problem rather than NOT_FOUND.
        if (deliveryId == null)
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "An occurrence or delivery is needed");
        DeliveryLedger.Entry entry = notifier.ledger.find(deliveryId)
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Unknown delivery"));
        // A delivery can exist without belonging to an occurrence, and then there is nothing to
        // inspect.
        UUID occurrence = entry.delivery().occurrenceId();
        if (occurrence == null)
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The delivery is not about an alarm occurrence");
        return occurrence;
    }

    /** Everything the notifier knows about an occurrence, gathered once. */
    private record Facts(
            UUID occurrenceId,
            AlarmStatus status,                 // null when the notifier has no current status for it
            List<DeliveryLedger.Entry> entries,
            List<GraphLedger.Token> tokens,
            Map<String, String[]> stages,       // pipeline-id/stage -> outcome, time
            List<Map.Entry<UUID, Notifier.Named<NotificationConfig.Pipeline>>> routes) {}

    private Facts facts(UUID occurrenceId) {
        // May be null; routes are then an empty list, and every later use of status is guarded by
        // that.
        AlarmStatus status = notifier.currentStatus(occurrenceId);
        // At most MAX_DELIVERIES entries are read. Later code treats the first entry in this list
        // as the occurrence's first, so the ledger's order is relied on.
        List<DeliveryLedger.Entry> entries = notifier.ledger.ofOccurrence(occurrenceId, MAX_DELIVERIES);
        List<GraphLedger.Token> tokens = new ArrayList<>();
        // Every waiting token of every graph is scanned; only those of this occurrence are kept.
        for (GraphLedger.Token token : notifier.graphs.waitingTokens())
            if (token.instance.occurrenceId().equals(occurrenceId)) tokens.add(token);
        // The read runs through the ledger store's transact, so it uses the same database as the
        // ledger.
        Map<String, String[]> stages = notifier.ledger.store()
                .transact(db -> stageOutcomes(db, occurrenceId));
        List<Map.Entry<UUID, Notifier.Named<NotificationConfig.Pipeline>>> routes = status == null
                ? List.of() : notifier.routesOf(status);
        return new Facts(occurrenceId, status, entries, tokens, stages, routes);
    }

    /**
     * Keys are pipeline id, a slash, then the stage column as an integer; values hold outcome and
     * time text. If two rows share a key, the later row read overwrites the earlier one. Because
     * stages looks keys up by zero-based index, only rows whose stage column holds that index are
     * ever matched, e.g. key "<pipeline>/0" for a pipeline's first stage.
     */
    private static Map<String, String[]> stageOutcomes(Connection db, UUID occurrenceId) throws SQLException {
        Map<String, String[]> out = new HashMap<>();
        try (PreparedStatement q = db.prepareStatement(
                "SELECT pipeline_id, stage, outcome, at FROM notified WHERE occurrence_id=?")) {
            // The occurrence id is bound in its string form.
            q.setString(1, occurrenceId.toString());
            try (ResultSet r = q.executeQuery()) {
                while (r.next())
                    out.put(r.getString(1) + "/" + r.getInt(2),
                            new String[] { r.getString(3), r.getString(4) });
            }
        }
        return out;
    }

    /** What was set to happen, and what was done about it, in time order. */
    private List<NotificationOperations.Step> path(Facts facts) {
        // Collects every entry a linear stage claims, so blocks never lists the same delivery a
        // second time.
        List<NotificationOperations.Step> steps = new ArrayList<>();
        Set<DeliveryLedger.Entry> covered = new HashSet<>();
        for (var route : facts.routes()) {
            // Graph pipelines produce no stage steps here; their progress appears through block
            // steps built from deliveries and waiting steps built from tokens.
            if (route.getValue().body().isGraph()) continue;
            steps.addAll(stages(facts, route, covered));
        }
        steps.addAll(blocks(facts, covered));
        for (GraphLedger.Token token : facts.tokens()) steps.add(waiting(token));
        // Sorted by time with null times last. List.sort is stable, so equal times keep insertion
        // order: linear stages, then blocks, then waiting tokens.
        steps.sort(Comparator.comparing(NotificationOperations.Step::at,
                Comparator.nullsLast(Comparator.naturalOrder())));
        return steps;
    }

    private List<NotificationOperations.Step> stages(Facts facts,
                                         Map.Entry<UUID, Notifier.Named<NotificationConfig.Pipeline>> route,
                                         Set<DeliveryLedger.Entry> covered) {
        List<NotificationOperations.Step> steps = new ArrayList<>();
        UUID pipelineId = route.getKey();
        Notifier.Named<NotificationConfig.Pipeline> pipeline = route.getValue();
        List<NotificationConfig.Stage> stages = pipeline.body().stages();
        for (int i = 0; i < stages.size(); i++) {
            // Deliveries carry one-based stage numbers, hence i + 1, while stage records are keyed
            // by the zero-based i below.
            List<DeliveryLedger.Entry> sent = ofStage(facts.entries(), pipelineId, i + 1);
            covered.addAll(sent);
            String[] handled = facts.stages().get(pipelineId + "/" + i);
            // Status is non-null here because routes are empty without it. Example: active at
            // 10:00:00 with a 300-second delay gives a due time of 10:05:00.
            Instant due = facts.status().activeTime().plusSeconds(stages.get(i).delaySeconds());
            steps.add(stage(facts.status(), pipelineId, pipeline.name(), i, handled, due, sent));
        }
        return steps;
    }

    private static NotificationOperations.Step stage(AlarmStatus status, UUID pipelineId, String pipeline, int index,
                                         String[] handled, Instant due, List<DeliveryLedger.Entry> sent) {
        // A stage record wins over anything else: the step takes the recorded time and outcome,
        // and Instant.parse requires the stored time to be ISO-8601 text.
        if (handled != null)
            return new NotificationOperations.Step(pipelineId, pipeline, index + 1, null, "STAGE",
                    Instant.parse(handled[1]), handled[0], summary(sent));
        // Without a record, an acknowledged or shelved alarm marks the stage NOT_REACHED;
        // otherwise it is WAITING even if its due time has already passed.
        boolean left = status.state().acknowledged() || status.shelved();
        if (left)
            return new NotificationOperations.Step(pipelineId, pipeline, index + 1, null, "NOT_REACHED",
                    due, null, "Acknowledged or shelved before the stage was due");
        return new NotificationOperations.Step(pipelineId, pipeline, index + 1, null, "WAITING", due, null,
                "Due at " + due);
    }

    /** The deliveries of one linear stage; a graph's blocks carry their own label. */
    private static List<DeliveryLedger.Entry> ofStage(List<DeliveryLedger.Entry> entries,
                                                      UUID pipelineId, int stage) {
        List<DeliveryLedger.Entry> out = new ArrayList<>();
        for (DeliveryLedger.Entry entry : entries) {
            AlarmNotifications.Delivery d = entry.delivery();
            // A null block is what marks a linear-stage delivery, and the stage is compared as the
            // one-based number.
            if (pipelineId.equals(d.pipelineId()) && d.stage() == stage && d.block() == null)
                out.add(entry);
        }
        return out;
    }

    /** The deliveries no linear stage covered, one step per pipeline, stage and block. */
    private List<NotificationOperations.Step> blocks(Facts facts, Set<DeliveryLedger.Entry> covered) {
        // LinkedHashMap keeps groups in the order their first entry appears in the ledger list,
        // and that first entry supplies each step's labels and time.
        Map<String, List<DeliveryLedger.Entry>> groups = new LinkedHashMap<>();
        for (DeliveryLedger.Entry entry : facts.entries()) {
            if (covered.contains(entry)) continue;
            AlarmNotifications.Delivery d = entry.delivery();
            // Acknowledgements and rejected links are not path steps. They remain in the facts and
            // are still counted by reached and returned among the deliveries.
            if (d.outcome().equals("ACKNOWLEDGED") || d.outcome().equals("LINK_REJECTED")) continue;
            // Built from string forms, so null pipelines or blocks become "null" and group
            // together, e.g. "null/0/null".
            String key = d.pipelineId() + "/" + d.stage() + "/" + d.block();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(entry);
        }
        List<NotificationOperations.Step> steps = new ArrayList<>();
        for (List<DeliveryLedger.Entry> group : groups.values()) {
            AlarmNotifications.Delivery first = group.getFirst().delivery();
            // An uncovered linear-stage delivery is still shown as STAGE; this happens when its
            // pipeline is not among the current routes, or when there is no status.
            String kind = first.block() == null && first.pipelineId() != null ? "STAGE" : "BLOCK";
            steps.add(new NotificationOperations.Step(first.pipelineId(), first.pipeline(), first.stage(),
                    first.block(), kind, first.time(), outcome(group), summary(group)));
        }
        return steps;
    }

    private NotificationOperations.Step waiting(GraphLedger.Token token) {
        UUID pipelineId = token.pipelineId;
        Notifier.Named<NotificationConfig.Pipeline> pipeline = notifier.pipelines.get(pipelineId);
        String name = pipeline == null ? null : pipeline.name();
        // A null wake means the token is due immediately; otherwise the wake time is shown.
        String detail = token.wake == null ? "Due now at block " + token.block
                : "Waiting at block " + token.block + " until " + token.wake;
        // Stage 0 marks a graph step. The wake time is the step time, so due-now tokens sort after
        // every timed step.
        return new NotificationOperations.Step(pipelineId, name, 0, token.block, "WAITING", token.wake, null, detail);
    }

    /**
     * A group counts as SENT if any entry was sent; otherwise it takes the first entry's outcome.
     * Example: [FAILED, SENT] gives SENT, and [FAILED, NO_RECIPIENTS] gives FAILED.
     */
    private static String outcome(List<DeliveryLedger.Entry> entries) {
        for (DeliveryLedger.Entry entry : entries)
            if (entry.delivery().outcome().equals("SENT")) return "SENT";
        return entries.isEmpty() ? null : entries.getFirst().delivery().outcome();
    }

    private static String summary(List<DeliveryLedger.Entry> entries) {
        if (entries.isEmpty()) return null;
        // TreeMap orders outcome names alphabetically. Example: two SENT and one FAILED give "1
        // FAILED, 2 SENT".
        Map<String, Integer> counts = new TreeMap<>();
        for (DeliveryLedger.Entry entry : entries)
            counts.merge(entry.delivery().outcome(), 1, Integer::sum);
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Integer> count : counts.entrySet())
            parts.add(count.getValue() + " " + count.getKey());
        return String.join(", ", parts);
    }

    /** The distinct rosters the occurrence reached, taken from the ledger or from routing. */
    private record Reached(UUID rosterId, Instant at, List<DeliveryLedger.Entry> entries) {}

    private List<Reached> reached(Facts facts) {
        // The key includes pipeline, stage and block, so a roster reached by two stages yields two
        // Reached values. Each takes the time of its group's first entry.
        Map<String, Reached> reached = new LinkedHashMap<>();
        for (DeliveryLedger.Entry entry : facts.entries()) {
            AlarmNotifications.Delivery d = entry.delivery();
            UUID rosterId = rosterOf(d);
            if (rosterId == null) continue;
            String key = rosterId + "/" + d.pipelineId() + "/" + d.stage() + "/" + d.block();
            reached.computeIfAbsent(key, k -> new Reached(rosterId, d.time(), new ArrayList<>()))
                    .entries().add(entry);
        }
        // Nothing was recorded: what reached follows from configuration alone.
        if (reached.isEmpty() && facts.status() != null) addRouted(facts, reached);
        // An immutable copy in first-reached order.
        return List.copyOf(reached.values());
    }

    private static void addRouted(Facts facts, Map<String, Reached> reached) {
        // With nothing recorded, every routed roster is taken as reached at the occurrence's
        // active time.
        Instant at = facts.status().activeTime();
        for (var route : facts.routes()) {
            NotificationConfig.Pipeline body = route.getValue().body();
            UUID rosterId = body.isGraph() ? null : body.stages().getFirst().rosterId();
            // Only graphs fall back to their first Notify block, taken in the graph's block order;
            // a linear pipeline whose first stage has no roster adds nothing.
            if (rosterId == null && body.isGraph()) rosterId = firstNotifyRoster(body.graph());
            // Keyed by roster id alone, so putIfAbsent leaves one Reached per roster even when
            // several routes share it.
            if (rosterId != null) reached.putIfAbsent(rosterId.toString(), new Reached(rosterId, at, new ArrayList<>()));
        }
    }

    private static UUID firstNotifyRoster(PipelineGraph graph) {
        for (PipelineGraph.Block block : graph.blocks())
            if (block instanceof PipelineGraph.Notify n) return n.rosterId();
        return null;
    }

    /** The roster a recorded delivery targeted, recovered from its location. */
    private UUID rosterOf(AlarmNotifications.Delivery d) {
        // Deliveries with no pipeline or a stage below 1 are attributed to no roster. Attribution
        // uses the current configuration, so a pipeline no longer configured also gives null.
        if (d.pipelineId() == null || d.stage() < 1) return null;
        Notifier.Named<NotificationConfig.Pipeline> pipeline = notifier.pipelines.get(d.pipelineId());
        if (pipeline == null) return null;
        NotificationConfig.Pipeline body = pipeline.body();
        if (d.block() != null && body.isGraph()) {
            PipelineGraph.Block block = body.graph().block(d.block());
            return block instanceof PipelineGraph.Notify n ? n.rosterId() : null;
        }
        // The stage is one-based, so stage 1 reads index 0, and a stage beyond the list gives
        // null.
        if (d.block() == null && !body.isGraph() && d.stage() <= body.stages().size())
            return body.stages().get(d.stage() - 1).rosterId();
        return null;
    }

    private List<NotificationOperations.RosterCoverage> coverage(List<Reached> reached) {
        Map<UUID, NotificationOperations.RosterCoverage> out = new LinkedHashMap<>();
        for (Reached r : reached) {
            // One coverage per roster, centred on its first Reached time; rosters no longer
            // configured are skipped. Example: reached at 03:00 gives a window from 15:00 the day
            // before to 15:00.
            if (out.containsKey(r.rosterId()) || !notifier.rosters.containsKey(r.rosterId())) continue;
            List<AlarmNotifications.CoverageSegment> segments = notifier.coverage(r.rosterId(),
                    r.at().minus(AROUND), r.at().plus(AROUND));
            out.put(r.rosterId(), new NotificationOperations.RosterCoverage(r.rosterId(),
                    notifier.rosters.get(r.rosterId()).name(), segments));
        }
        return List.copyOf(out.values());
    }

    private List<NotificationOperations.Person> people(List<Reached> reached) {
        List<NotificationOperations.Person> people = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Reached r : reached) {
            Notifier.Named<NotificationConfig.Roster> roster = notifier.rosters.get(r.rosterId());
            // Deduplicated by roster and time, so a roster reached at two different moments lists
            // its contacts twice. Every contact is listed, on call or not.
            if (roster == null || !seen.add(r.rosterId() + "/" + r.at())) continue;
            // On-call status is matched by contact name, so two contacts sharing a name cannot be
            // told apart.
            Set<String> onCall = new HashSet<>();
            for (NotificationConfig.Contact contact : notifier.onCallAt(r.rosterId(), r.at()))
                onCall.add(contact.name());
            for (NotificationConfig.Contact contact : roster.body().contacts())
                people.add(person(r, roster.name(), contact.name(), onCall.contains(contact.name())));
        }
        return people;
    }

    private static NotificationOperations.Person person(Reached r, String roster, String name, boolean onCall) {
        // The checks run in a fixed order: a delivery to the contact, a NO_RECIPIENTS detail
        // naming them, a roster-wide delivery, then a fallback. The first matching entry wins each
        // check.
        if (!onCall)
            return new NotificationOperations.Person(r.rosterId(), roster, name, false, null, null,
                    "Not on call at " + r.at());
        for (DeliveryLedger.Entry entry : r.entries()) {
            if (name.equals(entry.contact())) {
                AlarmNotifications.Delivery d = entry.delivery();
                return new NotificationOperations.Person(r.rosterId(), roster, name, true, d.channel(), d.outcome(), why(d));
            }
        }
        // A delivery without recipients names the person in its detail.
        for (DeliveryLedger.Entry entry : r.entries()) {
            AlarmNotifications.Delivery d = entry.delivery();
            if (d.outcome().equals("NO_RECIPIENTS") && d.detail() != null && d.detail().startsWith(name))
                return new NotificationOperations.Person(r.rosterId(), roster, name, true, d.channel(), d.outcome(), d.detail());
        }
        // A delivery to the channel's own destination reached the roster as a whole.
        for (DeliveryLedger.Entry entry : r.entries()) {
            AlarmNotifications.Delivery d = entry.delivery();
            if (entry.contact() == null && d.to() != null && !d.outcome().equals("NO_RECIPIENTS"))
                return new NotificationOperations.Person(r.rosterId(), roster, name, true, d.channel(), d.outcome(),
                        "Reached through the channel's own destination (one message for the roster)");
        }
        // Entries are empty for rosters added from routing alone, when nothing has been recorded
        // yet.
        String reason = r.entries().isEmpty() ? "Not reached yet"
                : "On call, but has no address for the channel that was used";
        return new NotificationOperations.Person(r.rosterId(), roster, name, true, null, null, reason);
    }

    /** The reason shown for a delivery; a recorded detail is sanitized before it is shown. */
    private static String why(AlarmNotifications.Delivery d) {
        // A blank detail falls through to text based on the outcome, and any other outcome is
        // shown as its raw name.
        if (d.detail() != null && !d.detail().isBlank()) return Sanitized.reason(d.detail());
        return switch (d.outcome()) {
            case "SENT" -> "Accepted by the channel";
            case "UNKNOWN" -> "Interrupted by a restart; it may have been sent";
            default -> d.outcome();
        };
    }

    /** The cause a delivery is evidence of, or null when it proves nothing about the verdict. */
    static NotificationOperations.Verdict cause(AlarmNotifications.Delivery d) {
        // Only SENT can mean NOTIFIED, and only when the receipt is not FAILED or UNDELIVERED.
        // Example: SENT with receipt UNDELIVERED counts as CHANNEL_FAILURE. ACKNOWLEDGED,
        // LINK_REJECTED and any other outcome give null.
        return switch (d.outcome()) {
            case "SENT" -> failedReceipt(d.receipt())
                    ? NotificationOperations.Verdict.CHANNEL_FAILURE : NotificationOperations.Verdict.NOTIFIED;
            case "NO_RECIPIENTS" -> NotificationOperations.Verdict.NO_RECIPIENTS;
            case "CANCELED" -> NotificationOperations.Verdict.DROPPED_OUT;
            case "FAILED" -> rosterMissing(d.detail())
                    ? NotificationOperations.Verdict.NO_RECIPIENTS : NotificationOperations.Verdict.CHANNEL_FAILURE;
            case "UNKNOWN" -> NotificationOperations.Verdict.CHANNEL_FAILURE;
            default -> null;
        };
    }

    private static boolean failedReceipt(String receipt) {
        // A null receipt is not a failure, so a send with no receipt counts as NOTIFIED.
        return "FAILED".equals(receipt) || "UNDELIVERED".equals(receipt);
    }

    /** A failure whose detail says that its roster does not exist counts as having no recipients. */
    private static boolean rosterMissing(String detail) {
        // Case-sensitive. Example: "roster Night does not exist" turns a FAILED delivery into
        // NO_RECIPIENTS.
        return detail != null && detail.contains("roster") && detail.contains("does not exist");
    }

    /** The first cause found wins, in order; without one the configuration decides. */
    private static NotificationOperations.Verdict verdict(Facts facts, List<NotificationOperations.Step> path) {
        // Collects the distinct causes; their priority comes from the list below, not from enum
        // order.
        EnumSet<NotificationOperations.Verdict> causes = EnumSet.noneOf(NotificationOperations.Verdict.class);
        for (DeliveryLedger.Entry entry : facts.entries()) {
            NotificationOperations.Verdict cause = cause(entry.delivery());
            if (cause != null) causes.add(cause);
        }
        // One accepted send outweighs everything else. Example: one SENT and three FAILED
        // deliveries give NOTIFIED.
        for (NotificationOperations.Verdict v : List.of(NotificationOperations.Verdict.NOTIFIED,
                NotificationOperations.Verdict.CHANNEL_FAILURE,
                NotificationOperations.Verdict.NO_RECIPIENTS, NotificationOperations.Verdict.DROPPED_OUT))
            if (causes.contains(v)) return v;
        // Nothing was attempted: only the configuration can answer.
        if (path.stream().anyMatch(s -> s.kind().equals("WAITING"))) return NotificationOperations.Verdict.PENDING;
        // Reached only with no causes and no waiting steps. Acknowledgement or shelving counts
        // here, but clearing alone does not.
        if (facts.status() != null && left(facts.status()) && !facts.routes().isEmpty())
            return NotificationOperations.Verdict.DROPPED_OUT;
        // Routed yet neither waiting nor left, e.g. every stage recorded but nothing delivered,
        // still reads as PENDING.
        if (!facts.routes().isEmpty()) return NotificationOperations.Verdict.PENDING;
        // Only an occurrence with no routes, no usable deliveries and no waiting token ends here.
        return NotificationOperations.Verdict.NOT_ROUTED;
    }

    private static boolean left(AlarmStatus status) {
        // The same test stage uses to mark a stage NOT_REACHED.
        return status.state().acknowledged() || status.shelved();
    }

    private List<String> reasons(NotificationOperations.Verdict verdict, Facts facts, List<Reached> reached,
                                 List<NotificationOperations.RosterCoverage> coverage) {
        // A LinkedHashSet drops repeated text but keeps first-seen order, so identical failures
        // from several deliveries appear once.
        LinkedHashSet<String> reasons = new LinkedHashSet<>();
        for (DeliveryLedger.Entry entry : facts.entries()) {
            AlarmNotifications.Delivery d = entry.delivery();
            NotificationOperations.Verdict cause = cause(d);
            // Failure reasons are added for every failing delivery even when the verdict is
            // NOTIFIED; only the leaving and routing lines below depend on the verdict.
            if (cause == NotificationOperations.Verdict.CHANNEL_FAILURE) reasons.add(failure(entry));
            if (cause == NotificationOperations.Verdict.NO_RECIPIENTS && d.detail() != null)
                reasons.add(Sanitized.reason(d.detail()));
            // Cancellation details are added as recorded.
            if (cause == NotificationOperations.Verdict.DROPPED_OUT && d.detail() != null) reasons.add(d.detail());
        }
        // Gaps follow the delivery reasons in the list.
        reasons.addAll(gaps(reached, coverage));
        if (verdict == NotificationOperations.Verdict.DROPPED_OUT && facts.status() != null)
            reasons.addAll(left(facts));
        if (verdict == NotificationOperations.Verdict.NOT_ROUTED)
            reasons.add("No enabled pipeline matches the alarm's priority and path, or names it");
        return List.copyOf(reasons);
    }

    private String failure(DeliveryLedger.Entry entry) {
        AlarmNotifications.Delivery d = entry.delivery();
        // The profile's name is added only when the entry carries a profile id that is still
        // configured.
        Notifier.Named<NotificationConfig.Profile> profile = entry.profileId() == null ? null
                : notifier.profiles.get(entry.profileId());
        String through = profile == null ? d.channel() : d.channel() + " through " + profile.name();
        // A SENT entry arrives here only with a failed receipt, so the receipt is quoted. Example:
        // "sms through Main: the provider reported the message UNDELIVERED".
        if (d.outcome().equals("SENT"))
            return through + ": the provider reported the message " + d.receipt();
        String detail = d.detail() == null ? d.outcome() : Sanitized.reason(d.detail());
        return through + ": " + detail;
    }

    /** A gap is a moment a roster was reached while nobody in it was on call. */
    private static List<String> gaps(List<Reached> reached, List<NotificationOperations.RosterCoverage> coverage) {
        List<String> gaps = new ArrayList<>();
        // Each Reached is checked against its roster's coverage. That coverage spans only 12 hours
        // either side of the roster's first reach, so a later reach outside it finds no segment.
        for (Reached r : reached)
            for (NotificationOperations.RosterCoverage c : coverage) {
                if (!c.rosterId().equals(r.rosterId())) continue;
                for (AlarmNotifications.CoverageSegment segment : c.segments()) {
                    // Half-open: the segment holds when from ≤ at < to. Example: a segment from
                    // 02:00 to 03:00 does not hold at 03:00.
                    boolean holds = !segment.from().isAfter(r.at()) && segment.to().isAfter(r.at());
                    if (holds && segment.contacts().isEmpty())
                        gaps.add(gap(c.roster(), segment, r.at()));
                }
            }
        return gaps;
    }

    private static String gap(String roster, AlarmNotifications.CoverageSegment segment, Instant at) {
        String text = "Coverage gap: nobody in " + roster + " was on call at " + at
                + " (from " + segment.from() + " until " + segment.to() + ")";
        // The caller only passes empty segments; the deciding rule is appended only when it has
        // visible text.
        if (segment.contacts().isEmpty() && notEmpty(segment.why()))
            text += ", decided by " + segment.why();
        return text;
    }

    private static boolean notEmpty(String text) {
        return text != null && !text.isBlank();
    }

    private static List<String> left(Facts facts) {
        AlarmStatus status = facts.status();
        List<String> out = new ArrayList<>();
        // Clear time is listed when present even though clearing alone never yields DROPPED_OUT.
        if (status.ackTime() != null) out.add("Acknowledged at " + status.ackTime());
        if (status.shelved()) out.add("Shelved");
        if (status.clearTime() != null) out.add("Cleared at " + status.clearTime());
        return out;
    }

    private static String summary(NotificationOperations.Verdict verdict, Facts facts) {
        // A switch expression over the enum must cover every constant, so adding a verdict fails
        // compilation until it gets a summary here.
        return switch (verdict) {
            case NOTIFIED -> sentCount(facts) + " message(s) were accepted by their channels";
            case CHANNEL_FAILURE -> "Recipients were found, but every send failed in its channel";
            case NO_RECIPIENTS -> "Nobody could be sent to: nobody was on call, or no one had a usable address or channel";
            case DROPPED_OUT -> "The occurrence was acknowledged, cleared or shelved before anyone was sent to";
            case PENDING -> "A stage or block is still due; nothing was sent yet";
            case NOT_ROUTED -> "No enabled notification pipeline took this occurrence";
        };
    }

    /**
     * Counts entries whose cause is NOTIFIED, which means SENT without a failed receipt.
     */
    private static long sentCount(Facts facts) {
        return facts.entries().stream()
                .filter(e -> cause(e.delivery()) == NotificationOperations.Verdict.NOTIFIED).count();
    }

    private NotificationOperations.Inspection inspection(Facts facts, NotificationOperations.Verdict verdict,
                                  List<String> reasons,
                                  List<NotificationOperations.Step> path, List<NotificationOperations.Person> people,
                                  List<NotificationOperations.RosterCoverage> coverage) {
        AlarmStatus status = facts.status();
        // Without a status, alarm identity, name and active time fall back to the first ledger
        // entry; all stay null when only tokens exist.
        DeliveryLedger.Entry first = facts.entries().isEmpty() ? null : facts.entries().getFirst();
        UUID alarmId = status != null ? status.alarmId() : (first == null ? null : first.alarmId());
        String alarm = status != null ? Notifier.alarmName(status) : (first == null ? null : first.delivery().alarm());
        Instant active = status != null ? status.activeTime() : (first == null ? null : first.delivery().time());
        List<AlarmNotifications.Delivery> deliveries = new ArrayList<>();
        // Every delivery in ledger order, including the acknowledgements and rejected links that
        // the path leaves out.
        for (DeliveryLedger.Entry entry : facts.entries()) deliveries.add(entry.delivery());
        return new NotificationOperations.Inspection(facts.occurrenceId(), alarmId, alarm,
                status == null ? null : status.sourcePath(),
                status == null ? null : status.state().name(),
                active, verdict, summary(verdict, facts), reasons, path, people, coverage, deliveries);
    }
}
