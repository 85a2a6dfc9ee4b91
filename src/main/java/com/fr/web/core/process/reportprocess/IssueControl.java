package com.fr.web.core.process.reportprocess;

import com.fr.base.FRContext;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Issues a task on its schedule, from the issue settings {"startTime": "yyyy-MM-dd HH:mm" or "",
 * "onlyOnce": true|false, "endTime": "yyyy-MM-dd HH:mm" (optional), "period": days between
 * issues (optional, 1)}. An empty start is now; a repeated issue runs until the end time, by
 * default ProcessManager.getDefaultEndTime(). When it will not fire again, the task is marked
 * issued over and its timer cleared.
 */
public class IssueControl {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
    private static final long DAY = 86400000L;

    private final JSONObject settings;
    private final Date startTime;
    private final boolean onlyOnce;
    private final Date endTime;
    private final long period;

    public IssueControl(JSONObject settings) throws Exception {
        this.settings = settings;
        String start = settings.optString(ProcessManager.START_TIME);
        String end = settings.optString("endTime");
        // A non-empty start must match DATE_FORMAT or it throws ParseException. It is read in the
        // default time zone.
        this.startTime = StringUtils.isEmpty(start) ? new Date() : new SimpleDateFormat(DATE_FORMAT).parse(start);
        // Unlike the other settings, onlyOnce is required; getBoolean throws when it is missing.
        this.onlyOnce = settings.getBoolean(ProcessManager.ONLY_ONCE);
        this.endTime = StringUtils.isEmpty(end) ? ProcessManager.getDefaultEndTime() : new SimpleDateFormat(DATE_FORMAT).parse(end);
        // Days become milliseconds; for example, a period of 7 gives 604800000.
        this.period = settings.optLong("period", 1) * DAY;
    }

    /** Keeps the settings on the task (for a restart) and schedules its issues. */
    public void issueTask(final ProcessTask task) throws Exception {
        // Saved before scheduling, so onResume can reschedule the same settings after a restart.
        task.saveIssueControl(settings.toString());
        // A daemon timer, so a pending issue does not keep the JVM alive.
        Timer timer = new Timer(true);
        ProcessManager.registerIssue(task.getId(), timer);
        TimerTask issue = new TimerTask() {
            public void run() {
                try {
                    // A run at or after endTime issues nothing but still ends the schedule below.
                    if (new Date().before(endTime)) {
                        task.issue();
                    }
                    // Ends when the next run would fall after endTime. With a one-day period, a
                    // run less than a day before endTime is the last one.
                    if (onlyOnce || new Date(System.currentTimeMillis() + period).after(endTime)) {
                        task.makeIssueOver();
                        ProcessManager.clearIssue(task.getId());
                    }
                } catch (Exception e) {
                    // Caught so the exception does not escape run(); an uncaught exception would
                    // end the Timer's thread and every later issue.
                    FRContext.getLogger().error(e.getMessage(), e);
                }
            }
        };
        if (onlyOnce) {
            timer.schedule(issue, startTime);
        } else {
            // A fixed-delay schedule, so a late run shifts all later ones.
            timer.schedule(issue, startTime, period);
        }
    }
}
