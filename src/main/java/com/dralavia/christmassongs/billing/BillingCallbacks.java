/*
 * One-method hook, onConnected, that both purchase dialogs implement with empty bodies.
 */
package com.dralavia.christmassongs.billing;

public interface BillingCallbacks {
    void onConnected();
}
