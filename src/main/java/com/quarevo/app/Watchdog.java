package com.quarevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** SKELETON */
public class Watchdog extends BroadcastReceiver {
    public static void schedule(Context c) {}
    @Override public void onReceive(Context c, Intent i) {}
}
