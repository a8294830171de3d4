// Stands in for an ELM327 OBD-II adapter (the Wi-Fi kind), written for this project: a TCP server
// on 127.0.0.1 that answers AT commands and OBD-II requests the way an ELM327 on a CAN car does.
// Every answer is computed from the command sent and from a small vehicle state held here
// (speed, engine speed, temperatures, fuel level, distance, two stored trouble codes, VIN).
//
// Run:   java stubs/elm327/Elm327StandIn.java [options]      (Java 11+, single-file launch)
//   or:  javac -d target/elm327 stubs/elm327/Elm327StandIn.java && java -cp target/elm327 Elm327StandIn
// Options:
//   --port N        TCP port (default 35000, the app's default OBD Wi-Fi port)
//   --host A        address to listen on (default 127.0.0.1)
//   --speed KMH     hold the speed fixed (the engine speed follows from it) instead of driving a
//                   repeating 120 s cycle (idle, 50 km/h, 100 km/h, brake, idle)
//   --rpm RPM       hold the engine speed fixed
//   --engine-off    ignition on, engine off: engine speed and speed 0
//   --coolant C     coolant temperature in degrees C (default: warms from 20 to 90)
//   --fuel PCT      fuel level at start in percent (default 62.5)
//   --quiet         do not print the traffic
// While it runs, lines typed on standard input change the state: "speed 80", "rpm 2500",
// "engine off", "engine on", "drive", "dtc P0300", "clear", "status", "quit".
// The app reaches it when the preferences OBD_WIFI_IP / OBD_WIFI_PORT point at its address.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class Elm327StandIn {

    static final String VERSION = "ELM327 v2.1";
    static final String VIN = "1SE2LM327AB000001";

    /** The car behind the adapter. All values are computed on demand from the elapsed time. */
    static final class Vehicle {
        final long startNanos = System.nanoTime();
        long lastNanos = startNanos;
        long engineStartNanos = startNanos;
        boolean engineOn = true;
        Integer fixedSpeed = null;   // km/h; null = drive cycle
        Integer fixedRpm = null;
        Double fixedCoolant = null;
        double fuelAtStart = 62.5;   // percent
        double distanceKm = 0;       // since trouble codes were cleared (and since start)
        double tripKm = 0;           // for the fuel use
        final List<String> troubleCodes = new ArrayList<>();

        Vehicle() {
            troubleCodes.add("P0133");
            troubleCodes.add("P0171");
        }

        double seconds() {
            return (System.nanoTime() - startNanos) / 1e9;
        }

        /** Integrates the distance up to now; called before every answer. */
        synchronized void advance() {
            long now = System.nanoTime();
            double dt = (now - lastNanos) / 1e9;
            lastNanos = now;
            double km = speed() * dt / 3600.0;
            distanceKm += km;
            tripKm += km;
        }

        synchronized int speed() {
            if (!engineOn) return 0;
            if (fixedSpeed != null) return fixedSpeed;
            double t = seconds() % 120.0;
            double v;
            if (t < 10) v = 0;
            else if (t < 30) v = (t - 10) / 20 * 50;
            else if (t < 60) v = 50;
            else if (t < 75) v = 50 + (t - 60) / 15 * 50;
            else if (t < 95) v = 100;
            else if (t < 110) v = 100 - (t - 95) / 15 * 100;
            else v = 0;
            return (int) Math.round(v);
        }

        synchronized int rpm() {
            if (!engineOn) return 0;
            if (fixedRpm != null) return fixedRpm;
            int v = speed();
            int[] perKmh = {0, 95, 55, 38, 29, 24};
            int gear = v < 20 ? 1 : v < 40 ? 2 : v < 60 ? 3 : v < 85 ? 4 : 5;
            return Math.max(800, v * perKmh[gear]);
        }

        synchronized double coolant() {
            if (fixedCoolant != null) return fixedCoolant;
            return 90 - 70 * Math.exp(-seconds() / 300.0);
        }

        synchronized double fuelLevel() {
            return Math.max(0, fuelAtStart - tripKm * 0.12);
        }

        synchronized int runtime() {
            return engineOn ? (int) ((System.nanoTime() - engineStartNanos) / 1_000_000_000L) : 0;
        }

        synchronized double load() {
            return engineOn ? Math.min(100, 18 + rpm() / 80.0) : 0;
        }

        synchronized double throttle() {
            return engineOn ? Math.min(100, 12 + speed() * 0.35) : 0;
        }

        synchronized double maf() {           // g/s
            return engineOn ? rpm() * load() / 1500.0 : 0;
        }

        synchronized double fuelRate() {      // L/h
            return maf() * 3600 / 14.7 / 745.0;
        }

        synchronized double voltage() {
            return engineOn ? 14.1 : 12.4;
        }

        synchronized List<String> codes() {
            return new ArrayList<>(troubleCodes);
        }

        synchronized void clearCodes() {
            troubleCodes.clear();
            distanceKm = 0;
        }

        synchronized String status() {
            return String.format(Locale.ROOT, "engine %s, %d km/h, %d rpm, coolant %.0f C, fuel %.1f %%, %.2f km since clear, codes %s",
                    engineOn ? "on" : "off", speed(), rpm(), coolant(), fuelLevel(), distanceKm, troubleCodes);
        }
    }

    /** The PIDs of mode 01 this car answers (the range PIDs 00/20/40 follow from them). */
    static final int[] MODE01_PIDS = {0x01, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D,
            0x0E, 0x0F, 0x10, 0x11, 0x1F, 0x2F, 0x31, 0x33, 0x34, 0x3C, 0x3D, 0x3E, 0x3F, 0x42, 0x43,
            0x44, 0x46, 0x51, 0x5C, 0x5E};

    static final TreeSet<Integer> SUPPORTED = new TreeSet<>();

    static {
        for (int pid : MODE01_PIDS) SUPPORTED.add(pid);
    }

    static final String[] PROTOCOLS = {"AUTO", "SAE J1850 PWM", "SAE J1850 VPW", "ISO 9141-2",
            "ISO 14230-4 (KWP 5BAUD)", "ISO 14230-4 (KWP FAST)", "ISO 15765-4 (CAN 11/500)",
            "ISO 15765-4 (CAN 29/500)", "ISO 15765-4 (CAN 11/250)", "ISO 15765-4 (CAN 29/250)",
            "SAE J1939 (CAN 29/250)"};

    static boolean quiet = false;

    /** One client's adapter: its settings live as long as the connection. */
    static final class Adapter {
        final Vehicle car;
        boolean echo = true;
        boolean linefeeds = false;
        boolean spaces = true;
        boolean headers = false;
        int protocol = 0;          // 0 = automatic
        boolean protocolFound = false;
        String lastCommand = "";

        Adapter(Vehicle car) {
            this.car = car;
        }

        void reset() {
            echo = true;
            linefeeds = false;
            spaces = true;
            headers = false;
            protocol = 0;
            protocolFound = false;
        }

        String eol() {
            return linefeeds ? "\r\n" : "\r";
        }

        /** The answer lines to one command line (without echo and prompt). */
        List<String> answer(String typed) {
            String cmd = typed.replace(" ", "").toUpperCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            if (cmd.isEmpty()) {
                return out;
            }
            if (cmd.startsWith("AT")) {
                for (String l : at(cmd.substring(2)).split("\n", -1)) out.add(l);
                return out;
            }
            if (!cmd.matches("[0-9A-F]+")) {
                out.add("?");
                return out;
            }
            if (cmd.length() % 2 == 1) {
                cmd = cmd.substring(0, cmd.length() - 1); // the expected-replies digit
            }
            if (cmd.length() < 2) {
                out.add("?");
                return out;
            }
            if (protocol == 0 && !protocolFound) {
                out.add("SEARCHING...");
                protocolFound = true;
            }
            car.advance();
            int mode = Integer.parseInt(cmd.substring(0, 2), 16);
            int[] args = new int[(cmd.length() - 2) / 2];
            for (int i = 0; i < args.length; i++) {
                args[i] = Integer.parseInt(cmd.substring(2 + 2 * i, 4 + 2 * i), 16);
            }
            List<int[]> frames = obd(mode, args);
            if (frames == null) {
                out.add("NO DATA");
            } else {
                for (int[] frame : frames) out.add(format(frame));
            }
            return out;
        }

        String at(String c) {
            switch (c) {
                case "Z":
                    reset();
                    return "\n" + VERSION;   // a blank line, then the version
                case "WS":
                    reset();
                    return VERSION;
                case "D":
                    boolean keepProtocolFound = protocolFound;
                    int keepProtocol = protocol;
                    reset();
                    protocol = keepProtocol;
                    protocolFound = keepProtocolFound;
                    return "OK";
                case "I":
                    return VERSION;
                case "@1":
                    return "OBDII to RS232 Interpreter";
                case "E0": echo = false; return "OK";
                case "E1": echo = true; return "OK";
                case "L0": linefeeds = false; return "OK";
                case "L1": linefeeds = true; return "OK";
                case "S0": spaces = false; return "OK";
                case "S1": spaces = true; return "OK";
                case "H0": headers = false; return "OK";
                case "H1": headers = true; return "OK";
                case "RV":
                    // RV here is a fixed 14.1 V with the engine on and 12.4 V with it off, whereas
                    // a real ELM327 measures the voltage at its supply pin.
                    return String.format(Locale.ROOT, "%.1fV", car.voltage());
                case "DP":
                    if (protocol == 0) return "AUTO, " + PROTOCOLS[6];
                    return PROTOCOLS[protocol];
                case "DPN":
                    return protocol == 0 ? "A6" : Integer.toHexString(protocol).toUpperCase(Locale.ROOT);
                case "CS":
                    // A fixed T:00 R:00, while a real ELM327 reports its current CAN transmit and
                    // receive error counts.
                    return "T:00 R:00";
                // Each of these answers OK and changes nothing. Settings that alter a real
                // ELM327's output, such as CAF0 showing the PCI byte or R0 turning replies off,
                // leave the answers here as they were.
                case "PC":
                case "M0":
                case "M1":
                case "AL":
                case "NL":
                case "R0":
                case "R1":
                case "CAF0":
                case "CAF1":
                case "CFC0":
                case "CFC1":
                case "AT0":
                case "AT1":
                case "AT2":
                case "LP":
                    return "OK";
                default:
                    break;
            }
            // The A of SPA and TPA is ignored, and a chosen protocol counts as found at once, so
            // no SEARCHING... follows. Whatever protocol is picked, replies keep the CAN layout
            // with the 7E8 header, unlike a real adapter on a non-CAN protocol.
            if (c.matches("(SP|TP)A?[0-9A-C]")) {
                protocol = Integer.parseInt(c.substring(c.length() - 1), 16);
                protocolFound = protocol != 0;
                return "OK";
            }
            // The timeout and baud-rate values are ignored: the answer is always OK and the link
            // speed never changes, unlike on a real ELM327.
            if (c.matches("ST[0-9A-F]{2}") || c.matches("BRD[0-9A-F]{2}") || c.matches("BRT[0-9A-F]{2}")) {
                return "OK";
            }
            return "?";
        }

        /** The ECU's reply frames (data bytes from the mode+0x40 byte on); null for no reply. */
        List<int[]> obd(int mode, int[] args) {
            List<int[]> frames = new ArrayList<>();
            switch (mode) {
                case 0x01: {
                    if (args.length == 0) return null;
                    List<Integer> data = new ArrayList<>();
                    data.add(0x41);
                    for (int pid : args) {
                        int[] value = mode01(pid);
                        if (value == null) continue;
                        data.add(pid);
                        for (int b : value) data.add(b);
                    }
                    if (data.size() == 1) return null;
                    // All requested PIDs go into one frame however long it gets, while on a real
                    // CAN bus a reply longer than seven bytes is split into a first frame and
                    // consecutive frames.
                    frames.add(toArray(data));
                    return frames;
                }
                case 0x03: {
                    List<String> codes = car.codes();
                    List<Integer> data = new ArrayList<>();
                    data.add(0x43);
                    data.add(codes.size());
                    for (String code : codes) {
                        int value = encodeDtc(code);
                        data.add(value >> 8);
                        data.add(value & 0xFF);
                    }
                    frames.add(toArray(data));
                    return frames;
                }
                case 0x04:
                    car.clearCodes();
                    frames.add(new int[]{0x44});
                    return frames;
                // Pending (07) and permanent (0A) codes are always reported as none, whatever
                // stored codes the car holds or the console adds.
                case 0x07:
                    frames.add(new int[]{0x47, 0x00});
                    return frames;
                case 0x0A:
                    frames.add(new int[]{0x4A, 0x00});
                    return frames;
                case 0x09:
                    if (args.length == 1 && args[0] == 0x00) {
                        frames.add(new int[]{0x49, 0x00, 0x40, 0x00, 0x00, 0x00}); // 09 02 only
                        return frames;
                    }
                    if (args.length == 1 && args[0] == 0x02) {
                        return null; // multi-frame: answered by vinLines
                    }
                    return null;
                default:
                    return null;
            }
        }

        /** Data bytes A, B ... of one mode 01 PID, or null when the car does not support it. */
        int[] mode01(int pid) {
            if (pid % 0x20 == 0) {
                return bitmap(pid);
            }
            if (!SUPPORTED.contains(pid)) return null;
            switch (pid) {
                case 0x01: {
                    int count = car.codes().size();
                    int a = (count > 0 ? 0x80 : 0) | Math.min(count, 0x7F);
                    return new int[]{a, 0x07, 0x65, 0x00};
                }
                case 0x04: return new int[]{pct(car.load())};
                case 0x05: return new int[]{temp(car.coolant())};
                // Fuel trims, intake and ambient temperatures and barometric pressure are fixed
                // here (+1.6 and -2.3 percent, 24 and 18 degrees C, 101 kPa) and do not follow the
                // driving state.
                case 0x06: case 0x08: return new int[]{trim(1.6)};
                case 0x07: case 0x09: return new int[]{trim(-2.3)};
                case 0x0A: return new int[]{clamp((int) Math.round(car.engineOn ? 380 / 3.0 : 0), 255)};
                case 0x0B: return new int[]{clamp((int) Math.round(car.engineOn ? 30 + car.load() * 0.7 : 101), 255)};
                case 0x0C: return word(car.rpm() * 4);
                case 0x0D: return new int[]{clamp(car.speed(), 255)};
                case 0x0E: return new int[]{clamp((int) Math.round((car.engineOn ? 12 : 0) * 2 + 128), 255)};
                case 0x0F: return new int[]{temp(24)};
                case 0x10: return word((int) Math.round(car.maf() * 100));
                case 0x11: return new int[]{pct(car.throttle())};
                case 0x1F: return word(car.runtime());
                case 0x2F: return new int[]{pct(car.fuelLevel())};
                case 0x31: return word((int) Math.floor(car.distanceKm));
                case 0x33: return new int[]{101};
                case 0x34: { // lambda 1.0 and 0 mA
                    int[] lambda = word(32768);
                    return new int[]{lambda[0], lambda[1], 0x80, 0x00};
                }
                case 0x3C: case 0x3D: case 0x3E: case 0x3F:
                    return word((int) Math.round(((car.engineOn ? 420 + car.load() * 3 : 25) + 40) * 10));
                case 0x42: return word((int) Math.round(car.voltage() * 1000));
                case 0x43: return word((int) Math.round(car.load() * 255 / 100));
                case 0x44: return word(32768);
                case 0x46: return new int[]{temp(18)};
                case 0x51: return new int[]{0x01}; // gasoline
                case 0x5C: return new int[]{temp(car.coolant() - 4)};
                case 0x5E: return word((int) Math.round(car.fuelRate() * 20));
                default: return null;
            }
        }

        /** Supported PIDs base+1 .. base+32, highest bit first; null when the range is not. */
        int[] bitmap(int base) {
            if (base > 0 && !hasAbove(base - 1)) return null;
            long bits = 0;
            for (int i = 1; i <= 32; i++) {
                int pid = base + i;
                boolean supported = SUPPORTED.contains(pid) || (i == 32 && hasAbove(pid));
                if (supported) bits |= 1L << (32 - i);
            }
            return new int[]{(int) (bits >> 24) & 0xFF, (int) (bits >> 16) & 0xFF, (int) (bits >> 8) & 0xFF, (int) bits & 0xFF};
        }

        boolean hasAbove(int pid) {
            return SUPPORTED.higher(pid) != null;
        }

        /** The VIN as ISO 15765-4 multi-frame reply lines (mode 09 PID 02). */
        List<String> vinLines() {
            byte[] vin = VIN.getBytes(StandardCharsets.US_ASCII);
            List<Integer> payload = new ArrayList<>();
            payload.add(0x49);
            payload.add(0x02);
            payload.add(0x01);
            for (byte b : vin) payload.add(b & 0xFF);
            List<String> lines = new ArrayList<>();
            int total = payload.size(); // 20 bytes
            if (headers) {
                List<Integer> first = new ArrayList<>();
                first.add(0x10 | (total >> 8));
                first.add(total & 0xFF);
                first.addAll(payload.subList(0, 6));
                lines.add(withHeader(first));
                int seq = 1;
                for (int i = 6; i < total; i += 7, seq++) {
                    List<Integer> next = new ArrayList<>();
                    next.add(0x20 | (seq & 0x0F));
                    next.addAll(payload.subList(i, Math.min(total, i + 7)));
                    lines.add(withHeader(next));
                }
            } else {
                lines.add(String.format("%03X", total));
                lines.add("0:" + sep() + bytes(payload.subList(0, 6)));
                int seq = 1;
                for (int i = 6; i < total; i += 7, seq++) {
                    lines.add(Integer.toHexString(seq & 0x0F).toUpperCase(Locale.ROOT) + ":" + sep()
                            + bytes(payload.subList(i, Math.min(total, i + 7))));
                }
            }
            return lines;
        }

        String sep() {
            return spaces ? " " : "";
        }

        String bytes(List<Integer> data) {
            StringBuilder sb = new StringBuilder();
            for (int b : data) {
                if (sb.length() > 0) sb.append(sep());
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        }

        String withHeader(List<Integer> data) {
            return "7E8" + sep() + bytes(data);
        }

        /** One single-frame reply: the data, with the CAN id and length byte when headers are on. */
        String format(int[] frame) {
            List<Integer> data = new ArrayList<>();
            for (int b : frame) data.add(b);
            if (!headers) return bytes(data);
            List<Integer> withLength = new ArrayList<>();
            withLength.add(data.size());
            withLength.addAll(data);
            return withHeader(withLength);
        }

        /** The frames the bus carries, for the AT MA monitor: engine and body messages. */
        String monitorFrame(int n) {
            List<Integer> data = new ArrayList<>();
            String id;
            if (n % 2 == 0) {
                id = "0C9";
                int rpm = car.rpm() * 4;
                data.add(rpm >> 8 & 0xFF);
                data.add(rpm & 0xFF);
                data.add(car.speed() & 0xFF);
                data.add(pct(car.throttle()));
            } else {
                id = "3E9";
                data.add(temp(car.coolant()));
                data.add(pct(car.fuelLevel()));
                data.add(car.codes().size());
            }
            return headers ? id + sep() + bytes(data) : bytes(data);
        }
    }

    static int[] toArray(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    static int[] word(int value) {
        value = Math.max(0, Math.min(0xFFFF, value));
        return new int[]{value >> 8, value & 0xFF};
    }

    static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    static int pct(double percent) {
        return clamp((int) Math.round(percent * 255 / 100), 255);
    }

    static int temp(double celsius) {
        return clamp((int) Math.round(celsius + 40), 255);
    }

    static int trim(double percent) {
        return clamp((int) Math.round(percent * 128 / 100 + 128), 255);
    }

    /** "P0133" gives 0x0133: the letter in the top two bits, then the four digits. */
    static int encodeDtc(String code) {
        int letter = "PCBU".indexOf(code.charAt(0));
        return (letter << 14) | Integer.parseInt(code.substring(1), 16);
    }

    static void serve(Socket socket, Vehicle car) throws IOException {
        Adapter adapter = new Adapter(car);
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        StringBuilder line = new StringBuilder();
        int b;
        socket.setSoTimeout(0);
        while ((b = in.read()) != -1) {
            char c = (char) b;
            if (c != '\r') {
                if (c >= 0x20) line.append(c);   // linefeeds and other control bytes are ignored
                continue;
            }
            String typed = line.toString().trim();
            line.setLength(0);
            if (typed.isEmpty()) {
                typed = adapter.lastCommand;     // a bare CR repeats the last command
            } else {
                adapter.lastCommand = typed;
            }
            StringBuilder reply = new StringBuilder();
            if (adapter.echo) reply.append(typed).append(adapter.eol());
            String cmd = typed.replace(" ", "").toUpperCase(Locale.ROOT);
            if (cmd.equals("ATMA")) {
                if (adapter.echo) write(out, reply.toString());
                monitor(socket, adapter, in, out);
                continue;
            }
            List<String> lines = cmd.matches("0902[0-9]?") ? vin(adapter) : adapter.answer(typed);
            for (String l : lines) reply.append(l).append(adapter.eol());
            reply.append(adapter.eol()).append('>');
            if (!quiet) System.out.println("<- " + typed + "   -> " + lines);
            write(out, reply.toString());
        }
    }

    static List<String> vin(Adapter adapter) {
        List<String> lines = new ArrayList<>();
        if (adapter.protocol == 0 && !adapter.protocolFound) {
            lines.add("SEARCHING...");
            adapter.protocolFound = true;
        }
        lines.addAll(adapter.vinLines());
        return lines;
    }

    /** AT MA: prints bus frames until a byte (other than a linefeed) arrives, then STOPPED and the prompt. */
    static void monitor(Socket socket, Adapter adapter, InputStream in, OutputStream out) throws IOException {
        if (!quiet) System.out.println("<- AT MA   -> monitoring");
        socket.setSoTimeout(100);
        int n = 0;
        try {
            while (true) {
                try {
                    int b = in.read();
                    if (b == -1) throw new IOException("closed");
                    // A real ELM327 stops monitoring on any character it receives, a linefeed
                    // included.
                    if (b == '\n') continue;   // the linefeed after the command's CR does not stop it
                    // the byte that stops the monitor is consumed, up to the end of its line
                    while (b != '\r' && b != -1) {
                        try {
                            b = in.read();
                        } catch (SocketTimeoutException e) {
                            break;
                        }
                    }
                    break;
                } catch (SocketTimeoutException e) {
                    adapter.car.advance();
                    write(out, adapter.monitorFrame(n++) + adapter.eol());
                }
            }
        } finally {
            socket.setSoTimeout(0);
        }
        write(out, "STOPPED" + adapter.eol() + adapter.eol() + ">");
    }

    static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    static void console(Vehicle car) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 0 || parts[0].isEmpty()) continue;
                synchronized (car) {
                    switch (parts[0].toLowerCase(Locale.ROOT)) {
                        case "speed": car.fixedSpeed = Integer.valueOf(parts[1]); break;
                        case "rpm": car.fixedRpm = Integer.valueOf(parts[1]); break;
                        case "drive": car.fixedSpeed = null; car.fixedRpm = null; break;
                        case "engine":
                            boolean on = parts.length > 1 && parts[1].equalsIgnoreCase("on");
                            if (on && !car.engineOn) car.engineStartNanos = System.nanoTime();
                            car.engineOn = on;
                            break;
                        case "dtc": car.troubleCodes.add(parts[1].toUpperCase(Locale.ROOT)); break;
                        case "clear": car.clearCodes(); break;
                        case "quit": System.exit(0); break;
                        case "status": break;
                        default: System.out.println("commands: speed N, rpm N, drive, engine on|off, dtc CODE, clear, status, quit");
                    }
                    System.out.println(car.status());
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("console: " + e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 35000;
        String host = "127.0.0.1";
        final Vehicle car = new Vehicle();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--host": host = args[++i]; break;
                case "--speed": car.fixedSpeed = Integer.valueOf(args[++i]); break;
                case "--rpm": car.fixedRpm = Integer.valueOf(args[++i]); break;
                case "--engine-off": car.engineOn = false; break;
                case "--coolant": car.fixedCoolant = Double.valueOf(args[++i]); break;
                case "--fuel": car.fuelAtStart = Double.parseDouble(args[++i]); break;
                case "--quiet": quiet = true; break;
                default:
                    System.err.println("unknown option " + args[i]);
                    System.exit(2);
            }
        }
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName(host));
        System.out.println("ELM327 stand-in listening on " + host + ":" + server.getLocalPort());
        System.out.println(car.status());
        Thread consoleThread = new Thread(() -> console(car), "console");
        consoleThread.setDaemon(true);
        consoleThread.start();
        while (true) {
            final Socket socket = server.accept();
            Thread client = new Thread(() -> {
                if (!quiet) System.out.println("client connected: " + socket.getRemoteSocketAddress());
                try {
                    serve(socket, car);
                } catch (IOException e) {
                    if (!quiet) System.out.println("client: " + e.getMessage());
                } finally {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    if (!quiet) System.out.println("client disconnected");
                }
            }, "client");
            client.setDaemon(true);
            client.start();
        }
    }
}
