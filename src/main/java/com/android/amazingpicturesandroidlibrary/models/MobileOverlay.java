/*
 * Holds one border: it is built from a DOM element of the overlay reply and passed between screens
 * as a Parcelable. The constructor fills only the id, the GUID and the two image addresses. The
 * two cache paths start empty and are set later through the setters, and they travel through the
 * Parcel with the other fields. The camera screen picks one cache path by Orientation and decodes
 * the border image from it.
 */
package com.android.amazingpicturesandroidlibrary.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One border of a border code: its id, its GUID, the addresses of its landscape (H) and portrait
 * (V) images, and where each image is cached on the device.
 */
public class MobileOverlay implements Parcelable {
    /**
     * Stays 0 when the element has no Id child.
     */
    private int mId;
    private String mOverlayGuid = "";
    private String mHurl = "";
    private String mVurl = "";
    private String mHCacheLocation = "";
    private String mVCacheLocation = "";

    /**
     * Reads one overlay element of the overlay reply; each child element holds one field.
     */
    public MobileOverlay(Node overlay) {
        NodeList fields = overlay.getChildNodes();
        for (int i = 0; i < fields.getLength(); i++) {
            String value = fields.item(i).getTextContent();
            switch (fields.item(i).getNodeName()) {
                // parseInt throws NumberFormatException on empty or non-numeric text, including
                // text with surrounding spaces, so a malformed Id fails the whole overlay.
                case "Id": mId = Integer.parseInt(value); break;
                case "OverlayGuid": mOverlayGuid = value; break;
                case "Hurl": mHurl = value; break;
                case "Vurl": mVurl = value; break;
            }
        }
    }

    /**
     * Reads the fields in the order writeToParcel writes them: the int, then five strings.
     */
    private MobileOverlay(Parcel in) {
        mId = in.readInt();
        mOverlayGuid = in.readString();
        mHurl = in.readString();
        mVurl = in.readString();
        mHCacheLocation = in.readString();
        mVCacheLocation = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mId);
        out.writeString(mOverlayGuid);
        out.writeString(mHurl);
        out.writeString(mVurl);
        out.writeString(mHCacheLocation);
        out.writeString(mVCacheLocation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * getParcelableExtra and getParcelableArrayListExtra use this to rebuild borders from intents.
     */
    public static final Creator<MobileOverlay> CREATOR = new Creator<MobileOverlay>() {
        @Override
        public MobileOverlay createFromParcel(Parcel in) {
            return new MobileOverlay(in);
        }

        @Override
        public MobileOverlay[] newArray(int size) {
            return new MobileOverlay[size];
        }
    };

    public int getId() {
        return mId;
    }

    public String getOverlayGuid() {
        return mOverlayGuid;
    }

    public String getHurl() {
        return mHurl;
    }

    public String getVurl() {
        return mVurl;
    }

    public String getHCacheLocation() {
        return mHCacheLocation;
    }

    /**
     * Until this is called, the path keeps its initial empty value.
     */
    public void setHCacheLocation(String hCacheLocation) {
        mHCacheLocation = hCacheLocation;
    }

    public String getVCacheLocation() {
        return mVCacheLocation;
    }

    public void setVCacheLocation(String vCacheLocation) {
        mVCacheLocation = vCacheLocation;
    }
}
