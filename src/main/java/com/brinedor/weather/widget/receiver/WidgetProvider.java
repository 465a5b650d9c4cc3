/*
 * Renders and maintains the home-screen weather widget. onReceive dispatches the custom
 * broadcasts. New weather data is drawn by updateWidget, and a skin change redraws the background.
 * A refresh click shows a progress view for five seconds while re-arming the periodic alarm.
 * Main-app install or removal switches the corner button and click targets between two forms.
 * updateWidget resets every instance to the base layout and then stacks partial updates on top:
 * background, button and click bindings, and finally current conditions with up to four hourly and
 * four daily entries.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.EventTracker;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.AppStateUtils;
import com.brinedor.weather.widget.util.FontUtils;
import com.brinedor.weather.widget.util.PrefsUtils;
import com.brinedor.weather.widget.util.DateUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Set by updateWidget once it gets a model with a weather part; onUpdate reads it to decide
     * whether to draw from the cache. It lives on this provider object, so it only reflects calls
     * made on the same instance.
     */
    private boolean hasWeatherData = false;
    /**
     * Written and read only inside applyBackground.
     */
    private String backgroundPath;

    /**
     * Sends an implicit broadcast that carries only the action string, so receivers match it by
     * intent filter. Any failure to send is printed and dropped, so callers never see an
     * exception.
     */
    public static void broadcastAction(Context context, String action) {
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The superclass handles the standard widget actions and calls onUpdate, onEnabled,
        // onDeleted or onDisabled; the custom actions below are checked afterwards.
        super.onReceive(context, intent);
        final String action = intent.getAction();

        // Each custom action is matched by its full string; any other action, the standard widget
        // ones included, gets no further handling here.
        switch (action) {
            case "com.weather.widget.WeatherClockWidgetSamsung.ACTION_UPDATE_WEATHER":// 更新天气
                WeatherSetModel weatherSetModel = intent
                        .getParcelableExtra("INTENT_KEY_DATA");
                // The parcelled model is drawn into every instance; if the extra is absent,
                // updateWidget returns without drawing.
                updateWidget(context, -1, weatherSetModel);
                break;
            case "com.weather.widget.WeatherClockWidgetSamsung.CLICK_SKIN":// 皮肤
                applyBackground(context);
                break;
            case "com.weather.widget.WeatherClockWidgetSamsung.CLICK_REFRESH":// 主动刷新
                EventTracker.logEvent("点击刷新按钮");
                refreshWidget(context);
                break;
            case "com.weather.widget.WeatherClockWidgetSamsung.INSTALLED_MAINAPP":
                // Install shows the settings icon in the corner and binds the body click; removal
                // below shows the logo instead, through the variant that catches binding errors.
                showSettingsButton(context);
                bindWidgetClick(context);
                break;
            case "com.weather.widget.WeatherClockWidgetSamsung.REMOVE_MAINAPP":
                EventTracker.logEvent("移除主天气app");
                showWeatherLogo(context);
                bindWidgetClickSafely(context);
                break;
        }
    }

    /**
     * A missing or empty preference leaves the background as it is. Otherwise the bitmap is
     * rounded with radius 2 and pushed to all instances as a separate, partial update.
     */
    private void applyBackground(Context context) {
        backgroundPath = PrefsUtils.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);

        if (backgroundPath != null && !"".equals(backgroundPath)) {
            RemoteViews remoteviews = new RemoteViews(context.getPackageName(),
                    R.layout.weather_widget);

            Bitmap bg = BitmapUtils.decodeBitmap(backgroundPath);
            bg = BitmapUtils.toRoundedBitmap(bg,
                    2);

            remoteviews.setImageViewBitmap(R.id.widget_background, bg);
            ComponentName cn = new ComponentName(context,
                    WidgetProvider.class);
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                    AppWidgetManager.getInstance(context).getAppWidgetIds(cn), remoteviews);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // activatePeriodicAlarm starts the service before setting the alarm, so each onUpdate also
        // requests fresh data at once.
        PeriodicRefreshReceiver.activatePeriodicAlarm(context);

        // 强制更新天气
        if (!hasWeatherData) {
            // The cached model lets a placed or re-updated widget show data while the new request
            // runs; with no cache the layout is left as it is.
            WeatherSetModel weatherSetModel = WeatherDataManager.getInstance(context).getCachedWeather();// 缓存数据
            if(weatherSetModel!=null){
                updateWidget(context, 0, weatherSetModel);
            }
        }

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventTracker.logEvent("添加桌面小部件");
        // The first instance arms the alarm; onDisabled cancels it when the last one goes.
        PeriodicRefreshReceiver.activatePeriodicAlarm(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        EventTracker.logEvent("移除桌面小部件");
        // The service is stopped and the alarm cancelled before the superclass call.
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicAlarm(context);
        super.onDisabled(context);
    }

    /**
     * Gives instant feedback for a refresh tap: one partial update hides the refresh icon and
     * shows the progress view. A timer restores both after 5,000 ms, whether or not new data has
     * arrived. The fetch itself comes from activatePeriodicAlarm, which starts the service.
     */
    private void refreshWidget(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.weather_widget);
        ComponentName cn = new ComponentName(context,
                WidgetProvider.class);
        views.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        views.setViewVisibility(R.id.progress, View.VISIBLE);
        PeriodicRefreshReceiver.activatePeriodicAlarm(context);
        // Each call creates its own Timer for this one-shot restore; the task cancels it, so its
        // thread ends.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The restore builds fresh RemoteViews instead of reusing the outer ones, which
                // still carry the progress state.
                RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.weather_widget);
                ComponentName cn = new ComponentName(context,
                        WidgetProvider.class);

                views.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                views.setViewVisibility(R.id.progress, View.GONE);

                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                        AppWidgetManager.getInstance(context).getAppWidgetIds(cn), views);
                timer.cancel();
            }
        };

        // The 5,000 ms delay lets the progress update below land first, even though it is
        // scheduled earlier.
        timer.schedule(task, 5000);

        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(cn), views);
    }

    /**
     * Draws one WeatherSetModel into every instance of this provider. It first pushes a full
     * update with the base layout, then smaller partial updates from helper calls, and finally the
     * views built here in one partial update.
     */
    public void updateWidget(Context context, int appWidgetId,
                             WeatherSetModel weatherSetModel) {

        // If there is no model or no current-weather part, nothing is drawn and hasWeatherData is
        // left unchanged.
        if (null == weatherSetModel || weatherSetModel.getWeatherModel() == null) {
            return;
        }
        WeatherModel weatherModel = weatherSetModel.getWeatherModel();

        // The flag is set before the config check, so a missing config still counts as having data
        // even though nothing is drawn.
        hasWeatherData = true;
        WeatherConfig config = App.getInstance().getWeatherConfig();
        if(config==null){
            return ;
        }

        ComponentName cn = new ComponentName(context,
                WidgetProvider.class);
        // Every change below is recorded in these views and applied together by the last call of
        // the method.
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        // Every instance starts again from the plain layout; the updates below add to it.
        AppWidgetManager.getInstance(context).updateAppWidget(cn,
                new RemoteViews(context.getPackageName(), R.layout.weather_widget));

        views.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        views.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        views.setViewVisibility(R.id.loading_error, View.GONE);

        // City and description go in as plain text; only the temperature takes the bitmap route.
        views.setTextViewText(R.id.city, weatherModel.getCity());
        views.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());

        // This call and the click bindings below each push their own partial update to all
        // instances before the one at the end of this method.
        applyBackground(context);

        // This dimension in pixels becomes the text size when the temperature is drawn into a
        // bitmap.
        int sp = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);

        views.setImageViewResource(R.id.icon_weather, getWeatherIconResource(weatherModel.getWeatherIconID()));

        // Generate temperature bitmap.
        if(config.getTemperatureUnit()==0){
            Bitmap temperatureBitmap = BitmapUtils.textToBitmap(context, String.format(Locale.ENGLISH, "%d°", (int)weatherModel.getCurrentTemp()),
                    FontUtils.getTemperatureTypeface(), sp, Color.WHITE);
            views.setImageViewBitmap(R.id.temp, temperatureBitmap);
        }else{
            Bitmap temperatureBitmap = BitmapUtils.textToBitmap(context, String.format(Locale.ENGLISH, "%d°", (int)weatherModel.getCurrentTempFah()),
                    FontUtils.getTemperatureTypeface(), sp, Color.WHITE);
            views.setImageViewBitmap(R.id.temp, temperatureBitmap);
        }
        // The refresh click is attached to views, so it only takes effect with the final update of
        // this method.
        bindClickHandlers(context, views);

        // Hourly items go into views before the daily ones; the same final update applies both.
        updateHourlyForecast(views, weatherSetModel, context, config);

        // 设置5天预报
        WeatherDailyModel weatherDailyModel = weatherSetModel.getDailyModel();
        // Without a daily model or list, the max/min text and the day row are not touched by this
        // update.
        if ((weatherDailyModel != null) && (weatherDailyModel.getWeathers() != null)) {

            List<WeatherDailyModel.WeatherDailyInfo> wDailyInfoList;
            // Only the first five days are kept; for example, seven entries keep indices 0 to 4.
            if ((weatherDailyModel.getWeathers()
                    .size()) > 5) {
                wDailyInfoList = weatherDailyModel
                        .getWeathers()
                        .subList(0, 5);
            } else {
                wDailyInfoList = weatherDailyModel.getWeathers();
            }
            // addView appends to what the live widget already holds, so the row is cleared first
            // to stop items from earlier updates piling up.
            views.removeAllViews(R.id.ll_week);
            for (int i = 0; i < wDailyInfoList.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo weatherDay = wDailyInfoList
                        .get(i);
                // Day 0 fills the max/min line of the main block instead of a row item, so five
                // days give at most four row items; the unit choice follows the same rule as the
                // current temperature.
                if (i == 0) {
                    if(config.getTemperatureUnit()==0){
                        views.setTextViewText(
                                R.id.max_min,
                                String.format(Locale.ENGLISH,
                                        "%d°/%d°",
                                        (int) weatherDay.getTempMax(),
                                        (int) weatherDay.getTempMin()));
                    }else{
                        views.setTextViewText(
                                R.id.max_min,
                                String.format(Locale.ENGLISH,
                                        "%d°/%d°",
                                        (int) weatherDay.getTempMaxFah(),
                                        (int) weatherDay.getTempMinFah()));
                    }
                } else {
                    RemoteViews weekItem = new RemoteViews(context.getPackageName(),
                            R.layout.item);
                    if(config.getTemperatureUnit()==0){
                        weekItem.setTextViewText(
                                R.id.item_temp,
                                String.format(Locale.ENGLISH,
                                        "%d°/%d°",
                                        (int) weatherDay.getTempMax(),
                                        (int) weatherDay.getTempMin()));
                    }else{
                        weekItem.setTextViewText(
                                R.id.item_temp,
                                String.format(Locale.ENGLISH,
                                        "%d°/%d°",
                                        (int) weatherDay.getTempMaxFah(),
                                        (int) weatherDay.getTempMinFah()));
                    }
                    // Each later day gets a weekday label from its dt value and its own icon from
                    // the same id table.
                    weekItem.setTextViewText(R.id.item_week,
                            DateUtils.formatWeekday(
                                    weatherDay.getDt()));
                    weekItem.setImageViewResource(
                            R.id.item_weather,
                            getWeatherIconResource(weatherDay
                                    .getWeatherIconID()));
                    // Items are appended in list order.
                    views.addView(R.id.ll_week, weekItem);
                }
            }
        }
        // Adds these views to the layout of every instance.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(cn), views);
    }

    /**
     * Records up to four hourly items into the linearLayout container of the given views. Nothing
     * is pushed here; the caller applies the result.
     */
    private void updateHourlyForecast(RemoteViews views, WeatherSetModel weatherSetModel, Context context, WeatherConfig config) {
        // 设置逐时预报
        WeatherHoursModel hoursModel = weatherSetModel.getHoursModel();

        if ((hoursModel != null) && (hoursModel.getHourWeatherList() != null)) {
            List<WeatherModel> hourInfoList;
            // For example, ten entries keep indices 0 to 3.
            if ((hoursModel.getHourWeatherList()
                    .size()) > 4) {
                hourInfoList = hoursModel
                        .getHourWeatherList()
                        .subList(0, 4);
            } else {
                hourInfoList = hoursModel.getHourWeatherList();
            }
            // Cleared first for the same reason as the daily row: addView appends to the live
            // widget's children.
            views.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < hourInfoList.size(); i++) {
                WeatherModel hourInfo = hourInfoList.get(i);

                RemoteViews hourItem = new RemoteViews(context.getPackageName(),
                        R.layout.hourly_item);

                // 0 picks getCurrentTemp and any other unit picks getCurrentTempFah, truncated by
                // the int cast.
                if(config.getTemperatureUnit()==0){
                    hourItem.setTextViewText(R.id.item_temp,
                            String.format(Locale.ENGLISH,
                                    "%d°",
                                    (int) hourInfo.getCurrentTemp()));
                }else{
                    hourItem.setTextViewText(R.id.item_temp,
                            String.format(Locale.ENGLISH,
                                    "%d°",
                                    (int) hourInfo.getCurrentTempFah()));
                }
                // 是否12小时时间制
                String formatStr;
                if (DateUtils.is12HourFormat()) {
                    formatStr = "h:mm";
                } else {
                    formatStr = "HH:mm";
                }

                // Both the chosen pattern and the entry's own time-zone model go to
                // DateUtils.formatTime.
                String displayName = DateUtils.formatTime(hourInfo.getDt(), formatStr,hourInfo.getTimeZoneModel());
                hourItem.setTextViewText(R.id.item_week, displayName);

                hourItem.setImageViewResource(R.id.item_weather,getWeatherIconResource(hourInfo.getWeatherIconID()));

                views.addView(R.id.linearLayout, hourItem);
            }
        }
    }

    /**
     * 获取天气icon图片资源
     */
    public int getWeatherIconResource(int iconID) {

        // Ids outside 1 to 19, zero and negatives included, keep this default. Several ids share
        // one image; for example, 11, 12, 13, 14 and 19 all give rain, and 15, 17 and 18 give
        // snow.
        int resId = R.mipmap.clear;

        switch (iconID) {
            case 1:
                resId = R.mipmap.nt_clear;
                break;
            case 2:
                resId = R.mipmap.fewclouds;
                break;
            case 3:
                resId = R.mipmap.nt_fewclouds;
                break;
            case 4:
                resId = R.mipmap.scatteredclouds;
                break;
            case 5:
                resId = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                resId = R.mipmap.brokenclouds;
                break;
            case 7:
                resId = R.mipmap.brokenclouds;
                break;
            case 8:
                resId = R.mipmap.fog;
                break;
            case 9:
                resId = R.mipmap.fog;
                break;
            case 10:
                resId = R.mipmap.hazy;
                break;
            case 11:
                resId = R.mipmap.rain;
                break;
            case 12:
                resId = R.mipmap.rain;
                break;
            case 13:
                resId = R.mipmap.rain;
                break;
            case 14:
                resId = R.mipmap.rain;
                break;
            case 15:
                resId = R.mipmap.snow;
                break;
            case 16:
                resId = R.mipmap.tstorms;
                break;
            case 17:
                resId = R.mipmap.snow;
                break;
            case 18:
                resId = R.mipmap.snow;
                break;
            case 19:
                resId = R.mipmap.rain;
                break;
        }
        return resId;
    }

    /**
     * Opens the main weather app's launcher activity. NEW_TASK is required when starting an
     * activity from a non-activity context, and SINGLE_TOP with CLEAR_TOP bring an existing
     * instance forward instead of stacking a new one. Any failure is printed and ignored,
     * including the package having no launch intent.
     */
    public void launchMainApp(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent launch = pm.getLaunchIntentForPackage("com.example.temperature.weather");
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launch);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Used when the main app is absent: puts the logo in the corner button and makes a tap send
     * CLICK_WIDGET to the client service. Only this button changes, through a partial update to
     * every instance.
     */
    public void showWeatherLogo(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        views.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            // The refresh button, the body click and the periodic alarm also use request code 0
            // with this service component. PendingIntents that differ in action are distinct, so
            // each keeps its own target.
            views.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0,
                            new Intent(context, WeatherClientService.class)
                                    .setAction("com.weather.widget.WeatherClockWidgetSamsung.CLICK_WIDGET"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(cn), views);
    }

    /**
     * Used when the main app is installed: shows the settings icon and routes its tap to the
     * client service as CLICK_SETTING.
     */
    public void showSettingsButton(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        views.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        views.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherClockWidgetSamsung.CLICK_SETTING"),
                PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(cn), views);
    }

    /**
     * Binds the body click (relativeLayout) to CLICK_WIDGET. If building the PendingIntent throws,
     * the error is printed and the update is still pushed, just without the click.
     */
    public void bindWidgetClickSafely(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        try {
            views.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                            new Intent(context, WeatherClientService.class)
                                    .setAction("com.weather.widget.WeatherClockWidgetSamsung.CLICK_WIDGET"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(cn), views);
    }

    /**
     * Same binding as bindWidgetClickSafely but without the catch, so a failure here reaches the
     * caller.
     */
    public void bindWidgetClick(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        views.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction("com.weather.widget.WeatherClockWidgetSamsung.CLICK_WIDGET"),
                PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(cn), views);
    }

    /**
     * Picks the corner button and the body click according to whether the main app is installed;
     * each choice makes its own installed check.
     */
    private void bindClickHandlers(Context context, RemoteViews views) {
        //show different setting button
        if (!AppStateUtils.isMainAppInstalled(context)) {
            showWeatherLogo(context);
        } else {
            showSettingsButton(context);
        }
        //click weather logo or setting button
        if (!AppStateUtils.isMainAppInstalled(context)) {
            bindWidgetClickSafely(context);
        } else {
            bindWidgetClick(context);
        }

        //pending refresh here
        Intent service = new Intent(context, WeatherClientService.class);
        service.setAction("com.weather.widget.WeatherClockWidgetSamsung.CLICK_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_refresh, PendingIntent.getService(context, 0, service,
                PendingIntent.FLAG_UPDATE_CURRENT));
    }

}
