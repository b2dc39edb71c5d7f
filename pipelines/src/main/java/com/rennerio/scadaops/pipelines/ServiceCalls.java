/*
 * Wraps a service contract in a dynamic proxy, so each contract method runs inside
 * ServiceHandle.call with an Invocation. The handle supplies the target, and the method is then
 * invoked on it reflectively. Object's own methods are answered by the proxy itself and never
 * reach the handle.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

/** Adapts a service contract so every call goes through its handle. */
final class ServiceCalls
{
	private ServiceCalls()
	{
	}

	/**
	 * A proxy for the contract that runs each call through the handle.
	 *
	 * <p>A call whose first argument is an Invocation uses it as the call's
	 * context; any other call takes the fallback's. Failures of the target
	 * that are not unchecked become an UNAVAILABLE failure.
	 */
	static <T> T through(final ServiceHandle<T> handle, final Class<T> contract,
		final Supplier<Invocation> fallback)
	{
		final Object proxy = Proxy.newProxyInstance(contract.getClassLoader(), new Class<?>[]{contract},
			(self, method, args) ->
			{
				// Only equals, hashCode and toString reach here from Object. equals and hashCode
				// use identity, and toString gives a label such as "ServiceCalls[SqlService]".
				if (method.getDeclaringClass() == Object.class)
				{
					return switch (method.getName())
					{
						case "equals" -> self == args[0];
						case "hashCode" -> System.identityHashCode(self);
						default -> "ServiceCalls[" + contract.getSimpleName() + "]";
					};
				}
				// args is null for a method with no parameters. The fallback is called anew on
				// each call, but only when no Invocation was passed first.
				final Invocation invocation = args != null && args.length > 0
					&& args[0] instanceof final Invocation i ? i : fallback.get();
				return handle.call(invocation, target ->
				{
					try
					{
						// The original arguments, including a leading Invocation, go to the target
						// unchanged.
						return method.invoke(target, args);
					}
					catch (final InvocationTargetException e)
					{
						final Throwable cause = e.getCause();
						// Unchecked exceptions and errors are rethrown as the target threw them. A
						// checked one becomes a generic UNAVAILABLE failure and loses its own
						// message.
						if (cause instanceof final RuntimeException r)
						{
							throw r;
						}
						if (cause instanceof final Error err)
						{
							throw err;
						}
						throw new Failure(Failure.Code.UNAVAILABLE, "Service call failed");
					}
					catch (final IllegalAccessException e)
					{
						throw new Failure(Failure.Code.UNAVAILABLE, "Service not accessible");
					}
				});
			});
		return contract.cast(proxy);
	}
}
