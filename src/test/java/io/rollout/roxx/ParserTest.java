package io.rollout.roxx;

import io.rollout.TestSupport;
import io.rollout.context.Context;
import io.rollout.context.ContextImp;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.experiments.TargetGroupsRepository;
import io.rollout.experiments.roxx.ExperimentsExtensions;
import io.rollout.flags.models.TargetGroupModel;
import io.rollout.io.ObjectsArchive;
import io.rollout.logging.Logger;
import io.rollout.logging.Logging;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.properties.CustomPropertyGenerator;
import io.rollout.properties.CustomPropertyGeneratorWithContext;
import io.rollout.properties.roxx.PropertiesExtensions;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each operator family of the rules, on a parser extended as Client extends it.
 */
public class ParserTest {
    private final Parser parser = new Parser();
    private final CustomPropertiesRepository properties = new CustomPropertiesRepository();
    private final TargetGroupsRepository targetGroups = new TargetGroupsRepository();
    private TargetGroupLinkArchiver links;

    @Before
    public void setUp() throws Exception {
        TestSupport.quietLogger();
        links = new TargetGroupLinkArchiver(new ObjectsArchive(TargetGroupLinkArchiver.filePath, TestSupport.tempDir()));
        new PropertiesExtensions(parser, properties).extend();
        new ExperimentsExtensions(parser, targetGroups, links).extend();
    }

    private boolean isTrue(String expression) {
        return parser.evaluateExpression(expression).boolValue();
    }

    @Test
    public void logicAndEquality() {
        assertTrue(isTrue("and(true, not(false))"));
        assertFalse(isTrue("and(true, undefined)"));
        assertTrue(isTrue("or(undefined, true)"));
        assertTrue(isTrue("eq(1, 1.0)"));
        assertFalse(isTrue("eq(\"1\", 1)"));
        assertTrue(isTrue("ne(\"a\", \"b\")"));
        assertTrue(isTrue("isUndefined(undefined)"));
        assertEquals("yes", parser.evaluateExpression("ifThen(eq(2, 2), \"yes\", \"no\")").stringValue());
        assertTrue(isTrue("inArray(\"b\", [\"a\", \"b\"])"));
        assertFalse(isTrue("inArray(\"b\", \"b\")"));
    }

    @Test
    public void numberComparisonsTakeTheLeftmostArgumentFirst() {
        assertTrue(isTrue("lt(1, 2)"));
        assertFalse(isTrue("lt(2, 1)"));
        assertFalse(isTrue("lt(2, 2)"));
        assertTrue(isTrue("lte(2, 2.0)"));
        assertTrue(isTrue("gt(-1, -2.5)"));
        assertTrue(isTrue("gte(3, 3)"));
        assertFalse(isTrue("gte(\"3\", 2)"));
        assertFalse(isTrue("lt(undefined, 2)"));
    }

    @Test
    public void versionComparisonsReadEachPartAsANumber() {
        assertTrue(isTrue("semverGt(\"1.10.0\", \"1.9\")"));
        assertTrue(isTrue("semverEq(\"1.2\", \"1.2.0\")"));
        assertTrue(isTrue("semverLt(\"1.2\", \"1.2.1\")"));
        assertTrue(isTrue("semverLte(\"2.0\", \"2\")"));
        assertTrue(isTrue("semverGte(\"2.0.1\", \"2\")"));
        assertTrue(isTrue("semverNe(\"2.0.1\", \"2\")"));
        assertFalse(isTrue("semverNe(\"1.x\", \"2\")"));
        assertFalse(isTrue("semverEq(1, 1)"));
    }

    @Test
    public void regularExpressionsFindWithTheirFlags() {
        assertTrue(isTrue("match(\"Hello World\", \"world\", \"i\")"));
        assertFalse(isTrue("match(\"Hello World\", \"world\", \"\")"));
        assertFalse(isTrue("match(\"Hello\", 1, \"\")"));
    }

    @Test
    public void propertiesGoOnTheStackAsTheirTypes() {
        properties.addCustomProperty(new CustomProperty<>("count", CustomProperty.Type.INT, constant(3)));
        properties.addCustomProperty(new CustomProperty<>("ratio", CustomProperty.Type.DOUBLE, constant(0.25)));
        properties.addCustomProperty(new CustomProperty<>("beta", CustomProperty.Type.BOOL, constant(true)));
        properties.addCustomProperty(new CustomProperty<>("version", CustomProperty.Type.SEMVER, constant("3.1")));
        properties.addCustomProperty(new CustomProperty<>("name", CustomProperty.Type.STRING, new CustomPropertyGeneratorWithContext<String>() {
            public String generateProperty(Context context) {
                return (String) context.get("user");
            }
        }));
        Context context = new ContextImp(Collections.<String, Object>singletonMap("user", "ann")) { };

        assertTrue(isTrue("eq(property(\"count\"), 3)"));
        assertTrue(isTrue("eq(property(\"ratio\"), 0.25)"));
        assertTrue(isTrue("property(\"beta\")"));
        assertTrue(isTrue("semverGt(property(\"version\"), \"3.0.9\")"));
        assertTrue(parser.evaluateExpression("eq(property(\"name\"), \"ann\")", context).boolValue());
        assertTrue(isTrue("isUndefined(property(\"missing\"))"));
        assertFalse(isTrue("property(\"missing\")"));
    }

    private static <T> CustomPropertyGenerator<T> constant(final T value) {
        return new CustomPropertyGenerator<T>() {
            public T generateProperty() {
                return value;
            }
        };
    }

    @Test
    public void experimentOperators() {
        assertEquals("a.b", parser.evaluateExpression("mergeSeed(\"a\", \"b\")").stringValue());
        // The MD5 of "" begins d41d8cd9, which buckets at about 0.8286.
        assertTrue(isTrue("isInPercentageRange(0.82, 0.83, \"\")"));
        assertFalse(isTrue("isInPercentageRange(0.83, 1, \"\")"));
        assertTrue(isTrue("isInPercentage(0.83, \"\")"));
        assertFalse(isTrue("isInPercentage(0.82, \"\")"));

        targetGroups.addTargetGroup(new TargetGroupModel("beta", "", "eq(1, 1)", "tg1"));
        assertTrue(isTrue("isInTargetGroup(\"TG1\")"));
        assertFalse(isTrue("isInTargetGroup(\"tg2\")"));

        assertFalse(isTrue("isTargetGroupPaired(\"link\")"));
        links.addTargetGroupLink("link");
        assertTrue(isTrue("isTargetGroupPaired(\"link\")"));
    }

    @Test
    public void aFailingExpressionIsLoggedAndGivesNull() {
        final List<String> warnings = new ArrayList<>();
        Logging.setLogger(new Logger() {
            public void debug(String message) { }
            public void debug(String format, Object... args) { }
            public void warn(String message, Throwable throwable) { warnings.add(message); }
            public void error(String message) { }
            public void error(String message, Throwable throwable) { }
        });
        EvaluationResult failed = parser.evaluateExpression("match(\"a\", \"(\", \"\")");
        assertNull(failed.stringValue());
        assertEquals("null", failed.toString());
        assertEquals(Collections.singletonList("Roxx exception"), warnings);
    }
}
