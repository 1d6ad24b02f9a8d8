package com.jaltatia.deskphoneservices;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaltatia.clientservices.settingsfile.SettingsFileParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Parser class to parse a settings file.
 *
 * An instance of this class should be created once for each settings file which needs to
 * be parsed.  Once created, call the parse method to read and process the file.
 */
public class DeskPhoneSettingsFileParser extends SettingsFileParser {

    /**
     * Holds the variables set while parsing; a later assignment to the same name overwrites the
     * earlier one.
     */
    private final Map<String, String> settingsMap = new HashMap<>();

    @Override
    @Nullable
    protected String getVariable(String name) {
        // Returns null for a name that was never set.
        return settingsMap.get(name);
    }

    @Override
    protected void setVariable(String name, String value) {
        settingsMap.put(name, value);
    }

    @Override
    protected void onAdditionalFileRequested(String url) {
        // Continue, but without loading any additional file.
        this.continueParse();
    }

    @NonNull
    public Map<String, String> getSettingsMap() {
        // Returns the live map, so later parsing or changes by the caller are seen through it.
        return settingsMap;
    }
}
