/*
 * Builds the border grid in code, asks GetOverlayService for the borders of the code passed in
 * EXTRA_BORDER_SCAN, and then waits for broadcasts. A SEND_OVERLAY broadcast replaces the list,
 * and a BorderReceiver update removes the border with the given id. Both paths set a new
 * OverlayAdapter over mList, which the tap handler also reads, so grid positions and list indexes
 * stay in step. The receiver is registered in onCreate and removed in onDestroy.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.amazingpicturesandroidlibrary.adapters.OverlayAdapter;
import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;
import com.android.amazingpicturesandroidlibrary.models.Orientation;
import com.android.amazingpicturesandroidlibrary.receivers.BorderReceiver;
import com.android.amazingpicturesandroidlibrary.service.GetOverlayService;

import java.util.ArrayList;

/**
 * Shows the borders of a scanned border code in a grid; tapping one opens the camera with it.
 */
public class BordersActivity extends AppCompatActivity {
    public static final String EXTRA_BORDER_SCAN = "com.android.amazingpicturesandroidlibrary.Home.extra.BORDER_SCAN";
    private static final String ACTION_SEND_OVERLAY = "com.android.amazingpicturesandroidlibrary.Service.action.SEND_OVERLAY";
    private static final String EXTRA_OVERLAY_OBJECT = "com.android.amazingpicturesandroidlibrary.Service.extra.OVERLAY_OBJECT";

    private GridView mGrid;
    /**
     * Fixed from the screen orientation at creation. It tells the adapter which border image to
     * show and goes to the camera as its enum name.
     */
    private Orientation mOrientation;
    /**
     * Starts empty, so a removal broadcast that arrives before the first reply loops over nothing.
     */
    private ArrayList<MobileOverlay> mList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Orientation.HORIZONTAL : Orientation.VERTICAL;
        mGrid = new GridView(this);
        mGrid.setNumColumns(GridView.AUTO_FIT);
        // Columns are half the screen width, so AUTO_FIT fits about two across.
        mGrid.setColumnWidth(getResources().getDisplayMetrics().widthPixels / 2);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent camera = new Intent(BordersActivity.this, CameraActivity2.class);
                // The position indexes mList directly, which matches because the current adapter
                // was built from that same list.
                camera.putExtra(CameraActivity2.EXTRA_OVERLAY, mList.get(position));
                camera.putExtra(CameraActivity2.EXTRA_ORIENTATION, mOrientation.name());
                startActivity(camera);
            }
        });
        setContentView(mGrid);

        // One receiver takes both the service's overlay list and BorderReceiver's removal notice.
        IntentFilter filter = new IntentFilter(ACTION_SEND_OVERLAY);
        filter.addAction(BorderReceiver.ACTION_UPDATE_DATA);
        registerReceiver(mReceiver, filter);

        // The command and barcode extras use the full key names as strings; the barcode is null if
        // the starting intent carried no scan.
        Intent getOverlays = new Intent(this, GetOverlayService.class);
        getOverlays.putExtra("com.android.amazingpicturesandroidlibrary.Service.extra.COMMAND",
                "com.android.amazingpicturesandroidlibrary.Service.extra.GET_OVERLAY");
        getOverlays.putExtra("com.android.amazingpicturesandroidlibrary.extra.OVERLAY_BARCODE",
                getIntent().getStringExtra(EXTRA_BORDER_SCAN));
        startService(getOverlays);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_SEND_OVERLAY.equals(intent.getAction())) {
                // GetOverlayService sends no list when the request failed before one was built.
                ArrayList<MobileOverlay> list = intent.getParcelableArrayListExtra(EXTRA_OVERLAY_OBJECT);
                mList = list != null ? list : new ArrayList<MobileOverlay>();
            } else {
                // When the extra is absent the id is -1, which removes nothing unless a border has
                // that id.
                int removedId = intent.getIntExtra(BorderReceiver.EXTRA_REMOVED_ID, -1);
                // Walks backwards so a removal does not shift the entries still to be checked, and
                // every border with the matching id is removed, not just the first.
                for (int i = mList.size() - 1; i >= 0; i--) {
                    if (mList.get(i).getId() == removedId) {
                        mList.remove(i);
                    }
                }
            }
            // A new adapter on each broadcast binds the grid to whatever list mList now refers to,
            // since the SEND_OVERLAY branch replaces the list object rather than filling it.
            mGrid.setAdapter(new OverlayAdapter(BordersActivity.this, mList, mOrientation));
        }
    };
}
