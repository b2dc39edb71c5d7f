/*
 * Resolves a parsed alarm source path to one target alarm in two steps. The tag path is resolved
 * first through the path resolver with the identity map's substitutions. The alarm name is then
 * matched within that tag's stored body under "alarms". Every failure returns an unresolved
 * Resolution with a reason code (UNPARSEABLE, AMBIGUOUS, NOT_FOUND, NO_ALARM or AMBIGUOUS_ALARM)
 * instead of throwing.
 */
package com.rennerio.scadaops.kernel.migration.alarms;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.migration.history.IdentityMapResolver;
import com.rennerio.scadaops.kernel.migration.history.SignalResolver;
import com.rennerio.scadaops.kernel.migration.history.TagPathResolver;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Production tag-alarm resolver: the tag stored bodies give each signal its
 * alarms.
 *
 * <p>A source name matches an alarm by exact name, or — when nothing is
 * exact — by one case-insensitive candidate. More than one loose candidate
 * is refused.
 */
final class TagAlarmResolver implements AlarmResolver {

    private final SignalResolver tags;
    private final Map<UUID, JsonNode> bodies;
    private final UUID providerId;

    TagAlarmResolver(
            Map<UUID, JsonNode> sourceFolders, Map<UUID, JsonNode> sourceTags,
            String targetFolder, UUID providerId,
            Iterable<Map.Entry<String, UUID>> identities) {
        // Tag paths resolve through the path resolver with the identity map's substitutions.
        this.tags = new IdentityMapResolver(
                TagPathResolver.anyTag(sourceFolders, sourceTags, targetFolder), identities);
        // Map.copyOf takes a snapshot, so later changes to the caller's map are not seen, and it
        // throws on a null key or value.
        this.bodies = Map.copyOf(sourceTags);
        this.providerId = providerId;
    }

    @Override
    public Resolution resolve(AlarmSourcePath source) {
        if (source == null) {
            return Resolution.unresolved("UNPARSEABLE");
        }
        SignalResolver.Resolution tag = tags.resolve(source.tagPath());
        if (!tag.resolved()) {
            // Any unresolved tag reason other than AMBIGUOUS is reported as NOT_FOUND.
            return Resolution.unresolved("AMBIGUOUS".equals(tag.unresolved()) ? "AMBIGUOUS" : "NOT_FOUND");
        }
        // The body is null when the resolved signal is not among the source tags; alarms then
        // returns an empty list, which gives NO_ALARM.
        JsonNode definitions = bodies.get(tag.signal());
        List<JsonNode> matches = alarms(definitions, source.alarm());
        if (matches.isEmpty()) {
            return Resolution.unresolved("NO_ALARM");
        }
        if (matches.size() > 1) {
            return Resolution.unresolved("AMBIGUOUS_ALARM");
        }
        JsonNode alarm = matches.getFirst();
        // UUID.fromString cannot fail here because alarms keeps only definitions with a valid UUID
        // id. A non-text label becomes null, and a missing priority defaults to MEDIUM.
        return new Resolution(tag.signal(), providerId, tag.targetPath(),
                UUID.fromString(alarm.path("id").asText()), alarm.path("name").asText(),
                alarm.path("label").isTextual() ? alarm.path("label").asText() : null,
                priority(alarm.path("priority").asText("MEDIUM")), null);
    }

    /** The exact-name alarm, or all case-insensitive candidates, or nothing. */
    private static List<JsonNode> alarms(JsonNode definitions, String name) {
        List<JsonNode> loose = new ArrayList<>();
        if (definitions == null) {
            return loose;
        }
        // A missing "alarms" field is a missing node, which iterates as empty.
        for (JsonNode alarm : definitions.path("alarms")) {
            String candidate = alarm.path("name").asText("");
            // Definitions without a UUID id are skipped, so a bad stored id
            // cannot fail the resolution later.
            if (!alarm.path("id").isTextual() || !validId(alarm.path("id").asText())) {
                continue;
            }
            // An exact match returns at once, even after loose candidates have been collected. For
            // the name "hi", the definitions "Hi" and "HI" are first gathered as loose candidates,
            // and then "hi" returns alone.
            if (candidate.equals(name)) {
                return List.of(alarm);
            }
            if (candidate.equalsIgnoreCase(name)) {
                loose.add(alarm);
            }
        }
        return loose;
    }

    private static boolean validId(String raw) {
        try {
            UUID.fromString(raw);
            return true;
        } catch (IllegalArgumentException notUuid) {
            return false;
        }
    }

    private static AlarmPriority priority(String code) {
        try {
            return AlarmPriority.valueOf(code);
        } catch (IllegalArgumentException unknown) {
            // An unknown priority name falls back to MEDIUM.
            return AlarmPriority.MEDIUM;
        }
    }
}
