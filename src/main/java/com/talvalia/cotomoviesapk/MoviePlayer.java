package com.talvalia.cotomoviesapk;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.upstream.FileDataSource;

import java.io.File;
import java.util.ArrayList;

public class MoviePlayer extends AppCompatActivity {

    static {
        // Runs once when the class loads and affects the whole process, enabling vector drawables
        // from resources for AppCompat widgets before this layout inflates.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private com.google.android.exoplayer2.SimpleExoPlayer player;
    private com.google.android.exoplayer2.ui.PlayerView playerView;
    private ProgressBar progressBar;
    /**
     * Taken from PlayStream. Index i is both the menu item id and its order, which lets
     * onQualityChanged map a tapped item back to its entry; the list must hold at least one entry
     * because setupQualityMenu reads index 0.
     */
    private ArrayList<PlayList> playLists;
    /**
     * Starts empty, is set to the first playlist URL in setupQualityMenu, then changes to each
     * newly chosen quality.
     */
    private String currentUrl;
    private String artworkUrl;
    private String cookies;
    private View decorView;
    private FullscreenHelper fullscreenHelper;
    private PlayStream playStream;
    private ImageView settingButton;
    /**
     * Read as a local file path, because preparePlayback builds its Uri with Uri.fromFile; null or
     * empty means no subtitle.
     */
    private String subtitleUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUrl = "";
        setContentView(R.layout.movie_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Screen
        decorView = getWindow().getDecorView();
        // The same flags are reapplied in onWindowFocusChanged whenever the window regains focus.
        decorView.setSystemUiVisibility(getSystemUiFlags());
        fullscreenHelper = new FullscreenHelper(this);
        fullscreenHelper.enable();
        // player inits
        playerView = findViewById(R.id.playerView);
        TextView title = findViewById(R.id.title);
        progressBar = findViewById(R.id.progressBar);
        settingButton = findViewById(R.id.setting);
        ImageView subtitle = findViewById(R.id.subtitle);
        com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
        com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(trackSelectionFactory);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        player = new com.google.android.exoplayer2.SimpleExoPlayer.Builder(this, new com.google.android.exoplayer2.DefaultRenderersFactory(this)).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        playerView.setPlayer(player);
        // Attached before setupQualityMenu prepares the first source, so the first buffering state
        // already toggles the spinner.
        addPlayerListener();

        // Both getExtras() and the playStream extra must be present; if either is missing, a
        // NullPointerException is thrown here or on the next line.
        playStream = (PlayStream) getIntent().getExtras().getSerializable("playStream");
        artworkUrl = playStream.thumbnail;
        cookies = playStream.cookies;
        String titleStr = playStream.title;
        playLists = playStream.playLists;
        subtitleUrl = playStream.subtitle;
        if (titleStr != null) {
            title.setText(titleStr);
        }
        loadArtwork();
        // Besides building the menu, this starts playback of the first playlist entry at position
        // 0.
        setupQualityMenu();
        settingButton.setOnClickListener(this::onSettingClick);
        subtitle.setOnClickListener(this::onSubtitleClick);
    }

    private void onSettingClick(View view) {
        if (qualityMenu != null) {
            qualityMenu.show();
        }
    }

    /**
     * Playback pauses before the picker opens and resumes only through applySubtitle, because
     * preparePlayback ends with setPlayWhenReady(true).
     */
    private void onSubtitleClick(View view) {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        showSubtitlePicker();
    }

    private void showSubtitlePicker() {
        SubtitleDialog subtitleDialog = new SubtitleDialog(this, this::applySubtitle);
        subtitleDialog.show();
    }

    /**
     * The choice is written back into playStream as well, then the source is rebuilt using the
     * value player.getCurrentPosition() returns.
     */
    private void applySubtitle(String subtitle) {
        playStream.subtitle = subtitle;
        subtitleUrl = playStream.subtitle;
        // An empty choice removes the subtitle on rebuild, because preparePlayback skips empty
        // paths.
        preparePlayback(player.getCurrentPosition());
    }

    /**
     * Created once in setupQualityMenu; its item ids are playlist indices.
     */
    private PopupMenu qualityMenu;

    /**
     * Adds one item per playlist, with id and order both set to the index and the quality label as
     * the title; for example, three playlists give items 0, 1, 2 in that order. An empty list
     * throws IndexOutOfBoundsException at get(0).
     */
    private void setupQualityMenu() {
        qualityMenu = new PopupMenu(this, settingButton);
        for (int i = 0; i < playLists.size(); i++) {
            PlayList list = playLists.get(i);
            qualityMenu.getMenu().add(0, i, i, list.quality);
        }

        qualityMenu.setOnMenuItemClickListener(this::onQualityChanged);
        currentUrl = playLists.get(0).url;
        preparePlayback(0);
    }

    /**
     * StringUtils.equals is null-safe, so a null URL compares without throwing, and choosing the
     * quality already playing does nothing. Otherwise the position is saved before pausing, then
     * restored when preparePlayback rebuilds the source. The method always returns true, marking
     * the click as handled.
     */
    private boolean onQualityChanged(MenuItem item) {
        int id = item.getItemId();
        String url = playLists.get(id).url;
        if (!org.apache.commons.lang3.StringUtils.equals(currentUrl, url)) {
            long lastPosition = player.getCurrentPosition();
            player.setPlayWhenReady(false);
            currentUrl = url;
            preparePlayback(lastPosition);
        }
        return true;
    }

    private void addPlayerListener() {
        player.addListener(new Player.EventListener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters playbackParameters) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Only buffering, ready and ended are handled; idle falls to default and leaves
                // the spinner as it was.
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case Player.STATE_READY:
                        progressBar.setVisibility(View.GONE);
                        break;
                    // On end, the player pauses and rewinds to 0, so pressing play again starts
                    // from the beginning.
                    case Player.STATE_ENDED:
                        player.setPlayWhenReady(false);
                        player.seekTo(0L);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {

            }
        });
    }


    /**
     * A null or empty URL skips the request. On error, the player keeps its default artwork; on
     * success, the fetched bitmap replaces it.
     */
    private void loadArtwork() {
        if (artworkUrl != null) {
            if (!artworkUrl.isEmpty()) {
                AndroidNetworking.get(artworkUrl)
                        .addHeaders(NetworkUtils.getHeaders(this))
                        .build()
                        .getAsBitmap(new BitmapRequestListener() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                playerView.setDefaultArtwork(new android.graphics.drawable.BitmapDrawable(getResources(), bitmap));
                            }

                            @Override
                            public void onError(ANError anError) {

                            }
                        });
            }
        }
    }


    /**
     * lastPosition is in milliseconds, as returned by getCurrentPosition; 0 or less starts at the
     * beginning.
     */
    private void preparePlayback(long lastPosition) {
        com.google.android.exoplayer2.source.MediaSource videoSource = null;
        boolean isLocal = currentUrl.startsWith("file://") || currentUrl.startsWith("content://");
        Uri uri = Uri.parse(currentUrl);
        if (isLocal) {
            try {
                com.google.android.exoplayer2.upstream.DataSpec dataSpec = new com.google.android.exoplayer2.upstream.DataSpec(uri);
                FileDataSource fileDataSource = new FileDataSource();
                // The file is opened and closed once up front, so a missing or unreadable file
                // fails here with FileDataSourceException before the player is touched. The
                // factory below returns that one instance on every call rather than a new source.
                fileDataSource.open(dataSpec);
                fileDataSource.close();
                com.google.android.exoplayer2.upstream.DataSource.Factory factory = new com.google.android.exoplayer2.upstream.DataSource.Factory() {
                    @Override
                    public com.google.android.exoplayer2.upstream.DataSource createDataSource() {
                        return fileDataSource;
                    }
                };
                com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractorsFactory = new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory();
                videoSource = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(factory, extractorsFactory).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri));
            } catch (FileDataSource.FileDataSourceException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter = new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter();
            // The HTTP source uses the app's user agent, a 50000 ms connect timeout, a 50000 ms
            // read timeout and, through the final true, cross-protocol redirects.
            com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory httpDataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory(
                    com.google.android.exoplayer2.util.Util.getUserAgent(this, "Android"), bandwidthMeter, 50000, 50000, true);
            if (cookies != null) {
                // The stream's cookies go on every request made by this factory.
                httpDataSourceFactory.getDefaultRequestProperties().set("Cookie", cookies);
            }
            com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractorsFactory = new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory();
            videoSource = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(httpDataSourceFactory, extractorsFactory).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri));
        }
        if (subtitleUrl != null) {
            if (!subtitleUrl.isEmpty()) {
                try {
                    // The subtitle file is probed the same way as a local video before the player
                    // uses it.
                    Uri subUri = Uri.fromFile(new File(subtitleUrl));
                    com.google.android.exoplayer2.upstream.DataSpec dataSpec = new com.google.android.exoplayer2.upstream.DataSpec(subUri);
                    FileDataSource fileDataSource = new FileDataSource();
                    fileDataSource.open(dataSpec);
                    fileDataSource.close();
                    com.google.android.exoplayer2.upstream.DataSource.Factory factory = new com.google.android.exoplayer2.upstream.DataSource.Factory() {
                        @Override
                        public com.google.android.exoplayer2.upstream.DataSource createDataSource() {
                            return fileDataSource;
                        }
                    };
                    // Declares the track as SubRip text in English, with no id and no selection
                    // flags; C.TIME_UNSET leaves its duration open.
                    com.google.android.exoplayer2.Format textFormat = com.google.android.exoplayer2.Format.createTextSampleFormat(null, "application/x-subrip", com.google.android.exoplayer2.Format.NO_VALUE, "en");
                    com.google.android.exoplayer2.source.SingleSampleMediaSource subtitle = new com.google.android.exoplayer2.source.SingleSampleMediaSource.Factory(factory).createMediaSource(subUri, textFormat,
                            C.TIME_UNSET);
                    // Merging plays the video and subtitle sources side by side on one timeline,
                    // so the subtitle track follows the video's position.
                    MergingMediaSource mediaSourceWithSubtitle = new MergingMediaSource(videoSource, subtitle);
                    player.prepare(mediaSourceWithSubtitle);
                } catch (FileDataSource.FileDataSourceException e) {
                    e.printStackTrace();
                    // the video plays on without the subtitle
                    player.prepare(videoSource);
                }

            } else {
                player.prepare(videoSource);
            }
        } else {
            player.prepare(videoSource);
        }
        // Seeking after prepare restores the saved spot; for example, 95000 resumes at 1:35, while
        // 0 starts from the top.
        if (lastPosition > 0) {
            player.seekTo(lastPosition);
        }
        // Reached only after a source was prepared, so playback resumes even when the subtitle
        // picker had paused it.
        player.setPlayWhenReady(true);
    }


    /**
     * Called from onBackPressed and onDestroy.
     */
    private void releasePlayer() {
        player.setPlayWhenReady(false);
        player.stop();
        player.release();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            decorView.setSystemUiVisibility(getSystemUiFlags());
        }
    }

    /**
     * Hides the status and navigation bars and lays content out behind them; IMMERSIVE_STICKY
     * makes the bars reappear only briefly after a swipe.
     */
    private int getSystemUiFlags() {
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pauses but keeps the player and its position; onResume does not resume, so the user
        // restarts playback.
        player.setPlayWhenReady(false);
    }

    @Override
    public void onDestroy() {
        // Orientation is reset to portrait and the fullscreen helper is turned off before the
        // player is released.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        fullscreenHelper.disable();
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Returns true when FullscreenHelper consumed the back press; in that case playback only
     * pauses and the screen stays open.
     */
    private boolean tryPauseOnExit() {
        if (fullscreenHelper.handleBackPress()) {
            player.setPlayWhenReady(false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // When the helper does not consume the press, the player is released here and finish ends
        // the screen; super.onBackPressed is not called.
        if (!tryPauseOnExit()) {
            releasePlayer();
            finish();
        }
    }
}
