/*
 * Finds flag objects by reflection on a class loaded by name. Each public static field whose type
 * is BaseVariant or a subtype is read, and its private name field is set to the Java field name.
 * The results are returned in a map keyed by that name.
 */
package io.rollout.flags;

import io.rollout.logging.Logging;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class FeatureFlagsClass {
    private String featureFlagsClassName =  "io.rollout.generated.RoxFlags";
    public String getFeatureFlagsClassName() {
        return featureFlagsClassName;
    }

    //get all feature flags and return them in dictionary
    public HashMap<String, BaseVariant> collect() {
        HashMap<String, BaseVariant> flagsMap = new HashMap<>();
        try {
            Class flagsClass = Class.forName(getFeatureFlagsClassName());
            // getFields returns only public fields, inherited ones included, so non-public flag
            // fields are not collected.
            Field[] fields = flagsClass.getFields();

            for (int i = 0; i < fields.length; i++) {
                Field currField = fields[i];
                // go over all the static fields, and see which of them derive from baseVariant, take those as our flags
                if (Modifier.isStatic(currField.getModifiers()) && BaseVariant.class.isAssignableFrom(currField.getType())) {
                    String flagName = currField.getName();
                    BaseVariant flag = (BaseVariant)currField.get(null); //getting static fields with null
                    // The private name field is written through reflection, which lets this class
                    // name a flag without a setter.
                    Field nameField = BaseVariant.class.getDeclaredField("name");
                    nameField.setAccessible(true);
                    nameField.set(flag, flagName);
                    nameField.setAccessible(false);
                    flagsMap.put(flagName, flag);
                }
            }
        } catch(ClassNotFoundException e) {
            // A missing class is fatal. Access or field-lookup errors are only logged, and the
            // flags gathered up to that point are still returned.
            throw new RuntimeException("Error while collecting feature flags. make sure you have the class" + getFeatureFlagsClassName() + " in your project", e);
        } catch(IllegalAccessException e) {
            Logging.getLogger().error("Failed to get feature flags class Name: ", e);
        } catch (NoSuchFieldException e) {
            Logging.getLogger().error("Failed to get feature flags class name: ", e);
        }
        return  flagsMap;
    }
}
