package ir.brimebex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The device's data for the tests (call log, contacts, a documents tree): rows of column values.
 * A row with a "_uri" answers only a query of that URI; "date > ?" and "COLUMN DESC" are applied;
 * android:deleteDocument removes the row of that document_id.
 */
public class FakeProvider extends ContentProvider {
    public final List<Map<String, Object>> rows = new ArrayList<>();

    public static FakeProvider install(String authority) {
        return Robolectric.setupContentProvider(FakeProvider.class, authority);
    }

    public FakeProvider row(Object... kv) {
        Map<String, Object> r = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        rows.add(r);
        return this;
    }

    @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            if (r.containsKey("_uri") && !r.get("_uri").equals(uri.toString())) continue;
            if ("date > ?".equals(sel) && ((Number) r.get("date")).longValue() <= Long.parseLong(args[0])) continue;
            list.add(r);
        }
        if (order != null && order.endsWith(" DESC")) {
            String col = order.substring(0, order.length() - 5);
            list.sort((x, y) -> Long.compare(((Number) y.get(col)).longValue(), ((Number) x.get(col)).longValue()));
        }
        MatrixCursor c = new MatrixCursor(projection);
        for (Map<String, Object> r : list) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = r.get(projection[i]);
            c.addRow(values);
        }
        return c;
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        rows.removeIf(r -> DocumentsContract.getDocumentId(uri).equals(r.get("document_id")));
        return new Bundle();
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
}
