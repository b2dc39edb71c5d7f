/*
 * Wraps a ServiceHandle in a dynamic proxy of the contract interface, so every contract call
 * passes through handle.call with an Invocation chosen per call. The proxy answers Object methods
 * itself and picks the invocation. It then invokes the method reflectively on the service the
 * handle supplies and translates reflective failures into exceptions callers already expect.
 */
package com.rennerio.scadaops.opcua;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

/**
 * Cross-bundle service call that carries its own invocation.
 * <p>
 * The proxy routes every contract call through the handle with an explicit
 * invocation: the one passed as the call's first argument if there is one,
 * otherwise the fallback's.
 */
final class ServiceCalls {

    private ServiceCalls() {
    }

    /**
     * @param fallback the invocation for calls that bring none of their own
     */
    static <T> T through(ServiceHandle<T> handle, Class<T> contract,
            Supplier<Invocation> fallback) {
        Object proxy = Proxy.newProxyInstance(
                contract.getClassLoader(), new Class<?>[] {contract},
                (self, method, args) -> {
                    // equals, hashCode and toString are answered by the proxy with identity
                    // semantics and never reach the handle.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "equals" -> self == args[0];
                            case "hashCode" -> System.identityHashCode(self);
                            default -> "ServiceCalls[" + contract.getSimpleName() + "]";
                        };
                    }
                    // A leading Invocation argument is used as is; otherwise
                    // the fallback supplies one.
                    Invocation chosen = args != null && args.length > 0
                            && args[0] instanceof Invocation given
                            ? given : fallback.get();
                    // The fallback supplier is asked only when the call has no leading Invocation.
                    // Either way the service receives the original arguments unchanged, including
                    // that Invocation.
                    return handle.call(chosen, service -> {
                        try {
                            // args is null for a method without parameters, which Method.invoke
                            // accepts.
                            return method.invoke(service, args);
                        } catch (InvocationTargetException e) {
                            // Runtime exceptions and errors from the service propagate unchanged.
                            // A checked exception becomes a Failure with code UNAVAILABLE, and its
                            // message is not carried over.
                            Throwable cause = e.getCause();
                            if (cause instanceof RuntimeException r) throw r;
                            if (cause instanceof Error err) throw err;
                            throw new Failure(Failure.Code.UNAVAILABLE,
                                    "Service call failed");
                        } catch (IllegalAccessException e) {
                            throw new Failure(Failure.Code.UNAVAILABLE,
                                    "Service not accessible");
                        }
                    });
                });
        // The cast checks that the proxy implements the contract before it is returned as T.
        return contract.cast(proxy);
    }
}
