/*
 * Shows one item passed in as a serialized argument: its web-size picture is loaded into a
 * zoomable image view, and when the download link ends in ".mp4" a play button swaps the picture
 * for a looping VideoView. The item is read in onCreate and used without a check in onCreateView,
 * so the fragment has to be built through NewInstanceOf with a non-null item. Playback is set up
 * again on each tap of play. Pausing or stopping the fragment stops a video that is showing and
 * playing, and an error dialog puts the picture and play button back.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.models.APItem;
import com.android.amazingpicturesandroidlibrary.models.AmazingPicturesItem;
import com.android.amazingpicturesandroidlibrary.utils.TouchImageViewUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Fragment for displaying full-size images and playing videos
 */

@SuppressWarnings({"ConstantConditions", "unused"})
public class FullImageFragment extends Fragment {
    public static final String TAG = "FullImageFragment";
    // Bundle key under which NewInstanceOf stores the item and onCreate reads it back.
    private static final String AP_ITEM_ARG = "com.android.amazingpicturesandroidlibrary.Home.index.FullImageFragment.arg.APITEM";
    private ImageButton mPlayButton;
    private TextView mLoadingView;
    private ImageView mWatermarkImage;
    private TouchImageViewUtil mImage = null;
    private VideoView mVideoView;
    private ArrayList<AmazingPicturesItem> mList = null;
    // Null until onCreate finds arguments; onCreateView and setVideoPlayerView dereference it
    // directly.
    private APItem mCurrentItem = null;
    private boolean viewCreated = false;
    // Replaced by a new controller on every play tap.
    private MediaController mediaController;

    public FullImageFragment() {
    }

    // Puts the item in the argument bundle rather than a field, so the fragment framework can
    // restore it when it recreates the fragment.
    public static FullImageFragment NewInstanceOf(APItem _APItem) {
        Log.d(TAG, "NewInstanceOf() called with: _APItem = [" + _APItem + "]");
        FullImageFragment lTheFragment = new FullImageFragment();
        Bundle lArguments = new Bundle();
        lArguments.putSerializable(AP_ITEM_ARG, _APItem);
        lTheFragment.setArguments(lArguments);
        return lTheFragment;
    }

    @Override
    public void onCreate(final Bundle _Bundle) {
        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + _Bundle + "]");
        super.onCreate(_Bundle);
        // Makes the host call onCreateOptionsMenu, which adds no items of its own.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // Cast back from Serializable; any other type stored under this key would throw
            // ClassCastException here.
            mCurrentItem = (APItem) getArguments().getSerializable(AP_ITEM_ARG);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater _Inflater, final ViewGroup _Container, final Bundle _Bundle) {
        Log.d(TAG, "onCreateView() called with: inflater = [" + _Inflater + "], container = [" + _Container + "], savedInstanceState = [" + _Bundle + "]");
        // Not attached to the container; the fragment framework adds the returned view.
        ViewGroup lView = (ViewGroup) _Inflater.inflate(R.layout.switcherimage, _Container, false);
        mImage = lView.findViewById(R.id.switchimageview);
        mVideoView = lView.findViewById(R.id.switcherWebView);
        mWatermarkImage = lView.findViewById(R.id.switchwatermark);
        mLoadingView = lView.findViewById(R.id.loading_view);
        mPlayButton = lView.findViewById(R.id.play_button);

        // The loading text stays hidden until playback is requested.
        mLoadingView.setVisibility(View.GONE);

        // Picasso loads the picture asynchronously for videos too, so a video shows this still
        // image until play is tapped; the getmWebSize path is appended to a fixed host.
        Picasso.with(lView.getContext())
                .load("http://img.photohost.example" + mCurrentItem.getmWebSize())
                .into(mImage);

        // Only a case-sensitive ".mp4" suffix marks a video; a link ending in ".MP4" takes the
        // picture branch.
        if (mCurrentItem.getmDownloadLink().endsWith(".mp4")) {
            Log.d(TAG, "onCreateView: url = " + mCurrentItem.getmDownloadLink());
            mWatermarkImage.setVisibility(View.GONE);
            mPlayButton.setVisibility(View.VISIBLE);
            mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    setVideoPlayerView();
                }
            });
        } else {
            mLoadingView.setVisibility(View.INVISIBLE);
            mVideoView.setVisibility(View.INVISIBLE);
            mLoadingView.setVisibility(View.GONE);
            mPlayButton.setVisibility(View.GONE);
        }

        // Runs after both branches, so for a non-downloadable video it overrides the GONE set
        // above and shows the watermark again.
        if (mCurrentItem.getmDownloadable())
            mWatermarkImage.setVisibility(View.INVISIBLE);
        else
            mWatermarkImage.setVisibility(View.VISIBLE);
        return lView;
    }

    /**
     * Function to set up the video player view
     */
    private void setVideoPlayerView() {
        Log.d(TAG, "setVideoPlayerView() called");

        // Swaps picture for video: the picture and play button are hidden, and the loading text
        // stays up until onPrepared.
        mPlayButton.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mImage.setVisibility(View.GONE);
        mVideoView.setVisibility(View.VISIBLE);

        mVideoView.requestFocus();
        mVideoView.bringToFront();

        // Anchored to the VideoView; its background is set to the transparent color resource.
        mediaController = new MediaController(getActivity());
        mediaController.setBackgroundColor(getResources().getColor(R.color.transparent));
        mediaController.setAnchorView(mVideoView);


        mVideoView.setVideoPath(mCurrentItem.getmDownloadLink()
                .replace(" ", "%20")
                .replace("\\", "/")
                .replace("//", "/")
                .replace(":/", "://")
        );

        // Backslashes become slashes before the extension is taken from the link and looked up.
        String l_mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(
                mCurrentItem.getmDownloadLink().replace("\\", "/")));

        // The codec found is used only in the log line below.
        MediaCodecInfo l_info = selectCodec(l_mime_type);

        Log.d(TAG, "setVideoPlayerView: codec List: " + l_info);

        // Draws the video surface above the window's other views; set again in onPrepared.
        mVideoView.setZOrderOnTop(true);
        mVideoView.setMediaController(mediaController);
        mVideoView.setVisibility(View.VISIBLE);

        // Once the source is ready, the loading text is hidden and playback starts with looping
        // on.
        mVideoView.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        Log.d(TAG, "onPrepared() called with: mp = [" + mp + "]");
                        mVideoView.setZOrderOnTop(true);
                        mLoadingView.setVisibility(View.GONE);
                        mVideoView.requestFocus();
                        mp.setLooping(true);
                        mp.start();
                    }
                }
        );

        // Returning true marks the error as handled, so the MediaPlayer does not go on to call the
        // completion listener.
        mVideoView.setOnErrorListener(
                new MediaPlayer.OnErrorListener() {
                    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                        Log.d(TAG, "onError() called with: mp = [" + mp + "], what = [" + what + "], extra = [" + extra + "]");
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        alert
                                .setTitle(R.string.video_error_title)
                                .setMessage(R.string.video_error_message)
                                .setNeutralButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        Log.d(TAG, "onClick() called with: dialog = [" + dialog + "], which = [" + which + "]");
                                        // OK restores the layout from before play was tapped, so a
                                        // new tap runs the full setup again.
                                        mLoadingView.setVisibility(View.GONE);
                                        mVideoView.setVisibility(View.GONE);
                                        mPlayButton.setVisibility(View.VISIBLE);
                                        mImage.setVisibility(View.VISIBLE);
                                    }
                                })
                                .show();
                        return true;
                    }
                }
        );

        // Restarts the player when a completion is reported, in addition to the looping set in
        // onPrepared.
        mVideoView.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer mp) {
                        Log.d(TAG, "onCompletion() called with: mp = [" + mp + "]");
                        mp.start();
                    }
                }
        );

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart() called");
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume() called");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause() called");
        super.onPause();
        viewCreated = true;
        // Stops the video when the fragment leaves the foreground.
        hideVideoView();
    }

    /**
     * Function to stop the video playback if it is showing and playing
     */
    private void hideVideoView() {
        // Acts only when the view is shown and playing; a paused or hidden video is left alone.
        // suspend follows stopPlayback to release the player.
        if (mVideoView.isShown() && mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
            mVideoView.suspend();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After onPause has stopped playback, isPlaying is false, so in that order this call does
        // nothing.
        hideVideoView();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d(TAG, "onCreateOptionsMenu() called with: menu = [" + menu + "], inflater = [" + inflater + "]");
    }


    // Walks the device codec list, skips every decoder and returns the first encoder that lists
    // mimeType, ignoring case; with no match, or a null mimeType, which matches nothing, it
    // returns null.
    private static MediaCodecInfo selectCodec(final String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    Log.d(TAG, "selectCodec: codecInfo = " + codecInfo.getName());
                    return codecInfo;
                }
            }
        }
        return null;
    }
}
