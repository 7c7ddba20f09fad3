/*
 * Settings screen where the user picks the screen mode used while recording, the audio quality and
 * the app language, opens the do-not-disturb screen and, where GDPR applies, resets consent.
 * onCreateView inflates the layout, initView binds the rows and sends their clicks to onClick, and
 * initData loads the saved indices from SharedPreferences and fills in the row labels. While a
 * choice dialog is open, each tap changes a field right away, but the value is saved only in that
 * dialog's dismiss listener. A quality change also sets the shared AEU.VARIATE_FREQUENCY sample
 * rate and notifies QualityInformer listeners. A language change sets the Configuration locale,
 * recreates the activity and calls OnChangeLanguageListener.
 */
package com.dev.voice.recorder.free.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.client.AndroidSdk;
import com.dev.voice.recorder.R;
import com.dev.voice.recorder.free.DevDontDisturbActivity;
import com.dev.voice.recorder.free.util.AEU;
import com.dev.voice.recorder.free.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DevSettingFragment extends Fragment implements View.OnClickListener{

    private View view;
    private Handler mHandler=new Handler();
    private LinearLayout advanced_setting;
    private LinearLayout call_recorder;
    private LinearLayout wipe_off_advertising;
    private LinearLayout eu_policy;
    private LinearLayout dont_disturb;
    /**
     * Screen mode: 0 closes the screen, 1 lowers luminance and 2 keeps luminance. These match the
     * three rows of the record-mode dialog, and the value is saved under luminance_index.
     */
    private int luminance_index;
    /**
     * Holds whichever of the three choice dialogs was opened last, because each show method
     * overwrites it.
     */
    private AlertDialog dialog1;
    private TextView tv_audio_quality;
    /**
     * Loaded from is_day. True labels the theme row day, false labels it night.
     */
    private boolean day;
    private TextView tv_language;
    private TextView tv_theme_style;
    private boolean is_day;
    private LinearLayout ll_theme_style;
    private LinearLayout eu_policy_line;
    private LinearLayout audio_quality;
    private LinearLayout language;
    /**
     * Quality choice: 0 is high, 1 is standard and 2 is fluency. updateQualityName turns it into
     * 44100, 16000 or 8000 Hz in AEU.VARIATE_FREQUENCY.
     */
    private int audio_quality_index;
    private List<String> list_language;
    /**
     * Index into list_language and the case number used by updateLangName and selectLanguage. 0
     * means the device default locale.
     */
    private int currentPosition;
    private long time;
    /**
     * Told after selectLanguage applies a locale. When it is null, no one is told.
     */
    private OnChangeLanguageListener onChangeLanguageListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView must run before initData, because initData's update methods write into the
        // TextViews that initView binds.
        view = inflater.inflate(R.layout.activity_setting, container, false);
        initView();
        initData();
        return view;
    }

    private void initData() {
        // Defaults when nothing is saved: screen mode 2 (keep luminance), quality 1 (standard),
        // language 0 (default). Each read assumes the key was stored with the same type as its
        // default.
        luminance_index = SharedPreferencesUtils.getData(getContext(), "luminance_index", 2);
        audio_quality_index = SharedPreferencesUtils.getData(getContext(), "audio_quality_index", 1);
        day = SharedPreferencesUtils.getData(getContext(), "is_day", false);
        currentPosition = SharedPreferencesUtils.getData(getContext(), "language_current", 0);
        is_day= SharedPreferencesUtils.getData(getContext(), "is_day", false);
        // These label updates read string resources directly rather than list_language, so they
        // can run before the list is built.
        updateQualityName();
        updateLangName();
        updateTheme();
        // The order of the list must match the case numbers in updateLangName and selectLanguage.
        // A new language needs an entry at the same index in all three.
        list_language = new ArrayList<>();
        list_language.add(getString(R.string.default_lang));
        list_language.add(getString(R.string.hi));
        list_language.add(getString(R.string.en));
        list_language.add(getString(R.string.ar));
        list_language.add(getString(R.string.es));
        list_language.add(getString(R.string.id));
        list_language.add(getString(R.string.ja));
        list_language.add(getString(R.string.ko));
        list_language.add(getString(R.string.pt));
        list_language.add(getString(R.string.ru));
        list_language.add(getString(R.string.zh));
        list_language.add(getString(R.string.zh_rCN));

    }

    private void initView() {
        wipe_off_advertising = view.findViewById(R.id.wipe_off_advertising);
        eu_policy = view.findViewById(R.id.eu_policy);
        dont_disturb = view.findViewById(R.id.dont_disturb);
        advanced_setting = view.findViewById(R.id.advanced_setting);
        audio_quality= view.findViewById(R.id.audio_quality);
        language= view.findViewById(R.id.language);
        tv_language= view.findViewById(R.id.tv_language);

        ll_theme_style= view.findViewById(R.id.theme_style);
        eu_policy_line= view.findViewById(R.id.eu_policy);
        tv_audio_quality = view.findViewById(R.id.tv_audio_quality);
        tv_theme_style= view.findViewById(R.id.tv_theme_style);
        call_recorder = view.findViewById(R.id.call_recorder);
        call_recorder.setOnClickListener(this);
        wipe_off_advertising.setOnClickListener(this);
        ll_theme_style.setOnClickListener(this);
        dont_disturb.setOnClickListener(this);
        eu_policy.setOnClickListener(this);
        advanced_setting.setOnClickListener(this);
        audio_quality.setOnClickListener(this);
        language.setOnClickListener(this);
        // The EU policy row is made visible only when AndroidSdk.hasGDPR() is true. Otherwise it
        // keeps the visibility set in the layout.
        if (AndroidSdk.hasGDPR()) {
            eu_policy_line.setVisibility(View.VISIBLE);
            eu_policy.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Sets the label to "Language(name)". A position outside 0..11, such as a stored 12, leaves
     * the text unchanged.
     */
    private void updateLangName() {
        if (currentPosition == 0) {
            tv_language.setText(getString(R.string.language)+"("+getString(R.string.default_lang)+")");
        }else if (currentPosition == 1) {
            tv_language.setText(getString(R.string.language)+"("+getString(R.string.hi)+")");
        }else if (currentPosition == 2) {
            tv_language.setText(getString(R.string.language)+"("+getString(R.string.en)+")");
        }else if (currentPosition == 3) {
            tv_language.setText(getString(R.string.language)+"("+getString(R.string.ar)+")");
        }else if (currentPosition == 4) {
            tv_language.setText(getString(R.string.language)+"("+getString(R.string.es)+")");
        }else if (currentPosition == 5) {
            tv_language.setText(getString(R.string.language)+"("+getString(R.string.id)+")");
        }else if (currentPosition == 6) {
            tv_language.setText(getString(R.string.language)+"("+getString(R.string.ja)+")");
        }else if (currentPosition == 7) {
            tv_language.setText(getString(R.string.language)+"("+getString(R.string.ko)+")");
        }else if (currentPosition == 8) {
            tv_language.setText(getString(R.string.language)+"("+getString(R.string.pt)+")");
        }else if (currentPosition == 9) {
            tv_language.setText(getString(R.string.language)+"("+getString(R.string.ru)+")");
        }else if (currentPosition == 10) {
            tv_language.setText(getString(R.string.language)+"("+getString(R.string.zh)+")");
        }else if (currentPosition == 11) {
            tv_language.setText(getString(R.string.language)+"("+getString(R.string.zh_rCN)+")");
        }
    }

    private void updateTheme() {
        if (day) {
            tv_theme_style.setText((getString(R.string.theme_style))+"("+getString(R.string.day)+")");
        }else {
            tv_theme_style.setText((getString(R.string.theme_style))+"("+getString(R.string.night)+")");
        }
    }
    /**
     * Rows come from list_language, so this adapter works only after initData has built the list.
     * Each getView inflates a new row and ticks the one whose position equals currentPosition.
     */
    BaseAdapter languageAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return list_language.size();
        }

        @Override
        public Object getItem(int position) {
            return list_language.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            View inflate = LayoutInflater.from(getContext()).inflate(R.layout.item_language, parent, false);
            TextView tv_language = inflate.findViewById(R.id.tv_language);
            ImageView iv_check = inflate.findViewById(R.id.iv_check);
            tv_language.setText(list_language.get(position));
            if (position==currentPosition) {
                iv_check.setImageResource(R.mipmap.selected);
            }else {
                iv_check.setImageResource(R.mipmap.unselected);
            }

            return inflate;
        }
    };
    /**
     * Shows the language list with the current choice ticked. Tapping a row switches the locale at
     * once, and the index is saved when the dialog goes away.
     */
    private void showLanguageDialog() {
        View inflate = View.inflate(getContext(), R.layout.dialog_language, null);
        LinearLayout root = inflate.findViewById(R.id.root);
        root.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_dialog_rank));
        ListView list_language = inflate.findViewById(R.id.list_language);

        list_language.setAdapter(languageAdapter);
        list_language.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog1.dismiss();
                // The tapped index becomes currentPosition. The dismiss listener saves it under
                // language_current, and selectLanguage maps it to a locale.
                currentPosition = position;
                // The cast requires the fragment's host context to be an Activity.
                selectLanguage((Activity) getContext(), position);
            }
        });
        // show() runs before setContentView, because showing an AlertDialog installs its own
        // layout, which would replace a view set earlier.
        dialog1 = new AlertDialog.Builder(getContext(), R.style.dialog).create();
        dialog1.getWindow().setWindowAnimations(R.style.dialog_animation);
        dialog1.setCanceledOnTouchOutside(true);
        dialog1.show();
        dialog1.setContentView(inflate);

        // Runs on every dismissal, including a touch outside the dialog. It saves whatever
        // currentPosition holds then, so closing without a tap stores the unchanged value.
        dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SharedPreferencesUtils.saveData(getContext(), "language_current", currentPosition);
                Log.e("klt", "onDismiss: "+currentPosition );
                updateLangName();

            }
        });
    }





    /**
     * Ticks the row that matches audio_quality_index. A tap changes the index and the ticks at
     * once, but nothing is saved or applied until the dialog closes. For example, tapping Fluency
     * and closing saves 2, shows the fluency label and sets the rate to 8000.
     */
    private void showAudioQualityDialog() {
        View inflate = View.inflate(getContext(), R.layout.dialog_voice_quality, null);
        LinearLayout root = inflate.findViewById(R.id.root);
        root.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_dialog_rank));
        ImageView iv_quality_high = inflate.findViewById(R.id.iv_quality_high);
        ImageView iv_standard = inflate.findViewById(R.id.iv_standard);
        ImageView iv_fluency = inflate.findViewById(R.id.iv_fluency);
        if (audio_quality_index == 0) {
            iv_quality_high.setImageResource(R.mipmap.selected);
            iv_standard.setImageResource(R.mipmap.unselected);
            iv_fluency.setImageResource(R.mipmap.unselected);
        }else if (audio_quality_index == 1) {
            iv_quality_high.setImageResource(R.mipmap.unselected);
            iv_standard.setImageResource(R.mipmap.selected);
            iv_fluency.setImageResource(R.mipmap.unselected);
        } else if (audio_quality_index == 2) {
            iv_quality_high.setImageResource(R.mipmap.unselected);
            iv_standard.setImageResource(R.mipmap.unselected);
            iv_fluency.setImageResource(R.mipmap.selected);
        }
        inflate.findViewById(R.id.ll_high).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               audio_quality_index = 0;
                iv_quality_high.setImageResource(R.mipmap.selected);
                iv_standard.setImageResource(R.mipmap.unselected);
                iv_fluency.setImageResource(R.mipmap.unselected);

            }
        });
        inflate.findViewById(R.id.ll_standard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audio_quality_index = 1;
                iv_quality_high.setImageResource(R.mipmap.unselected);
                iv_standard.setImageResource(R.mipmap.selected);
                iv_fluency.setImageResource(R.mipmap.unselected);

            }
        });
        inflate.findViewById(R.id.ll_fluency).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audio_quality_index = 2;
                iv_quality_high.setImageResource(R.mipmap.unselected);
                iv_standard.setImageResource(R.mipmap.unselected);
                iv_fluency.setImageResource(R.mipmap.selected);

            }
        });

        // dialog1 now refers to this dialog. Cancelling with back still triggers the dismiss
        // listener below, so the last tapped row is kept.
        dialog1 = new AlertDialog.Builder(getContext(), R.style.dialog).create();
        dialog1.getWindow().setWindowAnimations(R.style.dialog_animation);
        dialog1.setCancelable(true);
        dialog1.show();
        dialog1.setContentView(inflate);

        dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SharedPreferencesUtils.saveData(getContext(), "audio_quality_index", audio_quality_index);
                updateQualityName();
                // Listeners are notified after the save and after updateQualityName, so they see
                // the new index and the new AEU.VARIATE_FREQUENCY.
                QualityInformer.getInstance().notifyCallback();
            }
        });
    }

    /**
     * Besides the label, this sets the global sample rate. Because initData calls it,
     * AEU.VARIATE_FREQUENCY is reset to the saved choice whenever this view is created. An index
     * outside 0..2 changes neither the label nor the rate.
     */
    private void updateQualityName() {
        if (audio_quality_index == 0) {
            tv_audio_quality.setText(getString(R.string.audio_quality)+"("+getString(R.string.high_Q)+")");
            AEU.VARIATE_FREQUENCY = 44100;
        }else if (audio_quality_index == 1) {
            tv_audio_quality.setText(getString(R.string.audio_quality)+"("+getString(R.string.standard)+")");
            AEU.VARIATE_FREQUENCY = 16000;
        } else if (audio_quality_index == 2) {
            tv_audio_quality.setText(getString(R.string.audio_quality)+"("+getString(R.string.fluency_set)+")");
            AEU.VARIATE_FREQUENCY = 8000;
    }
}
    /**
     * Works like the quality dialog, but its dismiss listener only saves luminance_index. No label
     * is updated and no listener is notified, so other code sees the choice only by reading the
     * preference.
     */
    private void showAdvancedSettingDialog() {
        View inflate = View.inflate(getContext(), R.layout.dialog_record_mode, null);
        LinearLayout root = inflate.findViewById(R.id.root);
        root.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_dialog_rank));
        ImageView iv_close_screen = inflate.findViewById(R.id.iv_close_screen);
        ImageView iv_down_luminance = inflate.findViewById(R.id.iv_down_luminance);
        ImageView iv_keep_luminance = inflate.findViewById(R.id.iv_keep_luminance);
        if (luminance_index == 0) {
            iv_close_screen.setImageResource(R.mipmap.selected);
            iv_down_luminance.setImageResource(R.mipmap.unselected);
            iv_keep_luminance.setImageResource(R.mipmap.unselected);
        }else if (luminance_index == 1) {
            iv_close_screen.setImageResource(R.mipmap.unselected);
            iv_down_luminance.setImageResource(R.mipmap.selected);
            iv_keep_luminance.setImageResource(R.mipmap.unselected);
        } else if (luminance_index == 2) {
            iv_close_screen.setImageResource(R.mipmap.unselected);
            iv_down_luminance.setImageResource(R.mipmap.unselected);
            iv_keep_luminance.setImageResource(R.mipmap.selected);
        }
        inflate.findViewById(R.id.ll_close_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               luminance_index = 0;
                iv_close_screen.setImageResource(R.mipmap.selected);
                iv_down_luminance.setImageResource(R.mipmap.unselected);
                iv_keep_luminance.setImageResource(R.mipmap.unselected);

            }
        });
        inflate.findViewById(R.id.ll_down_luminance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                luminance_index = 1;
                iv_close_screen.setImageResource(R.mipmap.unselected);
                iv_down_luminance.setImageResource(R.mipmap.selected);
                iv_keep_luminance.setImageResource(R.mipmap.unselected);

            }
        });
        inflate.findViewById(R.id.ll_keep_luminance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                luminance_index = 2;
                iv_close_screen.setImageResource(R.mipmap.unselected);
                iv_down_luminance.setImageResource(R.mipmap.unselected);
                iv_keep_luminance.setImageResource(R.mipmap.selected);

            }
        });
        dialog1 = new AlertDialog.Builder(getContext(), R.style.dialog).create();
        dialog1.getWindow().setWindowAnimations(R.style.dialog_animation);
        dialog1.setCancelable(true);
        dialog1.show();
        dialog1.setContentView(inflate);

        dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SharedPreferencesUtils.saveData(getContext(), "luminance_index", luminance_index);
            }
        });
    }
    /**
     * Maps a list position to a Locale and writes it into the activity's current Configuration.
     * For example, 6 gives ja_JP and 0 gives Locale.getDefault(). A position outside 0..11 leaves
     * the locale as it was, but the configuration is still pushed and the activity is still
     * recreated.
     */
    public void selectLanguage(Activity activity, int position) {

        Configuration configuration = activity.getResources().getConfiguration();
        switch (position) {
            case 0:
                configuration.locale = Locale.getDefault();
                break;
            case 1:
                configuration.locale = new Locale("hi", "hi");
                break;
            case 2:
                configuration.locale = Locale.ENGLISH;
                break;
            case 3:
                configuration.locale = new Locale("ar", "IL");
                break;
            case 4:
                configuration.locale = new Locale("es", "ES");
                break;
            case 5:
                configuration.locale = new Locale("id", "id");
                break;
            case 6:
                configuration.locale = new Locale("ja", "JP");
                break;
            case 7:
                configuration.locale = new Locale("ko", "KR");
                break;
            case 8:
                configuration.locale = new Locale("pt", "PT");
                break;
            case 9:
                configuration.locale = new Locale("ru", "ru");
                break;
            case 10:
                configuration.locale = Locale.TAIWAN;
                break;
            case 11:
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                break;
        }


        // The changed configuration goes through the fragment's Resources with the activity's
        // display metrics. recreate() then rebuilds the activity so that its views reload strings
        // in the new locale.
        getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
        activity.recreate();
        // The listener is called after recreate() has been requested.
        if (onChangeLanguageListener!=null) {
            onChangeLanguageListener.onChangeLanguage();
        }
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Only these five ids have a case.
        switch (v.getId()) {
            case R.id.dont_disturb:
                startActivity(new Intent(getContext(), DevDontDisturbActivity.class));
                break;
            case R.id.advanced_setting:
                showAdvancedSettingDialog();
                break;
            case R.id.audio_quality:
                showAudioQualityDialog();
                break;
            case R.id.language:
                showLanguageDialog();
                break;
            case R.id.eu_policy:
                // Resets the stored GDPR consent through the AndroidSdk client.
                AndroidSdk.resetGDPR();
                break;

        }
    }
    public void setOnChangeLanguageListener(OnChangeLanguageListener onChangeLanguageListener) {
        this.onChangeLanguageListener = onChangeLanguageListener;
    }
    /**
     * Implemented by the host to react once selectLanguage has changed the locale.
     */
    public interface OnChangeLanguageListener{
        /**
         * 更改语言
         */
        void onChangeLanguage();
    }
}
