/*
 * Runs the play test in-process through JUnit, so that Robolectric supplies the Android
 * environment, then feeds each standard-input line to one GameHost as a command and prints the
 * host's status after it. main passes the optional save path to play through the game.save system
 * property, because JUnit creates the test instance itself and passes no arguments.
 */
package jp.co.cymevan.spoonpetatsume;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: GActivity under Robolectric with native graphics, played from standard input:
 * tap X Y, drag X1 Y1 X2 Y2, back, wait N (frames), shot FILE.png. After each line it prints the
 * scene, its state and any message or question. The optional argument names a save file of
 * key=value lines. Run with exec:java (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+zh-rCN")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRunner {
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("game.save", args[0]);
        }
        // The failure traces are printed, and the exit code is 0 only when the test passed, so a
        // calling script can tell a session that broke from one that ran to the end of its input.
        Result result = new JUnitCore().run(GameRunner.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws IOException {
        Map<String, Integer> save = new HashMap<>();
        String file = System.getProperty("game.save");
        if (file != null) {
            for (String line : Files.readAllLines(Paths.get(file))) {
                // Only lines that split into exactly two parts are kept: "v19 = 3" gives key v19
                // and value 3, while "a=" and "a=b=c" are skipped. A value that is not an integer
                // throws and fails the run.
                String[] kv = line.split("=");
                if (kv.length == 2) {
                    save.put(kv[0].trim(), Integer.parseInt(kv[1].trim()));
                }
            }
        }
        GameHost host = new GameHost(save, true);
        System.out.println(host.status());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // A blank line splits into one empty word, so it falls through to the usage message.
            String[] w = line.trim().split("\\s+");
            int[] n = new int[4];
            // Up to four numbers after the command fill n, and the missing ones stay 0, so "tap
            // 100" taps (100, 0). Parsing is skipped for shot because its argument is a file name.
            for (int i = 1; i < w.length && i <= 4 && !w[0].equals("shot"); i++) {
                n[i - 1] = Integer.parseInt(w[i]);
            }
            switch (w[0]) {
                case "tap":
                    host.tap(n[0], n[1]);
                    break;
                case "drag":
                    host.drag(n[0], n[1], n[2], n[3]);
                    break;
                case "back":
                    host.back();
                    break;
                case "wait":
                    host.frames(n[0]);
                    break;
                case "shot":
                    try (FileOutputStream out = new FileOutputStream(w[1])) {
                        host.shot().compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    break;
                default:
                    System.out.println("commands: tap X Y, drag X1 Y1 X2 Y2, back, wait N, shot FILE.png");
            }
            System.out.println(host.status());
        }
    }
}
