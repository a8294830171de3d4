package sync;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stand-in sync server and blob store (stubs/syncserver/syncserver.py) run as a child process
 * on a free port of 127.0.0.1 for one test; close() stops it.
 */
final class SyncServerProcess implements AutoCloseable {
    private final Process process;
    /** The base URL it printed, e.g. http://127.0.0.1:PORT/api/ */
    final String url;

    SyncServerProcess(String... options) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/syncserver/syncserver.py",
                "--port", "0", "--quiet"));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).directory(new File(System.getProperty("user.dir")))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.contains("http://")) {
            process.destroy();
            throw new IllegalStateException("syncserver did not start: " + line);
        }
        url = line.substring(line.indexOf("http://")).trim();
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
