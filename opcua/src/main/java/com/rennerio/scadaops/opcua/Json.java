/*
 * The OPC UA module's name for the shared JSON reader and writer (object, quote).
 */
package com.rennerio.scadaops.opcua;

final class Json extends com.rennerio.scadaops.driver.Json {
}
