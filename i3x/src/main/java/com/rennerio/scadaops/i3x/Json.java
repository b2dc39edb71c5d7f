/*
 * The I3X package's name for the project's one JSON reader and writer (parse, render and the
 * strict object reader Obj); it adds nothing of its own.
 */
package com.rennerio.scadaops.i3x;

final class Json extends com.rennerio.scadaops.driver.Json {
}
