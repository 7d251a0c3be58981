// Starts the app as its launcher does, on Robolectric as the host, with the backend stand-in and the chat server:
//   mvn -q test -Dtest=AppLauncher -DredirectTestOutput=false
// prints the activity on screen with the texts it shows and saves a screenshot (target/launch.png).
package com.pelrano.stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        new ProcessBuilder("bash", "stubs/prosody/start.sh").inheritIO().start().waitFor();
        AndroidHost.startBackend();
        AndroidHost host = new AndroidHost();
        host.launch();
        System.out.println(host.describe());
        String screenshot = System.getProperty("launch.screenshot", "target/launch.png");
        host.screenshot(screenshot);
        System.out.println("Screenshot: " + screenshot);
    }
}
