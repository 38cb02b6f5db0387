/*
 * Stand-in for Ketai's KetaiSQLite (no registry serves Ketai): a small SQLite helper over
 * android.database.sqlite, with the database opened or created through the sketch's activity.
 */
package ketai.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import processing.core.PApplet;

public class KetaiSQLite {
  private final SQLiteDatabase db;
  private Cursor cursor;

  public KetaiSQLite(PApplet parent, String name) {
    db = parent.getActivity().openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
  }

  public boolean tableExists(String table) {
    return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {table}) > 0;
  }

  /** False when the statement fails. */
  public boolean execute(String sql) {
    try {
      db.execSQL(sql);
      return true;
    } catch (SQLException e) {
      return false;
    }
  }

  public void query(String sql) {
    if (cursor != null) {
      cursor.close();
    }
    cursor = db.rawQuery(sql, null);
  }

  public boolean next() {
    return cursor.moveToNext();
  }

  public int getInt(String column) {
    return cursor.getInt(cursor.getColumnIndexOrThrow(column));
  }

  public long getRecordCount(String table) {
    return DatabaseUtils.queryNumEntries(db, table);
  }
}
