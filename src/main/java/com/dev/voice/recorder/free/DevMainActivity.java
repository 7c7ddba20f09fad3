/*
 * Builds the three tab fragments once under fixed tags, then switches between them by showing one
 * and hiding the others. The chosen index is kept in current across recreation and new intents.
 * The main button and the notice broadcasts both end in the click() of the record or files
 * fragment. Those fragments report back through the listener methods here, which drive
 * DevNoticeService through its binder. Notices are started with startService and bound once, and
 * binder calls are skipped while the connection is absent. Starting a take posts a ticker and
 * applies the screen mode, and endTake undoes both.
 */
package com.dev.voice.recorder.free;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dev.voice.recorder.R;
import com.dev.voice.recorder.free.fragment.CompleteInformer;
import com.dev.voice.recorder.free.fragment.DevPlayFragment;
import com.dev.voice.recorder.free.fragment.DevRecorderFragment;
import com.dev.voice.recorder.free.fragment.DevSettingFragment;
import com.dev.voice.recorder.free.service.DevNoticeService;
import com.dev.voice.recorder.free.util.SharedPreferencesUtils;

/**
 * The record, files and settings tabs with one main button. It hands the main button to the
 * record or files fragment, keeps the notices of DevNoticeService in step with them, brings
 * completed takes into the files list and applies the recording screen mode.
 */
public class DevMainActivity extends BaseActivity implements View.OnClickListener,
        DevRecorderFragment.OnCompleteClickListener, DevPlayFragment.OnListSizeChangeListener,
        CompleteInformer.OnCompleteCallback {

    /**
     * Tags by tab index. showTab, fragments and tabs all use the same record, files, settings
     * order, so the three arrays must stay aligned.
     */
    private static final String[] TAGS = {"record", "files", "setting"};
    private DevRecorderFragment recorderFragment;
    private DevPlayFragment playFragment;
    private Fragment[] fragments;
    private TextView[] tabs;
    private View mainButton;
    /**
     * 0 record, 1 files, 2 settings.
     */
    private int current;
    /**
     * Set while DevNoticeService is connected and null otherwise, so every binder call below
     * checks it first; calls made before the connection arrives are dropped.
     */
    private DevNoticeService.NoticeBinder noticeBinder;
    /**
     * True once bindService succeeded; it prevents a second bind and decides whether onDestroy
     * unbinds.
     */
    private boolean noticeBound;
    /**
     * Whether a play notice is up: set by the first playback start and cleared by completePlay, so
     * only a start with this false posts the notice.
     */
    private boolean playNotice;
    private final Handler handler = new Handler();

    private final ServiceConnection noticeConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            noticeBinder = (DevNoticeService.NoticeBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            noticeBinder = null;
        }
    };

    /**
     * The pause/resume buttons of the recording ("action.record") and play ("action.control")
     * notices.
     */
    private final BroadcastReceiver noticeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.record".equals(intent.getAction())) {
                // In status 3 the notice button does nothing; otherwise it goes through click(),
                // the same path as the main button.
                if (recorderFragment.getRecordStatus() != 3) {
                    recorderFragment.click();
                }
            } else {
                // The only other action in the filter is "action.control", which goes to the files
                // fragment.
                clickPlay();
            }
        }
    };

    /**
     * Once a second while a take is on, the recording notice shows the time of the record screen.
     */
    private final Runnable recordTicker = new Runnable() {
        @Override
        public void run() {
            // Without a binder the update is skipped but the ticker keeps running; it reposts
            // itself every 1000 ms until endTake or onDestroy removes it.
            if (noticeBinder != null) {
                // Reads the time straight from the record fragment's view rather than keeping its
                // own count.
                TextView time = recorderFragment.getView().findViewById(R.id.time);
                noticeBinder.updateTime_record(time.getText().toString());
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Read by DevRecorderFragment, which then shows the next default name at start.
        SharedPreferencesUtils.saveData(this, "firstinit", true);
        FragmentManager fm = getSupportFragmentManager();
        // After a recreate (the language dialog) the fragments come back by themselves.
        if (fm.findFragmentByTag(TAGS[0]) == null) {
            fm.beginTransaction()
                    .add(R.id.content, new DevRecorderFragment(), TAGS[0])
                    .add(R.id.content, new DevPlayFragment(), TAGS[1])
                    .add(R.id.content, new DevSettingFragment(), TAGS[2])
                    .commitNow();
        }
        // Looked up by tag in both cases, so after a recreate the fields point at the restored
        // fragments, not at new ones.
        recorderFragment = (DevRecorderFragment) fm.findFragmentByTag(TAGS[0]);
        playFragment = (DevPlayFragment) fm.findFragmentByTag(TAGS[1]);
        fragments = new Fragment[]{recorderFragment, playFragment, fm.findFragmentByTag(TAGS[2])};
        recorderFragment.setOnCompleteClickListener(this);
        playFragment.setOnListSizeChangeListener(this);
        // Registered here and removed in onDestroy; through callback, saved takes reach the files
        // list.
        CompleteInformer.getInstance().registerCompleteInformer(this);

        tabs = new TextView[]{findViewById(R.id.tab_record), findViewById(R.id.tab_files), findViewById(R.id.tab_setting)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        mainButton = findViewById(R.id.main_button);
        mainButton.setOnClickListener(this);
        IntentFilter filter = new IntentFilter("action.record");
        filter.addAction("action.control");
        // Unregistered in onDestroy.
        registerReceiver(noticeReceiver, filter);
        // A saved tab wins over the intent extra; with neither, the record tab (0) opens. showTab
        // runs later, in onPostCreate.
        current = savedInstanceState != null ? savedInstanceState.getInt("tab") : getIntent().getIntExtra("fragment", 0);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragments' views exist from onStart on.
        showTab(current);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent. Without a "fragment" extra the
        // current tab stays.
        setIntent(intent);
        showTab(intent.getIntExtra("fragment", current));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", current);
    }

    private void showTab(int tab) {
        current = tab;
        // One transaction shows the chosen fragment and hides the other two, while the matching
        // tab is marked selected.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == tab) {
                transaction.show(fragments[i]);
            } else {
                transaction.hide(fragments[i]);
            }
            tabs[i].setSelected(i == tab);
        }
        // AllowingStateLoss lets this also run after the state was saved, as onNewIntent can;
        // commitNow applies the change before returning.
        transaction.commitNowAllowingStateLoss();
        // The main button hides on settings and on an empty files tab. For example, tab 1 with no
        // recordings gives GONE, and tab 0 always gives VISIBLE. onListSizeChange keeps it in step
        // afterwards.
        mainButton.setVisibility(tab == 2 || (tab == 1 && playFragment.isNoFiles()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The main button acts on the current fragment; on the settings tab it does nothing.
        if (v == mainButton) {
            if (current == 0) {
                recorderFragment.click();
            } else if (current == 1) {
                clickPlay();
            }
            return;
        }
        for (int i = 0; i < tabs.length; i++) {
            if (v == tabs[i]) {
                showTab(i);
            }
        }
    }

    private void clickPlay() {
        playFragment.click();
    }

    /**
     * Each change of playback: a start with no play notice up posts it; later ones switch its button.
     */
    @Override
    public void clickPlay(boolean isPlay) {
        if (isPlay && !playNotice) {
            playNotice = true;
            startNotice(1);
        } else if (noticeBinder != null && playNotice) {
            if (isPlay) {
                noticeBinder.play_restart();
            } else {
                noticeBinder.play_pause();
            }
        }
    }

    /**
     * Once a second while a recording plays, the play notice shows the time of its row.
     */
    @Override
    public void updatePlayTime(String time) {
        if (noticeBinder != null && playNotice) {
            noticeBinder.updateTime_play(time);
        }
    }

    /**
     * The end of playback takes the play notice away; the next playback posts it again.
     */
    @Override
    public void completePlay() {
        if (noticeBinder != null && playNotice) {
            noticeBinder.complete_play();
        }
        // Cleared even without a binder, so the next start always posts the notice again.
        playNotice = false;
    }

    private void startNotice(int from) {
        // startService runs on every call so the service receives each "from" value (0 from a
        // take, 1 from playback); binding happens only once.
        Intent intent = new Intent(this, DevNoticeService.class).putExtra("from", from);
        startService(intent);
        if (!noticeBound) {
            // Stores the result of bindService, so a failed bind is tried again on the next call
            // and is not unbound in onDestroy.
            noticeBound = bindService(intent, noticeConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Called before the click changes the take's state.
     */
    @Override
    public void onRecorderClick() {
        // Status 3 posts the recording notice, starts the ticker a second later and applies the
        // screen mode; 1 pauses the notice, and any other value resumes it.
        int status = recorderFragment.getRecordStatus();
        if (status == 3) {
            startNotice(0);
            handler.postDelayed(recordTicker, 1000);
            applyScreenMode();
        } else if (noticeBinder != null) {
            if (status == 1) {
                noticeBinder.record_pause();
            } else {
                noticeBinder.record_restart();
            }
        }
    }

    @Override
    public void onComplete() {
        if (noticeBinder != null) {
            noticeBinder.complete_record();
        }
        // Both ends of a take, saved here or discarded in onForgive, stop the ticker and reset the
        // screen through endTake.
        endTake();
    }

    @Override
    public void onForgive() {
        if (noticeBinder != null) {
            noticeBinder.record_delete();
        }
        endTake();
    }

    @Override
    public void onLottieClick() {
    }

    private void endTake() {
        handler.removeCallbacks(recordTicker);
        // Undoes applyScreenMode; BRIGHTNESS_OVERRIDE_NONE returns the window to the system
        // brightness.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    /**
     * "luminance_index": 0 lets the screen turn off, 1 keeps it on at low brightness, 2 keeps it on.
     */
    private void applyScreenMode() {
        // Without a stored value the mode is 2, keeping the screen on at normal brightness.
        int mode = SharedPreferencesUtils.getData(this, "luminance_index", 2);
        if (mode != 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (mode == 1) {
            // screenBrightness is a fraction of full brightness, so 0.1f is a tenth.
            setBrightness(0.1f);
        }
    }

    private void setBrightness(float brightness) {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.screenBrightness = brightness;
        getWindow().setAttributes(attributes);
    }

    @Override
    public void onListSizeChange(boolean blank) {
        // Only the files tab reacts; on other tabs showTab sets the button when the tab is shown.
        if (current == 1) {
            mainButton.setVisibility(blank ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A take was saved: the files list shows it.
     */
    @Override
    public void callback(long time) {
        playFragment.updateList(time);
    }

    @Override
    protected void onDestroy() {
        // Stops the ticker first so it no longer reads the fragment's view. It then drops each
        // registration made in onCreate, and unbinds only if the bind succeeded.
        handler.removeCallbacks(recordTicker);
        unregisterReceiver(noticeReceiver);
        CompleteInformer.getInstance().unregisterCompleteInformer(this);
        if (noticeBound) {
            unbindService(noticeConnection);
        }
        super.onDestroy();
    }
}
