package com.jaltatia.clientservices.settingsfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Parses a settings file: each {@code SET <NAME> <value>} line goes to {@link #setVariable}, in
 * order and on the caller's thread. The value is the rest of the line, trimmed; other lines are
 * skipped. A {@code GET <url>} line asks the subclass for an additional file through
 * {@link #onAdditionalFileRequested}; parsing goes on with the next line once the subclass has
 * called {@link #continueParse()}, and otherwise stops there.
 */
public abstract class SettingsFileParser {

    private boolean waitingForAdditionalFile;

    /**
     * @return the value of a variable set earlier, or null
     */
    protected abstract String getVariable(String name);

    protected abstract void setVariable(String name, String value);

    protected abstract void onAdditionalFileRequested(String url);

    /**
     * Goes on after a {@code GET} line.
     */
    protected void continueParse() {
        waitingForAdditionalFile = false;
    }

    public void parseStream(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 3);
            if (words.length < 2) {
                continue;
            }
            if ("SET".equals(words[0])) {
                setVariable(words[1], (words.length == 3) ? words[2] : "");
            } else if ("GET".equals(words[0])) {
                waitingForAdditionalFile = true;
                onAdditionalFileRequested(words[1]);
                if (waitingForAdditionalFile) {
                    return;
                }
            }
        }
    }
}
