/*
 * A single Robolectric test used as a runnable entry point. It starts StubServer on fixed ports,
 * makes the JVM trust its HTTPS certificate, turns on screen saving, launches the app through a
 * Host, replays an optional script and then keeps stepping the app for a set time. The server is
 * stopped in finally, whatever the script does.
 */
package com.renlelia.qixin.host;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * The start command (README): starts the server stand-in on this machine, then the app from its launcher
 * activity under the host, and runs it in real time for -Dqixin.seconds (default 60), saving each screen to
 * target/screens/. With -Dqixin.script=FILE it first does what the file says, one step a line:
 * "type ID TEXT", "click ID", "back", "wait MILLIS", "shot NAME" (ID is a view id name of R.id).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceActivityManager.class, DeviceContext.class})
public class Start {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(StubServer.DEFAULT_DOMAIN, 5222, 9095, 9090, 9091);
        try {
            // Trust has to be set before the app opens any HTTPS connection, hence before launch.
            Host.trustServer("127.0.0.1", server.getRpcHttpsPort());
            // Set before new Host(), which reads the property only once.
            System.setProperty("qixin.screens", "true");
            Host host = new Host();
            host.launch();
            String script = System.getProperty("qixin.script");
            List<String> steps = script == null ? Collections.<String>emptyList()
                    : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8);
            for (String step : steps) {
                // Splits into at most three words, so the text of a type step may contain spaces;
                // blank lines and lines starting with # are skipped.
                String[] w = step.trim().split("\\s+", 3);
                if (w[0].isEmpty() || w[0].startsWith("#")) {
                    continue;
                }
                System.out.println("[start] " + step + " on " + host.top());
                switch (w[0]) {
                    // IDs are resolved against whichever activity is on top when the step runs.
                    case "type": host.typeInto(id(host.top(), w[1]), w.length > 2 ? w[2] : ""); break;
                    case "click": host.click(id(host.top(), w[1])); break;
                    case "back": host.back(); break;
                    case "wait": host.run(Long.parseLong(w[1])); break;
                    case "shot": host.shot(w[1]); break;
                    default: throw new IllegalArgumentException("unknown step: " + step);
                }
            }
            // Converts seconds to milliseconds; for example, -Dqixin.seconds=5 runs for 5000 ms.
            host.run(Long.getLong("qixin.seconds", 60) * 1000);
            System.out.println("[start] last screen: " + host.top());
        } finally {
            server.stop();
        }
    }

    private static int id(Activity a, String name) {
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        // getIdentifier returns 0 for a name it does not know.
        if (id == View.NO_ID || id == 0) {
            throw new IllegalArgumentException("no view id " + name);
        }
        return id;
    }
}
