/*
 * Listener receiving the updated User after a dashboard refresh, or an integer failure reason.
 */
package com.evveza.roadmaster.model;

import java.util.EventListener;

public interface IDashboardFeedEventListener extends EventListener {
    void onDashboardDataUpdated(User user);
    void onDashboardDataUpdateFailed(int reason);
}
