/*
 * Start and stop contract shared by the network and coexistence observers.
 */
package com.symbol.wsm.android.te.ua;

public interface ResourceObserver {

    void startObserver();
    void stopObserver(Object... args);

}
