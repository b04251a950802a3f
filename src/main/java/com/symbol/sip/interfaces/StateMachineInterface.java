package com.symbol.sip.interfaces;

/**
 * Single entry point through which events of any type are posted.
 */
public interface StateMachineInterface {
    void postEvent(Object obj);
}
