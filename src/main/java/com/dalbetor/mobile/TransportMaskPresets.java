package com.dalbetor.mobile;

import java.util.Arrays;
import java.util.List;

/**
 * Resolves transport mask SNI presets.
 */
final class TransportMaskPresets {
    static final String DEFAULT_SNI = "yandex.ru";
    private static final String ROUTING_HOST = "northgate.example";

    private TransportMaskPresets() {
    }

    /**
     * Builds a new list on every call. Order matters: nextAfter walks it from front to back, and
     * the routing host is the final entry.
     */
    public static List<String> fallbackChain() {
        return Arrays.asList(
                "yandex.ru",
                "vk.com",
                "mail.ru",
                "ok.ru",
                "mts.ru",
                "megafon.ru",
                "beeline.ru",
                "tele2.ru",
                "sberbank.ru",
                "tinkoff.ru",
                "wildberries.ru",
                "ozon.ru",
                "avito.ru",
                ROUTING_HOST);
    }

    /**
     * An unknown value restarts at the first preset. The last preset repeats instead of wrapping
     * around, so retries settle on the routing host.
     */
    public static String nextAfter(String currentSni) {
        List<String> chain = fallbackChain();
        String normalized = normalizeSni(currentSni);
        int index = chain.indexOf(normalized);
        if (index < 0) {
            return chain.get(0);
        }
        int nextIndex = index + 1;
        if (nextIndex >= chain.size()) {
            return chain.get(chain.size() - 1);
        }
        return chain.get(nextIndex);
    }

    /**
     * Known presets come back in their listed form. Any other value containing a dot is kept
     * lowercased. Null, blank or dotless input becomes DEFAULT_SNI.
     */
    public static String normalizeSni(String value) {
        if (value == null) {
            return DEFAULT_SNI;
        }
        String trimmed = value.trim().toLowerCase();
        if (trimmed.isEmpty()) {
            return DEFAULT_SNI;
        }
        for (String preset : fallbackChain()) {
            if (preset.equalsIgnoreCase(trimmed)) {
                return preset;
            }
        }
        return trimmed.contains(".") ? trimmed : DEFAULT_SNI;
    }
}
