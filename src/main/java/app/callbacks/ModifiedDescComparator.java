/*
 * Orders JSONObject entries newest first by their "mod" number. A missing "mod" counts as 0, so it
 * sorts after positive values.
 */
package app.callbacks;

import java.util.Comparator;

import org.json.JSONObject;

// مرتب‌سازی نزولی بر اساس "mod"
public final class ModifiedDescComparator implements Comparator<JSONObject> {
    @Override public final int compare(JSONObject a, JSONObject b) {
        return Long.compare(b.optLong("mod"), a.optLong("mod"));
    }
}
