/*
 * One list, get, put and delete surface over an object store, made by a Factory from parsed
 * settings and a Secret that S3Store reads on each request.
 */
package com.rennerio.scadaops.objects;

import com.rennerio.scadaops.sdk.objects.ObjectStoreService;

import java.time.Duration;

/**
 * The S3 and Azure Blob talker under one surface.
 */
interface Store {

    /**
     * cursor is null for the first page, and S3Store returns a null cursor after the last.
     */
    ObjectStoreService.ObjectPage list(String prefix, String cursor, int max, Duration timeout);

    ObjectStoreService.StoredObject get(String key, long maxBytes, Duration timeout);

    /**
     * Write one object. {@code ifNoneMatch} is the create-only guard.
     */
    ObjectStoreService.PutResult put(String key, byte[] bytes, String contentType,
                  boolean ifNoneMatch, Duration timeout);

    void delete(String key, Duration timeout);

    /** Creates a store from its settings and its secret. */
    @FunctionalInterface
    interface Factory {
        Store create(StoreSettings settings, Secret secret);
    }

    /** The secret, read when it is needed. */
    @FunctionalInterface
    interface Secret {
        String read();
    }
}
