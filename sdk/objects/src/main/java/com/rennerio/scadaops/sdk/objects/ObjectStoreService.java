/*
 * Declares the contract for an owner-scoped binary object store: list, get, put and delete each
 * take an Invocation and an owner UUID, and the nested records carry their results. Each record
 * validates in its compact constructor, so a malformed result fails when it is built instead of
 * reaching callers. Paging works by passing one ObjectPage's cursor into the next list call. Of
 * the limit constants, the records enforce only the page cap.
 */
package com.rennerio.scadaops.sdk.objects;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The object store: owner-scoped storage for binary objects.
 *
 * <p>Every call is scoped to an owner id. Objects carry an ETag.
 */
public interface ObjectStoreService {

    /** Service family authority. */
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/objects");
    /** Use authority within the family. */
    NamespacedId USE = new NamespacedId("com.rennerio.scadaops/objects.use");

    /** Hard cap on one listing page. */
    int MAX_LIST = 1000;
    /** Maximum key length. */
    int MAX_KEY_LENGTH = 1024;
    /** Maximum object size (64 MiB). */
    long MAX_OBJECT_BYTES = 64L * 1024 * 1024;

    /** One object's metadata. */
    record ObjectInfo(
            String key,
            long size,
            Instant lastModified,
            String etag) {

        /**
         * Only key must be non-null; lastModified and etag may be null, and size zero is accepted
         * for an empty object.
         */
        public ObjectInfo {
            Objects.requireNonNull(key);
            if (size < 0) throw new IllegalArgumentException("Negative size");
        }
    }

    /** A listing page with a cursor for the next page. */
    record ObjectPage(List<ObjectInfo> objects, String cursor) {

        public ObjectPage {
            // Copying happens before the size check, so the check sees a snapshot; List.copyOf
            // rejects a null list or null elements, and later changes to the caller's list don't
            // reach the page.
            objects = List.copyOf(objects);
            // A page of exactly 1000 entries passes; 1001 throws.
            if (objects.size() > MAX_LIST) {
                throw new IllegalArgumentException("Page too large");
            }
        }
    }

    /**
     * A stored object with its payload.
     *
     * @param bytes       the object bytes; {@link #toString()} shows only their length
     * @param contentType the recorded media type
     */
    record StoredObject(
            String key,
            byte[] bytes,
            String contentType,
            String etag,
            Instant lastModified) {

        public StoredObject {
            Objects.requireNonNull(key);
            // The array is stored as passed, without a copy, so writes to it by either holder are
            // visible to the other.
            Objects.requireNonNull(bytes);
        }

        @Override
        public String toString() {
            // Only the length is printed, keeping payload contents out of logs: 2048 bytes shows
            // as bytes=2048, and contentType and lastModified are left out.
            return "StoredObject[key=" + key + ", bytes=" + bytes.length + ", etag=" + etag + "]";
        }
    }

    record PutResult(String key, String etag) {

        /**
         * Only key is checked here, so etag may be null.
         */
        public PutResult {
            Objects.requireNonNull(key);
        }
    }

    /** Lists one owner's objects under {@code prefix}, starting at {@code cursor}, up to {@code limit}. */
    ObjectPage list(Invocation inv, UUID ownerId, String prefix, String cursor, int limit);

    /** Reads an object with its bytes, up to {@code maxBytes}. */
    StoredObject get(Invocation inv, UUID ownerId, String key, long maxBytes);

    /** Writes (or, with {@code overwrite}, replaces) an object; returns its ETag. */
    PutResult put(
            Invocation inv,
            UUID ownerId,
            String key,
            byte[] bytes,
            String contentType,
            boolean overwrite);

    /** Deletes an object. */
    void delete(Invocation inv, UUID ownerId, String key);
}
