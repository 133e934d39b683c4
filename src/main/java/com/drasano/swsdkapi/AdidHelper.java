/*
 * Callback interface whose single method onGetAdid receives the adid string.
 */
package com.drasano.swsdkapi;

public interface AdidHelper {
    void onGetAdid(String adid);
}
