/*
 * The MQTT package's view of the shared JSON reader and writer (parse, render and the strict
 * object reader Obj); it adds nothing of its own.
 */
package com.rennerio.scadaops.mqtt;

final class Json extends com.rennerio.scadaops.driver.Json {
}
