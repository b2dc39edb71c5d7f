package com.rennerio.scadaops.sdk.pipelines;

/**
 * A live trigger instance: started with {@link #start} and stopped with {@link #close}.
 */
public interface TriggerInstance extends AutoCloseable {
    /** Start pushing work. */
    void start();

    /** Stop the instance; narrows {@link AutoCloseable#close} to throw no checked exception. */
    @Override
    void close();
}
