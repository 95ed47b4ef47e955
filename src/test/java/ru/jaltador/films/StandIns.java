package ru.jaltador.films;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the web stand-in of stubs/ (standin.Web, a process of its own) once per test JVM, with the
 * hosts file and trust store the build made, and waits until it listens on 127.0.0.1:443.
 */
final class StandIns {
    private StandIns() {}

    static synchronized void web() throws Exception {
        if (listening(443)) return;
        String dir = System.getProperty("standin.dir"), password = System.getProperty("standin.password");
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djdk.net.hosts.file=" + dir + "/hosts", "-Djavax.net.ssl.trustStore=" + dir + "/trust.p12",
                "-Djavax.net.ssl.trustStorePassword=" + password,
                "-cp", dir + "/classes:" + dir + "/lib/*", "standin.Web", "--data", System.getProperty("stubs.dir") + "/data",
                "--key", dir + "/key.p12", "--password", password)
                .redirectErrorStream(true).redirectOutput(new File(dir, "web.log")).start();
        for (int i = 0; i < 200 && !listening(443); i++) {
            if (!process.isAlive()) throw new IllegalStateException("web stand-in exited, see " + dir + "/web.log");
            Thread.sleep(100);
        }
    }

    static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (Exception closed) {
            return false;
        }
    }
}
