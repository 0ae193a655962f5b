package io.rollout.flags;

import io.rollout.generated.RoxFlags;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FeatureFlagsClassTest {

    @Test
    public void collectNamesTheStaticFlagsOfTheGeneratedClass() {
        Map<String, BaseVariant> flags = new FeatureFlagsClass().collect();
        assertEquals(Collections.singletonMap("checkout", (BaseVariant) RoxFlags.checkout), flags);
        assertEquals("checkout", RoxFlags.checkout.getName());
    }

    @Test
    public void serializeWritesNameDefaultAndOptions() {
        new FeatureFlagsClass().collect();
        assertTrue(new JSONObject("{\"name\": \"checkout\", \"defaultValue\": \"true\", \"options\": [\"false\", \"true\"]}")
                .similar(new FlagSerializer().serialize(RoxFlags.checkout)));
    }
}
