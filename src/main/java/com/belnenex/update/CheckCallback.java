/*
 * Receives the result of an update check or install, posted on the main thread.
 */
package com.belnenex.update;

public interface CheckCallback {
    void onSuccess(ServerInfo serverInfo);
    void onError(UpdateException e);
}
