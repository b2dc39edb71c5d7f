/*
 * Builds an Ast from the tokens of Lexer.lex. Each precedence method calls the next-tighter one:
 * or, and, not, comparison, bitor, xor, bitand, shift, additive, multiplicative, unary, power,
 * then postfix indexing over primary. All of them share the token cursor pos and two counters.
 * nodes is bumped by every node built through node(). nesting is raised by enter() before
 * recursing into a bracket or prefix operand and lowered when that returns. Each node records its
 * source range and height, and node() checks the height against MAX_DEPTH. Any error throws
 * CompileFailure with the offending token range, so parse either returns a whole tree or throws.
 */
package com.rennerio.scadaops.expressions;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Recursive-descent parser for the expression grammar, one method per precedence level,
 * loosest binding first. The node, nesting and height limits are checked inline, and
 * every failure quotes the offending source text and its character position so the UI
 * can point at it directly.
 *
 * <p>{@code and}, {@code or}, {@code xor} and {@code not} are case-insensitive keywords
 * and cannot be used as operands.
 */
final class Parser {

    /** Hard ceiling on syntax nodes, enforced while parsing so blowup fails fast. */
    static final int MAX_NODES = 1024;
    /** Hard ceiling on combined nesting and on tree height. */
    static final int MAX_DEPTH = 64;

    private final String src;
    /**
     * Always ends with EOF, and next() never moves past it, so pos stays in range.
     */
    private final List<Lexer.Token> tokens;
    private int pos;
    /**
     * Counts every node in the whole parse and is never reset.
     */
    private int nodes;
    /**
     * The current count of open brackets and prefix operators. Because the count goes down again
     * after each one closes, it measures depth, not total count.
     */
    private int nesting;

    private Parser(String src, List<Lexer.Token> tokens) {
        this.src = src;
        this.tokens = tokens;
    }

    /** Parses one complete expression, rejecting anything left after it. */
    static Ast parse(String src) {
        Parser parser = new Parser(src, Lexer.lex(src));
        Ast result = parser.expression();
        Lexer.Token next = parser.peek();
        // Leftover tokens are an error, so "1 2" fails on the '2'.
        if (next.type() != Lexer.T.EOF) {
            throw new CompileFailure(next.start(), next.end(),
                    "Unexpected '" + parser.text(next) + "' after the expression");
        }
        return result;
    }

    private Ast expression() {
        return or();
    }

    private Ast or() {
        Ast left = and();
        // "||" and the keyword "or" are the same operator. The loop makes chains left-associative:
        // "a or b or c" becomes OR(OR(a, b), c).
        while (peek().type() == Lexer.T.OROR || keyword(peek(), "or")) {
            next();
            left = binary(Ast.Op.OR, left, and());
        }
        return left;
    }

    private Ast and() {
        Ast left = not();
        while (peek().type() == Lexer.T.ANDAND || keyword(peek(), "and")) {
            next();
            left = binary(Ast.Op.AND, left, not());
        }
        return left;
    }

    /**
     * '!' and "not" sit at this level, looser than comparison, so "!a = b" parses as NOT(a = b).
     */
    private Ast not() {
        Lexer.Token token = peek();
        if (token.type() != Lexer.T.BANG && !keyword(token, "not")) {
            return comparison();
        }
        next();
        // Each prefix adds one to nesting, so a long run such as "!!!!..." fails once it exceeds
        // MAX_DEPTH instead of recursing without bound.
        enter(token);
        Ast operand = not();
        nesting--;
        return node(new Ast.Unary(token.start(), operand.end(), Ast.Op.NOT, operand,
                operand.height() + 1));
    }

    private Ast comparison() {
        Ast left = bitor();
        // Comparison is non-associative: at most one operator per level, with bitor operands on
        // both sides.
        Ast.Op op = comparisonOp(peek());
        if (op == null) {
            return left;
        }
        next();
        Ast result = binary(op, left, bitor());
        Lexer.Token chained = peek();
        // A second comparison operator, as in "a < b < c", is reported at that operator.
        if (comparisonOp(chained) != null) {
            throw new CompileFailure(chained.start(), chained.end(),
                    "Comparisons cannot be chained; combine them with 'and'");
        }
        return result;
    }

    private Ast bitor() {
        Ast left = bitxor();
        while (peek().type() == Lexer.T.PIPE) {
            next();
            left = binary(Ast.Op.BITOR, left, bitxor());
        }
        return left;
    }

    private Ast bitxor() {
        Ast left = bitand();
        // Only the keyword "xor" means bitwise xor; '^' is power. The levels bind | loosest, then
        // xor, then &.
        while (keyword(peek(), "xor")) {
            next();
            left = binary(Ast.Op.BITXOR, left, bitand());
        }
        return left;
    }

    private Ast bitand() {
        Ast left = shift();
        while (peek().type() == Lexer.T.AMP) {
            next();
            left = binary(Ast.Op.BITAND, left, shift());
        }
        return left;
    }

    private Ast shift() {
        Ast left = additive();
        while (peek().type() == Lexer.T.SHL || peek().type() == Lexer.T.SHR) {
            // next() returns the operator token it consumed, so one call both advances and decides
            // the operator.
            Ast.Op op = next().type() == Lexer.T.SHL ? Ast.Op.SHL : Ast.Op.SHR;
            left = binary(op, left, additive());
        }
        return left;
    }

    private Ast additive() {
        Ast left = multiplicative();
        while (peek().type() == Lexer.T.PLUS || peek().type() == Lexer.T.MINUS) {
            Ast.Op op = next().type() == Lexer.T.PLUS ? Ast.Op.ADD : Ast.Op.SUB;
            left = binary(op, left, multiplicative());
        }
        return left;
    }

    private Ast multiplicative() {
        Ast left = unary();
        while (true) {
            Ast.Op op = switch (peek().type()) {
                case STAR -> Ast.Op.MUL;
                case SLASH -> Ast.Op.DIV;
                case PERCENT -> Ast.Op.MOD;
                default -> null;
            };
            if (op == null) {
                return left;
            }
            next();
            left = binary(op, left, unary());
        }
    }

    /**
     * Prefix operators recurse into themselves, so "--x" is NEG(NEG(x)). Their operand goes
     * through power(), so "-2^2" is -(2^2).
     */
    private Ast unary() {
        Lexer.Token token = peek();
        Ast.Op op = switch (token.type()) {
            case MINUS -> Ast.Op.NEG;
            case PLUS -> Ast.Op.PLUS;
            case TILDE -> Ast.Op.BITNOT;
            default -> null;
        };
        if (op == null) {
            return power();
        }
        next();
        enter(token);
        Ast operand = unary();
        nesting--;
        return node(new Ast.Unary(token.start(), operand.end(), op, operand, operand.height() + 1));
    }

    /** {@code ^} is right-associative ({@code 2 ^ 3 ^ 2 = 512}) and binds tighter than unary minus. */
    private Ast power() {
        // Indexing attaches before '^', so "a[0]^2" indexes first.
        Ast base = postfix(primary());
        if (peek().type() != Lexer.T.CARET) {
            return base;
        }
        Lexer.Token caret = next();
        enter(caret);
        // The exponent is parsed through unary(), which allows "2^-1" and makes a further '^'
        // belong to the exponent.
        Ast exponent = unary();
        nesting--;
        return binary(Ast.Op.POW, base, exponent);
    }

    private Ast primary() {
        // The token is consumed before dispatch; at EOF next() does not advance, so the EOF case
        // below reports the end position.
        Lexer.Token token = next();
        return switch (token.type()) {
            case INT -> node(new Ast.IntLit(token.start(), token.end(), (BigInteger) token.value()));
            case FLOAT -> node(new Ast.FloatLit(token.start(), token.end(), (Double) token.value()));
            case STRING -> node(new Ast.StrLit(token.start(), token.end(), (String) token.value()));
            case REF -> node(new Ast.Ref(token.start(), token.end(), (String) token.value()));
            case IDENT -> {
                String name = (String) token.value();
                // Locale.ROOT keeps the lowercasing independent of the default locale, for example
                // the Turkish dotted and dotless i.
                String lower = name.toLowerCase(Locale.ROOT);
                // An identifier followed by '(' is always a call, even "true" or a keyword
                // reaching this level, and the name keeps its source case. Whether the function
                // exists is not checked here.
                if (peek().type() == Lexer.T.LPAREN) {
                    yield call(token, name);
                }
                yield switch (lower) {
                    case "null" -> node(new Ast.NullLit(token.start(), token.end()));
                    case "true", "false" ->
                            node(new Ast.BoolLit(token.start(), token.end(), lower.equals("true")));
                    case "and", "or", "xor", "not" -> throw new CompileFailure(
                            token.start(), token.end(), "Expected an operand but found '" + name + "'");
                    default -> throw new CompileFailure(token.start(), token.end(),
                            "Unknown identifier '" + Lexer.clip(name)
                                    + "'; reference signals as {path} or call a function");
                };
            }
            case LPAREN -> {
                // Parentheses add nesting but build no node, so they do not raise the tree height.
                enter(token);
                Ast inner = expression();
                Lexer.Token close = next();
                if (close.type() != Lexer.T.RPAREN) {
                    throw new CompileFailure(close.start(), close.end(),
                            "Expected ')' to close '(' at " + token.start());
                }
                nesting--;
                yield inner;
            }
            case EOF -> throw new CompileFailure(token.start(), token.end(),
                    "Unexpected end of expression");
            default -> throw new CompileFailure(token.start(), token.end(),
                    "Expected an operand but found '" + text(token) + "'");
        };
    }

    /** Chains any number of {@code [index]} selections onto a primary. */
    private Ast postfix(Ast target) {
        Ast result = target;
        // Selections chain left to right: "a[0][1]" is Index(Index(a, 0), 1).
        while (peek().type() == Lexer.T.LBRACK) {
            Lexer.Token open = next();
            enter(open);
            Ast index = expression();
            Lexer.Token close = next();
            if (close.type() != Lexer.T.RBRACK) {
                throw new CompileFailure(close.start(), close.end(),
                        close.type() == Lexer.T.EOF
                                ? "Unexpected end of expression; expected ']' to close '[' at "
                                + open.start() : "Expected ']' to close '[' at " + open.start());
            }
            nesting--;
            result = node(new Ast.Index(result.start(), close.end(), result, index,
                    Math.max(result.height(), index.height()) + 1));
        }
        return result;
    }

    private Ast call(Lexer.Token nameToken, String name) {
        // Always the LPAREN that primary saw before calling this method.
        Lexer.Token open = next();
        enter(open);
        List<Ast> args = new ArrayList<>();
        int height = 0;
        // An immediate ')' means an empty argument list, as in "f()".
        if (peek().type() != Lexer.T.RPAREN) {
            while (true) {
                Ast arg = expression();
                args.add(arg);
                height = Math.max(height, arg.height());
                // Each argument must be followed by ',' or ')'. A trailing comma, as in "f(1,)",
                // fails inside expression() on the ')'.
                Lexer.Token separator = next();
                if (separator.type() == Lexer.T.RPAREN) {
                    break;
                }
                if (separator.type() != Lexer.T.COMMA) {
                    throw new CompileFailure(separator.start(), separator.end(),
                            separator.type() == Lexer.T.EOF
                                    ? "Unexpected end of expression; expected ')' to close "
                                    + name + "(" : "Expected ',' or ')' but found '"
                                    + text(separator) + "'");
                }
            }
        } else {
            next();
        }
        nesting--;
        // In both branches the closing ')' was the last token consumed, so it sits just before
        // pos.
        Lexer.Token close = tokens.get(pos - 1);
        // The name's end offset is stored separately from the whole call's range. Height is one
        // more than the tallest argument, so "f()" has height 1.
        return node(new Ast.Call(nameToken.start(), close.end(), name, nameToken.end(),
                List.copyOf(args), height + 1));
    }

    private Ast binary(Ast.Op op, Ast left, Ast right) {
        return node(new Ast.Binary(left.start(), right.end(), op, left, right,
                Math.max(left.height(), right.height()) + 1));
    }

    private Ast node(Ast node) {
        // Counting every node as it is made means an oversized input fails at node 1025 without
        // first building the whole tree.
        if (++nodes > MAX_NODES) {
            throw new CompileFailure(node.start(), node.end(),
                    "Expression has more than " + MAX_NODES + " syntax nodes");
        }
        // Left-associative chains add one level of height per operator, so a long "a + b + c ..."
        // can fail here even with no brackets.
        if (node.height() > MAX_DEPTH) {
            throw new CompileFailure(node.start(), node.end(),
                    "Expression nests deeper than " + MAX_DEPTH + " levels");
        }
        return node;
    }

    /** Bounds nesting so parse recursion stays bounded. */
    private void enter(Lexer.Token token) {
        if (++nesting > MAX_DEPTH) {
            throw new CompileFailure(token.start(), token.end(),
                    "Expression nests deeper than " + MAX_DEPTH + " levels");
        }
    }

    private static Ast.Op comparisonOp(Lexer.Token token) {
        return switch (token.type()) {
            case EQ -> Ast.Op.EQ;
            case NE -> Ast.Op.NE;
            case LT -> Ast.Op.LT;
            case LE -> Ast.Op.LE;
            case GT -> Ast.Op.GT;
            case GE -> Ast.Op.GE;
            default -> null;
        };
    }

    /**
     * Matching ignores case, so "AND" and "And" also count as the keyword.
     */
    private static boolean keyword(Lexer.Token token, String word) {
        return token.type() == Lexer.T.IDENT
                && ((String) token.value()).equalsIgnoreCase(word);
    }

    private Lexer.Token peek() {
        return tokens.get(pos);
    }

    private Lexer.Token next() {
        Lexer.Token token = tokens.get(pos);
        // At EOF the cursor stays put, so repeated calls keep returning the EOF token.
        if (token.type() != Lexer.T.EOF) {
            pos++;
        }
        return token;
    }

    private String text(Lexer.Token token) {
        // EOF has an empty range, so it is described in words instead of being quoted from the
        // source.
        if (token.type() == Lexer.T.EOF) {
            return "end of expression";
        }
        return Lexer.printable(Lexer.clip(src.substring(token.start(), token.end())));
    }

}
