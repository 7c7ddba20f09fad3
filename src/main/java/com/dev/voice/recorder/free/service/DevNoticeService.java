/*
 * Posts and updates the app's two status-bar notices: a recording notice under id 101 and a
 * playback notice under id 102, each built from its own RemoteViews layout. Starting the service
 * with int extra "from" equal to 0 builds the recording notice, and any other value, including a
 * missing extra (-1), builds the playback notice. Tapping a notice's root opens DevMainActivity
 * with a "fragment" extra (0 or 1), and its image fires a broadcast ("action.record" or
 * "action.control"). The bound NoticeBinder edits the stored RemoteViews and re-posts the stored
 * Notification, so a notice must be shown through onStartCommand before its binder methods are
 * called. The isrecording and isplaying flags decide whether elapsed-time updates reach the
 * notices.
 */
package com.dev.voice.recorder.free.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.dev.voice.recorder.R;
import com.dev.voice.recorder.free.DevMainActivity;

/**
* 在通知栏显示的Service，实现播放控制等操作
*/
public class DevNoticeService extends Service {

    /**
     * The recording notice and the playback notice; the binder's record and play methods re-post
     * their own one after changing its RemoteViews.
     */
    private Notification notification ;
    /**
     * Kept so the binder can re-post the same notice after editing its views.
     */
    private Notification notification_play ;
    private NotificationManager notificationManager ;
    /**
     * Layouts the binder edits in place; a change shows only once the owning notice is re-posted.
     */
    private RemoteViews rv_record ;
    private RemoteViews rv_play ;
    /**
     * Gate the binder's time updates; pausing, completing or deleting clears them, and restarting
     * or re-showing sets them.
     */
    private boolean isplaying ;
    private boolean isrecording ;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder works on this service's shared fields.
        return new NoticeBinder() ;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("klt","showNotice:onCreateonCreateonCreateonCreate");
        isplaying = true ;
        isrecording = true ;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null){
            // A missing extra gives -1, which takes the playback branch.
            int from = intent.getIntExtra("from",-1);
            Log.e("klt","onStartCommand: "+from);
            if (from==0){
                showNotice();
            }else {
                showPlayNotice();
            }
        }
        // A null intent posts neither notice.
        return super.onStartCommand(intent, flags, startId);
    }

    private void showNotice(){

        Log.e("klt","showNotice: showNoticeshowNoticeshowNoticeshowNotice");
        // A new take's notice counts again, even after the last take's completion cleared the flag.
        isrecording = true ;
        // create builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(DevNoticeService.this) ;
        // set notification's small icon
        builder.setDefaults(Notification.DEFAULT_LIGHTS)
                .setSmallIcon(R.mipmap.title_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher));
        rv_record = new RemoteViews(getPackageName(),R.layout.layout_notifycation_record) ;

        rv_record.setTextViewText(R.id.tv_recording,getString(R.string.recording)) ;
        builder.setContent(rv_record) ;

        Intent intent = new Intent(this, DevMainActivity.class) ;
        intent.putExtra("fragment",0) ;
        // Request code 0 is the recording notice's; the playback notice uses 1, so each keeps its
        // own "fragment" extra.
        PendingIntent pendingActivity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT) ;

        // The extra captures isrecording at build time, which is always true here. Request code
        // 101 is also used by the playback broadcast, but the two intents differ in action, so
        // each stays a separate PendingIntent.
        PendingIntent pendingBroadcast = PendingIntent.getBroadcast(this, 101, new Intent("action.record").putExtra("isrecording",isrecording), PendingIntent.FLAG_UPDATE_CURRENT) ;
        rv_record.setOnClickPendingIntent(R.id.image,pendingBroadcast) ;
        rv_record.setOnClickPendingIntent(R.id.rv_root,pendingActivity) ;

        builder.setColor(Color.parseColor("#EAA935")) ;

        notification = builder.build() ;

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE) ;

        // Id 101 is the one the binder's recording methods re-post and cancel.
        notificationManager.notify(101,notification) ;

    }

    private void showPlayNotice(){
        Log.e("klt","showNotice: showNoticeshowNoticeshowNoticeshowNotice");
        // A new playback's notice counts again, even after the last playback's completion cleared
        // the flag.
        isplaying = true ;
        // create builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(DevNoticeService.this) ;
        // set notification's small icon
        builder.setSmallIcon(R.mipmap.ic_launcher);
        rv_play = new RemoteViews(getPackageName(),R.layout.layout_notifycation_play) ;
        builder.setContent(rv_play) ;

        Intent intent = new Intent(this, DevMainActivity.class) ;
        intent.putExtra("fragment",1) ;
        // Request code 1 keeps this activity intent apart from the recording notice's.
        PendingIntent pendingActivity = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT) ;

        // As with the recording notice, the extra is true when built because isplaying was just
        // set.
        PendingIntent pendingBroadcast = PendingIntent.getBroadcast(this, 101, new Intent("action.control").putExtra("isplaying",isplaying), PendingIntent.FLAG_UPDATE_CURRENT) ;
        rv_play.setOnClickPendingIntent(R.id.image,pendingBroadcast) ;
        rv_play.setOnClickPendingIntent(R.id.rv_root,pendingActivity) ;

        notification_play = builder.build() ;
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE) ;
        // Id 102 is the one the binder's playback methods re-post and cancel.
        notificationManager.notify(102,notification_play) ;


    }

    /**
     * 通过定义内部类，使外部与内部进行通信
     */
    public class NoticeBinder extends Binder{

        /**
         * Writes the text into rv_record and re-posts notice 101. Nothing happens while recording
         * is paused, completed or deleted.
         */
        public void updateTime_record(String time){
            if (isrecording){
                rv_record.setTextViewText(R.id.time,time) ;
                notificationManager.notify(101,notification) ;

            }
        }

        /**
         * Same as updateTime_record, for notice 102 and rv_play.
         */
        public void updateTime_play(String time){
            if (isplaying){
                rv_play.setTextViewText(R.id.time,time) ;
                notificationManager.notify(102,notification_play) ;

            }
        }

        /**
         * 当录音结束的时候，取消通知
         */
        public void complete_record(){
            // Clearing the flag stops any later time update from re-posting the cancelled notice.
            isrecording = false ;
            notificationManager.cancel(101);
        }

        public void complete_play(){
            isplaying = false ;
            Log.e("klt","complete_play: "+isplaying);
            notificationManager.cancel(102);
        }

        /**
         * Shows the play icon and stops time updates until record_restart.
         */
        public void record_pause(){
            rv_record.setImageViewResource(R.id.image,R.mipmap.play);
            notificationManager.notify(101,notification) ;
            isrecording = false ;

        }

        /**
         * Shows the pause icon and lets time updates through again.
         */
        public void record_restart(){
            rv_record.setImageViewResource(R.id.image,R.mipmap.pause);
            notificationManager.notify(101,notification) ;
            isrecording = true ;
        }

        /**
         * Playback twin of record_pause for notice 102.
         */
        public void play_pause(){
            rv_play.setImageViewResource(R.id.image,R.mipmap.play);
            notificationManager.notify(102,notification_play) ;
            isplaying = false ;
        }

        /**
         * Playback twin of record_restart for notice 102.
         */
        public void play_restart(){
            rv_play.setImageViewResource(R.id.image,R.mipmap.pause);
            notificationManager.notify(102,notification_play) ;
            isplaying = true ;
        }

        /**
         * Has the same effect as complete_record.
         */
        public void record_delete() {
            isrecording = false;
            notificationManager.cancel(101);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
