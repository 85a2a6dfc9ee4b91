package com.fr.web.core.process.reportprocess;

import com.fr.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * A node's alert settings, from the JSON {"time": 2, "unit": "m"|"h"|"d", "type": "email"|"toast"|"all"}:
 * once an item has waited that many minutes, hours or days since it was sent, its current users
 * get a mail, a toast or both.
 */
public class AlertControl {

    private static final List<String> UNITS = Arrays.asList("m", "h", "d");
    /**
     * Parallel to UNITS by index: 60000 ms per minute, 3600000 ms per hour, 86400000 ms per day.
     */
    private static final long[] UNIT_MIL = {60000L, 3600000L, 86400000L};
    private static final String[] UNIT_NAMES = {" minute(s)", " hour(s)", " day(s)"};

    private final long time;
    private final int unit;
    private final String type;

    public AlertControl(String json) throws Exception {
        JSONObject jo = new JSONObject(json);
        time = jo.optLong("time", -1);
        // A missing or unknown unit gives -1. isValid rejects it, and getTimeMil and getTimeString
        // would index out of bounds, so call them only after isValid.
        unit = UNITS.indexOf(jo.optString("unit"));
        type = jo.optString("type");
    }

    /** True when time, unit and type are all given. */
    public boolean isValid() {
        return time >= 0 && unit >= 0 && (isEmail() || isToast() || isAll());
    }

    /** The delay after the item was sent, in milliseconds. */
    public long getTimeMil() {
        // For example, {"time": 2, "unit": "h"} gives 2 × 3600000 = 7200000 ms.
        return time * UNIT_MIL[unit];
    }

    public boolean isEmail() {
        return "email".equals(type);
    }

    public boolean isToast() {
        return "toast".equals(type);
    }

    public boolean isAll() {
        return "all".equals(type);
    }

    /** The delay as text, e.g. "2 hour(s)". */
    public String getTimeString() {
        return time + UNIT_NAMES[unit];
    }
}
