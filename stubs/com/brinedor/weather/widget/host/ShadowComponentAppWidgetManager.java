// Host gap: Robolectric's AppWidgetManager ignores updateAppWidget(ComponentName, RemoteViews) and
// partiallyUpdateAppWidget(int[], RemoteViews). Like Android, the first applies the views to every widget
// of that provider; the second merges them into the views kept for each widget and applies them to it.
package com.brinedor.weather.widget.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.Map;

@Implements(AppWidgetManager.class)
public class ShadowComponentAppWidgetManager extends ShadowAppWidgetManager {
    private final Map<Integer, RemoteViews> kept = new HashMap<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        kept.put(appWidgetId, views);
        super.updateAppWidget(appWidgetId, views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int id : appWidgetIds) {
            if (kept.containsKey(id)) {
                kept.get(id).mergeRemoteViews(views);
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            } else {
                updateAppWidget(id, views);
            }
        }
    }
}
