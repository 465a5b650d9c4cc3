/*
 * Started service that turns widget actions into work. A weather request binds to the main app's
 * service once and then sends a Messenger message whose reply arrives in onWeather on the main
 * thread. Refresh and alarm actions are passed to WidgetProvider.broadcastAction, and widget or
 * settings clicks to WidgetProvider.launchMainApp. mainApp and bound are shared by the connection
 * callbacks and onStartCommand, all of which run on the main thread.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.PrefsUtils;

/**
 * The main app's client: asks it for weather over a Messenger and hands the answer to the widget;
 * also runs the widget's clicks and the periodic alarm.
 */
public class WeatherClientService extends Service {
    public static final String REQUEST_WEATHER_DATA =
            "com.weather.widget.WeatherClockWidgetSamsungservice.REQUEST_WEATHER_DAT";

    /**
     * Null until the connection comes up and again after it drops; requestWeather must only run
     * while it is set.
     */
    private Messenger mainApp;
    /**
     * True once bindService has succeeded; it stops a second bind and tells onDestroy whether to
     * unbind.
     */
    private boolean bound;

    /**
     * Each reply arrives on the main looper, so onWeather never runs at the same time as
     * onStartCommand.
     */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        onWeather(msg.getData());
        return true;
    }));

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mainApp = new Messenger(service);
            // The request that caused the bind is sent here, because onStartCommand had no
            // connection to send it on.
            requestWeather();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mainApp = null;
        }
    };

    public static void startAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent becomes the empty string and a missing action becomes
        // "null"; neither matches a case, so nothing happens.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        switch (action) {
            case REQUEST_WEATHER_DATA:
                if (mainApp != null) {
                    requestWeather();
                } else if (!bound) {
                    // Binds once; the request goes out when the connection comes up.
                    bound = bindService(new Intent("com.example.temperature.weather.WEATHER_DATA")
                            .setPackage("com.example.temperature.weather"), connection, BIND_AUTO_CREATE);
                }
                break;
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
            case "com.weather.widget.WeatherClockWidgetSamsung.CLICK_REFRESH":
                WidgetProvider.broadcastAction(this, action);
                break;
            case "com.weather.widget.WeatherClockWidgetSamsung.CLICK_WIDGET":
            case "com.weather.widget.WeatherClockWidgetSamsung.CLICK_SETTING":
                new WidgetProvider().launchMainApp(this);
                break;
        }
        // The service is not restarted after its process is killed; the next widget action starts
        // it again.
        return START_NOT_STICKY;
    }

    private void requestWeather() {
        Message msg = Message.obtain();
        // The message carries no payload; replyTo alone tells the main app where to send its
        // answer.
        msg.replyTo = replyTo;
        try {
            mainApp.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void onWeather(Bundle data) {
        // Without the service's class loader, the bundle cannot rebuild WeatherSetModel and its
        // nested types when it unparcels them.
        data.setClassLoader(getClassLoader());
        WeatherSetModel weatherSetModel = data.getParcelable("INTENT_KEY_DATA");
        App.getInstance().setWeatherConfig((WeatherConfig) data.getSerializable("INTENT_KEY_CONFIG"));
        WeatherDataManager.getInstance(this).setCachedWeather(weatherSetModel);
        String background = data.getString("KEY_LASTEST_WIDGET_BACKGROUND");
        // A missing background leaves the stored one in place.
        if (background != null) {
            PrefsUtils.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", background);
        }
        // Sent only after both stores above, so a receiver that reads the cache or App's config
        // sees this answer.
        sendBroadcast(new Intent("com.weather.widget.WeatherClockWidgetSamsung.ACTION_UPDATE_WEATHER")
                .putExtra("INTENT_KEY_DATA", weatherSetModel));
    }

    @Override
    public void onDestroy() {
        if (bound) {
            // Unbinds only when bindService succeeded.
            unbindService(connection);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
