/*
 * End-to-end tests of the Analyze and Launch buttons, each run against a wall that serve writes to
 * a temporary file and hands to VkApiServer on the local HTTPS port. Before each test the static
 * counters and check flags in Data are reset and the app is launched again; after it the server is
 * stopped so the port is free for the next. Tests pick spinner items directly, tap through tap,
 * which waits with Start.settle, and read results from MainActivity's static text views and from
 * server.posts, which each successful delete shrinks.
 */
package com.almerel.almerel.wallcleanervk;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import vkapi.VkApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Analyze and Launch against the VK API stand-in, each request a third of a second apart. */
@RunWith(RobolectricTestRunner.class)
public class WallTest {

    /**
     * The wall's owner id: posts with this from_id are the owner's under the owner filter, the
     * rest are others'.
     */
    private static final int OWNER = 1;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private VkApiServer server;
    private MainActivity activity;

    @Before
    public void freshProcess() throws Exception {
        // These are static, so values left by an earlier test would carry into this one.
        Data.deleteCount = 0;
        Data.timeFilterCheck = Data.likeFilterCheck = Data.deleteCheck = false;
        activity = (MainActivity) Start.launch();
    }

    @After
    public void stopServer() {
        // Null when a test failed before serve.
        if (server != null) server.stop();
    }

    /** A post whose age lies half a day past a whole number of days, so that no filter sees a tie. */
    private static JSONObject post(int id, int days, int fromId, int likes) throws JSONException {
        // Example: days 3 gives now minus 3*86400 minus 43200 seconds, three and a half days ago,
        // so a cut at three or four days never falls on it.
        long date = new Date().getTime() / 1000 - days * 86400L - 43200;
        return new JSONObject().put("id", id).put("date", date).put("from_id", fromId)
                .put("likes", new JSONObject().put("count", likes));
    }

    private void serve(JSONObject... posts) throws Exception {
        File wall = folder.newFile();
        Files.write(wall.toPath(), new JSONObject().put("owner_id", OWNER).put("items", new JSONArray(posts)).toString().getBytes());
        // The server reads the file in its constructor, so serve must run before any tap that
        // reaches the network.
        server = new VkApiServer(wall.getPath());
    }

    private List<Integer> wallIds() throws JSONException {
        List<Integer> ids = new ArrayList<>();
        // server.posts loses each deleted post, so this gives the ids still on the wall, pinned
        // first, then newest first.
        for (JSONObject post : server.posts) ids.add(post.getInt("id"));
        return ids;
    }

    private void tap(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        Start.settle();
    }

    @Test
    public void analyzeLoadsEveryPageAndCountsBothFilters() throws Exception {
        JSONObject[] posts = new JSONObject[210];
        // Odd ids come from the owner and even ids from user 2; post i is i and a half days old
        // with i mod 20 likes.
        for (int i = 1; i <= 210; i++) posts[i - 1] = post(i, i, i % 2 == 1 ? OWNER : 2, i % 20);
        serve(posts);
        // The test expects item 2 to give the owner filter, which keeps ids 1, 3, ..., 209: 105
        // posts.
        MainActivity.wallTypeSpinner.setSelection(2);
        MainActivity.dateSpinner.setSelection(1);
        MainActivity.likesSpinner.setSelection(1);
        tap(R.id.analyzeBtn);

        assertEquals("owner", Data.filter);
        // Of those 105, the 91 with i from 29 up are 29.5 days old or more, and 46 of these have
        // under 10 likes: i = 29 plus five in each block 41..49, 61..69, ..., 201..209.
        assertEquals("105", MainActivity.count.getText().toString());
        assertEquals("91", MainActivity.timeFilter.getText().toString());
        assertEquals("46", MainActivity.likeFilter.getText().toString());
        assertTrue(MainActivity.likeFilter.isShown());
        assertTrue(activity.launchBtn.isEnabled());
    }

    @Test
    public void tapsWhilePostsLoadWaitForTheFilters() throws Exception {
        JSONObject[] posts = new JSONObject[150];
        for (int i = 1; i <= 150; i++) posts[i - 1] = post(i, 10 + i, OWNER, 0);
        serve(posts);
        activity.analyzeBtn.performClick();
        // Spins until 100 posts are in, so the tap below lands while the rest of the 150 are still
        // being fetched.
        while (Data.likesList.size() < 100) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Launch stays disabled while posts are still loading.
        assertFalse(activity.launchBtn.isEnabled());

        // A second Analyze tap during the load must still end with exactly 150 counted.
        activity.analyzeBtn.performClick();
        Start.settle();
        assertEquals("150", MainActivity.count.getText().toString());
        // Every post has 0 likes and is at least 11.5 days old, so all 150 pass the like filter.
        assertEquals("150", MainActivity.likeFilter.getText().toString());
        assertTrue(activity.launchBtn.isEnabled());
    }

    @Test
    public void launchDeletesExactlyThePostsLeft() throws Exception {
        // The oldest post is pinned, so the wall lists it first.
        serve(post(1, 1, OWNER, 0), post(2, 10, 2, 3), post(3, 20, OWNER, 9), post(4, 30, OWNER, 0),
                post(5, 40, 2, 6), post(6, 50, OWNER, 5).put("is_pinned", 1));
        tap(R.id.analyzeBtn);
        tap(R.id.launchBtn);

        // Posts 2, 4 and 6 are gone, the pinned one served first among them, and the counter shows
        // those 3.
        assertEquals(List.of(1, 3, 5), wallIds());
        assertEquals("3", MainActivity.delete.getText().toString());
        assertTrue(MainActivity.delete.isShown());
    }

    @Test
    public void pollingEndsWithTheScreen() throws Exception {
        serve(post(1, 10, OWNER, 0));
        tap(R.id.analyzeBtn);
        // Destroying the activity must stop whatever updates the views: the text cleared after it
        // stays empty through two seconds of clock.
        Start.controller.pause().stop().destroy();
        MainActivity.count.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("", MainActivity.count.getText().toString());
    }

    @Test
    public void emptyWallLoadsNothingAndKeepsLaunchOff() throws Exception {
        // With no items, wall.get answers count 0 and an empty page.
        serve();
        tap(R.id.analyzeBtn);

        assertEquals("0", MainActivity.count.getText().toString());
        assertEquals("0", MainActivity.likeFilter.getText().toString());
        assertFalse(activity.launchBtn.isEnabled());
    }

    @Test
    public void refusedDeleteIsNotCountedAndTheRestGoOn() throws Exception {
        serve(post(1, 10, OWNER, 0), post(2, 20, OWNER, 0), post(3, 30, OWNER, 0));
        tap(R.id.analyzeBtn);
        // Post 2, index 1 in newest-first order, vanishes after Analyze, so its wall.delete gets
        // error 100; only the two successes are counted, and posts 1 and 3 still go.
        server.posts.remove(1);
        tap(R.id.launchBtn);

        assertTrue(wallIds().isEmpty());
        assertEquals("2", MainActivity.delete.getText().toString());
    }
}
