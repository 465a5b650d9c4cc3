/*
 * Robolectric tests that place the widget through Host, script the main app's answers with a
 * temporary JSON file named by the weather.json property, and check what the widget's views show
 * afterwards. Each action helper calls Host.run before any view is read. app and alarms are set in
 * setUp, widget and id by the placing helpers, and rebuild needs id to be set. tearDown clears the
 * property so that the next test reads the sample file again.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.widget.host.Host;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.PrefsUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Common prefix of the widget's own broadcast actions.
     */
    private static final String PREFIX = "com.weather.widget.WeatherClockWidgetSamsung.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ShadowAlarmManager alarms;
    private View widget;
    private int id;

    @Before
    public void setUp() {
        app = Host.boot();
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    @After
    public void tearDown() {
        // Clears the answer override so that a changed answer cannot leak into the next test.
        System.clearProperty("weather.json");
    }

    /** The main app's next answers: the sample, changed. */
    private void answer(Consumer<JsonObject> change) throws Exception {
        // Reads the sample again on every call, so changes never pile up: a second call replaces
        // the first change instead of adding to it.
        JsonObject json = JsonParser.parseReader(new FileReader("stubs/weather.json")).getAsJsonObject();
        change.accept(json);
        File file = tmp.newFile();
        Files.writeString(file.toPath(), json.toString());
        // From here on, the property points at the changed copy.
        System.setProperty("weather.json", file.getPath());
    }

    private void answerCity(String city) throws Exception {
        // Changes only the city, which is enough to tell one fetch from another.
        answer(j -> j.getAsJsonObject("data").getAsJsonObject("weatherModel").addProperty("city", city));
    }

    private void placeWithMainApp() {
        Host.installMainApp();
        widget = Host.widget(id = Host.placeWidget());
    }

    /** The host builds the widget again from the views that the manager keeps, as after a rotation. */
    private void rebuild() {
        shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(id);
        // The tree is recreated, so the field must be read again to see the new views.
        widget = Host.widget(id);
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        Host.run();
    }

    private void fireAlarm() {
        // Fires the earliest scheduled alarm without waiting for its time, then runs the host.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Host.run();
    }

    private void click(int id) {
        widget.findViewById(id).performClick();
        Host.run();
    }

    private String text(int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private int icon(View view) {
        // Compares resource ids: the id the drawable was created from is checked against R.mipmap
        // values.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private ViewGroup rows(int id) {
        return widget.findViewById(id);
    }

    private String row(int list, int index, int id) {
        return ((TextView) rows(list).getChildAt(index).findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return widget.findViewById(id).getVisibility();
    }

    // The jobs

    @Test
    public void weatherFromMainAppIsShown() {
        // The sample answer shows Madrid, few clouds and 19°/11°, four hourly rows starting at
        // 2:00, and four daily rows starting with Thu 17°/10° and a rain icon.
        placeWithMainApp();
        // Reading after a rebuild checks the state the manager holds, as a host would show it
        // after a rotation.
        rebuild();
        assertEquals(R.mipmap.icon_settings, icon(widget.findViewById(R.id.iv_setting)));
        assertEquals(View.GONE, visibility(R.id.loading_error));
        assertEquals("Madrid Few clouds 19°/11°", text(R.id.city) + " " + text(R.id.weather_des) + " " + text(R.id.max_min));
        assertEquals(R.mipmap.fewclouds, icon(widget.findViewById(R.id.icon_weather)));
        // The temperature view is an ImageView, so only the presence of its drawable is checked.
        assertNotNull(((ImageView) widget.findViewById(R.id.temp)).getDrawable());
        assertEquals(4, rows(R.id.linearLayout).getChildCount());
        assertEquals("2:00 15°", row(R.id.linearLayout, 0, R.id.item_week) + " " + row(R.id.linearLayout, 0, R.id.item_temp));
        assertEquals(4, rows(R.id.ll_week).getChildCount());
        assertEquals("Thu 17°/10°", row(R.id.ll_week, 0, R.id.item_week) + " " + row(R.id.ll_week, 0, R.id.item_temp));
        assertEquals(R.mipmap.rain, icon(rows(R.id.ll_week).getChildAt(0).findViewById(R.id.item_weather)));
        assertEquals(300, ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widget_background)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void placedWidgetArmsAlarmFetchesAndShowsCachedWeather() {
        // Installs the main app before any widget exists, then takes its alarm out of the queue,
        // so the later check proves that placing armed a new one.
        Host.installMainApp();
        alarms.getNextScheduledAlarm();
        // Creates the widget straight from the shadow manager with the provider class and layout,
        // not through Host.placeWidget.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.weather_widget);
        widget = Host.widget(id);
        assertEquals("Madrid", text(R.id.city));
        assertNotNull(alarms.peekNextScheduledAlarm());
        // Placing must also start the service with a weather request.
        assertEquals(WeatherClientService.REQUEST_WEATHER_DATA, shadowOf(app).peekNextStartedService().getAction());
    }

    @Test
    public void lastWidgetRemovedStopsServiceAndCancelsAlarm() {
        placeWithMainApp();
        // A placed widget has an alarm armed; removing the last widget must cancel it and unbind
        // the service once.
        assertNotNull(alarms.peekNextScheduledAlarm());
        Host.removeWidget();
        assertNull(alarms.peekNextScheduledAlarm());
        // One unbound connection means the service was stopped and its onDestroy unbound from the
        // main app.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void refreshClickShowsSpinnerAndFetches() throws Exception {
        placeWithMainApp();
        // The changed answer is set after placing, so only a fetch made after this line can show
        // Porto.
        answerCity("Porto");
        click(R.id.iv_refresh);
        // Right after the click, the spinner takes the refresh button's place, and Porto shows
        // that the click fetched.
        assertEquals(View.VISIBLE, visibility(R.id.progress));
        assertEquals(View.INVISIBLE, visibility(R.id.iv_refresh));
        assertEquals("Porto", text(R.id.city));
        // Power save closes the refresh gate; after a second click and a rebuild, the widget still
        // shows Porto with the spinner visible.
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        click(R.id.iv_refresh);
        rebuild();
        assertEquals("Porto " + View.VISIBLE, text(R.id.city) + " " + visibility(R.id.progress));
    }

    @Test
    public void widgetAndSettingsClicksOpenMainAppOnlyWhenInstalled() {
        placeWithMainApp();
        rebuild();
        // Installing the main app already opened it, so that launch is cleared before the clicks
        // are checked.
        shadowOf(app).clearNextStartedActivities();
        click(R.id.relativeLayout);
        assertEquals(Host.MAIN_APP, shadowOf(app).getNextStartedActivity().getPackage());
        click(R.id.iv_setting);
        assertEquals(Host.MAIN_APP, shadowOf(app).getNextStartedActivity().getPackage());
        // Once the main app is gone, the settings click must open nothing.
        Host.removeMainApp();
        click(R.id.iv_setting);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void skinShowsStoredBackgroundOnly() {
        // Placed without the main app, in this test's fresh preferences, so no background is
        // stored yet.
        widget = Host.widget(Host.placeWidget());
        send(PREFIX + "CLICK_SKIN");
        assertNull(((ImageView) widget.findViewById(R.id.widget_background)).getDrawable());
        // Stores a background path directly; the skin action then loads that image, 200 pixels
        // high.
        PrefsUtils.putString(app, "KEY_LASTEST_WIDGET_BACKGROUND", "stubs/skin.png");
        send(PREFIX + "CLICK_SKIN");
        assertEquals(200, ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widget_background)).getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void mainAppInstallAndRemovalSwitchCornerButton() {
        widget = Host.widget(id = Host.placeWidget());
        // Drops the alarm armed at placement, so the later check proves that the install armed its
        // own.
        alarms.getNextScheduledAlarm();
        Host.installMainApp();
        assertEquals(R.mipmap.icon_settings, icon(widget.findViewById(R.id.iv_setting)));
        // The first install also opens the main app.
        assertEquals(Host.MAIN_APP, shadowOf(app).getNextStartedActivity().getPackage());
        assertNotNull(alarms.peekNextScheduledAlarm());
        Host.removeMainApp();
        // Removing the main app turns the corner back to the logo, while the weather shown
        // survives a rebuild.
        assertEquals(R.mipmap.weather_logo, icon(widget.findViewById(R.id.iv_setting)));
        rebuild();
        assertEquals("Madrid", text(R.id.city));
    }

    @Test
    public void periodicAlarmFetchesOnlyWithBothGatesOpen() throws Exception {
        placeWithMainApp();
        // Porto marks a successful fetch; Madrid means the alarm did nothing.
        answerCity("Porto");
        // First gate closed: power save on with the network up, so the alarm must not fetch.
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        fireAlarm();
        assertEquals("Madrid", text(R.id.city));
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(false);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Kept so that the network can be restored for the last step.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Second gate closed: power save off but no network, so again no fetch.
        shadowOf(cm).setActiveNetworkInfo(null);
        fireAlarm();
        assertEquals("Madrid", text(R.id.city));
        shadowOf(cm).setActiveNetworkInfo(network);
        // Both gates open, so the alarm fetches Porto.
        fireAlarm();
        assertEquals("Porto", text(R.id.city));
    }

    @Test
    public void screenOnFetchesAtMostOnceInTenMinutes() throws Exception {
        placeWithMainApp();
        answerCity("Porto");
        send(Intent.ACTION_SCREEN_ON);
        assertEquals("Porto", text(R.id.city));
        answerCity("Faro");
        // A second screen on within ten minutes keeps Porto, even though Faro is now the answer.
        send(Intent.ACTION_SCREEN_ON);
        assertEquals("Porto", text(R.id.city));
        // Moves the stored screen-on time back exactly ten minutes, so the next screen on falls
        // outside the window and fetches Faro.
        PrefsUtils.putLong(app, "screen_on", System.currentTimeMillis() - 10 * 60 * 1000L);
        send(Intent.ACTION_SCREEN_ON);
        assertEquals("Faro", text(R.id.city));
    }

    @Test
    public void screenOnWithoutMainAppRefreshes() {
        widget = Host.widget(Host.placeWidget());
        // Even without the main app, screen on shows the spinner.
        send(Intent.ACTION_SCREEN_ON);
        assertEquals(View.VISIBLE, visibility(R.id.progress));
    }

    // The rules the jobs rest on

    @Test
    public void weatherIconForEachIdAndDefault() {
        // Index i holds the expected icon for weather id i, for ids 0 to 20; day and night
        // variants alternate for the first six.
        int[] expected = {R.mipmap.clear, R.mipmap.nt_clear, R.mipmap.fewclouds, R.mipmap.nt_fewclouds,
                R.mipmap.scatteredclouds, R.mipmap.nt_scatteredclouds, R.mipmap.brokenclouds, R.mipmap.brokenclouds,
                R.mipmap.fog, R.mipmap.fog, R.mipmap.hazy, R.mipmap.rain, R.mipmap.rain, R.mipmap.rain, R.mipmap.rain,
                R.mipmap.snow, R.mipmap.tstorms, R.mipmap.snow, R.mipmap.snow, R.mipmap.rain, R.mipmap.clear};
        WidgetProvider provider = new WidgetProvider();
        for (int id = 0; id < expected.length; id++) {
            assertEquals("id " + id, expected[id], provider.getWeatherIconResource(id));
        }
        // An id outside the table, here -1, falls back to the clear icon.
        assertEquals(R.mipmap.clear, provider.getWeatherIconResource(-1));
    }

    @Test
    public void fahrenheitWhenConfigUnitIsNotZero() throws Exception {
        // Any nonzero unit switches every temperature: the sample's 19°/11°, 15° and 17°/10° read
        // 66°/52°, 59° and 63°/50°.
        answer(j -> j.getAsJsonObject("config").addProperty("temperatureUnit", 1));
        placeWithMainApp();
        assertEquals("66°/52°", text(R.id.max_min));
        assertEquals("59°", row(R.id.linearLayout, 0, R.id.item_temp));
        assertEquals("63°/50°", row(R.id.ll_week, 0, R.id.item_temp));
    }

    @Test
    public void shorterForecastReplacesEarlierRows() throws Exception {
        placeWithMainApp();
        // Drops the first two hourly entries and the earliest days until three remain; the alarm
        // below then fetches this shorter answer.
        answer(j -> {
            JsonObject data = j.getAsJsonObject("data");
            data.getAsJsonObject("hoursModel").getAsJsonArray("hourWeatherList").remove(0);
            data.getAsJsonObject("hoursModel").getAsJsonArray("hourWeatherList").remove(0);
            while (data.getAsJsonObject("dailyModel").getAsJsonArray("weathers").size() > 3) {
                data.getAsJsonObject("dailyModel").getAsJsonArray("weathers").remove(0);
            }
        });
        fireAlarm();
        // Old rows must be removed, not kept: three hourly rows remain, three days give two daily
        // rows, and the header range follows the new first day, 14°/7°.
        assertEquals(3, rows(R.id.linearLayout).getChildCount());
        assertEquals(2, rows(R.id.ll_week).getChildCount());
        assertEquals("14°/7°", text(R.id.max_min));
    }

    @Test
    public void incompleteAnswersLeaveWidgetAsItIs() throws Exception {
        widget = Host.widget(Host.placeWidget());
        // An update broadcast with no weather extra must keep the error view.
        send(PREFIX + "ACTION_UPDATE_WEATHER");
        assertEquals(View.VISIBLE, visibility(R.id.loading_error));
        // An answer without current weather, and then one without config, must each leave the
        // error shown.
        answer(j -> j.getAsJsonObject("data").remove("weatherModel"));
        Host.installMainApp();
        assertEquals(View.VISIBLE, visibility(R.id.loading_error));
        answer(j -> j.remove("config"));
        fireAlarm();
        assertEquals(View.VISIBLE, visibility(R.id.loading_error));
    }

    @Test
    public void onlyTheFirstInstallOfTheMainAppActs() {
        widget = Host.widget(Host.placeWidget());
        // Another package being added must not open the main app.
        new InstallationReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:other.app")));
        assertNull(shadowOf(app).getNextStartedActivity());
        Host.installMainApp();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        Host.removeMainApp();
        // After removal and a second install nothing opens, and the corner keeps the logo.
        Host.installMainApp();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(R.mipmap.weather_logo, icon(widget.findViewById(R.id.iv_setting)));
    }
}
