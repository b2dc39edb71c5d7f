package com.rennerio.scadaops.expressions;

import java.util.List;

/** One entry of the function catalogue. */
public record FunctionDescriptor(String name, List<String> aliases, String category, String signature,
        String description) {
}
