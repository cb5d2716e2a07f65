/*
 * Receives a Locker's events: changed file text, reached timeout, or a read or write failure.
 */
package com.belribex;

public interface LockerCallback {    
    public void onChange(String contents);
    public void onTimeout();
    public void onError(String message);
}
