/*
 * Shows an available update from a ServerInfo passed in the launching Intent, and on confirmation
 * downloads the APK through UpdateManager. The screen switches from the version details to a
 * progress view. Download callbacks arrive on the main thread, so they update views directly. When
 * the download ends, successfully or not, the activity finishes after trying to open the file or
 * showing a toast.
 */
package com.belnenex.update;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class UpdateActivity extends AppCompatActivity implements View.OnClickListener {
    private UpdateManager updateManager;
    private ServerInfo serverInfo;

    private ViewGroup infoGroup;
    private ViewGroup progressGroup;
    private TextView versionText;
    private TextView infoText;
    private TextView progressText;
    private ProgressBar progressBar;
    private Button okButton;
    private Button cancelButton;
    private Button backgroundButton;

    /**
     * The first progress callback finds the progress group hidden. It swaps the info views and the
     * OK and Cancel buttons for the progress views and a background button, and sets the bar's
     * maximum from that first total. Later calls only update the text and the bar position. The
     * text pairs the two counts, each turned into a readable size by Formatter.formatFileSize.
     */
    private void updateProgress(int received, int total) {
        if (!progressGroup.isShown()) {
            infoGroup.setVisibility(View.GONE);
            progressGroup.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            backgroundButton.setVisibility(View.VISIBLE);
            progressBar.setMax(total);
        }

        String progressMsg = UpdateUtils.format("%s / %s", Formatter.formatFileSize(getApplicationContext(), received),
                Formatter.formatFileSize(getApplicationContext(), total));
        progressText.setText(progressMsg);
        progressBar.setProgress(received);
    }

    private void startDownload() {
        // UpdateManager runs the transfer on its worker thread and posts each callback back here
        // on the main thread.
        updateManager.download(this, serverInfo, new DownloadListener() {
            @Override
            public void onProgress(int received, int total) {
                updateProgress(received, total);
            }

            @Override
            public void onError(UpdateException e) {
                UpdateUtils.showFormattedToast(getApplicationContext(), StringIds.update_download_file_failed,
                        new Object[]{e.getErrorMessage()});
                finish();
            }

            @Override
            public void onSuccess(File apkFile) {
                UpdateUtils.logError("downloadSuccess, " + apkFile);
                // A failed open only adds a toast; the activity finishes in both cases.
                if (!UpdateUtils.openFile(getApplicationContext(), apkFile)) {
                    UpdateUtils.showToast(getApplicationContext(), StringIds.update_open_file_failed);
                }

                finish();
            }
        });
    }

    private void bindViews() {
        infoGroup = (ViewGroup) findViewById(ViewIds.vg_update_info);
        progressGroup = (ViewGroup) findViewById(ViewIds.vg_update_progress);

        versionText = (TextView) findViewById(ViewIds.tv_update_version_info);
        infoText = (TextView) findViewById(ViewIds.tv_update_info);
        progressText = (TextView) findViewById(ViewIds.tv_update_progress);
        progressBar = (ProgressBar) findViewById(ViewIds.pb_update_progress);

        okButton = (Button) findViewById(ViewIds.btn_update_ok);
        cancelButton = (Button) findViewById(ViewIds.btn_update_cancel);
        backgroundButton = (Button) findViewById(ViewIds.btn_update_background);
    }

    private int getLayoutId() {
        return LayoutIds.activity_update;
    }

    private void initData() {
        updateManager = UpdateManager.getInstance();
        // The Intent must carry a ServerInfo under "server_info"; without it, the next line throws
        // on a null reference.
        serverInfo = (ServerInfo) getIntent().getParcelableExtra("server_info");
        setTitle(serverInfo.getAppName());
        // Touches outside the window don't close the activity.
        setFinishOnTouchOutside(false);
        UpdateUtils.logDisplayMetrics(this);
    }

    private void setupViews() {
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        backgroundButton.setOnClickListener(this);
        versionText.setText(getString(StringIds.update_version_info,
                serverInfo.getVersionName(), serverInfo.getPackageSize(), serverInfo.getUpdateTime()));
        infoText.setText(getString(StringIds.update_info, serverInfo.getUpdateInfo()));
        // For a forced update the Cancel button is hidden, so the offer can't be dismissed through
        // it.
        if (serverInfo.isForceUpdate()) {
            cancelButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.btn_update_ok) {
            startDownload();
        } else if (id == ViewIds.btn_update_cancel) {
            finish();
        } else if (id == ViewIds.btn_update_background) {
            // Sends the whole task to the background without finishing it, so the download keeps
            // running on the worker thread.
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are bound before initData and setupViews run. initData must come before
        // setupViews, because setupViews reads serverInfo.
        setContentView(getLayoutId());
        bindViews();
        initData();
        setupViews();
    }
}
