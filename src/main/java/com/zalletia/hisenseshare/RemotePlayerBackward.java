/*
 * Remote-controls media playback on another device: commands go out as text blocks
 * ("Header\r\nbody\r\n\r\n") through startService intents to MsgPassService, while a background
 * poller writes a status request on the app's socket every 500 ms and reads the reply there. The
 * poller parses the reply into shared fields (duration, position or state code, volume, max
 * volume, playing flag) and posts messages to a main-thread Handler. The Handler updates the seek
 * bars and buttons, advances tracks by the current play mode and closes the screen after about 10
 * s of idle status. Audio files get a playlist built from the selected files or from the audio
 * files in the same folder; video hides the track and mode controls. Polling runs only between
 * onResume and onPause.
 */
package com.zalletia.hisenseshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.escreen.util.BitmapBlur;
import com.zalletia.escreen.util.LogUtil;
import com.zalletia.escreen.util.PreferenceHelper;
import com.zalletia.escreen.util.ThumbnailUtil;
import app.core.event.EventMessage;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps two kinds of state: views and playback choices owned by the main thread, and remote-player
 * values that the poller thread writes and the Handler reads.
 */
public class RemotePlayerBackward extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private TextView titleView;
    private PlaylistAdapter playlistAdapter;
    private ListView playlistView;

    // 播放相关
    private ImageView playButton;
    private ImageView pauseButton;

    private ImageButton backButton;
    private ImageButton rewButton;
    private ImageButton ffwdButton;
    private ImageButton loopButton;// 播放循环
    private ImageButton loopOneButton;
    private ImageButton randomButton;

    private SeekBar volumeSeekBar;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;

    private StringBuilder timeBuilder;
    private Formatter timeFormatter;

    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView coverImage;
    private RelativeLayout backgroundLayout;
    /**
     * Holds the last bitmap from loadCoverArt (embedded art or the default picture); updateCover
     * derives originalCover, blurredCover and thumbnailCover from it.
     */
    private Bitmap coverBitmap;
    private Bitmap originalCover;
    private Bitmap blurredCover;
    private Bitmap thumbnailCover;
    private Drawable backgroundDrawable;
    /**
     * Supplies the socket used for status reads and the file this screen starts with.
     */
    private ContextApp app;
    /**
     * A new poller is made on every resume, because a finished Thread cannot be started again.
     */
    private StatusPoller statusPoller;
    private Thread pollThread;

    private File currentFile;
    /**
     * volume, maxVolume, isPlaying, duration and playbackState are written by the poller thread
     * and read on the main thread through Handler messages.
     */
    private int volume;
    private int maxVolume;
    private boolean isPlaying;
    private int duration;
    private int playbackState;

    private int lastDuration;
    /**
     * Mirrors the "sp_number" preference that switchPlayMode writes: "0" for sequential, "1" for
     * single loop, "2" for shuffle.
     */
    private int storedMode;
    /**
     * Row to scroll the playlist to when the intent's "hasmedia" flag is set.
     */
    private int musicPosition = 0;

    /**
     * When true and needCloseSocket is false, the playlist takes the shared selected-files list
     * instead of scanning the folder.
     */
    private boolean hasMedia = false;
    /**
     * Cleared while the user drags the progress bar so that status ticks do not move the thumb
     * under the finger.
     */
    private boolean allowProgressUpdate = true;

    // 播放循环，单曲循环
    private int playMode = 1;
    /**
     * Index into the adapter's files of the track playing now; getView uses it to mark that row.
     */
    private int playIndex;

    private WifiManager.WifiLock wifiLock;
    /**
     * -1 means no idle period is running; otherwise it is the time of the first idle tick in a
     * row.
     */
    private long idleStartTime = -1;
    private boolean needCloseSocket;

    /**
     * Last accepted prev/next click times, used to drop a second click within 1000 ms.
     */
    private long lastPrevClick = 0;
    private long lastNextClick = 0;
    /**
     * Runs on the main looper, so the poller posts here rather than touching views itself. Codes:
     * 0 carries position or state, 1 applies volume, 2 applies duration and play/pause, 12 picks a
     * shuffle track for a prev/next click.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // The preference is read again on every status tick; only "1" changes playMode
                // here (to single loop), other values leave it as it is.
                storedMode = Integer.parseInt(PreferenceHelper.getString(getApplicationContext(),
                        "sp_number", "0"));
                if (storedMode == 1) {
                    playMode = 0;
                }
                // A positive state is taken as the current position in milliseconds; the bar is left
                // alone while the user drags it. Any progress resets the idle timer.
                if (playbackState > 0) {
                    if (allowProgressUpdate) {
                        progressSeekBar.setProgress(playbackState);
                    }
                    // Looks the view up again on each tick and keeps the result in the field.
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                    currentTimeView.setText(formatTime(playbackState));
                    idleStartTime = -1;
                } else {
                    switch (playbackState) {
                        // At track end, sequential mode moves to the next file. Single loop
                        // reopens the same index, and shuffle picks a random index; files must be
                        // non-empty, or nextInt throws. Without a playlist (video) nothing follows.
                        case -2: // 播放完成
                            if (playlistAdapter == null) {
                                break;
                            } else if (playMode == 1) {// 列表顺序循环
                                playNext();
                                idleStartTime = -1;
                                return;
                            } else if (playMode == 0) {// 单曲循环
                            } else if (playMode == 2) {// 随机播放
                                // Bound is the list size, so the result is in 0..size-1 and may
                                // repeat the current index.
                                Random random = new Random();
                                playIndex = random.nextInt(playlistAdapter.files.size());
                            } else {
                                idleStartTime = -1;
                                return;
                            }
                            // Reached for single loop with playIndex unchanged or for shuffle with
                            // the new index.
                            final File file = (File) playlistAdapter.getItem(playIndex);
                            openFile(file);
                            titleView.setText(file.getName());
                            playlistAdapter.notifyDataSetChanged();
                            idleStartTime = -1;
                            break;
                        case -4: // 播放上一曲
                            if (playlistAdapter != null) {
                                playPrevious();
                            }
                            idleStartTime = -1;

                            break;
                        case -3:
                        case -1:
                            // Idle states (-1, -3) start the timer on the first tick and test it
                            // on later ones. With ticks every 500 ms, about 20 idle ticks in a row
                            // (10000 ms) close the screen; -1 also shows a toast first.
                            if (idleStartTime == -1) {
                                idleStartTime = System.currentTimeMillis();
                            }

                            if (System.currentTimeMillis()
                                    - idleStartTime >= 10000) {
                                if (playbackState == -1) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.checkout), Toast.LENGTH_SHORT).show();
                                }
                                finish();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            if (msg.what == 1) {
                // Copies the polled pair into the bar; openFile and initViews post this message.
                volumeSeekBar.setMax(maxVolume);
                volumeSeekBar.setProgress(volume);
            }
            if (msg.what == 2) {
                // The duration > 0 test keeps the bar's max unchanged while openFile has reset
                // duration to 0 and the remote has not reported the new length yet.
                if (lastDuration != duration && duration > 0) {
                    progressSeekBar.setMax(duration);
                    TextView timeView = (TextView) findViewById(R.id.time);
                    timeView.setText(formatTime(duration));
                }
            }
            if (msg.what == 10) {
                final File nextFile = (File) playlistAdapter.getItem(playIndex);
                openFile(currentFile);
                currentFile = nextFile;
                RemotePlayerBackward.this.updateCover();
                titleView.setText(currentFile.getName());
                playlistAdapter.notifyDataSetChanged();
            }
            // Shuffle path for prev/next clicks when the stored mode is "2": picks a random index,
            // then opens it, updates currentFile, cover, title and list marker.
            if (msg.what == 12) {
                Random random = new Random();
                playIndex = random.nextInt(playlistAdapter.files.size());
                currentFile = (File) playlistAdapter.getItem(playIndex);
                openFile(currentFile);
                RemotePlayerBackward.this.updateCover();
                titleView.setText(currentFile.getName());
                playlistAdapter.notifyDataSetChanged();
            }
            // Second handler for code 2: shows the pause button while the remote reports playing
            // and the play button otherwise.
            if (msg.what == 2) {
                Log.e("", "isPlaying::" + isPlaying);
                if (isPlaying == true) {
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Splits milliseconds into fields: 3725000 ms gives 3725 s, so 1 h, 2 min, 5 s and "01:02:05";
     * 65000 ms gives "01:05" with no hour part. The builder is cleared first because the Formatter
     * appends to it, and the String returned is taken after formatting, so it only uses the shared
     * builder while running on the main thread.
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        timeBuilder.setLength(0);
        return hours > 0 ? timeFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString() : timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private void initUserPrefs() {
        getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /**
     * Binds the views, routes every button to onClick and wires the two seek bars; it must run
     * before any Handler message that touches these fields.
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(RemotePlayerBackward.this);
        findViewById(R.id.ll_menu).setOnClickListener(RemotePlayerBackward.this);
        // 播放停止按钮
        pauseButton = (ImageView) findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        playButton = (ImageView) findViewById(R.id.play_hx);
        playButton.setOnClickListener(this);
        coverImage = (ImageView) findViewById(R.id.sl);
        backgroundLayout = (RelativeLayout) findViewById(R.id.rl_bg);
        ImageView iv_bg = (ImageView) findViewById(R.id.iv_bg);
        timeBuilder = new StringBuilder();
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
        // 快退
        rewButton = (ImageButton) findViewById(R.id.rew);
        rewButton.setOnClickListener(RemotePlayerBackward.this);
        // 快进
        ffwdButton = (ImageButton) findViewById(R.id.ffwd);
        ffwdButton.setOnClickListener(RemotePlayerBackward.this);
        // 播放上一首
        prevButton = (ImageView) findViewById(R.id.prev);
        prevButton.setOnClickListener(RemotePlayerBackward.this);
        // 播放下一首
        nextButton = (ImageView) findViewById(R.id.next);
        nextButton.setOnClickListener(RemotePlayerBackward.this);
        // 播放列表
        playlistView = (ListView) findViewById(R.id.listmusic);
        // 单曲循环
        loopOneButton = (ImageButton) findViewById(R.id.music_loop_one);
        loopOneButton.setOnClickListener(RemotePlayerBackward.this);
        // 顺序循环
        loopButton = (ImageButton) findViewById(R.id.music_loop);
        loopButton.setOnClickListener(RemotePlayerBackward.this);
        // 随机播放
        randomButton = (ImageButton) findViewById(R.id.music_random);
        randomButton.setOnClickListener(RemotePlayerBackward.this);

        playlistView.setOnItemClickListener(RemotePlayerBackward.this);
        // 音量
        volumeSeekBar = (SeekBar) findViewById(R.id.volumn_progress);
        volumeSeekBar.setProgress(0);

        // 进度
        progressSeekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
        progressSeekBar.setProgress(0);

        // Posted once, 1 s later, to copy the polled volume into the bar; afterwards the bar
        // changes through volume keys, user drags or openFile.
        handler.sendEmptyMessageDelayed(1, 1000);
        volumeSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The volume is sent only when the drag ends, as one command with the
                        // final value.
                        setVolume(seekBar.getProgress());
                    }
                });
        progressSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Stops status ticks from moving the thumb while it is dragged.
                        allowProgressUpdate = false;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Seeks to the released position in ms, then lets status ticks drive the
                        // bar again.
                        seekTo(seekBar.getProgress());
                        allowProgressUpdate = true;
                    }
                });
    }

    /**
     * Stops any running poller before starting a new one, so this path keeps at most one poller
     * reading the socket.
     */
    private void startPolling() {
        stopPolling();
        statusPoller = new StatusPoller();
        statusPoller.beginPolling();
    }

    private void stopPolling() {
        if (statusPoller != null) {
            statusPoller.stopPolling();
            statusPoller = null;
        }
    }

    /**
     * Each tick sleeps 500 ms, requests status and pulls every signed integer out of the reply. A
     * reply such as "240000 35000 7 15 1" sets duration 240000, state 35000, volume 7, max volume
     * 15 and playing true, then posts code 2 and code 0; fewer than four numbers leave everything
     * as it was.
     */
    private class StatusPoller extends Thread {
        /**
         * volatile so that the false written by stopPolling on the main thread is seen by the
         * loop.
         */
        private volatile boolean running = false;
        private List<String> tokens = new ArrayList<String>();

        public void beginPolling() {
            running = true;
            start();
        }

        public void stopPolling() {
            running = false;
            // Interrupting wakes the sleep; the InterruptedException lands in the catch below, and
            // the loop then sees running false and exits.
            interrupt();
        }

        @Override
        public void run() {
            // Discards bytes already waiting on the socket so the first reply read belongs to the
            // first request.
            drainSocket();
            while (running) {
                try {
                    Thread.sleep(500);
                    String status = getPlayingInfo();
                    tokens.clear();
                    if (status != null) {
                        // A number too large for int makes Integer.valueOf throw
                        // NumberFormatException, which the catch absorbs, skipping that tick.
                        Matcher matcher = Pattern.compile("-?\\d+").matcher(
                                status);
                        while (matcher.find()) {
                            tokens.add(matcher.group(0));
                        }
                        if (tokens.size() >= 4) {
                            duration = Integer.valueOf(tokens.get(0));
                            playbackState = Integer.valueOf(tokens.get(1));
                            volume = Integer.valueOf(tokens.get(2));
                            maxVolume = Integer.valueOf(tokens.get(3));
                            if (tokens.size() >= 5) {
                                if (Integer.valueOf(tokens.get(4)) == 1) {
                                    isPlaying = true;
                                } else {
                                    isPlaying = false;
                                }

                                // Code 2 is posted only when the fifth number is present, so
                                // duration and play/pause only refresh with five-number replies.
                                handler.sendEmptyMessage(2);
                            }
                            handler.sendEmptyMessage(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LogUtil.log("update thread is exit");
        }
    }

    /**
     * Builds its file list once in the constructor from the outer fields app, hasMedia and
     * needCloseSocket, so it must be created after onCreate has set them; the list is not rebuilt
     * later.
     */
    class PlaylistAdapter extends BaseAdapter {
        private List<File> files;
        private LayoutInflater inflater;

        public PlaylistAdapter(Context context) {
            files = new ArrayList<File>();
            inflater = LayoutInflater.from(context);
            // This local shadows the activity's currentFile field; when it is null the list stays
            // empty.
            File currentFile = app.getFile();
            if (currentFile != null) {
                // Three sources in order: the shared selected files, the audio files in the same
                // folder, or just the file itself.
                if (hasMedia && !needCloseSocket) {
                    files.addAll(HisenseClientActivity.selectedFiles);
                    Log.d("belnenex", "Media file list is -----------> " + files.size());
                } else if (currentFile.getParentFile().listFiles() != null && currentFile.getParentFile().listFiles().length > 0) {
                    for (File file : currentFile.getParentFile().listFiles()) {
                        String mimeType = MimeUtil.getMimeType(file.getAbsolutePath());
                        if (mimeType.contains("audio")) {
                            files.add(file);
                        }
                    }
                } else {
                    files.add(currentFile);
                }
                Log.d("belnenex", "Media file list is ##-----------> " + files.size());
            }
        }

        /**
         * Linear search by File.equals; a null or absent file maps to 0, the first row.
         */
        public int indexOfFile(File file) {
            if (file != null) {
                for (int i = 0; i < files.size(); i++) {
                    if (file.equals(files.get(i))) {
                        return i;
                    }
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

        class ViewHolder {
            ImageView iconView;
            TextView nameView;
            ImageView playingIconView;
        }

        /**
         * Reuses row views through the ViewHolder stored as the tag, so a recycled row must have
         * every field set again below, including the playing marker.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.play_item, null);
                viewHolder = new ViewHolder();
                viewHolder.iconView = (ImageView) view.findViewById(R.id.playicon);
                viewHolder.nameView = (TextView) view.findViewById(R.id.playname);
                view.setTag(viewHolder);
                viewHolder.playingIconView = (ImageView) view.findViewById(R.id.playing_icon);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Stays 0 for names whose MIME type is not audio.
            int iconId = 0;

            if (playIndex == position) {
                viewHolder.playingIconView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.playingIconView.setVisibility(View.GONE);
            }

            String fileName = files.get(position).getName().toLowerCase();// 文件名
            String mimeType = MimeUtil.getMimeType(fileName);

            if (mimeType.contains("audio")) {
                iconId = R.drawable.audio_x_generic;
            }
            viewHolder.nameView.setText(files.get(position).getName());
            viewHolder.iconView.setImageResource(iconId);
            viewHolder.playingIconView.setId(R.id.playing_icon);
            return view;
        }
    }

    /**
     * Converts a given Drawable into a Bitmap by drawing it onto a new canvas.
     *
     * @param drawable to be converted in Bitmap
     * @return obtained Bitmap
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        // Uses ARGB_8888 when the drawable is not opaque so transparency survives, RGB_565
        // otherwise. createBitmap rejects a width or height of 0 or less, which is what
        // getIntrinsic* gives for drawables without a natural size.
        Bitmap result = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(result);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return result;
    }

    /**
     * Decodes the embedded picture when the file has one, else renders the default music drawable;
     * the result is also stored in coverBitmap.
     */
    @SuppressLint("NewApi")
    public Bitmap loadCoverArt(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        byte[] rawArt = retriever.getEmbeddedPicture();
        coverBitmap = rawArt != null ? BitmapFactory.decodeByteArray(rawArt,
                0, rawArt.length) : drawableToBitmap(getApplicationContext()
                .getResources()
                .getDrawable(R.drawable.pic_music_default));
        return coverBitmap;
    }

    /**
     * Cycles 1 to 2 to 0 to 1 and saves the choice: single loop (0) as "1", sequential (1) as "0",
     * shuffle (2) as "2". Example: from sequential one click gives shuffle and stores "2". All
     * three mode buttons call this, so each press steps one mode regardless of the button pressed.
     */
    public void switchPlayMode() {
        playMode++;
        if (playMode > 2) {
            playMode = 0;
        }
        switch (playMode) {
            case 0:// 单曲循环
                loopButton.setImageResource(R.drawable.single_cycle);
                PreferenceHelper.putString(this, "sp_number", "1");
                Toast.makeText(getApplicationContext(),
                        getString(R.string.hx_single_cycle), Toast.LENGTH_SHORT).show();
                break;
            case 1:// 循环播放
                loopButton.setImageResource(R.drawable.ic_order);
                PreferenceHelper.putString(this, "sp_number", "0");
                Toast.makeText(getApplicationContext(),
                        getString(R.string.hx_loop), Toast.LENGTH_SHORT).show();
                break;
            case 2: // 随机播放
                PreferenceHelper.putString(this, "sp_number", "2");
                loopButton.setImageResource(R.drawable.ic_random);
                Toast.makeText(getApplicationContext(),
                        getString(R.string.hx_shuffle_playback), Toast.LENGTH_SHORT).show();
                break;
        }

    }

    /**
     * Target position is in milliseconds, the same unit as the progress bar.
     */
    public void seekTo(int progress) {
        sendCommand("MediaControl\r\n" + "seekTo " + progress + "\r\n\r\n");
    }

    /**
     * Resets duration to 0 so the next code-2 tick applies the new length, re-posts the volume,
     * and sends the encoded path with its MIME type.
     */
    public void openFile(File file) {
        duration = 0;// 重置为0
        handler.sendEmptyMessage(1);
        String fullPath = file.getAbsolutePath();
        String encodedPath = PathEncoder.encode(fullPath);
        String mimetype = MimeUtil.getMimeType(fullPath);
        sendCommand("Openfile\r\n" + "Open " + encodedPath + " " + mimetype
                + "\r\n\r\n");
    }

    void drainSocket() {
        if (app.getSocket() != null) {
            byte[] buf = new byte[1024];
            try {
                // Keeps reading with a 500 ms timeout until a read times out or the remote side has
                // closed the socket. The timeout then remains on the socket for the later blocking
                // reads.
                while (true) {
                    app.getSocket().setSoTimeout(500);
                    if (app.getSocket().getInputStream().read(buf) < 0) {
                        break;
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Body is the Android key code as a decimal number.
     */
    public void sendKeyEvent(int keyCode) {
        sendCommand("KEYEVENT\r\n" + keyCode + "\r\n\r\n");
    }

    /**
     * The action word is followed by a space before the line end, as in "pause \r\n\r\n".
     */
    public void sendMediaControl(String action) {
        sendCommand("MediaControl\r\n" + action + " \r\n\r\n");
    }

    /**
     * Asks for the position directly on the socket and expects a reply of up to 10 bytes holding
     * only digits. On any error it returns 0. It runs on the calling thread.
     */
    public int getCurrentPosition() {
        int position = 0;
        if (app.getSocket() != null) {
            try {
                app.getSocket().getOutputStream()
                        .write(("MediaControl\r\n" + "getCurrentPos " + "\r\n\r\n").getBytes());
                app.getSocket().getOutputStream().flush();
                byte[] buf = new byte[10];
                int len = app.getSocket().getInputStream().read(buf);
                position = Integer.valueOf(new String(buf, 0, len));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return position;
    }

    public void setVolume(int vol) {
        sendCommand("MediaControl\r\n" + "setVolume " + vol + "\r\n\r\n");
    }

    /**
     * Hands the command text to MsgPassService and returns at once; no reply is read here.
     */
    public void sendCommand(String command) {
        Intent intent = new Intent(this, MsgPassService.class);
        intent.putExtra("command", command);
        startService(intent);
    }

    /**
     * Writes the request and does one read of up to 256 bytes, so a reply must arrive in a single
     * read. A read returning -1 makes new String throw, and that, like any other exception or a
     * missing socket, ends in null, which the poller skips.
     */
    public String getPlayingInfo() {
        if (app.getSocket() != null) {
            try {
                app.getSocket().getOutputStream()
                        .write(("MediaControl\r\n" + "getPlayingInfo "
                                + "\r\n\r\n").getBytes());
                app.getSocket().getOutputStream().flush();

                byte[] buff = new byte[256];
                int length = app.getSocket().getInputStream().read(buff);
                return new String(buff, 0, length);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return null;
    }

    /**
     * Derives everything from currentFile, so callers must set currentFile before calling. The
     * blurred copy fills the background and the thumbnail fills the cover view.
     */
    public void updateCover() {

        originalCover = loadCoverArt(currentFile.getAbsolutePath());
        blurredCover = BitmapBlur.scaleAndBlur(originalCover,
                20, 50);
        backgroundDrawable = new BitmapDrawable(
                blurredCover);
        backgroundLayout.setBackgroundDrawable(backgroundDrawable);
        thumbnailCover = ThumbnailUtil.createThumbnail(originalCover);
        coverImage.setImageBitmap(thumbnailCover);
    }

    /**
     * Sequential mode steps back one track with no wrap: index 3 becomes 2, while index 0 (or an
     * index beyond the list) shows the "first" message and stays. Single loop returns without
     * reopening anything.
     */
    public void playPrevious() {
        switch (playMode) {
            case 0:// 单曲循环
                playIndex = playIndex;
                return;
            case 2: // 随机播放
                Random random = new Random();
                playIndex = random.nextInt(playlistAdapter.files.size());
                return;
            default:// 顺序循环
                if (playIndex > playlistAdapter.files.size() - 1 || playIndex < 1) {
                    StatusTextUpdater.show(getApplicationContext(), this.getString(R.string.firstplay));
                    return;
                }
                playIndex--;
                break;
        }
        final File file = (File) playlistAdapter.getItem(playIndex);
        openFile(file);
        currentFile = file;
        titleView.setText(file.getName());
        updateCover();
        playlistAdapter.notifyDataSetChanged();
    }

    /**
     * Sequential mode wraps: with 5 files index 4 becomes 0 and index 2 becomes 3. Single loop
     * reopens the same index and shuffle picks any index. The chosen file is opened and becomes
     * currentFile before the cover is redrawn; getItem throws if the list is empty.
     */
    public void playNext() {
        switch (playMode) {
            case 0:// 单曲循环
                playIndex = playIndex;
                break;
            case 1:// 顺序循环
                if (playIndex == playlistAdapter.files.size() - 1) {
                    playIndex = 0;
                } else if (playIndex < playlistAdapter.files.size() - 1 && playIndex >= 0) {
                    playIndex++;
                }
                break;
            case 2: // 随机播放
                Random random = new Random();
                playIndex = random.nextInt(playlistAdapter.files.size());
                break;
        }
        final File file = (File) playlistAdapter.getItem(playIndex);
        openFile(file);
        titleView.setText(file.getName());
        currentFile = file;
        updateCover();
        playlistAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Returns RESULT_OK with an empty Intent to the caller before closing.
                setResult(RESULT_OK, new Intent());
                finish();
                break;
            case R.id.pause:
                // The buttons swap at once; the next code-2 tick then sets them from the state the
                // remote reports.
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                sendMediaControl("pause");
                break;
            case R.id.play_hx:
                sendMediaControl("play");
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                break;
            case R.id.rew:
                // Steps 5000 ms back from the position the poller last reported, so the UI thread
                // does not share the socket with it. The value is sent unclamped, so it can be
                // negative near the start.
                seekTo(playbackState - 5000);
                break;
            case R.id.ffwd:
                seekTo(playbackState + 5000);
                break;

            case R.id.prev:
                // Clicks within 1000 ms of the last accepted one are ignored, so one tap sends at
                // most one track change.
                long prevClickTime = System.currentTimeMillis();
                if (prevClickTime - lastPrevClick > 1000) {
                    lastPrevClick = prevClickTime;
                    // Mode "2" is handled by Handler code 12 instead of playPrevious; the break
                    // leaves the switch.
                    storedMode = Integer.parseInt(PreferenceHelper.getString(this,
                            "sp_number", "0"));
                    if (storedMode == 1) {
                        playMode = 1;
                    } else if (storedMode == 2) {
                        handler.sendEmptyMessage(12);
                        break;
                    }
                    playPrevious();
                }
                break;
            case R.id.next:
                // Same 1000 ms debounce and preference check as the prev button, ending in
                // playNext.
                long nextClickTime = System.currentTimeMillis();
                if (nextClickTime - lastNextClick > 1000) {
                    lastNextClick = nextClickTime;
                    storedMode = Integer.parseInt(PreferenceHelper.getString(this,
                            "sp_number", "0"));
                    if (storedMode == 1) {
                        playMode = 1;
                    } else if (storedMode == 2) {
                        handler.sendEmptyMessage(12);
                        break;
                    }
                    playNext();
                }
                break;

            case R.id.music_loop_one:
                switchPlayMode();
                break;
            case R.id.music_loop:
                switchPlayMode();
                break;
            case R.id.music_random:
                switchPlayMode();
                break;
            default:
                break;
        }

    }

    /**
     * Order matters: fields from the app and intent are set before initViews and the adapter,
     * since the adapter reads hasMedia and needCloseSocket in its constructor. Audio files get the
     * playlist and a starting playIndex; video hides the track and mode controls and the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Keeps Wi-Fi awake while this screen exists; onDestroy releases it.
        wifiLock = manager.createWifiLock("remote player");
        wifiLock.acquire();
        setContentView(R.layout.remoteplayer);
        EventBus.getDefault().register(this);
        app = (ContextApp) getApplication();
        currentFile = app.getFile();
        needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);
        hasMedia = getIntent().getBooleanExtra("hasmedia", false);
        musicPosition = getIntent().getIntExtra("musicPosition", 0);
        initViews();
        initUserPrefs();
        titleView = (TextView) findViewById(R.id.musictitle);
        if (currentFile != null) {
            titleView.setText(currentFile.getName());

        }

        if (currentFile != null) {
            String mimeType = MimeUtil.getMimeType(currentFile.getName());
            if (mimeType.contains("audio")) {
                Log.d("belnenex", "....." + currentFile.getAbsolutePath());
                playlistAdapter = new PlaylistAdapter(this);
                playlistView.setAdapter(playlistAdapter);
                if (hasMedia) {
                    playlistView.setSelection(musicPosition);
                }
                // A file not found in the list gives index 0.
                playIndex = playlistAdapter.indexOfFile(currentFile);
            }

        }
        if (currentFile != null) {
            String mimeType = MimeUtil.getMimeType(currentFile.getName());
            if (mimeType.contains("video")) {
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                loopButton.setVisibility(View.GONE);
                loopOneButton.setVisibility(View.GONE);
                randomButton.setVisibility(View.GONE);
                playlistView.setVisibility(View.GONE);
            }
        }
        // The cover is loaded from currentFile, so there is none without one.
        if (currentFile != null) {
            updateCover();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the Wi-Fi lock taken in onCreate and stops receiving EventBus messages.
        wifiLock.release();
        if (pollThread != null) {
            pollThread.interrupt();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Closes the screen when an event carries the value 1; the cast unboxes the data, so it must
     * be a non-null Integer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage eventMessage) {
        int message = (int) eventMessage.getData();
        if (message == 1) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // playIndex is set before notifyDataSetChanged so the refreshed list marks the chosen row.
        playIndex = position;
        final File file = (File) playlistAdapter.getItem(position);
        playlistAdapter.notifyDataSetChanged();
        openFile(file);
        titleView.setText(file.getName());
    }

    /**
     * Volume keys change the local copy, clamped to 0..maxVolume (at 0, down stays 0), refresh the
     * bar and forward the key code to the remote. Returning true consumes the key, so the phone's
     * own volume does not change; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int keyEvent = 0;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volume--;
            if (volume <= 0) {
                volume = 0;
            }
            keyEvent = KeyEvent.KEYCODE_VOLUME_DOWN;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volume++;
            if (volume > maxVolume) {
                volume = maxVolume;
            }
            keyEvent = KeyEvent.KEYCODE_VOLUME_UP;
        } else {
            return super.onKeyDown(keyCode, event);
        }

        volumeSeekBar.setProgress(volume);
        if (keyEvent > 0) {
            sendKeyEvent(keyEvent);
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops when the screen leaves the foreground, so the socket is not read while the
        // screen is in the background.
        stopPolling();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a fresh poller each time the screen returns to the foreground.
        startPolling();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (pollThread != null) {
            pollThread.interrupt();
        }

    }

}
