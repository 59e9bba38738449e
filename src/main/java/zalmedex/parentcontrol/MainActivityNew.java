/*
 * Runs a countdown chosen on three pickers and, when it reaches zero, locks the screen through the
 * device policy manager and sounds an air horn. onCreate wires the pickers and button and asks the
 * user to make MyAdminReceiver a device admin. onActivityResult and the menu's deactivate option
 * keep the static admin flag and the status label in step, and onResume repaints that label from
 * the flag. onClick starts or stops the countdown, using timerstat as the state, and startTimer
 * drives one tick per second on the UI thread, formatting timeinsec as HH:MM:SS before lowering
 * it. The shared flags timeup and timerstat let pending ticks, the button and onDestroy agree on
 * whether a countdown is live.
 */
package zalmedex.parentcontrol;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivityNew extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code that ties the admin-activation result in onActivityResult back to the two
     * places that start the request.
     */
    private static final int ADMIN_INTENT = 15;
    private static final String description = "To control screentime";
    private DevicePolicyManager mDevicePolicyManager;
    private ComponentName mComponentName;
    private AdView mAdView;
    static int counting = 0;
    /**
     * Static, so it outlives this activity instance. It is 1 after the system reports the admin
     * request accepted and 0 after refusal or removal, and onResume repaints the status label from
     * it.
     */
    static int admin=0;
    int currentsec;
    Timer t;
    String filePathColumngood = "path";
    String soundartist = "standard";
    int currenthour = 0;
    int currentmin = 0;
    /**
     * Remaining seconds of the countdown. It is set from the pickers in onClick and lowered once
     * per tick in startTimer.
     */
    int timeinsec = 0;
    int origseconds = 0;
    int orighours = 0;
    int origminutes = 0;
    /**
     * Set once the countdown ends or is stopped. Every later tick sees it and does nothing, which
     * also covers ticks already posted before the Timer was cancelled.
     */
    boolean timeup = false;
    /**
     * Holds "OFF" or "ON". It chooses the branch taken by the lock button and whether onDestroy
     * may release the player at once.
     */
    String timerstat = "OFF";
    String timetext = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The ad SDK is initialized with the app ID before the banner in the layout loads its
        // first request.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = findViewById(R.id.adView);
        AdRequest adrequest = new AdRequest.Builder().build();
        mAdView.loadAd(adrequest);
        // Saved choices are read from private preferences, and missing keys fall back to the same
        // defaults the fields start with.
        SharedPreferences mysettings = getSharedPreferences("tablesettings", MODE_PRIVATE);
        soundartist = mysettings.getString("sound", "standard");
        filePathColumngood = mysettings.getString("filePathColumngood", "path");
        mDevicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // The component names MyAdminReceiver, the receiver the system checks in isAdminActive and
        // grants lockNow to.
        mComponentName = new ComponentName(this, MyAdminReceiver.class);
        Button btnLock = findViewById(R.id.btnLock);
        btnLock.setOnClickListener(this);
        // The horn player is prepared here so the zero tick can start it without delay, and
        // onDestroy releases it.
        airhornPlayer = MediaPlayer.create(this, R.raw.airhorn);
        final Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, description);
        // Every launch shows the system screen asking to activate the admin, and its answer
        // arrives in onActivityResult with ADMIN_INTENT.
        startActivityForResult(intent,ADMIN_INTENT);
        NumberPicker npHour = findViewById(R.id.nphour);
        NumberPicker npMin = findViewById(R.id.npmin);
        NumberPicker npSec = findViewById(R.id.npsec);
        npSec.setMinValue(0);
        npSec.setMaxValue(59);
        npMin.setMinValue(0);
        npMin.setMaxValue(59);
        npHour.setMinValue(0);
        // Hours run 0 to 12 and minutes and seconds 0 to 59, so the longest countdown is 12*3600 +
        // 59*60 + 59 = 46799 seconds.
        npHour.setMaxValue(12);

        npHour.setWrapSelectorWheel(true);
        npMin.setWrapSelectorWheel(true);
        npSec.setWrapSelectorWheel(true);

        npHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The picker listeners record each new value, but onClick reads all three pickers
                // again when the button is pressed, so the values at the press are the ones used.
                orighours = newVal;
            }

        });

        npMin.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                origminutes = newVal;
            }

        });
        npSec.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                origseconds = newVal;
            }

        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { // Inflate the menu; this adds items to the action bar if it
        getMenuInflater().inflate(R.menu.menu_main, menu);  // is present

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // Handles clicks on the options menu items
        int id = item.getItemId();  // Handle action_bar item clicks here.

        if (id == R.id.action_activate) {
            // Ask the user to register this app as device admin
           final Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            // Same request as in onCreate, letting the user grant admin later after refusing it at
            // launch.
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, description);
            startActivityForResult(intent,ADMIN_INTENT);
        }

        else if(id == R.id.action_deactivate) {
            // Confirm before removing the admin rights, since the app cannot lock the phone without them

            AlertDialog alert = new AlertDialog.Builder(this, R.style.MyDialogTheme).setTitle("Remove Admin Priviledge").setMessage("This App will not be able to function post the removal of this access. Do you really want to remove the admin previledges from this App? ")
                    .setNegativeButton("No, cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    })
                    .setPositiveButton("Yes,Deactivate Admin!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Removal drops the admin right that lockNow depends on, so the flag
                            // and label are set to the inactive state to match.
                            mDevicePolicyManager.removeActiveAdmin(mComponentName);
                            admin = 0;
                            Toast.makeText(getApplicationContext(), "Failed to register as Admin", Toast.LENGTH_SHORT).show();
                            TextView adminstatus = findViewById(R.id.adminstatus);
                            adminstatus.setText("Admin Inactive - Activate from Menu");
                            adminstatus.setBackgroundColor(getResources().getColor(R.color.red));
                            dialog.cancel();
                        }
                    }).create();

            alert.show();
        }

        else if (id == R.id.action_rate) {
            String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            // The market scheme opens the store app. If no activity handles it, startActivity
            // throws ActivityNotFoundException and the catch opens the store's web page instead.
            Uri uri = Uri.parse("market://details?id=" + appPackageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
            return true;
        }
        else if (id == R.id.action_help) {
            Intent intent = new Intent(this, help.class);
            startActivity(intent);
            // Replaces the default transition with fade animations when the help screen opens.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLock: {

                NumberPicker npHour = findViewById(R.id.nphour);
                NumberPicker npMin = findViewById(R.id.npmin);
                NumberPicker npSec = findViewById(R.id.npsec);
                orighours = npHour.getValue();
                origminutes = npMin.getValue();
                origseconds = npSec.getValue();
                // Total seconds from the pickers; for example, 1 h 2 min 5 s gives 3600 + 120 + 5
                // = 3725.
                timeinsec = orighours*60*60 + origminutes*60 + origseconds;

                // A press with time set while stopped starts the countdown, a press with all
                // pickers at zero only warns, and a press while running stops it.
                if (timeinsec>0 && timerstat.equals("OFF")) {
                    Button btnLock = findViewById(R.id.btnLock);
                    btnLock.setText("STOP Timer");
                    btnLock.setBackgroundResource(R.color.red);
                    timerstat="ON";
                    startTimer();
                } else if (timeinsec<=0 && timerstat.equals("OFF")) {
                    Toast.makeText(getApplicationContext(), "Specify the time", Toast.LENGTH_SHORT).show();
                } else if(timerstat.equals("ON")){
                    // Stopping cancels future ticks and sets timeup so any tick already queued on
                    // the UI thread does nothing, then closes the activity.
                    timerstat="OFF";
                    t.cancel();
                    timeup=true;
                    finish();
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the admin request is handled. RESULT_OK means the user activated the admin, and any
        // other code, cancelling included, is treated as refusal.
        if (requestCode == ADMIN_INTENT) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), "Registered As Admin", Toast.LENGTH_SHORT).show();
                admin = 1;
                TextView adminstatus = findViewById(R.id.adminstatus);
                adminstatus.setText("Admin Active");
                adminstatus.setBackgroundColor(getResources().getColor(R.color.mygreen));
            } else {
                admin = 0;
                Toast.makeText(getApplicationContext(), "Failed to register as Admin", Toast.LENGTH_SHORT).show();
                TextView adminstatus = findViewById(R.id.adminstatus);
                adminstatus.setText("Admin Inactive - Activate from Menu");
                adminstatus.setBackgroundColor(getResources().getColor(R.color.red));
            }
        }
    }

    TimerTask task;
    MediaPlayer airhornPlayer;
    public void startTimer(){

        final TextView tvTimer = findViewById(R.id.tvtimer);
        final Button btnLock = findViewById(R.id.btnLock);

        // A new Timer is made per start, and the field lets onClick and the zero tick cancel it.
        t = new Timer();

        task = new TimerTask() {
            @Override
            public void run() {
                // The Timer runs the task on its own background thread, so the work is posted to
                // the UI thread, where views may be changed and where the shared fields are read
                // and written.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!timeup) {
                            // This runs once, when the countdown reaches zero, and cancels the
                            // Timer. lockNow is called only while this receiver is an active
                            // admin, because the call needs that right.
                            if (timeinsec == 0 && !timeup) {
                                timeup=true;
                                timerstat="OFF";
                                t.cancel();
                                btnLock.setText("START Timer");
                                btnLock.setBackgroundResource(R.color.myoldblue);
                                if (mDevicePolicyManager.isAdminActive(mComponentName)) {
                                    mDevicePolicyManager.lockNow();
                                    airhornPlayer.start();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Not Registered as admin", Toast.LENGTH_SHORT).show();
                                }

                                finish();
                            }

                            // Splits timeinsec into hours, minutes and seconds. For 3725, hours =
                            // 3725/60/60 = 1, seconds become 3725 - 3600 = 125, minutes = 125/60 =
                            // 2 and seconds 125 - 120 = 5, shown as 01:02:05.
                            int seconds = timeinsec;
                            int hours = timeinsec / 60;
                            hours = hours / 60;
                            if (hours > 0) {
                                seconds = seconds - (hours * 60 * 60);
                            }

                            int minutes = (seconds) / 60;
                            if (minutes > 0) {
                                seconds = seconds - (minutes * 60);
                            }


                            String hours_text = "";
                            String minutes_text = "";
                            String sec_text = "";
                            // Values below 10 get a leading zero so each part shows two digits.
                            if(hours<10){
                                hours_text = "0"+hours;
                            } else{
                                hours_text = hours+"";
                            }
                            if(minutes<10){
                                minutes_text = "0"+minutes;
                            } else{
                                minutes_text = minutes+"";
                            }
                            if(seconds<10){
                                sec_text = "0"+seconds;
                            } else{
                                sec_text = seconds+"";
                            }
                            // On the zero tick this still runs after the lock, so the label ends
                            // at 00:00:00.
                            tvTimer.setText(hours_text+":"+minutes_text+":"+sec_text);

                            Log.w("mytag",hours_text+":"+minutes_text+":"+sec_text);

                        }

                        // The decrement comes after display, so the first tick shows the full
                        // value set in onClick. It stops at 0 so the zero branch is reached
                        // exactly once.
                        if(!timeup && timeinsec>0) {
                            timeinsec = timeinsec - 1;
                        }
                    }


                });


            }
        };

        // The first tick runs at once and later ones every 1000 ms at a fixed rate. The tick at
        // second k shows 3725 - k for a 3725-second countdown, so zero is reached about 3725
        // seconds after the start.
        t.scheduleAtFixedRate(task, 0, 1000);
    }

    public void pushtime(){

    }
    /*
        Back button moves the task to the background instead of closing the activity
     */
    @Override
    public void onBackPressed() {
        // Sending the task to the background keeps this activity, its Timer and the running
        // countdown alive instead of finishing it.
        moveTaskToBack(true);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs after onActivityResult when returning from the admin screen and on each return to
        // the app, so the label follows the static flag.
        if(admin==0) {
            Toast.makeText(getApplicationContext(), "Failed to register as Admin", Toast.LENGTH_SHORT).show();
            TextView adminstatus = findViewById(R.id.adminstatus);
            adminstatus.setText("Admin Inactive - Activate from Menu");
            adminstatus.setBackgroundColor(getResources().getColor(R.color.red));
        }else if(admin==1){
            TextView adminstatus = findViewById(R.id.adminstatus);
            adminstatus.setText("Admin Active");
            adminstatus.setBackgroundColor(getResources().getColor(R.color.mygreen));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running countdown or a sounding horn still needs the player, so it is released once
        // the horn ends.
        if (timerstat.equals("OFF") && !airhornPlayer.isPlaying()) {
            // No countdown is running and the horn is silent, so nothing needs the player and it
            // is freed now.
            airhornPlayer.release();
        } else {
            airhornPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        }
    }

}
