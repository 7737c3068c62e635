/*
 * Runs a side menu for a MapView as an ExpandableListView whose groups come from the view's
 * MapEngineConfig, or from a single built-in weather group when there is no config or extra
 * content is switched off. The menu observes the MapView and rebuilds its MenuAdapter on the UI
 * thread whenever a new config arrives; every rebuild re-expands all groups, and expanded groups
 * ignore clicks, so they stay open. A left-to-right fling widens the menu with a WidthAnimation to
 * show names, while a right-to-left fling or a single tap narrows it back to icons. Child clicks
 * are passed to the MapView as overlay changes or as a goto action. Row icons come from the shared
 * DrawableManager cache; on a miss an IconLoadTask reads the icon from the cache directory or
 * downloads it, then stores it in that cache so later binds find it.
 */
package org.osmdroid.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evveza.mapengine.R;
import com.talnelio.ui.DrawableManager;
import com.talnelio.ui.ImageDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.osmdroid.tileprovider.util.MapEngineConfig;
import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for the MapView. This class is in charge of the ExpandableListView responsible drawing the menu our
 * mapview offers.
 *
 */
public class MapMenu extends ExpandableListView implements Observer {
    static final String TAG = "MapMenu";
    static final boolean DEBUG = false;
    static final String STATIC_WEATHER_NAME = "tb_weather.png";
    private static final Logger logger = LoggerFactory.getLogger(MapMenu.class);
    static final String STATIC_LINK_NAME = "tb_link.png";
    static final int ANIMATION_TIME = 500;
    private MenuAdapter adapter;
    private DrawableManager bitmapManager;
    private Activity activity;
    private MapView mOsmv;
    private boolean showText = false;
    /**
     * Swipe limits in pixels, set in the constructor from fixed density-independent values so
     * gestures feel the same on every screen density.
     */
    private int REL_SWIPE_MIN_DISTANCE;
    private int REL_SWIPE_MAX_OFF_PATH;
    private int REL_SWIPE_THRESHOLD_VELOCITY;
    /**
     * Filled from the MapView's selection when a widening animation starts and again when it ends.
     */
    private String selectedId;
    /**
     * Width of the icon-only form, read from the mapmenu_minwidth dimension; narrowing animations
     * end here.
     */
    private int minMenuWidth;
    /**
     * When false, refreshList builds the adapter without the config, so only the built-in weather
     * group is shown.
     */
    private boolean mShowContent = true;

    /**
     * The constructor expects an Activity to extract required information from the Activity as well as a MapView
     * to set itself up.
     *
     * @param act  Activity that contains the MapMenu
     * @param view MapView that was put onto the Activity in conjunction with a MapMenu
     */
    public MapMenu(Activity act, MapView view) {
        // The list is built on the Activity's base context rather than the Activity itself; the
        // Activity is kept separately for window metrics, UI-thread posting and gesture detection.
        super(act.getBaseContext());

        // In a layout editor only the background and width are set; the real setup needs a live
        // Activity and MapView.
        if (!isInEditMode()) {
            activity = act;
            mOsmv = view;

            //calculate minimum distance & velocity
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Converts dp to px and rounds: at densityDpi 320, 30 * 320 / 160 + 0.5 = 60.5, which
            // truncates to a 60 px minimum swipe.
            REL_SWIPE_MIN_DISTANCE = (int) (30.0f * dm.densityDpi / 160.0f + 0.5);
            REL_SWIPE_MAX_OFF_PATH = (int) (250.0f * dm.densityDpi / 160.0f + 0.5);
            REL_SWIPE_THRESHOLD_VELOCITY = (int) (200.0f * dm.densityDpi / 160.0f + 0.5);

            bitmapManager = new DrawableManager();
            // Both static icons go into the cache under file-name keys; getChildView and the click
            // listener compare MapGroup icon names against these same keys.
            bitmapManager.add(act.getResources().getDrawable(R.drawable.tb_weather), STATIC_WEATHER_NAME);

            bitmapManager.add(act.getResources().getDrawable(R.drawable.mapengine_tb_link), STATIC_LINK_NAME);

            // From now on update() receives the MapView's notifications, including replacement
            // configs.
            mOsmv.addObserver(this);

            // mShowContent is already true here because field initializers run before the
            // constructor body, so the first adapter uses the MapView's config.
            refreshList(act.getBaseContext(), mOsmv.getConfiguration());

            setGroupIndicator(null);
            // A transparent cache color hint keeps the menu background from being painted over
            // while the list scrolls.
            setCacheColorHint(0);
            setDivider(null);

            setBackgroundColor(getResources().getColor(R.color.MapEngine_MenuBackground));

            minMenuWidth = getResources().getDimensionPixelSize(R.dimen.mapmenu_minwidth);

            selectedId = "";

            // Single choice mode lets setItemChecked in the child click listener keep exactly one
            // row highlighted.
            setChoiceMode(ListView.CHOICE_MODE_SINGLE);


            // Group 0 is the built-in weather group: its first child clears the overlay by passing
            // null, and its second child, when present, triggers goto. In other groups a link
            // entry also triggers goto; any other child goes to onNewOverlay, which acts only on
            // MapGroup children, so map parameter rows change nothing.
            setOnChildClickListener(new OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView view, View viewClicked,
                                            int groupPosition,
                                            int childPosition, long id) {


                    //first entry is static
                    if (groupPosition == 0) {
                        if (childPosition == 0) {
                            mOsmv.setNewOverlay(null);

                        } else if (childPosition == 1) {
                            mOsmv.onGoto();
                        }
                    } else {
                        Object obj = adapter.getChild(groupPosition, childPosition);
                        if (obj instanceof MapGroup && ((MapGroup) obj).getIconName().equals(STATIC_LINK_NAME))
                            mOsmv.onGoto();
                        else
                            onNewOverlay(obj);
                    }
                    viewClicked.setSelected(true);

                    // setItemChecked takes a flat list position, so the group and child indices
                    // are packed and then mapped to a flat index, which counts the expanded group
                    // headers above the row.
                    int flat = getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                    view.setItemChecked(flat, true);
                    // Returning true consumes the click, so the list runs no default handling
                    // after the selection is set.
                    return true;
                }
            });

            /**
             *  Consumes clicks on expanded groups so that they can't be collapsed.
             */
            setOnGroupClickListener(new OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // An expanded group reports the click as handled and so stays open; a
                    // collapsed group returns false and lets the list expand it.
                    return parent.isGroupExpanded(groupPosition);
                }
            });

            final GestureDetector gestureDetector = new GestureDetector(activity, new MyGestureListener());

            // The touch listener passes the detector's result on; since the gesture callbacks
            // return false, the list still gets touches for scrolling and clicks.
            OnTouchListener gestureListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            };

            setOnTouchListener(gestureListener);
        } else {
            //design time stuff
            setBackgroundColor(getResources().getColor(R.color.MapEngine_MenuBackground));

            // Design-time path: only the background and minimum width are applied, so the editor
            // shows the icon-only size.
            minMenuWidth = getResources().getDimensionPixelSize(R.dimen.mapmenu_minwidth);
            setMinimumWidth(minMenuWidth);
        }


    }

    /**
     * Plain framework constructor: it only calls the superclass, leaving activity, mOsmv, the
     * adapter and all listeners unset.
     */
    public MapMenu(Context context) {
        super(context);
    }

    public MapMenu(Context context, AttributeSet attrs)

    {
        super(context, attrs);
    }

    /**
     * The maxWidth method is used to determine the maximum width available when showing name information. We make the (mostly correct)
     * assumption that the longest strings will produce the widest pictures.
     *
     * @param activity Activity that contains a MapMenu
     */
    public static float maxWidth(Activity activity, MapEngineConfig config) {
        // The text size comes from an inflated menu_entry row, so measured names use the same size
        // as real rows, and fake bold is added on top. On displays wider than 800 px the result
        // starts at the icon width and grows to the widest group or subgroup name plus padding and
        // icon; subgroups also add an info icon. Map parameter names are not measured. On displays
        // 800 px wide or less the full screen width is returned.
        Paint p = new Paint();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        LayoutInflater vi = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.menu_entry, null);

        TextView tv = (TextView) v.findViewById(R.id.menu_text);

        int value = (int) tv.getTextSize();

        // The cast comes before the shift: at density 1.5, (int)15.0 << 1 gives 30 px, which is 10
        // dp of padding on each side.
        int paddingValue = (int) (10 * dm.density) << 1; //<< 1 is equivalent to * 2
        int iconValue = (int) (34 * dm.density) << 1;  //<< 1 is equivalent to * 2

        int infoIconValue = (int) (30 * dm.density);

        float maxWidth = 0;

        if (dm.widthPixels > 800) {
            maxWidth = iconValue;
            p.setTextSize(value);
            p.setFakeBoldText(true);

            if (config != null) {
                for (int grpIndex = 0; grpIndex < config.groupCount(); grpIndex++) {
                    MapGroup mg = config.groupAt(grpIndex);

                    String txt = mg.name;
                    float meassureNameTextWidth = p.measureText(txt);
                    // Worked example at density 2.0: padding 40 and icon 136, so a group name 200
                    // px wide needs 376 px; a subgroup name of the same width also adds the 60 px
                    // info icon, giving 436.
                    float meassureTextWidth = meassureNameTextWidth + paddingValue + iconValue;
                    if (meassureTextWidth > maxWidth) {
                        maxWidth = meassureTextWidth;
                    }

                    for (int at = 0; at < mg.groupCount(); at++) {
                        MapGroup mg1 = mg.groupAt(at);
                        txt = mg1.name;
                        meassureNameTextWidth = p.measureText(txt);
                        meassureTextWidth = meassureNameTextWidth + paddingValue + iconValue + infoIconValue;

                        if (meassureTextWidth > maxWidth)
                            maxWidth = meassureTextWidth;
                    }
                }
            } else {
                // Without a config, the loops measure the subgroups of a freshly built weather
                // group, matching what the adapter shows in that case.
                MapGroup staticEntry = staticWeatherEntry(activity);

                for (int grpIndex = 0; grpIndex < staticEntry.groupCount(); grpIndex++) {
                    MapGroup mg = staticEntry.groupAt(grpIndex);

                    String txt = mg.name;
                    float meassureNameTextWidth = p.measureText(txt);
                    float meassureTextWidth = meassureNameTextWidth + paddingValue + iconValue;
                    if (meassureTextWidth > maxWidth) {
                        maxWidth = meassureTextWidth;
                    }

                    for (int at = 0; at < mg.groupCount(); at++) {
                        MapGroup mg1 = mg.groupAt(at);
                        txt = mg1.name;
                        meassureNameTextWidth = p.measureText(txt);
                        meassureTextWidth = meassureNameTextWidth + paddingValue + iconValue + infoIconValue;

                        if (meassureTextWidth > maxWidth)
                            maxWidth = meassureTextWidth;
                    }
                }
            }


        } else
            maxWidth = dm.widthPixels;

        return maxWidth;
    }

    /**
     * Responsible for switching between using the menu in an "icon" vs. "icon & name" form factor.
     */
    public void setText(boolean newValue) {
        // The flag is stored before animating because getChildView and getGroupView read it on
        // every bind to choose between the name and an empty label.
        showText = newValue;
        if (showText) {
            ViewGroup.LayoutParams params = getLayoutParams();

            // The target is recomputed on every call, so it follows the MapView's current config;
            // no animation starts when the width already matches.
            int toWidth = (int) maxWidth(activity, mOsmv.getConfiguration());

            if (params.width != toWidth) {
                Animation slideRight = new WidthAnimation(this, params.width, toWidth);

                slideRight.setDuration(ANIMATION_TIME);
                // The selection is copied from the MapView at both ends of the animation; the
                // final invalidate redraws rows once the width is settled.
                slideRight.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        selectedId = mOsmv.getSelectedId();
                        invalidate();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        selectedId = mOsmv.getSelectedId();
                    }

                });
                startAnimation(slideRight);
            }
        } else {
            ViewGroup.LayoutParams params = getLayoutParams();

            // Unlike the widening branch, this one checks for missing layout params and then
            // animates from the current width down to minMenuWidth.
            if (params != null && params.width != minMenuWidth) {
                Animation slideRight = new WidthAnimation(this, params.width, minMenuWidth);
                slideRight.setDuration(ANIMATION_TIME);

                startAnimation(slideRight);
            }
        }
    }

    /**
     * Runs after every adapter change, because a new adapter starts with all groups collapsed.
     */
    private void expandAllGroups() {
        if (adapter != null) {
            for (int at = 0; at < adapter.getGroupCount(); at++) {
                expandGroup(at);
            }
        }
    }

    /**
     * The MapView receives the group's name; other child types such as MapParameterDescriptor are
     * ignored.
     */
    void onNewOverlay(Object data) {
        if (data instanceof MapGroup) {
            MapGroup mg = (MapGroup) data;

            mOsmv.setNewOverlay(mg.name);
        }
    }

    /**
     * Rebuilds the adapter at once so the change shows without waiting for a new config;
     * postInvalidate schedules a redraw through the view's message queue.
     */
    public void showAdditionalContent(boolean value) {
        mShowContent = value;

        refreshList(activity, mOsmv != null ? mOsmv.getConfiguration() : null);

        postInvalidate();
    }

    /**
     * A new MenuAdapter is made on every call. Its constructor may add the weather group and the
     * link entry to the shared config, so a rebuild can change the MapView's configuration object.
     */
    private void refreshList(Context c, MapEngineConfig config) {
        if (mShowContent) {
            adapter = new MenuAdapter(c, config);
            setAdapter(adapter);
            expandAllGroups();
        } else {
            adapter = new MenuAdapter(c, null);
            setAdapter(adapter);
            expandAllGroups();
        }
    }

    /**
     * Returns null on API 14 and below; otherwise returns a one-entry group named by the
     * weather_link string, whose icon key STATIC_LINK_NAME lets clicks and icon lookup recognize
     * it.
     */
    static MapGroup staticLinkEntry(Context context, boolean showContent) {
        MapGroup ret = null;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) //Only on API levels above 14
        {
            ret = new MapGroup(null, context.getString(R.string.weather_link), 1);

            ret.setIconName(STATIC_LINK_NAME);
        }

        return ret;
    }

    public static MapGroup staticWeatherEntry(Context context) {
        // Builds a new group each call: the weather_general group with one child, weather_current,
        // whose icon key points at the cached weather drawable. Callers therefore never share an
        // instance.
        MapGroup ret = new MapGroup(null, context.getString(R.string.weather_general), 3);

        MapGroup entry = new MapGroup(null, context.getString(R.string.weather_current), 1);
        entry.setIconName(STATIC_WEATHER_NAME);

        ret.addGroup(entry);

        return ret;
    }

    /**
     * Any single tap, wherever it lands, switches back to the icon-only form.
     */
    private void myOnItemClick(int position) {
        setText(false);
        invalidate();
    }

    private void onLTRFling() {
        // showText is set before the rebuild so the new rows bind with names, not empty labels.
        showText = true;

        refreshList(activity, mOsmv.getConfiguration());
        expandAllGroups();  //make sure we don't miss to show a new submap

        setText(true);
        invalidate();

    }

    private void onRTLFling() {
        // Mirrors onLTRFling: names are cleared from the rebuilt rows, then the width animates
        // back to minMenuWidth.
        showText = false;

        refreshList(activity, mOsmv.getConfiguration());
        expandAllGroups();
        setText(false);
        invalidate();
    }

    @Override
    public void update(Observable observable, final Object data) {
        // Notifications may arrive on any thread, so the rebuild, which replaces the adapter and
        // expands groups, is posted to the UI thread. Payloads other than a MapEngineConfig are
        // ignored.
        if (data instanceof MapEngineConfig) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshList(activity.getBaseContext(), (MapEngineConfig) data);
                }
            });

        }
    }

    /**
     * Animates a view's layout width rather than drawing a transform, so the content next to the
     * menu is laid out again on every frame.
     */
    private static class WidthAnimation extends Animation {
        private int targetWidth;
        private View view;
        private int fromWidth;

        public WidthAnimation(View view, int fromWidth, int targetWidth) {
            this.view = view;
            this.targetWidth = targetWidth;
            this.fromWidth = fromWidth;


        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear interpolation between the two widths: from 80 to 400 px at interpolatedTime
            // 0.25 gives 80 + 320 * 0.25 = 160.
            int newWidth = (int) (fromWidth + (targetWidth - fromWidth) * interpolatedTime);

            // Writing the layout params alone does not resize the view; requestLayout makes the
            // new width take effect.
            view.getLayoutParams().width = newWidth;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework the view's bounds change while the animation runs.
            return true;
        }
    }

    /**
     * Private helper class to manage the gestures for our expandablelistview (fling right to left and vice-versa)
     *
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int pos = pointToPosition((int) e.getX(), (int) e.getY());

            myOnItemClick(pos);
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The empty first branch drops flings whose vertical travel exceeds
            // REL_SWIPE_MAX_OFF_PATH, so steep swipes toggle nothing. The other branches need both
            // enough horizontal distance and enough horizontal speed; which start point is larger
            // sets the direction.
            if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH) {
            } else if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
                //Right to left fling
                onRTLFling();

            } else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
                //Left To Right fling
                onLTRFling();

            }
            // Returning false leaves the fling unconsumed, so the list can still scroll with it.
            return false;
        }
    }

    //Private class to hold the view components so that we don't have to findById them everytime we update the listview
    private static class MapMenuHolder {
        /**
         * The holder saves the icon and text views; as a view tag, it also marks a view as a child
         * row, because group views carry no holder.
         */
        private final ImageView iv;
        private final TextView tv;

        public MapMenuHolder(View v) {
            this.iv = (ImageView) v.findViewById(R.id.menu_icon);
            this.tv = (TextView) v.findViewById(R.id.menu_text);

        }
    }

    /**
     * Adapter that integrates the configuration information into the ExpandableListView, based on
     * {@link android.widget.ExpandableListAdapter ExpandableListAdapter }.
     */
    private class MenuAdapter implements ExpandableListAdapter {

        /**
         * Registered observers are kept without duplicates and with access synchronized on the
         * list itself.
         */
        private List<DataSetObserver> observerList = new ArrayList<DataSetObserver>();

        private MapEngineConfig mConfig;
        private Context context;
        private MapGroup firstGroup;

        /**
         * The adapter edits the config it is given. The weather group goes in at index 0 only if
         * no group with the weather_general name exists, and the link entry goes at the end of the
         * last group only if its name is not yet found. These lookups keep repeated rebuilds from
         * adding duplicates.
         */
        public MenuAdapter(Context ctx, MapEngineConfig config) {
            mConfig = config;
            context = ctx;

            firstGroup = staticWeatherEntry(context);

            //Always add static entry to our menu

            if (config != null) {
                //if group is not already contained
                if (config.findGroup(context.getString(R.string.weather_general)) == null) {
                    config.addGroup(0, firstGroup);
                }
            }

            // With no config, the link entry goes into the adapter's own weather group, making it
            // child 1 there, which the click listener treats as goto.
            if (config == null)
                firstGroup.addGroup(staticLinkEntry(context, mShowContent));
            else if (config != null && config.findName(context.getString(R.string.weather_link)) == null)
                config.groupAt(config.groupCount() - 1).addGroup(staticLinkEntry(context, mShowContent));


        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object ret = null;

            MapGroup mg = (MapGroup) getGroup(groupPosition);

            if (mg != null) {
                if (childPosition >= mg.groupCount()) {
                    ret = mg.getMapParameter(childPosition - mg.groupCount());
                }
                else {
                    ret = mg.groupAt(childPosition);
                }
            }

            return ret;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {

            // Every child in a group gets the group's position as its id, which hasStableIds
            // reports as unstable.
            return groupPosition;
        }

        public void selectedId(String value) {
            selectedId = value;
        }

        private boolean useBig() {
            // Normal, large and extra-large screens count as big and use the high-resolution icon
            // paths.
            int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            return size >= Configuration.SCREENLAYOUT_SIZE_NORMAL;
        }

        private String iconName(MapEngineConfig config, MapGroup mg) {
            // Without a config the group's own icon name is the key; with one, the config builds
            // the full icon path, hi-res on big screens. The same key is used for the cache lookup
            // and for the load, so a finished load hits the cache next time.
            return config == null ? mg.getIconName() : useBig() ? config.getIconFullHires(mg) : config.getIconFull(mg);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // A recycled row whose icon still has a pending IconLoadTask is dropped and a new one
            // inflated, because that task would later put its bitmap into an ImageView that shows
            // a different row.
            View v = convertView;

            //Don't reuse a view whose icon is still being loaded
            if (v != null && v.getTag() instanceof MapMenuHolder) {

                ImageView aView = (ImageView) v.findViewById(R.id.menu_icon);

                if (aView.getTag() instanceof IconLoadTask) {
                    v = null;
                }
            }


            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.menu_entry, parent, false);
                v.setTag(new MapMenuHolder(v));
            }

            if (v != null && v.getTag() instanceof MapMenuHolder) {
                MapMenuHolder holder = (MapMenuHolder) v.getTag();
                Object o = getChild(groupPosition, childPosition);

                if (holder.tv != null && o != null && o instanceof MapGroup) {
                    MapGroup mg = (MapGroup) o;
                    // In icon-only mode the label is set to empty rather than hidden, so every row
                    // keeps the same layout.
                    holder.tv.setText((showText) ? mg.name : "");
                    Drawable fromCache = null;

                    // Link entries use the cached link icon in any group; in group 0 only the
                    // first child uses the cached weather icon, and group 0's other children skip
                    // the cache lookup.
                    if (mg.getIconName().equals(STATIC_LINK_NAME)) {
                        fromCache = bitmapManager.fetchDrawable(STATIC_LINK_NAME);
                    } else if (groupPosition == 0) {
                        if (childPosition == 0) {
                            fromCache = bitmapManager.fetchDrawable(STATIC_WEATHER_NAME);
                        }
                    } else if (mConfig != null)
                        fromCache = bitmapManager.fetchDrawable(iconName(mConfig, mg));

                    // On a cache miss, a load starts only when the config has an icon path for the
                    // group; the task is stored as the ImageView's tag, which marks the view as
                    // busy for later recycling.
                    if (fromCache != null) {
                        holder.iv.setImageDrawable(fromCache);

                    } else if (mConfig != null && mConfig.getIconFull(mg) != null) {
                        //Only create a new IconLoadTask if it is really necessary

                        if (holder.iv.getTag() instanceof IconLoadTask) {
                            ((IconLoadTask) holder.iv.getTag()).cancel(true);
                        }

                        IconLoadTask icnLoad = new IconLoadTask(context, holder.iv);

                        holder.iv.setTag(icnLoad);

                        icnLoad.execute(iconName(mConfig, mg));
                    }
                } else if (holder.tv != null && o != null && o instanceof MapParameterDescriptor) {
                    MapParameterDescriptor mp = (MapParameterDescriptor) o;
                    holder.tv.setText((showText) ? mp.getName() : "");
                }
            }

            return v;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            MapGroup mg = (MapGroup) getGroup(groupPosition);

            // Subgroups plus map parameters, matching the index split used by getChild; a missing
            // group has no children.
            return mg != null ? mg.groupCount() + mg.mapDescriptors().size() : 0;
        }

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            // The group id sits above bit 24 and the child id below it: group 2 with child id 2
            // gives 0x2000002.
            return (groupId << 24) | childId;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return groupId;
        }

        @Override
        public Object getGroup(int groupPosition) {

            // Without a config every position maps to the single built-in weather group, which
            // getGroupCount reports as the only group.
            return mConfig == null ? firstGroup : mConfig.groupAt(groupPosition);
        }

        @Override
        public int getGroupCount() {


            return mConfig == null ? 1 : mConfig.groupCount();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Group headers are inflated without a holder and find their label through
                // android.R.id.text1 on each bind.
                v = vi.inflate(R.layout.menu_group, parent, false);
            }
            if (v != null) {
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                Object o = getGroup(groupPosition);

                if (tv != null && o != null && o instanceof MapGroup) {
                    MapGroup mg = (MapGroup) o;
                    tv.setText(showText ? mg.name : "");
                }
            }

            return v;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            // Both branches return false, so the list never treats the menu as empty.
            if (mConfig == null) {
                return false;
            }

            return false;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                synchronized (observerList) {
                    if (observerList.indexOf(observer) == -1) {
                        observerList.add(observer);
                    }
                }
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            synchronized (observerList) {
                observerList.remove(observer);
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isChildSelectable per child, which answers true
            // for every child.
            return false;
        }
    }

    class IconLoadTask extends AsyncTask<String, Void, Bitmap> {
        private final Context context;
        private final ImageView iv;

        public IconLoadTask(Context ctx, ImageView imageView) {
            context = ctx;
            iv = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... downloadUrl) {
            Bitmap bitmap = null;

            String filename = ImageDownloader.filenameFromUrl(downloadUrl[0]);

            File file = new File(context.getCacheDir().getAbsolutePath(), filename);

            try (FileInputStream in = new FileInputStream(file)) {
                bitmap = BitmapFactory.decodeStream(in);

                if (bitmap != null) {
                    bitmapManager.add(new BitmapDrawable(context.getResources(), bitmap), downloadUrl[0]);

                    return bitmap;
                }
            } catch (IOException e) {
            } catch (OutOfMemoryError memoryError)
            {
                return null;
            }
            bitmap = ImageDownloader.downloadImage(downloadUrl[0]);


            // A downloaded bitmap is kept both on disk and in bitmapManager under the URL. A failed
            // download is not cached, so the row tries again.
            ImageDownloader.saveBitmap(context, downloadUrl[0], bitmap);
            if (bitmap != null)
                bitmapManager.add(new BitmapDrawable(context.getResources(), bitmap), downloadUrl[0]);

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The result, which may be null and then clears the image, goes into the row's icon;
            // clearing the tag marks the view as free for getChildView to reuse.
            if (iv != null) {
                iv.setImageBitmap(result);
                iv.setTag(null);
            }
        }

    }

}
