/*
 * Settings screen with three switches, stored as booleans under "onCalling", "keep_play" and
 * "notifi_voice". onCreate loads the values, initViews finds the image views, and then
 * updateToggle draws each switch, so that order must hold. The call and keep switches flip and
 * save on every tap. On Android N and later the notice switch needs notification policy access
 * first: until "disturb_power" is saved as true, a tap shows a dialog whose confirm button opens
 * the system settings, and the result under request code 1000 sets the switch to whether access
 * was granted.
 */
package com.dev.voice.recorder.free;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.voice.recorder.R;
import com.dev.voice.recorder.free.util.SharedPreferencesUtils;

public class DevDontDisturbActivity extends BaseActivity implements View.OnClickListener {

    private boolean is_day;
    private boolean notifi_voice;
    private boolean onCalling;
    private boolean keep_play;
    private ImageView iv_toggle_notice;
    private ImageView iv_toggle_call;
    private ImageView iv_toggle_keep;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dont_disturb);
        is_day= SharedPreferencesUtils.getData(this,"is_day",false);
        notifi_voice=SharedPreferencesUtils.getData(this, "notifi_voice", false);
        onCalling=SharedPreferencesUtils.getData(this, "onCalling", false);
        // keep_play is on when nothing is stored, while the other switches start off.
        keep_play=SharedPreferencesUtils.getData(this, "keep_play", true);
        Log.e("klt", "updateToggle: notifi_voice====" +
                "====="+notifi_voice+
                "    oncalling ====== "+onCalling
                +"      keep_play ========"+keep_play);
        initViews();
        updateToggle();

    }

    /**
     * Each switch shows the open image when its flag is true and the closed image otherwise;
     * initViews must have run first or the image views are null.
     */
    private void updateToggle() {
        if (notifi_voice){
            iv_toggle_notice.setImageResource(R.mipmap.toggle_open);
        }else {
            iv_toggle_notice.setImageResource(R.mipmap.toggle_close);
        }
        if (onCalling){
            iv_toggle_call.setImageResource(R.mipmap.toggle_open);
        }else {
            iv_toggle_call.setImageResource(R.mipmap.toggle_close);
        }
        if (keep_play){
            iv_toggle_keep.setImageResource(R.mipmap.toggle_open);
        }else {
            iv_toggle_keep.setImageResource(R.mipmap.toggle_close);
        }
    }

    private void initViews() {
        findViewById(R.id.ll_item_call).setOnClickListener(this);
        findViewById(R.id.ll_item_keep).setOnClickListener(this);
        findViewById(R.id.ll_item_noticce).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        iv_toggle_call = findViewById(R.id.iv_toggle_call);
        iv_toggle_keep = findViewById(R.id.iv_toggle_keep);
        iv_toggle_notice = findViewById(R.id.iv_toggle_notice);
    }

    @Override
    public void onClick(View v) {
        // The call and keep rows flip their flag in memory, save it, then redraw only their own
        // switch.
        switch (v.getId()){
            case R.id.ll_item_call:
                onCalling=!onCalling;
                SharedPreferencesUtils.saveData(this, "onCalling", onCalling);
                if (onCalling){
                    iv_toggle_call.setImageResource(R.mipmap.toggle_open);
                }else {
                    iv_toggle_call.setImageResource(R.mipmap.toggle_close);
                }
                break;
            case R.id.ll_item_keep:
                keep_play=!keep_play;
                SharedPreferencesUtils.saveData(this, "keep_play", keep_play);
                if (keep_play){
                    iv_toggle_keep.setImageResource(R.mipmap.toggle_open);
                }else {
                    iv_toggle_keep.setImageResource(R.mipmap.toggle_close);
                }
                break;
            case R.id.ll_item_noticce:

                Log.e("klt", "onClick: "+ SharedPreferencesUtils.getData(this,"disturb_power",false)+"-------------"+(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)+"------------"+notifi_voice);
                // Once disturb_power is true, a tap flips the switch without checking access
                // again. Before N there is no policy access to request, so the switch flips
                // directly.
                if (!SharedPreferencesUtils.getData(this,"disturb_power",false)){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        showDisturbDialog();
                    } else {
                        changeNotice();
                    }
                }else {
                    changeNotice();
                }


                break;
            case R.id.back:
                finish();
                break;
            default:break;
        }
    }

    /**
     * Flips and saves the notice flag, then redraws its switch; it runs only when no access
     * request is needed.
     */
    private void changeNotice() {
        notifi_voice=!notifi_voice;
        SharedPreferencesUtils.saveData(this, "notifi_voice", notifi_voice);
        if (notifi_voice){
            iv_toggle_notice.setImageResource(R.mipmap.toggle_open);
        }else {
            iv_toggle_notice.setImageResource(R.mipmap.toggle_close);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1000 matches both the settings launch in lacksPermission and the direct
        // call made when access is already granted. The flag is set to the grant state rather than
        // flipped, so a switch that was already on stays on after a grant.
        if (requestCode==1000){
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (notificationManager.isNotificationPolicyAccessGranted()){

                    notifi_voice=true;

                }else {

                    notifi_voice=false;
                }
            }else {
                notifi_voice=true;

            }
            SharedPreferencesUtils.saveData(this, "notifi_voice", notifi_voice);
            if (notifi_voice){
                iv_toggle_notice.setImageResource(R.mipmap.toggle_open);
            }else {
                iv_toggle_notice.setImageResource(R.mipmap.toggle_close);
            }
            // disturb_power follows the result: a grant lets later taps toggle directly, and a
            // refusal brings the dialog back on each tap.
            SharedPreferencesUtils.saveData(this, "disturb_power", notifi_voice);

        }
    }

    private AlertDialog dialog1;
    /**
     * Each call builds a new dialog and stores it in dialog1, which both button listeners dismiss;
     * the field is set before show(), so it is non-null by the time either button can be tapped.
     */
    private void showDisturbDialog() {
        View inflate1 = View.inflate(this, R.layout.dialog_dont_disturb_1, null);
        LinearLayout root = inflate1.findViewById(R.id.root);
        TextView tv_word = inflate1.findViewById(R.id.tv_word);
        TextView sure = inflate1.findViewById(R.id.sure);
        ImageView close = inflate1.findViewById(R.id.close);
        root.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_dialog_rank));

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog1.dismiss();
                lacksPermission();
            }
        });
        inflate1.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog1.dismiss();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog);
        dialog1= builder.create();
        dialog1.getWindow().setWindowAnimations(R.style.dialog_animation);
        dialog1.setCanceledOnTouchOutside(false);
        dialog1.show();
        // The custom view is set after show() so that it replaces the layout the dialog installs
        // when first shown.
        dialog1.getWindow().setContentView(inflate1);
    }



    /**
     * Opens the policy access settings only on N and later and only when access is missing. If
     * access is already granted, nothing opens and the result is taken at once.
     */
    private void lacksPermission() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!notificationManager.isNotificationPolicyAccessGranted()){
                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivityForResult(intent,1000);
            }else {
                // Access is already granted, so running the result handler directly records the
                // grant and saves disturb_power, just as a return from settings would.
                onActivityResult(1000, RESULT_OK, null);
            }
        }
    }


}
