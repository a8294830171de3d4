/*
 * Supplies live OBD readings in two parts. createCommands builds a fresh list of library command
 * objects to poll, and createSpecs builds a map from a command's fully qualified class name to the
 * SensorSpec with its unit, range and decimals. The static specs map is filled by one createSpecs
 * call when the class is initialized. Because the keys are class names, a command's spec is found
 * with getClass().getName(); four of the listed commands have no entry, and their lookup returns
 * null.
 */
package app.obd;

import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.github.pires.obd.commands.control.EquivalentRatioCommand;
import com.github.pires.obd.commands.control.ModuleVoltageCommand;
import com.github.pires.obd.commands.control.TimingAdvance;
import com.github.pires.obd.commands.engine.AbsoluteLoadCommand;
import com.github.pires.obd.commands.engine.EngineLoad;
import com.github.pires.obd.commands.engine.EngineRuntime;
import com.github.pires.obd.commands.engine.MassAirFlow;
import com.github.pires.obd.commands.engine.OilTemp;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.engine.ThrottlePosition;
import com.github.pires.obd.commands.fuel.FuelConsumptionRate;
import com.github.pires.obd.commands.fuel.FuelLevel;
import com.github.pires.obd.commands.fuel.FuelTrim.FuelTrimCommandLongBank1;
import com.github.pires.obd.commands.fuel.FuelTrim.FuelTrimCommandLongBank2;
import com.github.pires.obd.commands.fuel.FuelTrim.FuelTrimCommandShortBank1;
import com.github.pires.obd.commands.fuel.FuelTrim.FuelTrimCommandShortBank2;
import com.github.pires.obd.commands.fuel.FuelType;
import com.github.pires.obd.commands.fuel.WidebandAirFuelRatioCommand;
import com.github.pires.obd.commands.pressure.BarometricPressure;
import com.github.pires.obd.commands.pressure.FuelPressure;
import com.github.pires.obd.commands.pressure.IntakeManifoldPressure;
import com.github.pires.obd.commands.temperature.AirIntakeTemperature;
import com.github.pires.obd.commands.temperature.AmbientAirTemperature;
import com.github.pires.obd.commands.temperature.EngineCoolantTemperature;
import com.github.pires.obd.commands.temperatureextended.CatalystTemperatureBank1Sensor1;
import com.github.pires.obd.commands.temperatureextended.CatalystTemperatureBank1Sensor2;
import com.github.pires.obd.commands.temperatureextended.CatalystTemperatureBank2Sensor1;
import com.github.pires.obd.commands.temperatureextended.CatalystTemperatureBank2Sensor2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to load live data commands.
 * Essentially, this class is a factory of commands.
 * It holds spec for things like range, units, etc
 */
public abstract class ObdCommandRegistry {

    // Holds all known specs
    public static final Map specs =  createSpecs();

    /**
     * Each call returns a new ArrayList of 30 new command instances, so separate calls never share
     * command objects; the list order is the order of the adds below.
     */
    public static List createCommands(){

        List commands = new ArrayList();

        // Control
        commands.add(new DistanceSinceCCCommand());

        // Engine
        commands.add(new EngineRuntime());
        commands.add(new RPMCommand());

        // Misc
        commands.add(new SpeedCommand());

        // Pressure
        commands.add(new BarometricPressure());
        commands.add(new FuelPressure());
        commands.add(new IntakeManifoldPressure());

        // Fuel
        commands.add(new FuelConsumptionRate());
        commands.add(new FuelLevel());
        // FuelType has no entry in specs, and neither does EngineRuntime above, so lookups for
        // either return null.
        commands.add(new FuelType());

        // Engine
        commands.add(new EngineLoad());
        commands.add(new MassAirFlow());

        commands.add(new ThrottlePosition());

        // EquivalentRatioCommand and ModuleVoltageCommand also lack spec entries.
        commands.add(new EquivalentRatioCommand());
        commands.add(new ModuleVoltageCommand());
        commands.add(new TimingAdvance());

        // Temperature
        commands.add(new AirIntakeTemperature());
        commands.add(new AmbientAirTemperature());
        commands.add(new EngineCoolantTemperature());

        // Trim
        commands.add(new FuelTrimCommandShortBank1());
        commands.add(new FuelTrimCommandLongBank1());
        commands.add(new FuelTrimCommandShortBank2());
        commands.add(new FuelTrimCommandLongBank2());

        // Oil and load
        commands.add(new OilTemp());
        commands.add(new AbsoluteLoadCommand());

        // Air/Fuel
        commands.add(new WidebandAirFuelRatioCommand());

        // Catalyst
        commands.add(new CatalystTemperatureBank1Sensor1());
        commands.add(new CatalystTemperatureBank1Sensor2());
        commands.add(new CatalystTemperatureBank2Sensor1());
        commands.add(new CatalystTemperatureBank2Sensor2());

        // Callers may change the returned list without affecting any later call, since each call
        // builds its own list.
        return commands;

    }


    /**
     * Builds a new HashMap on every call; the static specs field keeps the instance made at class
     * initialization, so calling this again does not change specs.
     */
    public static Map createSpecs(){

        // Raw Map from class-name String to SensorSpec, so readers must cast values back to
        // SensorSpec.
        Map specs =new HashMap();

        // Hard code specs for things

        // Engine
        specs.put(RPMCommand.class.getName(),new SensorSpec("rpm",0,8000.0,8,"rpm x 10"));

        // Misc
        specs.put(SpeedCommand.class.getName(),new SensorSpec("km/h",0,270.0,9));

        // Pressure
        SensorSpec pressureSpec = new SensorSpec("kPa",0,250.0);
        // One pressureSpec object serves all three pressure keys; SensorSpec has no setters, so no
        // key can change another's range. The three-argument constructor leaves decimals at 10 and
        // description null.
        specs.put(BarometricPressure.class.getName(),pressureSpec);
        specs.put(FuelPressure.class.getName(),pressureSpec);
        specs.put(IntakeManifoldPressure.class.getName(),pressureSpec);


        // Percent
        SensorSpec percentSpec = new SensorSpec("%",0,100.0,10);
        // percentSpec spans 0 to 100, so isPercentRange() is true for all five of these keys,
        // TimingAdvance included.
        specs.put(EngineLoad.class.getName(),percentSpec);
        specs.put(AbsoluteLoadCommand.class.getName(),percentSpec);
        specs.put(FuelLevel.class.getName(),percentSpec);
        specs.put(ThrottlePosition.class.getName(),percentSpec);
        specs.put(TimingAdvance.class.getName(),percentSpec);

        // Trim
        SensorSpec trimSpec = new SensorSpec("%",-25,25.0,10);
        // trimSpec spans -25 to 25; its min is not 0, so isPercentRange() returns false even
        // though the unit is %.
        specs.put(FuelTrimCommandShortBank1.class.getName(),trimSpec);
        specs.put(FuelTrimCommandLongBank1.class.getName(),trimSpec);
        specs.put(FuelTrimCommandShortBank2.class.getName(),trimSpec);
        specs.put(FuelTrimCommandLongBank2.class.getName(),trimSpec);


        // Temperature
        SensorSpec airTempSpec = new SensorSpec("C",-50,50.0,10);
        specs.put(AirIntakeTemperature.class.getName(),airTempSpec);
        specs.put(AmbientAirTemperature.class.getName(),airTempSpec);

        SensorSpec coolantSpec = new SensorSpec("C",-25,225.0,10);
        specs.put(EngineCoolantTemperature.class.getName(),coolantSpec);

        // oilTempSpec is the same object as coolantSpec, not a copy, so both keys map to one -25
        // to 225 C spec.
        SensorSpec oilTempSpec = coolantSpec;
        specs.put(OilTemp.class.getName(),oilTempSpec);

        // Catalyst
        SensorSpec catalystTempSpec = new SensorSpec("C",0,1200.0,10);
        // All four catalyst sensors share one 0 to 1200 C spec.
        specs.put(CatalystTemperatureBank1Sensor1.class.getName(),catalystTempSpec);
        specs.put(CatalystTemperatureBank1Sensor2.class.getName(),catalystTempSpec);
        specs.put(CatalystTemperatureBank2Sensor1.class.getName(),catalystTempSpec);
        specs.put(CatalystTemperatureBank2Sensor2.class.getName(),catalystTempSpec);

        // Engine
        new MassAirFlow();
        // isPercentRange() checks only the bounds, so this 0 to 100 L/h spec also returns true.
        specs.put(MassAirFlow.class.getName(),new SensorSpec("L/h",0,100.0,10));

        // Fuel
        new WidebandAirFuelRatioCommand();
        // Made with the three-argument constructor, so decimals stays 10; the FuelConsumptionRate
        // and DistanceSinceCCCommand specs below are built the same way.
        specs.put(WidebandAirFuelRatioCommand.class.getName(),new SensorSpec(":1 AFR",-50,500.0));
        new FuelConsumptionRate();
        specs.put(FuelConsumptionRate.class.getName(),new SensorSpec("l/100",0,100.0));

        // Control
        specs.put(DistanceSinceCCCommand.class.getName(),new SensorSpec(" DTC",0,100000.0));

        // 26 keys in all, each class put once; a second put for the same class name would replace
        // the first.
        return specs;
    }

}
