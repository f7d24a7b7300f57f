package com.quarevo.app;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** SKELETON */
public class GuardWidget extends AppWidgetProvider {
    public static void refresh(Context c) {}
}
