/*
 * Carries one pending upload between the camera screen, the record writer and the upload service,
 * as an immutable Parcelable. writeToParcel writes the seven fields in one fixed order. The
 * private Parcel constructor reads them back by passing its reads straight into the public
 * constructor, in argument order.
 */
package com.android.amazingpicturesandroidlibrary.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One pending upload: the merged photo and the original camera photo (name and path on the
 * device), the border they were taken with, and the account as the service requests carry it
 * (CVEncrypt output of the email and the password).
 */
public class FTPRequestObject implements Parcelable {
    private final String mMergedFileName;
    private final String mMergedUrl;
    private final String mUnmergedFileName;
    private final String mUnmergedUrl;
    private final int mBorderId;
    private final String mEmail;
    private final String mPassword;

    public FTPRequestObject(String mergedFileName, String mergedUrl, String unmergedFileName,
                            String unmergedUrl, int borderId, String email, String password) {
        mMergedFileName = mergedFileName;
        mMergedUrl = mergedUrl;
        mUnmergedFileName = unmergedFileName;
        mUnmergedUrl = unmergedUrl;
        mBorderId = borderId;
        mEmail = email;
        mPassword = password;
    }

    private FTPRequestObject(Parcel in) {
        // Java evaluates arguments left to right, so the reads follow the order writeToParcel
        // used: four strings, the int, then two strings. Adding or moving a field means changing
        // both methods in the same way.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(),
                in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mMergedFileName);
        out.writeString(mMergedUrl);
        out.writeString(mUnmergedFileName);
        out.writeString(mUnmergedUrl);
        out.writeInt(mBorderId);
        out.writeString(mEmail);
        out.writeString(mPassword);
    }

    @Override
    public int describeContents() {
        // The object holds no file descriptors, so the content flags are 0.
        return 0;
    }

    /**
     * Parcelable needs this public static CREATOR so an intent can rebuild the object, for example
     * from the FTP_REQUEST_OBJECT extra the camera screen sends.
     */
    public static final Creator<FTPRequestObject> CREATOR = new Creator<FTPRequestObject>() {
        @Override
        public FTPRequestObject createFromParcel(Parcel in) {
            return new FTPRequestObject(in);
        }

        @Override
        public FTPRequestObject[] newArray(int size) {
            return new FTPRequestObject[size];
        }
    };

    public String getMergedFileName() {
        return mMergedFileName;
    }

    public String getMergedUrl() {
        return mMergedUrl;
    }

    public String getUnmergedFileName() {
        return mUnmergedFileName;
    }

    public String getUnmergedUrl() {
        return mUnmergedUrl;
    }

    public int getBorderId() {
        return mBorderId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPassword() {
        return mPassword;
    }
}
