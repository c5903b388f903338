/*
 * Saves the state of the temperature unit switch and reloads the owning WeatherFragment. On each
 * check change it writes the state under "IS_CELSIUS_TEMPERATURE_UNIT" and then calls loadWeather,
 * so the reload comes after the write.
 */
package com.velbevik.view.fragment.weather;

import android.widget.CompoundButton;

import com.velbevik.view.component.SwitchButton;

final class TemperatureUnitListener implements SwitchButton.OnSwitchCheckedListener {

    //********************************************************************************************
    // Fields

    private final WeatherFragment fragment;

    //********************************************************************************************
    // Construction

    public TemperatureUnitListener(final WeatherFragment fragment) {
        this.fragment = fragment;
    }

    //********************************************************************************************
    // Event handling

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Checked means Celsius. This matches WeatherFragment.onViewCreated, which checks the
        // switch when AppSettings.isCelsius is true.
        fragment.activityHelper.setBoolean("IS_CELSIUS_TEMPERATURE_UNIT", isChecked);

        fragment.loadWeather();
    }
}
