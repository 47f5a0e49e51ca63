/*
 * A local SQLite queue of track points, keyed by an autoincrement id and ordered by timestamp. add
 * inserts one point and then trims the table by age and row count. batch reads the oldest points
 * as a JSON array together with their row ids, and those ids can later be passed to remove. Every
 * public method is synchronized on the instance, so inserts, trims, reads and deletes through one
 * PointQueue never interleave.
 */
package com.welvavio.partner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

import unnamed.BatchResult;

/**
 * Локальная SQLite-очередь точек трека. Ограничения по числу строк и по
 * возрасту — защита от разрастания.
 */
public final class PointQueue extends SQLiteOpenHelper {
    public PointQueue(Context ctx) {
        // The application context is passed so the helper does not hold an activity; the database
        // file is fixed and the schema version is 1.
        super(ctx.getApplicationContext(), "hx_track.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE pts (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "lat REAL NOT NULL, lng REAL NOT NULL, acc REAL, " +
            "ts INTEGER NOT NULL, " +
            "speed REAL, heading REAL, " +
            "mock INTEGER NOT NULL DEFAULT 0" +
            ")");
        // The index on ts serves both the ORDER BY ts in batch and trim and the ts < cutoff
        // delete.
        db.execSQL("CREATE INDEX pts_ts ON pts (ts)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {}

    /**
     * Nullable Float arguments become SQL NULL, and mock is stored as 0 or 1. Each insert is
     * followed by a trim with the caller's limits, so the table is kept within bounds on every
     * add.
     */
    public synchronized void add(double lat, double lng, Float acc, long ts,
                                  Float speed, Float heading, boolean mock,
                                  int maxRows, long ttlSeconds) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("lat", lat);
        v.put("lng", lng);
        // A null Float is stored as NULL; otherwise the value is widened to double before it is
        // stored.
        v.put("acc", acc == null ? null : (double) acc);
        v.put("ts", ts);
        v.put("speed", speed == null ? null : (double) speed);
        v.put("heading", heading == null ? null : (double) heading);
        v.put("mock", mock ? 1 : 0);
        db.insert("pts", null, v);
        // Подрезка по возрасту/размеру — защита от unbounded growth.
        trim(maxRows, ttlSeconds);
    }

    /**
     * Returns at most limit points, oldest ts first, with ids in the same order as the JSON
     * objects. acc, speed and heading are left out when NULL, and mock appears only when the
     * stored value is 1. An empty table gives two empty lists.
     */
    public synchronized BatchResult batch(int limit) {
        try {
            ArrayList<Long> ids = new ArrayList<>();
            JSONArray pts = new JSONArray();
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.rawQuery(
                    "SELECT id, lat, lng, acc, ts, speed, heading, mock FROM pts " +
                    "ORDER BY ts ASC LIMIT " + limit, null)) {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                    JSONObject o = new JSONObject();
                    o.put("lat", c.getDouble(1));
                    o.put("lng", c.getDouble(2));
                    if (!c.isNull(3)) o.put("acc", c.getDouble(3));
                    o.put("ts", c.getLong(4));
                    if (!c.isNull(5)) o.put("speed", c.getDouble(5));
                    if (!c.isNull(6)) o.put("heading", c.getDouble(6));
                    if (c.getInt(7) == 1) o.put("mock", true);
                    pts.put(o);
                }
            }
            return new BatchResult(ids, pts);
        } catch (JSONException e) {
            // sneakyThrow never returns; the throw keyword here only lets the compiler accept that
            // the method ends.
            throw sneakyThrow(e);
        }
    }

    /**
     * An empty list returns before the database is opened. Otherwise the ids are joined with
     * commas, with no prefix, no suffix and no truncation (limit -1), so [3, 7, 9] becomes DELETE
     * FROM pts WHERE id IN (3,7,9).
     */
    public synchronized void remove(List<Long> ids) {
        if (ids.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        // ids привязаны к long — никакой инъекции, IN(...) безопасен.
        String csv = CollectionsKt.joinToString(ids, ",", "", "", -1, "...", null);
        db.execSQL("DELETE FROM pts WHERE id IN (" + csv + ")");
    }

    public synchronized void clear() {
        getWritableDatabase().delete("pts", null, null);
    }

    /**
     * Returns 0 if the cursor has no first row.
     */
    public synchronized int count() {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM pts", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public synchronized void trim(int maxRows, long ttlSeconds) {
        SQLiteDatabase db = getWritableDatabase();
        // The cutoff is in seconds, so this comparison treats ts as epoch seconds. For example,
        // with now at 1,000,000 s and ttlSeconds 86400, the cutoff is 913,600 and older rows are
        // deleted.
        long cutoff = (System.currentTimeMillis() / 1000) - ttlSeconds;
        db.delete("pts", "ts < ?", new String[]{ String.valueOf(cutoff) });
        // Если всё ещё > maxRows — удаляем самые старые.
        db.execSQL("DELETE FROM pts WHERE id NOT IN " +
            "(SELECT id FROM pts ORDER BY ts DESC LIMIT " + maxRows + ")");
    }

    /** Пробрасывает проверяемое исключение без объявления в throws. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure turns the cast to T into a no-op, so the checked exception is rethrown as
        // it is without appearing in any throws clause.
        throw (T) thrown;
    }
}
