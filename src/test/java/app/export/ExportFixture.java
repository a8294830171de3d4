package app.export;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dravavik.commons.controls.DateRangeControlTwo;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.robolectric.RuntimeEnvironment;

import app.LogbookApplication;
import app.export.dialogs.DiagramFilterDialog;
import app.export.dialogs.ExportResultDialog;
import app.route.AppPreferences;
import app.route.DistanceFormatter;
import car.Car2;
import repository.DataAccess;

/** Saved trips for the export tests, and readers for what the export writes. */
final class ExportFixture {

    static final LocalDateTime MARCH_2 = new LocalDateTime(2026, 3, 2, 8, 0);
    static final LocalDateTime MARCH_5 = new LocalDateTime(2026, 3, 5, 17, 10);
    static final LocalDateTime MARCH_9 = new LocalDateTime(2026, 3, 9, 7, 30);

    private ExportFixture() {
    }

    static LogbookApplication app() {
        return (LogbookApplication) RuntimeEnvironment.getApplication();
    }

    static DataAccess session() {
        return app().getSession();
    }

    /** The purchase flag that the billing client writes when the documents plugin is bought. */
    static void buyDocumentsPlugin() {
        AppPreferences.setDocumentsItem(true, app());
    }

    static void useKilometres() {
        AppPreferences.setActiveUnit(app(), DistanceFormatter.DistanceUnit.Km);
    }

    static Long saveCar(String brand, String plate) {
        Car car = new Car();
        car.setBrand(brand);
        car.setLicencePlate(plate);
        return session().getSettings().insert(car).getPrimeKey();
    }

    static Long saveDriver(String name) {
        AppUser driver = new AppUser();
        driver.setName(name);
        return session().getSettingsRepository().insert(driver).getPrimeKey();
    }

    /**
     * Three trips in March 2026 (two with the Golf, one with the Polo, each with two GPS fixes,
     * the first with two OBD readings) and one in April that a March range leaves out.
     */
    static void saveThreeMarchTripsAndOneInApril() {
        useKilometres();
        Long golf = saveCar("Golf", "B-LB 42");
        Long polo = saveCar("Polo", "M-XY 7");
        Long anna = saveDriver("Anna");
        ITimeRecord first = saveTrip(golf, anna, MARCH_2, 40, "Hauptstr. 1, Berlin", "Ringweg 7, Potsdam", 31000, 52.52, 13.40);
        saveTrip(golf, anna, MARCH_5, 45, "Ringweg 7, Potsdam", "Lindenallee 3, Leipzig", 152000, 52.39, 13.06);
        saveTrip(polo, anna, MARCH_9, 60, "Marktplatz 5, Halle", "Domplatz 2, Magdeburg", 86000, 51.48, 11.97);
        saveTrip(polo, anna, new LocalDateTime(2026, 4, 20, 9, 0), 30, "Aprilweg 1, Dessau", "Aprilweg 9, Dessau", 5000, 51.83, 12.24);
        for (int i = 0; i < 2; i++) {
            OdbLog log = new OdbLog();
            log.setTimeRecordId(first.getReferenceId());
            log.setTime(MARCH_2.plusMinutes(5 + i));
            log._speed = 50 + 10 * i;
            session().getOdbLogRepository().saveOdbLog(log);
        }
    }

    static ITimeRecord saveTrip(Long carId, Long driverId, LocalDateTime start, int minutes, String from, String to,
                                int meters, double latitude, double longitude) {
        TimeRecord trip = new TimeRecord();
        trip.setCarId(carId);
        trip.setUserId(driverId);
        trip.setRecordType(RecordType.Bussiness);
        trip.setStart(start);
        trip.setEnd(start.plusMinutes(minutes));
        trip.setStartAdress(from);
        trip.setDestinationAdress(to);
        trip.setDistance(meters);
        ITimeRecord saved = session().getTimeRecordDao().findPreviousVersion(trip);
        long time = start.toDateTime(DateTimeZone.UTC).getMillis();
        for (int i = 0; i < 2; i++) {
            TimeWay way = new TimeWay(latitude - i * 0.1, longitude + i * 0.1, 20f, 40.0, time + i * 60000L);
            way.setTimeRecordId(saved.getReferenceId());
            session().getTimeWayRepository().saveTimeWay(way);
        }
        return saved;
    }

    /**
     * FileProvider keeps the roots it has read in a static map, which outlives the files folder
     * of the previous test's app: the map is emptied so that the provider reads this app's roots.
     */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
    }

    /** Lays the list out on an 800 px square, so that its rows exist as on a screen. */
    static void layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 800);
    }

    /**
     * Opens the trip export (action_excel), picks the range in its filter dialog, unticks the cars
     * with the given plates and presses OK; returns the files that the result dialog lists.
     */
    static List<File> exportTrips(MainActivity activity, LocalDate from, LocalDate to, String... leftOutPlates) {
        shadowOf(activity).clickMenuItem(R.id.action_excel);
        View view = ExportFixture.<DiagramFilterDialog>awaitFragment(activity, "FilterDialogFragment").getView();
        ((DateRangeControlTwo) view.findViewById(R.id.drcDateRange)).setRange(from, to);
        ListView cars = view.findViewById(R.id.m_lvCars);
        layOut(cars);
        for (int i = 0; i < cars.getChildCount(); i++) {
            if (Arrays.asList(leftOutPlates).contains(((Car2) cars.getChildAt(i).getTag()).getLicencePlate())) {
                ((CheckBox) cars.getChildAt(i).findViewById(R.id.cbUseThis)).setChecked(false);
            }
        }
        view.findViewById(R.id.m_btOk).performClick();
        return listedFiles(awaitFragment(activity, "tag"));
    }

    static List<File> listedFiles(ExportResultDialog result) {
        ListView list = result.getView().findViewById(R.id.m_lvTrips);
        List<File> files = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            files.add((File) list.getAdapter().getItem(i));
        }
        return files;
    }

    /** Runs the main looper until the fragment tagged tag is shown, while a background task writes. */
    static <T extends Fragment> T awaitFragment(FragmentActivity activity, String tag) {
        return awaitValue(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.isAdded() ? (T) fragment : null;
        });
    }

    static <T> T awaitValue(Supplier<T> value) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The text that the PDF's pages draw, as PDFBox extracts it: a line per line of text. */
    static String pdfText(File pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    /** The entries of a zip archive by name. */
    static Map<String, byte[]> unzip(File zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    /**
     * A stand-in HTTP proxy on 127.0.0.1, set as the JVM's proxy while it is open, so that no
     * request leaves the machine: it notes each request line and refuses it with 403.
     */
    static final class RefusingProxy implements AutoCloseable {
        final List<String> requests = new CopyOnWriteArrayList<>();
        private final ServerSocket server;
        private final ProxySelector previous = ProxySelector.getDefault();

        RefusingProxy() throws IOException {
            server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(this::serve, "refusing-proxy");
            thread.setDaemon(true);
            thread.start();
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(server.getInetAddress(), server.getLocalPort())));
        }

        private void serve() {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    InputStream in = client.getInputStream();
                    StringBuilder line = new StringBuilder();
                    for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
                        line.append((char) c);
                    }
                    requests.add(line.toString().trim());
                    OutputStream out = client.getOutputStream();
                    out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (IOException e) {
                    // closed
                }
            }
        }

        @Override
        public void close() throws IOException {
            ProxySelector.setDefault(previous);
            server.close();
        }
    }
}
