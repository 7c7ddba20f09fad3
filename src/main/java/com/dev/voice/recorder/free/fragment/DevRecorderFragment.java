/*
 * Runs one voice-recording take at a time and keeps its name, clock and controls on screen. A
 * first press of the record button binds DevRecorderService and the binder it hands back does all
 * pausing, resuming, completing and deleting; completing stores a LitePal RecFile row under the
 * next free index, while deleting discards the take and removes the segment files listed under the
 * "savePcmPath" preference. Two flags, isRecording and onPause, hold the state that every path
 * reads and resets. A Timer thread counts the hour, minute and second fields and a Handler shows
 * them. Phone calls pause a running take, and the ringer can be silenced while recording.
 */
package com.dev.voice.recorder.free.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.client.AndroidSdk;
import com.dev.voice.recorder.R;
import com.dev.voice.recorder.free.BaseActivity;
import com.dev.voice.recorder.free.bean.RecFile;
import com.dev.voice.recorder.free.service.DevRecorderService;
import com.dev.voice.recorder.free.util.AEU;
import com.dev.voice.recorder.free.util.FileSizeUtil;
import com.dev.voice.recorder.free.util.MMTool;
import com.dev.voice.recorder.free.util.Save;
import com.dev.voice.recorder.free.util.SharedPreferencesUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jaygoo.widget.wlv.WaveLineView;

import org.litepal.crud.DataSupport;

public class DevRecorderFragment extends Fragment implements SwitchInformer.OnRecorderCallback, UpdateInformer.OnUpdateCallBack, QualityInformer.OnQualityCallback {
    /**
     * Made fresh by each recordTime call, because a cancelled java.util.Timer cannot schedule
     * again. It is cancelled on pause, complete, delete, a call and onDestroy.
     */
    private Timer timer;

    private boolean isRecording = false;//是否录制的标志位
    private Paint mPaint;
    private Paint center;
    private Canvas canvas = null;
    private String currentTime;
    /**
     * Set only in onServiceConnected, which runs after bindService returns. Until then it is null.
     */
    private DevRecorderService.MyBinder binder;
    /**
     * The same connection object goes to bindService and to every unbindService call. The
     * disconnect callback is empty, so binder keeps its last value.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            binder = (DevRecorderService.MyBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
    /**
     * Index of every stored RecFile row. Its maximum plus one is the number in the next default
     * name.
     */
    private List<Integer> integers;
    private ImageView btn_complete;
    private ImageView btn_delete;
    private String fileName;
    private TextView name;
    private TextView time;
    private long limitTime = 0;
    /**
     * The clock fields are written on the Timer thread and read by the handler on the thread that
     * owns its looper.
     */
    private int second = 0;
    private int minute = 0;
    private int hour = 0;
    private String savePath;
    private AlertDialog dialog1;
    /**
     * Highest stored index, or 0 when the table is empty. It is sent to the service as the
     * "index_max" extra.
     */
    private Integer index_max = 0;
    public boolean restart;
    /**
     * Loaded from preferences in initData. It gates both silentSwitchOn and silentSwitchOff.
     */
    boolean notifi_voice;
    /**
     * When this preference is set, initData registers phoneReceiver.
     */
    private boolean onCalling;
    private PhoneReceiver phoneReceiver;
    private EditText editText;
    private ImageView edit_pen;
    private LinearLayout ll_ready;
    private WaveLineView waveLineView;
    private List<RecFile> all;
    /**
     * True from a pause until a resume, complete or delete. recordButtonClick uses it to tell a
     * resume from a fresh start.
     */
    private boolean onPause = false;
    /**
     * Whatever the message, it redraws the clock as HH:MM:SS. For example, hour 1, minute 2 and
     * second 3 show as 01:02:03.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            time.setText(String.format("%1$02d:%2$02d:%3$02d", hour, minute, second));
            super.handleMessage(msg);
        }
    };
    /**
     * Keeps phoneReceiver from being registered twice. onPause clears it when it unregisters.
     */
    boolean isregister = false;
    private OnCompleteClickListener onCompleteClickListener;
    private NotificationManager notificationManager;
    /**
     * True from bindService until the matching unbindService. Unbinding a connection that is not
     * bound throws, so each unbind checks it first.
     */
    private boolean isConn;
    private ArrayList<String> pcmList;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registers with three informers here, and onDestroyView unregisters the same three.
        View view = inflater.inflate(R.layout.fragment_recorder, null);
        SwitchInformer.getInstance().registerInformer(this);
        UpdateInformer.getInstance().registerUpdateInformer(this);
        QualityInformer.getInstance().registerInformer(this);
        btn_complete = view.findViewById(R.id.btn_complete);
        btn_delete = view.findViewById(R.id.btn_delete);

        ll_ready = view.findViewById(R.id.ll_ready);
        editText = view.findViewById(R.id.edit_text);
        edit_pen = view.findViewById(R.id.edit_pen);
        waveLineView = view.findViewById(R.id.waveLineView);

        //剩余空间可用时间
        updateSaveTime();

        // Rebuilds the index list from all stored rows. For example, rows with index 1, 2 and 5
        // give index_max 5 and the default name "… #6".
        integers = new ArrayList<>();
        all = DataSupport.findAll(RecFile.class);
        // Collections.max throws on an empty list, so with no rows index_max stays 0 and the name
        // becomes "#1".
        if (all.size()!=0) {
            for (int i = 0; i < all.size(); i++) {
                integers.add(all.get(i).getIndex());
            }
            index_max = Collections.max(integers);
            Log.e("klt", "onCreateView: " + index_max);
        }
        fileName = getString(R.string.defaultFileName) + " #" + (index_max + 1);
        name = view.findViewById(R.id.name);
        time = view.findViewById(R.id.time);

        // When the "firstinit" preference is true, the names are refreshed again through first()
        // and callback().
        if (SharedPreferencesUtils.getData(getContext(), "firstinit", false)) {
            first();
        }

        // Cached here for the permission dialog, which fetches it again if this is null.
        notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        return view;
    }

    /**
     * 更新可用时间
     */
    @SuppressLint("StringFormatInvalid")
    public void updateSaveTime() {
        // Available bytes become whole megabytes through two integer divisions by 1024.
        long availableSize = MMTool.getSDAvailableSize(getContext());
        int qualityIndex = SharedPreferencesUtils.getData(getContext(), "audio_quality_index", 1);//音质
        int mb = (int) (availableSize / 1024 / 1024);
        int all_minutes = 0;
        // Each quality index has its own megabytes-per-minute divisor: 0 uses 300, 1 (the default)
        // uses 108 and 2 uses 54. Any other index leaves 0. For example, 2160 MB at index 1 gives
        // 20 minutes.
        if (qualityIndex == 1) {
            all_minutes = mb / 108;
        } else if (qualityIndex == 0) {
            all_minutes = mb / 300;
        } else if (qualityIndex == 2) {
            all_minutes = mb / 54;
        }
        Log.e("klt", "updateSaveTime: "+all_minutes );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SwitchInformer.getInstance().unregisterInformer(this);
        UpdateInformer.getInstance().unregisterUpdateInformer(this);
        QualityInformer.getInstance().unregisterInformer(this);
    }

    private void initData() {
        // Runs on every onResume, so settings changed elsewhere take effect when the fragment
        // returns.
        notifi_voice = SharedPreferencesUtils.getData(getContext(), "notifi_voice", false);
        onCalling = SharedPreferencesUtils.getData(getContext(), "onCalling", false);
        if (onCalling) {
            Log.e("klt", "initData: " + onCalling);
            phoneReceiver = new PhoneReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
            // Asks for the highest receiver priority for both call actions.
            intentFilter.setPriority(Integer.MAX_VALUE);
            if (!isregister) {
                isregister = true;
                getActivity().registerReceiver(phoneReceiver, intentFilter);
            }
        }
    }


    @Override
    public void callback(ArrayList<Short> list) {
        // The short is promoted to int and divided with integer division, then made positive. For
        // example, -1234 gives 123. Each sample overwrites the volume, so the last sample in the
        // list is the one that stays.
        for (Short sample : list) {
            waveLineView.setVolume(Math.abs(sample / 10));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
        waveLineView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters only when initData registered, and clears the flag first so a failed
        // unregister still counts as done.
        if (isregister) {
            try {
                isregister = false;
                getActivity().unregisterReceiver(phoneReceiver);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        waveLineView.onPause();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("klt", "onViewCreated: " + index_max);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A blank or whitespace-only name is replaced by the default when the field loses
                // focus. A null fileName is left as it is.
                if (!hasFocus) {
                    if (fileName != null && TextUtils.isEmpty(fileName.trim())) {
                        String s;
                        if (integers.size() == 0) {
                            s = getString(R.string.defaultFileName) + " #1";
                        } else {
                            // One past the highest stored index. For example, indexes {1, 4} give
                            // "#5".
                            s = getString(R.string.defaultFileName) + " #" + (Collections.max(integers) + 1);
                        }
                        editText.setText(s);
                        name.setText(s);
                        fileName = s;
                    }
                } else {
                    // Records an analytics event each time the name field gains focus.
                    AndroidSdk.track("录音界面","录音文件名被选中", "",1);
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires for setText calls too, so fileName and the shown name follow programmatic
                // changes as well as typing.
                fileName = s.toString();
                name.setText(fileName);
            }
        });
        edit_pen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is made focusable first, because requestFocus has no effect on a view
                // that can't take focus. The soft keyboard is then opened on it.
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus(); //获取焦点 光标出现
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
            }
        });
        btn_complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //结束录制

                if (isConn){
                    // Unbinds before the take is finalised, so isConn is already false when the
                    // check below runs.
                    getContext().unbindService(conn);
                    isConn = false;
                }
                // Restores the normal ringer if it was silenced for this take.
                silentSwitchOff();
                // Clears the shared Save restart state, so the next take starts at segment 0 and
                // is not treated as a resume.
                Save.restart = false;
                onPause = false;
                Save.index = 0;
                isRecording = false;
                btn_delete.setVisibility(View.INVISIBLE);
                btn_complete.setVisibility(View.INVISIBLE);
                waveLineView.stopAnim();
                waveLineView.setVisibility(View.INVISIBLE);
                // binder.complete runs after the flags are cleared.
                binder.complete(getContext());
                //RecFile类
                RecFile recFile = new RecFile();
                // The new index is the highest stored index plus one, and it is added to integers
                // so later default names move on. For example, {3, 7} gives 8. An empty list gives
                // 1.
                Integer index = 1;
                Log.e("name_test", "onClick: integers = " + integers + integers.size());
                if (integers != null && integers.size() > 0) {
                    Integer max = Collections.max(integers);
                    integers.add(++max);
                    recFile.setIndex(max);
                    index = max;
                } else {
                    recFile.setIndex(index);
                    integers.add(index);
                }
                index_max = index;

                String defaultName = getString(R.string.defaultFileName) + " #" + index;
                // An empty name falls back to the default built from the index just chosen.
                if (TextUtils.isEmpty(fileName)) {
                    fileName = defaultName;
                }
                Log.e("name_test", "onClick: " + fileName);
                // The path is the data directory plus the name plus ".wav". Two takes with the
                // same name therefore get the same path.
                savePath = AEU.DATA_DIRECTORY + "/" + fileName + ".wav";
                recFile.setName(fileName);
                recFile.setTime(String.format("%1$02d:%2$02d:%3$02d", hour, minute, second));
                recFile.setWhen(currentTime);
                recFile.setPath(savePath);
                // The number FileSizeUtil returns for the path is stored with an "MB" suffix.
                recFile.setSize(String.valueOf(FileSizeUtil.getFileOrFilesSize(savePath, 3)) + "MB");
                // save() assigns the row its id, which is sent out below.
                recFile.save();
                Log.e("klt", "onClick: " + recFile.toString());
                if (isConn){
                    getContext().unbindService(conn);
                    isConn = false;
                }
                // The timer is cancelled before the clock is reset, so no further tick moves it
                // off 00:00:00.
                timer.cancel();
                timeRecover();
                // Stores the binder's reported length plus one under "save_size".
                SharedPreferencesUtils.saveData(getContext(), "save_size", binder.getLength() + 1);
                name.setText(getString(R.string.defaultFileName) + " #" + (index_max + 1));
                // setText fires afterTextChanged, which sets fileName to the next default name,
                // one past the index just saved.
                editText.setText(getString(R.string.defaultFileName) + " #" + (index_max + 1));
                // Other listeners receive the database id of the row just saved.
                CompleteInformer.getInstance().notifyCallback(recFile.getId());
                ll_ready.setVisibility(View.VISIBLE);
                if (onCompleteClickListener != null) {
                    onCompleteClickListener.onComplete();
                }
                Log.e("kltdatabase", "onClick: " + recFile.getName() + "----" + recFile.getSize() + "----" + recFile.getTime() + "----" + recFile.getWhen());
            }
        });
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
    }

    public void recordButtonClick() {
        try {
            // On API 23 and up, if any of the five permissions is missing, the click only shows
            // the permission dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_NOTIFICATION_POLICY) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    showDisturbDialog();
                    return;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The host is told of every press that passes the permission check, whatever the state.
        if (onCompleteClickListener!=null){
            onCompleteClickListener.onRecorderClick();
        }

        // Pause path: restores the ringer, stops the clock and the wave animation, and tells the
        // service to pause. The binding stays open.
        if (isRecording) {
            silentSwitchOff();
            isRecording = false;
            onPause = true;
            Log.e("klt", "onPause=======:+ 暂停操作 ");
            binder.pause();
            timer.cancel();
            waveLineView.onPause();
        } else {
            // Silencing needs both the "disturb_power" preference and notifi_voice, which
            // silentSwitchOn checks itself.
            if (SharedPreferencesUtils.getData(getContext(), "disturb_power", false))
                silentSwitchOn();
            isRecording = true;
            // Resume path: a new timer starts counting from the kept clock values, and the segment
            // counter moves up by one. For example, after two pauses the "index" preference holds
            // 2.
            if (onPause) {
                onPause = false;
                //继续录制
                recordTime();
                waveLineView.onResume();
                int segmentIndex = SharedPreferencesUtils.getData(getContext(), "index", 0);
                segmentIndex = segmentIndex + 1;
                Log.e("klt", "index: =========" + segmentIndex);
                SharedPreferencesUtils.saveData(getContext(), "index", segmentIndex);
                // The preference and the shared Save fields are set before binder.restart(), so
                // they already hold the new segment when the restart runs.
                Save.restart = true;
                Save.index = segmentIndex;
                binder.restart();
            } else {
                waveLineView.setVisibility(View.VISIBLE);
                waveLineView.startAnim();
                // The start time is kept for the saved row's "when" field, formatted like
                // 2020-01-31_14:05:09.
                currentTime = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date(System.currentTimeMillis()));
                recordTime();
                // The segment counter and the segment path list are reset before binding, because
                // clearPcm and resumes read them.
                SharedPreferencesUtils.saveData(getContext(), "index", 0);
                SharedPreferencesUtils.saveData(getContext(), "savePcmPath", "");
                Log.e("klt", "Recording");
                btn_complete.setVisibility(View.VISIBLE);
                btn_delete.setVisibility(View.VISIBLE);
                Intent intent = new Intent(getContext(), DevRecorderService.class);
                Log.e("klt", "onClick: " + index_max + "=====" + fileName);
                // The service receives the current highest index and the take's name. An empty
                // name is first replaced with the next default.
                intent.putExtra("index_max", index_max);
                if (TextUtils.isEmpty(fileName)) {
                    fileName = getString(R.string.defaultFileName) + " #" + (index_max + 1);
                }
                intent.putExtra("name", fileName);
                ll_ready.setVisibility(View.GONE);
                // BIND_AUTO_CREATE starts the service if needed. isConn is set at once, while
                // binder only arrives later in onServiceConnected.
                getContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
                isConn = true;
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showDeleteDialog() {
        View inflate = View.inflate(getContext(), R.layout.dialog_delete, null);
        LinearLayout root = inflate.findViewById(R.id.root);
        TextView sure = inflate.findViewById(R.id.sure);
        TextView not_now_delete = inflate.findViewById(R.id.not_now_delete);
        root.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_dialog_rank));
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmed delete: the service drops the take, then every flag and the shared
                // Save state go back to the not-started values.
                binder.delete();
                isRecording = false;
                Save.index = 0;
                Save.restart = false;
                onPause = false;
                if (isConn) {
                    // The fragment may have lost its context while the dialog was open, so it only
                    // unbinds when a context is still there.
                    if (getContext()!=null){
                        getContext().unbindService(conn);
                    }
                    isConn = false;
                }
                timer.cancel();
                timeRecover();
                // clearPcm must run before "savePcmPath" is cleared below, because it reads that
                // list to find the files to delete.
                clearPcm();
                SharedPreferencesUtils.saveData(getContext(), "index", 0);
                SharedPreferencesUtils.saveData(getContext(), "savePcmPath", "");
                btn_complete.setVisibility(View.INVISIBLE);
                btn_delete.setVisibility(View.INVISIBLE);
                waveLineView.stopAnim();
                waveLineView.setVisibility(View.INVISIBLE);
                ll_ready.setVisibility(View.VISIBLE);
                silentSwitchOff();
                dialog1.dismiss();
                // The host is told the take was discarded.
                onCompleteClickListener.onForgive();
            }
        });
        not_now_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });
        inflate.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });
        // dialog1 is shared with the permission dialog, so it always refers to the dialog shown
        // last.
        dialog1 = new AlertDialog.Builder(getContext(), R.style.dialog).create();
        dialog1.getWindow().setWindowAnimations(R.style.dialog_animation);
        dialog1.setCanceledOnTouchOutside(false);
        dialog1.show();
        //设置对话框宽高
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Real metrics include the system bars, so the dialog is sized to the whole physical
        // screen.
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
        WindowManager.LayoutParams attributes = dialog1.getWindow().getAttributes();
        attributes.width = outMetrics.widthPixels;
        attributes.height = outMetrics.heightPixels;
        // The navigation keys are hidden before the new attributes and the content view are
        // applied.
        BaseActivity.setHideVirtualKey(dialog1.getWindow());
        dialog1.getWindow().setAttributes(attributes);
        dialog1.getWindow().setContentView(inflate);
    }

    /**
     * 1 录制中
     * 2 暂停
     * 3 未开始
     */
    public int getRecordStatus() {
        // isRecording is checked first, so a running take reports 1 whatever onPause holds.
        if (isRecording) {
            return 1;
        } else {
            if (onPause) {
                return 2;
            } else {
                return 3;
            }
        }
    }

    public void click() {
        recordButtonClick();
    }

    public void first() {
        // Refreshes the stored indexes and the default name.
        callback();
    }

    @Override
    public void callback() {
        Log.e("klt", "callback: ");
        // Skipped while recording, so a name typed for the running take is not replaced.
        if (isRecording) {
            return;
        }
        // The list is cleared and refilled in place, keeping the object the click handlers use.
        if (integers != null) {
            integers.clear();
        } else {
            integers = new ArrayList<>();
        }
        all = DataSupport.findAll(RecFile.class);
        if (all.size() != 0) {
            for (int i = 0; i < all.size(); i++) {
                integers.add(all.get(i).getIndex());
            }
            index_max = Collections.max(integers);
            // A detached fragment still gets index_max updated but none of the views, which need a
            // context for the string.
            if (getContext()==null){
                return;
            }
            Log.e("klt", "callback: " + index_max);
            name.setText(getContext().getString(R.string.defaultFileName) + " #" + (index_max + 1));
            // setText also fires afterTextChanged, so fileName follows the new default name.
            editText.setText(getContext().getString(R.string.defaultFileName) + " #" + (index_max + 1));
        } else {
            if (getContext()==null){
                return;
            }
            name.setText(getContext().getString(R.string.defaultFileName) + " #" + 1);
            editText.setText(getContext().getString(R.string.defaultFileName) + " #" + 1);
            // index_max goes back to 0, so the next complete and the service both start counting
            // from 1.
            index_max = 0;
        }
    }

    public void sfv(int visibility) {
        Log.e("klt_sfv", "sfv: " + waveLineView + "vis" + visibility);
        // Does nothing before the view exists. VISIBLE also restarts the wave animation, while
        // other values only hide it.
        if (waveLineView != null) {
            waveLineView.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                waveLineView.setVisibility(View.VISIBLE);
                waveLineView.startAnim();
            }
        }
    }

    public void refreshEdit() {
        Log.e("klt", "refreshEdit: " + getResources().getString(R.string.defaultFileName));
        // Shows the next default name: one past the highest stored index, or "#1" when there are
        // none. Each setText also updates fileName through the text watcher.
        if (integers != null && integers.size() > 0) {
            editText.setText(getString(R.string.defaultFileName) + " #" + (Collections.max(integers) + 1));
            name.setText(getString(R.string.defaultFileName) + " #" + (Collections.max(integers) + 1));
        }

        if (integers != null) {
            if (integers.size() == 0) {
                Log.e("klt", "refreshEdit: 1111111111111111");
                editText.setText(getString(R.string.defaultFileName) + " #1");
                name.setText(getString(R.string.defaultFileName) + " #1");
            } else if (integers.size() > 0) {
                Log.e("klt", "refreshEdit: " + getString(R.string.defaultFileName) + " #" + (Collections.max(integers) + 1));
                editText.setText(getString(R.string.defaultFileName) + " #" + (Collections.max(integers) + 1));
                name.setText(getString(R.string.defaultFileName) + " #" + (Collections.max(integers) + 1));
                fileName = getString(R.string.defaultFileName) + " #" + (Collections.max(integers) + 1);
            }
        }
    }

    public void regist() {
        if (isregister) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
            intentFilter.setPriority(Integer.MAX_VALUE);
            getActivity().registerReceiver(phoneReceiver, intentFilter);
        }
    }

    public void hideSurface(boolean hide) {
        if (hide) {
            // Only changes visibility. The animation keeps its current state.
            waveLineView.setVisibility(View.INVISIBLE);
        } else {
            waveLineView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void qualityCallBack() {
        // Called by QualityInformer when the audio quality changes, so the estimate is
        // recalculated with the new divisor.
        updateSaveTime();
    }

    /**
     * Callbacks to the host. onComplete fires after a take is saved, onForgive after a take is
     * deleted, and onRecorderClick on each record press that passes the permission check.
     */
    public interface OnCompleteClickListener {
        void onComplete();

        void onLottieClick();

        void onForgive();

        void onRecorderClick();
    }

    /**
     * There is only one listener; a later call replaces the earlier one.
     */
    public void setOnCompleteClickListener(OnCompleteClickListener onCompleteClickListener) {
        this.onCompleteClickListener = onCompleteClickListener;
    }

    /**
     * Resets the clock and shows 00:00:00 straight away, without waiting for a tick.
     */
    private void timeRecover() {
        second = 0;
        minute = 0;
        hour = 0;
        time.setText(String.format("%1$02d:%2$02d:%3$02d", hour, minute, second));
    }

    /**
     * The first tick comes one second after the call, then one every second. Seconds roll into
     * minutes and minutes into hours; for example, 00:59:59 becomes 01:00:00.
     */
    private void recordTime() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                second++;
                if (second >= 60) {
                    second = 0;
                    minute++;
                    if (minute >= 60) {
                        minute = 0;
                        hour++;
                    }
                }
                // The tick runs on the Timer thread, so it only posts a message. The handler
                // updates the TextView.
                handler.sendEmptyMessage(1);
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, 1000, 1000);
    }

    private String getTime() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日HH：mm：ss");
        return simpleDateFormat.format(date);
    }

    private boolean limitTime() {
        limitTime = System.currentTimeMillis() - limitTime;
        if (limitTime >= 1100) {
            limitTime = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes every file still listed in "savePcmPath" and puts all recording state back to
        // not-started.
        clearPcm();
        Save.restart = false;
        restart = false;
        onPause = false;
        Save.index = 0;
        isRecording = false;
        // A take that was recording or resumed keeps its timer running until it is cancelled.
        if (timer != null) {
            timer.cancel();
        }
        // Unbinds only if the take is still bound, since unbinding an unbound connection throws.
        if (isConn) {
            getContext().unbindService(conn);
        }
        waveLineView.release();
    }

    /**
     * Both call paths pause a running take the same way the record button does, except that the
     * wave animation is left running.
     */
    public class PhoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("klt", "onReceive" + intent.getAction());
            // An outgoing call pauses at once. Any other action, such as a phone-state change,
            // instead attaches a call-state listener.
            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                String phoneNum = intent
                        .getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                if (isRecording) {
                    silentSwitchOff();
                    isRecording = false;
                    onPause = true;
                    Log.e("klt", "onPause=======:+ 暂停操作 ");
                    binder.pause();
                    timer.cancel();
                }
                Log.e("klt", "call OUT:" + phoneNum);
            } else {
                Log.e("klt", "call IN:");
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // The same listener object is passed on every phone-state broadcast.
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        PhoneStateListener listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                switch (state) {
                    // Hanging up only logs, so a paused take is not resumed automatically.
                    case TelephonyManager.CALL_STATE_IDLE:
                        Log.e("klt", "call OUT:" + "挂断");
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Log.e("klt", "call OUT:" + "接听");
                        if (isRecording) {
                            silentSwitchOff();
                            isRecording = false;
                            onPause = true;
                            Log.e("klt", "onPause=======:+ 暂停操作 ");
                            binder.pause();
                            timer.cancel();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        Log.e("klt", "call OUT:" + "响铃来电号码" + incomingNumber);
                        if (isRecording) {
                            silentSwitchOff();
                            isRecording = false;
                            onPause = true;
                            Log.e("klt", "onPause=======:+ 暂停操作 ");
                            binder.pause();
                            timer.cancel();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void silentSwitchOn() {
        // Silences the ringer only when notifi_voice is set.
        if (notifi_voice) {
            AudioManager mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (mAudioManager != null) {
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);// 静音模式
                Log.d("Silent:", "RINGING 已被静音");
            }
        }
    }

    private void silentSwitchOff() {
        // Sets the ringer to normal rather than to the mode it had before silencing. Like
        // silentSwitchOn, it acts only when notifi_voice is set.
        if (notifi_voice) {
            AudioManager mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (mAudioManager != null) {
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                Log.d("SilentListenerService", "RINGING 取消静音");
            }
        }
    }

    public void clearPcm() {
        // The preference holds segment paths joined by underscores. For example, "a.pcm_b.pcm"
        // names two files. An empty value means there is nothing to delete.
        String savePcmPath = SharedPreferencesUtils.getData(getContext(), "savePcmPath", "");
        if (TextUtils.isEmpty(savePcmPath)) return;
        String[] paths = savePcmPath.split("_");
        for (int i = 0; i < paths.length; i++) {
            Log.e("klt", "clearPcm: " + paths[i]);
            File file = new File(paths[i]);
            // Paths whose file no longer exists are skipped.
            if (!file.exists()) continue;
            file.delete();
        }
    }


    /**
     * The dialog cannot be dismissed by touch or back, so the confirm button is the only way out.
     */
    private void showDisturbDialog() {
        View inflate = View.inflate(getContext(), R.layout.dialog_dont_disturb, null);
        LinearLayout rootView = inflate.findViewById(R.id.root);
        TextView word = inflate.findViewById(R.id.tv_word);
        word.setText(getString(R.string.app_name) + getString(R.string.need_some_permission_to_use_it));
        TextView tvSure = inflate.findViewById(R.id.sure);
        rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_dialog_rank));
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
                // Dismisses the dialog, may open the do-not-disturb access screen, then asks for
                // permissions.
                getDoNotDisturb();
                Log.e("klt", "onClick: 1111111111111111111111");
                // When "disturb_power" is false on API 24 and up and policy access is not granted,
                // the access settings open for a result. Every other case asks for the runtime
                // permissions.
                if (!SharedPreferencesUtils.getData(getContext(), "disturb_power", false)) {
                    if (notificationManager == null) {
                        notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (!notificationManager.isNotificationPolicyAccessGranted()) {
                            lacksPermission();
                            Log.e("klt", "onClick: 222222222222222222222222222222");
                        } else {
                            requestPermission();
                            Log.e("klt", "onClick: 3333333333333333333");
                        }
                    } else {
                        requestPermission();
                        Log.e("klt", "onClick: 3333333333333333333");
                    }
                } else {
                    Log.e("klt", "onClick: 4444444444444444444444444444444");
                    requestPermission();
                }

            }
        });

        dialog1 = new AlertDialog.Builder(getContext(), R.style.dialog).create();
        dialog1.getWindow().setWindowAnimations(R.style.dialog_animation);
        dialog1.setCanceledOnTouchOutside(false);
        dialog1.setCancelable(false);
        dialog1.show();
        dialog1.getWindow().setContentView(inflate);
    }

    private void lacksPermission() {
        // Opens the system's notification-policy access screen with request code 1000.
        startActivityForResult(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), 1000);
    }

    private void requestPermission() {
        // Requested through the activity, so the result reaches the activity's permission callback
        // with request code 2.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NOTIFICATION_POLICY, Manifest.permission.READ_PHONE_STATE}, 2);

    }

    /**
     * 将 short 转成两个字节的 byte[]（低位在前）
     */
    public byte[] getBytes(short s) {
        // Writes the low byte first. For example, 0x1234 becomes {0x34, 0x12}, and -2 becomes
        // {(byte) 0xFE, (byte) 0xFF}.
        byte[] buf = new byte[2];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) (s & 0x00ff);
            s >>= 8;
        }
        return buf;
    }


    private void getDoNotDisturb() {
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 24 this does nothing. From API 24 on it opens the access screen only when
        // access is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
            }
        }
    }

}
