// Does the host's part that Android does and Robolectric does not: runs the services that the widget
// starts and stops, installs and removes the main app (package, launch activity, bind target) and hands
// its package added/removed intents to InstallationReceiver. Shared by the tests and the example.
package com.brinedor.weather.widget.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.example.temperature.weather.WeatherDataService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

public final class Host {
    public static final String MAIN_APP = "com.example.temperature.weather";
    private static final String BIND_ACTION = MAIN_APP + ".WEATHER_DATA";

    private static Application app;
    private static ServiceController<WeatherClientService> client;
    private static int startId;

    /** A device without the main app: binding to it fails. */
    public static Application boot() {
        app = RuntimeEnvironment.getApplication();
        client = null;
        shadowOf(app).declareActionUnbindable(BIND_ACTION);
        return app;
    }

    /** Lets the main looper run, then starts and stops WeatherClientService as asked, until all is done. */
    public static void run() {
        ShadowApplication shadow = shadowOf(app);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent start = shadow.getNextStartedService();
            if (start != null) {
                if (client == null) {
                    client = Robolectric.buildService(WeatherClientService.class).create();
                }
                client.withIntent(start).startCommand(0, ++startId);
            } else if (shadow.getNextStoppedService() != null) {
                if (client != null) {
                    client.destroy();
                }
                client = null;
            } else {
                return;
            }
        }
    }

    public static int placeWidget() {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.weather_widget);
        run();
        return id;
    }

    public static View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    /** The last widget goes: Android tells the provider that it is disabled. */
    public static void removeWidget() {
        // Only the disabled broadcast is sent, and the widget stays placed in the shadow manager.
        // Android first sends ACTION_APPWIDGET_DELETED with the removed widget's id, and it drops
        // that widget.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(app, WidgetProvider.class)));
        run();
    }

    public static void installMainApp() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = MAIN_APP;
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        ((ShadowInstrumentation) Shadow.extract(ShadowInstrumentation.getInstrumentation())).getUnbindableActions().remove(BIND_ACTION);
        Intent bind = new Intent(BIND_ACTION).setPackage(MAIN_APP);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(MAIN_APP, WeatherDataService.class.getName()),
                Robolectric.setupService(WeatherDataService.class).onBind(bind));
        packageEvent(Intent.ACTION_PACKAGE_ADDED);
    }

    public static void removeMainApp() {
        shadowOf(app.getPackageManager()).deletePackage(MAIN_APP);
        shadowOf(app).declareActionUnbindable(BIND_ACTION);
        packageEvent(Intent.ACTION_PACKAGE_REMOVED);
    }

    private static void packageEvent(String action) {
        // The receiver is called directly with only the action and the package URI. It gets none
        // of the extras that Android puts on these package broadcasts, such as EXTRA_UID.
        new InstallationReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + MAIN_APP)));
        run();
    }
}
