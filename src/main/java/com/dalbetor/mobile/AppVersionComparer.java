/*
 * Compares version strings by turning each run of digits into an integer part and comparing the
 * parts from left to right. The shorter list is padded with zeros, and isRemoteNewer is true only
 * when the remote version sorts higher.
 */
package com.dalbetor.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AppVersionComparer {
    private static final Pattern DIGITS = Pattern.compile("\\d+");

    private AppVersionComparer() {}

    public static boolean isRemoteNewer(String currentVersion, String remoteVersion) {
        return compare(currentVersion, remoteVersion) < 0;
    }

    public static int compare(String currentVersion, String remoteVersion) {
        List<Integer> current = parseParts(currentVersion);
        List<Integer> remote = parseParts(remoteVersion);
        int size = Math.max(current.size(), remote.size());
        for (int i = 0; i < size; i++) {
            // For example, "1.46" against "1.46.1" gives [1,46] and [1,46,1]; the missing third
            // part counts as 0, so the result is -1 and the remote is newer.
            int currentPart = i < current.size() ? current.get(i) : 0;
            int remotePart = i < remote.size() ? remote.get(i) : 0;
            if (currentPart != remotePart) return Integer.compare(currentPart, remotePart);
        }
        return 0;
    }

    private static List<Integer> parseParts(String version) {
        List<Integer> parts = new ArrayList<>();
        // A null or blank version gives no parts, so it compares equal to "0" or "0.0".
        if (version == null || version.trim().isEmpty()) return parts;
        // Letters and separators such as "v" or "-beta" are skipped; a digit run too large for an
        // int makes parseInt throw NumberFormatException.
        Matcher matcher = DIGITS.matcher(version);
        while (matcher.find()) parts.add(Integer.parseInt(matcher.group()));
        return parts;
    }
}
