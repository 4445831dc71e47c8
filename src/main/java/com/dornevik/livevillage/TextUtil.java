package com.dornevik.livevillage;

/**
 * Utilidades de texto.
 */
public final class TextUtil {
    private TextUtil() {
    }

    /** Quita los espacios de los extremos y junta los repetidos en uno; null pasa a "". */
    public static String normalize(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }
}
