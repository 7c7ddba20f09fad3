/*
 * Drives the settings tab of DevMainActivity, the do-not-disturb screen and the full-screen ad
 * gate under Robolectric. Each test checks what the screens write through SharedPreferencesUtils
 * and PreData, what AEU and the labels show, and what AndroidSdk logs. start() builds the activity
 * and switches to the settings tab, keeping the controller so the language test can reach the
 * activity that a locale change recreates. tearDown turns the static GDPR flag off, because it
 * outlives a single test.
 */
package com.dev.voice.recorder.free;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.client.AndroidSdk;
import com.dev.voice.recorder.R;
import com.dev.voice.recorder.free.util.AEU;
import com.dev.voice.recorder.free.util.PreData;
import com.dev.voice.recorder.free.util.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings tab from DevMainActivity, the do-not-disturb screen it opens, and the ad interval
 * of BaseActivity.
 */
public class SettingsTest extends AppTest {
    private Application app;
    private ActivityController<DevMainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AndroidSdk.setGDPR(false);
    }

    private DevMainActivity start() {
        // The controller is kept in a field because the language test reads controller.get() after
        // the activity is recreated.
        controller = Robolectric.buildActivity(DevMainActivity.class).setup();
        DevMainActivity activity = controller.get();
        click(activity.findViewById(R.id.tab_setting));
        return activity;
    }

    private static void click(View view) {
        view.performClick();
        // Idles the main looper so work posted by the click, such as dialogs and label updates,
        // has run before the asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void closeDialog() {
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theQualityDialogSetsTheRateOfTheNextRecording() {
        DevMainActivity activity = start();
        assertEquals("Audio quality(Standard)", text(activity, R.id.tv_audio_quality));
        // The four arrays line up by position. For example, ll_fluency stores index 2 and sets
        // AEU.VARIATE_FREQUENCY to 8000, while Standard is index 1 at 16000.
        int[] rows = {R.id.ll_high, R.id.ll_fluency, R.id.ll_standard};
        int[] rates = {44100, 8000, 16000};
        String[] labels = {"High", "Fluency", "Standard"};
        int[] indexes = {0, 2, 1};
        for (int i = 0; i < rows.length; i++) {
            click(activity.findViewById(R.id.audio_quality));
            click(dialog().findViewById(rows[i]));
            // Each pass closes the dialog so that the next pass's dialog() returns the newly
            // opened one.
            closeDialog();
            assertEquals(indexes[i], (int) SharedPreferencesUtils.getData(app, "audio_quality_index", -1));
            assertEquals(rates[i], AEU.VARIATE_FREQUENCY);
            assertEquals("Audio quality(" + labels[i] + ")", text(activity, R.id.tv_audio_quality));
        }
    }

    @Test
    public void theScreenModeDialogKeepsItsChoice() {
        DevMainActivity activity = start();
        click(activity.findViewById(R.id.advanced_setting));
        click(dialog().findViewById(R.id.ll_close_screen));
        closeDialog();
        assertEquals(0, (int) SharedPreferencesUtils.getData(app, "luminance_index", -1));

        click(activity.findViewById(R.id.advanced_setting));
        // Reopening the dialog marks the choice saved on the first pass.
        assertEquals(R.mipmap.selected, imageOf(dialog().findViewById(R.id.iv_close_screen)));
        click(dialog().findViewById(R.id.ll_down_luminance));
        closeDialog();
        assertEquals(1, (int) SharedPreferencesUtils.getData(app, "luminance_index", -1));
    }

    @Test
    public void theLanguageDialogAppliesTheLocaleAndTheLabelShowsIt() {
        DevMainActivity activity = start();
        assertEquals("Language(Default)", text(activity, R.id.tv_language));
        click(activity.findViewById(R.id.language));
        ListView languages = dialog().findViewById(R.id.list_language);
        assertEquals(12, languages.getAdapter().getCount());
        // Picking position 6 stores 6 and switches to Locale.JAPAN.
        languages.performItemClick(null, 6, 6);
        ShadowLooper.idleMainLooper();

        assertEquals(6, (int) SharedPreferencesUtils.getData(app, "language_current", -1));
        // The locale change recreates the activity; the controller now returns the new instance,
        // which holds three fragments and shows the native-language label.
        DevMainActivity recreated = controller.get();
        assertEquals(Locale.JAPAN, recreated.getResources().getConfiguration().locale);
        assertEquals(3, recreated.getSupportFragmentManager().getFragments().size());
        assertEquals("Language(日本語)", text(recreated, R.id.tv_language));
    }

    @Test
    public void theEuPolicyRowShowsOnlyWhenGdprAppliesAndResetsConsent() {
        DevMainActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.eu_policy).getVisibility());

        AndroidSdk.setGDPR(true);
        // A second activity is built after the flag is set, because the row's visibility is
        // decided when the tab is built.
        activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.eu_policy).getVisibility());
        // The logs are cleared so the first AndroidSdk entry comes from the click.
        ShadowLog.clear();
        click(activity.findViewById(R.id.eu_policy));
        assertEquals("resetGDPR", ShadowLog.getLogsForTag("AndroidSdk").get(0).msg);
    }

    @Test
    public void theDoNotDisturbTogglesAreKeptAndShownAgain() {
        DevMainActivity main = start();
        click(main.findViewById(R.id.dont_disturb));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DevDontDisturbActivity.class.getName(), open.getComponent().getClassName());

        // Stored before the screen is built. The screen then starts with notice and call closed
        // and keep open, and each row click flips its toggle and its stored value.
        SharedPreferencesUtils.saveData(app, "disturb_power", true);
        DevDontDisturbActivity screen = Robolectric.buildActivity(DevDontDisturbActivity.class, open).setup().get();
        assertEquals(R.mipmap.toggle_close, imageOf(screen.findViewById(R.id.iv_toggle_notice)));
        assertEquals(R.mipmap.toggle_close, imageOf(screen.findViewById(R.id.iv_toggle_call)));
        assertEquals(R.mipmap.toggle_open, imageOf(screen.findViewById(R.id.iv_toggle_keep)));
        click(screen.findViewById(R.id.ll_item_noticce));
        click(screen.findViewById(R.id.ll_item_call));
        click(screen.findViewById(R.id.ll_item_keep));
        assertTrue(SharedPreferencesUtils.getData(app, "notifi_voice", false));
        assertTrue(SharedPreferencesUtils.getData(app, "onCalling", false));
        assertFalse(SharedPreferencesUtils.getData(app, "keep_play", true));

        // A fresh screen shows the stored values. One more click on the call row turns onCalling
        // off again.
        DevDontDisturbActivity reopened = Robolectric.buildActivity(DevDontDisturbActivity.class, open).setup().get();
        assertEquals(R.mipmap.toggle_open, imageOf(reopened.findViewById(R.id.iv_toggle_notice)));
        assertEquals(R.mipmap.toggle_open, imageOf(reopened.findViewById(R.id.iv_toggle_call)));
        assertEquals(R.mipmap.toggle_close, imageOf(reopened.findViewById(R.id.iv_toggle_keep)));
        click(reopened.findViewById(R.id.ll_item_call));
        assertFalse(SharedPreferencesUtils.getData(app, "onCalling", true));
    }

    @Test
    public void theNoticeToggleTakesThePolicyAccessResult() {
        DevDontDisturbActivity screen = Robolectric.setupActivity(DevDontDisturbActivity.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (boolean granted : new boolean[]{true, false}) {
            // Reset on each pass so the notice row always starts from the explanation dialog.
            SharedPreferencesUtils.saveData(app, "disturb_power", false);
            click(screen.findViewById(R.id.ll_item_noticce));
            assertNotNull(dialog().findViewById(R.id.tv_word));
            click(dialog().findViewById(R.id.sure));
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settings.intent.getAction());

            shadowOf(manager).setNotificationPolicyAccessGranted(granted);
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
            // The !granted default makes the check fail if the key is missing. Both flags and the
            // toggle image follow the policy access result that the settings screen returns.
            assertEquals(granted, SharedPreferencesUtils.getData(app, "notifi_voice", !granted));
            assertEquals(granted, SharedPreferencesUtils.getData(app, "disturb_power", !granted));
            assertEquals(granted ? R.mipmap.toggle_open : R.mipmap.toggle_close,
                    imageOf(screen.findViewById(R.id.iv_toggle_notice)));
            // Access is reset so the next pass starts without it.
            shadowOf(manager).setNotificationPolicyAccessGranted(false);
        }
    }

    @Test
    public void fullScreenAdsKeepTheirIntervalThroughPreData() {
        DevMainActivity activity = start();
        ShadowLog.clear();
        activity.showFullStart("main", "");
        // With an empty key, one ad is shown and AndroidSdk logs one line.
        assertEquals(1, ShadowLog.getLogsForTag("AndroidSdk").size());

        // With the stored time at -1, no ad is shown and the value is reset to 0.
        PreData.putDB(activity, "main_full", -1L);
        ShadowLog.clear();
        activity.showFullStart("main", "main_full");
        assertTrue(ShadowLog.getLogsForTag("AndroidSdk").isEmpty());
        assertEquals(0L, PreData.getDB(activity, "main_full", 5L));

        long before = System.currentTimeMillis();
        activity.showFullStart("main", "main_full");
        // The logs were not cleared after the previous call, but that call logged nothing, so one
        // entry means this call showed a single ad; it also stored the current time.
        assertEquals(1, ShadowLog.getLogsForTag("AndroidSdk").size()); // one ad, not a second at once
        assertTrue(PreData.getDB(activity, "main_full", 0L) >= before);
    }

    @Test
    public void theTestScreenShowsItsLayout() {
        TestActivity activity = Robolectric.setupActivity(TestActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The screen's first view holds a text view showing the app name.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(R.string.app_name), text.getText().toString());
    }
}
