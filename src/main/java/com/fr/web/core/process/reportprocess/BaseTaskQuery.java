package com.fr.web.core.process.reportprocess;

/**
 * What a list of processes or tasks is asked for, made by the host from a request: the sort key
 * and direction, whether every row or only the creator's, and the user asking.
 */
public class BaseTaskQuery {

    /**
     * The sort key is kept as given; nothing here checks it.
     */
    private final String sortBy;
    private final boolean asc;
    private final boolean getAll;
    private final long creatorId;
    /**
     * creatorId selects whose rows are listed, and userid is the user asking; the two may differ.
     */
    private final long userid;

    public BaseTaskQuery(String sortBy, boolean asc, boolean getAll, long creatorId, long userid) {
        this.sortBy = sortBy;
        this.asc = asc;
        this.getAll = getAll;
        this.creatorId = creatorId;
        this.userid = userid;
    }

    public String getSortBy() {
        return sortBy;
    }

    public boolean isAsc() {
        return asc;
    }

    public boolean isGetAll() {
        return getAll;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public long getUserid() {
        return userid;
    }
}
