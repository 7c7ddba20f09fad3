/*
 * Lists the saved recordings loaded through LitePal, plays the selected one on a single shared
 * MediaPlayer, and keeps that row's time labels and seek bar in step through a Handler task that
 * reschedules itself every second. The adapter hands its row views to the fragment through
 * callbacks before ClickPlay runs, so all later progress writes go to those views. ClickPlay acts
 * as a play/pause/resume toggle driven by three shared flags: isPause, hadDestroy and
 * playingPosition. When a track ends, a count of finished plays is saved and a rating prompt may
 * appear. A sort dialog keeps its choice in shared preferences, and a host listener hears about
 * empty lists, play state, elapsed time and completion.
 */
package com.dev.voice.recorder.free.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.client.AndroidSdk;
import com.dev.voice.recorder.R;
import com.dev.voice.recorder.free.adapter.FileAdapter;
import com.dev.voice.recorder.free.bean.RecFile;
import com.dev.voice.recorder.free.util.SharedPreferencesUtils;
import com.dev.voice.recorder.free.util.ZzUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.litepal.crud.DataSupport;

public class DevPlayFragment extends Fragment {

    private RelativeLayout blank;
    private RecyclerView recyclerView;
    /**
     * Set only when the keep_play preference (default true) caused an audio focus request, so
     * onDestroy abandons focus only in that case.
     */
    boolean isKeep = false;
    private View view;
    private FileAdapter adapter;
    static public int i;
    /**
     * tv_max starts as the layout's label, and the adapter callbacks later replace it; tv_current
     * and seekBar are only assigned by those callbacks, so a row must hand them over before any
     * progress update or completion uses them.
     */
    private TextView tv_max, tv_current, sure;
    /**
     * Track length as "mm:ss", written when the player is prepared and copied into tv_current when
     * the track completes.
     */
    private String time_max;

    /**
     * Its max is the duration in milliseconds, so its progress maps directly to getCurrentPosition
     * and seekTo.
     */
    private SeekBar seekBar;
    //是否正在播放
    private boolean isPlaying;
    /**
     * Released and set to null when a track completes, then created again lazily by ClickPlay or
     * after an IllegalStateException.
     */
    private MediaPlayer mediaPlayer;
    private OnListSizeChangeListener onListSizeChangeListener;
    //是否暂停
    boolean isPause = false;
    /**
     * These five icons belong to the sort dialog and are looked up again each time that dialog is
     * built.
     */
    private ImageView iv_rank;
    private ImageView iv_button_date;
    private ImageView iv_button_time;
    private ImageView iv_button_size;
    private ImageView iv_button_inverted;
    private ImageView iv_button_positive;
    /**
     * The sort dialog and the rating prompt both use this field, so whichever was shown last is
     * the one its buttons dismiss.
     */
    private AlertDialog dialog1;
    /**
     * Pending sort key: 0 sorts by getWhen, 1 by getTime, and any other value by getSize, matching
     * the dialog's date, time and size rows.
     */
    private int index;
    private boolean sequence;
    /**
     * Holds the rows in display order; each load reverses the order returned by findAll, and rank
     * sorts it in place.
     */
    private List<RecFile> all;

    private AudioManager audioMgr = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated and the rows loaded before initView, because initView looks up
        // views in it and builds the adapter from the list.
        view = inflater.inflate(R.layout.fragment_play, container, false);
        all = DataSupport.findAll(RecFile.class);
        initView();
        // initData only restores the dialog's selection through initRank; the list is not sorted
        // at creation, so it keeps its reversed load order until rank is called.
        initData();
        return view;
    }

    /**
     * Gets the AudioManager and, when keep_play allows, requests lasting music-stream focus so
     * that mAudioFocusChange can pause on a transient loss.
     */
    private void initData() {
        audioMgr = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (SharedPreferencesUtils.getData(getContext(), "keep_play", true)) {
            isKeep = true;
            audioMgr.requestAudioFocus(mAudioFocusChange, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        initRank();
    }

    /**
     * Toggle with three paths: if playing, pause; if paused, either resume the same player or,
     * when another row is now selected, load that row on a new player; if idle, default the
     * selection to row 0 and load it. The host listener then gets the resulting play state.
     */
    public void ClickPlay() {
        // Clearing this lets the progress runnable keep rescheduling itself; completion and
        // onDestroy set it again to stop the loop.
        hadDestroy = false;
        isPlaying = false;
        // isPlaying throws IllegalStateException on a player in a bad state; in that case a fresh
        // idle player replaces it and the call is treated as not playing.
        try {
            if (mediaPlayer != null)
                isPlaying = mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            mediaPlayer = null;
            mediaPlayer = new MediaPlayer();
        }
        if (isPlaying) {
            //如果正在播放,暂停播放
            mediaPlayer.pause();
            Log.e("klt", "onCompletion: + 暂停播放音乐 +   mediaPlayer.pause();");
            isPause = true;
        } else if (isPause) {
            //如果没在播放并且只是暂停了，恢复播放
            if (!(playingPosition == -1001) && adapter.selPosition != playingPosition) {
                // The old player is stopped and released before a new one is made, because
                // setDataSource works only on an idle player.
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // getDuration is in milliseconds, and integer division has already cut the
                        // value to whole seconds, e.g. 125700 ms gives 125, which formats as
                        // "02:05".
                        int time = Math.round(mediaPlayer.getDuration() / 1000);
                        time_max = String.format("%02d:%02d", time / 60, time % 60);
                        tv_max.setText(time_max);
                        seekBar.setMax(mediaPlayer.getDuration());
                        // Starts the progress loop; after this first 300 ms delay the runnable
                        // reposts itself every 1000 ms.
                        mHandler.postDelayed(runnable, 300);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mp != null) {
                            // 释放掉多媒体资源。
                            mp.release();
                            Log.e("onCompletion", "onCompletion: + 播放完成 + mprelease2222222");
                            int success = SharedPreferencesUtils.getData(getContext(), "success", 0);
                            // The counter is incremented before the check, so any count from 1
                            // upward passes the nonzero test.
                            SharedPreferencesUtils.saveData(getContext(), "success", ++success);
                            // The rating prompt appears only if the user never accepted it and has
                            // closed it at most twice; for example, a prise_close of 3 suppresses
                            // it.
                            if (!SharedPreferencesUtils.getData(getContext(), "prise_not_appear", false)) {
                                if (SharedPreferencesUtils.getData(getContext(), "prise_close", 0) <= 2) {
                                    if (success != 0) {
                                        showPriseDialog();
                                    }
                                }
                            }
                            mediaPlayer = null;
                            // Stops the progress runnable from rescheduling, and the seek bar is
                            // then pinned to its end.
                            hadDestroy = true;
                            seekBar.setProgress(seekBar.getMax());
                            Toast.makeText(getContext(), R.string.complete, Toast.LENGTH_SHORT).show();
                            isPause = false;
                            adapter.notifyDataSetChanged();
                            if (onListSizeChangeListener != null)
                                onListSizeChangeListener.completePlay();
                        }
                    }
                });
                // A selection below zero or above the list size loads nothing, though isPause is
                // still cleared below.
                if (adapter.selPosition < 0 || adapter.selPosition > adapter.getList().size()) {

                } else {
                    // Records which row the player now holds, so a later paused click can tell
                    // whether the selection changed.
                    playingPosition = adapter.selPosition;
                    play(adapter.selPosition);
                }
                isPause = false;
            } else {
                // Resumes the paused player in place, keeping its position; if the player is null,
                // nothing starts.
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    Log.e("klt", "onCompletion: + 恢复播放音乐 +   mediaPlayer.start();" + isPause);
                    isPause = false;
                }
            }
        } else {
            //如果没在播放
            Log.e("selposition", "onClick: " + adapter.selPosition);
            // -1001 also marks "no row selected" in the adapter; row 0 is chosen and the list
            // redrawn so it shows as selected.
            if (adapter.selPosition == -1001) {
                adapter.selPosition = 0;
                adapter.notifyDataSetChanged();
            }
            // An existing player is reused here only when it is neither playing nor paused, for
            // example the fresh one made in the catch above.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    int time = Math.round(mediaPlayer.getDuration() / 1000);
                    time_max = String.format("%02d:%02d", time / 60, time % 60);
                    tv_max.setText(time_max);
                    seekBar.setMax(mediaPlayer.getDuration());
                    mHandler.postDelayed(runnable, 1000);
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp != null) {
                        // 释放掉多媒体资源。
                        mp.release();
                        Log.e("klt", "onCompletion: + 播放完成 + mprelease");
                        int success = SharedPreferencesUtils.getData(getContext(), "success", 0);
                        SharedPreferencesUtils.saveData(getContext(), "success", ++success);
                        if (!SharedPreferencesUtils.getData(getContext(), "prise_not_appear", false)) {
                            if (SharedPreferencesUtils.getData(getContext(), "prise_close", 0) <= 2) {
                                if (success != 0) {
                                    showPriseDialog();
                                }
                            }
                        }
                        // tv_current is set to the full length because the runnable stops now and
                        // cannot write the final time.
                        hadDestroy = true;
                        mediaPlayer = null;
                        tv_current.setText(time_max);
                        seekBar.setProgress(seekBar.getMax());
                        Toast.makeText(getContext(), R.string.complete, Toast.LENGTH_SHORT).show();
                        isPause = false;
                        adapter.notifyDataSetChanged();
                        if (onListSizeChangeListener != null)
                            onListSizeChangeListener.completePlay();
                    }
                }
            });
            if (adapter.selPosition < 0 || adapter.selPosition > adapter.getList().size()) {

            } else {
                playingPosition = adapter.selPosition;
                play(adapter.selPosition);
            }
            isPause = false;
        }
        // Reports the state read after the toggle, so the host sees true right after a start and
        // false after a pause.
        if (onListSizeChangeListener != null)
            onListSizeChangeListener.clickPlay(getPlayStatus());
    }

    /**
     * Progress task posted on mHandler: it reposts itself first, then writes the elapsed "mm:ss"
     * to the label and the host, and the position in ms to the seek bar. Example: 61500 ms gives
     * 61 s, shown as "01:01".
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!hadDestroy) {
                mHandler.postDelayed(this, 1000);
                try {
                    int currentMin = Math.round(mediaPlayer.getCurrentPosition() / 1000);
                    String currentTime = String.format("%02d:%02d", currentMin / 60, currentMin % 60);
                    tv_current.setText(currentTime);
                    if (onListSizeChangeListener != null)
                        onListSizeChangeListener.updatePlayTime(currentTime);
                    if (mediaPlayer != null)
                        seekBar.setProgress(mediaPlayer.getCurrentPosition());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    mediaPlayer = null;
                    mediaPlayer = new MediaPlayer();
                }
            }
        }
    };
    /**
     * -1001 stands for "nothing loaded yet"; it is updated only just before play is called.
     */
    private int playingPosition = -1001;

    /**
     * Loads the row at position into the current player and starts it. The file's descriptor is
     * the data source, looping is off, and prepare runs synchronously before the stream is closed.
     * Callers range-check position first.
     */
    private void play(int position) {
        if (adapter == null || adapter.getList().isEmpty()) {
            Log.e("error", "play: adapter为null 或 listsize <= 0");
            return;
        }

        try {
            FileInputStream fileInputStream = new FileInputStream(adapter.getList().get(position).getPath());
            mediaPlayer.setDataSource(fileInputStream.getFD());
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable file leaves the player unprepared, so it is not started.
            Toast.makeText(getContext(), R.string.fail_file_is_not_exists, Toast.LENGTH_SHORT).show();
            return;
        } catch (IllegalStateException e) {
            // On IllegalStateException the code only logs, and start is still attempted below.
            e.printStackTrace();
            Log.e("klt", "play:IllegalStateExceptionIllegalStateException ");
        }
        mediaPlayer.start();
        Log.e("klt", "play: " + mediaPlayer.isPlaying());
    }

    /**
     * Finds the views, reverses the loaded rows and wires the adapter. A row's play tap gives the
     * fragment that row's labels and seek bar and then toggles playback, while setView only gives
     * the views.
     */
    private void initView() {
        recyclerView = view.findViewById(R.id.recycler);
        iv_rank = view.findViewById(R.id.iv_rank);
        tv_max = view.findViewById(R.id.time_max);
        blank = view.findViewById(R.id.blank_root);
        if (all != null) {
            Collections.reverse(all);
            adapter = new FileAdapter(getContext(), all, this);
            adapter.setCallBack(new FileAdapter.CallBack() {
                @Override
                public void onPlayClick(TextView tvPlayTime, TextView tvAllTime, SeekBar seekBar) {
                    tv_max = tvAllTime;
                    tv_current = tvPlayTime;
                    DevPlayFragment.this.seekBar = seekBar;
                    DevPlayFragment.this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        // Seeks only when the user lets go of the thumb, so dragging does not
                        // trigger a stream of seeks; progress is already in milliseconds.
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            if (mediaPlayer != null)
                                mediaPlayer.seekTo(seekBar.getProgress());
                        }
                    });
                    ClickPlay();
                }

                @Override
                public void setView(TextView tv_start, TextView tv_end, SeekBar sb) {
                    DevPlayFragment.this.tv_max = tv_end;
                    DevPlayFragment.this.tv_current = tv_start;
                    DevPlayFragment.this.seekBar = sb;
                }
            });
            recyclerView.setAdapter(adapter);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The listener is told here only if it was set before the view was created.
        if (all.size() <= 0) {
            blank.setVisibility(View.VISIBLE);
            if (onListSizeChangeListener != null)
                onListSizeChangeListener.onListSizeChange(true);
        } else {
            blank.setVisibility(View.INVISIBLE);
            if (onListSizeChangeListener != null)
                onListSizeChangeListener.onListSizeChange(false);
        }
        iv_rank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRankDialog();
            }
        });
    }

    /**
     * Builds the sort dialog from the current index and sequence. Taps change only those fields,
     * and "sure" saves them and applies rank. Cancelling leaves the saved preferences as they
     * were, so initRank in the dismiss listener restores the last confirmed choice.
     */
    private void showRankDialog() {
        View view = View.inflate(getContext(), R.layout.dialog_rank, null);
        LinearLayout root = view.findViewById(R.id.root);
        root.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_dialog_rank));

        iv_button_date = view.findViewById(R.id.iv_button_date);
        iv_button_time = view.findViewById(R.id.iv_button_time);
        iv_button_size = view.findViewById(R.id.iv_button_size);
        iv_button_inverted = view.findViewById(R.id.iv_button_inverted);
        iv_button_positive = view.findViewById(R.id.iv_button_positive);
        sure = view.findViewById(R.id.sure);
        //初始化选中状态
        updateRankDialog(index, sequence);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
                SharedPreferencesUtils.saveData(getContext(), "rank_index", index);
                SharedPreferencesUtils.saveData(getContext(), "rank_sequence", sequence);
                // Sends a tracking event with the chosen index and sequence.
                AndroidSdk.track("排序弹窗","点击确定按钮","排序方式： "+index+" 排序顺序： "+sequence,1);
                rank(index, sequence);
            }
        });
        view.findViewById(R.id.ll_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                index = 0;
                updateRankDialog(index);

            }
        });
        view.findViewById(R.id.ll_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                index = 1;
                updateRankDialog(index);

            }
        });
        view.findViewById(R.id.ll_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                index = 2;
                updateRankDialog(index);
            }
        });
        view.findViewById(R.id.positive_sequence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sequence = true;
                updateRankDialog(sequence);
            }
        });
        view.findViewById(R.id.inverted_sequence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sequence = false;
                updateRankDialog(sequence);
            }
        });
        // A new dialog is made on each call, and the content is set after show() so the dialog's
        // own layout, installed on creation, does not replace it.
        dialog1 = new AlertDialog.Builder(getContext(), R.style.dialog).create();
        dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                initRank();
            }
        });
        dialog1.getWindow().setWindowAnimations(R.style.dialog_animation);
        dialog1.setCancelable(true);
        dialog1.show();
        dialog1.getWindow().setContentView(view);
    }

    /**
     * Highlights both groups at once when the dialog opens; any index other than 0 or 1 highlights
     * size.
     */
    private void updateRankDialog(int index, boolean sequence) {
        if (index == 0) {
            iv_button_date.setImageResource(R.mipmap.selected);
            iv_button_time.setImageResource(R.mipmap.unselected);
            iv_button_size.setImageResource(R.mipmap.unselected);
        } else if (index == 1) {
            iv_button_date.setImageResource(R.mipmap.unselected);
            iv_button_time.setImageResource(R.mipmap.selected);
            iv_button_size.setImageResource(R.mipmap.unselected);
        } else {
            iv_button_date.setImageResource(R.mipmap.unselected);
            iv_button_time.setImageResource(R.mipmap.unselected);
            iv_button_size.setImageResource(R.mipmap.selected);
        }
        if (sequence) {
            iv_button_positive.setImageResource(R.mipmap.selected);
            iv_button_inverted.setImageResource(R.mipmap.unselected);
        } else {
            iv_button_positive.setImageResource(R.mipmap.unselected);
            iv_button_inverted.setImageResource(R.mipmap.selected);
        }
    }

    /**
     * Updates only the sort-key group, leaving the order icons as they are.
     */
    private void updateRankDialog(int index) {
        if (index == 0) {
            iv_button_date.setImageResource(R.mipmap.selected);
            iv_button_time.setImageResource(R.mipmap.unselected);
            iv_button_size.setImageResource(R.mipmap.unselected);
        } else if (index == 1) {
            iv_button_date.setImageResource(R.mipmap.unselected);
            iv_button_time.setImageResource(R.mipmap.selected);
            iv_button_size.setImageResource(R.mipmap.unselected);
        } else {
            iv_button_date.setImageResource(R.mipmap.unselected);
            iv_button_time.setImageResource(R.mipmap.unselected);
            iv_button_size.setImageResource(R.mipmap.selected);
        }
    }

    /**
     * Updates only the order group, where true selects the positive icon.
     */
    private void updateRankDialog(boolean sequence) {
        if (sequence) {
            iv_button_positive.setImageResource(R.mipmap.selected);
            iv_button_inverted.setImageResource(R.mipmap.unselected);
        } else {
            iv_button_positive.setImageResource(R.mipmap.unselected);
            iv_button_inverted.setImageResource(R.mipmap.selected);
        }
    }

    /**
     * Defaults are date order (0) with a positive sequence (true) when nothing has been saved.
     */
    private void initRank(){
        index = SharedPreferencesUtils.getData(getContext(), "rank_index", 0);
        sequence = SharedPreferencesUtils.getData(getContext(), "rank_sequence", true);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }

    /**
     * Reloads and reverses the rows, then resets the selection and newPosition to row 0. The list
     * goes back to its reversed load order and any earlier rank sorting is dropped. An adapter
     * made here is not attached to recyclerView by this method. The null checks on blank allow
     * calls before the view exists.
     */
    public void updateList() {
        all = DataSupport.findAll(RecFile.class);
        Collections.reverse(all);
        if (adapter == null)
            adapter = new FileAdapter(getContext(), all, this);
        adapter.updateList(all);
        adapter.selPosition = 0;
        adapter.newPosition = 0;
        adapter.notifyDataSetChanged();
        if (all.size() <= 0) {
            if (blank != null)
                blank.setVisibility(View.VISIBLE);
            if (onListSizeChangeListener != null)
                onListSizeChangeListener.onListSizeChange(true);
        } else {
            if (blank != null)
                blank.setVisibility(View.INVISIBLE);
            if (onListSizeChangeListener != null)
                onListSizeChangeListener.onListSizeChange(false);
        }
    }

    /**
     * Same reload as updateList(), but newPosition comes from the argument, narrowed to int. There
     * are no null checks here, so adapter and blank must already exist.
     */
    public void updateList(long newPosition) {
        all = DataSupport.findAll(RecFile.class);
        Collections.reverse(all);
        adapter.updateList(all);
        adapter.selPosition = 0;
        adapter.newPosition = (int) newPosition;
        adapter.notifyDataSetChanged();
        if (all.size() <= 0) {
            blank.setVisibility(View.VISIBLE);
            if (onListSizeChangeListener != null)
                onListSizeChangeListener.onListSizeChange(true);
        } else {
            blank.setVisibility(View.INVISIBLE);
            if (onListSizeChangeListener != null)
                onListSizeChangeListener.onListSizeChange(false);
        }
    }

    /**
     * Redraws the rows on return; this relies on initView having created the adapter.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    /**
     * Setting hadDestroy stops the progress loop, and focus is abandoned only if initData
     * requested it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hadDestroy = true;
        if (isKeep)
            audioMgr.abandonAudioFocus(mAudioFocusChange);
        if (mediaPlayer != null) {
            // stop() throws IllegalStateException in states such as idle, so the exception is
            // caught and the player is released either way.
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
        }
    }

    /**
     * Public entry point for the host that runs the same toggle as a row tap.
     */
    public void click() {
        ClickPlay();
    }


    // 监听Activity销毁,取消进度更新
    private boolean hadDestroy = false;

    private boolean isConnect = false;

    /**
     * Rating prompt: "sure" opens the rating flow and sets prise_not_appear so it never returns.
     * The close icon adds one to prise_close, so after the third close the completion check stops
     * showing it. Outside touches are ignored, but a back press still closes it without changing
     * either preference.
     */
    private void showPriseDialog() {
        View view = View.inflate(getContext(), R.layout.dialog_prise, null);
        LinearLayout root = view.findViewById(R.id.dialog_root);
        TextView tvSure = view.findViewById(R.id.sure);
        ImageView ivClose = view.findViewById(R.id.iv_close);

        root.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_dialog_rank));

        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转商店评价
                ZzUtils.rate(getContext());
                SharedPreferencesUtils.saveData(getContext(), "prise_not_appear", true);
                dialog1.dismiss();
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int prise_close_count = SharedPreferencesUtils.getData(getContext(), "prise_close", 0);
                SharedPreferencesUtils.saveData(getContext(), "prise_close", ++prise_close_count);
                dialog1.dismiss();
            }
        });
        dialog1 = new AlertDialog.Builder(getContext(), R.style.dialog).create();
        dialog1.getWindow().setWindowAnimations(R.style.dialog_animation);
        dialog1.setCanceledOnTouchOutside(false);
        dialog1.show();
        dialog1.getWindow().setContentView(view);
    }

    /**
     * Used only to schedule the progress runnable with postDelayed; it handles no messages and
     * runs on the looper of the thread that built the fragment.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Shows the empty placeholder whatever the list holds; the view must already exist.
     */
    public void updateUI() {
        blank.setVisibility(View.VISIBLE);
        if (onListSizeChangeListener != null)
            onListSizeChangeListener.onListSizeChange(true);
    }

    /**
     * Host callbacks: onListSizeChange(true) when there are no rows, clickPlay with the state
     * after a toggle or pause, updatePlayTime once per tick as "mm:ss", and completePlay after a
     * track ends.
     */
    public interface OnListSizeChangeListener {
        void onListSizeChange(boolean blank);

        void clickPlay(boolean isPlay);

        void updatePlayTime(String time);

        void completePlay();
    }

    /**
     * Pause-only counterpart of ClickPlay: it never starts playback, and it tells the host only
     * when it actually paused. A player that throws on isPlaying is replaced and left stopped.
     */
    public void pause() {
        boolean isp = false;
        if (mediaPlayer != null) {
            try {
                isp = mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                mediaPlayer = null;
                mediaPlayer = new MediaPlayer();
            }
        }
        if (isp) {
            //如果正在播放,暂停播放
            mediaPlayer.pause();
            Log.e("klt", "onCompletion: + 暂停播放音乐 +   mediaPlayer.pause();");
            isPause = true;
            if (onListSizeChangeListener != null)
                onListSizeChangeListener.clickPlay(false);
        }
    }

    /**
     * Only a transient loss acts, by pausing; a permanent loss and a duckable loss only log, and
     * regaining focus does not resume playback.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChange = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.e("klt", "AUDIOFOCUS_GAIN");

                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.e("klt", "AUDIOFOCUS_LOSS");

                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    //暂时失去焦点，暂停播放
                    Log.e("klt", "AUDIOFOCUS_LOSS_TRANSIENT");
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    //短暂性丢失焦点
                    Log.e("klt", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
            }
        }
    };

    /**
     * Sorts all in place: flag 1 by getTime, 0 by getWhen, 2 by getSize. positive means ascending
     * for 1 and 2 but descending for 0. Any other flag leaves the order unchanged but still pushes
     * the list to the adapter. A null or empty list returns before touching the adapter.
     */
    public void rank(int flag, boolean positive) {
        if (all == null || all.size() == 0) return;


        if (flag == 1) {
            if (positive)
                Collections.sort(all, new Comparator<RecFile>() {
                    @Override
                    public int compare(RecFile o1, RecFile o2) {
                        return o1.getTime().compareTo(o2.getTime());
                    }
                });
            else
                Collections.sort(all, new Comparator<RecFile>() {
                    @Override
                    public int compare(RecFile o1, RecFile o2) {
                        return -o1.getTime().compareTo(o2.getTime());
                    }
                });
        } else if (flag == 0) {

            if (positive)
                Collections.sort(all, new Comparator<RecFile>() {
                    @Override
                    public int compare(RecFile o1, RecFile o2) {
                        return -o1.getWhen().compareTo(o2.getWhen());
                    }
                });
            else
                Collections.sort(all, new Comparator<RecFile>() {
                    @Override
                    public int compare(RecFile o1, RecFile o2) {
                        return o1.getWhen().compareTo(o2.getWhen());
                    }
                });
        } else if (flag == 2) {

            if (positive)
                Collections.sort(all, new Comparator<RecFile>() {
                    @Override
                    public int compare(RecFile o1, RecFile o2) {
                        return o1.getSize().compareTo(o2.getSize());
                    }
                });
            else
                Collections.sort(all, new Comparator<RecFile>() {
                    @Override
                    public int compare(RecFile o1, RecFile o2) {
                        return -o1.getSize().compareTo(o2.getSize());
                    }
                });
        }
        if (adapter != null) {
            adapter.updateList(all);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns false when no player exists, for example after completion has dropped it.
     */
    public boolean getPlayStatus() {
        if (mediaPlayer == null)
            return false;
        return mediaPlayer.isPlaying();
    }

    /**
     * Set this before the view is created if the host needs the first empty-list notice from
     * initView.
     */
    public void setOnListSizeChangeListener(OnListSizeChangeListener onListSizeChangeListener) {
        this.onListSizeChangeListener = onListSizeChangeListener;
    }

    /**
     * Relies on all having been loaded, which onCreateView or updateList does.
     */
    public boolean isNoFiles() {
        if (all.size() <= 0)
            return true;
        else return false;
    }
}
