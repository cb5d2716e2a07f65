/*
 * Lets Runner's caller react to a finished launch or a failure message.
 */
package com.belribex;

public interface RunnerCallback {    
    public void onComplete();
    public void onError(String message);
}
