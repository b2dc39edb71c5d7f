/*
 * Decides each tag's polling rate and keeps the boolean conditions that move DRIVEN groups between
 * their fast and slow rates. rebuild compiles one Condition for each group-and-provider pair
 * actually in use and indexes the conditions by input tag id. A caller uses watching to find which
 * conditions to re-run when an input changes, and evaluate stores the result on the shared
 * Condition object, which rate later reads. rebuild replaces both maps wholesale, so lookups see
 * only the conditions from the latest rebuild.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.expressions.Result;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Set;

/**
 * Tag-group polling rates. A DRIVEN group runs at its fast rate while its condition, evaluated over the
 * group's own provider, holds, and at its slow rate otherwise; a condition that is missing, unevaluated
 * or failing reads as off.
 */
final class GroupRates {
    /**
     * Conditions are keyed by group and provider, so one group's text is compiled separately per
     * provider, and bare names resolve against that provider.
     */
    record Key(UUID groupId, UUID providerId) {}

    /** A tag's effective rate and why. */
    record Rate(Duration rate, TagState.RateState state) {}

    /** One DRIVEN group's compiled condition, over its own provider's inputs. */
    static final class Condition {
        final Key key;
        final String text;
        Evaluations.Compiled compiled;
        Boolean value;        // null: not evaluated yet (counts as off)
        String error;
        boolean seen;

        Condition(Key key, String text) {
            this.key = key;
            this.text = text;
        }

        boolean on() {
            return Boolean.TRUE.equals(value);
        }
    }

    /** How the engine resolves a bare tag name against one provider. */
    interface Resolver {
        TagState resolve(UUID providerId, String path);
    }

    /**
     * These start as empty immutable maps, so before the first rebuild watching returns null and
     * every DRIVEN group reads as slow.
     */
    private Map<Key, Condition> conditions = Map.of();
    private Map<UUID, List<Condition>> watchers = Map.of();

    /**
     * Recompiles the conditions of every DRIVEN group used by an enabled, grouped, bound tag, one per group
     * and provider. A condition whose text is unchanged keeps its object (and so its last value); conditions
     * no longer wanted drop out. Also rebuilds the index from input tag to the conditions that read it.
     */
    void rebuild(Map<UUID, TagGroupDef> groups, Iterable<TagState> states, Resolver resolver,
            ExpressionEngine engine) {
        Set<Key> wanted = new HashSet<>();
        for (TagState state : states) {
            if (state.bound != null && state.def.enabled() && state.def.grouped()) {
                // A tag with no group id, or whose group is missing from the map, adds no key.
                TagGroupDef group = state.def.groupId() == null ? null : groups.get(state.def.groupId());
                if (group != null && group.mode() == TagGroupDef.Mode.DRIVEN) {
                    wanted.add(new Key(state.def.groupId(), state.bound.providerId()));
                }
            }
        }
        Map<Key, Condition> next = new HashMap<>();
        Map<UUID, List<Condition>> inputs = new HashMap<>();
        for (Key key : wanted) {
            // The lookup cannot miss here, because a key is only wanted after its group was found
            // in this same map.
            String text = groups.get(key.groupId()).condition();
            Condition previous = conditions.get(key);
            // A reused Condition keeps its last value, so a group that was fast stays fast across
            // a rebuild until its next evaluate.
            Condition condition = previous != null && previous.text.equals(text)
                    ? previous : new Condition(key, text);
            // The condition is recompiled even when reused, so its inputs are re-resolved against
            // the current tag states.
            condition.compiled = Evaluations.compile(engine, text, "",
                    path -> resolver.resolve(key.providerId(), path), TypedValue.Kind.BOOLEAN);
            condition.error = condition.compiled.ok() ? null : condition.compiled.error();
            next.put(key, condition);
            for (TagState input : condition.compiled.inputs()) {
                if (input != null) {
                    // Unresolved inputs come back as null and are skipped, so no change event can
                    // reach them.
                    inputs.computeIfAbsent(input.id, k -> new ArrayList<>()).add(condition);
                }
            }
        }
        conditions = next;
        watchers = inputs;
    }

    /**
     * Returns null rather than an empty list for a tag that no condition reads.
     */
    List<Condition> watching(UUID tagId) {
        return watchers.get(tagId);
    }

    Iterable<Condition> conditions() {
        return conditions.values();
    }

    static void evaluate(Condition condition, Clock clock) {
        // On when it evaluates true at GOOD quality; anything else reads as off.
        condition.value = Boolean.FALSE;
        // When compilation failed, value stays FALSE and error keeps the compile message set by
        // rebuild.
        if (condition.compiled != null && condition.compiled.ok()) {
            Result result = condition.compiled.program().evaluate(Evaluations.context(
                    condition.compiled.program(), condition.compiled.inputs(), clock));
            boolean good = result.error() == null && result.quality().severity() == Quality.Severity.GOOD;
            // A true result at a non-GOOD quality, or a non-Boolean value, leaves the condition
            // off.
            condition.value = good && Boolean.TRUE.equals(result.value().data());
            // A successful evaluation clears any earlier error, because result.error() is null
            // here.
            condition.error = result.error();
        }
    }

    /** A tag's effective rate and why. */
    Rate rate(TagState state, TagGroupDef group, boolean leased) {
        TagDef def = state.def;
        if (!def.enabled()) {
            return new Rate(null, TagState.RateState.IDLE);
        }
        if (!def.grouped()) {
            // Ungrouped: external sources get their change events; in-memory sources never poll.
            return new Rate(null, def.source() instanceof TagDef.MemorySource ? TagState.RateState.IDLE
                    : TagState.RateState.EVENT);
        }
        Rate rate = groupRate(state, group, leased);
        // Query sources are held to MIN_QUERY_RATE: a group rate shorter than that minimum is
        // raised to it, and the state is kept. A null rate, as for one-shot groups, is left alone.
        if (def.source() instanceof TagDef.QuerySource && rate.rate() != null
                && rate.rate().compareTo(TagDef.MIN_QUERY_RATE) < 0) {
            return new Rate(TagDef.MIN_QUERY_RATE, rate.state());
        }
        return rate;
    }

    private Rate groupRate(TagState state, TagGroupDef group, boolean leased) {
        // Grouped tags whose group could not be found poll at the default rate and report FAST.
        if (group == null) {
            return new Rate(TagGroupDef.DEFAULT_RATE, TagState.RateState.FAST);
        }
        return switch (group.mode()) {
            case DIRECT -> new Rate(group.rate(), TagState.RateState.FAST);
            // The caller decides whether the group currently holds a lease; without one it polls
            // at the slow rate.
            case LEASED -> leased ? new Rate(group.rate(), TagState.RateState.FAST)
                    : new Rate(group.slowRate(), TagState.RateState.SLOW);
            case DRIVEN -> {
                if (group.oneShot()) {
                    // One-shot groups never poll in the background.
                    yield new Rate(null, TagState.RateState.ONE_SHOT);
                }
                // This branch reads state.bound, so it needs a bound tag. A tag whose key was not
                // wanted at the last rebuild finds no condition and polls slow.
                Condition condition = conditions.get(new Key(state.def.groupId(), state.bound.providerId()));
                yield condition != null && condition.on()
                        ? new Rate(group.rate(), TagState.RateState.FAST)
                        : new Rate(group.slowRate(), TagState.RateState.SLOW);
            }
        };
    }
}
