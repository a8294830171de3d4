/*
 * Runs a caller-supplied list of OBD commands over an adapter's input and output streams and
 * gathers their readings into one timestamped OdbLog. runCommands walks the list in order. It
 * first offers each command to handleInfoCommand, which runs and logs protocol, monitor-count and
 * DTC-count queries and tells the caller to skip them. Other commands are matched by exact class,
 * and their decoded value is copied into the matching OdbLog field. A failed RPM read is rethrown,
 * while other failures are gathered into one error text written through CrashHandler after the
 * loop; initCommands, availablePidsCommands and resetTroubleCodesCommand build commands meant to
 * be fed to runCommands.
 */
package app.obd.logger;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.github.pires.obd.commands.control.DtcNumberCommand;
import com.github.pires.obd.commands.control.TimingAdvance;
import com.github.pires.obd.commands.control.TroubleCodesCommand;
import com.github.pires.obd.commands.control.VinCommand;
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
import com.github.pires.obd.commands.protocol.ActiveMonitorCount;
import com.github.pires.obd.commands.protocol.AvailablePidsCommand_01_20;
import com.github.pires.obd.commands.protocol.AvailablePidsCommand_21_40;
import com.github.pires.obd.commands.protocol.AvailablePidsCommand_41_60;
import com.github.pires.obd.commands.protocol.AvailablePidsCommand_61_80;
import com.github.pires.obd.commands.protocol.AvailablePidsCommand_81_A2;
import com.github.pires.obd.commands.protocol.DescribeProtocolCommand;
import com.github.pires.obd.commands.protocol.OdbRawCommand;
import com.github.pires.obd.commands.protocol.ResetTroubleCodesCommand;
import com.github.pires.obd.commands.temperature.AirIntakeTemperature;
import com.github.pires.obd.commands.temperature.AmbientAirTemperature;
import com.github.pires.obd.commands.temperature.EngineCoolantTemperature;
import com.github.pires.obd.commands.temperatureextended.CatalystTemperatureBank1Sensor1;
import com.github.pires.obd.commands.temperatureextended.CatalystTemperatureBank1Sensor2;
import com.github.pires.obd.commands.temperatureextended.CatalystTemperatureBank2Sensor1;
import com.github.pires.obd.commands.temperatureextended.CatalystTemperatureBank2Sensor2;
import com.dravavik.logbook.entities.OdbLog;

import app.route.CrashHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Holds only static methods and is abstract, so it cannot be instantiated directly; all per-run
 * state lives in the local OdbLog and error buffer of runCommands.
 */
public abstract  class ObdLogger {


    /**
     * Adds one failure as its message plus a newline, so the final summary has one line per failed
     * command; an exception with no message contributes the text null, because
     * StringBuilder.append(String) writes a null string that way.
     */
    private static void appendError(StringBuilder error, Exception e) {

        error.append(e.getMessage());
        error.append("\n");
    }


    /**
     * Executes the commands against the same pair of streams and returns the filled log. A command
     * whose class matches no branch is never run and leaves the log unchanged.
     */
    public static  OdbLog runCommands(InputStream in, OutputStream out, List recCommands)  throws IOException {
        checkNewApi(in,out);

        OdbLog returnLog = new OdbLog();
        // The timestamp is taken once before any command runs, so it marks the start of the run
        // rather than the moment each reading arrived.
        returnLog.setTime(LocalDateTime.now());
        // Collects messages from commands whose failure is tolerated; it is written once after the
        // loop rather than once per failure.
        StringBuilder error = new StringBuilder();
        // The list is a raw type and each element is cast to ObdCommand only as the loop reaches
        // it, so an element of another type throws ClassCastException outside every try block and
        // ends the run.
        for (ObdCommand command : (List<ObdCommand>)recCommands) {

                // Protocol description, monitor count and DTC count queries are fully handled by
                // handleInfoCommand, including their failures, and a true result skips both the
                // RPM check and the value branches. A null element also ends up here: its
                // getClass() call throws inside handleInfoCommand, the exception is recorded, and
                // the element is skipped.
                if (  handleInfoCommand(in,out, error, command)) continue;


                // a failing RPM command aborts the whole run
                try {
                    // Matching uses exact class equality, so a subclass of RPMCommand is not
                    // treated as one and falls through to the later branches.
                    if (command.getClass().equals(RPMCommand.class)) {
                        RPMCommand rpmCommand = (RPMCommand) command;
                        // The debug callback is replaced on every run, so the library's debug
                        // output for this command goes to CrashHandler.log.
                        rpmCommand._debugCallback = new ObdCommand.IDebug() {
                            @Override
                            public void output(String message) {
                                CrashHandler.log(message);

                            }
                        };
                        rpmCommand.run(in,out );
                        // The decoded RPM is stored before the raw response is logged; the
                        // continue then skips the generic branch chain because this command is
                        // already handled.
                        returnLog.setRpm(rpmCommand.getRPM());
                        CrashHandler.log("RPM Command received: " + rpmCommand.rawData);
                        continue;
                    }
                } catch (Exception e) {
                    // The stack trace is written at once because the rethrow leaves the method
                    // without reaching the summary write after the loop. On this path, messages
                    // already gathered in error are not written and the partly filled log is not
                    // returned.
                    CrashHandler.write("logCommandException(e); " + CrashHandler.stackTraceToString(e));
                    throw e;
                }

                // Every remaining branch shares this try, so a failure in any one command is
                // recorded and the loop moves on, and one unanswered request does not stop the
                // later ones from being read.
                try {
                        if (command.getClass().equals(SpeedCommand.class)) {
                            SpeedCommand speedCommand = (SpeedCommand) command;
                            speedCommand._debugCallback = new ObdCommand.IDebug() {
                                @Override
                                public void output(String message) {
                                    CrashHandler.log(message);
                                }
                            };
                            speedCommand.run(in,out );
                            // Speed is stored in metric units through getMetricSpeed, and the raw
                            // adapter response is logged afterwards.
                            returnLog.set_speed(speedCommand.getMetricSpeed());
                            CrashHandler.log("SPEED Command received: " + speedCommand.rawData);
                        } else if (command.getClass().equals(DistanceSinceCCCommand.class)) {
                                                // Distance is stored in kilometres, then the
                                                // request, raw result and km value are logged
                                                // between separator lines so that one exchange reads
                                                // as a block.
                                                DistanceSinceCCCommand distanceSinceCCCommand = (DistanceSinceCCCommand) command;
                                                distanceSinceCCCommand.run(in, out);
                                                returnLog.setDistance(distanceSinceCCCommand.getKm());
                                                CrashHandler.log("--------------DistanceSinceCCCommand--------------------");
                                                CrashHandler.log(distanceSinceCCCommand.cmd);
                                                CrashHandler.log(distanceSinceCCCommand.getResult());
                                                CrashHandler.log(distanceSinceCCCommand.getKm()+"");
                                                CrashHandler.log("----------------------------------");
                        } else
                        if (command.getClass().equals(FuelPressure.class)) {
                            FuelPressure fuelpressure = (FuelPressure)command;
                            fuelpressure.run(in, out);
                            // Each branch from here runs its command and copies one decoded value
                            // into the OdbLog field of the same name. A failing run throws before
                            // the assignment, so that field is left unassigned by this run.
                            returnLog.FuelPressure =  fuelpressure.getMetricUnit();
                        } else
                        if (command.getClass().equals(FuelConsumptionRate.class)) {
                            FuelConsumptionRate fuelr = (FuelConsumptionRate)command;
                            fuelr.run(in, out);
                            returnLog.FuelConsumptionRate =  fuelr.getLitersPerHour();
                        } else
                        if (command.getClass().equals(FuelLevel.class)) {
                            FuelLevel fuelLevel = (FuelLevel)command;

                            fuelLevel.run(in, out);
                            returnLog.FuelLevel =  fuelLevel.getFuelLevel();
                        }else
                        if (command.getClass().equals(EngineRuntime.class)) {
                            EngineRuntime engineRuntime = (EngineRuntime)command;
                            engineRuntime.run(in, out);
                            returnLog.EngineRuntime =  engineRuntime.getValue();
                        }else
                        if (command.getClass().equals(FuelType.class)) {
                            FuelType fuelType = (FuelType)command;
                            fuelType.run(in, out);
                            // Fuel type is kept as the library's formatted text rather than as a
                            // number.
                            returnLog.FuelType =  fuelType.getFormattedResult();
                        } else
                        if (command.getClass().equals(MassAirFlow.class)) {
                            MassAirFlow massAirFlow=(MassAirFlow)command;
                            massAirFlow.run(in, out);
                            returnLog.MassAirFlow =  massAirFlow.getMAF();
                        } else
                        if (command.getClass().equals(OilTemp.class)) {
                            OilTemp oilTemp =(OilTemp)command;
                            oilTemp.run(in, out);
                            returnLog.OilTemp =  oilTemp.getTemperature();
                        }else
                        if (command.getClass().equals(EngineLoad.class)) {
                            EngineLoad engineLoad =(EngineLoad)command;
                            engineLoad.run(in, out);
                            returnLog.EngineLoad =  engineLoad.getPercentage();
                        }else
                        if (command.getClass().equals(TimingAdvance.class)) {
                            TimingAdvance timingAdvance =(TimingAdvance)command;
                            timingAdvance.run(in, out);
                            returnLog.TimingAdvance =  timingAdvance.getPercentage();
                        }else
                        if (command.getClass().equals(ThrottlePosition.class)) {
                            ThrottlePosition throttlePosition =(ThrottlePosition)command;
                            throttlePosition.run(in, out);
                            returnLog.ThrottlePosition =  throttlePosition.getPercentage();
                        }else
                        if (command.getClass().equals(BarometricPressure.class)) {
                            BarometricPressure barometricPressure =(BarometricPressure)command;
                            barometricPressure.run(in, out);
                            // Barometric and intake manifold pressure, like fuel pressure, are
                            // read through getMetricUnit, so all three pressure fields hold metric
                            // values.
                            returnLog.BarometricPressure =  barometricPressure.getMetricUnit();
                        } else
                        if (command.getClass().equals(IntakeManifoldPressure.class)) {
                            IntakeManifoldPressure intakeManifoldPressure =(IntakeManifoldPressure)command;
                            intakeManifoldPressure.run(in, out);
                            returnLog.IntakeManifoldPressure =  intakeManifoldPressure.getMetricUnit();
                        } else
                        if (command.getClass().equals(TroubleCodesCommand.class)) {
                            TroubleCodesCommand troubleCodes = (TroubleCodesCommand)command;

                            troubleCodes.run(in, out);
                            // Makes sure the concatenation below starts from text, since a null
                            // field would otherwise produce the prefix null before the codes.
                            // Repeated TroubleCodesCommand entries in one list append their
                            // results with no separator between them.
                            if (returnLog.TroubleCodes == null) returnLog.TroubleCodes = "";
                            returnLog.TroubleCodes =     returnLog.TroubleCodes + troubleCodes.getFormattedResult();
                        } else if (command.getClass().equals(DtcNumberCommand.class)) {
                            DtcNumberCommand troubleCodes = (DtcNumberCommand)command;

                            troubleCodes.run(in, out);
                            if (returnLog.TroubleCodes == null) returnLog.TroubleCodes = "";
                            returnLog.TroubleCodes =      troubleCodes.getFormattedResult() + "\n" + returnLog.TroubleCodes ;



                        } else if (command.getClass().equals(AirIntakeTemperature.class)) {
                            AirIntakeTemperature airIntakeTemperature= (AirIntakeTemperature)command;

                            airIntakeTemperature.run(in, out);
                            returnLog.AirIntakeTemperature = airIntakeTemperature.getTemperature();
                        } else if (command.getClass().equals(AmbientAirTemperature.class)) {
                            AmbientAirTemperature ambientAirTemperature= (AmbientAirTemperature)command;

                            ambientAirTemperature.run(in, out);
                            returnLog.AmbientAirTemperature = ambientAirTemperature.getTemperature();
                        } else if (command.getClass().equals(EngineCoolantTemperature.class)) {
                            EngineCoolantTemperature engineCoolantTemperature= (EngineCoolantTemperature)command;

                            engineCoolantTemperature.run(in, out);
                            returnLog.EngineCoolantTemperature = engineCoolantTemperature.getTemperature();
                        } else if (command.getClass().equals(FuelTrimCommandShortBank1.class)) {
                            FuelTrimCommandShortBank1 fuelTrimCommandShortBank1= (FuelTrimCommandShortBank1)command;

                            fuelTrimCommandShortBank1.run(in, out);
                            // Short and long term trims for each bank go to separate fields, so a
                            // list may include any subset of the four trim commands.
                            returnLog.FuelTrimShortBank1 = fuelTrimCommandShortBank1.getPercentage();
                        } else if (command.getClass().equals(FuelTrimCommandLongBank1.class)) {
                            FuelTrimCommandLongBank1 fuelTrimCommandLongBank1= (FuelTrimCommandLongBank1)command;

                            fuelTrimCommandLongBank1.run(in, out);
                            returnLog.FuelTrimLongBank1 = fuelTrimCommandLongBank1.getPercentage();
                        } else if (command.getClass().equals(FuelTrimCommandShortBank2.class)) {
                            FuelTrimCommandShortBank2 fuelTrimCommandShortBank2= (FuelTrimCommandShortBank2)command;

                            fuelTrimCommandShortBank2.run(in, out);
                            returnLog.FuelTrimShortBank2 = fuelTrimCommandShortBank2.getPercentage();
                        } else if (command.getClass().equals(FuelTrimCommandLongBank2.class)) {
                            FuelTrimCommandLongBank2 fuelTrimCommandLongBank2= (FuelTrimCommandLongBank2)command;

                            fuelTrimCommandLongBank2.run(in, out);
                            returnLog.FuelTrimLongBank2 = fuelTrimCommandLongBank2.getPercentage();
                        } else if (command.getClass().equals(AbsoluteLoadCommand.class)) {
                            AbsoluteLoadCommand al= (AbsoluteLoadCommand)command;

                            al.run(in, out);
                            returnLog.AbsoluteLoad = al.getPercentage();
                        } else if (command.getClass().equals(WidebandAirFuelRatioCommand.class)) {
                            WidebandAirFuelRatioCommand al= (WidebandAirFuelRatioCommand)command;

                            al.run(in, out);
                            returnLog.WidebandAirFuelRatio = al.getWidebandAirFuelRatio();
                        } else
                        if  (command.getClass().equals(AvailablePidsCommand_01_20.class)) {
                            AvailablePidsCommand_01_20 availablePidsCommand_01_20 = (AvailablePidsCommand_01_20)command;
                            availablePidsCommand_01_20.run(in, out);
                            returnLog.AvailablePidsCommand_01_20 = availablePidsCommand_01_20.getCalculatedResult();
                            CrashHandler.log("log.AvailablePidsCommand_01_20 "  + returnLog.AvailablePidsCommand_01_20);
                        } else
                        if  (command.getClass().equals(AvailablePidsCommand_21_40.class)) {
                            AvailablePidsCommand_21_40 availablePidsCommand_21_40 = (AvailablePidsCommand_21_40)command;
                            availablePidsCommand_21_40.run(in, out);
                            returnLog.AvailablePidsCommand_21_40 = availablePidsCommand_21_40.getCalculatedResult();
                            CrashHandler.log("log.AvailablePidsCommand_21_40 "  + returnLog.AvailablePidsCommand_21_40);
                        } else
                        if  (command.getClass().equals(AvailablePidsCommand_41_60.class)) {
                            AvailablePidsCommand_41_60 availablePidsCommand_41_60 = (AvailablePidsCommand_41_60)command;
                            availablePidsCommand_41_60.run(in, out);
                            returnLog.AvailablePidsCommand_41_60 = availablePidsCommand_41_60.getCalculatedResult();
                            CrashHandler.log("log.AvailablePidsCommand_41_60" + returnLog.AvailablePidsCommand_41_60);

                        } else
                        if  (command.getClass().equals(AvailablePidsCommand_61_80.class)) {
                            AvailablePidsCommand_61_80 availablePidsCommand_61_80 = (AvailablePidsCommand_61_80)command;
                            availablePidsCommand_61_80.run(in, out);
                            returnLog.AvailablePidsCommand_61_80 = availablePidsCommand_61_80.getCalculatedResult();
                            CrashHandler.log("log.AvailablePidsCommand_61_80 " + returnLog.AvailablePidsCommand_61_80);
                        } else
                        if  (command.getClass().equals(AvailablePidsCommand_81_A2.class)) {
                            AvailablePidsCommand_81_A2 availablePidsCommand_81_A2 = (AvailablePidsCommand_81_A2)command;
                            availablePidsCommand_81_A2.run(in, out);
                            returnLog.AvailablePidsCommand_81_A2 = availablePidsCommand_81_A2.getCalculatedResult();
                            CrashHandler.log("log.AvailablePidsCommand_81_A2 " + returnLog.AvailablePidsCommand_81_A2);
                        } else
                        if  (command.getClass().equals(CatalystTemperatureBank1Sensor1.class)) {
                            CatalystTemperatureBank1Sensor1 sensor = (CatalystTemperatureBank1Sensor1)command;
                            sensor.run(in, out);
                            returnLog.CatalystTemperatureBank1Sensor1 = sensor.getTemperature();
                        } else
                        if  (command.getClass().equals(CatalystTemperatureBank1Sensor2.class)) {
                            CatalystTemperatureBank1Sensor2 sensor = (CatalystTemperatureBank1Sensor2)command;
                            sensor.run(in, out);
                            returnLog.CatalystTemperatureBank1Sensor2 = sensor.getTemperature();
                        } else
                        if  (command.getClass().equals(CatalystTemperatureBank2Sensor1.class)) {
                            CatalystTemperatureBank2Sensor1 sensor = (CatalystTemperatureBank2Sensor1)command;
                            sensor.run(in, out);
                            returnLog.CatalystTemperatureBank2Sensor1 = sensor.getTemperature();
                        } else
                        if  (command.getClass().equals(CatalystTemperatureBank2Sensor2.class)) {
                            CatalystTemperatureBank2Sensor2 sensor = (CatalystTemperatureBank2Sensor2)command;
                            sensor.run(in, out);
                            returnLog.CatalystTemperatureBank2Sensor2 = sensor.getTemperature();
                        } else
                        if  (command.getClass().equals(VinCommand.class)) {
                            VinCommand vinCommand = (VinCommand)command;
                            vinCommand.run(in, out);
                            // The VIN text is assigned to Vin, and the same string, being the
                            // value of that assignment, also becomes the log's note.
                            returnLog.setNote(returnLog.Vin = vinCommand.getFormattedResult());
                        } else


                        // services
                        if  (command.getClass().equals(ResetTroubleCodesCommand.class)) {

                            // Clearing codes yields no reading for the log. Only the adapter's
                            // reply is kept, written through CrashHandler.write like the error
                            // summary rather than CrashHandler.log.
                            ResetTroubleCodesCommand troubleCodes =  (ResetTroubleCodesCommand)command;

                             troubleCodes.run(in, out);
                                CrashHandler.write("--------------ResetTroubleCodesCommand----------------");

                            CrashHandler.write(command.getResult());
                        } else
                        if  (command.getClass().equals(OdbRawCommand.class)) {

                            // Raw commands, such as those built by initCommands, need no cast
                            // because only run and getResult from the base type are used; the
                            // reply is written so adapter setup responses can be checked
                            // afterwards.
                            command.run(in, out);
                            CrashHandler.write("--------------OdbRawCommand----------------");

                            CrashHandler.write(command.getResult());
                        }



                } catch (Exception e) {
                    // The failure is only recorded: fields for this command stay unassigned, and
                    // the loop continues with the next command.
                    appendError(error, e);
                    continue;
                }


        }

        // All tolerated failures go out in one write, with the same prefix the RPM failure entry
        // uses, and nothing is written when there were none. For example, two failing readings
        // give two message lines under a single prefix.
        if (error.length()>0) {
            CrashHandler.write("logCommandException(e); " + error.toString());

        }
// The log is returned even when some commands failed, so callers see unset fields rather than an
// exception for those readings.
return returnLog;
    }

    /**
     * Returns true when the command was one of the three info queries, whether it succeeded or
     * failed, and false otherwise so the caller goes on to its own branches. Each query has its
     * own try so its failure is recorded, and returning true after a failure keeps the caller from
     * sending the same command again.
     */
    private static boolean handleInfoCommand(InputStream in, OutputStream out, StringBuilder error, ObdCommand command) {
        try {

            // Each info query is run, then its request, raw result and formatted result are logged
            // between separator lines; this method has no access to the OdbLog, so nothing from
            // these queries is stored there.
            if (command.getClass().equals(DescribeProtocolCommand.class)) {
                DescribeProtocolCommand  describeProtocolCommand = (DescribeProtocolCommand)command;
                describeProtocolCommand.run(in, out);
                String str = describeProtocolCommand.getFormattedResult();

                CrashHandler.log("-------------DescribeProtocolCommand---------------------");
                CrashHandler.log(describeProtocolCommand.cmd);
                CrashHandler.log(describeProtocolCommand.getResult());
                CrashHandler.log(str+"");
                CrashHandler.log("----------------------------------");
                return true;
            }
           } catch (Exception e) {
            appendError(error, e);
            return true;
        }
        try {

        // Active monitor count is handled the same way as the protocol description: run once, then
        // logged as one block.
        if (command.getClass().equals(ActiveMonitorCount.class)) {
            ActiveMonitorCount  describeProtocolCommand = (ActiveMonitorCount)command;
            describeProtocolCommand.run(in, out);
            String str = describeProtocolCommand.getFormattedResult();

            CrashHandler.log("------------ActiveMonitorCount----------------------");
            CrashHandler.log(describeProtocolCommand.cmd);
            CrashHandler.log(describeProtocolCommand.getResult());
            CrashHandler.log(str+"");
            CrashHandler.log("----------------------------------");
            return true;
        }
           } catch (Exception e) {
            appendError(error, e);
            return true;
        }

        try {
            if (command.getClass().equals(DtcNumberCommand.class)) {
                DtcNumberCommand  describeProtocolCommand = (DtcNumberCommand)command;
                describeProtocolCommand.run(in, out);
                String str = describeProtocolCommand.getFormattedResult();

                CrashHandler.log("------------DtcNumberCommand----------------------");
                CrashHandler.log(describeProtocolCommand.cmd);
                CrashHandler.log(describeProtocolCommand.getResult());
                CrashHandler.log(str+"");
                CrashHandler.log("----------------------------------");
                return true;
            }
           } catch (Exception e) {
            appendError(error, e);
            return true;
        }



        // No info query matched, and nothing has been sent to the adapter for this command yet.
        return false;
    }



    /**
     * Returns a new instance on each call, so a caller can add it to a list for runCommands, where
     * the reset branch runs it and writes the adapter's reply.
     */
    public static ObdCommand resetTroubleCodesCommand() {
        return  new ResetTroubleCodesCommand();
    }


    /**
     * Builds the adapter setup sequence as raw commands, which runCommands sends in this order. In
     * the ELM327 command set ATD restores defaults and ATZ resets the adapter, so both come before
     * the settings, and a setting placed before ATZ would be undone by the reset. E0, L0, S0 and
     * H0 then turn off echo, linefeeds, spaces and headers, and SP 0 selects automatic protocol
     * detection.
     */
    public static List initCommands() {
        List commands = new ArrayList();
        commands.add( new OdbRawCommand("ATD"));
        commands.add( new OdbRawCommand("ATZ"));
        commands.add( new OdbRawCommand("AT E0"));
        commands.add( new OdbRawCommand("AT L0"));
        commands.add( new OdbRawCommand("AT S0"));
        commands.add( new OdbRawCommand("AT H0"));
        commands.add( new OdbRawCommand("AT SP 0"));
        return commands;
    }
    
    
    /**
     * Lists the five PID-support queries, from range 01-20 up to 81-A2 in ascending order;
     * runCommands stores each result in the field named after its class and logs it.
     */
    public static List availablePidsCommands() {
        List commands = new ArrayList();
        commands.add(new AvailablePidsCommand_01_20());
        commands.add(new AvailablePidsCommand_21_40());
        commands.add(new AvailablePidsCommand_41_60());
        commands.add(new AvailablePidsCommand_61_80());
        commands.add(new AvailablePidsCommand_81_A2());
        return commands;
	
    }

    /**
     * Only writes a fixed log line; neither stream is read or written.
     */
    private static void checkNewApi(InputStream in, OutputStream out) {
        try {
            CrashHandler.log("testNewApi: disabled");
        } catch (Exception e) {
            CrashHandler.log("testNewApi: " + e.toString());
        }
    }



}
