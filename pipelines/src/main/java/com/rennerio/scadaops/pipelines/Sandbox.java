/*
 * Runs script callables on a shared daemon pool with a bounded wait, and converts engine values
 * into platform values. run wraps each task in Watched, whose synchronized finish and abandon keep
 * the shared ABANDONED counter right whichever of the two happens first. failure maps whatever the
 * task threw to a StageFailure. Converters charge every number and string they produce to one
 * Size, which throws as soon as the running total passes MAX_RESULT_BYTES.
 */
package com.rennerio.scadaops.pipelines;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Where a pipeline's code runs.
 *
 * <p>A script runs on a dedicated pool of daemon threads and its submitter
 * waits for it, up to its time limit plus a short grace. A run that does not
 * stop by then is abandoned: the submitter stops waiting and the run is
 * counted until it finishes. Once {@link #MAX_ABANDONED} abandoned runs are
 * still alive, new scripts are refused.
 *
 * <p>Pool threads use this class's loader as their context loader.
 */
final class Sandbox
{
	private Sandbox()
	{
	}

	private static final System.Logger LOG = System.getLogger(Sandbox.class.getName());
	static final int MAX_RESULT_BYTES = 64 * 1024;
	static final int MAX_ABANDONED = 4;
	private static final long GRACE_MS = 250;
	/**
	 * 2^53 as a double; every whole number up to this magnitude is exactly representable, so the
	 * cast to long in number(double) loses nothing.
	 */
	private static final double MAX_SAFE = 9007199254740992d;
	private static final AtomicInteger ABANDONED = new AtomicInteger();
	private static final AtomicLong THREADS = new AtomicLong();
	private static final ClassLoader LOADER = Sandbox.class.getClassLoader();
	/**
	 * A cached pool creates threads on demand with no fixed size, so the ABANDONED check in run is
	 * what refuses new work.
	 */
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r ->
	{
		// Threads are numbered from 1 through the THREADS counter.
		final Thread t = new Thread(r, "scadaops-pipelines-sandbox-" + THREADS.incrementAndGet());
		t.setDaemon(true);
		t.setContextClassLoader(LOADER);
		return t;
	});

	/**
	 * Runs work with this class's loader as the thread's context loader and
	 * restores the previous loader afterwards. Checked exceptions are wrapped.
	 */
	static <T> T withLoader(final Callable<T> work)
	{
		final Thread thread = Thread.currentThread();
		// The previous loader is captured before switching, so the finally block can restore it
		// even when work throws.
		final ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(LOADER);
		try
		{
			return work.call();
		}
		catch (final RuntimeException e)
		{
			throw e;
		}
		catch (final Exception e)
		{
			// Runtime exceptions are rethrown unchanged by the clause above; only checked ones are
			// wrapped, with the original kept as the cause.
			throw new IllegalStateException(e);
		}
		finally
		{
			thread.setContextClassLoader(previous);
		}
	}

	static <T> T run(final Callable<T> task, final long timeoutMillis,
		final String timeoutMessage)
	{
		final int abandoned = ABANDONED.get();
		// With MAX_ABANDONED at 4, once four abandoned runs are still alive every new call fails
		// here until one of them finishes.
		if (abandoned >= MAX_ABANDONED)
		{
			throw new StageFailure("script engines are unavailable: " + abandoned
				+ " earlier runs have not stopped");
		}

		final Watched<T> watched = new Watched<>(task);
		final Future<T> future = POOL.submit(watched);

		try
		{
			// The wait is the limit plus GRACE_MS; for example, a 1000 ms limit waits up to 1250
			// ms.
			return future.get(timeoutMillis + GRACE_MS, TimeUnit.MILLISECONDS);
		}
		catch (final TimeoutException e)
		{
			// Stop waiting; the run is counted until it finishes.
			watched.abandon();
			// cancel(true) interrupts the pool thread. An engine that ignores the interrupt keeps
			// running and stays counted until Watched.finish runs.
			future.cancel(true);
			throw new StageFailure(timeoutMessage);
		}
		catch (final InterruptedException e)
		{
			// Restores the interrupt flag that the interrupted get cleared, so the caller's thread
			// can still see it.
			Thread.currentThread().interrupt();
			future.cancel(true);
			throw new StageFailure("the run was interrupted");
		}
		catch (final ExecutionException e)
		{
			// The cause is whatever the task itself threw, unwrapped from the executor's
			// ExecutionException.
			throw failure(e.getCause());
		}
	}

	private static StageFailure failure(final Throwable cause)
	{
		if (cause instanceof final StageFailure failure)
		{
			// A StageFailure raised inside the script is passed on unchanged, message and all.
			return failure;
		}
		if (cause instanceof StackOverflowError)
		{
			return new StageFailure("the run overflowed its stack");
		}
		if (cause instanceof OutOfMemoryError)
		{
			// Unlike a stack overflow, the out-of-memory error is kept as the cause.
			return new StageFailure("the run ran out of memory", cause);
		}
		// An engine that broke: the log gets the details, the stage only the type.
		LOG.log(System.Logger.Level.WARNING, "Script engine failure", cause);
		return new StageFailure("the script engine failed: " + cause.getClass().getSimpleName());
	}

	/**
	 * Pairs the finish with the abandon so the counter cannot leak: a run is
	 * counted only once it is abandoned, and uncounted when it then finishes.
	 */
	private static final class Watched<T> implements Callable<T>
	{
		private final Callable<T> task;
		/**
		 * Both flags are read and written only inside the synchronized methods, under the Watched
		 * monitor.
		 */
		private boolean abandoned;
		private boolean finished;

		Watched(final Callable<T> task)
		{
			this.task = task;
		}

		@Override
		public T call() throws Exception
		{
			try
			{
				return task.call();
			}
			finally
			{
				// Placed in finally, so a task that throws still settles the abandoned count.
				finish();
			}
		}

		private synchronized void finish()
		{
			finished = true;
			if (abandoned)
			{
				ABANDONED.decrementAndGet();
				LOG.log(System.Logger.Level.INFO, "An abandoned script run stopped");
			}
		}

		synchronized void abandon()
		{
			// A run that already finished is never counted, for example when the task completes
			// just as the wait times out. A second abandon also counts nothing.
			if (finished || abandoned)
			{
				return;
			}
			abandoned = true;
			final int now = ABANDONED.incrementAndGet();
			LOG.log(System.Logger.Level.WARNING, "A script run did not stop at its time limit; "
				+ now + " abandoned run(s) still running");
		}
	}

	/** A budget in bytes: whatever charges it cannot charge it past the limit. */
	static final class Size
	{
		/**
		 * Only ever grows; a Size is never reset, so one instance covers one whole result.
		 */
		private long bytes;

		void add(final long n)
		{
			// The charge is added before the check, so the call that crosses the limit throws. For
			// example, 65,530 bytes plus 10 gives 65,540, which is over 65,536.
			bytes += n;
			if (bytes > MAX_RESULT_BYTES)
			{
				throw new StageFailure("the result is larger than " + MAX_RESULT_BYTES + " bytes");
			}
		}
	}

	/** Engine numbers become the values the rest of the platform understands. */
	static BigDecimal number(final Number n, final Size size)
	{
		final BigDecimal out;
		// BigDecimal is kept as it is, and BigInteger and the integral boxed types convert
		// exactly. Every other Number, Float and Double included, goes through its double value.
		if (n instanceof final BigDecimal d)
		{
			out = d;
		}
		else if (n instanceof final BigInteger i)
		{
			out = new BigDecimal(i);
		}
		else if (n instanceof Long || n instanceof Integer || n instanceof Short
			|| n instanceof Byte)
		{
			out = BigDecimal.valueOf(n.longValue());
		}
		else
		{
			out = number(n.doubleValue());
		}
		// Charges the length of the BigDecimal's toString; for example, 12.5 charges 4.
		size.add(out.toString().length());
		return out;
	}

	private static BigDecimal number(final double d)
	{
		if (Double.isNaN(d))
		{
			throw new StageFailure("the result contains NaN");
		}
		if (Double.isInfinite(d))
		{
			throw new StageFailure("the result contains an infinite number");
		}
		// Whole doubles within the safe integer range (2^53) become integers.
		if (d == Math.rint(d) && Math.abs(d) <= MAX_SAFE)
		{
			return BigDecimal.valueOf((long) d);
		}
		// The literal's own digits, not binary's expansion of them: 0.29 is
		// not 0.290000000000000012212453270876722...
		return BigDecimal.valueOf(d);
	}

	/** Charges the text and its quotes against the budget. */
	static String string(final CharSequence s, final Size size)
	{
		// For example, "abc" charges 5: three characters plus two quotes.
		size.add(s.length() + 2L);
		return s.toString();
	}

	/** The ISO instant of a date-like value, or null when it is not one. */
	static String date(final Object value)
	{
		// Date is tested before the java.time types. Any other value, such as a LocalDateTime with
		// no offset, gives null.
		if (value instanceof final Date d)
		{
			return d.toInstant().toString();
		}
		if (value instanceof final Instant i)
		{
			return i.toString();
		}
		if (value instanceof final OffsetDateTime t)
		{
			return t.toInstant().toString();
		}
		if (value instanceof final ZonedDateTime t)
		{
			return t.toInstant().toString();
		}
		return null;
	}

	/**
	 * Line and column (both from 1) of a character offset, for findings that
	 * point at the script. The offset is clamped to the source.
	 */
	static int[] position(final String source, final int offset)
	{
		int line = 1;
		int column = 1;
		// The offset is clamped to 0 through source.length(): a negative offset gives (1, 1), and
		// a too-large one counts the whole source.
		final int end = Math.min(Math.max(offset, 0), source.length());
		for (int i = 0; i < end; i++)
		{
			if (source.charAt(i) == '\n')
			{
				line++;
				column = 1;
			}
			else
			{
				column++;
			}
		}
		return new int[]{line, column};
	}

}
