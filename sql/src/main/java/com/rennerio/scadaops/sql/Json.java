/*
 * The package's name for the project's one JSON reader and writer, com.rennerio.scadaops.driver.Json:
 * parse, render and the strict object reader Obj.
 */
package com.rennerio.scadaops.sql;

/** JSON for the SQL module; everything comes from the shared driver class. */
final class Json extends com.rennerio.scadaops.driver.Json {

    private Json() {
    }
}
