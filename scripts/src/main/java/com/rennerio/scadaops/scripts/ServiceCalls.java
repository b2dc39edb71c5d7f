/*
 * Builds a dynamic proxy for a service contract so that every contract method runs inside
 * handle.call, which receives the call's Invocation and a function that applies the method
 * reflectively to the target it is given. Object methods never reach the handle. Exceptions thrown
 * by the target are unwrapped, or else turned into a Failure.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

/**
 * Routes service calls made by scripts through a {@link ServiceHandle}.
 */
final class ServiceCalls {

    private ServiceCalls() {}

    /**
     * Proxies {@code contract} through {@code handle.call}: a leading {@link Invocation} argument is
     * used as the call's invocation, otherwise {@code fallback} supplies one. Object methods are
     * answered by the proxy itself.
     */
    static <T> T through(ServiceHandle<T> handle, Class<T> contract, Supplier<Invocation> fallback) {
        Object proxy = Proxy.newProxyInstance(contract.getClassLoader(), new Class<?>[]{contract},
                (self, method, args) -> {
                    // equals, hashCode and toString are answered locally by identity, so two
                    // proxies are equal only when they are the same object.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "equals" -> self == args[0];
                            case "hashCode" -> System.identityHashCode(self);
                            default -> "ServiceCalls[" + contract.getSimpleName() + "]";
                        };
                    }
                    // Only the first argument is inspected, and fallback is consulted on each call
                    // that lacks one; the whole args array, including a leading Invocation, is
                    // still passed on to the target method.
                    Invocation invocation = args != null && args.length > 0
                            && args[0] instanceof Invocation i ? i : fallback.get();
                    return handle.call(invocation, target -> {
                        try {
                            // Reflective invoke wraps whatever the target throws. Unchecked
                            // exceptions and errors are rethrown as they are, so the caller sees
                            // the target's own failure; checked ones become an UNAVAILABLE Failure
                            // that does not carry the cause.
                            return method.invoke(target, args);
                        } catch (InvocationTargetException e) {
                            Throwable cause = e.getCause();
                            if (cause instanceof RuntimeException r) {
                                throw r;
                            }
                            if (cause instanceof Error err) {
                                throw err;
                            }
                            throw new Failure(Failure.Code.UNAVAILABLE, "Service call failed");
                        } catch (IllegalAccessException e) {
                            throw new Failure(Failure.Code.UNAVAILABLE, "Service not accessible");
                        }
                    });
                });
        return contract.cast(proxy);
    }
}
