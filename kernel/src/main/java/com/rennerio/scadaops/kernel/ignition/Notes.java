/*
 * Collects, in order, the lines written while importing one artefact and derives a verdict from
 * them. Any refusal or error makes the outcome unsupported; otherwise any drop makes it partial.
 * Each line carries an optional property name, which copyAbout uses to hand a subset of lines to
 * another Notes, for example when a scratch collection is filtered down to the properties a patch
 * touched. Missing references are kept apart from the lines and held once each.
 */
package com.rennerio.scadaops.kernel.ignition;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * What the import wrote down about one artefact. Every property that was
 * dropped, defaulted or guessed is recorded so the operator can read the
 * list.
 */
final class Notes {

    enum Outcome { CONVERTED, PARTIAL, UNSUPPORTED }

    private enum Kind { INFO, DROP, REFUSE, ERROR }

    /**
     * format prefixes the property when there is one and marks errors, so an error about database
     * reads "error: database: ...".
     */
    private record Line(Kind kind, String property, String text) {
        String format() {
            String body = property == null ? text : property + ": " + text;
            return kind == Kind.ERROR ? "error: " + body : body;
        }
    }

    private final List<Line> lines = new ArrayList<>();
    /**
     * Kept apart from lines, so missing references never change refused or outcome.
     */
    private final List<String> missing = new ArrayList<>();

    /**
     * Records, once, a reference to something the export did not carry.
     */
    void missing(String kind, String reference) {
        String text = kind + " " + reference;
        // A linear contains check keeps first-seen order with no duplicates.
        if (!missing.contains(text)) missing.add(text);
    }

    List<String> missing() {
        return List.copyOf(missing);
    }

    void drop(String property, String why) {
        lines.add(new Line(Kind.DROP, property, why));
    }

    void info(String text) {
        lines.add(new Line(Kind.INFO, null, text));
    }

    /**
     * The whole artefact is outside what SCADAOps can hold, not one
     * property of it.
     */
    void refuse(String property, String why) {
        lines.add(new Line(Kind.REFUSE, property, why));
    }

    void refuse(String why) {
        refuse(null, why);
    }

    /**
     * The artefact is well-formed but was aimed at the wrong place, such as
     * a database connection that maps to nothing for this target. Unlike
     * {@link #refuse} it is not a verdict on the artefact itself.
     */
    void error(String property, String why) {
        lines.add(new Line(Kind.ERROR, property, why));
    }

    /**
     * Errors count as refusals here, so either kind stops a body from being produced.
     */
    boolean refused() {
        return lines.stream().anyMatch(l -> l.kind() == Kind.REFUSE || l.kind() == Kind.ERROR);
    }

    /** Whether any line is an error. */
    boolean error() {
        return lines.stream().anyMatch(l -> l.kind() == Kind.ERROR);
    }

    Outcome outcome() {
        if (refused()) return Outcome.UNSUPPORTED;
        boolean partial = lines.stream().anyMatch(l -> l.kind() == Kind.DROP);
        return partial ? Outcome.PARTIAL : Outcome.CONVERTED;
    }

    List<String> lines() {
        return lines.stream().map(Line::format).toList();
    }

    /**
     * Carry lines about {@code properties} into {@code into}; refusals are
     * carried as drops. Property paths may be {@code name} or
     * {@code name[index]}; they are matched on the root.
     */
    void copyAbout(Set<String> properties, Notes into) {
        for (Line l : lines) {
            // Lines with no property are never carried; that includes every info line and every
            // refuse(why). Example: a line about alarms[2] is carried when properties contains
            // alarms.
            if (l.property() == null || !properties.contains(root(l.property()))) continue;
            switch (l.kind()) {
                // Info lines are added again already formatted, so their property becomes part of
                // the text.
                case INFO -> into.info(l.format());
                case DROP, REFUSE -> into.drop(l.property(), l.text());
                case ERROR -> into.error(l.property(), l.text());
            }
        }
    }

    private static String root(String property) {
        int cut = property.indexOf('[');
        return cut < 0 ? property : property.substring(0, cut);
    }
}
