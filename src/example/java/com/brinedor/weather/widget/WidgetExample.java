/*
 * Walks one placed widget through a fixed series of events inside a single Robolectric test,
 * prints one summary line per event, then renders the final view tree to a PNG. The fields app,
 * alarms and widget are set once at the start of run and read by every helper, so Host.boot must
 * come first. Each event helper performs its action and calls Host.run before print reads the
 * widget's views, the next started activity and the alarm queue into one line.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.widget.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.FileOutputStream;

/**
 * The start: a user's day with the widget, the host's part done through {@link Host}. After each
 * event it prints what the widget shows and what the code did, and at the end saves the widget as
 * target/widget.png. The main app answers from -Dweather.json (default: stubs/weather.json).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetExample {
    private Application app;
    /**
     * The same view tree for the whole run; it is still read after the widget has been removed.
     */
    private View widget;
    private ShadowAlarmManager alarms;

    @Test
    public void run() throws Exception {
        app = Host.boot();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        widget = Host.widget(Host.placeWidget());
        print("widget placed");
        Host.installMainApp();
        print("main app installed");
        click(R.id.iv_refresh, "refresh click");
        click(R.id.relativeLayout, "widget click");
        click(R.id.iv_setting, "settings click");
        // Fires the earliest scheduled alarm at once instead of waiting for its time, then runs
        // the host before printing, as click and send do.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Host.run();
        print("alarm fired");
        send(Intent.ACTION_SCREEN_ON, "screen on");
        send("com.weather.widget.WeatherClockWidgetSamsung.CLICK_SKIN", "skin");
        Host.removeMainApp();
        print("main app removed");
        Host.removeWidget();
        print("widget removed");

        // The render size is fixed in dp and converted with the display density: at density 2.0
        // the 320 by 220 box becomes 640 by 440 pixels.
        float density = app.getResources().getDisplayMetrics().density;
        widget.measure(View.MeasureSpec.makeMeasureSpec((int) (320 * density), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int) (220 * density), View.MeasureSpec.EXACTLY));
        // Layout must follow measure, since getWidth and getHeight stay zero until the view is
        // laid out, and createBitmap rejects a zero size.
        widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(bitmap));
        // FileOutputStream fails when the target directory does not exist; try-with-resources
        // closes the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/widget.png");
    }

    private void click(int id, String event) {
        widget.findViewById(id).performClick();
        Host.run();
        print(event);
    }

    private void send(String action, String event) {
        app.sendBroadcast(new Intent(action));
        Host.run();
        print(event);
    }

    private void print(String event) {
        // %-18s left-aligns and pads with spaces, so "alarm fired" takes 18 characters and the
        // bars line up; a longer name is not cut.
        StringBuilder line = new StringBuilder(String.format("%-18s| ", event));
        // When the error view is shown, the weather views are skipped, so the line holds only the
        // error text.
        if (widget.findViewById(R.id.loading_error).getVisibility() == View.VISIBLE) {
            line.append(text(R.id.loading_error));
        } else {
            line.append(text(R.id.city)).append(", ").append(text(R.id.weather_des)).append(", ")
                    .append(text(R.id.max_min)).append(" | hourly").append(rows(R.id.linearLayout))
                    .append(" | daily").append(rows(R.id.ll_week));
        }
        line.append(" | corner ").append(icon(widget.findViewById(R.id.iv_setting)))
                .append(widget.findViewById(R.id.progress).getVisibility() == View.VISIBLE ? " | spinner" : " | refresh");
        // getNextStartedActivity removes the intent it returns, so each launch is printed once, on
        // the event that caused it; null means nothing was started since the last line.
        Intent opened = shadowOf(app).getNextStartedActivity();
        line.append(opened == null ? "" : " | opened " + opened.getPackage());
        line.append(alarms.peekNextScheduledAlarm() == null ? " | no alarm" : " | alarm armed");
        System.out.println(line);
    }

    private String text(int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private String rows(int id) {
        ViewGroup list = widget.findViewById(id);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(" [").append(((TextView) row.findViewById(R.id.item_week)).getText()).append(' ')
                    .append(icon(row.findViewById(R.id.item_weather))).append(' ')
                    .append(((TextView) row.findViewById(R.id.item_temp)).getText()).append(']');
        }
        return rows.toString();
    }

    private String icon(ImageView view) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, and the entry
        // name makes it readable, such as fewclouds for R.mipmap.fewclouds.
        return app.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
