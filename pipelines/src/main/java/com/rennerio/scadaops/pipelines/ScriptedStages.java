/*
 * Defines the two script-backed stage kinds, JavaScript and a JSONata expression, on a shared base
 * whose accept calls evaluate and routes what comes back. Each subclass reads its settings and
 * compiles its source in its constructor, so a syntax error surfaces as a configuration error on
 * the source field, with line and column formatted by syntax. For every event, evaluate hands the
 * event and run.meta() to its runtime together with the stage's time limit.
 */
package com.rennerio.scadaops.pipelines;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The script stages.
 *
 * <p>{@link Scripted} owns everything the two engines share - placing the
 * result at a target on a copy of the event, or replacing the event with it;
 * an undefined answer drops the event with a note; and {@code onError}
 * decides whether a failure ends the run, passes the event unchanged, or
 * places null.
 */
final class ScriptedStages
{
	private ScriptedStages()
	{
	}

	static final int MAX_SOURCE = 64 * 1024;
	static final int MAX_BINDINGS = 64;

	abstract static class Scripted extends Stage
	{
		final String target;
		final boolean each;
		final String onError;
		final long timeoutMs;

		Scripted(final Graph.StageNode node, final Cfg c)
		{
			super(node.id(), node.kind());
			// Optional; null means the result replaces the event rather than being placed inside a
			// copy.
			target = c.path("target", false);
			each = c.choice("emit", "VALUE", "VALUE", "EACH").equals("EACH");
			onError = c.choice("onError", "ERROR", "ERROR", "PASS", "NULL");
			// Defaults to 1,000 ms, with 10 and 30,000 as the bounds handed to Cfg.
			timeoutMs = c.integer("timeoutMs", 1_000L, 10L, 30_000L);
		}

		/** The script's answer for one event; an undefined answer drops it. */
		abstract Object evaluate(Run run, Object event);

		abstract boolean undefined(Object value);

		@Override
		final void accept(final Run run, final String from, final Object event, final Out out)
		{
			final Object result;

			try
			{
				// Only a StageFailure from evaluate reaches onError. Failures raised later by
				// place in this method propagate directly.
				result = evaluate(run, event);
			}
			catch (final StageFailure failure)
			{
				handle(run, event, failure, out);
				return;
			}

			if (undefined(result))
			{
				run.note(id, "the result was undefined; the event was dropped");
				return;
			}
			// EACH with a list emits one event per item, so an empty list emits nothing. EACH with
			// a non-list result emits it once, like VALUE.
			if (each && result instanceof final List<?> items)
			{
				for (final Object item : items)
				{
					out.emit("out", place(event, item));
				}
				return;
			}

			out.emit("out", place(event, result));
		}

		private void handle(final Run run, final Object event, final StageFailure failure, final Out out)
		{
			// Any value other than PASS or NULL, including the default ERROR, rethrows the
			// failure.
			switch (onError)
			{
				case "PASS" ->
				{
					run.diagnostic(id, failure.getMessage() + "; the event passed unchanged");
					out.emit("out", event);
				}
				case "NULL" ->
				{
					run.diagnostic(id, failure.getMessage() + "; the result was set to null");
					// A path error from place here propagates as a StageFailure and does not go
					// through onError a second time.
					out.emit("out", place(event, null));
				}
				default -> throw failure;
			}
		}

		private Object place(final Object event, final Object value)
		{
			if (target == null)
			{
				return value;
			}
			try
			{
				// Works on Paths.copy of the event, and turns Paths' IllegalArgumentException into
				// a StageFailure that keeps its message.
				return Paths.set(Paths.copy(event), target, value);
			}
			catch (final IllegalArgumentException e)
			{
				throw new StageFailure(e.getMessage());
			}
		}
	}

	static final class JavaScript extends Scripted
	{
		final JsRuntime.Compiled script;
		final long maxInstructions;

		JavaScript(final Graph.StageNode node, final Cfg c)
		{
			super(node, c);
			// Defaults to 10 million, with 10,000 and 1 billion as the bounds handed to Cfg.
			maxInstructions = c.integer("maxInstructions", 10_000_000L, 10_000L, 1_000_000_000L);
			final String source = c.required("script", MAX_SOURCE);
			try
			{
				script = JsRuntime.compile(source);
			}
			catch (final JsRuntime.SyntaxError e)
			{
				throw c.bad("script", syntax(e.line, e.column, e.getMessage()));
			}
			c.done();
		}

		@Override
		Object evaluate(final Run run, final Object event)
		{
			return JsRuntime.run(script, event, run.meta(), timeoutMs, maxInstructions);
		}

		@Override
		boolean undefined(final Object value)
		{
			return value == JsRuntime.UNDEFINED;
		}
	}

	static final class Jsonata extends Scripted
	{
		final JsonataRuntime.Compiled expression;
		final int maxDepth;
		/** Named values computed from the event before each evaluation. */
		final Map<String, Expr> bindings = new LinkedHashMap<>();

		Jsonata(final Graph.StageNode node, final Cfg c)
		{
			super(node, c);
			maxDepth = (int) c.integer("maxDepth", 100L, 1L, 1_000L);
			for (final Map.Entry<String, String> e : c.stringMap("bindings", MAX_BINDINGS, 4096).entrySet())
			{
				final String name = e.getKey();
				final String field = "bindings." + name;
				// The first character is a letter or underscore, and the name has at most 64
				// characters in all. For example, "_x1" is accepted and "1x" is refused.
				if (!name.matches("[A-Za-z_][A-Za-z0-9_]{0,63}"))
				{
					throw new Cfg.Invalid(field, "must be a name of letters, digits and underscores");
				}
				if (name.equals("meta"))
				{
					throw new Cfg.Invalid(field, "'meta' is bound to the metadata");
				}
				try
				{
					bindings.put(name, Expr.compile(e.getValue()));
				}
				catch (final IllegalArgumentException invalid)
				{
					throw new Cfg.Invalid(field, invalid.getMessage());
				}
			}
			final String source = c.required("expression", MAX_SOURCE);
			try
			{
				expression = JsonataRuntime.compile(source);
			}
			catch (final JsonataRuntime.SyntaxError e)
			{
				throw c.bad("expression", syntax(e.line, e.column, e.getMessage()));
			}
			c.done();
		}

		@Override
		Object evaluate(final Run run, final Object event)
		{
			// Bindings are recomputed for every event, in declaration order, from the event, the
			// current metadata and the clock's now, then passed to the runtime next to meta.
			final Map<String, Object> values = new LinkedHashMap<>();
			for (final Map.Entry<String, Expr> e : bindings.entrySet())
			{
				values.put(e.getKey(), e.getValue().value(event, run.meta(), run.now()));
			}
			return JsonataRuntime.run(expression, event, run.meta(), values, timeoutMs, maxDepth);
		}

		@Override
		boolean undefined(final Object value)
		{
			return value == JsonataRuntime.UNDEFINED;
		}
	}

	static String syntax(final int line, final int column, final String message)
	{
		return "line " + line + ", column " + column + ": " + message;
	}
}
