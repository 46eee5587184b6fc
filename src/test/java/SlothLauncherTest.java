/*
 * Runs the launcher end to end against a local HTTP update server that is started once for the
 * whole class from stubs/UpdateServer.java and serves version 1.0. Each launch is a separate JVM
 * whose user.home points at a fresh temporary folder, so its .slothlite cache starts empty in
 * every test. Output is checked with stderr merged in. Helpers can pre-seed a jar and version,
 * then poll for started.txt, which the launched client leaves in its working folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test runs the launcher as its users do, in a java process of its own, against the stand-in server in stubs/.
public class SlothLauncherTest {
    /**
     * Uses the running JDK's own java binary for both the server and the launcher processes.
     */
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Server address the tests expect to get no answer from, driving the offline and
     * failed-download paths.
     */
    private static final String NO_SERVER = "http://localhost:1";
    private static Process server;
    private static String serverUrl;

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port "0" lets the server take any free port, and "1.0" is the version it reports, which
        // the tests expect in local_version.txt.
        server = new ProcessBuilder(JAVA, "stubs/UpdateServer.java", "0", "1.0").start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        serverUrl = line.substring(line.indexOf("http"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private Path cache(String name) {
        return home.getRoot().toPath().resolve(".slothlite").resolve(name);
    }

    private String launch(String serverAddress) throws Exception {
        Process launcher = new ProcessBuilder(JAVA, "-cp", "target/classes", "-Duser.home=" + home.getRoot(),
                "-Dslothlite.server=" + serverAddress, "SlothLauncher").redirectErrorStream(true).start();
        // Waits at most 30 seconds, and output is read only after the process has exited.
        assertTrue("the launcher exits", launcher.waitFor(30, TimeUnit.SECONDS));
        return new String(launcher.getInputStream().readAllBytes());
    }

    private void install(String version) throws Exception {
        Files.createDirectories(cache(""));
        // Seeds the cache with the same runnable jar the server serves, so a later launch can
        // start it.
        try (InputStream in = new URL(serverUrl + "/downloads/client.jar").openStream()) {
            Files.copy(in, cache("SlothLite.jar"));
        }
        // Written without a newline, since the tests compare the version text exactly.
        Files.writeString(cache("local_version.txt"), version);
    }

    // The launched client writes started.txt, holding its working folder, a moment after the launcher exits.
    private void assertClientStarted() throws Exception {
        Path started = cache("started.txt");
        // Polls up to 100 times at 100 ms, roughly 10 seconds, and also waits while the file
        // exists but is still empty.
        for (int i = 0; i < 100 && !(Files.exists(started) && Files.size(started) > 0); i++) Thread.sleep(100);
        // Content equal to the cache path shows the client ran with the cache folder as its
        // working directory.
        assertEquals(cache("").toString(), Files.readString(started));
        Files.delete(started);
    }

    @Test
    public void firstInstallDownloadsTheClientAndItsVersion() throws Exception {
        String out = launch(serverUrl);
        assertTrue(out, out.contains("Client missing. Initializing download...\nLaunching SlothLite..."));
        assertEquals("1.0", Files.readString(cache("local_version.txt")));
        assertFalse(Files.exists(cache("SlothLite.jar.tmp")));
        assertClientStarted();
    }

    @Test
    public void updateReplacesTheJarWhenTheVersionDiffers() throws Exception {
        install("0.9");
        // An epoch timestamp lets the later check detect that the jar was rewritten.
        Files.setLastModifiedTime(cache("SlothLite.jar"), FileTime.fromMillis(0));
        String out = launch(serverUrl);
        assertTrue(out, out.contains("New version found! Downloading..."));
        assertEquals("1.0", Files.readString(cache("local_version.txt")));
        assertTrue(Files.getLastModifiedTime(cache("SlothLite.jar")).toMillis() > 0);
        assertClientStarted();
    }

    @Test
    public void offlineLaunchStartsTheJarThatIsThere() throws Exception {
        install("1.0");
        String out = launch(NO_SERVER);
        assertTrue(out, out.contains("Server check failed. Launching offline...\nLaunching SlothLite..."));
        assertClientStarted();
    }

    @Test
    public void failedFirstDownloadIsACriticalErrorAndLaunchesNothing() throws Exception {
        // A refused connection and a 404 both count as a failed download; both passes share one
        // folder, which still holds no jar after the first.
        for (String failing : new String[] {NO_SERVER, serverUrl + "/not-found"}) {
            String out = launch(failing);
            assertTrue(out, out.contains("Critical Error: Could not download client."));
            assertFalse(out, out.contains("Launching"));
            assertFalse(Files.exists(cache("SlothLite.jar")));
        }
    }

    @Test
    public void sameVersionDownloadsNothingAndLaunchesTheClientInTheCacheFolder() throws Exception {
        install("1.0");
        Files.setLastModifiedTime(cache("SlothLite.jar"), FileTime.fromMillis(0));
        String out = launch(serverUrl);
        assertFalse(out, out.contains("Downloading"));
        assertTrue(out, out.endsWith("Launching SlothLite...\n"));
        // Still at epoch 0, so the jar was never rewritten.
        assertEquals(0, Files.getLastModifiedTime(cache("SlothLite.jar")).toMillis());
        assertClientStarted();
    }
}
