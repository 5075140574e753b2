/*
 * Keeps chat messages in SQLite per owner and chat, applies batched changes from a JSON request
 * and reads them back as JSON. apply runs every deletion, insert and chat_state update of one
 * request in one transaction. It then trims the chat to a retention limit and, after large
 * inserts, evicts the owner's least recently touched chats through makeRoom. read returns the
 * newest rows with the chat's sync state, and older pages further back by keyset pagination. The
 * public methods are synchronized on the helper and reject owner or chat keys that are empty or
 * longer than MAX_KEY.
 */
package com.ixvevan.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** SQLite cache of chat messages and per-chat sync state, keyed by owner
    and chat. */
final class MessageDb extends SQLiteOpenHelper {
  static final String NAME = "ixvevan_messages.db";
  static final int VERSION = 1;
  /**
   * apply clamps the request's "keep" into KEEP_MIN..KEEP_DEFAULT, so asking for 10 still keeps 50
   * and asking for 5000 keeps 500.
   */
  static final int KEEP_MIN = 50;
  static final int KEEP_DEFAULT = 500;
  /**
   * Caps the rows one apply may upsert and the limit that read and older accept.
   */
  static final int MAX_ROWS_PER_CALL = 600;
  /**
   * Largest message body or meta string, in chars, that apply accepts before throwing.
   */
  static final int MAX_BODY = 200_000;
  /** Retained rows across every owner and chat before the least recently
      touched chats are evicted. */
  static final int MAX_TOTAL_ROWS = 20_000;
  /**
   * Longest owner, chat or message id that key accepts.
   */
  static final int MAX_KEY = 300;

  MessageDb(Context context) {
    super(context, NAME, null, VERSION);
    setWriteAheadLoggingEnabled(true);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The schema statements from MessageSql.SCHEMA run in array order.
    for (String statement : MessageSql.SCHEMA) db.execSQL(statement);
  }

  @Override
  public void onUpgrade(
    SQLiteDatabase db,
    int oldVersion,
    int newVersion
  ) {
  }

  @Override
  public void onDowngrade(
    SQLiteDatabase db,
    int oldVersion,
    int newVersion
  ) {
    // Rebuild instead of reading an unknown schema.
    db.execSQL("DROP TABLE IF EXISTS msg");
    db.execSQL("DROP TABLE IF EXISTS chat_state");
    // onCreate then recreates the schema on the same connection.
    onCreate(db);
  }

  /**
   * Returns its argument unchanged after the check, so a call both validates and passes the value
   * on. A bad key throws IllegalArgumentException, and inside apply that ends the transaction
   * without committing it.
   */
  private static String key(String value) {
    if (value == null || value.isEmpty() || value.length() > MAX_KEY)
      throw new IllegalArgumentException("bad key");
    return value;
  }

  private static int count(
    SQLiteDatabase db,
    String sql,
    String... args
  ) {
    // Returns the first column of the first row, or 0 when there is none. An empty args array is
    // passed to rawQuery as null, meaning no bind arguments.
    try (
      Cursor cursor =
        db.rawQuery(sql, args.length == 0 ? null : args)
    ) {
      return cursor.moveToFirst() ? cursor.getInt(0) : 0;
    }
  }

  /**
   * Runs inside apply's transaction. Each pass stops once the row count across every owner is at
   * most MAX_TOTAL_ROWS; otherwise it deletes up to five of this owner's oldest-touched chats. It
   * gives up after 20 passes or when no other chat of the owner is left, so the total can stay
   * above the limit when other owners hold the rows.
   */
  private void makeRoom(
    SQLiteDatabase db,
    String owner,
    String protectedChat
  ) {
    for (int pass = 0; pass < 20; pass++) {
      if (count(db, "SELECT count(*) FROM msg") <= MAX_TOTAL_ROWS) return;
      ArrayList<String> victims = new ArrayList<>(5);
      // The limit is bound as a string, so CAST makes SQLite treat it as an integer.
      try (
        Cursor cursor =
          db.rawQuery(
            "SELECT chat FROM chat_state WHERE owner=? "
              + "ORDER BY touched_at LIMIT CAST(? AS INTEGER)",
            new String[] { owner, "5" }
          )
      ) {
        while (cursor.moveToNext())
          if (!protectedChat.equals(cursor.getString(0)))
            victims.add(cursor.getString(0));
      }
      if (victims.isEmpty()) return;
      for (String victim : victims) {
        // Evicted chats are dropped as a whole, state included.
        db.execSQL("DELETE FROM msg WHERE owner=? AND chat=?",
          new Object[] { owner, victim });
        db.execSQL("DELETE FROM chat_state WHERE owner=? AND chat=?",
          new Object[] { owner, victim });
      }
    }
  }

  /**
   * Messages and the chat_state row are deleted in one transaction, so neither is left without the
   * other.
   */
  synchronized void clearChat(String owner, String chat) {
    key(owner);
    key(chat);
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      db.execSQL("DELETE FROM msg WHERE owner=? AND chat=?",
        new Object[] { owner, chat });
      db.execSQL("DELETE FROM chat_state WHERE owner=? AND chat=?",
        new Object[] { owner, chat });
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Owner, chat and the upsert count are checked before the transaction opens. The steps run in a
   * fixed order: dropBefore, replace, upsert, id and sender removals, clearedAt and expiry
   * deletes, state updates, then trimming. Any exception skips setTransactionSuccessful, so
   * endTransaction rolls back the whole request. Returns the chat's row count.
   */
  synchronized int apply(JSONObject request) throws JSONException {
    String owner = key(request.optString("owner"));
    String chat = key(request.optString("chat"));
    JSONArray upsert = request.optJSONArray("upsert");
    if (upsert != null && upsert.length() > MAX_ROWS_PER_CALL)
      throw new IllegalArgumentException("too many rows");

    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      JSONObject dropBefore = request.optJSONObject("dropBefore");
      // Deletes rows strictly before the (at, id) cursor: created_at below at, or equal to it with
      // a smaller id.
      if (dropBefore != null)
        db.execSQL(
          "DELETE FROM msg WHERE owner=? AND chat=? "
            + "AND (created_at<? OR (created_at=? AND id<?))",
          new Object[] {
            owner,
            chat,
            dropBefore.getLong("at"),
            dropBefore.getLong("at"),
            dropBefore.getString("id")
          }
        );

      // Clear the replaced interval (open-ended without "toAt") before the
      // new rows are inserted.
      JSONObject replace = request.optJSONObject("replace");
      if (replace != null) {
        long fromAt = replace.getLong("fromAt");
        String fromId = replace.optString("fromId", "");
        // With toAt, the range is inclusive at both ends, from (fromAt, fromId) through (toAt,
        // toId) in (created_at, id) order.
        if (replace.has("toAt"))
          db.execSQL(
            "DELETE FROM msg WHERE owner=? AND chat=? "
              + "AND (created_at>? OR (created_at=? AND id>=?)) "
              + "AND (created_at<? OR (created_at=? AND id<=?))",
            new Object[] {
              owner,
              chat,
              fromAt,
              fromAt,
              fromId,
              replace.getLong("toAt"),
              replace.getLong("toAt"),
              replace.getString("toId")
            }
          );
        else
          db.execSQL(
            "DELETE FROM msg WHERE owner=? AND chat=? "
              + "AND (created_at>? OR (created_at=? AND id>=?))",
            new Object[] { owner, chat, fromAt, fromAt, fromId }
          );
      }

      int upserted = 0;
      if (upsert != null && upsert.length() > 0) {
        // Compiled once and rebound for each entry; the finally block closes it even when an entry
        // throws.
        SQLiteStatement statement = db.compileStatement(
          "INSERT OR REPLACE INTO msg"
            + "(owner,chat,id,created_at,sender,expires_at,body) "
            + "VALUES(?,?,?,?,?,?,?)"
        );
        try {
          for (int i = 0; i < upsert.length(); i++) {
            JSONObject entry = upsert.getJSONObject(i);
            String body = entry.getString("body");
            // An oversized body throws mid-loop, which rolls back the rows already inserted and
            // this request's earlier deletes.
            if (body.length() > MAX_BODY)
              throw new IllegalArgumentException("message too large");
            statement.clearBindings();
            statement.bindString(1, owner);
            statement.bindString(2, chat);
            statement.bindString(3, key(entry.getString("id")));
            statement.bindLong(4, entry.getLong("at"));
            statement.bindString(5, entry.optString("sender", ""));
            // A missing sender is stored as "" and a missing expires as 0. The expiry delete below
            // removes only rows whose expires_at is above 0.
            statement.bindLong(6, entry.optLong("expires", 0));
            statement.bindString(7, body);
            statement.executeInsert();
            upserted++;
          }
        } finally {
          statement.close();
        }
      }

      JSONArray removeIds = request.optJSONArray("removeIds");
      // Each id gets its own DELETE, and ids that match no row have no effect.
      if (removeIds != null)
        for (int i = 0; i < removeIds.length(); i++)
          db.execSQL(
            "DELETE FROM msg WHERE owner=? AND chat=? AND id=?",
            new Object[] {
              owner,
              chat,
              removeIds.getString(i)
            }
          );

      JSONArray removeSenders = request.optJSONArray("removeSenders");
      if (removeSenders != null)
        for (int i = 0; i < removeSenders.length(); i++)
          db.execSQL(
            "DELETE FROM msg WHERE owner=? AND chat=? AND sender=?",
            new Object[] {
              owner,
              chat,
              removeSenders.getString(i)
            }
          );

      long clearedAt = request.optLong("clearedAt", 0);
      long now = request.optLong("now", 0);
      // Rows created at or before clearedAt are deleted. This delete and the expiry pass are each
      // skipped when their value is 0 or absent.
      if (clearedAt > 0)
        db.execSQL(
          "DELETE FROM msg WHERE owner=? AND chat=? AND created_at<=?",
          new Object[] { owner, chat, clearedAt }
        );
      // Example: with now 1000, a row expiring at 900 is removed, while rows with expires_at 0 or
      // 1500 stay.
      if (now > 0)
        db.execSQL(
          "DELETE FROM msg WHERE owner=? AND chat=? "
            + "AND expires_at>0 AND expires_at<=?",
          new Object[] { owner, chat, now }
        );

      // The state row is created with its column defaults if absent, then touched_at gets the
      // device clock, which makeRoom uses to order eviction.
      db.execSQL(
        "INSERT OR IGNORE INTO chat_state(owner,chat) VALUES(?,?)",
        new Object[] { owner, chat }
      );
      db.execSQL(
        "UPDATE chat_state SET touched_at=? WHERE owner=? AND chat=?",
        new Object[] { System.currentTimeMillis(), owner, chat }
      );
      JSONObject state = request.optJSONObject("state");
      if (state != null) {
        // max keeps synced_at and full_at from moving backward when a request reports an older
        // time.
        if (state.has("syncedAt"))
          db.execSQL(
            "UPDATE chat_state SET synced_at=max(synced_at,?) "
              + "WHERE owner=? AND chat=?",
            new Object[] {
              state.getLong("syncedAt"),
              owner,
              chat
            }
          );
        if (state.has("fullAt"))
          db.execSQL(
            "UPDATE chat_state SET full_at=max(full_at,?) "
              + "WHERE owner=? AND chat=?",
            new Object[] {
              state.getLong("fullAt"),
              owner,
              chat
            }
          );
        // Unlike the timestamps, olderRemote is overwritten with whatever the request sends.
        if (state.has("olderRemote"))
          db.execSQL(
            "UPDATE chat_state SET older_remote=? WHERE owner=? AND chat=?",
            new Object[] {
              state.getBoolean("olderRemote") ? 1 : 0,
              owner,
              chat
            }
          );
        if (state.has("meta")) {
          String meta = state.getString("meta");
          if (meta.length() > MAX_BODY)
            throw new IllegalArgumentException("meta too large");
          db.execSQL(
            "UPDATE chat_state SET meta=? WHERE owner=? AND chat=?",
            new Object[] { meta, owner, chat }
          );
        }
      }

      int keep = Math.max(
        KEEP_MIN,
        Math.min(KEEP_DEFAULT, request.optInt("keep", KEEP_DEFAULT))
      );
      int total = count(
        db,
        "SELECT count(*) FROM msg WHERE owner=? AND chat=?",
        owner,
        chat
      );
      // Example: with keep 50 and 53 rows, OFFSET 49 in newest-first order picks the 50th newest
      // row. Deleting everything strictly before it leaves exactly 50, and older_remote is set to
      // 1 for read to report.
      if (total > keep) {
        // Trim to the newest `keep` rows; older ones must be fetched remotely.
        try (
          Cursor cursor =
            db.rawQuery(
              "SELECT created_at,id FROM msg "
                + "WHERE owner=? AND chat=? "
                + "ORDER BY created_at DESC,id DESC "
                + "LIMIT 1 OFFSET CAST(? AS INTEGER)",
              new String[] { owner, chat, String.valueOf(keep - 1) }
            )
        ) {
          if (cursor.moveToFirst()) {
            db.execSQL(
              "DELETE FROM msg WHERE owner=? AND chat=? "
                + "AND (created_at<? OR (created_at=? AND id<?))",
              new Object[] {
                owner,
                chat,
                cursor.getLong(0),
                cursor.getLong(0),
                cursor.getString(1)
              }
            );
            db.execSQL(
              "UPDATE chat_state SET older_remote=1 WHERE owner=? AND chat=?",
              new Object[] { owner, chat }
            );
          }
        }
        total = count(
          db,
          "SELECT count(*) FROM msg WHERE owner=? AND chat=?",
          owner,
          chat
        );
      }
      // Global eviction runs only when this request inserted at least 20 rows.
      if (upserted >= 20) makeRoom(db, owner, chat);
      db.setTransactionSuccessful();
      // total is the count after trimming, or the count taken before the check when no trim was
      // needed.
      return total;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Returns rows strictly before (beforeAt, beforeId), with a null beforeId bound as an empty
   * string. limit is clamped to 1..MAX_ROWS_PER_CALL, so 0 or a negative value returns at most one
   * row.
   */
  synchronized JSONArray older(
    String owner,
    String chat,
    long beforeAt,
    String beforeId,
    int limit
  )
    throws JSONException {
    key(owner);
    key(chat);
    JSONArray rows = new JSONArray();
    SQLiteDatabase db = getReadableDatabase();
    String id = beforeId == null ? "" : beforeId;
    // Keyset pagination: the newest rows strictly before (beforeAt, beforeId),
    // returned in ascending order.
    String[] args = {
      owner,
      chat,
      String.valueOf(beforeAt),
      String.valueOf(beforeAt),
      id,
      String.valueOf(Math.max(1, Math.min(limit, MAX_ROWS_PER_CALL)))
    };
    // The inner query takes the newest matching rows, and the outer one re-sorts them oldest
    // first. Example: with rows at 10, 20, 30 and 40, beforeAt 40 and limit 2, it selects 30 and
    // 20 and returns 20, 30.
    try (
      Cursor cursor =
        db.rawQuery(
          "SELECT id,created_at,body FROM ("
            + "SELECT id,created_at,body FROM msg "
            + "WHERE owner=? AND chat=? "
            + "AND (created_at<CAST(? AS INTEGER) "
            + "OR (created_at=CAST(? AS INTEGER) AND id<?)) "
            + "ORDER BY created_at DESC,id DESC "
            + "LIMIT CAST(? AS INTEGER)"
            + ") ORDER BY created_at,id",
          args
        )
    ) {
      while (cursor.moveToNext())
        rows.put(
          new JSONObject()
            .put("id", cursor.getString(0))
            .put("at", cursor.getLong(1))
            .put("body", cursor.getString(2))
        );
    }
    return rows;
  }

  /**
   * Uses the same windowing as older without a cursor: the newest limit rows in ascending order,
   * plus the chat's state.
   */
  synchronized JSONObject read(String owner, String chat, int limit)
    throws JSONException {
    key(owner);
    key(chat);
    SQLiteDatabase db = getReadableDatabase();
    JSONObject out = new JSONObject();
    JSONArray rows = new JSONArray();
    String[] args = {
      owner,
      chat,
      String.valueOf(Math.max(1, Math.min(limit, MAX_ROWS_PER_CALL)))
    };
    try (
      Cursor cursor =
        db.rawQuery(
          "SELECT id,created_at,body FROM ("
            + "SELECT id,created_at,body FROM msg "
            + "WHERE owner=? AND chat=? "
            + "ORDER BY created_at DESC,id DESC "
            + "LIMIT CAST(? AS INTEGER)"
            + ") ORDER BY created_at,id",
          args
        )
    ) {
      while (cursor.moveToNext())
        rows.put(
          new JSONObject()
            .put("id", cursor.getString(0))
            .put("at", cursor.getLong(1))
            .put("body", cursor.getString(2))
        );
    }
    out.put("rows", rows);
    // These values are returned when the chat has no chat_state row, so olderRemote defaults to
    // true.
    JSONObject state = new JSONObject()
      .put("syncedAt", 0)
      .put("fullAt", 0)
      .put("olderRemote", true)
      .put("meta", "");
    try (
      Cursor cursor =
        db.rawQuery(
          "SELECT synced_at,full_at,older_remote,meta FROM chat_state "
            + "WHERE owner=? AND chat=?",
          new String[] { owner, chat }
        )
    ) {
      if (cursor.moveToFirst())
        state
          .put("syncedAt", cursor.getLong(0))
          .put("fullAt", cursor.getLong(1))
          .put("olderRemote", cursor.getInt(2) != 0)
          .put("meta", cursor.getString(3));
    }
    return out.put("state", state);
  }
}
