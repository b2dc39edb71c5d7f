/*
 * Couples compilation with the function listing so that both see the same functions. over() asks
 * its supplier afresh on each call, while LIBRARY uses only the language's built-in functions.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.expressions.CompileOptions;
import com.rennerio.scadaops.expressions.CompileResult;
import com.rennerio.scadaops.expressions.ExpressionLanguage;
import com.rennerio.scadaops.expressions.FunctionDescriptor;
import com.rennerio.scadaops.sdk.expressions.FunctionType;

import java.util.List;
import java.util.function.Supplier;

/**
 * Compilation and the function catalog, behind one interface so that both use the same functions.
 */
public interface ExpressionEngine {

    /** Compiles one source text against the functions this engine exposes. */
    CompileResult compile(String sourceText, CompileOptions options);

    /** The functions this engine exposes. */
    List<FunctionDescriptor> functions();

    /** An engine that adds the functions the supplier returns at each call. */
    static ExpressionEngine over(Supplier<List<FunctionType>> functions) {
        return new ExpressionEngine() {
            @Override public CompileResult compile(String source, CompileOptions options) {
                // The supplier is read on every call, so functions added since the last call are
                // included; compile and functions() can see different lists if it changes between
                // calls.
                return ExpressionLanguage.compile(source, options.withFunctions(functions.get()));
            }

            @Override public List<FunctionDescriptor> functions() {
                return ExpressionLanguage.functions(functions.get());
            }
        };
    }

    /** The library's own functions only. */
    ExpressionEngine LIBRARY = new ExpressionEngine() {
        @Override public CompileResult compile(String source, CompileOptions options) {
            // Options pass through unchanged, so only functions the options already carry, plus
            // the library's own, are available.
            return ExpressionLanguage.compile(source, options);
        }

        @Override public List<FunctionDescriptor> functions() {
            return ExpressionLanguage.functions();
        }
    };
}
