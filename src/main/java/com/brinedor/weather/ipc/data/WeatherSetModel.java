/*
 * Crosses process boundaries as a Parcelable made of three Serializable parts, written and read
 * back in the fixed order current, daily, hourly.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

/**
 * One answer of the main app: the current weather, the daily forecast and the hourly forecast.
 */
public class WeatherSetModel implements Parcelable {
    private WeatherModel weatherModel;
    private WeatherDailyModel dailyModel;
    private WeatherHoursModel hoursModel;

    /**
     * Rebuilds a model by reading the three parts in exactly the order writeToParcel wrote them;
     * reordering either side would cast a part to the wrong class.
     */
    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            WeatherSetModel model = new WeatherSetModel();
            model.weatherModel = (WeatherModel) in.readSerializable();
            model.dailyModel = (WeatherDailyModel) in.readSerializable();
            model.hoursModel = (WeatherHoursModel) in.readSerializable();
            return model;
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    public WeatherHoursModel getHoursModel() {
        return hoursModel;
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so the flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are ignored; each part goes through Java serialization, so every nested type
        // must stay Serializable.
        dest.writeSerializable(weatherModel);
        dest.writeSerializable(dailyModel);
        dest.writeSerializable(hoursModel);
    }
}
