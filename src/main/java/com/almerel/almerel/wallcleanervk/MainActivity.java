/*
 * Main screen: it signs in to VK with wall access, lets the user choose which posts to keep
 * through spinners, and shows progress while Data works in the background. Analyze turns the
 * spinner choices into Data's static parameters, starts Data.execute() and starts a once-a-second
 * poll that copies Data's counters into text views. Launch calls Data.deletePost() to remove the
 * posts left after filtering. Both buttons do nothing while a Data worker thread is alive. On the
 * first launch only, a dialog offers a Play Store link.
 */
package com.almerel.almerel.wallcleanervk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vk.sdk.VKSdk;
import com.vk.sdk.util.VKUtil;

import java.util.Arrays;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    private static final String MY_SETTINGS = "my_settings";
    /**
     * Permission scope requested by VKSdk.login below.
     */
    public static String[] scope = new String[]{"wall"};

    FloatingActionButton fab;
    Button analyzeBtn;
    Button launchBtn;

    /**
     * Static, so filter() and the poll reach the views of the activity created most recently.
     */
    static Spinner wallTypeSpinner;
    static Spinner dateSpinner;
    static Spinner likesSpinner;
    static Spinner sexSpinner;
    static Spinner blockSpinner;

    CardView cv1;
    CardView cv2;
    CardView cv3;
    CardView cv4;
    CardView cv5;
    CardView cv6;

    ScrollView scrollView;

    /**
     * Counter views filled by mDisplayUpdate and shown once the matching Data flag is set.
     */
    static TextView count;
    static TextView countText;
    static TextView timeFilter;
    static TextView likeFilter;
    static TextView timeFilterText;
    static TextView likeFilterText;
    static TextView delete;
    static TextView deleteText;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        checkPlay();


        // One Data instance is shared by both button listeners; the post lists themselves are
        // static.
        Data data = new Data();

        wallTypeSpinner = findViewById(R.id.wall_type);
        dateSpinner = findViewById(R.id.date);
        likesSpinner = findViewById(R.id.likes);
        sexSpinner = findViewById(R.id.sex);
        blockSpinner = findViewById(R.id.block);

        cv1 = findViewById(R.id.cv1);
        cv2 = findViewById(R.id.cv2);
        cv3 = findViewById(R.id.cv3);
        cv4 = findViewById(R.id.cv4);
        cv5 = findViewById(R.id.cv5);
        cv6 = findViewById(R.id.cv6);

        analyzeBtn = findViewById(R.id.analyzeBtn);
        launchBtn = findViewById(R.id.launchBtn);

        // The results card and the Launch button stay hidden until Analyze is first tapped.
        cv6.setVisibility(View.GONE);
        launchBtn.setVisibility(View.GONE);


        scrollView = findViewById(R.id.scrollView);

        count = findViewById(R.id.count);
        countText = findViewById(R.id.countText);
        timeFilter = findViewById(R.id.timeFilter);
        likeFilter = findViewById(R.id.likeFilter);
        timeFilterText = findViewById(R.id.timeFilterText);
        likeFilterText = findViewById(R.id.likeFilterText);
        deleteText = findViewById(R.id.deleteText);
        delete = findViewById(R.id.delete);
        deleteText.setVisibility(View.GONE);
        delete.setVisibility(View.GONE);


        // Each counter is hidden until the stage it reports has started.
        timeFilterText.setVisibility(View.GONE);
        likeFilterText.setVisibility(View.GONE);
        timeFilter.setVisibility(View.GONE);
        likeFilter.setVisibility(View.GONE);


        //создаем адаптер
        ArrayAdapter<?> wallTypeAdapter = ArrayAdapter.createFromResource(this, R.array.wall_type, R.layout.support_simple_spinner_dropdown_item);
        //устанавливаем стиль списка
        wallTypeAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        //присваиваем адаптер Spinner
        wallTypeSpinner.setAdapter(wallTypeAdapter);

        ArrayAdapter<?> dateAdapter = ArrayAdapter.createFromResource(this, R.array.date, R.layout.support_simple_spinner_dropdown_item);

        dateAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        dateSpinner.setAdapter(dateAdapter);

        ArrayAdapter<?> likesAdapter = ArrayAdapter.createFromResource(this, R.array.likes, R.layout.support_simple_spinner_dropdown_item);

        likesAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        likesSpinner.setAdapter(likesAdapter);

        ArrayAdapter<?> blockAdapter = ArrayAdapter.createFromResource(this, R.array.block, R.layout.support_simple_spinner_dropdown_item);

        blockAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        blockSpinner.setAdapter(blockAdapter);



        fab = findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens a VK URI in whichever app handles it; startActivity throws if none does,
                // and the catch keeps the tap from crashing.
                intent.setData(Uri.parse("https://vk.com/im?sel=-100000000"));


                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

            }
        });

        analyzeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One worker at a time: a tap while posts load or go is ignored.
                if(Data.busy()) return;
                cv6.setVisibility(View.VISIBLE);
                launchBtn.setVisibility(View.VISIBLE);

                // filter() has to run before execute(), because the worker reads Data.filter for
                // its first request and time and like in the filters.
                scroll();
                filter();
                data.execute();
                // Hides the counters from an earlier run. The poll shows each one again as soon as
                // its Data flag is set, and flags from an earlier run are still set.
                timeFilterText.setVisibility(View.GONE);
                likeFilterText.setVisibility(View.GONE);
                timeFilter.setVisibility(View.GONE);
                likeFilter.setVisibility(View.GONE);
                deleteText.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                // Needs execute() to have created the static lists first, or the poll reads null
                // lists. The earlier chain is removed, so one chain reposts itself.
                mHandler.removeCallbacks(mDisplayUpdate);
                mDisplayUpdate.run();
                // Stays disabled until the poll sees no live worker and more than one entry in
                // likesList.
                launchBtn.setEnabled(false);





            }
        });
        launchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap while paging, filtering or deleting is still running, so only
                // one thread uses the shared queue.
                if(Data.busy()) return;
                // Deletes whatever postList holds at this moment.
                data.deletePost();

            }
        });


        // Starts the SDK login flow only when there is no existing session; the screen is still
        // built either way.
        if(!VKSdk.isLoggedIn())     VKSdk.login(this, scope);
        // Prints the signing certificate fingerprints for this package to standard output.
        String[] fingerprints = VKUtil.getCertificateFingerprint(this, this.getPackageName());
        System.out.println(Arrays.asList(fingerprints));


    }

    @Override
    protected void onDestroy() {
        // Stops the poll so it no longer reposts itself or touches this activity's views after it
        // is destroyed.
        mHandler.removeCallbacks(mDisplayUpdate);
        super.onDestroy();
    }

    // Created with the activity on the UI thread, so it posts to the main looper and each repost
    // updates views there.
    private final Handler mHandler = new Handler();
    /**
     * Progress poll. Each run schedules the next one a second later, so it keeps going until
     * removeCallbacks is called.
     */
    private final Runnable mDisplayUpdate = new Runnable() {

        @Override
        public void run() {
            // Rescheduled first, so the one-second rhythm does not depend on the updates below.
            mHandler.postDelayed(mDisplayUpdate, 1*1000);

            if(Data.timeFilterCheck){
                timeFilter.setVisibility(View.VISIBLE);
                timeFilterText.setVisibility(View.VISIBLE);

            }
            if(Data.likeFilterCheck){
                likeFilter.setVisibility(View.VISIBLE);
                likeFilterText.setVisibility(View.VISIBLE);
            }
            if(Data.deleteCheck){
                deleteText.setVisibility(View.VISIBLE);
                delete.setVisibility(View.VISIBLE);
            }
            // Once the filters have run and no worker is left, more than one post enables Launch.
            if(!Data.busy() && Data.likesList.size()>1){

                // Once enabled, nothing in the poll disables it again; only a new Analyze tap
                // does.
                launchBtn.setEnabled(true);
            }

            // timeList is never shortened by the filters, so this is the number of posts loaded;
            // the next two show postList sizes after each filter.
            count.setText(String.valueOf(Data.timeList.size()));
            timeFilter.setText(String.valueOf(Data.timeFilterCount));
            likeFilter.setText(String.valueOf(Data.likeFilterCount));
            delete.setText(String.valueOf(Data.deleteCount));

        }
    };



    /**
     * Scrolls the page down by 1000 px in total: 100 steps of 10 px, about 5 ms apart, from a
     * background thread.
     */
    public void scroll(){
       Thread thread = new Thread(){
           @Override
           public void run() {
               for(int i=0;i<100;i++) {
                   // Views change on the UI thread alone.
                   scrollView.post(new Runnable() {
                       @Override
                       public void run() {
                           scrollView.scrollBy(0, 10);
                       }
                   });
                   try {
                       sleep(5);
                   } catch (InterruptedException e) {
                       e.printStackTrace();
                   }
               }
           }
       };
        thread.start();

    }

    /**
     * Maps spinner positions to Data's parameters. A position not listed leaves the earlier value,
     * and the defaults apply if it was never set.
     */
    public void filter(){

        Date date = new Date();
        // Current time in seconds, the same unit as each post's date field, which timeFilter
        // compares with Data.time.
        long time = date.getTime() / 1000;

        if(wallTypeSpinner.getSelectedItemId() == 0) Data.filter = "all";
        else if(wallTypeSpinner.getSelectedItemId() == 1) Data.filter = "others";
        else if(wallTypeSpinner.getSelectedItemId() == 2) Data.filter = "owner";

        // The cutoff is the current time minus a fixed number of seconds; for example, at time =
        // 1,000,000,000 position 0 gives Data.time = 999,395,200.
        if(dateSpinner.getSelectedItemId() == 0) Data.time = (int)(time-604800);
        else if(dateSpinner.getSelectedItemId() == 1) Data.time = (int)(time-2419200);
        else if(dateSpinner.getSelectedItemId() == 2) Data.time = (int)(time-14515200);
        else if(dateSpinner.getSelectedItemId() == 3) Data.time = (int)(time-29030400);
        else if(dateSpinner.getSelectedItemId() == 4) Data.time = (int)(time-58060800);
        else if(dateSpinner.getSelectedItemId() == 5) Data.time = (int)(time-87091200);
        else if(dateSpinner.getSelectedItemId() == 6) Data.time = (int)(time-145152000);

        // Like threshold for likesFilter: at position 2, a post with 51 likes is dropped and a
        // post with exactly 50 is kept.
        if(likesSpinner.getSelectedItemId() == 0) Data.like = 5;
        else if(likesSpinner.getSelectedItemId() == 1) Data.like = 10;
        else if(likesSpinner.getSelectedItemId() == 2) Data.like = 50;
        else if(likesSpinner.getSelectedItemId() == 3) Data.like = 250;
        else if(likesSpinner.getSelectedItemId() == 4) Data.like = 1000;

        sexSpinner.getSelectedItemId();

        blockSpinner.getSelectedItemId();



    }

    /**
     * Shows the rating dialog only on the first launch, then stores a flag in private preferences.
     * commit() writes it synchronously, so the dialog is not shown again.
     */
    public void checkPlay(){
        SharedPreferences sp = getSharedPreferences(MY_SETTINGS, Context.MODE_PRIVATE);
        boolean hasVisited = sp.getBoolean("hasVisited", false);
        if (!hasVisited) {
            googlePlay();
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean("hasVisited", true);
            e.commit();
        }


    }

    /**
     * Builds a cancelable dialog whose single button opens this app's Play Store page. A failed
     * startActivity is caught and logged, so a device without a store app does not crash.
     */
    public void googlePlay(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Нужны новые фильтры в приложении?")
                .setMessage("Поставь 5 звезд в Google Play и опиши что нужно")
                .setCancelable(true)
                .setNegativeButton("Перейти в Google Play",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) throws ActivityNotFoundException {



                                Intent intent = new Intent(Intent.ACTION_VIEW);


                                intent.setData(Uri.parse("market://details?id=com.almerel.almerel.wallcleanervk"));


                                try {
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }



}
