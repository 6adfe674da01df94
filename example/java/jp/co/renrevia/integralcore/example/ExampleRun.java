/*
 * Starts the stub API server, then builds and shows the example activity under Robolectric. It
 * polls the screen until every status line has left its placeholder or 30 seconds pass. It prints
 * the texts and what the server kept before asserting, so the output is there even when the check
 * fails.
 */
package jp.co.renrevia.integralcore.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;

/**
 * Runs the example screen under Robolectric, its host, against the stub server on the port that
 * example/assets/integralcore.json names, and prints what the screen shows and what the server kept.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // Started before the activity is built, because onCreate sends at once.
        ApiServer server = ApiServer.start(18766);
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            List<String> screen = new ArrayList<>();
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                // Idling the main looper runs the setText calls that show posted with
                // runOnUiThread; without it the texts never change.
                shadowOf(Looper.getMainLooper()).idle();
                screen.clear();
                collectTexts(activity.getWindow().getDecorView(), screen);
                // (?s) lets .* span the joined lines, so the loop ends once no line still reads
                // sending or waiting.
                if (!String.join("\n", screen).matches("(?s).*(sending|waiting).*")) {
                    break;
                }
            }
            System.out.println("== The screen shows:");
            screen.forEach(System.out::println);
            System.out.println("== The stub server kept:");
            System.out.println(server.kept());
            assertTrue(String.join("\n", screen).contains("Answers fetched: status 200, birth 19900401"));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first, so texts come in layout order.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
