package com.rennerio.scadaops.reports;

/** The project's JSON reader and writer ({@link com.rennerio.scadaops.driver.Json}) under this package's name. */
final class Json extends com.rennerio.scadaops.driver.Json {
}
