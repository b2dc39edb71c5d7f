/*
 * Decides which audited actions are written to the trail for each of the four levels. kindOf sorts
 * an action identifier into a Kind by comparing its string value with the fixed identifiers, and
 * records answers whether the current level keeps that Kind. parse turns the stored setting text
 * back into a level.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.Locale;

/**
 * What the audit trail records, stored as the kernel setting
 * {@code audit.level}.
 *
 * <p>Actions fall into four kinds:</p>
 * <ul>
 *   <li><b>Level</b> — changes of the level and of the trail's own
 *       retention and archiving; recorded at every level.</li>
 *   <li><b>Critical</b> — every action not classified otherwise.</li>
 *   <li><b>Manual</b> — MCP and AI calls, script runs and chart starts.</li>
 *   <li><b>Automated</b> — pipeline API calls and history ingestion.</li>
 * </ul>
 */
public enum AuditLevel {
    /** Only changes of the level and of the trail's configuration. */
    OFF,
    /** Level changes and critical configuration only. */
    CRITICAL,
    /** Plus manual operation. */
    MANUAL_WRITES,
    /** Plus automated operation: pipelines and history ingestion. */
    ALL_WRITES;

    /**
     * Used as the level when no setting is stored, so by default manual operation is recorded but
     * automated operation is not.
     */
    public static final AuditLevel DEFAULT = MANUAL_WRITES;
    public static final String SETTING = "audit.level";

    /** The action of changing the level. */
    public static final NamespacedId CHANGE =
            new NamespacedId("com.rennerio.scadaops/audit.level");

    /**
     * Whether an act of {@code kind} is recorded at this level.
     */
    public boolean records(Kind kind) {
        // The levels are cumulative: MANUAL_WRITES records LEVEL, CRITICAL and MANUAL actions but
        // not AUTOMATED ones, and even OFF records LEVEL.
        return switch (kind) {
            case LEVEL -> true;
            case CRITICAL -> this != OFF;
            case MANUAL -> this == MANUAL_WRITES || this == ALL_WRITES;
            case AUTOMATED -> this == ALL_WRITES;
        };
    }

    /**
     * The category of an action. Unknown actions are critical.
     */
    public static Kind kindOf(NamespacedId action) {
        // Comparison is on the identifiers' string values, so any identifier with the same text is
        // classified the same way.
        String a = action.value();
        if (a.equals(CHANGE.value())) {
            return Kind.LEVEL;
        }
        // Retention and archive changes are classified with level changes so that they are
        // recorded even at OFF.
        if (a.equals(AuditRetention.CHANGE.value()) || a.equals(AuditRetention.ARCHIVE.value())) {
            return Kind.LEVEL; // configuration about the trail itself
        }
        if (a.equals("com.rennerio.scadaops/pipelines.api")
                || a.equals("com.rennerio.scadaops/history.ingest")) {
            return Kind.AUTOMATED;
        }
        if (a.equals("com.rennerio.scadaops/mcp.call")
                || a.equals("com.rennerio.scadaops/ai.call")
                || a.equals(SCRIPT_RUN.value()) || a.equals(CHART_START.value())) {
            return Kind.MANUAL;
        }
        return Kind.CRITICAL;
    }

    /** Runs of scripts, recorded as manual operation. */
    public static final NamespacedId SCRIPT_RUN =
            new NamespacedId("com.rennerio.scadaops/scripts.run");

    /** Starts of charts, recorded as manual operation. */
    public static final NamespacedId CHART_START =
            new NamespacedId("com.rennerio.scadaops/charts.start");

    public enum Kind { LEVEL, CRITICAL, MANUAL, AUTOMATED }

    /** Parses a stored level; null or an unknown name is a {@link Failure}. */
    public static AuditLevel parse(String text) {
        try {
            if (text != null) {
                // Surrounding whitespace and letter case are ignored, so " manual_writes " parses
                // as MANUAL_WRITES; null skips this and reaches the Failure below.
                return valueOf(text.strip().toUpperCase(Locale.ROOT));
            }
        } catch (IllegalArgumentException e) {
            // Refused below.
        }
        throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                "audit.level must be OFF, CRITICAL, MANUAL_WRITES or ALL_WRITES");
    }
}
