/*
 * Drives the record tab of DevMainActivity under Robolectric and checks what a take leaves behind:
 * the WAV file, its database row, the notice, the window flags, the ringer mode and how it reacts
 * to calls. A fake microphone source and a counter are shared by every test. Each AudioRecord
 * polls the next short[] from the microphone queue, and each segment write bumps waveUpdates
 * through the SwitchInformer callback. record() queues a segment, presses the main button and
 * hands any DevNoticeService start to the instance made in setUp. It then waits for the counter to
 * move. setUp must run before start(), and tearDown closes the activity before it clears the fake
 * source.
 */
package com.dev.voice.recorder.free;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dev.voice.recorder.R;
import com.dev.voice.recorder.free.bean.RecFile;
import com.dev.voice.recorder.free.fragment.DevRecorderFragment;
import com.dev.voice.recorder.free.fragment.IndexInformer;
import com.dev.voice.recorder.free.fragment.SwitchInformer;
import com.dev.voice.recorder.free.service.DevNoticeService;
import com.dev.voice.recorder.free.service.DevRecorderService;
import com.dev.voice.recorder.free.util.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The record tab from DevMainActivity. The host's part: permissions, the samples the microphone
 * gives (one buffer per segment), the start of the notice service, and the clock. The recording
 * service is bound for real.
 */
public class RecordTest extends AppTest {
    /**
     * 1200 samples of i*111 and 700 samples of i*-185; the (short) cast in samples() keeps only
     * the low 16 bits, so larger products wrap around.
     */
    private static final short[] FIRST = samples(1200, 3);
    private static final short[] SECOND = samples(700, -5);
    /**
     * Pending segments, oldest first; each AudioRecordSource takes one buffer when it is created,
     * so a buffer must be queued before the click that starts its segment.
     */
    private final ArrayDeque<short[]> microphone = new ArrayDeque<>();
    private Application app;
    private DevNoticeService notice;
    private ActivityController<DevMainActivity> controller;
    private DevMainActivity activity;
    /**
     * Raised by the wave callback; record() compares it with its earlier value to know that the
     * segment's samples were written.
     */
    private int waveUpdates;
    /**
     * Registered on the SwitchInformer singleton in setUp and removed in tearDown, so it does not
     * keep counting into a later test.
     */
    private final SwitchInformer.OnRecorderCallback wave = samples -> waveUpdates++;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before any activity is built, so the bind made by start() and record() reaches the
        // real DevRecorderService.
        System.setProperty("robolectric.bindRealServices", "true");
        // aMissingPermissionShowsTheDialogAndRecordsNothing denies RECORD_AUDIO after this grant
        // to test the refused case.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NOTIFICATION_POLICY,
                Manifest.permission.READ_PHONE_STATE);
        // each AudioRecord (one a segment) gives the next buffer once, then nothing
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Polled once, when the source is built, so the source holds null if nothing was
            // queued before its AudioRecord was made.
            private short[] buffer = microphone.poll();

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // After the one buffer is used up, each read returns 0 samples and sleeps 2 ms, so
                // a loop that keeps calling read does not spin at full speed.
                if (buffer == null) {
                    sleep(2);
                    return 0;
                }
                // The whole segment is copied in a single read, for example all 1200 shorts of
                // FIRST, whatever size is requested.
                System.arraycopy(buffer, 0, data, offset, buffer.length);
                int read = buffer.length;
                buffer = null;
                return read;
            }
        });
        SwitchInformer.getInstance().registerInformer(wave);
        // One DevNoticeService instance serves both paths: record() feeds it the start intents,
        // and the next call returns its binder for binds.
        notice = Robolectric.setupService(DevNoticeService.class);
        // Any bindService call for this intent gets this instance's binder, so the activity and
        // the test work on the same notice service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DevNoticeService.class),
                new ComponentName(app, DevNoticeService.class), notice.onBind(null));
    }

    @After
    public void tearDown() {
        // closing the app resets the take state that outlives it (Save)
        if (controller != null) {
            // Runs the full shutdown and then idles the main looper, so work posted by onDestroy
            // finishes before the fake source and the callback are removed.
            controller.pause().stop().destroy();
            ShadowLooper.idleMainLooper();
        }
        System.clearProperty("robolectric.bindRealServices");
        SwitchInformer.getInstance().unregisterInformer(wave);
        ShadowAudioRecord.clearSource();
    }

    private void start() {
        // Tests that change preferences do so before calling this, because the activity and its
        // fragments read the preferences as they are built.
        controller = Robolectric.buildActivity(DevMainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * The main button on the record tab; the next segment's samples are fed, and the wave gets
     * them once they are written.
     */
    private void record(short[] segment) {
        // Must come before the click, because the AudioRecord that the click creates polls the
        // queue when it is built.
        microphone.add(segment);
        int before = waveUpdates;
        click(R.id.main_button);
        // the notice service gets what was started
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(DevNoticeService.class.getName())) {
                notice.onStartCommand(intent, 0, 1);
            }
        }
        // Cleared so the next record() does not replay these starts into the notice service.
        shadowOf(app).clearStartedServices();
        // Polls for up to 500 rounds of 10 ms, about five seconds, and idles the main looper each
        // time so posted callbacks run; it stops as soon as the counter moves.
        for (int i = 0; i < 500 && waveUpdates == before; i++) {
            sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one wave update per segment; a second update or no update at all fails here.
        assertEquals(before + 1, waveUpdates);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The tests expect status 1 while recording and 2 once paused.
     */
    private void assertStatus(int status) {
        DevRecorderFragment fragment = (DevRecorderFragment) activity.getSupportFragmentManager().findFragmentByTag("record");
        assertEquals(status, fragment.getRecordStatus());
    }

    private EditText nameField() {
        return activity.findViewById(R.id.edit_text);
    }

    @Test
    public void twoSegmentsCompleteIntoOneWavThatTheFilesListShows() throws Exception {
        start();
        assertEquals("Rec #1", nameField().getText().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(0, list.getAdapter().getItemCount());

        record(FIRST);
        click(R.id.main_button); // pause
        record(SECOND);          // resume: a second segment
        click(R.id.btn_complete);

        // The file is named after the name field, "Rec #1", and written in the VoiceRecorder
        // folder.
        File wav = new File(STORAGE, "VoiceRecorder/Rec #1.wav");
        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // 2 bytes per 16-bit sample: 2*(1200+700) = 3800, so the file is 3844 bytes and the RIFF
        // size field is 3836.
        int dataSize = 2 * (FIRST.length + SECOND.length);
        assertEquals(44 + dataSize, bytes.length);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals(36 + dataSize, header.getInt(4));
        // These are the standard WAV header offsets: 22 is the channel count, 24 the sample rate,
        // 34 the bits per sample and 40 the data chunk size.
        assertEquals(1, header.getShort(22));      // mono
        assertEquals(16000, header.getInt(24));    // quality 1
        assertEquals(16, header.getShort(34));
        assertEquals(dataSize, header.getInt(40));
        // The samples are read back little-endian from byte 44, and they must equal FIRST followed
        // by SECOND, which shows the two segments were joined in order.
        short[] data = new short[FIRST.length + SECOND.length];
        header.position(44);
        header.asShortBuffer().get(data);
        short[] expected = new short[data.length];
        System.arraycopy(FIRST, 0, expected, 0, FIRST.length);
        System.arraycopy(SECOND, 0, expected, FIRST.length, SECOND.length);
        assertArrayEquals(expected, data);

        List<RecFile> rows = DataSupport.findAll(RecFile.class);
        assertEquals(1, rows.size());
        RecFile row = rows.get(0);
        assertEquals("Rec #1", row.getName());
        assertEquals(wav.getPath(), row.getPath());
        assertEquals(1, row.getIndex());
        assertTrue(row.getTime().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(row.getWhen().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d"));
        // 3844 bytes rounds to "0.0MB".
        assertEquals("0.0MB", row.getSize());

        assertEquals(1, list.getAdapter().getItemCount());
        // Saving a take moves the default name on to the next number and returns the screen to its
        // ready layout.
        assertEquals("Rec #2", nameField().getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_ready).getVisibility());
    }

    @Test
    public void theIndexInformerRenamesTheNextSegment() {
        start();
        record(FIRST);
        // The first segment's PCM file is Rec00.pcm.
        assertTrue(new File(STORAGE, "VoiceRecorder/Rec00.pcm").exists());
        IndexInformer.getInstance().notifyCallback(7);
        click(R.id.main_button);
        record(SECOND);
        // After the informer gets 7, the next segment's PCM file is Rec71.pcm.
        assertTrue(new File(STORAGE, "VoiceRecorder/Rec71.pcm").exists());
    }

    @Test
    public void aServiceClosedBeforeItRecordsStopsWithoutACrash() {
        // A service created and destroyed without ever starting a recording must not throw.
        Robolectric.buildService(DevRecorderService.class).create().destroy();
    }

    @Test
    public void discardRemovesTheSegmentsAndResetsTheScreen() {
        start();
        record(FIRST);
        click(R.id.main_button);
        record(SECOND);
        click(R.id.btn_delete);
        // Delete only opens a confirmation dialog; its sure button does the discard.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        ShadowLooper.idleMainLooper();

        // The folder is empty: both PCM segments are gone and no WAV was written.
        assertEquals(0, new File(STORAGE, "VoiceRecorder").list().length);
        assertFalse(new File(STORAGE, "VoiceRecorder/Rec #1.wav").exists());
        assertTrue(DataSupport.findAll(RecFile.class).isEmpty());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_complete).getVisibility());
        assertEquals("00:00:00", ((TextView) activity.findViewById(R.id.time)).getText().toString());
        // The "x" default makes the check fail if the key is missing rather than stored.
        assertEquals("", SharedPreferencesUtils.getData(app, "savePcmPath", "x"));
    }

    @Test
    public void theNameFieldGetsTheDefaultBackWhenLeftBlank() {
        start();
        EditText name = nameField();
        name.requestFocus();
        // A name of only spaces counts as blank; losing focus puts the default back.
        name.setText("  ");
        name.clearFocus();
        assertEquals("Rec #1", name.getText().toString());

        // still blank and focused when the take starts
        name.requestFocus();
        // The field is still focused and empty when the take starts, yet the row below is saved as
        // "Rec #1".
        name.setText("");
        record(FIRST);
        click(R.id.btn_complete);
        assertEquals("Rec #1", DataSupport.findAll(RecFile.class).get(0).getName());
        assertEquals("Rec #2", name.getText().toString());

        name.requestFocus();
        name.setText("Interview");
        name.clearFocus();
        record(SECOND);
        click(R.id.btn_complete);
        File interview = new File(STORAGE, "VoiceRecorder/Interview.wav");
        // 44 + 2*700 = 1444 bytes, so FIRST from the earlier take is not carried into this file.
        assertEquals(44 + 2 * SECOND.length, interview.length()); // this take's samples alone
        assertEquals("Interview", DataSupport.findAll(RecFile.class).get(1).getName());
    }

    @Test
    public void theRecordingNoticeFollowsTheTake() {
        start();
        record(FIRST);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tab's timer reads wall-clock time, so a real sleep is needed before idling the
        // looper for one second of posted work.
        sleep(1100); // the record screen's timer runs on real time
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("00:00:01", ((TextView) activity.findViewById(R.id.time)).getText().toString());
        // Notification 101 is the recording notice; it shows the same elapsed time as the tab.
        assertEquals("00:00:01", noticeText(shadowOf(manager).getNotification(101)));
        assertEquals(R.mipmap.pause, noticeButton(shadowOf(manager).getNotification(101)));

        // a playback notice posted beside it leaves the recording notice in place
        notice.onStartCommand(new Intent(app, DevNoticeService.class).putExtra("from", 1), 0, 2);
        sleep(1000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(R.layout.layout_notifycation_record, shadowOf(manager).getNotification(101).contentView.getLayoutId());
        assertEquals("00:00:02", noticeText(shadowOf(manager).getNotification(101)));

        click(R.id.main_button); // pause
        assertEquals(R.mipmap.play, noticeButton(shadowOf(manager).getNotification(101)));

        // the notice's own button resumes
        app.sendBroadcast(new Intent("action.record"));
        ShadowLooper.idleMainLooper();
        assertEquals(R.mipmap.pause, noticeButton(shadowOf(manager).getNotification(101)));

        // a tap on the notice opens the record tab
        Notification posted = shadowOf(manager).getNotification(101);
        noticeView(posted).findViewById(R.id.rv_root).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(DevMainActivity.class.getName(), open.getComponent().getClassName());
        // The "fragment" extra 0 selects the record tab.
        assertEquals(0, open.getIntExtra("fragment", -1));

        click(R.id.btn_complete);
        // Completing the take removes notice 101.
        assertNull(shadowOf(manager).getNotification(101));

        // the next take's notice counts again
        record(SECOND);
        sleep(1100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("00:00:01", noticeText(shadowOf(manager).getNotification(101)));

        // closing the app while the take records stops its timer
        TextView time = activity.findViewById(R.id.time);
        // controller is set to null so tearDown does not destroy the activity twice; the view
        // reference taken earlier must then stop changing.
        controller.pause().stop().destroy();
        controller = null;
        ShadowLooper.idleMainLooper();
        String shown = time.getText().toString();
        sleep(1100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(shown, time.getText().toString());
    }

    private String noticeText(Notification notification) {
        return ((TextView) noticeView(notification).findViewById(R.id.time)).getText().toString();
    }

    @Test
    public void screenModeFollowsTheSettingWhileATakeRecords() {
        // With luminance_index 1, a take keeps the screen on at brightness 0.1; with 0, set before
        // the second take, it does not.
        SharedPreferencesUtils.saveData(app, "luminance_index", 1);
        start();
        record(FIRST);
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0.1f, attributes.screenBrightness, 0.001f);

        click(R.id.btn_complete);
        attributes = activity.getWindow().getAttributes();
        assertEquals(0, attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, attributes.screenBrightness, 0.001f);

        SharedPreferencesUtils.saveData(app, "luminance_index", 0);
        record(FIRST);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void aMissingPermissionShowsTheDialogAndRecordsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        start();
        click(R.id.main_button);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tv_word));
        // No service connection is made, so nothing records.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_complete).getVisibility());
    }

    @Test
    public void aCallPausesTheTakeWhenPauseOnCallIsOn() {
        // Pause-on-call must be stored before start() so the tab reads it.
        SharedPreferencesUtils.saveData(app, "onCalling", true);
        start();
        record(FIRST);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses the take (status 2); record(SECOND) resumes it, and the outgoing-call
        // broadcast pauses it again.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        ShadowLooper.idleMainLooper();
        assertStatus(2);

        record(SECOND);
        assertStatus(1);
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "123"));
        ShadowLooper.idleMainLooper();
        assertStatus(2);
    }

    @Test
    public void theRingerIsSilentWhileRecordingWithDoNotDisturbOn() {
        // With both preferences on, the ringer is silent only while a segment records; pausing and
        // completing both restore normal mode.
        SharedPreferencesUtils.saveData(app, "notifi_voice", true);
        SharedPreferencesUtils.saveData(app, "disturb_power", true);
        start();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        record(FIRST);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        click(R.id.main_button);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        record(SECOND);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        click(R.id.btn_complete);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    /**
     * Each value is i*step*37 cut to 16 bits, for example samples(1200, 3)[2] = 222.
     */
    private static short[] samples(int count, int step) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (short) (i * step * 37);
        }
        return samples;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so a caller can still see the
            // interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
