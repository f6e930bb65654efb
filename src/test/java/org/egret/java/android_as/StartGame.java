package org.egret.java.android_as;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game: mvn test -Dtest=StartGame -Djs=FILE. Each line "ApiName {json}" of FILE is
 * played as a call of the JS game; the log shows what the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Game.start();
        String js = System.getProperty("js");
        if (js == null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(js), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            String message = space < 0 ? "{}" : line.substring(space + 1);
            System.out.println("JS calls " + name + " " + message);
            util.mGameEngine.callFromJS(name, message);
            Game.idle(1000);
        }
    }
}
