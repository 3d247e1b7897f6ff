package com.garrera.api;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Dotted numeric versions, as in release tags such as GarreRa-Mod-v1.2.0. */
public final class Versioning {
    private static final Pattern VERSION = Pattern.compile("\\d+(?:\\.\\d+)*");

    private Versioning() {
    }

    /** The dotted numeric version inside the text ("v1.2.3", "1.2.3+mc1.21.4": "1.2.3"), or "" when it holds none. */
    public static String normalize(String raw) {
        Matcher matcher = VERSION.matcher(raw == null ? "" : raw);
        return matcher.find() ? matcher.group() : "";
    }

    /** Whether candidate is a higher version than current, part by part; false when either holds no version. */
    public static boolean isNewer(String candidate, String current) {
        String[] a = normalize(candidate).split("\\.");
        String[] b = normalize(current).split("\\.");
        if (a[0].isEmpty() || b[0].isEmpty()) {
            return false;
        }
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            BigInteger left = i < a.length ? new BigInteger(a[i]) : BigInteger.ZERO;
            BigInteger right = i < b.length ? new BigInteger(b[i]) : BigInteger.ZERO;
            if (left.compareTo(right) != 0) {
                return left.compareTo(right) > 0;
            }
        }
        return false;
    }
}
