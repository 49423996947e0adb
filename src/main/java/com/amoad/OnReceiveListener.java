/*
 * Callback that receives a zone id together with its AMoAdResult.
 */
package com.amoad;

interface OnReceiveListener {
    void onReceive(String zoneId, AMoAdResult result);
}
