// Stand-in for SlothLite's update server, and (StandInClient below) for the SlothLite game client it serves.
// Start from the project's root: java stubs/UpdateServer.java <port> <version>  (port 0 takes a free one)
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.sun.net.httpserver.HttpServer;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        byte[] version = args[1].getBytes();
        byte[] client = clientJar();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/api/game/version.txt") ? version : path.equals("/downloads/client.jar") ? client : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Update server on http://localhost:" + server.getAddress().getPort());
    }

    // The stand-in client packed as a runnable jar, from its class compiled with this file.
    private static byte[] clientJar() throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "StandInClient");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out, manifest);
             InputStream in = UpdateServer.class.getResourceAsStream("/StandInClient.class")) {
            jar.putNextEntry(new JarEntry("StandInClient.class"));
            in.transferTo(jar);
        }
        return out.toByteArray();
    }
}

// Stand-in for the SlothLite game client: writes started.txt, holding the folder it runs in, into that folder.
class StandInClient {
    public static void main(String[] args) throws IOException {
        String dir = System.getProperty("user.dir");
        Files.writeString(Paths.get(dir, "started.txt"), dir);
    }
}
