/*
 * Drives MainActivityNew under Robolectric and checks its screen, its device-admin request, its
 * countdown timer, its menu and the help screen it opens. Every test starts from open(), which
 * resets the static admin flag, registers the airhorn sound with the shadow media player and
 * builds a fully set-up activity, along with the policy manager and receiver name the checks
 * compare against. Countdown tests set the pickers and press the button through setTime, then poll
 * with waitFor. waitFor sleeps real time and idles the main looper so that posted ticks run, and
 * ticks() reads back what each tick logged under "mytag". A test that expects a lock makes the
 * receiver an active admin on the shadow policy manager before it starts the timer.
 */
package zalmedex.parentcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.ContextThemeWrapper;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityNewTest {
    /**
     * Kept beside the activity so tests can drive its lifecycle, e.g. pause then resume to rerun
     * onResume.
     */
    private ActivityController<MainActivityNew> controller;
    private MainActivityNew activity;
    private DevicePolicyManager dpm;
    private ComponentName receiver;

    @Before
    public void open() {
        // admin is static and so outlives any one activity; one test sets it to 1, so it is reset
        // here to start every test, and the second open() in zeroLocksPhoneWithAdminRightOnly,
        // without admin.
        MainActivityNew.admin = 0;
        // Gives the shadow media player a 2000 ms duration and no preparation delay for the
        // airhorn's resource URI, so the app's player has media info for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                "android.resource://zalmedex.parentcontrol/" + R.raw.airhorn), new MediaInfo(2000, 0));
        // setup() runs the full launch sequence (create, start, postCreate, resume, visible), so
        // the admin request and the menu already exist when a test begins.
        controller = Robolectric.buildActivity(MainActivityNew.class).setup();
        activity = controller.get();
        dpm = activity.getSystemService(DevicePolicyManager.class);
        // Must equal the component the activity puts in EXTRA_DEVICE_ADMIN and the one the shadow
        // policy manager is told is active.
        receiver = new ComponentName(activity, MyAdminReceiver.class);
    }

    private TextView text(Activity screen, int id) {
        return screen.findViewById(id);
    }

    /**
     * Only works when the view's background is a plain ColorDrawable; any other drawable fails the
     * cast.
     */
    private int background(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private void assertAdminRequest() {
        // Taking the next started-for-result intent removes it from the queue, so a second request
        // is only seen after the first is taken.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(15, request.requestCode);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(receiver, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals("To control screentime",
                request.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
    }

    /**
     * Clicking btnLock starts the countdown only when none is running; a second click, as in
     * stopWhileCountingFinishesWithoutLock, stops it.
     */
    private void setTime(int hours, int minutes, int seconds) {
        ((NumberPicker) activity.findViewById(R.id.nphour)).setValue(hours);
        ((NumberPicker) activity.findViewById(R.id.npmin)).setValue(minutes);
        ((NumberPicker) activity.findViewById(R.id.npsec)).setValue(seconds);
        activity.findViewById(R.id.btnLock).performClick();
    }

    /** Runs the timer's ticks that reached the main thread until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 100 rounds of 50 ms, about 5 s, and the final assert then fails. The
        // sleep lets the timer's own thread fire in real time, and idle() runs what it posted to
        // the main thread.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** What tvtimer showed at each tick so far, as the app logs it. */
    private List<String> ticks() {
        List<String> shown = new ArrayList<>();
        // Messages come back in the order they were logged, so index 0 is the first tick.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mytag")) {
            shown.add(item.msg);
        }
        return shown;
    }

    /**
     * True once the activity has locked the device through the shadow policy manager.
     */
    private boolean locked() {
        return activity.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    @Test
    public void mainScreenShowsStatusAndPickersAndAsksForAdmin() {
        assertEquals("Admin Inactive - Activate from Menu", text(activity, R.id.adminstatus).getText());
        // Pairs each picker id with its expected maximum: hours 0 to 12, minutes and seconds 0 to
        // 59.
        int[][] ranges = {{R.id.nphour, 12}, {R.id.npmin, 59}, {R.id.npsec, 59}};
        for (int[] range : ranges) {
            NumberPicker picker = activity.findViewById(range[0]);
            assertEquals(0, picker.getMinValue());
            assertEquals(range[1], picker.getMaxValue());
        }
        assertEquals("START Timer", text(activity, R.id.btnLock).getText());
        // The request here comes from launching alone, with no menu click.
        assertAdminRequest();
    }

    @Test
    public void adminResultSetsLabelAndResumeRedrawsIt() {
        // Reusing the launch's own request intent lets receiveResult answer it under request code
        // 15.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("Registered As Admin", ShadowToast.getTextOfLatestToast());
        assertEquals("Admin Active", text(activity, R.id.adminstatus).getText());
        assertEquals(activity.getColor(R.color.mygreen), background(R.id.adminstatus));
        // Pause then resume checks that onResume redraws the label from the admin state instead of
        // clearing it.
        controller.pause().resume();
        assertEquals("Admin Active", text(activity, R.id.adminstatus).getText());

        // The same request answered as cancelled turns the label back to the inactive text on red.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Failed to register as Admin", ShadowToast.getTextOfLatestToast());
        assertEquals("Admin Inactive - Activate from Menu", text(activity, R.id.adminstatus).getText());
        assertEquals(activity.getColor(R.color.red), background(R.id.adminstatus));
    }

    @Test
    public void countdownShowsHoursMinutesSeconds() throws Exception {
        // With 1 h 2 min 3 s, the first tick shows the full time "01:02:03" and only the next one
        // counts down to "01:02:02".
        setTime(1, 2, 3);
        assertEquals("STOP Timer", text(activity, R.id.btnLock).getText());
        assertEquals(activity.getColor(R.color.red), background(R.id.btnLock));
        waitFor(() -> ticks().size() >= 2);
        // Stops the timer thread so it does not keep ticking after the test ends.
        activity.t.cancel();
        assertEquals(List.of("01:02:03", "01:02:02"), ticks().subList(0, 2));
    }

    @Test
    public void zeroLocksPhoneWithAdminRightOnly() throws Exception {
        // A 2 s countdown with no admin: at zero the activity finishes with a toast, but nothing
        // locks and the horn stays silent.
        setTime(0, 0, 2);
        waitFor(activity::isFinishing);
        assertEquals("Not Registered as admin", ShadowToast.getTextOfLatestToast());
        assertFalse(locked());
        assertFalse(activity.airhornPlayer.isPlaying());

        // The first activity has finished, so open() builds a new one and resets admin before the
        // admin case is tried.
        open();
        shadowOf(dpm).setActiveAdmin(receiver);
        setTime(0, 0, 2);
        waitFor(activity::isFinishing);
        assertTrue(locked());
        assertTrue(activity.airhornPlayer.isPlaying());
        assertEquals("START Timer", text(activity, R.id.btnLock).getText());
        assertEquals(activity.getColor(R.color.myoldblue), background(R.id.btnLock));
        assertEquals("00:00:00", text(activity, R.id.tvtimer).getText().toString());
        // java.util.Timer refuses schedule() once it is cancelled, so this throw proves the
        // countdown cancelled its timer at zero.
        assertThrows(IllegalStateException.class, () -> activity.t.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void stopWhileCountingFinishesWithoutLock() throws Exception {
        shadowOf(dpm).setActiveAdmin(receiver);
        setTime(0, 0, 2);
        // The second click while counting stops the countdown and finishes the activity at once.
        activity.findViewById(R.id.btnLock).performClick();
        assertTrue(activity.isFinishing());
        // Sleeps and then runs anything the timer posted, before checking that no lock happened.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(locked());
    }

    @Test
    public void zeroIsRefused() {
        setTime(0, 0, 0);
        assertEquals("Specify the time", ShadowToast.getTextOfLatestToast());
        // t stays null, so refusing zero never creates a Timer.
        assertEquals(null, activity.t);
        assertEquals("START Timer", text(activity, R.id.btnLock).getText());
    }

    @Test
    public void menuActivateAsksAgainForManifestReceiver() throws Exception {
        // Drains the request made at launch, so assertAdminRequest sees the one sent by the menu
        // item.
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).clickMenuItem(R.id.action_activate);
        assertAdminRequest();

        // Checks the manifest side of admin: a receiver for DEVICE_ADMIN_ENABLED in this package.
        // get(0) fails when no receiver matches.
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                .setPackage(activity.getPackageName());
        ResolveInfo found = activity.getPackageManager()
                .queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA).get(0);
        assertEquals(MyAdminReceiver.class.getName(), found.activityInfo.name);
        assertEquals("android.permission.BIND_DEVICE_ADMIN", found.activityInfo.permission);
        // DeviceAdminInfo parses the receiver's policy meta-data, hence GET_META_DATA above; it
        // must declare force-lock for lockNow to be allowed.
        assertTrue(new DeviceAdminInfo(activity, found).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
    }

    @Test
    public void menuDeactivateAsksThenRemovesAdmin() {
        // Both the shadow admin and the static flag are set, then resume redraws the label as
        // active.
        shadowOf(dpm).setActiveAdmin(receiver);
        MainActivityNew.admin = 1;
        controller.pause().resume();
        shadowOf(activity).clickMenuItem(R.id.action_deactivate);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must be built with MyDialogTheme.
        assertEquals(R.style.MyDialogTheme, ((ContextThemeWrapper) dialog.getContext()).getThemeResId());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog's button click dismisses it through a message posted to the main looper, so
        // idling is needed before isShowing turns false.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The negative button only closes the dialog; admin stays active and the label unchanged.
        assertTrue(dpm.isAdminActive(receiver));
        assertEquals("Admin Active", text(activity, R.id.adminstatus).getText());

        shadowOf(activity).clickMenuItem(R.id.action_deactivate);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yes,Deactivate Admin!", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dpm.isAdminActive(receiver));
        assertEquals("Admin Inactive - Activate from Menu", text(activity, R.id.adminstatus).getText());
        assertEquals(activity.getColor(R.color.red), background(R.id.adminstatus));
    }

    /**
     * Registers a made-up activity that answers ACTION_VIEW for the scheme; the DEFAULT category
     * is needed because implicit startActivity intents only resolve to filters that declare it.
     */
    private void handles(String scheme) {
        ComponentName app = new ComponentName(scheme, scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void menuRateOpensStoreElseWebPage() throws Exception {
        // Makes startActivity throw ActivityNotFoundException when nothing resolves the intent, so
        // the rate item's fallback runs.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Only http is handled at first, so the market link cannot open and the web page is
        // started instead.
        handles("http");
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("http://play.google.com/store/apps/details?id=zalmedex.parentcontrol",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Once market is handled as well, the store link is started directly.
        handles("market");
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("market://details?id=zalmedex.parentcontrol",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void menuHelpFadesIntoStyledSteps() {
        shadowOf(activity).clickMenuItem(R.id.action_help);
        // The help item sets fade_in and fade_out as its pending transition.
        assertEquals(R.anim.fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.fade_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(help.class.getName(), intent.getComponent().getClassName());

        // Opens help with the exact intent the menu started.
        help screen = Robolectric.buildActivity(help.class, intent).setup().get();
        ShadowTypeface title = shadowOf(text(screen, R.id.titletv3).getTypeface());
        // The shadow typeface records the asset path given to createFromAsset as its family name.
        assertEquals("fonts/sketch.ttf", title.getFontDescription().getFamilyName());
        ShadowTypeface steps = shadowOf(text(screen, R.id.detailtv3).getTypeface());
        assertEquals("fonts/feature.ttf", steps.getFontDescription().getFamilyName());
        Spanned detail = (Spanned) text(screen, R.id.detailtv3).getText();
        assertTrue(detail.toString().startsWith("\nStep 1: Set the time limit in HH:MM:SS"));
        // The step text carries exactly five underline spans.
        assertEquals(5, detail.getSpans(0, detail.length(), UnderlineSpan.class).length);
    }

    @Test
    public void backMovesTaskBackWhileCountdownGoesOn() throws Exception {
        setTime(0, 0, 5);
        // Back moves the task behind others without finishing the activity, so the 5 s countdown
        // still reaches "00:00:03".
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        waitFor(() -> ticks().contains("00:00:03"));
        activity.t.cancel();
    }
}
