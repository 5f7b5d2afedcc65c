package com.dalvavo.runcoach;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches the app under Robolectric as Android does, then reads the web layer's
 * requests from standard input, one JSON object a line, and prints what comes back, one JSON object a
 * line. Robolectric runs it through JUnit, but it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Start.class, "session"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Session session = Session.launch(line -> System.out.println(line));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                session.handle(new JSONObject(line));
            } catch (Exception error) {
                System.out.println(new JSONObject(Map.of("error", String.valueOf(error.getMessage()))));
            }
        }
        session.close();
    }
}
