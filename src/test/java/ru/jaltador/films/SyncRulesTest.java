/*
 * Checks the sync rules as plain JVM unit tests on org.json objects, with no Android runner. They
 * cover how SyncState.accept folds server acks, changes and a cursor into a saved state; when
 * SyncState.actionable finds work in the queue; how GuestMerge.merge combines local and remote
 * values and how GuestMerge.same compares them; and how SyncPayload builds keys, trimmed copies,
 * de-duplicated rows, favourite order and fingerprints. The json() helper relies on org.json's
 * lenient parser, so the fixtures can use unquoted keys and single quotes.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules sync rests on: SyncState (queue, acks, cursor), GuestMerge and SyncPayload. */
public class SyncRulesTest {
    private static JSONObject json(String text) throws Exception { return new JSONObject(text); }

    @Test public void acksClearOrRebaseTheQueueAndNothingMovesBack() throws Exception {
        // Each queue entry has an id and a base revision; d's base of 9 is newer than any revision
        // its ack will report.
        JSONObject state = json("{queue:{'favorite:a':{id:'q1',base:1,value:{}},'favorite:b':{id:'q2',base:1,value:{}},"
                + "'favorite:c':{id:'q3',base:1,value:{}},'favorite:d':{id:'q4',base:9,value:{}}},"
                + "remote:{'progress:e':{key:'progress:e',revision:7,value:{p:2}}},cursor:5}");
        // Trace: q1's conflict matches its queued id, so the entry is dropped and remote takes
        // revision 3. The applied ack for b carries another id, so b stays queued with base
        // rebased from 1 to 4. The conflict for c at revision 6 beats base 1 and drops it, while
        // the conflict for d at revision 8 does not beat base 9. The change to progress:e at
        // revision 6 is older than the held 7, and cursor 3 is below 5, so neither is applied.
        SyncState.accept(state, json("{acks:["
                + "{id:'q1',status:'conflict',record:{key:'favorite:a',revision:3}},"
                + "{id:'old',status:'applied',record:{key:'favorite:b',revision:4}},"
                + "{id:'old',status:'conflict',record:{key:'favorite:c',revision:6}},"
                + "{id:'old',status:'conflict',record:{key:'favorite:d',revision:8}}],"
                + "changes:[{key:'progress:e',revision:6,value:{p:1}}],cursor:3}"));
        JSONObject queue = state.getJSONObject("queue"), remote = state.getJSONObject("remote");
        assertFalse(queue.has("favorite:a"));
        assertEquals(4, queue.getJSONObject("favorite:b").getLong("base"));
        assertFalse(queue.has("favorite:c"));
        assertTrue(queue.has("favorite:d"));
        assertEquals(3, remote.getJSONObject("favorite:a").getLong("revision"));
        assertEquals(2, remote.getJSONObject("progress:e").getJSONObject("value").getInt("p"));
        assertEquals(5, state.getLong("cursor"));
    }

    @Test public void onlyRecordsUnderTheSizeLimitAreActionable() throws Exception {
        // A value of 100,001 characters is over the limit, so a queue holding only that entry is
        // not actionable, just like an empty queue.
        char[] big = new char[100_001];
        Arrays.fill(big, 'x');
        JSONObject state = json("{queue:{}}");
        assertFalse(SyncState.actionable(state));
        state.getJSONObject("queue").put("favorite:big", new JSONObject().put("value", new String(big)));
        assertFalse(SyncState.actionable(state));
        state.getJSONObject("queue").put("favorite:small", new JSONObject().put("value", "x"));
        assertTrue(SyncState.actionable(state));
    }

    @Test public void guestMergeKeepsLocalFavouritesAndTheNewerProgress() throws Exception {
        JSONObject remote = json("{viewed:9,hash:'h',episode_progress:{'1':{position:5}}}");
        // With no local value the merge returns a copy; writing viewed 1 into it leaves remote at
        // 9.
        JSONObject copy = GuestMerge.merge("progress:x", null, remote);
        copy.put("viewed", 1);
        assertEquals(9, remote.getLong("viewed"));
        assertEquals("local", GuestMerge.merge("favorite:x", json("{v:'local'}"), json("{v:'remote',viewed:99}")).getString("v"));
        // Remote's viewed 9 beats local's 3 and episode 1 takes remote position 5, but local-only
        // episode 2 with position 2 is kept because the hashes match.
        JSONObject merged = GuestMerge.merge("progress:x", json("{viewed:3,hash:'h',episode_progress:{'1':{position:1},'2':{position:2}}}"), remote);
        assertEquals(9, merged.getLong("viewed"));
        assertEquals(5, merged.getJSONObject("episode_progress").getJSONObject("1").getInt("position"));
        assertEquals(2, merged.getJSONObject("episode_progress").getJSONObject("2").getInt("position"));
        // On equal viewed and hash, local's fields win.
        assertEquals("l", GuestMerge.merge("progress:x", json("{viewed:9,hash:'h',s:'l'}"), json("{viewed:9,hash:'h',s:'r'}")).getString("s"));
        // With hash 'a' against 'h', local episode 2 is not carried over.
        assertFalse(GuestMerge.merge("progress:x", json("{viewed:1,hash:'a',episode_progress:{'2':{}}}"), remote)
                .getJSONObject("episode_progress").has("2"));
    }

    @Test public void sameIgnoresKeyOrderButNotArrayOrder() throws Exception {
        assertTrue(GuestMerge.same(json("{a:1,b:{c:[1,2]}}"), json("{b:{c:[1,2]},a:1}")));
        assertFalse(GuestMerge.same(json("{b:{c:[1,2]}}"), json("{b:{c:[2,1]}}")));
        assertFalse(GuestMerge.same(json("{a:1}"), json("{a:1,b:2}")));
        assertFalse(GuestMerge.same(json("{a:1}"), null));
    }

    @Test public void payloadKeysAndTrimmedCopies() throws Exception {
        // catalog_movie.catalog_id is preferred over the top-level catalog_id, then the hash is
        // used; with neither, the key is empty.
        assertEquals("movie:m1", SyncPayload.key(json("{catalog_id:'top',hash:'h',catalog_movie:{catalog_id:'m1'}}")));
        assertEquals("torrent:h", SyncPayload.key(json("{hash:'h'}")));
        assertEquals("", SyncPayload.key(json("{title:'t'}")));
        JSONArray files = new JSONArray();
        for (int i = 0; i < 401; i++) files.put(new JSONObject().put("id", i).put("path", "p").put("extra", 1));
        // Expected trimming: poster and secret are dropped, the 401 files are cut to 400 and lose
        // extra fields, junk is dropped from the movie, and the selected torrent is copied without
        // seeds into a torrents array.
        JSONObject progress = SyncPayload.progress(json("{hash:'h',position:5,poster:null,secret:1,"
                + "catalog_movie:{catalog_id:'m1',junk:1,selected_torrent:{name:'n',seeds:3}}}").put("files", files));
        assertFalse(progress.has("poster") || progress.has("secret"));
        assertEquals(400, progress.getJSONArray("files").length());
        assertFalse(progress.getJSONArray("files").getJSONObject(0).has("extra"));
        JSONObject movie = progress.getJSONObject("catalog_movie");
        assertFalse(movie.has("junk") || movie.getJSONObject("selected_torrent").has("seeds"));
        assertEquals("n", movie.getJSONArray("torrents").getJSONObject(0).getString("name"));
        assertEquals("library", SyncPayload.favorite(json("{hash:'h'}")).getString("kind"));
        assertEquals("catalog", SyncPayload.favorite(json("{catalog_id:'m1'}")).getString("kind"));
    }

    @Test public void rowsKeepTheNewestCopyAtTheFirstPlace() throws Exception {
        // The title-only row and the bare 3 have no key and are skipped; the second 'a', with
        // viewed 2, replaces the first but keeps its position, so two rows remain and row 0 has n
        // 2.
        List<JSONObject> rows = new ArrayList<>(SyncPayload.rows("[{hash:'a',viewed:1,n:1},{hash:'b'},{hash:'a',viewed:2,n:2},{title:'x'},3]").values());
        assertEquals(2, rows.size());
        assertEquals(2, rows.get(0).getInt("n"));
        assertTrue(SyncPayload.rows("not json").isEmpty());
    }

    @Test public void favouritesOrderByPendingWritesThenRevision() throws Exception {
        // c is queued with no revision, and d is queued with a null value.
        JSONObject state = json("{remote:{'favorite:movie:a':{revision:5,value:{}},'favorite:movie:b':{revision:9,value:{}},"
                + "'favorite:movie:d':{revision:2,value:{}}},queue:{'favorite:movie:c':{value:{}},'favorite:movie:d':{value:null}}}");
        List<JSONObject> favorites = new ArrayList<>();
        for (String id : new String[]{"a", "b", "c", "d"}) favorites.add(new JSONObject().put("catalog_id", id));
        SyncPayload.newestFavoritesFirst(favorites, state);
        StringBuilder order = new StringBuilder();
        for (JSONObject favorite : favorites) order.append(favorite.getString("catalog_id"));
        // c comes first and is fingerprinted with Long.MAX_VALUE as a pending write, then b (9)
        // and a (5); d comes last and, with its null queued value, is left out of the fingerprint.
        assertEquals("cbad", order.toString());
        assertEquals("{favorite:movie:a=5, favorite:movie:b=9, favorite:movie:c=" + Long.MAX_VALUE + "}",
                SyncPayload.favoriteOrderFingerprint(state));
    }

    @Test public void favouritePresenceAndFingerprintTakeQueuedRows() throws Exception {
        String remote = "[{catalog_id:'a',favorite:true,title:'A'},{catalog_id:'b',favorite:false}]";
        String queue = "[{catalog_id:'c',favorite:false},{catalog_id:'a',title:'A2'}]";
        // The queued row for a counts even without a favorite flag, while b's remote
        // favorite:false does not count.
        assertTrue(SyncPayload.favoritePresent(remote, queue, "movie:a"));
        assertFalse(SyncPayload.favoritePresent(remote, queue, "movie:b"));
        assertTrue(SyncPayload.favoritePresent(remote, queue, "movie:c"));
        String fingerprint = SyncPayload.favoriteFingerprint(remote, queue);
        // The queued title A2 replaces the remote "A", and b is absent from the fingerprint.
        assertTrue(fingerprint.contains("A2") && !fingerprint.contains("\"A\"") && !fingerprint.contains("movie:b"));
    }
}
