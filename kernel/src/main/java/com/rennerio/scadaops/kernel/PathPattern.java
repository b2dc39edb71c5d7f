package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;

import java.util.regex.Pattern;

/**
 * The tag-path pattern of a command-policy rule, a segment-aware glob matched case-insensitively
 * against the whole path: {@code *} stays within one segment, {@code **} crosses segments, and
 * the {@code **} plus slash pair also matches zero segments. Every other character is literal.
 * Pattern and path are both trimmed of whitespace and outer slashes before matching.
 */
public final class PathPattern {

    private final String text;
    private final Pattern regex;

    private PathPattern(String text, Pattern regex) {
        this.text = text;
        this.regex = regex;
    }

    public static PathPattern parse(String text) {
        if (text == null || text.isBlank()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A path pattern must not be blank");
        }
        return new PathPattern(text, glob(normalize(text)));
    }

    public String text() {
        return text;
    }

    public boolean matches(String path) {
        return path != null && regex.matcher(normalize(path)).matches();
    }

    private static String normalize(String path) {
        String p = path.strip();
        int start = 0;
        int end = p.length();
        while (start < end && p.charAt(start) == '/') {
            start++;
        }
        while (end > start && p.charAt(end - 1) == '/') {
            end--;
        }
        return p.substring(start, end);
    }

    private static Pattern glob(String glob) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*') {
                if (i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
                    i++;
                    if (i + 1 < glob.length() && glob.charAt(i + 1) == '/') {
                        i++;
                        regex.append("(?:.*/)?");
                    } else {
                        regex.append(".*");
                    }
                } else {
                    regex.append("[^/]*");
                }
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
}
