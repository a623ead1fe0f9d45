/*
 * A memo panel on the result page that takes a typed note and records, plays, pauses and deletes
 * one voice clip of at most 60 seconds. Two buttons are routed through toggleRecord and
 * togglePlay, which choose an action from hasRecord, recordState, playState and whether recorder
 * or mediaPlayer is non-null. A single Handler drives two once-per-second runnables: one counts
 * recording time and stops the recorder at 60 seconds, the other steps playback progress. Both
 * update the text and bar. While recording or playing, the activity's delete action is disabled,
 * and it is re-enabled when either ends. Callers read the result through getNote and getVoicePath,
 * or restore a saved clip with setHaveRecord.
 */
package com.ellelor.iglucopro.activity.resultpage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.customview.RecordDrawBar;
import com.ellelor.iglucopro.util.Method;

import java.io.File;
import java.io.IOException;

public class ResultPageMemoLayout extends RelativeLayout {
    private Context context;

    private MessageDialog dialog;

    private RelativeLayout recordButton = null;
    private RelativeLayout playButton = null;

    private RecordDrawBar recordBar = null;
    private RelativeLayout noNetworkLayout;
    private RelativeLayout recordLayout;
    private ImageView recordIcon = null;
    private ImageView playIcon = null;
    private TextView timeText = null;
    private TextView memoText = null;
    private EditText noteEdit = null;
    private MediaPlayer mediaPlayer = null;

    /**
     * Public so other code can reach the live recorder; it is non-null only between a successful
     * startRecord and the stop in stopRecord, resetRecord or the 60-second handler branch.
     */
    public MediaRecorder recorder = null;
    /**
     * True once a clip exists on disk. It switches the record button into pause/delete mode and
     * makes getVoicePath return filePath.
     */
    public boolean hasRecord = false;
    // 1 = ready to record, 2 = recording finished
    private int recordState = 1;
    // 1 = idle or playing, 2 = paused
    private int playState = 1;

    /**
     * Whole seconds counted while recording, then reused as the clip length in seconds during
     * playback. It is set from the player duration in startPlay and setHaveRecord.
     */
    private int seconds = 0;
    /**
     * Next second the play timer will display. After each tick it is one past the value on screen,
     * which pausePlay and resumePlay compensate for with the minus one.
     */
    private int playSeconds = 0;
    public String fileName = "";

    /**
     * Holds the directory until a recording starts, then the full file path. resetRecord restores
     * it to the directory.
     */
    public String filePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/GlucoCareMedia/";
    public String mediaDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/GlucoCareMedia/";

    /**
     * Set only by a normal stop in stopRecord, to the counted seconds minus one. For example, 5
     * counted seconds gives "5" minus 1, that is "4".
     */
    public String recordedSeconds = "";

    private boolean recording = false;
    private boolean playing = false;

    /**
     * The first run comes one second after startRecord posts it, so each message 0 marks one
     * completed second. It stops re-posting itself once seconds reaches 60.
     */
    private Runnable recordTimer = new Runnable() {
        public void run() {
            if (seconds < 60) {
                handler.sendEmptyMessage(0);
                handler.postDelayed(this, 1000);
            }
        }
    };

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Message 0 is the only one sent. It advances the counter and draws the bar as seconds
            // out of a 60-second maximum.
            if (msg.what == 0) {
                seconds++;
                timeText.setText(seconds + "s");
                recordBar.setbarColor(getResources().getColor(R.color.igluco_blue));
                recordBar.setPosition(0, 0, recordBar.getMeasuredWidth(), recordBar.getMeasuredHeight(), 60, seconds);
                recordBar.invalidate();

                // Automatic stop at the 60-second cap. It performs the same state change as a
                // normal stopRecord, leaving the UI in play/delete mode.
                if (seconds >= 60) {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                    recordState = 2;
                    hasRecord = true;
                    recordIcon.setImageDrawable(getResources().getDrawable(R.drawable.photo_delete));
                    recordButton.setBackground(getResources().getDrawable(R.drawable.memo_red));
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setBackground(getResources().getDrawable(R.drawable.memo_green));
                    playIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_play));
                    handler.removeCallbacks(recordTimer);
                    recording = false;
                    ResultPageActivity.setDeleteEnabled();
                }
            }
        }
    };

    /**
     * Runs immediately when posted and then once per second. It shows playSeconds, then increments
     * it, so for a 3-second clip it shows 0, 1, 2 and 3, and tears down on the fifth run.
     */
    Runnable playTimer = new Runnable() {
        public void run() {
            try {
                // The bar here is scaled to the clip length, seconds, rather than to 60.
                if (playSeconds <= seconds) {
                    timeText.setText(playSeconds + "s");
                    recordBar.setbarColor(getResources().getColor(R.color.igluco_blue));
                    recordBar.setPosition(0, 0, recordBar.getMeasuredWidth(), recordBar.getMeasuredHeight(), seconds, playSeconds);
                    recordBar.invalidate();
                    handler.postDelayed(this, 1000);
                    playSeconds++;
                    playing = true;
                    ResultPageActivity.setDeleteDisabled();
                } else {
                    recordIcon.setImageDrawable(getResources().getDrawable(R.drawable.photo_delete));
                    recordButton.setBackground(getResources().getDrawable(R.drawable.memo_red));
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setBackground(getResources().getDrawable(R.drawable.memo_green));
                    playIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_play));

                    handler.removeCallbacks(playTimer);
                    playSeconds = 0;
                    playState = 1;
                    mediaPlayer.release();
                    mediaPlayer = null;
                    playing = false;
                    ResultPageActivity.setDeleteEnabled();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Leaves every view field null. Only the XML constructor inflates and binds the layout, so the
     * other methods need an instance built from XML.
     */
    public ResultPageMemoLayout(Context context) {
        super(context);
        if (!isInEditMode()) {
            this.context = context;
        }
    }

    /**
     * Inflates layout_memo into this layout and, outside the layout editor, looks up the child
     * views and wires the buttons.
     */
    public ResultPageMemoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_memo, null);
        addView(view);
        if (!isInEditMode()) {
            this.context = context;
            bindViews(view);
        }
    }

    public ResultPageMemoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            this.context = context;
        }
    }

    /**
     * Looks up the child views and sets the initial look: record button blue with a voice icon,
     * play button hidden, time "0s". It then installs the click handlers.
     */
    private void bindViews(View view) {
        recordButton = (RelativeLayout) view.findViewById(R.id.right1);
        playButton = (RelativeLayout) view.findViewById(R.id.right2);
        recordBar = (RecordDrawBar) view.findViewById(R.id.recordbar);
        noNetworkLayout = (RelativeLayout) view.findViewById(R.id.memo_record_no_network);
        recordLayout = (RelativeLayout) view.findViewById(R.id.memo_record);
        recordIcon = (ImageView) view.findViewById(R.id.right1_img);
        playIcon = (ImageView) view.findViewById(R.id.right2_img);
        timeText = (TextView) view.findViewById(R.id.memo_time);
        memoText = (TextView) view.findViewById(R.id.memo_txt);
        noteEdit = (EditText) view.findViewById(R.id.memo_edit);

        timeText.setText("0s");
        recordButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        recordButton.setBackground(getResources().getDrawable(R.drawable.memo_blue));
        recordIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_voice));

        memoText.setTypeface(MyApplication.typefaceMedium);
        timeText.setTypeface(MyApplication.typefaceLight);
        noteEdit.setTypeface(MyApplication.typefaceLight);

        recordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Storage read and write permission is checked before microphone permission. Each
                // missing permission is requested from the hosting Activity and the tap is
                // dropped, so the user has to tap again once it is granted.
                if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    // The context is cast to Activity here, so this view must be hosted directly
                    // by an Activity context.
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE)
                            || ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(context, getResources().getString(R.string.permission_access_photos), Toast.LENGTH_SHORT).show();
                    }
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            4);
                    MyApplication.lastSelectedIndex = 4100;
                    return;
                }

                // The rationale call's result is ignored. Only the request with code 6 takes
                // effect.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.RECORD_AUDIO);
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, 6);
                    return;
                }

                toggleRecord();
            }
        });

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                togglePlay();
            }
        });
    }

    // With a recording present this button pauses playback or deletes the recording
    private void toggleRecord() {
        // playState 1 with a non-null player means playback is running, so the tap pauses it. With
        // no player the clip is idle and is deleted. While paused (state 2) the tap also deletes.
        if (hasRecord) {
            switch (playState) {
                case 1:
                    if (mediaPlayer != null) {
                        pausePlay();
                        break;
                    }
                    resetRecord();
                    break;
                case 2:
                    resetRecord();
                    break;
            }
        } else if (recordState == 1) {
            if (recorder != null) {
                stopRecord();
            } else {
                startRecord();
            }
        }
    }

    /**
     * Without a clip the play button does nothing. In state 1 it starts only when no player
     * exists, so a tap during playback is ignored. In state 2 it resumes the paused player.
     */
    private void togglePlay() {
        if (!hasRecord) return;

        switch (playState) {
            case 1:
                if (mediaPlayer == null) {
                    startPlay();
                }
                break;
            case 2:
                resumePlay();
                break;
        }
    }

    /**
     * Switches the record button into pause mode and hides play before creating a player for
     * filePath. If setDataSource or prepare throws, it releases the player and restores the
     * play/delete look.
     */
    private void startPlay() {
        ResultPageActivity.setDeleteDisabled();
        recordIcon.setImageResource(R.drawable.memo_pause);
        recordButton.setBackground(getResources().getDrawable(R.drawable.memo_yellow));
        playButton.setVisibility(View.INVISIBLE);

        mediaPlayer = new MediaPlayer();
        boolean prepared = false;
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            prepared = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!prepared) {
            mediaPlayer.release();
            mediaPlayer = null;
            recordIcon.setImageDrawable(getResources().getDrawable(R.drawable.photo_delete));
            recordButton.setBackground(getResources().getDrawable(R.drawable.memo_red));
            playButton.setVisibility(View.VISIBLE);
            ResultPageActivity.setDeleteEnabled();
            return;
        }

        // Integer division drops the fraction, so a 4700 ms clip counts as 4 seconds for the timer
        // and the bar.
        seconds = mediaPlayer.getDuration() / 1000;

        handler.post(playTimer);
        mediaPlayer.start();

        playing = true;
    }

    private void resumePlay() {
        recordIcon.setImageResource(R.drawable.memo_pause);
        recordButton.setBackground(getResources().getDrawable(R.drawable.memo_yellow));
        playButton.setVisibility(View.INVISIBLE);

        // playSeconds is one past the second shown at pause, so the player seeks to that shown
        // second. For example, paused showing 2 (playSeconds 3) resumes at 2000 ms.
        mediaPlayer.seekTo((playSeconds - 1) * 1000);
        handler.post(playTimer);
        mediaPlayer.start();
        playState = 1;

        playing = true;
    }

    private void pausePlay() {
        // playSeconds - 1 is the second currently shown. Pausing happens only while that is below
        // the clip length; on the final displayed second the tap is ignored and the timer finishes
        // normally.
        if (playSeconds - 1 < seconds) {
            handler.removeCallbacks(playTimer);
            recordIcon.setImageDrawable(getResources().getDrawable(R.drawable.photo_delete));
            recordButton.setBackground(getResources().getDrawable(R.drawable.memo_red));
            playButton.setVisibility(View.VISIBLE);
            playButton.setBackground(getResources().getDrawable(R.drawable.memo_green));
            playIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_play));

            mediaPlayer.pause();
            playState = 2;
            playing = false;
        }
    }

    /**
     * Stops and frees any player and recorder, then returns every state field, the text, the bar
     * and filePath to the empty starting state. The audio file itself is not removed here.
     */
    private void resetRecord() {
        ResultPageActivity.setDeleteEnabled();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }

        recordButton.setBackground(getResources().getDrawable(R.drawable.memo_blue));
        recordIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_voice));
        playButton.setVisibility(View.INVISIBLE);
        timeText.setText("0s");
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GlucoCareMedia/";
        hasRecord = false;

        recordState = 1;
        playState = 1;
        seconds = 0;
        playSeconds = 0;
        recordBar.setbarColor(getResources().getColor(R.color.igluco_blue));
        recordBar.setPosition(0, 0, recordBar.getMeasuredWidth(), recordBar.getMeasuredHeight(), 60, 0);
        recordBar.invalidate();

        fileName = "";
    }

    /**
     * The UI switches to recording mode and the one-second timer is queued before the recorder is
     * prepared. The failure branch below has to cancel that timer and revert the UI.
     */
    private void startRecord() {
        ResultPageActivity.setDeleteDisabled();
        recordIcon.setImageResource(R.drawable.memo_pause);
        recordButton.setBackground(getResources().getDrawable(R.drawable.memo_yellow));
        playButton.setVisibility(View.INVISIBLE);

        handler.postDelayed(recordTimer, 1000);

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // The file name is built from Method.getTS() and Method.getAppID() with the "_Unupload"
        // suffix, placed under mediaDir.
        fileName = Method.getTS() + Method.getAppID() + "_Unupload";
        filePath = mediaDir + fileName + ".mp3";
        recorder.setOutputFile(filePath);
        // The directory must exist before prepare opens the output file. mkdir creates only the
        // last path level.
        File file = new File(mediaDir);

        if (!file.exists()) {
            file.mkdir();
        }

        boolean started = false;
        if (recorder != null) {
            try {
                recorder.prepare();
                recorder.start();
                started = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        // When prepare or start throws, the queued timer is cancelled and the recorder released,
        // so recorder stays null and the next tap calls startRecord again.
        if (!started) {
            handler.removeCallbacks(recordTimer);
            recorder.release();
            recorder = null;
            recordButton.setBackground(getResources().getDrawable(R.drawable.memo_blue));
            recordIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_voice));
            ResultPageActivity.setDeleteEnabled();
            return;
        }

        recording = true;
    }

    /**
     * Delete is re-enabled at entry on every path, including the early return.
     */
    private void stopRecord() {
        ResultPageActivity.setDeleteEnabled();
        // A stop at 2 to 59 counted seconds keeps the clip and switches to play/delete mode.
        // Exceptions from stop are printed, and the UI still changes.
        if (seconds < 60 && seconds >= 2) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
                recordedSeconds = "" + (seconds - 1);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recordIcon.setImageDrawable(getResources().getDrawable(R.drawable.photo_delete));
            recordButton.setBackground(getResources().getDrawable(R.drawable.memo_red));
            playButton.setVisibility(View.VISIBLE);
            playButton.setBackground(getResources().getDrawable(R.drawable.memo_green));
            playIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_play));
            hasRecord = true;
            recordState = 2;
            playState = 1;
            handler.removeCallbacks(recordTimer);
        } else if (seconds < 2 && seconds > 0.5) {
            // Too short: discard the file and tell the user
            handler.removeCallbacks(recordTimer);

            File file = new File(filePath);
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                recorder.release();
                recorder = null;
                // The file is deleted only when a recorder was present to stop.
                if (file.exists()) {
                    file.delete();
                }
            }

            hasRecord = false;
            recordState = 1;
            playState = 1;
            seconds = 0;
            playSeconds = 0;

            dialog = new MessageDialog(context);
            dialog.setMessage(R.string.record_one_minute);
            // The panel's visual reset waits for the dialog's OK button, while the state fields
            // above are already cleared.
            dialog.setPositiveButton("OK", new OnClickListener() {
                public void onClick(View v) {
                    playButton.setVisibility(View.INVISIBLE);
                    recordButton.setBackground(getResources().getDrawable(R.drawable.memo_blue));
                    recordIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_voice));
                    timeText.setText("0s");
                    recordBar.setbarColor(getResources().getColor(R.color.igluco_blue));
                    recordBar.setPosition(0, 0, recordBar.getMeasuredWidth(), recordBar.getMeasuredHeight(), 60, 0);
                    recordBar.invalidate();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            return;
        }
        recording = false;
    }

    /**
     * True from the first play tick until playback ends, and false while paused.
     */
    public boolean isPlaying() {
        return playing;
    }

    public boolean isRecording() {
        return recording;
    }

    public String getNote() {
        return noteEdit.getText().toString();
    }

    /**
     * Returns an empty string when no clip exists, even though filePath then still holds the
     * directory.
     */
    public String getVoicePath() {
        if (hasRecord) {
            return filePath;
        } else {
            return "";
        }
    }

    /**
     * Restores a clip saved earlier: sets play/delete mode, points filePath at path and reads the
     * duration through a temporary player. Exceptions from setDataSource or prepare are printed
     * and the method continues.
     */
    public void setHaveRecord(String path) {
        recordIcon.setImageDrawable(getResources().getDrawable(R.drawable.photo_delete));
        recordButton.setBackground(getResources().getDrawable(R.drawable.memo_red));
        playButton.setVisibility(View.VISIBLE);
        playButton.setBackground(getResources().getDrawable(R.drawable.memo_green));
        playIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_play));
        hasRecord = true;
        recordState = 2;
        playState = 1;

        filePath = path;
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            player.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Duration in ms is truncated to whole seconds, which becomes the clip length used by
        // later playback.
        seconds = player.getDuration() / 1000;
        timeText.setText(seconds + "s");
        recordBar.setbarColor(getResources().getColor(R.color.igluco_blue));
        // The bar is drawn full, seconds out of seconds, using fixed 680 by 20 dimensions instead
        // of the measured size used elsewhere.
        recordBar.setPosition(0f, 0f, 680f, 20f, seconds, seconds);
        recordBar.invalidate();
    }

    public void setNote(String note) {
        noteEdit.setText(note);
    }

    /**
     * Shows the recording controls when online, and the no-network layout otherwise.
     */
    public void setStatus(boolean online) {
        if (online) {
            noNetworkLayout.setVisibility(View.GONE);
            recordLayout.setVisibility(View.VISIBLE);
        } else {
            noNetworkLayout.setVisibility(View.VISIBLE);
            recordLayout.setVisibility(View.GONE);
        }
    }
}
