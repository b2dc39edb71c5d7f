package com.rennerio.scadaops.objects;

/** The project's JSON reader and writer under this package's name; Json.Obj reads the settings. */
final class Json extends com.rennerio.scadaops.driver.Json {
    private Json() {
    }
}
