package com.android.amazingpicturesandroidlibrary.models;

/**
 * Which of a border's two images is used: the landscape (H) or the portrait (V) one.
 */
public enum Orientation {
    HORIZONTAL,
    VERTICAL
}
