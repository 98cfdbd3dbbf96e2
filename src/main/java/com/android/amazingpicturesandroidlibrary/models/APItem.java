package com.android.amazingpicturesandroidlibrary.models;

import java.io.Serializable;

/**
 * The part of an album photo that the full-size viewer reads. AmazingPicturesItem is the whole
 * photo and extends this class.
 */
public class APItem implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String mDownloadLink = "";
    protected boolean mDownloadable = false;
    protected String mWebSize = "";

    public String getmDownloadLink() {
        return mDownloadLink;
    }

    public boolean getmDownloadable() {
        return mDownloadable;
    }

    public String getmWebSize() {
        return mWebSize;
    }
}
