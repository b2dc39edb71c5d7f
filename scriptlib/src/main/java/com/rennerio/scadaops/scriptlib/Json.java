package com.rennerio.scadaops.scriptlib;

/** This package's name for the project's JSON reader and writer. */
final class Json extends com.rennerio.scadaops.driver.Json {
}
