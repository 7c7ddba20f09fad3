/*
 * Records microphone audio into PCM segment files through WaveCanvas and merges the segments into
 * one WAV file. Binding starts a take: onBind reads "index_max" and "name", then posts preRecord
 * to a main-thread Handler, which builds an AudioRecord and calls startAudio. Each startAudio
 * appends its segment path to the "_"-joined "savePcmPath" preference, and MyBinder.complete
 * splits that chain and merges it. MyBinder pauses, resets, resumes or completes a take. Resuming
 * reads the index and restart flag from Save's static fields. IndexInformer can overwrite
 * index_max, the number used in segment and default file names.
 */
package com.dev.voice.recorder.free.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.cokus.wavelibrary.draw.WaveCanvas;
import com.cokus.wavelibrary.utils.Pcm2Wav;
import com.cokus.wavelibrary.utils.SamplePlayer;
import com.cokus.wavelibrary.utils.SoundFile;
import com.dev.voice.recorder.R;
import com.dev.voice.recorder.free.bean.RecFile;
import com.dev.voice.recorder.free.fragment.IndexInformer;
import com.dev.voice.recorder.free.fragment.SwitchInformer;
import com.dev.voice.recorder.free.util.AEU;
import com.dev.voice.recorder.free.util.Save;
import com.dev.voice.recorder.free.util.SharedPreferencesUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DevRecorderService extends Service implements IndexInformer.OnIndexCallback{


    /**
     * The recorder captures mono 16-bit PCM from the microphone, at the sample rate that
     * complete() also uses for the WAV header.
     */
    public static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    private static final int CHANNELCONFIGURATION = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIOENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private WaveCanvas waveCanvas;
    private AudioRecord audioRecord;
    private int recBufSize;
    /**
     * Segment number placed in each .pcm path; delete() resets it to 0 and restart() reloads it
     * from Save.
     */
    private int index ;
    /**
     * When true, startAudio continues on the existing WaveCanvas instead of creating a new one.
     */
    private boolean restart ;
    private long timeIn ;
    private String date ;
    private String mFileNameParam ;
    private int length_;
    private RecFile recFile;
    private Handler mHandler ;
    private String name_intent;
    private List<RecFile> all;
    /**
     * Collects the index_max value used by each completed recording.
     */
    private List<Integer> integers;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        // Seeds take state from Save's static fields so a new service instance picks up where the
        // last one left it.
        index = Save.index;
        restart = Save.restart;
        recFile = Save.recFile;
        integers = new ArrayList<>();

        // Registers for index_max updates; onDestroy unregisters.
        IndexInformer.getInstance().registerIndexInformer(this);

    }

    private void start() {
        // Posting defers preRecord until after onBind has returned; the Handler was created in
        // onCreate, so it runs on the main thread.
        mHandler.post(runnable);
    }
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            preRecord();
        }
    };

    private void preRecord(){
        initAudio();
        startAudio();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Without the extra, index_max becomes 0, replacing its field default of 1.
        index_max  = intent.getIntExtra("index_max",0);
        name_intent = intent.getStringExtra("name");
        start();
        Log.e("test", "onStart: "+index_max );

        return new MyBinder();
    }

    public class MyBinder extends Binder{
        public void pause (){
            if (waveCanvas!=null){
                waveCanvas.Pause();
            }
        }

        public void delete(){
            index = 0;
            if (waveCanvas!=null){
                waveCanvas.delete();
            }
        }

        /**
         * Runs initAudio again, so each resumed segment gets a new AudioRecord. startAudio then
         * reuses the existing WaveCanvas because Save.restart is expected to be true.
         */
        public void restart (){
            index = Save.index;
            restart = Save.restart;
            start();
        }

        public int getLength(){

            return length_;
        }
        /**
         * Builds the segment list from the saved chain. For example,
         * "<dir>/<name>30.pcm_<dir>/<name>31.pcm" splits into two paths, and both are merged in
         * that order into one WAV file.
         */
        public void complete(Context context){
            String s = SharedPreferencesUtils.getData(context, "savePcmPath", "");
            split = s.split("_");
            for (int i = 0; i < split.length; i++) {
                list.add(split[i]);
                Log.e("klt", "complete: "+split[i] );
            }
            waveCanvas.setPcmList(list);
            String name;
            if (TextUtils.isEmpty(name_intent)){
                // With no name given, the file is "<default name> #<index_max>.wav", e.g. " #3"
                // when index_max is 3.
                name = AEU.DATA_DIRECTORY+ "/" + getString(R.string.defaultFileName)+" #"+String.valueOf(index_max)+".wav" ;
            }else {
                name = AEU.DATA_DIRECTORY+ "/" + name_intent+ ".wav" ;
            }
            integers.add(index_max);
            // Increments after use so the next recording gets the next number.
            index_max++ ;
            Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()){
                String next = iterator.next();
                Log.e("klt", "complete: "+next );
            }
            Pcm2Wav.mergePCMFilesToWAVFile(list,name, AEU.VARIATE_FREQUENCY) ;
            // Cleared so the next complete() starts from an empty list, since split entries are
            // appended rather than replacing earlier ones.
            list.clear();
        }
    }

    @Override
    public void callback(int index) {
         // Replaces the number that the next segment path and file name will use.
         index_max = index ;
        Log.e("klt", "callback: "+index_max);
    }

    private String[] split;
   private ArrayList<String> list = new ArrayList<>();
    private Integer index_max = 1;


    private void startAudio(){
        // On resume, the current WaveCanvas must exist; if not, nothing is recorded and
        // savePcmPath is left unchanged.
        if (restart){
            if (waveCanvas!=null){
            }else {
                Log.e("klt", "startAudio: waveCanvas == nullwaveCanvas == nullwaveCanvas == nullwaveCanvas == nullwaveCanvas == nullwaveCanvas == null");
                return;
            }
        }else {
            // A fresh take gets a new WaveCanvas that uses the "is_day" preference and forwards
            // each waveform update to SwitchInformer.
            waveCanvas = new WaveCanvas(this, SharedPreferencesUtils.getData(this,"is_day",false),new WaveCanvas.OnUpdateListener() {
                @Override
                public void onUpdate(ArrayList<Short> list) {
                    SwitchInformer.getInstance().notifyCallback(list);
                }
            });
        list.clear();
            waveCanvas.setPcmList(list);
        }

        // The baseline is half the stored view height; with the default 580 it is 290.
        waveCanvas.baseLine = SharedPreferencesUtils.getData(this,"sfv_height",580)/2;

        File dir = new File(AEU.DATA_DIRECTORY);

       mFileNameParam =  getString(R.string.defaultFileName)+index_max;
        SharedPreferencesUtils.saveData(this, "length_",length_);
        String savePcmPath = SharedPreferencesUtils.getData(this,"savePcmPath","");
        final String savePath;
        // earlier segment paths are chained with "_" so complete() can merge them
        if (!TextUtils.isEmpty(savePcmPath)){
            // With index_max 3 and index 1, the new path "<dir>/<default name>31.pcm" is appended
            // after "_" to the earlier paths.
            savePath = savePcmPath+"_"+AEU.DATA_DIRECTORY+"/"+mFileNameParam+index+".pcm";
        }else {
            savePath = AEU.DATA_DIRECTORY+"/"+mFileNameParam+index+".pcm";
        }
        Log.e("klttest", "startAudio: "+savePath );
        // Stored so later segments and complete() see the whole chain.
        SharedPreferencesUtils.saveData(this, "savePcmPath",savePath);
        final String name;
        if (TextUtils.isEmpty(name_intent)){
            name = getString(R.string.defaultFileName)+" #"+String.valueOf(index_max) ;
        }else {
            name = name_intent ;
        }

        // Hands recording over to WaveCanvas with the segment index, the file number, the stored
        // view width (default 540) and the display name. The callback returns true, consuming
        // every message.
        waveCanvas.Start(audioRecord, recBufSize, getString(R.string.defaultFileName), AEU.DATA_DIRECTORY,date, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return true;
            }
        },restart,index,index_max, SharedPreferencesUtils.getData(this,"sfv_width",540), name);

    }

    /**
     * Returns null if the path is not a directory or cannot be read.
     */
    public File[] getFiles(String realpath) {
        File file = new File(realpath);
        return file.listFiles();
    }


    public void initAudio(){

        // Uses the smallest buffer AudioRecord accepts for this rate, channel and encoding.
        recBufSize = AudioRecord.getMinBufferSize(AEU.VARIATE_FREQUENCY, CHANNELCONFIGURATION, AUDIOENCODING);
        audioRecord = new AudioRecord(AUDIO_SOURCE, AEU.VARIATE_FREQUENCY, CHANNELCONFIGURATION, AUDIOENCODING, recBufSize);
        Log.e("audio_init", "initAudio: "+audioRecord );
        // The directory is created before startAudio writes segments into it.
        AEU.createDirectory();


        timeIn = System.currentTimeMillis();
        // The timestamp is passed to WaveCanvas.Start, not used in segment paths.
        date = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date(timeIn));
        Log.e("klt", "initAudio: + date====================== "+date );

    }
    @Override
    public void onDestroy() {
        Log.e("klt-----onDestroy", "onDestroy: ====== stopRecorder");
            IndexInformer.getInstance().unregisterIndexInformer(this);
            // waveCanvas is only created in startAudio, so a service closed before it recorded has
            // none to stop.
            if (waveCanvas != null) {
                // Stops WaveCanvas and drops it, so a later bind must build a new one.
                waveCanvas.Stop();
                waveCanvas = null;
            }

        super.onDestroy();
    }


    private void initWaveView(){
        loadFromFile();
    }

    /**
     * Sleeps 300 ms on the calling thread, then decodes the WAV file on a new thread into
     * mSoundFile and mPlayer.
     */
    private void loadFromFile() {
        try{
            Thread.sleep(300);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        mFile = new File( AEU.DATA_DIRECTORY + getString(R.string.defaultFileName) + ".wav" );
        mLoadingKeepGoing = true;

        // Load the sound file in a background thread
        mLoadSoundFileThread = new Thread() {
            public void run() {
                try {
                    mSoundFile = SoundFile.create(mFile.getAbsolutePath(), null);

                    // A null result leaves mPlayer unset and ends the thread.
                    if (mSoundFile == null) {
                        return;
                    }
                    mPlayer = new SamplePlayer(mSoundFile);

                } catch (final Exception e) {
                    e.printStackTrace();
                    return;
                }

                // mLoadingKeepGoing is set true just before the thread starts.
                if (mLoadingKeepGoing) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            finishOpeningSoundFile();
                        }
                    };

                }
            }
        };
        mLoadSoundFileThread.start();
    }

    private void finishOpeningSoundFile() {
    }

    SoundFile mSoundFile;
    SamplePlayer mPlayer;
    File mFile;
    boolean mLoadingKeepGoing;
    Thread mLoadSoundFileThread;
    float mDensity ;
    boolean isConn ;
}
