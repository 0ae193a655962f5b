/*
 * Holds target groups keyed by name in a concurrent map. Groups are looked up directly by name, or
 * by id through a scan of every stored group.
 */
package io.rollout.experiments;

import io.rollout.flags.models.TargetGroupModel;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TargetGroupsRepository {
    private ConcurrentHashMap<String, TargetGroupModel> map;

    public TargetGroupsRepository() {
        map = new ConcurrentHashMap<>();
    }

    public void addTargetGroup(TargetGroupModel targetGroup) {
        map.put(targetGroup.getName(), targetGroup);
    }

    public void setTargetGroups(ConcurrentHashMap<String, TargetGroupModel> groups) {
        // Replaces the backing map with the caller's own instance, so later changes made through
        // either reference are seen by both.
        map = groups;
    }

    public void setTargetGroups(List<TargetGroupModel> groups) {
        // Merges the groups into the current map without clearing it. A group whose name is
        // already stored replaces the old entry.
        for (TargetGroupModel group : groups) {
            map.put(group.getName(), group);
        }
    }

    public TargetGroupModel getTargetGroupByName(String name) {
        return map.get(name);
    }

    public TargetGroupModel getTargetGroupById(String id) {
        // This is a linear scan with a case-insensitive match, so "AB" finds a group whose id is
        // "ab". The id must not be null, because equalsIgnoreCase is called on it.
        for (TargetGroupModel group : map.values()) {
            if (id.equalsIgnoreCase(group.getId())) {
                return group;
            }
        }
        return null;
    }

    public ConcurrentHashMap<String, TargetGroupModel> getAllTargetGroups() {
        return map;
    }
}
