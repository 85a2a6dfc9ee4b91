package com.fr.base.platform;

/**
 * Stand-in for the hosting platform's user directory: a plain in-memory directory that the host
 * fills. PLACEHOLDER: filled by issue 4. The host's part: getInstance(), clear(), addUser,
 * addDepartment, addUserToDepartment, addCompanyRole, addUserToCompanyRole, addCustomRole,
 * addUserToCustomRole. Reads: as ProcessUtils and the operator package call them.
 */
public class PlatformProvider {

    private static final PlatformProvider INSTANCE = new PlatformProvider();

    public static PlatformProvider getInstance() {
        return INSTANCE;
    }

    public synchronized void clear() {
        throw new UnsupportedOperationException("issue 4");
    }

    /** name: the login name (the user key); realName: the display name; email may be null. */
    public synchronized void addUser(long id, String name, String realName, String email) {
        throw new UnsupportedOperationException("issue 4");
    }

    public synchronized void addDepartment(long id, String name) {
        throw new UnsupportedOperationException("issue 4");
    }

    public synchronized void addUserToDepartment(long userId, long departmentId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public synchronized void addCompanyRole(long roleId, String name) {
        throw new UnsupportedOperationException("issue 4");
    }

    public synchronized void addUserToCompanyRole(long userId, long roleId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public synchronized void addCustomRole(long roleId, String name) {
        throw new UnsupportedOperationException("issue 4");
    }

    public synchronized void addUserToCustomRole(long userId, long roleId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public synchronized long[] getCompanyRolesByUserIdWithAllDepartment(long userId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public synchronized long[] getCustomRolesByUserId(long userId) {
        throw new UnsupportedOperationException("issue 4");
    }
}
