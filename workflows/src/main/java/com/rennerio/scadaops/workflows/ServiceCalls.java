/*
 * Wraps a ServiceHandle in a dynamic proxy of the contract interface. On each call the proxy picks
 * an invocation, taking the first argument when it is an Invocation and otherwise the fallback,
 * then passes handle.call a function that reflectively invokes the same method on the target.
 * Exceptions from the target are unwrapped so callers see the service's own failures.
 */
package com.rennerio.scadaops.workflows;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

/**
 * Per-call delegation of an optional service: a proxy implementing the
 * contract whose every method runs through {@link ServiceHandle#call}, so each
 * call goes to the current service instance with the invocation it names.
 * Methods without an {@code Invocation} leading parameter run under the given
 * fallback.
 */
final class ServiceCalls {

    private ServiceCalls() {
    }

    static <T> T through(ServiceHandle<T> handle, Class<T> contract,
            Supplier<Invocation> fallback) {
        Object proxy = Proxy.newProxyInstance(
                contract.getClassLoader(), new Class<?>[] {contract},
                (self, method, args) -> {
                    // equals, hashCode and toString are answered by the proxy itself and never
                    // reach the service: equality is identity, and the text names the contract.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "equals" -> self == args[0];
                            case "hashCode" -> System.identityHashCode(self);
                            default -> "ServiceCalls[" + contract.getSimpleName() + "]";
                        };
                    }
                    Invocation invocation;
                    // args is null for methods with no parameters, so it is checked before
                    // indexing.
                    if (args != null && args.length > 0 && args[0] instanceof Invocation i) {
                        invocation = i;
                    } else {
                        // The fallback is asked once per call, so each call gets its own
                        // invocation.
                        invocation = fallback.get();
                    }
                    return handle.call(invocation, target -> {
                        try {
                            // The original arguments, including a leading Invocation, go to the
                            // target unchanged.
                            return method.invoke(target, args);
                        } catch (InvocationTargetException failure) {
                            Throwable cause = failure.getCause();
                            // Unchecked exceptions and errors are rethrown as they are; only
                            // checked causes are replaced by an UNAVAILABLE Failure.
                            if (cause instanceof RuntimeException re) {
                                throw re;
                            }
                            if (cause instanceof Error err) {
                                throw err;
                            }
                            throw new Failure(Failure.Code.UNAVAILABLE,
                                    "Service call failed");
                        } catch (IllegalAccessException failure) {
                            throw new Failure(Failure.Code.UNAVAILABLE,
                                    "Service not accessible");
                        }
                    });
                });
        return contract.cast(proxy);
    }
}
