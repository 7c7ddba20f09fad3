/*
 * Binds a list of RecFile recordings to RecyclerView rows and handles each row's actions: play or
 * pause through the DevPlayFragment and CallBack, share through a FileProvider chooser, and rename
 * or delete through custom full-screen dialogs. selPosition marks the one row whose button
 * reflects the fragment's play state, and that row's time labels and seekbar are passed to the
 * callback on every bind. Rename and delete update the file on disk, the LitePal database row and
 * the in-memory list together, then rebind all rows. dialog1 holds whichever dialog was opened
 * last.
 */
package com.dev.voice.recorder.free.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.client.AndroidSdk;
import com.android.common.SdkEnv;
import com.dev.voice.recorder.R;
import com.dev.voice.recorder.free.BaseActivity;
import com.dev.voice.recorder.free.bean.RecFile;
import com.dev.voice.recorder.free.fragment.DevPlayFragment;
import com.dev.voice.recorder.free.fragment.UpdateInformer;
import com.dev.voice.recorder.free.util.AEU;
import com.dev.voice.recorder.free.util.SharedPreferencesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.litepal.crud.DataSupport;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.MyHolder> {
    /**
     * Same list object the caller passed in; rename and deleteFile change it in place.
     */
    private List<RecFile> mList;
    /**
     * -1001 means no row is selected; deleteFile resets it to this value because positions shift
     * after a removal.
     */
    public int selPosition = -1001;
    /**
     * -1000 means none; deleteFile clears it back to this value when that row is removed.
     */
    public int newPosition = -1000;
    /**
     * Shared by both dialogs; opening one overwrites the reference, so every button listener
     * dismisses the most recently created dialog.
     */
    private AlertDialog dialog1;
    private DevPlayFragment fragment;
    private CallBack callBack;
    private int defaultPositionL;
    private int defaultPositionR;
    private boolean isClose;
    private RecFile remove;

    public FileAdapter(Context mContext, List mList, DevPlayFragment fragment) {
        this.mContext = mContext;
        this.mList = mList;

        this.fragment = fragment;

    }

    /**
     * Only swaps the reference; the caller must notify the adapter for the rows to change.
     */
    public void updateList(List mList) {
        this.mList = mList;
    }

    public List<RecFile> getList() {
        return mList;
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item, parent, false);
        return new MyHolder(view);
    }


    /**
     * Listeners capture the bind-time position; deleteFile calls notifyDataSetChanged, which
     * rebinds every row so those captured positions match the shortened list.
     */
    @Override
    public void onBindViewHolder(@NonNull final MyHolder holder, final int position) {

        holder.tv_name.setText(mList.get(position).getName());
        holder.tv_time.setText(mList.get(position).getTime());
        holder.tv_when.setText(mList.get(position).getWhen());
        holder.time_max.setText(mList.get(position).getTime());
        // Holders are recycled, so each row that is not selected is reset to the play icon; only
        // the selected row shows the fragment's status and lends its views to the callback.
        if (position == selPosition) {
            if (fragment.getPlayStatus()) {
                holder.sm_button.setImageResource(R.mipmap.sm_pause);
            } else {
                holder.sm_button.setImageResource(R.mipmap.sm_play);
            }
            if (callBack != null) {
                callBack.setView(holder.time_current, holder.time_max, holder.seekbar);
            }

        } else {
            holder.sm_button.setImageResource(R.mipmap.sm_play);

        }

        holder.iv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidSdk.track("录音文件条目", "点击分享", "", 1);

                saveShare(mList.get(position).getPath());
            }
        });


        holder.sm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a different row while audio plays pauses the current one first, then the
                // play-status check below decides whether this tap pauses or starts playback.
                if (position != -1001 && position != selPosition)
                    if (fragment.getPlayStatus())
                        fragment.pause();
                selPosition = position;
                if (fragment.getPlayStatus()) {
                    holder.sm_button.setImageResource(R.mipmap.sm_play);
                    fragment.pause();
                } else {
                    holder.sm_button.setImageResource(R.mipmap.sm_pause);
                    if (callBack != null) {
                        callBack.onPlayClick(holder.time_current, holder.time_max, holder.seekbar);
                    }
                }
                // Rebinds all rows so the previously selected row drops back to the play icon.
                notifyDataSetChanged();
            }
        });


        holder.iv_edit.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onClick(View v) {

                AndroidSdk.track("录音文件条目", "点击重命名", "", 1);
                showRenameDialog(position);
            }
        });

        holder.iv_delete.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onClick(View v) {
                // Blocks a second delete dialog from rapid taps; the dialog's dismiss listener
                // clears the flag.
                if (isRun)
                    return;
                AndroidSdk.track("录音文件条目", "点击删除", "", 1);

                isRun = true;
                showDeleteDialog(position);
            }
        });

    }

    private void play(int position) {

        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(new FileInputStream(mList.get(position).getPath()).getFD());
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.start();
        Log.e("klt", "play: " + mediaPlayer.isPlaying());
    }

    private boolean isRun = false;

    /**
     * Builds the delete confirmation. Sure, cancel and close all dismiss it, and dismissing clears
     * isRun. The window is sized to the real display metrics of the activity from SdkEnv, which
     * include system bar areas, so the dialog fills the whole screen.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showDeleteDialog(final int position) {
        View dialog_view = View.inflate(mContext, R.layout.dialog_delete, null);
        LinearLayout root = dialog_view.findViewById(R.id.root);
        TextView tv_sure = dialog_view.findViewById(R.id.sure);
        TextView tv_cancel = dialog_view.findViewById(R.id.not_now_delete);
        root.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_dialog_rank));
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion runs before dismiss, so isRun stays set until the record is gone.
                deleteFile(position);
                dialog1.dismiss();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });
        dialog_view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });
        // A new dialog is built on every call, replacing any earlier one held in dialog1.
        dialog1 = new android.support.v7.app.AlertDialog.Builder(mContext, R.style.dialog).create();
        dialog1.getWindow().setWindowAnimations(R.style.dialog_animation);
        dialog1.setCanceledOnTouchOutside(false);
        dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isRun = false;
            }
        });
        dialog1.show();

        DisplayMetrics dm = new DisplayMetrics();
        SdkEnv.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        WindowManager.LayoutParams attributes = dialog1.getWindow().getAttributes();
        attributes.width = dm.widthPixels;
        attributes.height = dm.heightPixels;
        // Full-screen system UI flags; sticky immersive mode from KitKat on
        BaseActivity.setHideVirtualKey(dialog1.getWindow());
        dialog1.getWindow().setAttributes(attributes);
        dialog1.getWindow().setContentView(dialog_view);

    }


    @Override
    public int getItemCount() {
        return mList.size();
    }

    boolean isRunAnim;

    /**
     * Builds the rename dialog. Its dismiss listener rebinds the list whichever button closed it.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showRenameDialog(final int position) {
        View dialog_rename = View.inflate(mContext, R.layout.dialog_rename, null);
        LinearLayout root = dialog_rename.findViewById(R.id.root);
        TextView tv_sure = dialog_rename.findViewById(R.id.sure);
        TextView tv_cancel = dialog_rename.findViewById(R.id.cancel);
        root.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_dialog_rank));
        final EditText editText = dialog_rename.findViewById(R.id.edit_text);
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal happens before the rename, so the list is refreshed once on dismiss
                // and again by rename when it succeeds.
                dialog1.dismiss();
                String newName = editText.getText().toString();
                rename(newName, position);
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });
        dialog_rename.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });
        dialog1 = new android.support.v7.app.AlertDialog.Builder(mContext, R.style.dialog).create();
        dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                notifyDataSetChanged();
            }
        });

        dialog1.setCanceledOnTouchOutside(false);
        dialog1.show();
        DisplayMetrics dm = new DisplayMetrics();
        SdkEnv.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // Allow the dialog's EditText to bring up the soft keyboard
        dialog1.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog1.getWindow().setSoftInputMode(131109);
        dialog1.getWindow().setContentView(dialog_rename);

    }

    /**
     * TextUtils.isEmpty rejects null or zero-length names only, so a name of spaces passes and
     * becomes the file name. The file must exist on disk; otherwise nothing is changed and a toast
     * is shown.
     */
    private void rename(String name, int position) {
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(mContext, mContext.getString(R.string.name_cant_be_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(mList.get(position).getPath());
        if (file.exists()) {
            // The new path is always DATA_DIRECTORY/<name>.wav, e.g. "memo" gives DATA_DIRECTORY +
            // "/memo.wav". Another recording's file is never replaced, and a failed rename leaves
            // the record as it was.
            File target = new File(AEU.DATA_DIRECTORY + "/" + name + ".wav");
            if ((target.exists() && !target.equals(file)) || !file.renameTo(target)) {
                Toast.makeText(mContext, R.string.rename_failed, Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            Toast.makeText(mContext, R.string.fail_file_is_not_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only after the file was moved, so the database row and list entry are changed
        // only when disk and record can match.
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("path", AEU.DATA_DIRECTORY + "/" + name + ".wav");
        // Updates the row by the record's id, writing the same name and rebuilt path that were
        // used as the rename target.
        DataSupport.update(RecFile.class, values, mList.get(position).getId());
        mList.get(position).setName(name);
        mList.get(position).setPath(AEU.DATA_DIRECTORY + "/" + name + ".wav");
        notifyDataSetChanged();

    }

    /**
     * The database row is deleted first and the list entry removed in every case; a missing file
     * only changes which branch runs.
     */
    private void deleteFile(int position) {
        Log.e("klt", "deleteFile: ");
        DataSupport.delete(RecFile.class, mList.get(position).getId());

        File file = new File(mList.get(position).getPath());
        if (file.exists()) {
            file.delete();
            // The stored save_size counter is decremented only when a file existed, for example 5
            // becomes 4, and listeners registered with UpdateInformer are then told.
            int count = SharedPreferencesUtils.getData(mContext, "save_size", 0);
            SharedPreferencesUtils.saveData(mContext, "save_size", count - 1);
            UpdateInformer.getInstance().notifyCallback();
        } else {
            Toast.makeText(mContext, R.string.fail_file_is_not_exists, Toast.LENGTH_SHORT).show();
        }
        mList.remove(position);
        // With no recordings left, the fragment is asked to update its UI.
        if (mList.size() <= 0) {
            fragment.updateUI();
        }
        if (newPosition == position) {
            newPosition = -1000;
        }
        selPosition = -1001;
        notifyDataSetChanged();


    }

    /**
     * A missing file returns silently. The URI authority is the package name plus ".provider",
     * which must match the app's FileProvider configuration; getUriForFile throws
     * IllegalArgumentException for a file outside the configured paths, and that exception is
     * caught and printed here.
     */
    public void saveShare(String toPath) {
        Log.e("klt", "saveShare: " + toPath);
        try {
            File file = new File(toPath);
            if (!file.exists()) {
                return;
            }
            Uri data = FileProvider.getUriForFile(
                    mContext,
                    mContext.getApplicationContext().getPackageName() + ".provider",
                    file
            );

            // ACTION_SEND with an audio MIME type and the content URI as EXTRA_STREAM lets the
            // chooser offer apps that accept audio.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, data);
            mContext.startActivity(Intent.createChooser(shareIntent, mContext.getString(R.string.share_title)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Used for inflating rows and dialogs, showing toasts, database-independent preferences and
     * starting the share chooser.
     */
    private Context mContext;

    /**
     * Looks up each row view once per holder so binding only sets text, images and listeners.
     */
    public class MyHolder extends RecyclerView.ViewHolder {
        private TextView tv_name;
        private TextView tv_when;
        private TextView tv_time;
        private TextView time_current;
        private TextView time_max;
        private ImageView iv_edit;
        private ImageView iv_share;
        private ImageView iv_delete;
        private LinearLayout item_root;
        private ImageView sm_button;
        private SeekBar seekbar;

        public MyHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.name);
            tv_when = itemView.findViewById(R.id.when);
            tv_time = itemView.findViewById(R.id.time);
            iv_edit = itemView.findViewById(R.id.edit);
            iv_share = itemView.findViewById(R.id.share);
            iv_delete = itemView.findViewById(R.id.delete);
            item_root = itemView.findViewById(R.id.list_item_root);
            sm_button = itemView.findViewById(R.id.sm_button);
            time_current = itemView.findViewById(R.id.time_current);
            time_max = itemView.findViewById(R.id.time_max);
            seekbar = itemView.findViewById(R.id.seekbar);
        }
    }

    /**
     * Implemented by the playback side. setView runs on each bind of the selected row so progress
     * can move to whatever recycled views now show it; onPlayClick runs when a tap starts
     * playback.
     */
    public interface CallBack {
        void setView(TextView tv_play, TextView tv_total, SeekBar seekbar);

        void onPlayClick(TextView tv_play, TextView tv_total, SeekBar seekbar);
    }

    /**
     * May be left null; both call sites check before using it.
     */
    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }
}
