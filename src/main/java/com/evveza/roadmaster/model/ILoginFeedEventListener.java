/*
 * Listener receiving the User on login success, or an integer reason on failure.
 */
package com.evveza.roadmaster.model;

import java.util.EventListener;

public interface ILoginFeedEventListener extends EventListener {
    void onLoginSucceeded(User user);
    void onLoginFailed(int reason);
}
