/*
 * Holds the checked form of one Ast node: its result kind and an Eval closure. Factories build the
 * plain, array, constant and failed forms, and the queries test for failure, for DYNAMIC and for
 * the element kind. Array element kinds always pass through Values.knownElement before being
 * stored.
 */
package com.rennerio.scadaops.expressions;

import com.rennerio.scadaops.sdk.data.TypedValue;

/**
 * The type-checked form of one node: its result kind, closure-compiled evaluator and
 * syntax node.
 *
 * @param node     the syntax node
 * @param constant {@code eval} ignores its frame and returns {@link #value}
 * @param value    the folded value when {@code constant}, otherwise null
 * @param type     the result kind, or null when type checking failed
 * @param element  ARRAY-typed nodes' element kind; non-array nodes carry null
 */
record Typed(TypedValue.Kind type, Eval eval, Ast node, boolean constant, Object value,
        TypedValue.Kind element) {

    static Typed of(TypedValue.Kind type, Eval eval, Ast node) {
        // A non-array node carries no element kind, so elementKind() reports DYNAMIC.
        return new Typed(type, eval, node, false, null, null);
    }

    /** An ARRAY-typed node with the given element kind. */
    static Typed array(TypedValue.Kind element, Eval eval, Ast node) {
        return new Typed(TypedValue.Kind.ARRAY, eval, node, false, null, Values.knownElement(element));
    }

    static Typed constant(TypedValue.Kind type, Object value, Ast node) {
        // The closure ignores its frame and returns the same value object on every call.
        return new Typed(type, frame -> value, node, true, value, null);
    }

    /** Placeholder for a node that failed to type-check. */
    static Typed failed(Ast node) {
        // eval is null, so the node cannot be evaluated; a null type is what failed() tests.
        return new Typed(null, null, node, false, null, null);
    }

    boolean failed() {
        return type == null;
    }

    boolean dynamic() {
        return type == Values.DYNAMIC;
    }

    /** DYNAMIC for any non-ARRAY node or an unknown element. */
    TypedValue.Kind elementKind() {
        return element == null ? Values.DYNAMIC : element;
    }

    /** Attaches a derived element kind to an ARRAY-typed node; any other node is unchanged. */
    Typed withElement(TypedValue.Kind kind) {
        // The eval, constant flag and value carry over to the new record unchanged.
        if (type != TypedValue.Kind.ARRAY) {
            return this;
        }
        return new Typed(type, eval, node, constant, value, Values.knownElement(kind));
    }

}
