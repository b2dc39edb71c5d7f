/*
 * The package's name for the shared JSON reader and writer (com.rennerio.scadaops.driver.Json),
 * plus pretty, the indented form that the FORMAT stage writes when asked to.
 */
package com.rennerio.scadaops.pipelines;

import java.util.Map;

final class Json extends com.rennerio.scadaops.driver.Json {

    private Json() {
    }

    /** The value as JSON text indented by two spaces per level; scalars are written as render does. */
    static String pretty(Object value) {
        StringBuilder out = new StringBuilder();
        pretty(value, out, "");
        return out.toString();
    }

    private static void pretty(Object value, StringBuilder out, String indent) {
        String inner = indent + "  ";
        if (value instanceof Map<?, ?> map && !map.isEmpty()) {
            out.append("{\n");
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!first) out.append(",\n");
                first = false;
                out.append(inner).append(quote(String.valueOf(e.getKey()))).append(": ");
                pretty(e.getValue(), out, inner);
            }
            out.append('\n').append(indent).append('}');
        } else if (value instanceof Iterable<?> items && items.iterator().hasNext()) {
            out.append("[\n");
            boolean first = true;
            for (Object item : items) {
                if (!first) out.append(",\n");
                first = false;
                out.append(inner);
                pretty(item, out, inner);
            }
            out.append('\n').append(indent).append(']');
        } else {
            out.append(render(value));
        }
    }
}
