package com.android.amazingpicturesandroidlibrary.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.controller.AmazingPicturesItemController;
import com.android.amazingpicturesandroidlibrary.models.AmazingPicturesItem;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Shows the album's photos full size, one page each, starting at the grid position given in
 * EXTRA_ID. The album is rebuilt from settings, where ThumbnailsService stores it.
 */
public class FullImageActivity extends AppCompatActivity {
    public static final String EXTRA_ID = "com.android.amazingpicturesandroidlibrary.Home.extra.ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);

        // The stored album is a JSON list of item arrays, each itself stored as a JSON string.
        ArrayList<String> album = new Gson().fromJson(new AmazingPictureSettings(this).getAlbum(), ArrayList.class);
        final ArrayList<AmazingPicturesItem> list =
                AmazingPicturesItemController.GetItems("[" + TextUtils.join(",", album) + "]");

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return FullImageFragment.NewInstanceOf(list.get(position));
            }

            @Override
            public int getCount() {
                return list.size();
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra(EXTRA_ID, 0));
    }
}
