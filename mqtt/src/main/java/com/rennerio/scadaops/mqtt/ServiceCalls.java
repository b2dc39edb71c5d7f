/*
 * Builds a java.lang.reflect.Proxy that implements a service contract. Its one handler routes
 * every contract method through ServiceHandle.call with an Invocation for that call, then
 * reflectively invokes the same method on the target that call provides. Object methods are
 * answered locally, and exceptions from the target are unwrapped, so callers see them as if they
 * had called the target directly.
 */
package com.rennerio.scadaops.mqtt;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

/**
 * Dynamic proxies for service contracts ({@link #through}): one dispatch covers every
 * method of the contract without any per-operation code.
 *
 * <p>Every call goes through {@link ServiceHandle#call}. When the first argument is an
 * {@link Invocation}, it is the call's context; otherwise the context from the
 * {@code fallback} is used.
 */
final class ServiceCalls {

    private ServiceCalls() {
    }

    /**
     * A proxy for contract {@code T} that serves requests through {@code handle}.
     *
     * @param contract the service contract interface
     * @param fallback context used when the caller passed no {@link Invocation}
     */
    static <T> T through(ServiceHandle<T> handle, Class<T> contract, Supplier<Invocation> fallback) {
        Object proxy = Proxy.newProxyInstance(
                contract.getClassLoader(),
                new Class<?>[]{contract},
                (self, method, args) -> {
                    // equals, hashCode and toString never reach the handle: equality is identity,
                    // the hash is identity-based, and toString names the contract.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "equals" -> self == args[0];
                            case "hashCode" -> System.identityHashCode(self);
                            default -> "ServiceCalls[" + contract.getSimpleName() + "]";
                        };
                    }
                    // args is null for methods without parameters, hence the null check; an
                    // Invocation anywhere but the first position is passed on as an ordinary
                    // argument, and the fallback supplies the context.
                    Invocation invocation = (args != null && args.length > 0 && args[0] instanceof Invocation i)
                            ? i
                            : fallback.get();
                    return handle.call(invocation, target -> {
                        try {
                            // The full args array is forwarded unchanged, the leading Invocation
                            // included.
                            return method.invoke(target, args);
                        } catch (InvocationTargetException e) {
                            Throwable cause = e.getCause();
                            // RuntimeExceptions and Errors are rethrown unwrapped; a checked cause,
                            // which no contract declares, becomes a Failure with code UNAVAILABLE
                            // that carries it as its cause.
                            if (cause instanceof RuntimeException r) {
                                throw r;
                            }
                            if (cause instanceof Error err) {
                                throw err;
                            }
                            throw (Failure) new Failure(Failure.Code.UNAVAILABLE, "Service call failed")
                                    .initCause(cause);
                        } catch (IllegalAccessException e) {
                            throw new Failure(Failure.Code.UNAVAILABLE, "Service not accessible");
                        }
                    });
                });
        // The cast always succeeds, because the proxy implements contract.
        return contract.cast(proxy);
    }
}
