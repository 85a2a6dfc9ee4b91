package com.fr.web.core.process.reportprocess;

import java.util.Date;

/**
 * A {@link BaseTaskQuery} that adds a creation time range and a department; a null time or a
 * negative id means no filter.
 */
public class AdvancedTaskQuery extends BaseTaskQuery {

    private final Date startTime;
    private final Date endTime;
    private final long departmentid;

    public AdvancedTaskQuery(String sortBy, boolean asc, long creatorId, long userid,
                             Date startTime, Date endTime, long departmentid) {
        // getAll is always false here, so an advanced query never asks for every row.
        super(sortBy, asc, false, creatorId, userid);
        this.startTime = startTime;
        this.endTime = endTime;
        this.departmentid = departmentid;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public long getDepartmentid() {
        return departmentid;
    }
}
