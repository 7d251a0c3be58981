package com.pelrano.models;

/**
 * A way to reach a help contact; type as Constants.HELP_OPTION_* (call, SMS, email, URL).
 */
public class HelpOption {
    final int type;
    final String value;

    /**
     * Both fields are final; what the value holds depends on the type.
     */
    public HelpOption(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
