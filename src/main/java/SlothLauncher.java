/*
 * Shows a small borderless status window, then on a background thread makes sure a client jar in a
 * per-user cache folder exists and matches the version the server reports. It downloads the jar
 * when it is missing or the versions differ, starts it in a new JVM, and exits. The worker thread
 * reports progress through updateStatus, which passes each message to the Swing event thread. The
 * version file is written only after a successful download, so a failed download keeps the old
 * recorded version and the next run tries again. If no jar can be had, the process exits after
 * three seconds.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class SlothLauncher {
    /**
     * Read once when the class loads, so the property must be set on the command line; the two
     * URLs below are built from it.
     */
    private static final String SERVER = System.getProperty("slothlite.server", "https://updates.example");
    private static final String VERSION_URL = SERVER + "/api/game/version.txt";
    private static final String CLIENT_URL = SERVER + "/downloads/client.jar";

    // Local Paths
    private static final String CACHE_DIR = System.getProperty("user.home") + File.separator + ".slothlite" + File.separator;
    private static final String LOCAL_JAR = CACHE_DIR + "SlothLite.jar";
    private static final String LOCAL_VER_FILE = CACHE_DIR + "local_version.txt";

    /**
     * Assigned in main before the worker thread starts; after that it is changed only through
     * invokeLater.
     */
    private static JLabel statusLabel;

    public static void main(String[] args) {
        // --- 1. GUI Setup ---
        JFrame frame = new JFrame();
        frame.setSize(350, 100);
        frame.setUndecorated(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLocationRelativeTo(null);

        frame.getContentPane().setBackground(new Color(45, 45, 45));
        frame.getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

        statusLabel = new JLabel("Checking for updates...", JLabel.CENTER);
        statusLabel.setFont(new Font("Arial", Font.BOLD, 14));
        statusLabel.setForeground(Color.WHITE);

        frame.add(statusLabel, BorderLayout.CENTER);
        frame.setVisible(true);

        // --- 2. Logic Thread ---
        new Thread(() -> {
            try {
                // 0. Create Directory if missing
                Files.createDirectories(Paths.get(CACHE_DIR));

                boolean needsUpdate = false;
                // Stays "0" if the fetch fails while the jar is missing, and that "0" is then
                // saved after a good download. For example, if the saved value is "0" and the
                // server later answers "5", the two differ and the next run downloads again.
                String remoteVersion = "0";
                File localJar = new File(LOCAL_JAR);

                // 1. Initial Check: Does the local Jar even exist?
                if (!localJar.exists()) {
                    updateStatus("Client missing. Initializing download...");
                    try {
                        remoteVersion = fetchRemoteVersion();
                    } catch (IOException e) {
                        System.out.println("Version check failed: " + e.getMessage());
                    }
                    needsUpdate = true;
                }
                // 2. If it exists, check version for updates
                else {
                    try {
                        remoteVersion = fetchRemoteVersion();
                        String localVersion = getLocalVersion();

                        // Any difference counts, not only a newer version. Local "1.2" against
                        // remote "1.1" also downloads, and a missing version file reads as "0".
                        if (!remoteVersion.equals(localVersion)) {
                            updateStatus("New version found! Downloading...");
                            needsUpdate = true;
                        }
                    } catch (Exception e) {
                        // needsUpdate stays false here, so the existing jar is launched unchanged.
                        updateStatus("Server check failed. Launching offline...");
                    }
                }

                // Force Update Logic: If update is needed and fails, check if we can still run
                if (needsUpdate) {
                    // If this fails while an older jar is still present, that jar is launched and
                    // the version file is left as it was.
                    boolean success = downloadUpdate();
                    if (success) {
                        saveLocalVersion(remoteVersion);
                    } else if (!localJar.exists()) {
                        // Critical failure: No update, no backup. Cannot run.
                        updateStatus("Critical Error: Could not download client.");
                        Thread.sleep(3000);
                        System.exit(0);
                    }
                }

                // --- 3. Launch ---
                updateStatus("Launching SlothLite...");
                Thread.sleep(500);

                String os = System.getProperty("os.name").toLowerCase();
                String javaExe = os.contains("win") ? "java.exe" : "java";
                // Points at the java binary of the same runtime that runs this launcher, adding
                // ".exe" on Windows.
                String javaPath = System.getProperty("java.home") + File.separator + "bin" + File.separator + javaExe;

                ProcessBuilder pb = new ProcessBuilder(javaPath, "-jar", LOCAL_JAR);
                // Relative paths used by the client resolve inside the cache folder.
                pb.directory(new File(CACHE_DIR)); // Run from cache folder
                // The child is not waited on, and its output is not read; the launcher exits right
                // away.
                pb.start();
                System.exit(0);

            } catch (Exception e) {
                updateStatus("Launcher Error: " + e.getMessage());
                e.printStackTrace();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                }
                System.exit(1);
            }
        }).start();
    }

    private static void updateStatus(String text) {
        System.out.println(text);
        // Called from the worker thread, so the label is changed on the event thread.
        SwingUtilities.invokeLater(() -> statusLabel.setText(text));
    }

    private static String fetchRemoteVersion() throws IOException {
        URL url = new URL(VERSION_URL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setUseCaches(false);
        conn.setRequestProperty("Cache-Control", "no-cache");

        // On an HTTP error status, getInputStream throws an IOException, which reaches the caller.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String v = in.readLine();
            // Only the first line counts. An empty body gives "0", which equals the value for a
            // missing local file, so no update follows.
            return v != null ? v.trim() : "0";
        }
    }

    private static String getLocalVersion() {
        try {
            // Uses the platform default charset. Trimming makes "1.2\n" match a remote "1.2".
            return new String(Files.readAllBytes(Paths.get(LOCAL_VER_FILE))).trim();
        } catch (IOException e) {
            return "0";
        }
    }

    private static void saveLocalVersion(String version) {
        try {
            Files.write(Paths.get(LOCAL_VER_FILE), version.getBytes());
        } catch (IOException e) {
            System.out.println("Error saving version: " + e.getMessage());
        }
    }

    private static boolean downloadUpdate() {
        try {
            URL url = new URL(CLIENT_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Browser-like user agent
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            // Check connection
            if (connection.getResponseCode() != 200) return false;

            // The download is written to a side file first, so a broken transfer never overwrites
            // the working jar. Any exception along the way returns false.
            Path tempFile = Paths.get(LOCAL_JAR + ".tmp");

            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
            }

            // Replace old jar with new one
            Files.move(tempFile, Paths.get(LOCAL_JAR), StandardCopyOption.REPLACE_EXISTING);
            return true;

        } catch (Exception e) {
            System.out.println("Download failed: " + e.getMessage());
            return false;
        }
    }
}
