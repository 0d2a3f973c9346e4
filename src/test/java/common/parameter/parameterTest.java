/*
 * Checks that a long stored with putStaticVariable reads back unchanged through getStaticVariable,
 * and that a key never stored reads back as null.
 */
package common.parameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class parameterTest {
    @Test
    public void storedValueIsReadBack() {
        parameter.putStaticVariable("system_test_key", 12L);
        long value = parameter.getStaticVariable("system_test_key");
        assertEquals(12L, value);
        assertNull(parameter.getStaticVariable("system_test_missing"));
    }
}
