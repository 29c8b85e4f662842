/*
 * Stand-in for the car-networking status provider (content://com.vivo.car.networking.screen) that
 * only a vivo phone serves. It answers car_connect_status (result, connect_type, manufacturer,
 * car_type) from the system properties carlink.result, carlink.connect_type, carlink.manufacturer
 * and carlink.car_type, and is_display_agreed (RESULT) from carlink.display_agreed; with the
 * property unset, the query has no row.
 */
package carlink;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public final class CarStatusProvider extends ContentProvider {

    public static final String AUTHORITY = "com.vivo.car.networking.screen";

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if ("is_display_agreed".equals(uri.getLastPathSegment())) {
            return row(new String[] { "RESULT" }, "carlink.display_agreed");
        }
        return row(new String[] { "result", "connect_type", "manufacturer", "car_type" },
                "carlink.result", "carlink.connect_type", "carlink.manufacturer", "carlink.car_type");
    }

    private static Cursor row(String[] columns, String... properties) {
        MatrixCursor c = new MatrixCursor(columns);
        if (System.getProperty(properties[0]) == null) return c;
        Object[] values = new Object[properties.length];
        for (int i = 0; i < values.length; i++) values[i] = Integer.getInteger(properties[i], 0);
        c.addRow(values);
        return c;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
