/*
 * The sealed interface lets consumers switch exhaustively over the ten node kinds. Leaf records
 * always report height 1. Composite records store height as a component, so whoever builds them
 * must supply the correct value. Unary and binary forms are told apart by node type, not by
 * operator symbol.
 */
package com.rennerio.scadaops.expressions;

import java.math.BigInteger;
import java.util.List;

/** The parsed expression tree. Every node carries its source span. */
sealed interface Ast permits Ast.IntLit, Ast.FloatLit, Ast.StrLit, Ast.BoolLit, Ast.NullLit, Ast.Ref, Ast.Unary,
    Ast.Binary, Ast.Index, Ast.Call {

  int start();

  int end();

  /** The node's subtree height; leaves are 1. */
  int height();

  /** Operators with their source symbols. */
  enum Op {
    /**
     * NEG shares "-" with SUB, and PLUS shares "+" with ADD, so a symbol alone does not identify
     * an Op.
     */
    NEG("-"),
    PLUS("+"),
    BITNOT("~"),
    NOT("not"),
    OR("or"),
    AND("and"),
    EQ("="),
    NE("!="),
    LT("<"),
    LE("<="),
    GT(">"),
    GE(">="),
    BITOR("|"),
    /**
     * Exclusive-or is spelled as the word "xor", because "^" belongs to POW.
     */
    BITXOR("xor"),
    BITAND("&"),
    SHL("<<"),
    SHR(">>"),
    ADD("+"),
    SUB("-"),
    MUL("*"),
    DIV("/"),
    MOD("%"),
    POW("^");

    final String symbol;

    Op(String symbol) {
      this.symbol = symbol;
    }

    /**
     * Only the six relational operators count; AND and OR are not comparisons.
     */
    boolean comparison() {
      return this == EQ || this == NE || this == LT || this == LE || this == GT || this == GE;
    }
  }

  /**
   * BigInteger holds a literal of any size; nothing in this record limits it to long range.
   */
  record IntLit(int start, int end, BigInteger value) implements Ast {

    @Override
    public int height() {
      return 1;
    }
  }

  record FloatLit(int start, int end, double value) implements Ast {

    @Override
    public int height() {
      return 1;
    }
  }

  record StrLit(int start, int end, String value) implements Ast {

    @Override
    public int height() {
      return 1;
    }
  }

  record BoolLit(int start, int end, boolean value) implements Ast {

    @Override
    public int height() {
      return 1;
    }
  }

  record NullLit(int start, int end) implements Ast {

    @Override
    public int height() {
      return 1;
    }
  }

  /** A reference by path, such as {@code Line_1.Temperature}. */
  record Ref(int start, int end, String path) implements Ast {

    @Override
    public int height() {
      return 1;
    }
  }

  /** {@code NOT x} and unary {@code -x}/{@code +x}/{@code ~x}: one shape, branched on {@code op}. */
  record Unary(int start, int end, Op op, Ast operand, int height) implements Ast {}

  /** Dyadic: the arithmetic, bitwise, shift, comparison, and logical operators. */
  record Binary(int start, int end, Op op, Ast left, Ast right, int height) implements Ast {}

  /** {@code target[index]}. */
  record Index(int start, int end, Ast target, Ast index, int height) implements Ast {}

  /** {@code name(args)}. {@code nameEnd} is the end of the call name. */
  record Call(int start, int end, String name, int nameEnd, List<Ast> args, int height) implements Ast {}
}
