package com.android.amazingpicturesandroidlibrary.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.android.amazingpicturesandroidlibrary.TouchImageView;

/**
 * The zoomable photo view under the name the full-size viewer uses; the switcherimage layout
 * uses this class so that both names can be cast from it.
 */
public class TouchImageViewUtil extends TouchImageView {
    public TouchImageViewUtil(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
