/*
 * Holds the SQLite text for a message cache kept per owner and per chat, plus a state row per chat
 * holding sync watermarks. Statements use positional parameters in the order they appear. Most
 * statements are scoped by owner and chat. Range statements compare the (created_at, id) pair, so
 * messages with equal times still have a strict order.
 */
package com.ixvevan.app;

/// The SQLite schema and statements for the native message cache.
final class MessageSql {
    private MessageSql() {}

    /// Messages are keyed by (owner, chat, id) in tables WITHOUT ROWID.
    static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS msg(owner TEXT NOT NULL, chat TEXT NOT NULL, id TEXT NOT NULL, created_at INTEGER NOT NULL, sender TEXT NOT NULL DEFAULT '', expires_at INTEGER NOT NULL DEFAULT 0, body TEXT NOT NULL, PRIMARY KEY(owner, chat, id)) WITHOUT ROWID",
        "CREATE INDEX IF NOT EXISTS msg_order ON msg(owner, chat, created_at, id)",
        // Per-chat sync watermarks. "meta" is an opaque client blob that is
        // stored and returned without being interpreted.
        "CREATE TABLE IF NOT EXISTS chat_state(owner TEXT NOT NULL, chat TEXT NOT NULL, synced_at INTEGER NOT NULL DEFAULT 0, full_at INTEGER NOT NULL DEFAULT 0, older_remote INTEGER NOT NULL DEFAULT 1, touched_at INTEGER NOT NULL DEFAULT 0, meta TEXT NOT NULL DEFAULT '', PRIMARY KEY(owner, chat)) WITHOUT ROWID"
    };

    /**
     * REPLACE overwrites the row with the same (owner, chat, id), so saving a message again
     * updates it instead of duplicating it.
     */
    static final String UPSERT =
        "INSERT OR REPLACE INTO msg(owner,chat,id,created_at,sender,expires_at,body) VALUES(?,?,?,?,?,?,?)";
    /**
     * Compares time alone and includes the bound value: every message at or before it goes,
     * whatever its id.
     */
    static final String REMOVE_CLEARED =
        "DELETE FROM msg WHERE owner=? AND chat=? AND created_at<=?";
    // Rows are ordered by created time, then by id within the same time.
    static final String DROP_BEFORE =
        "DELETE FROM msg WHERE owner=? AND chat=? AND (created_at<? OR (created_at=? AND id<?))";
    // The (created_at, id) of the Nth newest cached message.
    static final String NTH_NEWEST =
        "SELECT created_at,id FROM msg WHERE owner=? AND chat=? "
        + "ORDER BY created_at DESC,id DESC LIMIT 1 OFFSET CAST(? AS INTEGER)";
    /**
     * The inclusive counterpart of DROP_BEFORE; parameters are owner, chat, time, time, id. With
     * cursor (100, "m5"), rows (101, any) and (100, "m5") go, while (100, "m4") stays.
     */
    static final String DELETE_FROM =
        "DELETE FROM msg WHERE owner=? AND chat=? AND (created_at>? OR (created_at=? AND id>=?))";
    /**
     * Deletes the inclusive range from a lower to an upper cursor using eight parameters: owner,
     * chat, lower time twice, lower id, upper time twice, upper id. A lower cursor after the upper
     * one matches nothing.
     */
    static final String DELETE_BETWEEN =
        "DELETE FROM msg WHERE owner=? AND chat=? "
        + "AND (created_at>? OR (created_at=? AND id>=?)) "
        + "AND (created_at<? OR (created_at=? AND id<=?))";
    static final String REMOVE_SENDER =
        "DELETE FROM msg WHERE owner=? AND chat=? AND sender=?";
    static final String CHAT_CLEAR =
        "DELETE FROM msg WHERE owner=? AND chat=?";

    // The page is selected newest-first and put back in ascending order by
    // the outer query.
    static final String READ_LATEST =
        "SELECT id,created_at,body FROM (SELECT id,created_at,body FROM msg "
        + "WHERE owner=? AND chat=? ORDER BY created_at DESC,id DESC LIMIT CAST(? AS INTEGER)) ORDER BY created_at,id";
    /**
     * A page strictly older than a (created_at, id) cursor, newest-first inside and ascending
     * outside; parameters are owner, chat, time, time, id, limit.
     */
    static final String READ_OLDER =
        "SELECT id,created_at,body FROM (SELECT id,created_at,body FROM msg WHERE owner=? AND chat=? "
        + "AND (created_at<CAST(? AS INTEGER) OR (created_at=CAST(? AS INTEGER) AND id<?)) ORDER BY created_at DESC,id DESC LIMIT CAST(? AS INTEGER)) ORDER BY created_at,id";

    /**
     * Creates the row with column defaults (older_remote 1, the rest 0 or empty) and leaves an
     * existing row alone. The UPDATE statements below change nothing for a chat until this has
     * run.
     */
    static final String STATE_ENSURE =
        "INSERT OR IGNORE INTO chat_state(owner,chat) VALUES(?,?)";
    /**
     * max() keeps the watermark from moving backwards; binding an older time leaves it unchanged.
     */
    static final String STATE_SYNCED =
        "UPDATE chat_state SET synced_at=max(synced_at,?) WHERE owner=? AND chat=?";
    static final String STATE_FULL =
        "UPDATE chat_state SET full_at=max(full_at,?) WHERE owner=? AND chat=?";
    static final String STATE_OLDER =
        "UPDATE chat_state SET older_remote=? WHERE owner=? AND chat=?";
    static final String STATE_TOUCH =
        "UPDATE chat_state SET touched_at=? WHERE owner=? AND chat=?";
    static final String STATE_META =
        "UPDATE chat_state SET meta=? WHERE owner=? AND chat=?";

    /**
     * Least recently touched chats come first; rows never touched keep the default 0 and sort
     * ahead of all others.
     */
    static final String STALEST_CHATS =
        "SELECT chat FROM chat_state WHERE owner=? ORDER BY touched_at LIMIT CAST(? AS INTEGER)";
    // Removes messages whose expiry time has passed; 0 means no expiry.
    static final String REMOVE_EXPIRED =
        "DELETE FROM msg WHERE owner=? AND chat=? AND expires_at>0 AND expires_at<=?";
    static final String REMOVE_ID =
        "DELETE FROM msg WHERE owner=? AND chat=? AND id=?";
    static final String STATE_CLEAR =
        "DELETE FROM chat_state WHERE owner=? AND chat=?";

    static final String READ_STATE =
        "SELECT synced_at,full_at,older_remote,meta FROM chat_state WHERE owner=? AND chat=?";
    static final String COUNT_CHAT = "SELECT count(*) FROM msg WHERE owner=? AND chat=?";
    static final String COUNT_ALL = "SELECT count(*) FROM msg";
}
