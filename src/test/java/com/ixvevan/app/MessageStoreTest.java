/*
 * Drives the message database plugin through the test page the way the web page calls it: rows are
 * written with apply, read newest first in pages, paged further back with older, cleared per chat
 * and finally wiped from disk. Each call returns a reply whose data or rejection message is
 * asserted, so the tests check both the stored rows and the failure texts. The second test traces
 * how one apply combines trimming, expiry, removal by sender, a cut-off cursor and a replaced
 * range.
 */
package com.ixvevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    private static final String DB = "IxvevanMessageDb";
    /**
     * Base time in milliseconds; row offsets and cursor times are added to it, so the numbers in
     * the assertions stay small.
     */
    private static final long T = 1_700_000_000_000L;

    private static JSObject chat(String chat) throws Exception {
        // Every option object names owner u1, so the chat string alone separates c1 from c2.
        return new JSObject().put("owner", "u1").put("chat", chat);
    }

    private static JSONObject row(String id, long at) throws Exception {
        // The sender is "s" plus the id, so row m20 has sender sm20, which the second test removes
        // by sender.
        return new JSONObject().put("id", id).put("at", T + at).put("body", "text " + id).put("sender", "s" + id);
    }

    private static String ids(JSONArray rows) throws Exception {
        StringBuilder out = new StringBuilder();
        // Joins ids in reply order with single spaces, so "b c" means b came before c.
        for (int i = 0; i < rows.length(); i++) out.append(rows.getJSONObject(i).getString("id")).append(' ');
        return out.toString().trim();
    }

    @Test
    public void messagesAreStoredReadPagedClearedAndWiped() throws Exception {
        Page page = Page.open();
        assertTrue(page.call(DB, "ping").ok);
        JSObject first = chat("c1");
        first.put("upsert", new JSONArray().put(row("a", 10)).put(row("b", 20)).put(row("c", 30)).put(row("d", 30)));
        first.put("removeIds", new JSONArray().put("d"));
        first.put("state", new JSONObject().put("syncedAt", 500).put("olderRemote", false).put("meta", "m"));
        // Four rows go in and d is removed in the same call, so three remain; the count is for
        // this chat alone, as c2 reports 1 next.
        assertEquals(3, page.call(DB, "apply", first).data.getInt("count"));
        JSObject second = chat("c2");
        second.put("upsert", new JSONArray().put(row("x", 5)));
        assertEquals(1, page.call(DB, "apply", second).data.getInt("count"));

        JSObject read = page.call(DB, "read", chat("c1").put("limit", 2)).data;
        // With limit 2 the newest two rows come back, oldest first.
        assertEquals("b c", ids(read.getJSONArray("rows")));
        assertEquals(500, read.getJSONObject("state").getLong("syncedAt"));
        assertFalse(read.getJSONObject("state").getBoolean("olderRemote"));
        // The cursor is an (at, id) pair: older than b at T+20 leaves only a, and older than c at
        // T+30 gives a and b.
        assertEquals("a", ids(page.call(DB, "older", chat("c1").put("at", T + 20).put("id", "b")).data.getJSONArray("rows")));
        assertEquals("a b", ids(page.call(DB, "older", chat("c1").put("at", T + 30).put("id", "c")).data.getJSONArray("rows")));

        assertTrue(page.call(DB, "clear", chat("c1")).ok);
        assertEquals(0, page.call(DB, "read", chat("c1")).data.getJSONArray("rows").length());
        assertEquals("x", ids(page.call(DB, "read", chat("c2")).data.getJSONArray("rows")));

        // An empty chat name fails the read, and an apply with no chat fails the write, each with
        // its own message.
        assertEquals("message database read failed", page.call(DB, "read", chat("")).message());
        assertEquals("message database write failed", page.call(DB, "apply", new JSObject().put("owner", "u1")).message());

        assertTrue(page.call(DB, "wipe").data.getBoolean("removed"));
        // Wipe deletes the database file itself, not just its rows.
        assertFalse(page.activity.getDatabasePath("ixvevan_messages.db").exists());
    }

    @Test
    public void applyRulesDropReplaceExpireAndTrim() throws Exception {
        Page page = Page.open();
        JSONArray rows = new JSONArray();
        // Rows m00 to m59 sit at T+100 to T+159; only m59 has an expiry, at T+900, and the rest
        // pass 0.
        for (int i = 0; i < 60; i++) rows.put(row(String.format("m%02d", i), 100 + i).put("expires", i == 59 ? T + 900 : 0));
        page.call(DB, "apply", chat("c").put("upsert", rows).put("keep", 50));
        JSObject read = page.call(DB, "read", chat("c").put("limit", 100)).data;
        assertEquals(50, read.getJSONArray("rows").length());
        // Keeping 50 trims the ten oldest, m00 to m09, and the state then says older rows exist
        // remotely.
        assertTrue(read.getJSONObject("state").getBoolean("olderRemote"));

        JSObject change = chat("c").put("now", T + 1000).put("removeSenders", new JSONArray().put("sm20"));
        change.put("dropBefore", new JSONObject().put("at", T + 115).put("id", "m15"));
        change.put("replace", new JSONObject().put("fromAt", T + 150).put("fromId", "m50").put("toAt", T + 152).put("toId", "m52"));
        change.put("state", new JSONObject().put("syncedAt", 10));
        // At now T+1000 m59 has expired (1); sender sm20 removes m20 (1); the cut-off before
        // (T+115, m15) drops m10 to m14 (5) but keeps m15; the replaced range m50 through m52 is
        // removed with both ends included (3). 50 less these 10 leaves 40.
        assertEquals(50 - 5 - 1 - 3 - 1, page.call(DB, "apply", change).data.getInt("count"));
        JSONArray left = page.call(DB, "read", chat("c").put("limit", 100)).data.getJSONArray("rows");
        assertEquals("m15", left.getJSONObject(0).getString("id"));
        assertEquals("m58", left.getJSONObject(left.length() - 1).getString("id"));

        JSObject tooLong = chat("c").put("upsert", new JSONArray().put(row("big", 1).put("body", new String(new char[200_001]))));
        // A body of 200,001 characters makes the whole apply fail, and the read after it shows the
        // same number of rows as before.
        assertFalse(page.call(DB, "apply", tooLong).ok);
        assertEquals(left.length(), page.call(DB, "read", chat("c").put("limit", 100)).data.getJSONArray("rows").length());
    }
}
