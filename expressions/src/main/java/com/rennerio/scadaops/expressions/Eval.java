/*
 * Functional interface that compiled nodes implement; it is evaluated per frame.
 */
package com.rennerio.scadaops.expressions;

/**
 * A compiled node: {@code eval} returns the node's value for a frame, or
 * {@code null} for NULL.
 */
@FunctionalInterface
interface Eval {
    Object eval(Frame frame);
}
