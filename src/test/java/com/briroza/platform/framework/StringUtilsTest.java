/*
 * Checks that StringUtils.notEmpty judges a JSONArray by its item count: none gives false, one
 * gives true.
 */
package com.briroza.platform.framework;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briroza.platform.framework.utils.StringUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies working org.json classes, which are only stubs in a plain JVM unit test.
 */
@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void notEmptyCountsTheItemsOfAJsonArray() {
        assertFalse(StringUtils.notEmpty(new JSONArray()));
        assertTrue(StringUtils.notEmpty(new JSONArray().put(1)));
    }
}
