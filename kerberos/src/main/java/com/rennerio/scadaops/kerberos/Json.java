/*
 * The project's JSON reader and writer (driver.Json) under this package's name.
 */
package com.rennerio.scadaops.kerberos;

final class Json extends com.rennerio.scadaops.driver.Json {
}
