package com.lanvodor.eshop;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

// the stand-ins from stubs/ that the app's hosts (stubs/hosts) point at
final class Stubs {
    /**
     * Resolved against the working directory, so tests must run from the project root.
     */
    static final Path MEDIA = Path.of("stubs/media").toAbsolutePath();

    static HttpServer startMediaServer() throws IOException {
        // Serves stubs/media on loopback port 80, the port the app's URLs reach through
        // stubs/hosts.
        HttpServer server = SimpleFileServer.createFileServer(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), MEDIA, SimpleFileServer.OutputLevel.NONE);
        server.start();
        return server;
    }

    // lets the main looper run, a second of its clock at a time, until the condition holds
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds, 6 s of real time and 600 s of looper clock. It returns silently if
        // the condition never holds.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
