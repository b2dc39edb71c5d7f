package com.rennerio.scadaops.modbus;

/** The package's name for the shared JSON reader. */
final class Json extends com.rennerio.scadaops.driver.Json {}
