/*
 * Holds one album photo as plain string and flag fields. They are filled either through the
 * setters or from a DOM element of the album reply, whose child element names pick the field. It
 * adds the sharing fields, thumbnail size, PreURL and local cache path to the download fields
 * inherited from APItem, and is Serializable through that base. Fields not found in the element
 * keep their initial values of empty strings and false.
 */
package com.android.amazingpicturesandroidlibrary.models;

import android.content.Context;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One photo of the user's album.
 */
public class AmazingPicturesItem extends APItem {
    /**
     * Changing this value makes items serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    private boolean mShareable = false;
    private String mPhotoID = "";
    private String mShareLink = "";
    private String mTakenDate = "";
    private String mThumbSize = "";
    private String mPreURL = "";
    /**
     * Only setCacheLocation fills this; the XML constructor never does. GridViewAdapter decodes
     * the thumbnail from this path.
     */
    private String mCacheLocation = "";

    public AmazingPicturesItem() {
    }

    /**
     * Reads one photo element of the album reply; each child element holds one field.
     */
    public AmazingPicturesItem(Context context, Node photo) {
        // Text nodes and unknown element names fall through the switch and are skipped. A repeated
        // element overwrites the value read earlier.
        NodeList fields = photo.getChildNodes();
        for (int i = 0; i < fields.getLength(); i++) {
            String value = fields.item(i).getTextContent();
            switch (fields.item(i).getNodeName()) {
                case "DownloadLink": mDownloadLink = value; break;
                // parseBoolean gives true only for "true" in any letter case; any other text,
                // including "1", gives false.
                case "Downloadable": mDownloadable = Boolean.parseBoolean(value); break;
                case "Shareable": mShareable = Boolean.parseBoolean(value); break;
                case "PhotoID": mPhotoID = value; break;
                case "ShareLink": mShareLink = value; break;
                case "TakenDate": mTakenDate = value; break;
                case "ThumbSize": mThumbSize = value; break;
                case "WebSize": mWebSize = value; break;
                case "PreURL": mPreURL = value; break;
            }
        }
    }

    /**
     * Returns the same field that APItem's getmDownloadLink returns.
     */
    public String getDownloadLink() {
        return mDownloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        mDownloadLink = downloadLink;
    }

    public boolean getDownloadable() {
        return mDownloadable;
    }

    public void setDownloadable(boolean downloadable) {
        mDownloadable = downloadable;
    }

    public boolean getShareable() {
        return mShareable;
    }

    public void setShareable(boolean shareable) {
        mShareable = shareable;
    }

    public String getPhotoID() {
        return mPhotoID;
    }

    public void setPhotoID(String photoID) {
        mPhotoID = photoID;
    }

    public String getShareLink() {
        return mShareLink;
    }

    public void setShareLink(String shareLink) {
        mShareLink = shareLink;
    }

    public String getTakenDate() {
        return mTakenDate;
    }

    public void setTakenDate(String takenDate) {
        mTakenDate = takenDate;
    }

    public String getThumbSize() {
        return mThumbSize;
    }

    public void setThumbSize(String thumbSize) {
        mThumbSize = thumbSize;
    }

    public String getWebSize() {
        return mWebSize;
    }

    public void setWebSize(String webSize) {
        mWebSize = webSize;
    }

    public String getPreURL() {
        return mPreURL;
    }

    public void setPreURL(String preURL) {
        mPreURL = preURL;
    }

    public String getCacheLocation() {
        return mCacheLocation;
    }

    public void setCacheLocation(String cacheLocation) {
        mCacheLocation = cacheLocation;
    }
}
