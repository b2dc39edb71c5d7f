package com.rennerio.scadaops.history;

import com.rennerio.scadaops.lab.LabPolicy;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.models.HistorySettings;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class HistoryConfig {
    private HistoryConfig() {
    }

    static final String STORE_SCHEMA = "{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\"title\":\"History store\",\"type\":\"object\",\"additionalProperties\":false,\"required\":[\"name\"],\"properties\":{\"name\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":256},\"retentionDays\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":36500,\"default\":90},\"compressAfterDays\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":36500,\"default\":7},\"rollupRetentionDays\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":36500,\"default\":730},\"backend\":{\"enum\":[\"AUTO\",\"TIMESCALE\",\"PLAIN\"],\"default\":\"AUTO\"},\"jdbcUrl\":{\"type\":\"string\",\"description\":\"Defaults to the gateway history database\"},\"user\":{\"type\":\"string\"},\"passwordSecretId\":{\"type\":\"string\",\"format\":\"uuid\"},\"sslMode\":{\"enum\":[\"disable\",\"allow\",\"prefer\",\"require\",\"verify-ca\",\"verify-full\"]},\"poolSize\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":32,\"default\":4}}}";
    private static final Set<String> STORE_FIELDS = Set.of("name", "retentionDays", "compressAfterDays",
            "rollupRetentionDays", "backend", "jdbcUrl", "user", "passwordSecretId", "sslMode", "poolSize");

    record Store(String name, int retentionDays, int compressAfterDays, int rollupRetentionDays,
                 PostgresHistoryProvider.Storage.Mode backend, String jdbcUrl, String user,
                 UUID passwordSecretId, String sslMode, int poolSize) {
        PostgresHistoryProvider.Storage storage() {
            return new PostgresHistoryProvider.Storage(backend, Duration.ofDays(1),
                    Duration.ofDays(compressAfterDays), Duration.ofDays(retentionDays),
                    Duration.ofDays(rollupRetentionDays));
        }
    }

    static Store store(String json) {
        var values = Json.object(json);
        for (var key : values.keySet()) if (!STORE_FIELDS.contains(key)) throw Json.invalid("Unknown history store field " + key);
        var name = text(values, "name", true, 256);
        if (name.isBlank()) throw Json.invalid("History store name required"); LabPolicy.requireHostStorage(values);
        var url = text(values, "jdbcUrl", false, 2048);
        if (url != null && !url.startsWith("jdbc:postgresql://")) throw Json.invalid("History store jdbcUrl must be a PostgreSQL URL");
        var secret = text(values, "passwordSecretId", false, 36);
        var mode = text(values, "sslMode", false, 16);
        if (mode != null && !PostgresHistoryProvider.Settings.SSL_MODES.contains(mode))
            throw Json.invalid("Unsupported sslMode");
        var backend = text(values, "backend", false, 16);
        PostgresHistoryProvider.Storage.Mode storage;
        try {
            storage = backend == null ? PostgresHistoryProvider.Storage.Mode.AUTO
                    : PostgresHistoryProvider.Storage.Mode.valueOf(backend);
        } catch (IllegalArgumentException failure) {
            throw Json.invalid("Unsupported history backend");
        }
        UUID secretId;
        try { secretId = secret == null ? null : UUID.fromString(secret); }
        catch (IllegalArgumentException failure) { throw Json.invalid("passwordSecretId must be a UUID"); }
        return new Store(name, integer(values, "retentionDays", 90, 1, 36500),
                integer(values, "compressAfterDays", 7, 1, 36500),
                integer(values, "rollupRetentionDays", 730, 1, 36500), storage,
                url, text(values, "user", false, 256), secretId, mode,
                integer(values, "poolSize", 4, 1, 32));
    }

    static String schemaFor(UUID storeId) {
        return "ih_history_" + storeId.toString().replace("-", "");
    }

    static HistoryProvider.Provider destination(UUID storeId, String url, String schema) {
        var json = "{\"store\":" + Json.quote(storeId.toString()) + ",\"jdbcUrl\":" + Json.quote(url)
                + ",\"schema\":" + Json.quote(schema) + "}";
        return new HistoryProvider.Provider(storeId, sha256(json), json);
    }

    record TagHistory(UUID providerId, UUID signalId, UUID storeId, TypedValue.Kind dataType, String unit,
                      SamplingPolicy policy) {
    }

    @SuppressWarnings("unchecked")
    static TagHistory tag(UUID signalId, String json) {
        var values = Json.object(json);
        if (Boolean.FALSE.equals(values.get("enabled"))) return null;
        if (!(values.get("history") instanceof Map<?, ?> rawHistory)) return null;
        var history = (Map<String, Object>) rawHistory;
        if (!Boolean.TRUE.equals(history.get("enabled"))) return null;
        var provider = uuid(values, "providerId", true);
        TypedValue.Kind dataType;
        try { dataType = TypedValue.Kind.valueOf(text(values, "dataType", true, 32)); }
        catch (IllegalArgumentException failure) { throw Json.invalid("Unsupported tag dataType"); }
        if (dataType == TypedValue.Kind.NULL || dataType == TypedValue.Kind.MISSING) throw Json.invalid("Unsupported tag dataType");
        var unit = text(values, "unit", false, 256);
        var modeText = text(history, "mode", false, 16);
        SamplingPolicy.Mode mode;
        try { mode = modeText == null ? SamplingPolicy.Mode.CHANGE : SamplingPolicy.Mode.valueOf(modeText); }
        catch (IllegalArgumentException failure) { throw Json.invalid("Unsupported history mode"); }
        var deadband = BigDecimal.ZERO; var deadbandValue = history.get("deadband");
        if (deadbandValue instanceof BigDecimal decimal) deadband = decimal;
        else if (deadbandValue instanceof String raw && !raw.isBlank()) try { deadband = new BigDecimal(raw.trim()); }
            catch (NumberFormatException failure) { throw Json.invalid("History deadband must be a decimal"); }
        else if (deadbandValue != null && !(deadbandValue instanceof String)) throw Json.invalid("Invalid deadband");
        var heartbeat = Duration.ofHours(1); var heartbeatValue = history.get("maxInterval");
        if (heartbeatValue instanceof String interval && !interval.isBlank()) try {
            heartbeat = Duration.parse(interval.trim());
        } catch (DateTimeParseException failure) { throw Json.invalid("History maxInterval must be an ISO-8601 duration"); }
        else if (heartbeatValue instanceof BigDecimal millis) heartbeat = Duration.ofMillis(millis.longValueExact());
        else if (heartbeatValue != null && !(heartbeatValue instanceof String)) throw Json.invalid("Invalid maxInterval");
        return new TagHistory(provider, signalId, uuid(history, "storeId", false),
                dataType, unit, policy(mode, deadband, heartbeat));
    }

    private static SamplingPolicy policy(SamplingPolicy.Mode mode, BigDecimal deadband, Duration heartbeat) {
        try {
            return new SamplingPolicy(mode, heartbeat, deadband, heartbeat,
                    SamplingPolicy.TimeBasis.SOURCE_OR_RECEIVE, SamplingPolicy.LatePolicy.ACCEPT);
        } catch (IllegalArgumentException failure) { throw Json.invalid(failure.getMessage()); }
    }

    static TagHistory member(SignalDescriptor signal) {
        if (signal.instanceId() == null || !signal.enabled()) return null;
        HistorySettings settings = signal.history();
        if (settings == null || !settings.enabled()) return null;
        if (signal.type() == TypedValue.Kind.NULL || signal.type() == TypedValue.Kind.MISSING)
            throw Json.invalid("Unsupported member dataType");
        var deadband = settings.deadband() == null ? BigDecimal.ZERO : settings.deadband();
        var heartbeat = settings.maxInterval() == null ? Duration.ofHours(1) : settings.maxInterval();
        return new TagHistory(signal.providerId(), signal.signalId(), settings.storeId(), signal.type(),
                signal.unit(), policy(SamplingPolicy.Mode.valueOf(settings.mode()), deadband, heartbeat));
    }

    static Digest metadataRevision(TypedValue.Kind dataType, String unit) {
        return sha256(dataType.name() + "\0" + (unit == null ? "\u0001" : unit));
    }

    static Digest sha256(String value) {
        try {
            var digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            return new Digest(HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static String text(Map<String, Object> values, String key, boolean required, int max) {
        var value = values.get(key);
        if (value == null) {
            if (required) throw Json.invalid("Field " + key + " required");
            return null;
        }
        if (!(value instanceof String text) || text.length() > max)
            throw Json.invalid("Field " + key + " must be a string of at most " + max + " characters");
        return text;
    }

    private static UUID uuid(Map<String, Object> values, String key, boolean required) {
        var text = text(values, key, required, 36);
        try {
            return text == null ? null : UUID.fromString(text);
        } catch (IllegalArgumentException failure) {
            throw Json.invalid("Field " + key + " must be a UUID");
        }
    }

    private static int integer(Map<String, Object> values, String key, int fallback, int min, int max) {
        var value = values.get(key);
        if (value == null) return fallback;
        try {
            var result = ((BigDecimal) value).intValueExact();
            if (result < min || result > max) throw new ArithmeticException();
            return result;
        } catch (ClassCastException | ArithmeticException failure) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Field " + key + " must be an integer between " + min + " and " + max);
        }
    }
}
