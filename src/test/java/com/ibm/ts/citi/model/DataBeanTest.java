package com.ibm.ts.citi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class DataBeanTest {

    @Test
    public void valuesOfAKeyKeepTheirOrderAndRowsArePadded() {
        DataBean bean = new DataBean();
        bean.addValue("SERIAL_NO", "A");
        bean.addValue("SERIAL_NO", "B");
        bean.setValue("SELECTED", 2, Boolean.TRUE);
        assertEquals(Arrays.asList("A", "B"), bean.getAllValues("SERIAL_NO"));
        assertEquals(Arrays.asList(null, null, Boolean.TRUE), bean.getAllValues("SELECTED"));
        assertEquals(3, bean.getMaximumSizeForKeys(new String[] { "SERIAL_NO", "SELECTED", "NONE" }));
        assertNull(bean.getStringValue("SERIAL_NO", 2));
        assertTrue(bean.getAllValues("NONE").isEmpty());
        assertTrue(bean.containsPair("SERIAL_NO", "B"));

        bean.setValues("SERIAL_NO", "C");
        assertEquals(Arrays.asList("C"), bean.getAllValues("SERIAL_NO"));
    }

    @Test
    public void mergeReplacesKeysAndCloneOwnsItsLists() {
        DataBean bean = new DataBean();
        bean.addValue("A", "1");
        bean.addValue("B", "1");
        DataBean other = new DataBean();
        other.addValue("B", "2");
        other.addValue("B", "3");
        bean.merge(other);
        assertEquals(Arrays.asList("1"), bean.getAllValues("A"));
        assertEquals(Arrays.asList("2", "3"), bean.getAllValues("B"));

        other.addValue("B", "4");
        assertEquals(2, bean.getAllValues("B").size());
        DataBean copy = (DataBean) bean.clone();
        copy.addValue("A", "2");
        copy.clear("B");
        assertEquals(1, bean.getAllValues("A").size());
        assertTrue(bean.containsKey("B"));
    }
}
