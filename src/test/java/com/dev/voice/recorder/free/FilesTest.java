/*
 * Each test saves RecFile rows with small WAV files, opens DevMainActivity on the files tab and
 * drives it by clicks, dialog buttons and broadcasts. The main looper is idled after each step so
 * posted work runs. Results are read back from the list rows, the database, the folder, the
 * preferences, toasts, started intents and posted notifications. The list is measured and laid out
 * on every read so its rows exist and show the latest adapter state. The shadow media player
 * reports every file as 3000 ms long, so idling four seconds plays a take to its end.
 */
package com.dev.voice.recorder.free;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dev.voice.recorder.R;
import com.dev.voice.recorder.free.adapter.FileAdapter;
import com.dev.voice.recorder.free.bean.RecFile;
import com.dev.voice.recorder.free.fragment.DevPlayFragment;
import com.dev.voice.recorder.free.service.DevNoticeService;
import com.dev.voice.recorder.free.util.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The files tab from DevMainActivity, on recordings the test saved. The host's part: the media
 * duration (3 s), the audio focus, the start of the notice service, and the clock.
 */
public class FilesTest extends AppTest {
    /**
     * Matches AEU.DATA_DIRECTORY: that constant is fixed when AEU loads, and STORAGE stays the
     * same for the whole run, so every test's recordings land here.
     */
    private static final File DIRECTORY = new File(STORAGE, "VoiceRecorder");
    private Application app;
    private ActivityController<DevMainActivity> controller;
    private DevMainActivity activity;
    /**
     * The MediaPlayer created last, captured by the create listener, so the seek check can read
     * its position.
     */
    private MediaPlayer player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    @After
    public void tearDown() {
        // Only tests that reached start() have an activity to close; destroy runs onDestroy, which
        // drops the receiver, the informer and the notice bind before the next test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private RecFile save(String name, String time, String when, String size) throws IOException {
        DIRECTORY.mkdirs();
        File file = new File(DIRECTORY, name + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 64 zero bytes; the size text is stored as given, not measured from the file.
            out.write(new byte[64]);
        }
        RecFile recFile = new RecFile();
        recFile.setName(name);
        recFile.setTime(time);
        recFile.setWhen(when);
        recFile.setPath(file.getPath());
        recFile.setSize(size);
        // The next index is the row count plus one, so the first save gets 1 and the second 2.
        recFile.setIndex(DataSupport.findAll(RecFile.class).size() + 1);
        recFile.save();
        return recFile;
    }

    private void start() {
        // The extra "fragment" 1 opens the files tab; setup() runs the activity up to resume,
        // including the showTab in onPostCreate.
        controller = Robolectric.buildActivity(DevMainActivity.class,
                new Intent(app, DevMainActivity.class).putExtra("fragment", 1)).setup();
        activity = controller.get();
    }

    private DevPlayFragment files() {
        return (DevPlayFragment) activity.getSupportFragmentManager().findFragmentByTag("files");
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Robolectric does not lay out views by itself; a 480 by 2000 pass lets the layout manager
        // bind the rows, so findViewByPosition finds them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private View row(int position) {
        // Null for a position that was not laid out.
        return list().getLayoutManager().findViewByPosition(position);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Taken from the adapter's list, so the names come in the order the rows show.
        for (RecFile recFile : ((FileAdapter) list().getAdapter()).getList()) {
            names.add(recFile.getName());
        }
        return names;
    }

    private void click(View view) {
        view.performClick();
        // Runs what the click posted, such as dialogs, toasts and fragment work, before the test
        // looks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theListShowsTheRecordingsNewestFirst() throws IOException {
        // "Lecture" is saved second with the later start, so newest first puts it in row 0.
        save("Rec #1", "00:00:05", "2026-12-01_10:00:00", "0.1MB");
        save("Lecture", "00:01:30", "2026-12-02_09:30:00", "2.7MB");
        start();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Lecture", text(row(0), R.id.name));
        assertEquals("00:01:30", text(row(0), R.id.time));
        assertEquals("2026-12-02_09:30:00", text(row(0), R.id.when));
        assertEquals("Rec #1", text(row(1), R.id.name));
        // With rows present the blank view is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.blank_root).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_button).getVisibility());
    }

    @Test
    public void withNoRecordingsTheBlankViewShowsAndTheMainButtonHides() {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blank_root).getVisibility());
        // No rows: showTab hides the main button through isNoFiles on the files tab.
        assertEquals(View.GONE, activity.findViewById(R.id.main_button).getVisibility());
    }

    @Test
    public void playPauseResumeSeekAndCompleteWithTheRatingPrompt() throws IOException {
        save("Rec #1", "00:00:03", "2026-12-01_10:00:00", "0.1MB");
        start();
        View mainButton = activity.findViewById(R.id.main_button);
        // Four full playbacks; the first also pauses and resumes through the same button.
        for (int completion = 1; completion <= 4; completion++) {
            click(mainButton);
            assertTrue(files().getPlayStatus());
            if (completion == 1) {
                click(mainButton);
                assertFalse(files().getPlayStatus());
                click(mainButton);
                assertTrue(files().getPlayStatus());
            }
            // Four seconds pass the 3000 ms duration, so playback completes and shows the
            // completion toast; on the first three runs the rating prompt also appears.
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            assertFalse(files().getPlayStatus());
            assertEquals(app.getString(R.string.complete), ShadowToast.getTextOfLatestToast());
            if (completion <= 3) {
                // the prompt; closing it a third time stops it
                click(dialog().findViewById(R.id.iv_close));
            } else {
                // The latest dialog is still the third prompt, already closed, so no fourth one
                // was shown.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            }
        }
        // Each close is counted under "prise_close"; three closes stop the prompt.
        assertEquals(3, (int) SharedPreferencesUtils.getData(app, "prise_close", 0));

        // the row's own button plays; its seek bar moves the playback
        click(row(0).findViewById(R.id.sm_button));
        assertTrue(files().getPlayStatus());
        SeekBar seekBar = row(0).findViewById(R.id.seekbar);
        // setProgress alone does not call onStopTrackingTouch, so the test calls the listener
        // itself as a finished drag would; the shadow player then reports position 1500.
        seekBar.setProgress(1500);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ShadowLooper.idleMainLooper();
        assertEquals(1500, player.getCurrentPosition());
    }

    @Test
    public void rateOnThePromptOpensTheStorePage() throws IOException {
        save("Rec #1", "00:00:03", "2026-12-01_10:00:00", "0.1MB");
        start();
        click(activity.findViewById(R.id.main_button));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // The first completion shows the prompt; its sure button starts the store view.
        click(dialog().findViewById(R.id.sure));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The id is the package name, which ZzUtils.rate reads from the context; accepting also
        // sets "prise_not_appear" to true.
        assertEquals(Uri.parse("market://details?id=com.dev.voice.recorder"), store.getData());
        assertTrue(SharedPreferencesUtils.getData(app, "prise_not_appear", false));
    }

    @Test
    public void eachSortChoiceOrdersTheListAndIsKept() throws IOException {
        // a has the latest start, shortest time and smallest size; b has the largest size; c has
        // the earliest start and longest time.
        save("b", "00:00:20", "2026-12-02_10:00:00", "0.3MB");
        save("a", "00:00:10", "2026-12-03_10:00:00", "0.1MB");
        save("c", "00:00:30", "2026-12-01_10:00:00", "0.2MB");
        start();
        int[][] choices = {
                {R.id.ll_date, R.id.positive_sequence}, {R.id.ll_date, R.id.inverted_sequence},
                {R.id.ll_time, R.id.positive_sequence}, {R.id.ll_time, R.id.inverted_sequence},
                {R.id.ll_size, R.id.positive_sequence}, {R.id.ll_size, R.id.inverted_sequence}};
        // Expected names for each choice. Positive puts the latest start first, but also the
        // shortest time and smallest size first; size therefore gives [a, c, b] for 0.1, 0.2 and
        // 0.3 MB. Inverted reverses each order.
        String[] orders = {"[a, b, c]", "[c, b, a]", "[a, b, c]", "[c, b, a]", "[a, c, b]", "[b, c, a]"};
        // The field marks to check when the dialog reopens, in the same order as choices.
        int[] buttons = {R.id.iv_button_date, R.id.iv_button_date, R.id.iv_button_time,
                R.id.iv_button_time, R.id.iv_button_size, R.id.iv_button_size};
        for (int i = 0; i < choices.length; i++) {
            click(activity.findViewById(R.id.iv_rank));
            click(dialog().findViewById(choices[i][0]));
            click(dialog().findViewById(choices[i][1]));
            click(dialog().findViewById(R.id.sure));
            assertEquals(orders[i], names().toString());
            // Pairs of choices share a field, so i / 2 gives the stored "rank_index": 0 date, 1
            // time, 2 size.
            assertEquals(i / 2, (int) SharedPreferencesUtils.getData(app, "rank_index", -1));
            // True is kept for positive; the default is the opposite of the expected value, so a
            // missing key fails.
            assertEquals(i % 2 == 0, SharedPreferencesUtils.getData(app, "rank_sequence", i % 2 != 0));

            // the dialog opens again on the kept choice
            click(activity.findViewById(R.id.iv_rank));
            assertEquals(R.mipmap.selected, imageOf(dialog().findViewById(buttons[i])));
            int sequence = i % 2 == 0 ? R.id.iv_button_positive : R.id.iv_button_inverted;
            assertEquals(R.mipmap.selected, imageOf(dialog().findViewById(sequence)));
            // Closed without sure, so the next pass starts from the stored choice.
            ShadowDialog.getLatestDialog().dismiss();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void renameChangesRowFileAndDatabaseButRefusesAnEmptyTakenOrUnusableName() throws IOException {
        // other is older, so saved shows in row 0 and is taken as the second row the database
        // returns.
        RecFile other = save("Rec #0", "00:00:03", "2026-11-30_10:00:00", "0.1MB");
        RecFile saved = save("Rec #1", "00:00:03", "2026-12-01_10:00:00", "0.1MB");
        start();

        // empty; another recording's name; a name the folder can't take
        String[] refused = {"", "Rec #0", "no/folder"};
        // Toasts expected for each refused name, in the same order.
        int[] toasts = {R.string.name_cant_be_empty, R.string.rename_failed, R.string.rename_failed};
        for (int i = 0; i < refused.length; i++) {
            click(row(0).findViewById(R.id.edit));
            ((EditText) dialog().findViewById(R.id.edit_text)).setText(refused[i]);
            click(dialog().findViewById(R.id.sure));
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // After each refusal both files and the database row stay as they were.
            assertTrue(new File(saved.getPath()).exists());
            assertTrue(new File(other.getPath()).exists());
            RecFile kept = DataSupport.findAll(RecFile.class).get(1);
            assertEquals("Rec #1", kept.getName());
            assertEquals(saved.getPath(), kept.getPath());
        }

        click(row(0).findViewById(R.id.edit));
        ((EditText) dialog().findViewById(R.id.edit_text)).setText("Meeting");
        click(dialog().findViewById(R.id.sure));
        // Renaming moves the file within DIRECTORY to the new name plus ".wav", and the row and
        // database follow.
        File renamed = new File(DIRECTORY, "Meeting.wav");
        assertTrue(renamed.exists());
        assertFalse(new File(saved.getPath()).exists());
        assertEquals("Meeting", text(row(0), R.id.name));
        RecFile row = DataSupport.findAll(RecFile.class).get(1);
        assertEquals("Meeting", row.getName());
        assertEquals(renamed.getPath(), row.getPath());
    }

    @Test
    public void deleteRemovesRowFileAndDatabaseRowThenShowsTheBlankView() throws IOException {
        RecFile first = save("Rec #1", "00:00:03", "2026-12-01_10:00:00", "0.1MB");
        RecFile second = save("Rec #2", "00:00:04", "2026-12-02_10:00:00", "0.1MB");
        start();
        // The record tab's name field offers the next default name, one past the two saved.
        EditText nextName = activity.findViewById(R.id.edit_text);
        assertEquals("Rec #3", nextName.getText().toString());

        // Row 0 is "Rec #2", the newer take.
        click(row(0).findViewById(R.id.delete));
        click(dialog().findViewById(R.id.sure));
        assertEquals("Rec #2", nextName.getText().toString()); // the record tab follows
        assertFalse(new File(second.getPath()).exists());
        assertEquals(1, DataSupport.findAll(RecFile.class).size());
        assertEquals("[Rec #1]", names().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.blank_root).getVisibility());

        click(row(0).findViewById(R.id.delete));
        click(dialog().findViewById(R.id.sure));
        assertFalse(new File(first.getPath()).exists());
        assertTrue(DataSupport.findAll(RecFile.class).isEmpty());
        assertEquals(0, list().getAdapter().getItemCount());
        // After the last delete the blank view shows and the main button hides through
        // onListSizeChange.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blank_root).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_button).getVisibility());
    }

    @Test
    public void shareSendsTheFileThroughTheFileProvider() throws IOException {
        save("Rec #1", "00:00:03", "2026-12-01_10:00:00", "0.1MB");
        start();
        click(row(0).findViewById(R.id.share));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // A content URI from the app's provider authority rather than a file path; its decoded
        // path ends with the file name, space included.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dev.voice.recorder.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Rec #1.wav"));
    }

    @Test
    public void withKeepPlayOnATransientFocusLossPauses() throws IOException {
        save("Rec #1", "00:00:03", "2026-12-01_10:00:00", "0.1MB");
        start();
        click(activity.findViewById(R.id.main_button));
        assertTrue(files().getPlayStatus());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the last focus request, made when playback started.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        assertNotNull(focus);
        // A transient loss pauses playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(files().getPlayStatus());
    }

    @Test
    public void thePlayNoticeFollowsPlayback() throws IOException {
        save("Rec #1", "00:00:03", "2026-12-01_10:00:00", "0.1MB");
        save("Rec #2", "00:00:03", "2026-12-02_10:00:00", "0.1MB");
        // A real service instance, registered as what bindService connects to, so the activity's
        // noticeBinder works against it.
        DevNoticeService notice = Robolectric.setupService(DevNoticeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DevNoticeService.class), notice.onBind(null));
        start();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // a row's own button posts it, and its time follows the row's
        click(row(0).findViewById(R.id.sm_button));
        // Robolectric only records startService, so the test hands the intent to onStartCommand
        // itself; "from" 1 marks the play notice.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(1, started.getIntExtra("from", -1));
        notice.onStartCommand(started, 0, 1);
        // 102 is the id the play notice is posted under.
        assertEquals(R.mipmap.pause, noticeButton(shadowOf(manager).getNotification(102)));
        // Two seconds of playback show as "00:02" in both the row and the notice.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("00:02", text(row(0), R.id.time_current));
        assertEquals("00:02", text(noticeView(shadowOf(manager).getNotification(102)), R.id.time));

        // the same button pauses
        click(row(0).findViewById(R.id.sm_button));
        assertFalse(files().getPlayStatus());
        assertEquals(R.mipmap.play, noticeButton(shadowOf(manager).getNotification(102)));

        // the notice's own button and the main button resume and pause
        app.sendBroadcast(new Intent("action.control"));
        ShadowLooper.idleMainLooper();
        assertTrue(files().getPlayStatus());
        assertEquals(R.mipmap.pause, noticeButton(shadowOf(manager).getNotification(102)));
        app.sendBroadcast(new Intent("action.control"));
        ShadowLooper.idleMainLooper();
        assertEquals(R.mipmap.play, noticeButton(shadowOf(manager).getNotification(102)));
        click(activity.findViewById(R.id.main_button));
        assertEquals(R.mipmap.pause, noticeButton(shadowOf(manager).getNotification(102)));

        // the end of the playback takes it away; the next playback posts it again
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(manager).getNotification(102));
        // This start goes through startNotice again, so a new start command follows.
        click(activity.findViewById(R.id.main_button));
        started = shadowOf(app).getNextStartedService();
        assertEquals(1, started.getIntExtra("from", -1));
        notice.onStartCommand(started, 0, 2);
        assertEquals(R.mipmap.pause, noticeButton(shadowOf(manager).getNotification(102)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("00:01", text(noticeView(shadowOf(manager).getNotification(102)), R.id.time));

        // a tap on the notice opens the files tab
        noticeView(shadowOf(manager).getNotification(102)).findViewById(R.id.rv_root).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(DevMainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("fragment", -1));
    }
}
