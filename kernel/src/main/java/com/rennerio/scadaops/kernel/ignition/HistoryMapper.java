/*
 * Turns one imported tag's history settings into a "history" object on the output node, or into
 * notes when a setting cannot carry over. The static map builds a one-shot instance holding the
 * props, tag context and notes. The instance map checks the enable flag, the data type and the
 * store, then runs provider, sampling (which uses deadband and duration) and unsupported in that
 * order. Each early exit passes the whole history property group to props.consume, and every
 * non-exit path consumes each property it reads or deliberately skips.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.util.Locale;
import java.util.UUID;

/**
 * Maps Ignition history settings to SCADAOps history targeting.
 *
 * <p>Whatever cannot be kept is reported through the notes.
 */
final class HistoryMapper {

    /**
     * Every history property this class handles; each early exit in map consumes the whole list at
     * once, so no member of the group is left behind when history is off or refused.
     */
    private static final String[] PROPERTIES = {
            "historyProvider",
            "historicalDeadband",
            "historicalDeadbandMode",
            "historicalDeadbandStyle",
            "sampleMode",
            "historySampleRate",
            "historySampleRateUnits",
            "historyMaxAge",
            "historyMaxAgeUnits",
            "historyTimeDeadband",
            "historyTimeDeadbandUnits",
            "historyTagGroup"
    };

    private final Props props;
    private final TagContext context;
    private final Notes notes;

    private HistoryMapper(Props props, TagContext context, Notes notes) {
        this.props = props;
        this.context = context;
        this.notes = notes;
    }

    static void map(Props props, IgnitionDataTypes.DataType type, TagContext context, Notes notes, ObjectNode out) {
        new HistoryMapper(props, context, notes).map(type, out);
    }

    private void map(IgnitionDataTypes.DataType type, ObjectNode out) {
        // Checked first, so a bound flag is dropped with a note rather than read by the boolean
        // test below.
        if (Props.binding(props.get("historyEnabled"))) {
            notes.drop("historyEnabled", "a bound history flag cannot be imported");
            props.consume(PROPERTIES);
            return;
        }
        // An absent flag counts as false: history stays off and no note is written.
        if (!props.bool("historyEnabled", false)) {
            props.consume(PROPERTIES);
            return;
        }
        if (type.dataType().equals("STRUCT")) {
            notes.drop("historyEnabled", "Ignition and SCADAOps keep no history of documents");
            props.consume(PROPERTIES);
            return;
        }
        // Outside a type definition a store id is required; inside one, a missing id still enables
        // history, just without a storeId field.
        final UUID store = context.request.defaultHistoryStoreId();
        if (store == null && !context.inType()) {
            notes.drop("historyEnabled", "no defaultHistoryStoreId was given");
            props.consume(PROPERTIES);
            return;
        }
        final var history = out.putObject("history");
        history.put("enabled", true);
        if (store != null) {
            history.put("storeId", store.toString());
        } else {
            // Inside a type definition no store is given: the member
            // records to the only configured store.
            notes.info("historyEnabled: the member records to the only configured store");
        }

        provider();
        sampling(type, history);
        unsupported();
    }

    private void provider() {
        // The provider name is only reported in a note; the history object never names a provider.
        final String provider = props.text("historyProvider");
        if (provider != null && !provider.isBlank()) {
            notes.info("historyProvider: " + provider + " is recorded to the default history store");
        }
    }

    private void sampling(IgnitionDataTypes.DataType type, ObjectNode history) {
        final String mode = props.choice("sampleMode");
        // Periodic sampling takes its interval from the sample rate; max age and the deadband have
        // no effect in this mode, so they are consumed unused.
        if ("periodic".equals(mode)) {
            final var rate = duration("historySampleRate", "historySampleRateUnits");
            history.put("mode", "PERIODIC");
            if (rate != null) {
                history.put("maxInterval", rate.toString());
            } else {
                notes.drop("historySampleRate", "no usable rate; the store's default period");
            }
            props.consume("historyMaxAge", "historyMaxAgeUnits",
                    "historicalDeadband", "historicalDeadbandMode");
            return;
        }
        // Any other mode, including an absent one, falls back to on-change recording; only
        // onchange and absent pass without a note.
        if ("taggroup".equals(mode)) {
            notes.drop("sampleMode", "TagGroup sampling is recorded on change");
        } else if (mode != null && !mode.equals("onchange")) {
            notes.drop("sampleMode", "the sample mode " + mode + " is not known; recorded on change");
        }
        // The rate serves only periodic mode, so here it is consumed without effect.
        props.consume("historySampleRate", "historySampleRateUnits");

        // Written before deadband(), which may replace it with DEADBAND.
        history.put("mode", "CHANGE");
        deadband(type, history);
        // On change, max age sets the longest gap between records; for example 10 with units MIN
        // gives PT10M.
        final var maxAge = duration("historyMaxAge", "historyMaxAgeUnits");
        if (maxAge != null) {
            history.put("maxInterval", maxAge.toString());
        }
    }

    private void deadband(IgnitionDataTypes.DataType type, ObjectNode history) {
        final String mode = props.choice("historicalDeadbandMode");
        final Double value = Props.number(props.get("historicalDeadband"));
        // A missing, zero or negative deadband, or mode off (code 2), leaves the mode at CHANGE;
        // any mode other than percent (code 1), including none, is taken as an absolute deadband.
        if (value == null || value <= 0 || "off".equals(mode) || "2".equals(mode)) {
            return;
        }
        if ("percent".equals(mode) || "1".equals(mode)) {
            notes.drop("historicalDeadband", "a percent history deadband cannot be imported");
        } else if (!type.numeric()) {
            notes.drop("historicalDeadband", "a history deadband applies to numeric tags only");
        } else if (!Double.isFinite(value)) {
            notes.drop("historicalDeadband", "a history deadband must be a finite number");
        } else {
            history.put("mode", "DEADBAND");
            history.put("deadband", PropertyMapper.decimal(value));
        }
    }

    private void unsupported() {
        final String style = props.choice("historicalDeadbandStyle");
        // An absent or auto style passes silently; any other style only earns a note.
        if (style != null && !style.equals("auto")) {
            notes.drop("historicalDeadbandStyle", "the deadband style " + style + " is not imported");
        }
        if (props.has("historyTimeDeadband")) {
            notes.drop("historyTimeDeadband", "a minimum time between samples is not imported");
        }
        // The units are consumed whether or not a time deadband was given.
        props.consume("historyTimeDeadbandUnits");
        if (props.has("historyTagGroup")) {
            notes.drop("historyTagGroup", "history is sampled from the tag's own values");
        }
    }

    private Duration duration(String field, String unitsField) {
        final Double value = Props.number(props.get(field));
        final String units = props.text(unitsField);
        // A missing, zero or negative value yields null with no note; callers decide what that
        // means.
        if (value == null || value <= 0) {
            return null;
        }
        // Units default to milliseconds. Example: 1.5 with units sec gives round(1.5 times 1000) =
        // 1500 ms, so PT1.5S; unknown units map to 0, so millis is 0 and the field is dropped with
        // a note.
        final long millis = Math.round(value * unitMillis(units == null ? "MS" : units));
        if (millis <= 0) {
            notes.drop(unitsField, "the units " + units + " are not supported");
            return null;
        }
        return Duration.ofMillis(millis);
    }

    private static long unitMillis(String units) {
        // Matched regardless of case and surrounding blanks; anything unlisted returns 0, which
        // duration() treats as unsupported.
        return switch (units.trim().toUpperCase(Locale.ROOT)) {
            case "MS" -> 1L;
            case "SEC" -> 1_000L;
            case "MIN" -> 60_000L;
            case "HOUR" -> 3_600_000L;
            case "DAY" -> 86_400_000L;
            case "WEEK" -> 604_800_000L;
            default -> 0L;
        };
    }
}
