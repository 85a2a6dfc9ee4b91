package com.fr.base.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the hosting platform's user directory: a plain in-memory directory that the host
 * fills (users, departments, company roles, custom roles). Read by ProcessUtils and the operator
 * package.
 */
public class PlatformProvider {

    private static final PlatformProvider INSTANCE = new PlatformProvider();

    /** A user of the directory: login name (the user key), display name, mail. */
    public static class User {
        public final long id;
        public final String name;
        public final String realName;
        public final String email;

        User(long id, String name, String realName, String email) {
            this.id = id;
            this.name = name;
            this.realName = realName;
            this.email = email;
        }
    }

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, String> departments = new HashMap<>();
    private final Map<Long, Set<Long>> userDepartments = new HashMap<>();
    /** Role names and members by role type: 1 company role, 2 custom role. */
    private final Map<Long, String>[] roleNames = new Map[]{null, new HashMap<>(), new HashMap<>()};
    private final Map<Long, Set<Long>>[] roleUsers = new Map[]{null, new LinkedHashMap<>(), new LinkedHashMap<>()};

    public static PlatformProvider getInstance() {
        return INSTANCE;
    }

    public synchronized void clear() {
        users.clear();
        departments.clear();
        userDepartments.clear();
        for (int t = 1; t <= 2; t++) {
            roleNames[t].clear();
            roleUsers[t].clear();
        }
    }

    /** name: the login name (the user key); realName: the display name; email may be null. */
    public synchronized void addUser(long id, String name, String realName, String email) {
        users.put(id, new User(id, name, realName, email));
    }

    public synchronized void addDepartment(long id, String name) {
        departments.put(id, name);
    }

    public synchronized void addUserToDepartment(long userId, long departmentId) {
        userDepartments.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(departmentId);
    }

    public synchronized void addCompanyRole(long roleId, String name) {
        roleNames[1].put(roleId, name);
    }

    public synchronized void addUserToCompanyRole(long userId, long roleId) {
        roleUsers[1].computeIfAbsent(roleId, k -> new LinkedHashSet<>()).add(userId);
    }

    public synchronized void addCustomRole(long roleId, String name) {
        roleNames[2].put(roleId, name);
    }

    public synchronized void addUserToCustomRole(long userId, long roleId) {
        roleUsers[2].computeIfAbsent(roleId, k -> new LinkedHashSet<>()).add(userId);
    }

    /** The user of that id, null when none. */
    public synchronized User getUser(long id) {
        return users.get(id);
    }

    /** The user of that login name, null when none. */
    public synchronized User getUserByName(String name) {
        for (User user : users.values()) {
            if (user.name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    public synchronized long[] getDepartmentIds(long userId) {
        return toArray(userDepartments.get(userId));
    }

    public synchronized String getDepartmentName(long departmentId) {
        return departments.get(departmentId);
    }

    public synchronized long[] getCompanyRolesByUserIdWithAllDepartment(long userId) {
        return rolesOf(1, userId);
    }

    public synchronized long[] getCustomRolesByUserId(long userId) {
        return rolesOf(2, userId);
    }

    /** type 1 company role, 2 custom role; null when no such role. */
    public synchronized String getRoleName(int type, long roleId) {
        return roleNames[type].get(roleId);
    }

    /** The members of a role (type 1 company, 2 custom). */
    public synchronized long[] getRoleUserIds(int type, long roleId) {
        return toArray(roleUsers[type].get(roleId));
    }

    private long[] rolesOf(int type, long userId) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> e : roleUsers[type].entrySet()) {
            if (e.getValue().contains(userId)) {
                ids.add(e.getKey());
            }
        }
        return toArray(ids);
    }

    private static long[] toArray(java.util.Collection<Long> ids) {
        return ids == null ? new long[0] : ids.stream().mapToLong(Long::longValue).toArray();
    }
}
