package com.rennerio.scadaops.workflows;

/** The package's name for the shared JSON reader. */
final class Json extends com.rennerio.scadaops.driver.Json {}
