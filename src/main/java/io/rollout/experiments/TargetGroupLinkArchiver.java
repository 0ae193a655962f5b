/*
 * Keeps a persisted list of link ids in an ObjectsArchive under the name target_group_links. The
 * constructor loads the list, and every change rewrites the whole list. The class also serves as
 * the archive's mapper, wrapping the list in a map under the key "list".
 */
package io.rollout.experiments;

import io.rollout.io.ObjectsArchive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TargetGroupLinkArchiver implements ObjectsArchive.ObjectMapper<List<String>> {
    public static final String filePath = "io.rollout.targetGroupLinks";
    private final String fileName = "target_group_links";
    private ObjectsArchive objectsArchive;
    List<String> targetGroupLinks;

    public TargetGroupLinkArchiver(ObjectsArchive objectsArchive) {
        this.objectsArchive = objectsArchive;
        // Passing this as the mapper means the archive calls fromMap here to rebuild the list.
        targetGroupLinks = objectsArchive.unarchiveObject(this, fileName );
        // With nothing archived yet, an empty list is created and written at once, so the entry
        // exists from the first run.
        if(targetGroupLinks == null) {
            targetGroupLinks = new ArrayList<>();
            cacheTargetGroupLinks();
        }
    }

    public void addTargetGroupLink(String linkId) {
        // Duplicates are allowed: the same id may be appended twice, and contains still returns
        // true for it.
        targetGroupLinks.add(linkId);
        cacheTargetGroupLinks();
    }

    public boolean isTargetGroupLinkPairedWith(String linkId) {
        return targetGroupLinks.contains(linkId);
    }

    private void cacheTargetGroupLinks() {
        objectsArchive.archiveObject(targetGroupLinks, this, fileName);
    }

    @Override
    public Map<String, Object> toMap(List<String> object) {
        Map<String, Object> map = new HashMap<>();
        map.put("list", object);
        return map;
    }

    @Override
    public List<String> fromMap(Map<String, Object> map) {
        return (List<String>) map.get("list");
    }
}
