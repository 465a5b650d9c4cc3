// Stand-in for the main weather app (com.example.temperature.weather), which is a separate program and
// not part of this project: its weather service answers each Messenger request with the weather, the
// config and the widget background read from the JSON file named by -Dweather.json (default: the sample).
package com.example.temperature.weather;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.google.gson.Gson;

import java.io.FileReader;
import java.io.Reader;

public class WeatherDataService extends Service {

    /** The JSON file's shape. */
    static class Answer {
        WeatherSetModel data;
        WeatherConfig config;
        String background;
    }

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), request -> {
        try (Reader in = new FileReader(System.getProperty("weather.json", "stubs/weather.json"))) {
            Answer answer = new Gson().fromJson(in, Answer.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("INTENT_KEY_DATA", answer.data);
            bundle.putSerializable("INTENT_KEY_CONFIG", answer.config);
            if (answer.background != null) {
                bundle.putString("KEY_LASTEST_WIDGET_BACKGROUND", answer.background);
            }
            Message reply = Message.obtain();
            reply.setData(bundle);
            request.replyTo.send(reply);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return true;
    }));

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
