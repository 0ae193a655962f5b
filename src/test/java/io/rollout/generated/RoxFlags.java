package io.rollout.generated;

import io.rollout.TestSupport.Flag;

/**
 * The class of generated flags that FeatureFlagsClass looks for.
 */
public class RoxFlags {
    public static final Flag checkout = new Flag(true);
    public final Flag notStatic = new Flag(false);
}
