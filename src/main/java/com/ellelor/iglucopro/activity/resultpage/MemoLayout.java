/*
 * A memo panel that records a voice note of up to 60 seconds from the microphone, plays it back
 * with pause and resume, deletes it, and holds a typed note. Two buttons drive it. The first
 * starts or stops recording, and once a recording exists it pauses playback or deletes the file.
 * The second starts or resumes playback. The view's handler runs two tickers, recordTick and
 * playTick, each reposting itself every second to advance elapsedSeconds or playedSeconds and
 * redraw the time text and progress bar. All state lives in shared fields (hasRecord, recordState,
 * playState, recorder, mediaPlayer) that each button path reads and resets together.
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

public class MemoLayout extends RelativeLayout {
    private Context context;

    private RelativeLayout recordButton = null;
    private RelativeLayout playButton = null;
    private RecordDrawBar recordBar = null;
    private ImageView recordButtonIcon = null;
    private ImageView playButtonIcon = null;
    private TextView timeText = null;
    private TextView memoText = null;
    private EditText noteEdit = null;

    private MediaPlayer mediaPlayer = null;
    public MediaRecorder recorder = null;

    /**
     * True once a finished recording exists: stopped by the user, cut at 60 seconds, or loaded
     * through setHaveRecord. getVoicePath and both buttons branch on it.
     */
    public boolean hasRecord = false;
    /**
     * 1 while no recording is kept (idle or recording), 2 once one is kept. toggleRecord starts or
     * stops the recorder only in state 1.
     */
    private int recordState = 1;
    /**
     * 1 when playback is stopped or running, 2 while paused. togglePlay resumes only from 2, and
     * toggleRecord deletes the recording from 2.
     */
    private int playState = 1;
    /**
     * Holds the seconds counted while recording. After startPlay or setHaveRecord it holds the
     * recording's duration in whole seconds, which playTick uses as its end point.
     */
    private int elapsedSeconds = 0;
    /**
     * The next second playTick will show, so after each tick it is one ahead of the displayed
     * value.
     */
    private int playedSeconds = 0;
    public String fileName = "";
    /**
     * Starts as the media directory and is replaced by a full file path in startRecord or
     * setHaveRecord, while mediaDir keeps the directory.
     */
    public String voicePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GlucoCareMedia/";
    public String mediaDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GlucoCareMedia/";
    /**
     * The kept length as text, one less than the tick count at stop: stopping after 5 ticks gives
     * "4".
     */
    public String recordLength = "";
    private boolean recordingActive = false;
    private boolean playingActive = false;
    private RelativeLayout noNetworkLayout, recordLayout;
    /**
     * First runs one second after startRecord and then every second. It only posts message 0, and
     * the handler raises the count. The check reads the count before the queued message raises it,
     * so at 59 it still sends the 60th message and reposts, and the handler then removes the
     * repost.
     */
    private Runnable recordTick = new Runnable() {
        @Override
        public void run() {
            if (elapsedSeconds < 60) {
                handler.sendEmptyMessage(0);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Built without a looper argument, so it is tied to the thread that constructs the view, and
     * every tick and UI update runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    elapsedSeconds++;
                    timeText.setText(elapsedSeconds + "s");
                    recordBar.setbarColor(getResources().getColor(R.color.igluco_blue));
                    recordBar.setPosition(0, 0, recordBar.getMeasuredWidth(), recordBar.getMeasuredHeight(), 60, elapsedSeconds);
                    recordBar.invalidate();
                    // At 60 seconds recording stops here without a button press, and the UI
                    // switches to the same delete-and-play state stopRecord sets, with
                    // recordLength "59".
                    if (elapsedSeconds >= 60) {
                        recorder.stop();
                        recorder.release();
                        recorder = null;
                        recordLength = "" + (elapsedSeconds - 1) + "";
                        recordState = 2;
                        hasRecord = true;
                        recordButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.photo_delete));
                        recordButton.setBackground(getResources().getDrawable(R.drawable.memo_red));
                        playButton.setVisibility(View.VISIBLE);
                        playButton.setBackground(getResources().getDrawable(R.drawable.memo_green));
                        playButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_play));

                        handler.removeCallbacks(recordTick);
                        recordingActive = false;
                    }
                    break;
            }
        }
    };
    /**
     * Shows playedSeconds, then advances it. With a 5-second duration it shows 0s to 5s over six
     * ticks. On the seventh tick playedSeconds is 6 and exceeds elapsedSeconds, so playback ends:
     * the buttons return to delete-and-play, the counters reset and the player is released.
     */
    Runnable playTick = new Runnable() {

        @Override
        public void run() {
            try {
                if (playedSeconds <= elapsedSeconds) {
                    timeText.setText(playedSeconds + "s");
                    recordBar.setbarColor(getResources().getColor(R.color.igluco_blue));
                    recordBar.setPosition(0, 0, recordBar.getMeasuredWidth(), recordBar.getMeasuredHeight(), elapsedSeconds, playedSeconds);
                    recordBar.invalidate();
                    handler.postDelayed(this, 1000);
                    playedSeconds++;
                    playingActive = true;
                } else {
                    recordButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.photo_delete));
                    recordButton.setBackground(getResources().getDrawable(R.drawable.memo_red));
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setBackground(getResources().getDrawable(R.drawable.memo_green));
                    playButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_play));

                    handler.removeCallbacks(playTick);
                    playedSeconds = 0;
                    playState = 1;
                    mediaPlayer.release();
                    mediaPlayer = null;
                    playingActive = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private MessageDialog messageDialog;

    public MemoLayout(Context context) {
        super(context);
        if (!isInEditMode()) {
            this.context = context;
        }
    }

    /**
     * Only this constructor inflates layout_memo and binds the child views, while the other two
     * only store the context. Inflation also happens in the layout editor, but bindViews is
     * skipped there.
     */
    public MemoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        View v = LayoutInflater.from(context).inflate(R.layout.layout_memo, null);
        addView(v);
        if (!isInEditMode()) {
            this.context = context;
            bindViews(v);
        }
    }

    public MemoLayout(Context context, AttributeSet attrs, int mode) {
        super(context, attrs, mode);
        if (!isInEditMode()) {
            this.context = context;
        }
    }

    private void bindViews(View v) {
        recordButton = (RelativeLayout) v.findViewById(R.id.right1);
        playButton = (RelativeLayout) v.findViewById(R.id.right2);
        recordBar = (RecordDrawBar) v.findViewById(R.id.recordbar);

        noNetworkLayout = (RelativeLayout) v.findViewById(R.id.memo_record_no_network);
        recordLayout = (RelativeLayout) v.findViewById(R.id.memo_record);

        recordButtonIcon = (ImageView) v.findViewById(R.id.right1_img);
        playButtonIcon = (ImageView) v.findViewById(R.id.right2_img);

        timeText = (TextView) v.findViewById(R.id.memo_time);
        memoText = (TextView) v.findViewById(R.id.memo_txt);
        noteEdit = (EditText) v.findViewById(R.id.memo_edit);

        timeText.setText("0s");

        recordButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        recordButton.setBackground(getResources().getDrawable(R.drawable.memo_blue));
        recordButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_voice));

        memoText.setTypeface(MyApplication.typefaceMedium);
        timeText.setTypeface(MyApplication.typefaceLight);
        noteEdit.setTypeface(MyApplication.typefaceLight);

        recordButton.setOnClickListener(new RadioOnlckListener());
        playButton.setOnClickListener(new PlayOnlckListener());
    }

    /**
     * With no recording kept, a press stops a running recorder or starts a new one. With a
     * recording kept, a press pauses playback if a player exists. Otherwise, or when already
     * paused, it deletes the recording through resetRecord.
     */
    private void toggleRecord() {
        if (hasRecord) {
            switch (playState) {
                case 1:
                    if (mediaPlayer != null) {
                        pausePlay();
                    } else {
                        resetRecord();
                    }
                    break;
                case 2:
                    resetRecord();
                    break;
            }
        } else {
            if (recordState == 1) {
                if (recorder != null) {
                    stopRecord();
                } else {
                    startRecord();
                }
            }
        }
    }

    /**
     * Does nothing until a recording exists. It starts playback from the beginning when no player
     * exists, or resumes from the pause point when paused.
     */
    private void togglePlay() {
        if (hasRecord) {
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
    }

    /**
     * The player is prepared synchronously from voicePath, and its duration becomes
     * elapsedSeconds: 5800 ms gives 5. Any setup error goes through abortPlay and leaves the
     * recording kept.
     */
    private void startPlay() {
        recordButtonIcon.setImageResource(R.drawable.memo_pause);
        recordButton.setBackground(getResources().getDrawable(R.drawable.memo_yellow));
        playButton.setVisibility(View.INVISIBLE);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(voicePath);
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            abortPlay();
            return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            abortPlay();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            abortPlay();
            return;
        }
        elapsedSeconds = mediaPlayer.getDuration() / 1000;
        handler.post(playTick);
        mediaPlayer.start();
        playingActive = true;
    }

    /**
     * Releases the player made by startPlay and restores the delete-and-play buttons. playState
     * and the counters are left as they were.
     */
    private void abortPlay() {
        mediaPlayer.release();
        mediaPlayer = null;
        recordButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.photo_delete));
        recordButton.setBackground(getResources().getDrawable(R.drawable.memo_red));
        playButton.setVisibility(View.VISIBLE);
        playButton.setBackground(getResources().getDrawable(R.drawable.memo_green));
        playButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_play));
    }

    private void resumePlay() {
        recordButtonIcon.setImageResource(R.drawable.memo_pause);
        recordButton.setBackground(getResources().getDrawable(R.drawable.memo_yellow));
        playButton.setVisibility(View.INVISIBLE);
        // playedSeconds is one ahead of the shown value, so this seeks to the last shown second.
        // If paused after showing 3s, playedSeconds is 4 and playback resumes at 3000 ms.
        mediaPlayer.seekTo((playedSeconds - 1) * 1000);
        handler.post(playTick);
        mediaPlayer.start();
        playState = 1;
        playingActive = true;
    }

    private void pausePlay() {
        // Pauses only while the last shown second is before the end. With a 5-second recording
        // that has shown 5s, playedSeconds is 6 and 5 < 5 fails, so the press is ignored and the
        // ticker finishes playback itself.
        if (playedSeconds - 1 < elapsedSeconds) {
            handler.removeCallbacks(playTick);
            recordButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.photo_delete));
            recordButton.setBackground(getResources().getDrawable(R.drawable.memo_red));
            playButton.setVisibility(View.VISIBLE);
            playButton.setBackground(getResources().getDrawable(R.drawable.memo_green));
            playButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_play));

            mediaPlayer.pause();
            playState = 2;
        }
    }

    /**
     * Returns the whole panel to its idle state. A live player or recorder is stopped and released
     * first, so nothing still holds the file when it is deleted.
     */
    private void resetRecord() {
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
        recordButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_voice));
        playButton.setVisibility(View.INVISIBLE);
        timeText.setText("0s");
        // The file at voicePath is deleted even when it came from setHaveRecord. hasRecord is
        // cleared whether or not the file existed.
        File file = new File(voicePath);
        if (file.exists()) {
            file.delete();
        }
        hasRecord = false;
        recordState = 1;
        playState = 1;
        elapsedSeconds = 0;
        playedSeconds = 0;
        recordBar.setbarColor(getResources().getColor(R.color.igluco_blue));
        recordBar.setPosition(0, 0, recordBar.getMeasuredWidth(), recordBar.getMeasuredHeight(), 60, 0);
        recordBar.invalidate();

        fileName = "";
    }

    /**
     * The ticker is scheduled before the recorder exists, so abortRecord must remove it if prepare
     * or start fails. The output directory must exist before prepare opens the file, and mkdir
     * creates only its last level.
     */
    private void startRecord() {
        recordButtonIcon.setImageResource(R.drawable.memo_pause);
        recordButton.setBackground(getResources().getDrawable(R.drawable.memo_yellow));
        playButton.setVisibility(View.INVISIBLE);
        handler.postDelayed(recordTick, 1000);

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        fileName = Method.getTS() + Method.getAppID() + "_" + "Unupload";
        voicePath = mediaDir + fileName + ".mp3";
        recorder.setOutputFile(voicePath);
        File file = new File(mediaDir);
        if (!file.exists()) {
            file.mkdir();
        }
        if (recorder != null) {
            try {
                recorder.prepare();
                recorder.start();
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
                abortRecord();
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
                abortRecord();
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();
                abortRecord();
                return;
            }
        }
        // This is set once prepare and start have succeeded, so isRecording reports true from the
        // button press onward.
        recordingActive = true;
    }

    /**
     * Undoes startRecord after a failed prepare or start: it cancels the ticker, releases the
     * recorder and restores the idle buttons, and recordingActive stays false.
     */
    private void abortRecord() {
        handler.removeCallbacks(recordTick);
        recorder.release();
        recorder = null;
        recordButton.setBackground(getResources().getDrawable(R.drawable.memo_blue));
        recordButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_voice));
    }

    /**
     * The branch depends on the seconds counted so far. From 2 to 59 the recording is kept,
     * recordLength is set to one less than the count, and the UI moves to delete-and-play. At
     * exactly 1, the only int between 0.5 and 2, the recording is discarded, its file deleted and
     * a message dialog shown.
     */
    private void stopRecord() {
        if (elapsedSeconds < 60 && elapsedSeconds >= 2) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
                recordLength = "" + (elapsedSeconds - 1) + "";
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recordButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.photo_delete));
            recordButton.setBackground(getResources().getDrawable(R.drawable.memo_red));
            playButton.setVisibility(View.VISIBLE);
            playButton.setBackground(getResources().getDrawable(R.drawable.memo_green));
            playButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_play));
            hasRecord = true;
            recordState = 2;
            playState = 1;
            handler.removeCallbacks(recordTick);
        } else if (elapsedSeconds < 2 && elapsedSeconds > 0.5) {
            handler.removeCallbacks(recordTick);
            File file = new File(voicePath);
            // The recorder is stopped and the file deleted only when the output file already
            // exists.
            if (file.exists()) {
                if (recorder != null) {
                    try {
                        recorder.stop();
                        recorder.release();
                        recorder = null;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    file.delete();
                }
            }
            hasRecord = false;
            recordState = 1;
            playState = 1;
            elapsedSeconds = 0;
            playedSeconds = 0;
            //dialog
            messageDialog = new MessageDialog(context);
            messageDialog.setMessage(R.string.record_one_minute);
            messageDialog.setPositiveButton("OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playButton.setVisibility(View.INVISIBLE);
                    recordButton.setBackground(getResources().getDrawable(R.drawable.memo_blue));
                    recordButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_voice));
                    timeText.setText("0s");
                    recordBar.setbarColor(getResources().getColor(R.color.igluco_blue));
                    recordBar.setPosition(0, 0, recordBar.getMeasuredWidth(), recordBar.getMeasuredHeight(), 60, 0);
                    recordBar.invalidate();
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();

        } else {
            // still within the first second (or past the limit): keep recording untouched
            return;
        }
        // Reached by both the keep and the discard branches.
        recordingActive = false;
    }

    /**
     * Set by startPlay and cleared only when playTick reaches the end, so pausing does not clear
     * it.
     */
    public boolean isPlaying() {
        return playingActive;
    }

    /**
     * Cleared when recording stops by button or at 60 seconds, or when a 1-second recording is
     * discarded.
     */
    public boolean isRecording() {
        return recordingActive;
    }

    public String getNote() {
        return noteEdit.getText().toString();
    }

    /**
     * Gives an empty string while no recording is kept, including during recording and after
     * deletion.
     */
    public String getVoicePath() {
        if (hasRecord) {
            return voicePath;
        } else {
            return "";
        }
    }

    /**
     * Shows an existing recording at path as kept, ready to play or delete. A separate player is
     * prepared only to read the duration, which fills elapsedSeconds and the time text: 12400 ms
     * shows 12s. Errors during prepare are only logged.
     */
    public void setHaveRecord(String path) {
        recordButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.photo_delete));
        recordButton.setBackground(getResources().getDrawable(R.drawable.memo_red));
        playButton.setVisibility(View.VISIBLE);
        playButton.setBackground(getResources().getDrawable(R.drawable.memo_green));
        playButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.memo_play));
        hasRecord = true;
        recordState = 2;
        playState = 1;

        voicePath = path;

        MediaPlayer mediaPlayer1 = new MediaPlayer();
        try {
            mediaPlayer1.setDataSource(voicePath);
            mediaPlayer1.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        elapsedSeconds = mediaPlayer1.getDuration() / 1000;
        timeText.setText(elapsedSeconds + "s");
        recordBar.setbarColor(getResources().getColor(R.color.igluco_blue));
        // Draws on a fixed 680 by 20 area instead of the measured size the other calls use, with
        // the duration as progress out of 60.
        recordBar.setPosition(0, 0, 680, 20, 60, elapsedSeconds);
        recordBar.invalidate();
    }

    public void setNote(String note) {
        noteEdit.setText(note);
    }

    /**
     * Recording needs both storage permissions and then RECORD_AUDIO. Each missing one is
     * requested and the press ends there, so the user must press again after granting. The context
     * must be an Activity for the casts, and request codes 4 and 6 tell the two results apart.
     */
    class RadioOnlckListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (!(ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)) {
                boolean write = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                write = write || ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // A toast appears only when the platform suggests a rationale for either storage
                // permission.
                if (write) {
                    Toast.makeText(context, getResources().getString(R.string.permission_access_photos),
                            Toast.LENGTH_SHORT).show();
                }
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                MyApplication.lastSelectedIndex = 4100;
            } else {
                boolean record = ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                if (!record) {
                    record = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.RECORD_AUDIO);
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, 6);
                } else {
                    toggleRecord();
                }
            }
        }
    }


    class PlayOnlckListener implements OnClickListener {

        public void onClick(View v) {
            togglePlay();
        }
    }

    /**
     * true shows the recording panel and hides the memo_record_no_network one, and false does the
     * reverse.
     */
    public void setStatus(boolean status) {
        if (status) {
            noNetworkLayout.setVisibility(GONE);
            recordLayout.setVisibility(VISIBLE);
        } else {
            noNetworkLayout.setVisibility(VISIBLE);
            recordLayout.setVisibility(GONE);
        }
    }
}
