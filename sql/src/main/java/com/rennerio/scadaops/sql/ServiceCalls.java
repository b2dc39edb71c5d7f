/*
 * Builds a dynamic proxy that implements the requested contract interface and sends each contract
 * method through ServiceHandle.call together with an Invocation. That Invocation is either the one
 * the caller passed as the first argument or a fresh one from the supplier. Inside the handle's
 * callback the same method is invoked reflectively on the target. Runtime exceptions and errors
 * thrown by the target pass through unchanged, and every other failure becomes a Failure with code
 * UNAVAILABLE.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

/**
 * Turns a {@link ServiceHandle} into the contract the caller asked for, routing every call through
 * the handle together with an {@link Invocation}.
 */
final class ServiceCalls {
    private ServiceCalls() {}

    /**
     * A typed view over a service. A method whose first argument is already an
     * {@link Invocation} is forwarded with that invocation. A method without one falls back
     * to {@code defaultInvocation}.
     */
    static <T> T through(ServiceHandle<T> handle, Class<T> contract, Supplier<Invocation> defaultInvocation) {
        Object proxy = Proxy.newProxyInstance(
                contract.getClassLoader(),
                new Class<?>[] { contract },
                (instance, method, arguments) -> {
                    // Object methods are answered locally and never reach the handle: equality and
                    // hash code follow proxy identity, and the default branch (toString) names the
                    // contract.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "equals" -> instance == arguments[0];
                            case "hashCode" -> System.identityHashCode(instance);
                            default -> "ServiceCalls[" + contract.getSimpleName() + "]";
                        };
                    }
                    // arguments is null for a no-argument method, hence the null check; the
                    // supplier is only called when no leading Invocation was given, once per such
                    // call.
                    Invocation invocation = arguments != null && arguments.length > 0
                            && arguments[0] instanceof Invocation fromCaller
                            ? fromCaller : defaultInvocation.get();
                    return handle.call(invocation, target -> {
                        try {
                            // The original arguments are passed on unchanged, including a leading
                            // Invocation.
                            return method.invoke(target, arguments);
                        } catch (InvocationTargetException invocationTargetException) {
                            Throwable cause = invocationTargetException.getCause();
                            if (cause instanceof RuntimeException runtime) {
                                throw runtime;
                            }
                            if (cause instanceof Error error) {
                                throw error;
                            }
                            // The cause of a checked exception is dropped here; only the generic
                            // message reaches the caller.
                            throw new Failure(Failure.Code.UNAVAILABLE, "Service call failed");
                        } catch (IllegalAccessException illegalAccessException) {
                            throw new Failure(Failure.Code.UNAVAILABLE, "Service not accessible");
                        }
                    });
                });
        return contract.cast(proxy);
    }
}
