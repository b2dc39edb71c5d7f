/*
 * The threads every OPC UA client of the module shares: one scheduler (reconnects, probes, browse
 * token sweeps), one executor, one Netty event loop and one wheel timer for the transports. They
 * belong to the module, so closing it ends them all when the module stops.
 */
package com.rennerio.scadaops.opcua;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.HashedWheelTimer;
import org.eclipse.milo.opcua.stack.core.Stack;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.transport.client.tcp.OpcTcpClientTransportConfigBuilder;

final class MiloResources implements AutoCloseable {

    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(2, threads("opcua-scheduler"));
    private final ExecutorService executor = Executors.newCachedThreadPool(threads("opcua-executor"));
    private final NioEventLoopGroup eventLoop = new NioEventLoopGroup(0, threads("opcua-netty"));
    private final HashedWheelTimer wheelTimer = new HashedWheelTimer(threads("opcua-timer"));

    ScheduledExecutorService scheduler() {
        return scheduler;
    }

    /** Puts a client transport on the shared threads, with the given timeouts. */
    void configure(OpcTcpClientTransportConfigBuilder builder, int connectTimeoutMs, int requestTimeoutMs) {
        builder.setConnectTimeout(Unsigned.uint(connectTimeoutMs))
                .setAcknowledgeTimeout(Unsigned.uint(requestTimeoutMs))
                .setExecutor(executor)
                .setScheduledExecutor(scheduler)
                .setEventLoop(eventLoop)
                .setWheelTimer(wheelTimer);
    }

    @Override
    public void close() {
        scheduler.shutdownNow();
        executor.shutdownNow();
        // Waits (bounded) so no event-loop thread still runs when the module's class loader closes;
        // Milo's shared threads (the hosted servers' transports, the self-test's client) end meanwhile.
        var ending = eventLoop.shutdownGracefully();
        Stack.releaseSharedResources(20, TimeUnit.SECONDS);
        ending.awaitUninterruptibly(20, TimeUnit.SECONDS);
        wheelTimer.stop();
    }

    private static ThreadFactory threads(String name) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
