/*
 * Orders JSONObject entries newest first by their "mod" number. A missing "mod" counts as 0, so it
 * sorts after positive values.
 */
package app.callbacks;

import java.util.Comparator;

import org.json.JSONObject;

// مرتب‌سازی نزولی بر اساس "mod"
public final class ModifiedDescComparator implements Comparator {
    @Override public final int compare(Object a, Object b) {
        return Long.compare(((JSONObject) b).optLong("mod"), ((JSONObject) a).optLong("mod"));
    }
}
