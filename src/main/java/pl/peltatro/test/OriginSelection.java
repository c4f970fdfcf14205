package pl.peltatro.test;

import java.net.URI;
import java.util.Map;
import java.util.TreeSet;

final class OriginSelection {
    static boolean valid(String text) {
        try {
            URI uri = new URI(text);
            return "https".equals(uri.getScheme()) && uri.getHost() != null &&
                uri.getUserInfo() == null && uri.getPort() == -1 &&
                (uri.getPath() == null || uri.getPath().isEmpty()) &&
                uri.getQuery() == null && uri.getFragment() == null;
        } catch (Exception ignored) { return false; }
    }

    /**
     * A non-empty saved origin wins but must be valid. Otherwise, known origins come from
     * "shellVersion:<origin>" preference keys. The choice is initial if known, the sole known
     * origin if exactly one, initial if the build is a source build or several are known, and
     * bundled only when none are known.
     */
    static String select(String saved, String bundled, String initial, boolean sourceBuild, Map<String, ?> preferences) {
        if (saved != null && !saved.isEmpty()) {
            if (!valid(saved)) throw new IllegalArgumentException("Invalid saved origin");
            return saved;
        }
        if (!valid(bundled) || !valid(initial)) throw new IllegalArgumentException("Invalid bundled origin");
        TreeSet<String> known = new TreeSet<>();
        for (String key : preferences.keySet()) {
            if (!key.startsWith("shellVersion:")) continue;
            String origin = key.substring("shellVersion:".length());
            if (valid(origin)) known.add(origin);
        }
        if (known.contains(initial)) return initial;
        if (known.size() == 1) return known.first();
        return sourceBuild || !known.isEmpty() ? initial : bundled;
    }
}
