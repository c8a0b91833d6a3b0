/*
 * Controls playback of a media file on a peer reached through the application's socket. onCreate
 * acquires a Wi-Fi lock, builds a playlist adapter when the current file is audio, and binds the
 * controls. onResume starts a PlayStatusPoller thread that asks the peer for its playing info
 * every 500 ms, parses the numbers into shared fields and posts messages to the handler. The
 * handler runs on the UI thread: it refreshes the seek bars, times, title and play/pause buttons,
 * changes track according to repeatMode when the peer reports end of media, and closes the screen
 * after ten seconds of idle. Controls either write MediaControl requests straight to the socket or
 * pass command strings to MsgPassService through startService, and finish sends the stop command
 * and can close the socket.
 */
package com.zalletia.hisenseshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.escreen.util.LogUtil;
import com.belnenex.util.MsgPassService;
import com.h3c.android.MagicShare.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The handler is a non-static anonymous inner class, which is what the HandlerLeak lint
 * suppression covers.
 */
@SuppressLint("HandlerLeak")
public class RemotePlayer extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageButton backButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton rewButton;
    private ImageButton ffwdButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton loopButton;
    private ImageButton randomButton;
    private ImageButton loopOneButton;
    private ListView playlistView;
    private SeekBar volumeSeekBar;
    private SeekBar progressSeekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Volume level and maximum as last reported by the peer; written by the poller thread and
     * applied to volumeSeekBar by the handler.
     */
    private int volumeMax;
    private int volumeProgress;

    /**
     * Shared by formatTime: the Formatter appends into timeBuilder, which is cleared before each
     * use.
     */
    private StringBuilder timeBuilder;
    private Formatter timeFormatter;
    /**
     * The running poller, or null while polling is stopped; it is replaced on each
     * startStatusPolling.
     */
    private PlayStatusPoller updateThread;
    /**
     * Held from onCreate until finish so Wi-Fi stays on during remote playback.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * Playing flag taken from the peer's fifth reported number; message 2 reads it to choose
     * between the play and pause buttons.
     */
    private boolean isPlaying;

    /**
     * 0.单曲循环
     * 1.列表循环
     * 2.随机播放
     */
    private int repeatMode = 1;

    /**
     * -1表示尚未开始
     * 其他值表示是开始空闲时的系统时间
     */
    private long idleSince = -1;

    private ContextApp app;

    /**
     * 需要关闭传递进来的Socket
     */
    private boolean closeSocketOnExit;
    /**
     * When true and the socket is to be kept, the playlist comes from the shared selected-file
     * list instead of the file's directory.
     */
    private boolean hasMedia = false;
    /**
     * Row the playlist is scrolled to, supplied by the intent and used only when hasMedia is set.
     */
    private int musicPosition = 0;
    /**
     * Stays null unless the opened file is audio; the handler checks it before any title lookup or
     * track change.
     */
    private PlaylistAdapter mAdapter;

    /**
     * Caches a playlist row's child views in the row's tag so getView avoids repeated findViewById
     * calls.
     */
    class ViewHolder {
        TextView nameView;
        ImageView iconView;
        ImageView playingIcon;
    }

    /**
     * Created on the thread that constructs the activity, so it runs on the main looper; what 0
     * applies a status snapshot and what 2 syncs the play/pause buttons.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Seek bars are refreshed only while not pressed, so a status update does not move
                // a thumb the user is dragging.
                if(playStatus>=0){
                    if(!volumeSeekBar.isPressed()){
                        volumeSeekBar.setMax(volumeMax);
                        volumeSeekBar.setProgress(volumeProgress);
                    }
                    if(!progressSeekBar.isPressed()){
                        progressSeekBar.setProgress(playStatus);
                        progressSeekBar.setMax(duration);
                        currentTimeView.setText(formatTime(playStatus));
                        totalTimeView.setText(formatTime(duration));
                    }

                    // The title follows the playlist entry at currentIndex, or the app's current
                    // file when there is no playlist.
                    if (mAdapter != null){
                        File file=(File) mAdapter.getItem(currentIndex);
                        titleView.setText(file.getName());
                    }else{
                        titleView.setText(app.getFile().getName());
                    }
                    // Any valid position ends an idle period.
                    idleSince = -1;
                }
                else if(playStatus==-2 && mAdapter != null){//end of current media
                    // Polling is stopped before the next track starts and started again with it.
                    stopStatusPolling();
                    // Mode 1 advances in list order through playNext.
                    if (repeatMode == 1){//list loop
                        playNext();
                    }else if(repeatMode == 0){
                        // Mode 0 replays the same entry.
                        File file=(File) mAdapter.getItem(currentIndex);
                        playFile(file);
                        mAdapter.notifyDataSetChanged();
                        startStatusPolling();
                    }else if(repeatMode == 2){
                        // Mode 2 picks any index uniformly, so the same track can come up again;
                        // with a single file the index is 0.
                        Random ran = new Random();
                        if(mAdapter.files.size() == 1){
                            currentIndex = 0;
                        }
                        else{
                            currentIndex = ran.nextInt(mAdapter.files.size());
                        }

                        File file=(File) mAdapter.getItem(currentIndex);
                        playFile(file);
                        mAdapter.notifyDataSetChanged();
                        startStatusPolling();
                    }
                    idleSince = -1;
                }
                else if(playStatus!=-4){//-4 previous
                    if(playStatus==-3 || playStatus==-1){//Idle
                        // The first idle report stamps the time and later ones compare against it,
                        // e.g. idle seen at 0 ms and still idle at 10000 ms closes the screen.
                        if (idleSince == -1) {
                            idleSince = System.currentTimeMillis();
                        }
                        if (System.currentTimeMillis() - idleSince >= 10000L) {
                            RemotePlayer.this.finish();
                        }
                    }
                }
                else if (mAdapter != null) {//previous
                    playPrevious();
                    idleSince = -1;
                }
            }
                // Applies the polled playing flag: playing shows the pause button, otherwise the
                // play button.
                if(msg.what==2){
                    Log.e("", "isPlaying::"+isPlaying);
                    if(isPlaying){
                        playButton.setVisibility(View.GONE);
                        pauseButton.setVisibility(View.VISIBLE);
                    }else{
                        playButton.setVisibility(View.VISIBLE);
                        pauseButton.setVisibility(View.GONE);
                    }
                }
        }
    };

    private int playStatus; // position in ms, or a negative state: -1/-3 idle, -2 end of media, -4 previous
    /**
     * Track length in ms as reported by the peer; reset to 0 whenever a new file is opened.
     */
    private int duration;
    /**
     * Playlist index of the current track; getView also uses it to decide which row shows the
     * playing icon.
     */
    private int currentIndex;

    /**
     * Opens a file on the peer by sending an Openfile command with the encoded path and its MIME
     * type through the service, not the socket.
     */
    private void playFile(File file){
        //初始化总时间
        duration = 0;
        String filePath = file.getAbsolutePath();
        LogUtil.debug("audio open file++++++++");
        sendServiceCommand("Openfile\r\nOpen " + PathEncoder.encode(filePath) + " "+ MimeUtil.getMimeType(filePath)+"\r\n\r\n");

    }

    /**
     * Wraps cmd as a MediaControl request, e.g. "play" becomes "MediaControl\r\nplay \r\n\r\n",
     * and writes it on the caller's thread; without a socket it does nothing, and write errors are
     * only printed.
     */
    private void sendControlCommand(String cmd) {
        String command = "MediaControl\r\n" + cmd + " \r\n\r\n";
        if (app.getSocket() != null) {
            try {
                app.getSocket().getOutputStream().write(command.getBytes());
                app.getSocket().getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the full command string to MsgPassService as the "command" extra, using one start
     * intent per call.
     */
    private void sendServiceCommand(String cmd) {
        Intent intent = new Intent(RemotePlayer.this,MsgPassService.class);
        intent.putExtra("command", cmd);
        startService(intent);
    }

    /**
     * Cycles list loop (1) to random (2) to single (0) and back to list loop, showing a short
     * status message and updating the button images for the new mode.
     */
    private void switchRepeatMode() {
        repeatMode++;
        if (repeatMode > 2) {
            repeatMode = 0;
        }
        switch (repeatMode) {
            case 0:
                StatusTextUpdater.show(getApplicationContext(), getString(R.string.keep));
                randomButton.setImageResource(R.drawable.button_random_off);
                loopButton.setImageResource(R.drawable.button_single_on);
                break;
            case 1:
                StatusTextUpdater.show(getApplicationContext(), getString(R.string.goon));
                loopButton.setImageResource(R.drawable.button_order_on);
                break;
            case 2:
                StatusTextUpdater.show(getApplicationContext(), getString(R.string.random));
                loopButton.setImageResource(R.drawable.button_order_off);
                randomButton.setImageResource(R.drawable.button_random_on);
                break;
        }
    }

    /**
     * Negative targets are clamped to 0, e.g. rewinding 5000 ms from a position of 3000 ms seeks
     * to 0.
     */
    private void seekTo(int pos) {
        if (pos < 0) {
            pos = 0;
        }
        sendServiceCommand("MediaControl\r\nseekTo " + pos + "\r\n\r\n");
    }

    /**
     * Looks up every control, makes this activity their click listener, and sets up both seek
     * bars.
     */
    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time);

        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);

        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setOnClickListener(this);

        timeBuilder = new StringBuilder();
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

        rewButton = (ImageButton) findViewById(R.id.rew);
        rewButton.setOnClickListener(this);

        ffwdButton = (ImageButton) findViewById(R.id.ffwd);
        ffwdButton.setOnClickListener(this);

        prevButton = (ImageButton) findViewById(R.id.prev);
        prevButton.setOnClickListener(this);

        nextButton = (ImageButton) findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        playlistView = (ListView) findViewById(R.id.listmusic);
        loopOneButton = (ImageButton) findViewById(R.id.music_loop_one);
        loopOneButton.setOnClickListener(this);
        loopButton = (ImageButton) findViewById(R.id.music_loop);
        loopButton.setOnClickListener(this);

        randomButton = (ImageButton) findViewById(R.id.music_random);
        randomButton.setOnClickListener(this);

        playlistView.setOnItemClickListener(this);

        // The volume is sent only when the drag ends, not on every step.
        volumeSeekBar = (SeekBar) findViewById(R.id.volumn_progress);
        volumeSeekBar.setProgress(0);
        progressSeekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
        progressSeekBar.setProgress(0);

        handler.sendEmptyMessageDelayed(1, 1000);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setVolume(seekBar.getProgress());
            }
        });
        // While the bar is dragged, only the time label follows the thumb; on release the peer
        // seeks, play is sent, and the buttons switch to the playing state.
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                currentTimeView.setText(formatTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
                sendControlCommand("play");
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });

        // One second after binding, message 2 sets the play/pause buttons from isPlaying, which
        // stays false until a status with a fifth number arrives.
        handler.sendEmptyMessageDelayed(2, 1000);
    }
    /**
     * Writes a setVolume request with the seek bar value directly to the socket; nothing is sent
     * when there is no socket.
     */
    private void setVolume(int vol){
        if (app.getSocket() != null) {
            try {
                app.getSocket().getOutputStream().write(("MediaControl\r\nsetVolume " + vol+ "\r\n\r\n").getBytes());
                app.getSocket().getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Converts ms to mm:ss, or to hh:mm:ss once an hour is reached, e.g. 3725000 gives 01:02:05
     * and 65000 gives 01:05.
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The builder must be cleared because the Formatter appends to it; without this each
        // result would also contain all earlier ones.
        timeBuilder.setLength(0);
        return hours > 0 ? timeFormatter.format("%02d:%02d:%02d", hours,
                minutes, seconds).toString() : timeFormatter.format(
                "%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Picks the previous index by mode and plays it: mode 0 keeps the index, mode 2 picks a random
     * one, and mode 1 steps back and wraps, e.g. 0 in a three-file list becomes 2.
     */
    private void playPrevious() {
        if (repeatMode == 0) {
            currentIndex = currentIndex;
        } else if(repeatMode == 2){
            Random ran = new Random();
            currentIndex = ran.nextInt(mAdapter.files.size());
        }else {
            currentIndex -= 1;
            if(currentIndex<0){
                currentIndex = mAdapter.files.size() - 1;
            }
        }
        playIndex(currentIndex);
    }

    /**
     * In mode 1 the last index wraps to 0 and any other index is incremented, e.g. in a three-file
     * list 1 becomes 2 and 2 becomes 0; a negative index is left as is.
     */
    private void playNext() {
        if (repeatMode == 0) {
            currentIndex = currentIndex;
        }else if (repeatMode == 2){
            Random ran = new Random();
            currentIndex = ran.nextInt(mAdapter.files.size());
        }
        else{
            if(currentIndex == mAdapter.files.size() - 1){
                currentIndex = 0;
            }else if(currentIndex < mAdapter.files.size() - 1){
                if(currentIndex>=0)
                    currentIndex += 1;
            }
        }
        playIndex(currentIndex);
    }

    /**
     * Stops any running poller first so that at most one thread queries the socket; a new thread
     * is needed because a Thread can be started only once.
     */
    private void startStatusPolling() {
        stopStatusPolling();
        updateThread = new PlayStatusPoller();
        updateThread.startPolling();
    }

    /**
     * Signals the poller to stop and clears the reference without waiting for the thread to end.
     */
    private void stopStatusPolling() {
        if (updateThread != null) {
            updateThread.stopPolling();
            updateThread = null;
        }
    }

    private class PlayStatusPoller extends Thread {
        /**
         * volatile so that the flag set from the main thread is seen by the polling loop.
         */
        private volatile boolean running = false;
        private List<String> playInfo = new ArrayList<String>();
        public void startPolling() {
            running = true;
            this.start();
        }

        public void stopPolling() {
            running = false;
            // The interrupt wakes the poller from its 500 ms sleep; the resulting
            // InterruptedException is caught, and the loop then sees that running is false.
            this.interrupt();
        }

        @Override
        public void run() {
            // Stale bytes are read off first so that the first reply parsed belongs to this
            // poller's first request.
            drainSocket();
            while (running) {
                try {
                    Thread.sleep(500);
                    String msg = queryPlayingInfo();
                    playInfo.clear();
                    LogUtil.info("msg " + msg);
                    if (null != msg) {
                        // Collects every signed integer in reply order, e.g. a reply holding
                        // 180000, 42000, 7, 15 and 1 gives duration 180000, position 42000, volume
                        // 7 of 15, and playing.
                        Pattern p = Pattern.compile("-?\\d+");
                        Matcher m = p.matcher(msg);
                        while (m.find()) {
                            playInfo.add(m.group(0));
                        }
                        // A reply with fewer than four numbers is skipped, so the previous values
                        // stay in place.
                        if (playInfo.size() >= 4) {
                            duration = Integer.valueOf(playInfo.get(0));
                            playStatus = Integer.valueOf(playInfo.get(1));
                            volumeProgress = Integer.valueOf(playInfo.get(2));
                            volumeMax = Integer.valueOf(playInfo.get(3));
                            if(playInfo.size()>=5){
                                if(Integer.valueOf(playInfo.get(4))==1){
                                    isPlaying = true;
                                }else{
                                    isPlaying = false;
                                }
                                // Message 2 is posted before message 0, so the main thread handles
                                // them in that order.
                                handler.sendEmptyMessage(2);
                            }
                            handler.sendEmptyMessage(0);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are only printed, including the interrupt from stopPolling, and
                    // the loop goes on until running is false.
                    e.printStackTrace();
                }
            }
            LogUtil.info("update thread is exit");
        }
    }

    // drains pending input until a read times out or the device has closed the socket
    void drainSocket() {
        // The 500 ms timeout set here stays on the socket, so later reads such as the one in
        // queryPlayingInfo also give up after 500 ms.
        if (app.getSocket() != null) {
            byte[] buff = new byte[1024];
            try {
                while (true) {
                    app.getSocket().setSoTimeout(500);
                    if (app.getSocket().getInputStream().read(buff) < 0) {
                        break;
                    }
                }
            } catch (IOException e) {
            }
        }

    }

    /**
     * Sets currentIndex even when it is out of range, plays that entry and marks its row, and
     * restarts polling in both cases.
     */
    public void playIndex(int index) {
        this.currentIndex = index;
        if (index < mAdapter.getCount()) {
            File file = (File) mAdapter.getItem(index);
            playFile(file);
            // Redraws the rows so the playing icon moves to the new index.
            mAdapter.notifyDataSetChanged();
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            LogUtil.info("play file " + file.getName());
        } else {
            Log.e("belnenex", "the song index is not right");
        }

        startStatusPolling();
    }

    /**
     * Called from the poller thread; sends a getPlayingInfo request and returns the text of a
     * single read of up to 256 bytes, decoded with the platform default charset. It returns null
     * when there is no socket or any exception occurs, such as the read timing out.
     */
    public String queryPlayingInfo() {
        int ret = 0;
        if (app.getSocket() != null) {
            try {
                app.getSocket().getOutputStream().write("MediaControl\r\ngetPlayingInfo \r\n\r\n".getBytes());
                app.getSocket().getOutputStream().flush();

                byte[] buff = new byte[256];
                ret = app.getSocket().getInputStream().read(buff);
                return new String(buff, 0, ret);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Forwards an Android key code through the service as a KEYEVENT command.
     */
    public void sendKeyEvent(int keyCode) {
        sendServiceCommand("KEYEVENT\r\n" + keyCode + "\r\n\r\n");
    }

    /**
     * Backs playlistView; the file list is built once, in the constructor.
     */
    class PlaylistAdapter extends BaseAdapter {
        private List<File> files = new ArrayList<File>();
        private LayoutInflater inflater;

        public PlaylistAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            File currentPath = app.getFile();
            if (null != currentPath) {
                // Source order: the shared selected files when hasMedia is set and the socket is
                // kept; otherwise the audio files in the current file's directory; if that listing
                // is null or empty, just the current file. With no current file the list stays
                // empty.
                if (hasMedia && !closeSocketOnExit) {
                    files.addAll(HisenseClientActivity.selectedFiles);
                } else if (null != currentPath.getParentFile().listFiles()
                        && currentPath.getParentFile().listFiles().length > 0) {
                    for (File file : currentPath.getParentFile().listFiles()) {
                        // we only need music file
                        if (!MimeUtil.getMimeType(file.getAbsolutePath())
                                .contains("audio"))
                            continue;
                        files.add(file); //record music file
                    }
                } else // 它只包含我当前的文件
                    files.add(currentPath);
            }

        }

        /**
         * Returns the first position equal to file; a null or absent file gives 0, so the current
         * index falls back to the first row.
         */
        public int indexOf(File file) {
            if (file != null) {
                for (int i = 0; i < files.size(); i++) {
                    if (file.equals(files.get(i)))
                        return i;
                }
            }
            return 0;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A new row inflates play_item and caches its views in the tag; a recycled row reuses
            // them.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.play_item, null);
                viewHolder = new ViewHolder();
                viewHolder.iconView = (ImageView) convertView
                        .findViewById(R.id.playicon);
                viewHolder.nameView = (TextView) convertView
                        .findViewById(R.id.playname);
                convertView.setTag(viewHolder);
                viewHolder.playingIcon = (ImageView)convertView.findViewById(R.id.playing_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Only the row at currentIndex shows the playing icon.
            if(currentIndex == position){
                viewHolder.playingIcon.setVisibility(View.VISIBLE);
            }else{
                viewHolder.playingIcon.setVisibility(View.GONE);
            }
            // Names that are not audio keep resource 0, which leaves the icon without an image.
            int resId = 0;

            if(MimeUtil.getMimeType(files.get(position).getName().toLowerCase()).contains("audio")){
                resId = R.drawable.audio_x_generic;
            }
            viewHolder.nameView.setText(files.get(position).getName());
            viewHolder.iconView.setImageResource(resId);
            viewHolder.playingIcon.setId(R.id.playing_icon);

            return convertView;
        }

    }

    /**
     * Volume keys are forwarded to the peer and consumed, so the phone's own volume does not
     * change; other keys take the default path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
            return true;
        }else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases the Wi-Fi lock, sends the finish command twice 200 ms apart, then ends the activity
     * and, when the intent asked for it, closes the socket.
     */
    @Override
    public void finish() {
        // Exceptions from release are ignored so that finishing still goes ahead, e.g. when the
        // lock is no longer held.
        try {
            wifiLock.release();
        } catch (Exception e) {
        }
        sendControlCommand("finish");
        try {
            Thread.sleep(200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        //send match command to socket that will stop player
        sendControlCommand("finish");

        super.finish();
        // The socket is closed only when the launching intent set needCloseSocket; otherwise it
        // stays open for the caller.
        if (closeSocketOnExit && app.getSocket() != null) {
            try {
                app.getSocket().getInputStream().close();
                app.getSocket().getOutputStream().close();
                app.getSocket().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The three mode buttons all cycle the repeat mode through switchRepeatMode.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.pause:
                sendControlCommand("pause");
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                break;
            case R.id.play:
                sendControlCommand("play");
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                break;
            case R.id.rew:
                // Rewind and fast-forward move five seconds from the last polled position.
                seekTo(playStatus - 5000);
                break;
            case R.id.ffwd:
                seekTo(playStatus + 5000);
                break;
            case R.id.prev:
                playPrevious();
                break;
            case R.id.next:
                playNext();
                break;
            case R.id.music_loop:
            case R.id.music_loop_one:
            case R.id.music_random:
                switchRepeatMode();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        playIndex(position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // The lock is held for the activity's lifetime and released in finish.
        wifiLock = wm.createWifiLock("remote player");
        wifiLock.acquire();
        setContentView(R.layout.remoteplayer);
        app = (ContextApp) this.getApplication();
        File currentFile = app.getFile();
        // Intent extras: needCloseSocket decides whether finish closes the socket, hasmedia
        // selects the playlist source, and musicPosition gives the row to scroll to.
        closeSocketOnExit = getIntent().getBooleanExtra("needCloseSocket",
                false);
        hasMedia = getIntent().getBooleanExtra("hasmedia", false);
        musicPosition = getIntent().getIntExtra("musicPosition", 0);
        LogUtil.info("music position is " + musicPosition);

        // The title is bound before bindViews so the current file's name shows straight away.
        titleView = (TextView) findViewById(R.id.musictitle);
        if (currentFile != null)
            titleView.setText(currentFile.getName());

        bindViews();
        if (currentFile != null
                && MimeUtil.getMimeType(currentFile.getName()).contains("audio")) {
            // A playlist exists only for audio, and currentIndex is set to the current file's
            // position, or to 0 if it is not found.
            mAdapter = new PlaylistAdapter(this);
            playlistView.setAdapter(mAdapter);
            if (hasMedia)
                playlistView.setSelection(musicPosition);

            currentIndex = mAdapter.indexOf(currentFile);
        }

        // 是视频就把控制列表隐藏了
        if (currentFile != null
                && MimeUtil.getMimeType(currentFile.getName()).contains("video")) {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            loopButton.setVisibility(View.GONE);
            loopOneButton.setVisibility(View.GONE);
            randomButton.setVisibility(View.GONE);
            playlistView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling runs only while the screen is in the foreground: it starts here and stops in
        // onPause.
        startStatusPolling();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopStatusPolling();
    }

}
