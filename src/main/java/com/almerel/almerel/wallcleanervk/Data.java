/*
 * Loads wall posts page by page through the VK SDK into four static parallel lists, filters them
 * by date and by likes, and can then delete the posts left in the lists. execute() and
 * deletePost() each start a background thread and store it in worker. That thread sends one
 * asynchronous request, then blocks on the one-slot queue until the request listener or a filter
 * puts a token in it, and waits a further 334 ms before the next step. The static lists, counters
 * and flags are read elsewhere to show progress.
 */
package com.almerel.almerel.wallcleanervk;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Data {

    /**
     * Size of postList just before a page is requested; if it is unchanged after the page, paging
     * stops.
     */
    int sizeBeforePage;
    /**
     * Items array of the most recent page parsed by a listener; each page overwrites it.
     */
    public JSONArray result;
    /**
     * Hand-off between listener and worker. With capacity 1, add() throws once the slot is full,
     * so each token must be taken before the next add.
     */
    final BlockingQueue<Integer> queue = new LinkedBlockingQueue<>(1);
    /**
     * Parallel lists: index i refers to the same post in each list, as long as a filter removes
     * entries from all of them together.
     */
    static ArrayList<Integer> postList;
    static ArrayList<Integer> timeList;
    static ArrayList<Integer> ownerList;
    static ArrayList<Integer> likesList;
    /**
     * Upper bound on paging: offsets run 0, 100, ... up to below count, so 1000 allows at most 10
     * requests of 100 posts.
     */
    public static int count=1000;
    public static String filter="all";
    /**
     * Cutoff in seconds, compared with each post's date field; timeFilter keeps only posts dated
     * before it.
     */
    public static int time=1;
    /**
     * Like threshold; likesFilter drops posts with strictly more likes than this.
     */
    public static int like=1000000;

    /**
     * Raised when a stage starts and polled by the UI to reveal its counter; Data only ever sets
     * them to true.
     */
    static boolean timeFilterCheck =false;
    static boolean likeFilterCheck =false;
    static boolean deleteCheck = false;

    /**
     * Post counts after the date filter and after the likes filter, written by the worker for the
     * UI to display.
     */
    static int timeFilterCount;
    static int likeFilterCount;
    static int deleteCount = 0;

    /** The worker that pages or deletes. Only one runs at a time, as they share the queue. */
    static Thread worker;

    /**
     * False before any run, and false again once the last worker thread has finished.
     */
    static boolean busy(){
        return worker != null && worker.isAlive();
    }


    /**
     * Starts the paging-and-filtering worker and returns at once. The returned value is whatever
     * result held when the thread was started, so it does not reflect this run.
     */
    public JSONArray execute(){
        // Fresh lists for every run, so the filters work only on posts loaded by this run.
        postList = new ArrayList<Integer>();
        timeList = new ArrayList<Integer>();
       ownerList = new ArrayList<Integer>();
        likesList = new ArrayList<Integer>();

        Thread thread = new Thread() {


            // Blocks until one token arrives. An interrupt is logged and the take retried, so
            // interrupting the thread does not end the wait.
            private void waitResult() {
                boolean done = false;
                while(!done){
                    try {
                        Data.this.queue.take();
                        done = true;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Waits 334 ms after the token. The sleep is recomputed from the start time, so an
                // interrupted sleep only sleeps the time that remains. Requests are therefore at
                // least 334 ms apart.
                long start = System.nanoTime();
                while ((System.nanoTime()-start)/1000000 < 334) {
                    try {
                        sleep(334-((System.nanoTime()-start)/1000000));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }

            // Example: a wall of 250 posts gives pages at offsets 0, 100, 200 (50 posts) and 300
            // (none). The fourth page adds nothing, so paging ends after four requests, and then
            // both filters run.
            @Override
            public void run() {

                for (int i = 0; i < count; i = i + 100) {

                        VKRequest request = VKApi.wall().get(VKParameters.from("count", 100, "offset", i, "filter", filter));
                    // Must be recorded before the request, since the listener appends to postList.
                    Data.this.sizeBeforePage = postList.size();
                    System.out.println(postList.size());
                    request.executeWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                super.onComplete(response);

                                try {
                                    result = response.json.getJSONObject("response").getJSONArray("items");
                                    for (int j = 0; j < result.length(); j++) {
                                        JSONObject post = result.getJSONObject(j);

                                        // If a field is missing, getInt throws; the rest of the
                                        // page is skipped and the catch only logs it.
                                        postList.add(post.getInt("id"));
                                        timeList.add(post.getInt("date"));
                                        ownerList.add(post.getInt("from_id"));
                                        likesList.add(post.getJSONObject("likes").getInt("count"));
                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();

                                }
                                // Given after the parse succeeds or fails, so the waiting worker
                                // is always released.
                                Data.this.queue.add(1);
                            }

                            @Override
                            public void onError(VKError error) {
                                super.onError(error);
                                // An API error also releases the worker; the page then adds
                                // nothing, so paging stops after it.
                                Data.this.queue.add(1);
                            }
                        });
                        waitResult();
                    // no new posts were loaded, stop paging
                    if(postList.size()==Data.this.sizeBeforePage){
                        // Moves i past any count used here, so the loop exits after this pass.
                        i=10000;
                        System.out.println("break");
                    }
                }



                for (int i=0;i<1;i++){
                    timeFilterCheck =true;
                    // Runs on the worker thread. The filter puts its own token, which the
                    // waitResult below takes, keeping the 334 ms gap.
                    Data.this.timeFilter();
                    timeFilterCount = postList.size();
                    waitResult();
                }


                for (int i=0;i<1;i++){
                    likeFilterCheck =true;
                    // Runs after timeFilter, when postList and likesList have the same length
                    // again, so index i in likesList still matches postList.
                    Data.this.likesFilter();
                    likeFilterCount = postList.size();
                    waitResult();
                }

            }


        };
        worker = thread;
        thread.start();

        return result;
    }




    /**
     * Lists the posts dated before Data.time, then removes every other post from postList,
     * ownerList and likesList, wherever it stands (a pinned post comes first out of date order).
     * timeList keeps its full length. Example: 250 loaded and 40 older gives 210 removed and 40 kept.
     */
    public void timeFilter(){
        ArrayList<Integer> deleteIndex = new ArrayList<Integer>();
        for(int i=0;i<timeList.size();i++){
            if(timeList.get(i)<time){
                deleteIndex.add(i);
            }
        }
        // Walks backwards so a removal never shifts an index not yet visited.
        for(int j=postList.size()-1;j>=0;j--){
            if(deleteIndex.contains(j)) continue;
            postList.remove(j);
            ownerList.remove(j);
            likesList.remove(j);

        }
        System.out.println(postList.size());
        // Taken by the worker's waitResult; calling this filter a second time without a take would
        // find the slot full.
        queue.add(1);

    }

    /**
     * Walks from the end and removes posts above the like threshold from postList and ownerList.
     * likesList keeps its length, so after this it no longer lines up with the other two lists.
     */
    public void likesFilter(){
        for(int i=likesList.size()-1;i>=0;i--){
            if(likesList.get(i)>like){
                postList.remove(i);
                ownerList.remove(i);
            }
        }
        queue.add(1);

    }

    /**
     * Starts a worker that sends one wall.delete request per remaining post, in list order,
     * waiting for each reply plus 334 ms before the next.
     */
    public void deletePost(){
        Thread thread = new Thread(){

            private void waitResult(){
                boolean done = false;
                while(!done){
                    try {
                        queue.take();
                        done= true;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                long start = System.nanoTime();
                while((System.nanoTime()-start)/1000000<334){
                    try {
                        sleep(334-((System.nanoTime()-start)/1000000));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }


            @Override
            public void run() {
                deleteCheck = true;
                // Bounded by ownerList but reads postList; both lose the same entries in both
                // filters, so their sizes match.
                for(int i=0;i<ownerList.size();i++) {
                    VKRequest request = VKApi.wall().delete(VKParameters.from("post_id",postList.get(i)));

                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        // Counts successful deletions only; it is only incremented here, so the
                        // total carries over between runs in the same process.
                        deleteCount++;
                        queue.add(1);


                    }
                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        // A failed deletion still releases the worker, which moves on to the next
                        // post.
                        queue.add(1);


                    }
                });
                    waitResult();



            }}
        };
        worker = thread;
        thread.start();

    }
}
