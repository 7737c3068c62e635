/*
 * Feeds a dashboard ListView from one mixed row list. The strings "ALERTS", "STATIONS_HEADER" and
 * "DOMAINS_HEADER" mark special rows, and Station, Domain and DomainValue objects fill the rest.
 * getItemViewType sorts each row into one of six kinds, so the list hands getView only a recycled
 * view of the same kind, and getView can cast that view's tag to the matching holder. On first use
 * getView inflates the layout and stores a holder in the tag. On every call it refills the holder
 * from the row object, or, for the alert row, from the shared User.
 */
package com.evveza.roadmaster;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evveza.roadmaster.model.Alert;
import com.evveza.roadmaster.model.Constants;
import com.evveza.roadmaster.model.Domain;
import com.evveza.roadmaster.model.DomainValue;
import com.evveza.roadmaster.model.Formatters;
import com.evveza.roadmaster.model.Helpers;
import com.evveza.roadmaster.model.Station;
import com.evveza.roadmaster.model.UnitManager;
import com.evveza.roadmaster.model.User;

import java.util.List;

public class DashboardListViewAdapter extends BaseAdapter
{
  /**
   * Application context, used for resources, preferences and formatting; inflating layouts goes
   * through mActivity instead.
   */
  private Context           mContext;
  private Activity          mActivity;
  /**
   * The caller's list itself, not a copy, so every position lookup reads its current contents.
   */
  private List<Object> mRows;
  /**
   * Supplies the map center, the radar overlay and the three alert lists drawn in the alert row.
   */
  private User              mUser;

  /**
   * When activity is null, mContext is left null as well.
   */
  public DashboardListViewAdapter(Activity activity, User user, List<Object> rows) {
    this.mActivity = activity;
    this.mContext = activity != null ? activity.getApplicationContext() : null;
    this.mRows = rows;
    this.mUser = user;
  }

  /**
   * For each alert list, a 24-period alert fills the large box with color and text. Other alerts
   * color the four small boxes in list order, and any after the fourth are skipped. The boxes are
   * first emptied, so a recycled row keeps nothing of the alerts it showed before.
   */
  private void updateAlertsRow(AlertsViewHolder holder) {
    // The map is reloaded on every bind, from the user's center point and radar overlay id, before
    // any box is drawn.
    holder.LoadMap(this.mUser.centerLocationLatitude, this.mUser.centerLocationLongitude, this.mUser.GetRadarOverlayId());
    // The night background color stands for an empty box.
    int empty = mContext.getResources().getColor(R.color.cell_night_background_color);
    for (View box : new View[] { holder.roadBoxView, holder.roadBox1View, holder.roadBox2View, holder.roadBox3View, holder.roadBox4View,
        holder.snowBoxView, holder.snowBox1View, holder.snowBox2View, holder.snowBox3View, holder.snowBox4View,
        holder.gustsBoxView, holder.gustsBox1View, holder.gustsBox2View, holder.gustsBox3View, holder.gustsBox4View })
      box.setBackgroundColor(empty);
    holder.roadBoxTextView.setText("");
    holder.snowBoxTextView.setText("");
    holder.gustsBoxTextView.setText("");
    // One index per category, reset before each list. It counts only alerts whose period is not
    // 24, so a 24-period alert anywhere in the list does not shift the small boxes. Example:
    // periods 3, 24, 6, 12, 18, 30 give box1 to 3, box2 to 6, box3 to 12 and box4 to 18, while 30
    // arrives at index 4 and matches no box.
    int boxPos = 0;

    for (Alert alert : this.mUser.roadConditionAlerts) {
      if (alert.period == 24) {
        holder.roadBoxView.setBackgroundColor(alert.color);
        holder.roadBoxTextView.setText(Formatters.FormatRoadCondition(this.mContext, alert.value));
        holder.roadBoxTextView.setTextColor(Helpers.getTextColorFromBackgroundColor(alert.color));
      } else {

        if (boxPos == 0)
          holder.roadBox1View.setBackgroundColor(alert.color);
        if (boxPos == 1)
          holder.roadBox2View.setBackgroundColor(alert.color);
        if (boxPos == 2)
          holder.roadBox3View.setBackgroundColor(alert.color);
        if (boxPos == 3)
          holder.roadBox4View.setBackgroundColor(alert.color);
        boxPos++;
      }

      // The title is set inside the loop, so it is written only when the list holds at least one
      // alert; an empty list leaves the view with its earlier text.
      holder.roadBoxTitleTextView.setText(mContext.getResources().getString(R.string.road));
    }

    boxPos = 0;
    for (Alert alert : this.mUser.snowAmountAlerts) {
      if (alert.period == 24) {
        holder.snowBoxView.setBackgroundColor(alert.color);
        // The snow value is parsed as a double before formatting, so a non-numeric alert value
        // throws NumberFormatException here; road values go to their formatter as strings.
        holder.snowBoxTextView.setText(Formatters.FormatSnowAmount(this.mContext, Double.parseDouble(alert.value)));
        holder.snowBoxTextView.setTextColor(Helpers.getTextColorFromBackgroundColor(alert.color));
      } else {

        if (boxPos == 0)
          holder.snowBox1View.setBackgroundColor(alert.color);
        if (boxPos == 1)
          holder.snowBox2View.setBackgroundColor(alert.color);
        if (boxPos == 2)
          holder.snowBox3View.setBackgroundColor(alert.color);
        if (boxPos == 3)
          holder.snowBox4View.setBackgroundColor(alert.color);
        boxPos++;
      }
      // The unit is put in brackets on a second line and read again on each bind, so a changed
      // unit setting shows on the next redraw.
      holder.snowBoxTitleTextView.setText(mContext.getResources().getString(R.string.snow) + "\n(" + Formatters.FormatSnowAmountUnit(this.mContext)
          + ")");
    }

    boxPos = 0;
    // Gust alerts come from the list chosen for the current gusts unit key, and the large box
    // shows their value through the unconverted formatter rather than a converting one.
    String unit = UnitManager.getGustsSpeedUnitKey(mContext);
    List<Alert> alerts = this.mUser.findWindGustsForUnit(unit);
    for (Alert alert : alerts) {
      if (alert.period == 24) {
        holder.gustsBoxView.setBackgroundColor(alert.color);
        holder.gustsBoxTextView.setText(Formatters.FormatWindSpeedUnconverted(this.mContext, Double.parseDouble(alert.value)));
        holder.gustsBoxTextView.setTextColor(Helpers.getTextColorFromBackgroundColor(alert.color));
      } else {
        if (boxPos == 0)
          holder.gustsBox1View.setBackgroundColor(alert.color);
        if (boxPos == 1)
          holder.gustsBox2View.setBackgroundColor(alert.color);
        if (boxPos == 2)
          holder.gustsBox3View.setBackgroundColor(alert.color);
        if (boxPos == 3)
          holder.gustsBox4View.setBackgroundColor(alert.color);
        boxPos++;
      }

      holder.gustsBoxTitleTextView.setText(mContext.getResources().getString(R.string.wind_gusts) + "\n("
          + Formatters.FormatGustsSpeedShortUnit(this.mContext) + ")");
    }
  }

  /**
   * For an offline station, the current-temperature cell shows a white box, "-" and no trend
   * arrow. Its minimum, condition and time cells are still filled from the station fields.
   */
  private void updateStationRow(StationViewHolder holder, Station station) {
    holder.stationNameTV.setText(station.name);
    holder.stationIdTV.setText(station.externalId);

    if (station.isOffline) {
      holder.temperatureBox.setBackgroundColor(Color.WHITE);
      holder.temperature.setText("-");
      holder.temperature.setTextColor(Helpers.getTextColorFromBackgroundColor(Color.WHITE));
      holder.trendIcon.setVisibility(View.INVISIBLE);
    } else {
      holder.temperatureBox.setBackgroundColor(station.roadTemperatureColor);
      holder.temperature.setText(Formatters.FormatTemperature(this.mActivity.getApplicationContext(), station.roadTemperatureValue));
      holder.temperature.setTextColor(Helpers.getTextColorFromBackgroundColor(station.roadTemperatureColor));
      // Each of the three checks sets the arrow for one trend value; after them the icon is made
      // visible in every online case.
      if (station.roadTemperatureTrend == Constants.TemperatureTrends.UP) {
        holder.trendIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.trend_arrow_up));
      }
      if (station.roadTemperatureTrend == Constants.TemperatureTrends.DOWN) {
        holder.trendIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.trend_arrow_down));
      }
      if (station.roadTemperatureTrend == Constants.TemperatureTrends.EQUAL) {
        holder.trendIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.trend_arrow_equal));
      }
      holder.trendIcon.setVisibility(View.VISIBLE);
    }

    holder.min.setBackgroundColor(station.roadTemperatureMinimumColor);
    holder.min.setText(Formatters.FormatTemperature(this.mActivity.getApplicationContext(), station.roadTemperatureMinimumValue));
    holder.min.setTextColor(Helpers.getTextColorFromBackgroundColor(station.roadTemperatureMinimumColor));

    holder.cond.setBackgroundColor(station.roadConditionColor);
    holder.cond.setText(Formatters.FormatRoadCondition(this.mContext, station.roadConditionValue));
    holder.cond.setTextColor(Helpers.getTextColorFromBackgroundColor(station.roadConditionColor));

    // Without a condition time the cell shows "-", so a recycled row does not keep the previous
    // station's time.
    if (station.roadConditionDtg != null) {
      holder.timeTextView.setText(Formatters.FormatLastRefreshTimeOnly(station.roadConditionDtg));
    } else {
      holder.timeTextView.setText("-");

    }
  }

  /**
   * Fills the row for one surface type of a domain: minimum road temperature and road condition
   * cells, each with text color chosen by Helpers for its background, then the condition time or
   * "-" when it is absent.
   */
  private void updateDomainValueRow(DomainValueViewHolder holder, DomainValue value) {
    holder.surfaceTypeTextView.setText(Formatters.StringForSurfaceType(this.mContext, value.surfaceType));

    holder.minimumTextView.setBackgroundColor(value.roadTemperatureMinimumColor);
    holder.minimumTextView.setText(Formatters.FormatTemperature(this.mActivity.getApplicationContext(), value.roadTemperatureMinimumValue));
    holder.minimumTextView.setTextColor(Helpers.getTextColorFromBackgroundColor(value.roadTemperatureMinimumColor));

    holder.conditionTextView.setBackgroundColor(value.roadConditionColor);
    holder.conditionTextView.setText(Formatters.FormatRoadCondition(this.mContext, value.roadConditionValue));
    holder.conditionTextView.setTextColor(Helpers.getTextColorFromBackgroundColor(value.roadConditionColor));

    if (value.roadConditionDtg != null) {
      holder.timeTextView.setText(Formatters.FormatLastRefreshTimeOnly(value.roadConditionDtg));
    } else {
      holder.timeTextView.setText("-");
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // Each branch inflates its layout only when convertView is null; otherwise it casts the tag,
    // which holds because the list recycles views only within the type given by getItemViewType.
    Object item = mRows.get(position);
    StationViewHolder stationHolder = null;
    DomainViewHolder domainHolder   = null;
    AlertsViewHolder alertHolder = null;
    StationsHeaderViewHolder stationsHeaderHolder = null;
    DomainsHeaderViewHolder domainsHeaderHolder = null;
    DomainValueViewHolder domainValueHolder = null;

    if (item instanceof String) {
      String stringId = (String) item;
      // String markers are compared ignoring case, the same way getItemViewType compares them.
      if (stringId.equalsIgnoreCase("ALERTS")) {
        if (convertView == null) {
          convertView = mActivity.getLayoutInflater().inflate(R.layout.dashboard_alerts, parent, false);
          alertHolder = new AlertsViewHolder(convertView).setContext(mActivity);
          convertView.setTag(alertHolder);
        } else {
          alertHolder = (AlertsViewHolder) convertView.getTag();
        }
        updateAlertsRow(alertHolder);
        // The background is set on every bind, so the alert row always gets the day color.
        convertView.setBackgroundColor(this.mContext.getResources().getColor(R.color.cell_day_background_color));
      }

      if (stringId.equalsIgnoreCase("STATIONS_HEADER")) {
        if (convertView == null) {
          convertView = mActivity.getLayoutInflater().inflate(R.layout.dashboard_header_stations, parent, false);
          stationsHeaderHolder = new StationsHeaderViewHolder();
          stationsHeaderHolder.connectViews(convertView);
          convertView.setTag(stationsHeaderHolder);
        } else {
          stationsHeaderHolder = (StationsHeaderViewHolder) convertView.getTag();
        }

        // Both labels replace the "%@" placeholder in their string resource with the current
        // temperature unit, rebuilt on each bind.
        stationsHeaderHolder.headerCurrent.setText(this.mActivity.getApplicationContext().getResources()
            .getString(R.string.dashboard_stations_header_current)
            .replace("%@", Formatters.FormatTemperatureUnit(this.mActivity.getApplicationContext())));
        stationsHeaderHolder.headerMinimum.setText(this.mActivity.getApplicationContext().getResources()
            .getString(R.string.dashboard_stations_header_minimum)
            .replace("%@", Formatters.FormatTemperatureUnit(this.mActivity.getApplicationContext())));

        // The row height is either header plus units or the header alone. The header-only height
        // hides the units line when prefs_show_units is off, which defaults to on. The heights are
        // the sections' own layout heights, so a row not yet laid out gets them too.
        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("prefs_show_units", true))
          params.height = stationsHeaderHolder.header.getLayoutParams().height + stationsHeaderHolder.units.getLayoutParams().height;
        else
          params.height = stationsHeaderHolder.header.getLayoutParams().height;

        convertView.setLayoutParams(params);
      }

      if (stringId.equalsIgnoreCase("DOMAINS_HEADER")) {
        if (convertView == null) {
          convertView = mActivity.getLayoutInflater().inflate(R.layout.dashboard_header_domains, parent, false);
          domainsHeaderHolder = new DomainsHeaderViewHolder(convertView);
          convertView.setTag(domainsHeaderHolder);
        } else {
          domainsHeaderHolder = (DomainsHeaderViewHolder) convertView.getTag();
        }

        domainsHeaderHolder.headerCurrent.setText(this.mActivity.getApplicationContext().getResources().getString(R.string.type));
        domainsHeaderHolder.headerMinimum.setText(this.mActivity.getApplicationContext().getResources()
            .getString(R.string.dashboard_domains_header_minimum)
            .replace("%@", Formatters.FormatTemperatureUnit(this.mActivity.getApplicationContext())));

        // The domains header applies the same height rule as the stations header, using its own
        // header and units sections.
        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("prefs_show_units", true))
          params.height = domainsHeaderHolder.header.getLayoutParams().height + domainsHeaderHolder.units.getLayoutParams().height;
        else
          params.height = domainsHeaderHolder.header.getLayoutParams().height;
        convertView.setLayoutParams(params);
      }
    }

    if (item instanceof Station) {
      if (convertView == null) {
        convertView = mActivity.getLayoutInflater().inflate(R.layout.station_cell, parent, false);
        stationHolder = new StationViewHolder(convertView);
        convertView.setTag(stationHolder);
      } else {
        stationHolder = (StationViewHolder) convertView.getTag();
      }

      updateStationRow(stationHolder, (Station) item);
    }

    if (item instanceof Domain) {
      if (convertView == null) {
        convertView = mActivity.getLayoutInflater().inflate(R.layout.domain_cell, parent, false);
        domainHolder = new DomainViewHolder();
        // DomainViewHolder has no constructor, so its single view is looked up here, once per
        // inflated row.
        domainHolder.domainNameTextView  = (TextView) convertView.findViewById(R.id.domain_cell_name);
        convertView.setTag(domainHolder);
      } else {
        domainHolder = (DomainViewHolder) convertView.getTag();
      }

      domainHolder.domainNameTextView.setText(((Domain) item).name);
      // Domain rows always get the night background, and isEnabled keeps them from being clicked.
      convertView.setBackgroundColor(this.mContext.getResources().getColor(R.color.cell_night_background_color));
    }

    if (item instanceof DomainValue) {
      if (convertView == null) {
        convertView = mActivity.getLayoutInflater().inflate(R.layout.domainvalue_cell, parent, false);
        domainValueHolder = new DomainValueViewHolder(convertView);
        convertView.setTag(domainValueHolder);
      } else {
        domainValueHolder = (DomainValueViewHolder) convertView.getTag();
      }

      updateDomainValueRow(domainValueHolder, (DomainValue) item);
    }

    return convertView;
  }

  /**
   * The value must exceed the largest type from getItemViewType, which returns 0 to 5.
   */
  @Override
  public int getViewTypeCount() {
    return 6;
  }

  /**
   * ALERTS maps to 0, STATIONS_HEADER to 1, Station to 2, DOMAINS_HEADER to 3, Domain to 4 and
   * DomainValue to 5. An unmatched string or any other object falls through to 0 and shares
   * recycled views with the alert row.
   */
  @Override
  public int getItemViewType(int position) {
    int type = 0;
    Object itemObject = mRows.get(position);
    if (itemObject instanceof String) {
      String stringId = (String) itemObject;
      if (stringId.equalsIgnoreCase("ALERTS"))
        return 0;
      if (stringId.equalsIgnoreCase("STATIONS_HEADER"))
        return 1;
      if (stringId.equalsIgnoreCase("DOMAINS_HEADER"))
        return 3;
    }
    if (itemObject instanceof Station)
      type = 2;
    else if (itemObject instanceof Domain)
      type = 4;
    else if (itemObject instanceof DomainValue)
      type = 5;
    return type;
  }

  @Override
  public int getCount() {
    return mRows.size();
  }

  @Override
  public Object getItem(int position) {
    return mRows.get(position);
  }

  /**
   * Every row reports id 0, so ids cannot tell rows apart.
   */
  @Override
  public long getItemId(int position) {
    return 0;
  }

  /**
   * Returning false makes the list ask isEnabled for each row.
   */
  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  /**
   * Marker strings and Domain rows cannot be clicked or selected; Station and DomainValue rows,
   * and any other object, can.
   */
  @Override
  public boolean isEnabled(int position) {
    Object item = mRows.get(position);
    return !(item instanceof String) && !(item instanceof Domain);
  }
}
