/*
 * Builds a JSON object for a flag holding its name, its default value and its options. The options
 * array already includes the default, because BaseVariant's constructor appends the default when
 * it is missing from the options.
 */
package io.rollout.flags;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlagSerializer {
    public JSONObject serialize(BaseVariant variant) {
        JSONObject variantObject = new JSONObject();
        variantObject.put("name", variant.getName());
        variantObject.put("defaultValue", variant.getDefaultValue());
        JSONArray optionsArray = new JSONArray();
        for (String option : variant.getOptions()) {
            optionsArray.put(option);
        }
        variantObject.put("options", optionsArray);
        return variantObject;
    }
}
