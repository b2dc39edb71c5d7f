/*
 * A type parameter after inheritance, validated so that its name, declared kind, connection flag
 * and default value agree.
 */
package com.rennerio.scadaops.sdk.models;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.Objects;

/** One resolved parameter after inheritance. */
public record ParameterDef(String name, TypedValue.Kind type, boolean connection,
                           TypedValue defaultValue, boolean required, String description) {
    public ParameterDef {
        // Names are identifiers: a letter, then up to 63 letters, digits or underscores.
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]{0,63}")) {
            // Examples: "a" and a letter followed by 63 more characters pass; "_x", "1x" and any
            // 65-character name throw.
            throw new IllegalArgumentException("Parameter names are identifiers of 1 to 64 characters");
        }
        Objects.requireNonNull(type);
        // A connection parameter must be declared STRING regardless of its default.
        if (connection && type != TypedValue.Kind.STRING) {
            throw new IllegalArgumentException("Connection parameters are STRING");
        }
        // A default whose kind is NULL is accepted for any declared type; any other default must
        // match the type exactly.
        if (defaultValue != null && defaultValue.type() != type
                && defaultValue.type() != TypedValue.Kind.NULL) {
            throw new IllegalArgumentException("Default value type mismatch");
        }
        if (description != null && description.length() > 1024) {
            throw new IllegalArgumentException("Description too long");
        }
    }
}
