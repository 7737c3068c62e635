/*
 * A map legend panel built from an inflated layout that holds an optional info button and a legend
 * image, both hidden at first. Tapping the info button toggles the legend image, loading it from
 * the bound map view's current legend URL before showing it, and then notifies any observers
 * registered here. Tapping the image shows the selected map group's description as a centred
 * toast. As an Observer, the panel takes arrays of parameter descriptors and refreshes the image
 * and the info button's visibility from the first descriptor's legend.
 */
package org.osmdroid.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evveza.mapengine.R;
import com.talnelio.ui.ImageDownloader;

import java.util.Observable;
import java.util.Observer;

import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;

public class MapLegend extends RelativeLayout implements Observer {
    static final String TAG = "MapLegend";
    private MapView mOsmv;
    private Activity activity;
    /**
     * Each legend has its own observable, and it only ever carries the clicked info view as the
     * notification payload.
     */
    private InfoClickedObservable infoClickedObservable = new InfoClickedObservable();
    public class InfoClickedObservable extends Observable{

        public void notifyObservers(View v){
            // java.util.Observable drops notifications unless the changed flag is set first, so
            // setChanged must come before super.notifyObservers.
            setChanged();
            super.notifyObservers(v);
        }
    }

    public MapLegend(Activity activity, AttributeSet attrs, int defStyle) {
        super(activity, attrs, defStyle);
        this.activity=activity;
        initView(activity, R.layout.menu_legend);
    }

    public MapLegend(Activity activity, AttributeSet attrs) {
        super(activity, attrs);
        this.activity=activity;
        initView(activity, R.layout.menu_legend);
    }

    /**
     * Only this constructor binds a map view; with none bound, onLegendClick does nothing.
     */
    public MapLegend(Activity activity, MapView osmv, int resourceId) {
        super(activity);
        this.activity=activity;
        initView(activity, resourceId);
        this.mOsmv=osmv;
    }

    public MapLegend(Context context) {
        super(context);
    }

    public MapLegend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initView(Context context, int resourceId) {
        // Attaching to this layout makes the inflated children its own, so the findViewById
        // lookups below and in later methods can find them.
        LayoutInflater.from(context).inflate(resourceId, this, true);
        View v = findViewById(R.id.map_legend_info);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle runs before observers are told, so they see the image's new
                    // visibility.
                    onInfo(v);
                    infoClickedObservable.notifyObservers(v);
                }
            });
            // The info button stays hidden until update finds a legend for it.
            v.setVisibility(View.GONE);
        }

        ImageView iv = (ImageView) findViewById(R.id.map_legend_image);
        iv.setVisibility(View.GONE);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLegendClick();
            }
        });
    }

    public void onLegendClick() {
        if (mOsmv != null && mOsmv.getConfiguration() != null) {
            // Looks up the group for the map view's selected id in its configuration; no toast
            // appears if the group or its description is missing.
            MapGroup grp = mOsmv.getConfiguration().findId(mOsmv.getSelectedId());
            if (grp != null) {
                if (grp.getDescription()!=null) {
                    Toast t = Toast.makeText(activity.getApplicationContext(), grp.getDescription(), Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }

            }
        }
    }

    public void hide() {
        ImageView iv = (ImageView) findViewById(R.id.map_legend_image);
        if (iv != null)
            iv.setVisibility(View.GONE);
        View v = findViewById(R.id.map_legend_info);
        if (v != null)
            v.setVisibility(View.GONE);
    }

    /**
     * Toggles the legend image; loads the current legend before showing it.
     */
    public void onInfo(View v) {
        ImageView iv = (ImageView) findViewById(R.id.map_legend_image);

        if (iv.getVisibility() == View.VISIBLE) {
            iv.setVisibility(View.GONE);
        } else {


            if (mOsmv.currentLegendUrl() != null)
                ImageDownloader.downloadImageAndSet(activity, mOsmv.currentLegendUrl(), null,
                        iv);
            else
                Log.v(TAG, "No url!");

            iv.setVisibility(View.VISIBLE);
        }
    }

    private boolean isScreenSizeLarge() {
        // Masks the size bits of screenLayout, so both large and extra-large screens count.
        return (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void update(Observable observable, Object data) {

        if (data instanceof MapParameterDescriptor[]) {

            MapParameterDescriptor[] descriptors = (MapParameterDescriptor[]) data;
            ImageView iv = (ImageView) findViewById(R.id.map_legend_image);
                // A visible image is reloaded at once, while a hidden one only has its bitmap
                // cleared, since onInfo reloads it when shown.
                if (iv.getVisibility() == View.VISIBLE) {
                        boolean useBig = isScreenSizeLarge();
                        // Only the first descriptor is used.
                        String url = descriptors[0].getLegend();
                        if (useBig) {
                            url = MapParameterDescriptor.toHires(url);
                        }
                    // A null URL hides the image and drops its bitmap instead of downloading.
                    if (url == null) {
                        iv.setVisibility(View.GONE);
                        iv.setImageBitmap(null);
                    } else {
                        ImageDownloader.downloadImageAndSet(activity, url, null, iv);

                    }
                } else {
                    iv.setImageBitmap(null);
                }

                View v = findViewById(R.id.map_legend_info);
                if (v != null && descriptors != null && descriptors[0]!=null)
                    v.setVisibility(MapParameterDescriptor.toHires(descriptors[0].getLegend()) != null?View.VISIBLE:View.GONE);
        }
    }



    public void unregisterInfoClickedObserver(Observer o) {
        if (o!=null)
            infoClickedObservable.deleteObserver(o);
    }
    /**
     * Null observers are ignored here and in unregisterInfoClickedObserver.
     */
    public void registerInfoClickedObserver(Observer o){
        if (o!=null)
            infoClickedObservable.addObserver(o);
    }
}
