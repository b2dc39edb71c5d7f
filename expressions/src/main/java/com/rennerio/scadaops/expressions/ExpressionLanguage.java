/*
 * Public entry points of the expression engine. compile rejects null arguments and delegates to
 * the compiler. functions returns the built-in catalogue, or that catalogue merged with registered
 * extension descriptors, where a built-in name always wins.
 */
package com.rennerio.scadaops.expressions;

import com.rennerio.scadaops.sdk.expressions.FunctionType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** The expression language's entry points: compiling a source and the function
 * catalogue. */
public final class ExpressionLanguage {

    /** The expression language version. */
    public static final int VERSION = 1;

    /** The maximum source length. */
    public static final int MAX_SOURCE = 4096;

    private ExpressionLanguage() {
    }

    /** Compiles a source against an option set. */
    public static CompileResult compile(String source, CompileOptions options) {
        Objects.requireNonNull(source);
        Objects.requireNonNull(options);
        return Compiler.compile(source, options);
    }

    /** The built-in catalogue. */
    public static List<FunctionDescriptor> functions() {
        return Functions.ALL;
    }

    /** The built-in catalogue plus the registered extension functions that do not
     * shadow one (built-ins win), sorted by name. */
    public static List<FunctionDescriptor> functions(List<FunctionType> registered) {
        // With no registrations, Functions.ALL is returned as is, without copying or re-sorting.
        if (registered.isEmpty())
            return Functions.ALL;
        List<FunctionDescriptor> all = new ArrayList<>(Functions.ALL);
        for (var type : registered) {
            var d = type.descriptor();
            // An extension that Functions.lookup finds under its own name is dropped, so it can
            // never shadow a built-in in the catalogue.
            if (Functions.lookup(d.name()) != null)
                continue;
            all.add(External.describe(d));
        }
        // The sort compares lower-cased names under Locale.ROOT, so the order does not depend on
        // the default locale. Names equal ignoring case are then ordered by exact name, putting
        // "ABS" before "abs".
        all.sort(Comparator
                .comparing((FunctionDescriptor d) -> d.name().toLowerCase(Locale.ROOT))
                .thenComparing(FunctionDescriptor::name));
        // The merged list is returned as an unmodifiable copy.
        return List.copyOf(all);
    }
}
