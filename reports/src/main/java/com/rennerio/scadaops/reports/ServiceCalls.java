/*
 * Turns a service contract interface into a dynamic proxy whose every business method runs inside
 * handle.call, so callers use the contract as if it were the service itself. The Invocation for
 * each call comes from the call's first argument when it is one, and otherwise from the fallback
 * supplier, which is consulted fresh on every call.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

/** Routes calls on a service contract through a {@link ServiceHandle}. */
final class ServiceCalls {

    /**
     * Only the static factory is used; no instances are made.
     */
    private ServiceCalls() {
    }

    /**
     * A proxy of {@code contract} whose every method call runs through {@code handle}.
     * A leading {@link Invocation} argument is honored; otherwise {@code fallback} supplies one.
     */
    static <T> T through(ServiceHandle<T> handle, Class<T> contract, Supplier<Invocation> fallback) {
        // Proxy requires contract to be an interface visible from its own class loader.
        var proxy = Proxy.newProxyInstance(contract.getClassLoader(), new Class<?>[] {contract}, (self, method, args) -> {
                // Object's methods are answered locally with identity equality, identity hash and
                // a fixed text, so they never go through the handle.
                if (method.getDeclaringClass() == Object.class) {
                    return switch (method.getName()) {
                        case "equals" -> self == args[0];
                        case "hashCode" -> System.identityHashCode(self);
                        default -> "ServiceCalls[" + contract.getSimpleName() + "]";
                    };
                }
                // args is null for methods with no parameters, hence the null check.
                Invocation invocation = args != null && args.length > 0 && args[0] instanceof Invocation i
                    ? i : fallback.get();
                return handle.call(invocation, target -> {
                    try {
                        // The target receives the original arguments, including any leading
                        // Invocation.
                        return method.invoke(target, args);
                    } catch (InvocationTargetException failure) {
                        // Runtime exceptions and errors, including a Failure from the service, are
                        // rethrown unchanged; a checked exception becomes a generic UNAVAILABLE
                        // Failure without its cause.
                        var cause = failure.getCause();
                        if (cause instanceof RuntimeException e) throw e;
                        if (cause instanceof Error e) throw e;
                        throw new Failure(Failure.Code.UNAVAILABLE, "Service call failed");
                    } catch (IllegalAccessException failure) {
                        throw new Failure(Failure.Code.UNAVAILABLE, "Service not accessible");
                    }
                });
            });
        return contract.cast(proxy);
    }
}
