/*
 * Runnable that clears MainActivity's holdKey field, then sends the hold command to the site
 * through sendKey.
 */
package com.prinodor.app;

/** Clears the pending hold timer and sends the held-key command to the site. */
class HoldKeyRunnable implements Runnable {
    final MainActivity activity;

    HoldKeyRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.holdKey = null;
        activity.sendKey("hold");
    }
}
