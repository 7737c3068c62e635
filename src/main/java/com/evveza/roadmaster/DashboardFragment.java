/*
 * Shows the signed-in user's dashboard as a pull-to-refresh list and keeps it current. RefreshData
 * shows a progress dialog, registers this fragment with the global DataManager and starts a
 * download. The download ends in onDashboardDataUpdated or onDashboardDataUpdateFailed, and both
 * hand a user to DatabaseBackgroundPreparer, which flattens it into rows off the UI thread and
 * then installs them through updateViewWith. mDialog doubles as the in-flight marker: a new
 * refresh starts only while it is null, and it is cleared when a load completes or fails. While
 * the fragment is resumed, a once-per-second Timer updates the header subtitle and requests
 * refreshes when the data is old or a failed load is due for a retry.
 */
package com.evveza.roadmaster;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.markupartist.android.widget.PullToRefreshListView;
import com.evveza.roadmaster.model.Constants;
import com.evveza.roadmaster.model.DataManager;
import com.evveza.roadmaster.model.Domain;
import com.evveza.roadmaster.model.DomainValue;
import com.evveza.roadmaster.model.Formatters;
import com.evveza.roadmaster.model.IDashboardFeedEventListener;
import com.evveza.roadmaster.model.Station;
import com.evveza.roadmaster.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DashboardFragment extends Fragment implements IDashboardFeedEventListener {
    private static final String TAG = DashboardFragment.class.getSimpleName();
    private static View view;
    private MainActivity mActivity;
    private ProgressDialog mDialog;
    private PullToRefreshListView mListView;
    private Timer mTimer;
    private boolean mLastRefreshFailed = false;
    private int mLastRefreshFailedCounter = 0;

    /**
     * Turns a User into the mixed row list the adapter renders, then swaps it into the list on the
     * UI thread.
     */
    class DatabaseBackgroundPreparer extends AsyncTask<User, Void, List<Object>> {
        private User mLastUser;

        DatabaseBackgroundPreparer() {
        }

        @Override
        protected List<Object> doInBackground(User... usersList) {
            // Row order per user: an "ALERTS" marker, then "STATIONS_HEADER" and each station if
            // there are any, then "DOMAINS_HEADER" and each domain followed by its values. For
            // example, 2 stations and 1 domain with 3 values give 1+1+2+1+1+3 = 9 rows; a null
            // user gives only "ALERTS".
            List<Object> rows = new ArrayList();
            for (int x = 0; x < usersList.length; x++) {
                User user = usersList[x];
                // With several users, the rows are appended and mLastUser ends up as the last one
                // processed; onPostExecute uses it for the adapter and the refresh label.
                this.mLastUser = user;
                rows.add("ALERTS");
                if (user != null) {
                    if (user.stations != null && user.stations.size() > 0) {
                        rows.add("STATIONS_HEADER");
                        for (Station station : user.stations) {
                            rows.add(station);
                        }
                    }
                    if (user.domains != null && user.domains.size() > 0) {
                        rows.add("DOMAINS_HEADER");
                        for (Domain domain : user.domains) {
                            rows.add(domain);
                            for (DomainValue value : domain.values) {
                                rows.add(value);
                            }
                        }
                    }
                }
                // Cancellation is checked only after a user is fully added, so the rows returned
                // never stop halfway through a user.
                if (isCancelled()) {
                    break;
                }
            }
            return rows;
        }

        @Override
        protected void onPostExecute(List<Object> result) {
            // Runs on the UI thread. Dismissing and nulling mDialog here is what lets the next
            // RefreshData call start.
            DashboardFragment.this.mListView.prepareForRefresh();
            DashboardFragment.this.updateViewWith(this.mLastUser, result);
            DashboardFragment.this.mListView.onRefreshComplete(Formatters.FormatLastRefreshDate(this.mLastUser.lastUpdate));
            if (DashboardFragment.this.mDialog != null) {
                DashboardFragment.this.mDialog.dismiss();
                DashboardFragment.this.mDialog = null;
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is held in a static field; it is first detached from any old parent so
        // it is never attached twice. If inflation throws InflateException, the previous static
        // view is returned.
        if (DashboardFragment.view != null) {
            ViewGroup parent = (ViewGroup) DashboardFragment.view.getParent();
            if (parent != null) {
                parent.removeView(DashboardFragment.view);
            }
        }
        try {
            DashboardFragment.view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        } catch (InflateException e) {
        }
        return DashboardFragment.view;
    }

    /**
     * Both subtitle helpers below show the last refresh date plus the customer name in
     * parentheses; they differ only in the boolean passed to setSubtitle, true for the outdated
     * warning and false for the normal header.
     */
    private void ShowLoading() {
        if (this.mActivity != null) {
            this.mActivity.mHeaderView.setSubtitle(getResources().getText(R.string.dialog_pleasewaitloading), true);
        }
    }

    private void ShowDataOutdatedWarning() {
        if (this.mActivity != null) {
            this.mActivity.mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(DataManager.GetGlobalDataManager().user.lastUpdate) + (" (" + DataManager.GetGlobalDataManager().user.customerName + ")"), true);
        }
    }

    private void ShowDefaultHeader() {
        if (this.mActivity != null) {
            this.mActivity.mHeaderView.setSubtitle(Formatters.FormatLastRefreshDate(DataManager.GetGlobalDataManager().user.lastUpdate) + (" (" + DataManager.GetGlobalDataManager().user.customerName + ")"), false);
        }
    }

    private void RefreshData(boolean showDialog) {
        // Needs no dialog already showing and an attached activity, so overlapping pull, resume
        // and timer requests are dropped while one load runs. The dialog is shown whatever
        // showDialog is; the flag is only passed to the download.
        if (this.mDialog == null && getActivity() != null) {
            this.mDialog = new ProgressDialog(getActivity());
            this.mDialog.setMessage(getResources().getText(R.string.dialog_pleasewaitloading));
            this.mDialog.setCancelable(false);
            this.mDialog.show();
            ShowLoading();
            // The listener is set before the download starts, so the completion callbacks come
            // back to this fragment.
            DataManager.GetGlobalDataManager().setDashboardFeedEventListener(this);
            DataManager.GetGlobalDataManager().downloadDashboardFeedAsync(showDialog);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mActivity = (MainActivity) getActivity();
        // The list is found through the activity rather than the fragment's view. Pulling the list
        // always requests a refresh.
        this.mListView = (PullToRefreshListView) getActivity().findViewById(R.id.dashboard_listview);
        this.mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DashboardFragment.this.RefreshData(true);
            }
        });
        this.mListView.setCacheColorHint(getResources().getColor(R.color.cell_day_background_color));
        this.mListView.setVerticalFadingEdgeEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled Timer cannot schedule again, so it is nulled here and onResume creates a new
        // one.
        if (this.mTimer != null) {
            this.mTimer.cancel();
            this.mTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a logged-in user, the dashboard closes its activity instead of loading.
        if (DataManager.GetGlobalDataManager().user == null) {
            this.mActivity.finish();
            return;
        }
        this.mListView.invalidateViews();
        RefreshData(false);
        if (this.mTimer == null) {
            this.mTimer = new Timer();
        }
        // Ticks once per second: updates the header and triggers reloads when data is old
        this.mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (DataManager.GetGlobalDataManager().user != null) {
                    Date now = new Date();
                    // Age is in milliseconds and is divided by 1000 before each threshold check;
                    // for example, a lastUpdate 90,500 ms ago counts as 90 seconds.
                    final long dataAge = now.getTime() - DataManager.GetGlobalDataManager().user.lastUpdate.getTime();
                    // The header is left alone while the dialog is up, so the loading subtitle
                    // from ShowLoading stays visible.
                    if (DashboardFragment.this.mDialog == null) {
                        DashboardFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // data older than 10 minutes counts as outdated
                                if (dataAge / 1000 >= Constants.DATA_TIMEOUT_THRESHOLD) {
                                    DashboardFragment.this.ShowDataOutdatedWarning();
                                } else {
                                    DashboardFragment.this.ShowDefaultHeader();
                                }
                            }
                        });
                    }
                    boolean refreshMe = false;
                    // While a failure is pending, the age-based refresh is skipped and only the
                    // failure counter can trigger a reload.
                    if (DashboardFragment.this.mLastRefreshFailed) {
                        // after a failure, retry once 120 ticks have passed
                        DashboardFragment.this.mLastRefreshFailedCounter = DashboardFragment.this.mLastRefreshFailedCounter + 1;
                        if (DashboardFragment.this.mLastRefreshFailedCounter >= Constants.DATA_AUTO_REFRESH_ON_FAILED) {
                            refreshMe = true;
                        }
                    } else if (dataAge / 1000 >= Constants.DATA_AUTO_REFRESH) {
                        refreshMe = true;
                    }
                    if (refreshMe) {
                        // RefreshData builds a dialog, so it is posted to the UI thread. If a load
                        // is still running, the mDialog check in RefreshData ignores the request.
                        DashboardFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DashboardFragment.this.RefreshData(true);
                            }
                        });
                    }
                }
            }
        }, 0, 1000);
    }

    public void updateViewWith(User user, List<Object> dashboardValues) {
        Activity activity = getActivity();
        if (activity != null) {
            // A new adapter and click listener are set on each update; nothing happens if the
            // fragment is no longer attached.
            final DashboardListViewAdapter adapter = new DashboardListViewAdapter(getActivity(), user, dashboardValues);
            this.mListView.setAdapter(adapter);
            this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View row, int position, long rowId) {
                    Object item = DashboardFragment.this.mListView.getItemAtPosition(position);
                    // Tapping a station opens ForecastsActivity with its STATION_ID; tapping a
                    // domain value opens it with DOMAIN_NAME and SURFACE_TYPE, and other rows do
                    // nothing.
                    if (item instanceof Station) {
                        Station station = (Station) item;
                        Intent intent = new Intent(DashboardFragment.this.getActivity(), ForecastsActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("STATION_ID", station.stationId);
                        intent.putExtras(bundle);
                        DashboardFragment.this.startActivity(intent);
                    }
                    if (item instanceof DomainValue) {
                        DomainValue domainValue = (DomainValue) item;
                        Domain domain = null;
                        // the owning domain is the nearest Domain row above this value
                        for (int i = position - 1; i >= 0; i--) {
                            Object previousItem = adapter.getItem(i);
                            if (previousItem instanceof Domain) {
                                domain = (Domain) previousItem;
                                break;
                            }
                        }
                        // Nothing opens if no Domain row is found above the value.
                        if (!(domain == null || domainValue == null)) {
                            Intent intent = new Intent(DashboardFragment.this.getActivity(), ForecastsActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("DOMAIN_NAME", domain.name);
                            bundle.putString("SURFACE_TYPE", domainValue.surfaceType);
                            intent.putExtras(bundle);
                            DashboardFragment.this.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDashboardDataUpdateFailed(int statuscode) {
        if (this.mDialog != null) {
            this.mDialog.dismiss();
            this.mDialog = null;
        }
        // Resetting the counter starts the retry countdown used by the timer; each further failure
        // restarts it from zero.
        this.mLastRefreshFailedCounter = 0;
        this.mLastRefreshFailed = true;
        // Some status codes end the session: the user is logged out and the activity closes
        // without rebuilding the list.
        if (DataManager.ShouldLogoutForStatuscode(statuscode)) {
            DataManager.GetGlobalDataManager().LogoutCurrentUser(statuscode);
            this.mActivity.finish();
            return;
        }
        DataManager.ShowAlertDialog(this.mActivity, statuscode);
        // Stops the pull animation, then rebuilds the list from the cached global user so the last
        // known data stays on screen after the error dialog.
        this.mListView.onRefreshComplete();
        new DatabaseBackgroundPreparer().execute(new User[]{DataManager.GetGlobalDataManager().user});
    }

    @Override
    public void onDashboardDataUpdated(User user) {
        // Clearing the flag returns the timer to age-based refreshing. The dialog stays until
        // DatabaseBackgroundPreparer has installed the new rows.
        this.mLastRefreshFailed = false;
        new DatabaseBackgroundPreparer().execute(new User[]{user});
        ShowDefaultHeader();
    }
}
