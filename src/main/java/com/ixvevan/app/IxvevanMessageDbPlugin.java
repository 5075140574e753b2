/*
 * Bridges the web layer to a local SQLite message store kept in MessageDb. The store is opened
 * lazily with the application context on first use. ping, read, apply, older and clear delegate to
 * MessageDb, and each turns any exception into a reject with a fixed message. wipe closes and
 * drops the helper under the same lock, then deletes the database file, so the next call reopens a
 * fresh one.
 */
package com.ixvevan.app;

import android.database.sqlite.SQLiteOpenHelper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "IxvevanMessageDb")
public class IxvevanMessageDbPlugin extends Plugin {
  private MessageDb db;

  /**
   * Synchronized so concurrent plugin calls share one helper; after wipe sets the field to null,
   * the next call creates a new one.
   */
  private synchronized MessageDb db() {
    if (db == null) db = new MessageDb(getContext().getApplicationContext());
    return db;
  }

  @PluginMethod public void ping(PluginCall call) {
    try {
      // Opening the writable database checks that it can be opened or created; the reported
      // version is the constant 1.
      db().getWritableDatabase();
      JSObject out = new JSObject();
      out.put("version", 1);
      call.resolve(out);
    } catch (Exception e) { call.reject("message database unavailable"); }
  }

  @PluginMethod public void read(PluginCall call) {
    try {
      JSONObject snap = db().read(call.getString("owner"), call.getString("chat"),
        call.getInt("limit", 100));
      call.resolve(new JSObject(snap.toString()));
    } catch (Exception e) { call.reject("message database read failed"); }
  }

  @PluginMethod public void apply(PluginCall call) {
    try {
      JSObject payload = call.getData();
      int count = db().apply(payload);
      JSObject out = new JSObject();
      out.put("count", count);
      call.resolve(out);
    } catch (Exception e) { call.reject("message database write failed"); }
  }

  @PluginMethod public void older(PluginCall call) {
    try {
      // A missing "at" becomes 0L, a missing id becomes "", and limit defaults to 100 before
      // reaching MessageDb.older.
      Long beforeAt = call.getLong("at");
      JSONArray rows = db().older(call.getString("owner"), call.getString("chat"),
        beforeAt == null ? 0L : beforeAt, call.getString("id", ""),
        call.getInt("limit", 100));
      JSObject out = new JSObject();
      out.put("rows", rows);
      call.resolve(out);
    } catch (Exception e) { call.reject("message database read failed"); }
  }

  @PluginMethod public void clear(PluginCall call) {
    try {
      db().clearChat(call.getString("owner"), call.getString("chat"));
      call.resolve();
    } catch (Exception e) { call.reject("message database write failed"); }
  }

  /** Deletes the local message database. A database that no longer exists counts as removed. */
  @PluginMethod public void wipe(PluginCall call) {
    try {
      // Same monitor as the synchronized db(), so db() cannot hand out the helper while it is
      // being closed and cleared.
      synchronized (this) {
        SQLiteOpenHelper open = db;
        if (open != null) { open.close(); db = null; }
      }
      boolean removed = getContext().getApplicationContext()
        .deleteDatabase("ixvevan_messages.db");
      File file = getContext().getApplicationContext()
        .getDatabasePath("ixvevan_messages.db");
      JSObject out = new JSObject();
      // Reports true if deleteDatabase succeeded or the file is gone anyway, so wiping twice still
      // reports removal.
      out.put("removed", removed || !file.exists());
      call.resolve(out);
    } catch (Exception e) {
      call.reject("message database wipe failed");
    }
  }
}
