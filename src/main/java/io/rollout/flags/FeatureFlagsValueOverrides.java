package io.rollout.flags;

import io.rollout.client.Core;
import io.rollout.io.ObjectsArchive;
import io.rollout.io.SimpleMapMapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds override values by flag name, persisted under the archive key "values". setFlagsSetter
 * must be called before any set or clear method.
 */
public class FeatureFlagsValueOverrides {
    private ObjectsArchive objectsArchive;
    private Map<String, String> overrideValues;
    private FeatureFlagsSetter flagsSetter;

    /// <summary>
    /// Initializes a new instance of the <see cref="FeatureFlagsValueOverrides"/> class.
    /// </summary>
    public FeatureFlagsValueOverrides(ObjectsArchive objectsArchive) {
        this.objectsArchive = objectsArchive;
        // Falls back to an empty map when nothing is archived.
        this.overrideValues = this.objectsArchive.unarchiveObject(new SimpleMapMapper(), "values");
        if(overrideValues == null) {
            this.overrideValues = new ConcurrentHashMap<>();
        }
    }

    private void cacheOverrides() {
        objectsArchive.archiveObject(overrideValues, new SimpleMapMapper(), "values");
    }

    /// <summary>
    /// Checks whether the flag has an override.
    /// </summary>
    /// <param name="flagName">Name of the flag.</param>
    /// <returns>The <see cref="bool"/></returns>
    public boolean flagHasOverride (String flagName) {

        return overrideValues.containsKey(flagName);
    }

    /// <summary>
    /// Gets the override value for name.
    /// </summary>
    /// <param name="flagName">Name of the flag.</param>
    /// <returns>The <see cref="string"/></returns>
    public String getOverrideValueForName(String flagName) {
        return overrideValues.get(flagName);
    }

    /// <summary>
    /// Clears the override for name.
    /// </summary>
    /// <param name="flagName">Name of the flag.</param>
    public void clearOverrideForName(String flagName) {
        // Unfreezes first, then removes the entry and persists the remaining map.
        this.flagsSetter.unfreezeFlagWithName(flagName);
        this.overrideValues.remove(flagName);
        this.cacheOverrides();
    }

    /**
     * Unfreezes every flag through Core and deletes the archive instead of writing an empty map.
     */
    public void clearOverrides() {
        Core.unfreeze();
        overrideValues = new ConcurrentHashMap<>();
        this.objectsArchive.removeArchivedObject("values");
    }

    /// <summary>
    /// Sets the override value for flag.
    /// </summary>
    /// <param name="flag">The flag.</param>
    /// <param name="value">The value.</param>
    public void setOverrideValueForFlag(BaseFlag flag, String value) {
        // flag.name and getName() read the same field, so unfreezing and storing use one key.
        this.flagsSetter.unfreezeFlagWithName(flag.name);
        this.overrideValues.put(flag.getName(), value);
        this.cacheOverrides();
    }

    /// <summary>
    /// Set the override value for flagname.
    /// </summary>
    /// <param name="flagName">Name of the flag.</param>
    /// <param name="value">The value.</param>
    public void setFlagValueForName(String flagName, String value) {
        // Replaces any existing override for flagName and persists the whole map.
        this.flagsSetter.unfreezeFlagWithName(flagName);
        overrideValues.put(flagName, value);
        this.cacheOverrides();
    }

    public void setFlagsSetter(FeatureFlagsSetter flagsSetter) {
        // Only the first setter is kept; any later call throws.
        if(this.flagsSetter == null) {
            this.flagsSetter = flagsSetter;
        } else {
            throw new RuntimeException("Can only set setter once");
        }
    }
}
