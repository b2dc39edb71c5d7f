/*
 * The project's JSON reader and writer (driver.Json) under this package's name, plus canonical:
 * the RFC 8785 form of a value (members sorted, numbers and strings in one spelling), so equal
 * tool definitions hash alike whatever order or spacing the server sent them in.
 */
package com.rennerio.scadaops.mcp;

import org.erdtman.jcs.JsonCanonicalizer;

import java.io.IOException;

final class Json extends com.rennerio.scadaops.driver.Json {

    /** The canonical JSON text of maps, lists, strings, numbers, booleans and null. */
    static String canonical(Object value) {
        try {
            return new JsonCanonicalizer(render(value)).getEncodedString();
        } catch (IOException e) {
            throw new IllegalArgumentException("No canonical JSON form: " + e.getMessage(), e);
        }
    }
}
