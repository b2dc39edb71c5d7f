package com.rennerio.scadaops.views;

/** The package's name for the shared JSON reader. */
final class Json extends com.rennerio.scadaops.driver.Json {}
