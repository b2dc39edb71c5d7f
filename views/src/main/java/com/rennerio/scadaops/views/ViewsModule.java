/*
 * The views module registers the resource types the kernel stores projects, views, translation
 * tables, assets, view libraries and their releases, publications, publish schedules, snapshots
 * and targets under. The kernel writes and reads their bodies itself; the module holds each type's
 * schema, validates translation tables with TranslationsSchema, and reports a body's projectId as
 * its reference, so a member cannot name a project that does not exist.
 */
package com.rennerio.scadaops.views;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Registers the views resource types. */
public final class ViewsModule implements GatewayModule {
    public static final String MODULE_ID = "com.rennerio.scadaops.views";
    /** The type names under {@link #MODULE_ID}; each body is a JSON object. */
    static final List<String> TYPES = List.of("project", "view", "translations", "asset", "library",
            "libraryRelease", "projectRelease", "publication", "publishSchedule", "publishSnapshot",
            "publishTarget");
    static final String OBJECT_SCHEMA = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema","type":"object"}""";

    @Override
    public void prepare(ModuleContext context) {
        for (String name : TYPES) context.register(new ViewsType(name));
    }

    @Override public void start() {}

    /** One views resource type; translations use their own schema and parser. */
    static final class ViewsType implements ResourceType {
        private final NamespacedId id;
        private final boolean translations;
        private final String schema;

        ViewsType(String name) {
            this.id = new NamespacedId(MODULE_ID + "/" + name);
            this.translations = name.equals("translations");
            this.schema = translations ? TranslationsSchema.TRANSLATIONS_SCHEMA : OBJECT_SCHEMA;
        }

        @Override public NamespacedId typeId() { return id; }
        @Override public int schemaVersion() { return 1; }
        @Override public Digest schemaDigest() { return digest(schema); }
        @Override public String schemaJson() { return schema; }

        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            if (translations) {
                return Set.of(TranslationsSchema.parseTranslations(canonicalBodyJson).projectId());
            }
            try {
                if (!(Json.parse(canonicalBodyJson) instanceof Map<?, ?> body)) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, id.value() + " must be a JSON object");
                }
                if (id.value().endsWith("/project") || !(body.get("projectId") instanceof String project)) return Set.of();
                return Set.of(UUID.fromString(project));
            } catch (IllegalArgumentException e) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, id.value() + ": " + e.getMessage());
            }
        }
    }

    static Digest digest(String text) {
        try {
            return new Digest(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
