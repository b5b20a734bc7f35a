package com.solritro.SolritroPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The lines logged under a tag: "game" for the native stand-in, "FlurryAgent" for analytics. */
final class Logs {

    private Logs() {
    }

    static List<String> lines(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }
}
