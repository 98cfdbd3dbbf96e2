/*
 * Fills a grid from the ArrayAdapter's list of album items, decoding each item's cached thumbnail
 * file into a recycled or newly inflated ImageView.
 */
package com.android.amazingpicturesandroidlibrary.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.android.amazingpicturesandroidlibrary.models.AmazingPicturesItem;

import java.util.ArrayList;

/**
 * Shows each photo of the album as its cached thumbnail, in the given cell layout (an ImageView).
 */
public class GridViewAdapter extends ArrayAdapter<AmazingPicturesItem> {
    private final int mLayoutId;

    public GridViewAdapter(Context context, int layoutId, ArrayList<AmazingPicturesItem> list) {
        super(context, layoutId, list);
        mLayoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the cell the grid offers when there is one. The layout's root must be an
        // ImageView, or the cast throws.
        ImageView cell = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false));
        // Decodes the file again on every bind, at full size. A path that cannot be decoded gives
        // a null bitmap, which leaves the cell blank.
        cell.setImageBitmap(BitmapFactory.decodeFile(getItem(position).getCacheLocation()));
        return cell;
    }
}
