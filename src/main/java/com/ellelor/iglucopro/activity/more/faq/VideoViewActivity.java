/*
 * Plays one video full-screen and closes itself when the video ends. initLayout() reads the
 * "player" code from the launching Intent and maps 1, 2 or 3 to a URL stored in user preferences.
 * It then points the VideoView at that URI, attaches a MediaController for playback controls and
 * starts playing at once.
 */
package com.ellelor.iglucopro.activity.more.faq;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

public class VideoViewActivity extends BasicActivity {
    private VideoView videoView;
    /**
     * Keeps its initial value when the player code is not 1, 2 or 3.
     */
    private String videoUrl = "";
    private int playerType;
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_videview);
        videoView = (VideoView) findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);

        // 0 is returned when the extra is missing, which falls to the default branch and loads no
        // stored URL.
        playerType = getIntent().getIntExtra("player",0);
        switch (playerType){
            case 1:
                videoUrl = UserSPUtil.getBG1Video(this);
                break;
            case 2:
                videoUrl = UserSPUtil.getBG5Video(this);;
                break;
            case 3:
                videoUrl = UserSPUtil.getLancingVideo(this);;
                break;
            default:
                break;
        }

        // Whatever string was chosen is parsed and handed to the VideoView as-is.
        videoView.setVideoURI(Uri.parse(videoUrl));
        //为视频文件绑定控制器
        mediaController.setMediaPlayer(videoView);

        //为VideoView设置控制器
        videoView.setMediaController(mediaController);

        // The screen finishes when playback completes, so the user goes straight back to the video
        // list.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        // start() is called straight after setting the URI; the VideoView begins playback once the
        // source has been prepared.
        videoView.start();

    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, android.os.Message msg) {

    }

    @Override
    protected void logic() {

    }
}
