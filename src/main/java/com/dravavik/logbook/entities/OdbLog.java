/*
 * Holds one set of OBD readings: engine, fuel, temperature and pressure values, fuel trims, a
 * trouble-code string, a time, the id of its time record, rpm, speed and distance. Fields marked
 * @DatabaseField are ORMLite columns; the PID-availability strings, FuelType and Vin carry no
 * annotation and so live only on the object. Each reading has a @DataMethod accessor returning the
 * boxed field as is, and several also have a string getter that gives "no data" for null or the
 * value with its unit. getFormatedLog joins a subset of these into multi-line text.
 */
package com.dravavik.logbook.entities;

import com.j256.ormlite.field.DatabaseField;

import org.joda.time.LocalDateTime;

public class OdbLog {

    @DataMethod
    public Integer SpeedCommand() {
        return _speed;
    }

    @DataMethod
    public Integer RPMCommand() {
        return _rpm;
    }
    @DataMethod
    public Integer DistanceSinceCCCommand() {
        return _distance;
    }
    @DataMethod
    public Integer BarometricPressure() {
        return BarometricPressure;
    }

    /**
     * The integer is printed with %d and the unit appended with no space: 101 gives "101kPa".
     */
    public String getBarometricPressure() {
        if (BarometricPressure == null)
            return "no data";
        return String.format("%d%s", BarometricPressure, "kPa");
    }

    @DataMethod
    public Integer FuelPressure() {
        return FuelPressure;
    }

    public String getFuelPressure() {
        if (FuelPressure == null)
            return "no data";
        return String.format("%d%s", FuelPressure, "kPa");
    }

    @DataMethod
    public Integer IntakeManifoldPressure() {
        return IntakeManifoldPressure;
    }

    public String getIntakeManifoldPressure() {
        if (IntakeManifoldPressure == null)
            return "no data";
        return String.format("%d%s", IntakeManifoldPressure, "kPa");
    }

    @DataMethod
    public Float FuelConsumptionRate() {
        return FuelConsumptionRate;
    }

    @DataMethod
    public Float FuelLevel() {
        return FuelLevel;
    }

    @DataMethod
    public Float EngineLoad() {
        return EngineLoad;
    }

    @DataMethod
    public Integer EngineRuntime() {
        return EngineRuntime;
    }

    /**
     * The value is split as seconds into two-digit hours, minutes and seconds: 3725 gives
     * 3725/3600 = 1, (3725%3600)/60 = 2 and 3725%60 = 5, so "01:02:05". Hours are not wrapped at
     * 24, so 360000 gives "100:00:00".
     */
    public String getEngineRuntime() {
        if (EngineRuntime == null)
            return "no data";
        return String.format("%s:%s:%s", String.format("%02d", EngineRuntime / 3600), String.format("%02d", (EngineRuntime % 3600) / 60), String.format("%02d", EngineRuntime % 60));
    }

    @DataMethod
    public Double MassAirFlow() {
        return MassAirFlow;
    }

    /**
     * String.format uses the default locale, so the decimal separator can be a comma; 12.5 prints
     * as "12.50g/s" with a point.
     */
    public String getMassAirFlow() {
        if (MassAirFlow == null)
            return "no data";
        return String.format("%.2f%s", MassAirFlow, "g/s");
    }

    @DataMethod
    public Float ThrottlePosition() {
        return ThrottlePosition;
    }

    /**
     * One decimal place with a literal percent sign appended: 42.0 gives "42.0%".
     */
    public String getThrottlePosition() {
        if (ThrottlePosition == null)
            return "no data";
        return String.format("%.1f%s", ThrottlePosition, "%");
    }

    @DataMethod
    public Float TimingAdvance() {
        return TimingAdvance;
    }

    public String getTimingAdvanced() {
        if (TimingAdvance == null)
            return "no data";
        return String.format("%.1f%s", TimingAdvance, "%");
    }

    @DataMethod
    public Float FuelTrimCommandShortBank1() {
        return FuelTrimShortBank1;
    }

    @DataMethod
    public Float FuelTrimCommandLongBank1() {
        return FuelTrimLongBank1;
    }

    @DataMethod
    public Float FuelTrimCommandShortBank2() {
        return FuelTrimShortBank2;
    }

    @DataMethod
    public Float FuelTrimCommandLongBank3() {
        return FuelTrimLongBank2;
    }
    @DataMethod
    public String TroubleCodes() {
        return TroubleCodes;
    }

    @DataMethod
    public Double WidebandAirFuelRatio() {
        return WidebandAirFuelRatio;
    }
    @DataMethod
    public Float AbsoluteLoad() {
        return AbsoluteLoad;
    }

    @DataMethod
    public Float AirIntakeTemperature() {
        return AirIntakeTemperature;
    }
    /**
     * %.0f rounds to whole degrees with "C" appended: 21.0 gives "21C"; the two temperature
     * getters below work the same way.
     */
    public String getAirIntakeTemperature() {
        if (AirIntakeTemperature == null)
            return "no data";
        return String.format("%.0f%s", AirIntakeTemperature, "C");
    }

    @DataMethod
    public Float AmbientAirTemperature() {
        return AmbientAirTemperature;
    }

    public String getAmbientAirTemperature() {
        if (AmbientAirTemperature == null)
            return "no data";
        return String.format("%.0f%s", AmbientAirTemperature, "C");
    }

    @DataMethod
    public Float EngineCoolantTemperature() {
        return EngineCoolantTemperature;
    }

    public String getEngineCoolantTemperature() {
        if (EngineCoolantTemperature == null)
            return "no data";
        return String.format("%.0f%s", EngineCoolantTemperature, "C");
    }

    @DataMethod
    public Float CatalystTemperatureBank1Sensor1() {
        return CatalystTemperatureBank1Sensor1;
    }

    @DataMethod
    public Float CatalystTemperatureBank1Sensor2() {
        return CatalystTemperatureBank1Sensor2;
    }

    @DataMethod
    public Float CatalystTemperatureBank2Sensor1() {
        return CatalystTemperatureBank2Sensor1;
    }

    @DataMethod
    public Float CatalystTemperatureBank2Sensor2() {
        return CatalystTemperatureBank2Sensor2;
    }

    /**
     * Assigned by the database on insert; setPrimeKey and getPrimeKey read and write this field.
     */
    @DatabaseField(generatedId = true)
    public Long _primKey;

    @DatabaseField
    public Long _timeRecordId;

    @DatabaseField
    public Float AmbientAirTemperature;

    @DatabaseField
    public Float AirIntakeTemperature;

    @DatabaseField
    public Float EngineCoolantTemperature;


    @DatabaseField
    public Float CatalystTemperatureBank1Sensor1;

    @DatabaseField
    public Float CatalystTemperatureBank1Sensor2;

    @DatabaseField
    public Float CatalystTemperatureBank2Sensor1;

    @DatabaseField
    public Float CatalystTemperatureBank2Sensor2;

    @DatabaseField
    public Float FuelLevel;

    @DatabaseField
    public Float FuelConsumptionRate;

    @DatabaseField
    public Float OilTemp;

    @DatabaseField
    public LocalDateTime _time;

    @DatabaseField
    public Float EngineLoad;

    @DatabaseField
    public Float ThrottlePosition;

    @DatabaseField
    public Float TimingAdvance;

    @DatabaseField
    public Float AbsoluteLoad;

    @DatabaseField
    public Float AirFuelRatio;

    @DatabaseField
    public Double WidebandAirFuelRatio;

    @DatabaseField
    public Double ModuleVoltage;

    @DatabaseField
    public Double EquivalentRatio;

    @DatabaseField
    public Integer FuelPressure;

    @DatabaseField
    public Integer IntakeManifoldPressure;

    @DatabaseField
    public Integer BarometricPressure;

    @DatabaseField
    public Float FuelRailPressure;

    @DatabaseField
    public Float FuelTrimShortBank1;

    @DatabaseField
    public Float FuelTrimLongBank1;

    @DatabaseField
    public Float FuelTrimShortBank2;

    @DatabaseField
    public Float FuelTrimLongBank2;


    @DatabaseField
    public Integer EngineRuntime;

    @DatabaseField
    public Double MassAirFlow;

    public String AvailablePidsCommand_01_20;

    public String AvailablePidsCommand_21_40;

    public String AvailablePidsCommand_41_60;

    public String AvailablePidsCommand_61_80;

    public String AvailablePidsCommand_81_A2;

    @DatabaseField
    public String TroubleCodes;

    public String FuelType;

    public String Vin;

    /** Never written to a log file (ObdLogFile keeps only its message, in _note). */
    public transient Exception exc;

    /**
     * Defaults to an empty string, not null, so getNote on a fresh log returns "".
     */
    @DatabaseField
    public String _note = "";
    /**
     * _rpm, _speed and _distance are boxed and may be null; setRpm takes a primitive int, so it
     * cannot put rpm back to null, while set_speed and setDistance accept null.
     */
    @DatabaseField
    public Integer _rpm;
    @DatabaseField
    public Integer _speed;
    @DatabaseField
    public Integer _distance;

    /**
     * @return the distance
     */
    public Integer getDistance() {
        return _distance;
    }

    /**
     * @param distance the distance to set
     */
    public void setDistance(Integer distance) {
        this._distance = distance;
    }

    public void setPrimeKey(Long primKey) {
        this._primKey = primKey;
    }

    public Long getPrimeKey() {
        return _primKey;
    }

    public Long getTimeRecordId() {
        return _timeRecordId;
    }

    public void setTimeRecordId(Long timeRecordId) {
        this._timeRecordId = timeRecordId;
    }

    public LocalDateTime getTime() {
        return _time;
    }

    public void setTime(LocalDateTime time) {
        this._time = time;
    }

    public String getNote() {
        return _note;
    }

    public void setNote(String note) {
        this._note = note;
    }

    public Integer getRpm() {
        return _rpm;
    }

    public void setRpm(int rpm) {
        this._rpm = rpm;
    }

    public Integer getSpeed() {
        return _speed;
    }

    public void set_speed(Integer speed) {
        this._speed = speed;
    }

    @Override
    public String toString() {
        // Null fields show as "null" in the text.
        return "ID: " + _primKey + "TIMERECORD_ID: " + _timeRecordId + " RPM:" + _rpm + " SPEED: " + _speed + " DISTANCE: " + _distance + "TIME: " + _time;
    }

    /**
     * Rpm, speed, distance, the three pressures, fuel rate and fuel level are appended raw and
     * show "null" when missing. Engine load, throttle, timing and the temperatures use a ternary
     * and show an empty value. EngineRuntime and MassAirFlow go through their getters and show "no
     * data". Every line ends in a newline except the last.
     */
    public String getFormatedLog() {
        StringBuilder builder = new StringBuilder();
        builder.append("Rpm:").append(_rpm).append("\n")
                .append("Speed: ").append(_speed).append("\n")
                .append("DistanceTraveledSinceCodesCleared: ").append(_distance).append("\n")
                .append("BarometricPressure: ").append(BarometricPressure).append("\n")
                .append("FuelPressure: ").append(FuelPressure).append("\n")
                .append("IntakeManifoldPressure: ").append(IntakeManifoldPressure).append("\n")
                .append("FuelConsumptionRate: ").append(FuelConsumptionRate).append("\n")
                .append("FuelLevel: ").append(FuelLevel).append("\n")
                .append("EngineLoad: ").append((EngineLoad != null) ? String.format("%.1f%s", EngineLoad, "%") : "").append("\n")
                .append("EngineRuntime: ").append(getEngineRuntime()).append("\n")
                .append("MassAirFlow: ").append(getMassAirFlow()).append("\n")
                .append("ThrottlePosition: ").append((ThrottlePosition != null) ? getThrottlePosition() : "").append("\n")
                .append("TimingAdvanceObdCommand: ").append((TimingAdvance != null) ? getTimingAdvanced() : "").append("\n")
                .append("AirIntakeTemperature: ").append((AirIntakeTemperature != null) ? getAirIntakeTemperature() : "").append("\n")
                .append("AmbientAirTemperature: ").append((AmbientAirTemperature != null) ? getAmbientAirTemperature() : "").append("\n")
                .append("EngineCoolantTemperature: ").append((EngineCoolantTemperature != null) ? getEngineCoolantTemperature() : "");

        return builder.toString();
    }
}
