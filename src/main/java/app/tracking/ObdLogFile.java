/*
 * Keeps a session's OBD log entries as JSON in "<id>.obd" in the app's Tracking storage directory.
 * The file takes one of two shapes: writeLogs and writeLogData write a complete JSON array, while
 * appendLog adds bare objects, each followed by a comma. Both readers repair the appended shape
 * into an array, parse it into an ObdLogList with a LocalDateTime adapter registered, and filter
 * the entries. Failures are logged, and the readers then return null.
 */
package app.tracking;

import android.content.Context;

import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.net.DTOs.ObdLogData;

import app.route.CrashHandler;
import app.route.StorageDirs;
import app.trips.LocalDateTimeAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

import json.JsonMapper;

public class ObdLogFile {

    File file;

    public ObdLogFile(Long id, Context cont) {
        this.file = new File(StorageDirs.getStorageDir("Tracking", cont), id + ".obd");
    }

    /**
     * Returns null if the file is missing or reading or parsing fails. With distanceOnly, entries
     * whose _distance is null or 0 are dropped.
     */
    public List readLogs(boolean distanceOnly) {
        try {
            if (file.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(file));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append(System.getProperty("line.separator"));
                }
                br.close();
                String json = sb.toString();
                // appended entries lack the surrounding brackets; the trailing comma becomes "]"
                if (json.length() > 0 && !json.substring(0, 1).equals("[")) {
                    sb.insert(0, "[");
                    // For example, "{a},{b}," plus the separator added after the last line becomes
                    // "[{a},{b},\n". Replacing the character at length−2 turns the final comma
                    // into "]", which works for a one-character separator such as "\n".
                    sb.replace(sb.length() - 2, sb.length() - 1, "]");
                    json = sb.toString();
                }
                List logs = new ArrayList();
                JsonMapper jsonMapper = new JsonMapper();
                jsonMapper.registerAdapter(LocalDateTime.class, new LocalDateTimeAdapter());
                ObdLogList oldLogs = jsonMapper.create().fromJson(json, ObdLogList.class);
                for (OdbLog waypoint : (Iterable<OdbLog>) oldLogs) {
                    if (distanceOnly && (waypoint._distance == null || waypoint._distance == 0)) {
                        continue;
                    }
                    logs.add(waypoint);
                }
                return logs;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashHandler.logException(e);
        }
        return null;
    }

    /**
     * Same read, repair and parse as readLogs, but keeps every entry whose _speed is set, zero
     * included.
     */
    public List readLogsWithSpeed() {
        try {
            if (file.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(file));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append(System.getProperty("line.separator"));
                }
                br.close();
                String json = sb.toString();
                // appended entries lack the surrounding brackets; the trailing comma becomes "]"
                if (json.length() > 0 && !json.substring(0, 1).equals("[")) {
                    sb.insert(0, "[");
                    sb.replace(sb.length() - 2, sb.length() - 1, "]");
                    json = sb.toString();
                }
                List logs = new ArrayList();
                JsonMapper jsonMapper = new JsonMapper();
                jsonMapper.registerAdapter(LocalDateTime.class, new LocalDateTimeAdapter());
                ObdLogList oldLogs = jsonMapper.create().fromJson(json, ObdLogList.class);
                for (OdbLog waypoint : (Iterable<OdbLog>) oldLogs) {
                    if (waypoint._speed == null) {
                        continue;
                    }
                    logs.add(waypoint);
                }
                return logs;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashHandler.logException(e);
        }
        return null;
    }

    /**
     * Overwrites the file with a single JSON array, which starts with "[" so readers skip the
     * repair step. Closing again in try-with-resources has no effect.
     */
    public void writeLogs(List waypoints) {
        try (Writer writer = new FileWriter(file, false)) {
            JsonMapper jsonMapper = new JsonMapper();
            jsonMapper.registerAdapter(LocalDateTime.class, new LocalDateTimeAdapter());
            String json = jsonMapper.create().toJson(waypoints);
            writer.write(json);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            CrashHandler.logException(e);
        }
    }

    public void appendLog(OdbLog waypoint) {
        // Append mode. No brackets are written and each object is followed by ",", which is the
        // shape the readers repair.
        try (Writer writer = new FileWriter(file, true)) {
            // Moves the exception's message into _note and clears exc before serializing, so the
            // stored entry carries text instead of an exception object. This modifies the caller's
            // waypoint.
            if (waypoint.exc != null) {
                waypoint._note = waypoint.exc.getMessage();
                waypoint.exc = null;
            }
            JsonMapper jsonMapper = new JsonMapper();
            jsonMapper.registerAdapter(LocalDateTime.class, new LocalDateTimeAdapter());
            String json = jsonMapper.create().toJson(waypoint);

            writer.write(json);
            writer.write(",");
            writer.flush();
            writer.close();
        } catch (Exception e) {
            CrashHandler.logException(e);
        }
    }

    /**
     * Converts each ObdLogData DTO with ObdLogData.convert and overwrites the file with the
     * resulting array. The loop runs outside the try, so a non-ObdLogData element throws
     * ClassCastException to the caller before the file is opened.
     */
    public void writeLogData(List waypoints) {
        ObdLogList oldLogs = new ObdLogList();
        for (ObdLogData data : (List<ObdLogData>) waypoints) {
            oldLogs.add(ObdLogData.convert(data));
        }
        try (Writer writer = new FileWriter(file, false)) {
            JsonMapper jsonMapper = new JsonMapper();
            jsonMapper.registerAdapter(LocalDateTime.class, new LocalDateTimeAdapter());
            String json = jsonMapper.create().toJson(oldLogs);
            writer.write(json);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            CrashHandler.logException(e);
        }
    }
}
