package com.android.amazingpicturesandroidlibrary.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;
import com.android.amazingpicturesandroidlibrary.models.Orientation;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Custom adapter for displaying an array of Overlays in a grid.
 */
public class OverlayAdapter extends BaseAdapter {
  /**
   * Log tag.
   */
  private static final String TAG = "OverlayAdapter";

  /**
   * The activity context.
   */
  private Context mContext = null;

  /**
   * The list of model objects.
   */
  private ArrayList<MobileOverlay> mList = null;

  /**
   * Chooses which cache path decodeFile reads: the horizontal path for HORIZONTAL, the vertical
   * path for anything else, including null.
   */
  private Orientation mOrientation = null;

  /**
   * Padding (in dp) to add to the grid cell margins.
   */
  private static final float PADDING_IN_DP = 5;

  /**
   * Calculated padding in pixels based on PADDING_IN_DP.
   */
  private final int mPaddingInPixels;

  /**
   * OverlayAdapter constructor
   *
   * @param pContext Context to use for the GridView
   * @param pList    List to create the GridView from.
   */
  public OverlayAdapter(Context pContext, ArrayList<MobileOverlay> pList, Orientation pOrientation) {
    // Store the passed parameters.
    mContext = pContext;
    mList = pList;

    // Calculate the padding in pixels that will work on different screen densities
    final float scale = pContext.getResources().getDisplayMetrics().density;
    // Adding 0.5 before the int cast rounds to the nearest pixel. For example, density 1.5 gives 5
    // * 1.5 + 0.5 = 8.0, so 8 px.
    mPaddingInPixels = (int) ((PADDING_IN_DP * scale) + 0.5f);

    mOrientation = pOrientation;
  }

  /**
   * Get the number of model objects in the list.
   */
  @Override
  public int getCount() {
    return mList.size();
  }

  @Override
  public Object getItem(int i) {
    return mList.get(i);
  }

  @Override
  public long getItemId(int pPosition) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ImageView returnImageView = null;

    // If possible, reuse the convertView.
    if (convertView == null) {
      returnImageView = new ImageView(mContext);

      // Set the cell width & height to be half of one of the smallest sides of the screen
      DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
      // Size the cell from the shorter screen side so it fits in either rotation. For example,
      // 1080x1920 gives 1080 / 2 - 30 = 510 px square.
      int cellWidth = (metrics.widthPixels >= metrics.heightPixels) ? metrics.heightPixels : metrics.widthPixels;
      cellWidth = (cellWidth / 2) - 30;
      // Size, scale type and padding are set only on new views. Recycled views keep what they were
      // given here.
      returnImageView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellWidth));

      returnImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      returnImageView.setPadding(mPaddingInPixels, mPaddingInPixels, mPaddingInPixels,
          mPaddingInPixels);
    } else {
      // Recycled views are assumed to be ImageViews created by this adapter.
      returnImageView = (ImageView) convertView;
    }

    // Load the overlay's bitmap into the image
    returnImageView.setImageBitmap(decodeFile(mList.get(position)));

    return returnImageView;
  }

  /**
   * Helper method to decode a bitmap from a File object
   *
   * @param mobileOverlay Mobile overlay to get the bitmap from
   * @return Bitmap object of the requested file
   */
  private Bitmap decodeFile(MobileOverlay mobileOverlay) {
    Bitmap returnBitmap = null;

    final int REQUIRED_SIZE = 70;
    File file = null;
    if (mOrientation == Orientation.HORIZONTAL) {
      file = new File(mobileOverlay.getHCacheLocation());
    } else {
      file = new File(mobileOverlay.getVCacheLocation());
    }

    try {
      BitmapFactory.Options o = new BitmapFactory.Options();
      // Reads only the image bounds into o, without allocating pixels. A missing file already
      // throws here.
      o.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(new FileInputStream(file), null, o);
      int width_tmp = o.outWidth, height_tmp = o.outHeight;
      int scale = 1;
      for (; ; ) {
        // Doubles scale while both sides would still be at least REQUIRED_SIZE after one more
        // halving. For example, 1000x600 ends at scale 8, since 1000 / 8 / 2 = 62 < 70.
        if (width_tmp / scale / 2 < REQUIRED_SIZE || height_tmp / scale / 2 < REQUIRED_SIZE) {
          break;
        }
        scale *= 2;
      }

      // decode with inSampleSize
      BitmapFactory.Options o2 = new BitmapFactory.Options();
      // Decodes at the scale found above, so 1000x600 becomes 125x75.
      o2.inSampleSize = scale;
      returnBitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, o2);
    } catch (FileNotFoundException ex) {
      Log.e(TAG, ex.getLocalizedMessage());
      Crashlytics.log(Log.ERROR, TAG, "NPE caught " + ex.getMessage());
      Crashlytics.logException(ex);
    }

    // Null when the cache file is missing, which leaves the cell with no image.
    return returnBitmap;
  }
}
