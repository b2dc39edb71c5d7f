/*
 * Holds the limits and JSON Schema text for a translation table and checks a table's JSON against
 * the same rules by hand. parseTranslations reads the project id, name, default locale, locale
 * list and entries in order through Json.Obj, throwing on the first rule broken. It then returns a
 * summary record that keeps only the count of keys, not their texts. The patterns and limits
 * declared at the top are shared by the schema text and the parser, so a change to one must be
 * made in both.
 */
package com.rennerio.scadaops.views;

import com.rennerio.scadaops.sdk.Failure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The JSON schema of a translation table, which gives the texts a view's
 * {t.<key>} references take in each locale, and its parser.
 */
final class TranslationsSchema {

    private TranslationsSchema() {}

    /**
     * Two or three lower-case letters, then up to three subtags of 2 to 8 letters or digits, each
     * after a hyphen; for example en and de-CH match, but EN and d-CH do not.
     */
    static final Pattern LOCALE = Pattern.compile("[a-z]{2,3}(-[A-Za-z0-9]{2,8}){0,3}");
    /**
     * The first character may not be a dot or hyphen, and the whole key is 1 to 128 characters:
     * one leading character plus up to 127 more.
     */
    static final Pattern KEY = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]{0,127}");
    static final int MAX_LOCALES = 32;
    static final int MAX_KEYS = 5000;
    static final int MAX_TEXT = 2000;

    /**
     * The parser repeats these rules in code rather than validating against this text, so the
     * patterns and limits here must be kept equal to the constants above.
     */
    static final String TRANSLATIONS_SCHEMA = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema",
             "$id":"https://vendor.example/schemas/views/translations-1.json",
             "title":"SCADAOps translation table","type":"object","additionalProperties":false,
             "required":["projectId","name","defaultLocale","locales","entries"],
             "properties":{
              "projectId":{"type":"string","format":"uuid"},
              "name":{"type":"string","minLength":1,"maxLength":64},
              "defaultLocale":{"type":"string","pattern":"^[a-z]{2,3}(-[A-Za-z0-9]{2,8}){0,3}$","description":"The locale a text missing in the session's locale is taken from"},
              "locales":{"type":"array","minItems":1,"maxItems":32,"uniqueItems":true,"items":{"type":"string","pattern":"^[a-z]{2,3}(-[A-Za-z0-9]{2,8}){0,3}$"}},
              "entries":{"type":"object","maxProperties":5000,"description":"Each key ({t.<key>} in a view) and its text by locale",
                "propertyNames":{"pattern":"^[A-Za-z0-9_][A-Za-z0-9_.-]{0,127}$"},
                "additionalProperties":{"type":"object","additionalProperties":{"type":"string","maxLength":2000}}},
              "description":{"type":"string","maxLength":1024}}}
            """;

    /**
     * Only the number of entry keys is kept, so a caller learns how many keys a valid table has,
     * but not their texts.
     */
    record Translations(UUID projectId, String name, String defaultLocale,
                        List<String> locales, int keys) {}

    /** Parses a translation table; invalid input is an INVALID_CONFIGURATION failure. */
    static Translations parseTranslations(String json) {
        try {
            Json.Obj o = Json.Obj.parse("translations", json);
            UUID project = o.uuid("projectId");
            if (project == null) throw o.bad("projectId", "is required");
            String name = o.required("name", 64);
            // Only the name is checked for characters below 0x20, a rule the schema text does not
            // express.
            if (name.chars().anyMatch(c -> c < 0x20))
                throw o.bad("name", "holds a control character");
            String defaultLocale = o.required("defaultLocale", 35);
            if (!LOCALE.matcher(defaultLocale).matches())
                throw o.bad("defaultLocale", "must be a locale such as en or de-CH");
            // ll is bound only when locales is a list, so the size checks never run on a missing
            // or non-list value.
            if (!(o.raw("locales") instanceof List<?> ll) || ll.isEmpty() || ll.size() > MAX_LOCALES)
                throw o.bad("locales", "must be a list of 1 to " + MAX_LOCALES + " locales");
            List<String> locales = new ArrayList<>();
            for (Object l : ll) {
                if (!(l instanceof String s) || !LOCALE.matcher(s).matches())
                    throw o.bad("locales", "holds '" + l + "', which is no locale such as en or de-CH");
                // A linear contains check is enough here because the list holds at most 32
                // locales.
                if (locales.contains(s)) throw o.bad("locales", "names " + s + " twice");
                locales.add(s);
            }
            if (!locales.contains(defaultLocale))
                throw o.bad("defaultLocale", "must be one of the locales");
            if (!(o.raw("entries") instanceof Map<?, ?> entries))
                throw o.bad("entries", "must be an object of keys");
            if (entries.size() > MAX_KEYS) throw o.bad("entries", "has more than " + MAX_KEYS + " keys");
            // A set gives a quick lookup for the locale of every text, of which there may be up to
            // 5000 keys times 32 locales.
            Set<String> known = new HashSet<>(locales);
            for (var e : entries.entrySet()) {
                // Keys are turned into strings before the pattern check, so a non-string key is
                // judged by its text form.
                String key = String.valueOf(e.getKey());
                if (!KEY.matcher(key).matches())
                    throw o.bad("entries", "key '" + key
                            + "' must be letters, digits, _ . or - (at most 128, not starting with . or -)");
                if (!(e.getValue() instanceof Map<?, ?> texts))
                    throw o.bad("entries." + key, "must be an object of texts by locale");
                for (var t : texts.entrySet()) {
                    String locale = String.valueOf(t.getKey());
                    // A text may name only a declared locale, but a key need not give a text for
                    // every locale.
                    if (!known.contains(locale))
                        throw o.bad("entries." + key, "names " + locale + ", which is not one of the locales");
                    if (!(t.getValue() instanceof String text))
                        throw o.bad("entries." + key + "." + locale, "must be a text");
                    if (text.length() > MAX_TEXT)
                        throw o.bad("entries." + key + "." + locale, "is longer than " + MAX_TEXT + " characters");
                    // Texts, unlike the name, may hold newlines and tabs; every other character
                    // below 0x20 is rejected.
                    if (text.chars().anyMatch(c -> c < 0x20 && c != '\n' && c != '\t'))
                        throw o.bad("entries." + key + "." + locale, "holds a control character");
                }
            }
            // The description is read only to check its type and length; its value is not kept.
            o.string("description", null, 1024);
            o.done();
            // The locales keep their order from the input, and List.copyOf gives the record an
            // unmodifiable copy.
            return new Translations(project, name, defaultLocale, List.copyOf(locales), entries.size());
        } catch (IllegalArgumentException e) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
        }
    }
}
