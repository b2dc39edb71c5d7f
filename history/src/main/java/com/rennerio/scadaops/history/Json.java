/*
 * The package's name for the shared JSON reader and writer: object, invalid and quote come from
 * com.rennerio.scadaops.driver.Json unchanged.
 */
package com.rennerio.scadaops.history;

final class Json extends com.rennerio.scadaops.driver.Json {
}
