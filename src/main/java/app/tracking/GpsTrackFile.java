/*
 * Stores a tracking session's GPS points as a text file named after the session id in the app's
 * "Tracking" storage directory. Each point is one comma-separated line: latitude, longitude,
 * altitude, speed, time. writeWayPoints and writeWayPointData replace the whole file from TimeWay
 * or WayPointData lists, appendWayPoint adds one line, and readWayPoints parses the lines back
 * into TimeWay objects. The read and write methods catch their errors instead of throwing them.
 * hasLaterTrack compares the highest numeric file name in a fixed external folder with the newest
 * stored version.
 */
package app.tracking;

import android.content.Context;
import android.os.Environment;

import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.net.DTOs.WayPointData;

import app.route.CrashHandler;
import app.route.StorageDirs;

import repository.TimeRecordDao;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GpsTrackFile {

    File file;

    public GpsTrackFile(Long id, Context cont) {
        this.file = new File(StorageDirs.getStorageDir("Tracking", cont), id + ".gps");
    }

    /**
     * Returns true only when some backup id is strictly greater than the latest version; with no
     * folder or no files, latestId stays -1. Each file name must start with an integer before its
     * first dot, so "42.gps" gives 42, and other names make parsing throw.
     */
    public static boolean hasLaterTrack(TimeRecordDao timeRecordDao) {
        Long lastVersion = timeRecordDao.getLatestVersion();
        // check for backed up tracks
        File root = Environment.getExternalStorageDirectory();
        File path = new File(root.getAbsolutePath() + "/TripTracker/Tracking");
        Integer latestId = -1;
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File file : files) {
                    Integer fid = Integer.parseInt(file.getName().substring(0, file.getName().indexOf(".")));
                    if (fid > latestId) {
                        latestId = fid;
                    }
                }
            }
        }
        if (latestId > lastVersion) {
            return true;
        }
        return false;
    }

    /**
     * Returns null if the file is missing or reading fails; an existing empty file gives an empty
     * list.
     */
    public List readWayPoints() {
        BufferedReader buffreader = null;
        try {
            if (file.exists()) {
                List points = new ArrayList();
                buffreader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = buffreader.readLine()) != null) {
                    String[] data = line.split(",");
                    try {
                        // Fields are passed in the order 0, 1, 3, 2, 4, which puts the written
                        // speed column, as a float, ahead of altitude. Any change to the written
                        // column order must be mirrored here. A line with fewer than five fields
                        // or a non-number is logged and skipped, so the remaining points are still
                        // returned.
                        TimeWay wayPoint = new TimeWay(
                                Double.parseDouble(data[0]),
                                Double.parseDouble(data[1]),
                                Float.parseFloat(data[3]),
                                Double.parseDouble(data[2]),
                                Long.parseLong(data[4]));
                        points.add(wayPoint);
                    } catch (Exception e) {
                        CrashHandler.logException(e);
                    }
                }
                return points;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashHandler.logException(e);
        } finally {
            closeQuietly(buffreader);
        }
        return null;
    }

    public void writeWayPoints(List waypoints) {
        BufferedWriter buffWriter = null;
        try {
            // append=false truncates, so the file holds only this list afterwards. Elements must
            // be TimeWay, since the iterator casts each one; failures here are printed only.
            FileOutputStream out = new FileOutputStream(file, false);
            buffWriter = new BufferedWriter(new OutputStreamWriter(out));
            //Iterate through list
            Iterator<TimeWay> line = waypoints.iterator();
            while (line.hasNext()) {
                TimeWay s = line.next();
                buffWriter.write(s.getLatitude() + "," + s.getLongitude() + "," + s.getAltitute() + "," + s.getSpeed() + "," + s.getTime());
                buffWriter.newLine();
            }
            // The explicit close flushes and releases the file. The later closeQuietly call then
            // has no effect under the Closeable contract, and it matters only when an exception
            // skipped this line.
            buffWriter.flush();
            buffWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(buffWriter);
        }
    }

    public void appendWayPoint(TimeWay it) {
        BufferedWriter buffWriter = null;
        try {
            // Opens in append mode so earlier points stay. Each call opens and closes the file, so
            // each point is on disk when the call returns.
            FileOutputStream out = new FileOutputStream(file, true);
            buffWriter = new BufferedWriter(new OutputStreamWriter(out));
            TimeWay s = it;
            buffWriter.write(s.getLatitude() + "," + s.getLongitude() + "," + s.getAltitute() + "," + s.getSpeed() + "," + s.getTime());
            buffWriter.newLine();
            buffWriter.flush();
            buffWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
            CrashHandler.logException(e);
        } finally {
            closeQuietly(buffWriter);
        }
    }

    public void writeWayPointData(List waypoints) {
        BufferedWriter buffWriter = null;
        try {
            FileOutputStream out = new FileOutputStream(file, false);
            buffWriter = new BufferedWriter(new OutputStreamWriter(out));
            //Iterate through list
            Iterator<WayPointData> line = waypoints.iterator();
            while (line.hasNext()) {
                WayPointData s = line.next();
                // Writes the same five-column layout from the DTO fields La, Lo, Al, S and T, so
                // readWayPoints reads either source the same way.
                buffWriter.write(s.La + "," + s.Lo + "," + s.Al + "," + s.S + "," + s.T);
                buffWriter.newLine();
            }
            buffWriter.flush();
            buffWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(buffWriter);
        }
    }

    /**
     * The argument is null when opening failed before assignment. Close failures are logged and
     * swallowed, so cleanup never throws from a finally block.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            CrashHandler.logException(e);
        }
    }
}
