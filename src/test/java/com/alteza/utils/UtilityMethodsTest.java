/*
 * Checks the two number helpers under US and German locales: parsing that handles grouping, a
 * percent sign and rounding, and formatting to two decimals with or without grouping. The default
 * locale is saved when the instance is made and restored after each test.
 */
package com.alteza.utils;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class UtilityMethodsTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void stringToDoubleReadsTheLocalesSymbolsAndRounds() {
        Locale.setDefault(Locale.US);
        // The grouping comma is dropped and 1234.567 is rounded to two decimals, giving 1234.57.
        assertEquals(1234.57, UtilityMethods.stringToDouble("1,234.567"), 0);
        assertEquals(12.5, UtilityMethods.stringToDouble("12.5%"), 0);
        // A lone "%" with no digits reads as 0.
        assertEquals(0, UtilityMethods.stringToDouble("%"), 0);
        Locale.setDefault(Locale.GERMANY);
        // Under German symbols "." groups and "," marks decimals.
        assertEquals(1234.5, UtilityMethods.stringToDouble("1.234,5"), 0);
    }

    @Test
    public void formattedDoubleToStringGroupsOnlyWhenAsked() {
        Locale.setDefault(Locale.US);
        assertEquals("1,234,567.50", UtilityMethods.formattedDoubleToString(1234567.5, true));
        assertEquals("1234567.50", UtilityMethods.formattedDoubleToString(1234567.5, false));
        assertEquals("3.00", UtilityMethods.formattedDoubleToString(3, true));
        // A negative value is shown as "0.00".
        assertEquals("0.00", UtilityMethods.formattedDoubleToString(-1, true));
        Locale.setDefault(Locale.GERMANY);
        assertEquals("1.234,50", UtilityMethods.formattedDoubleToString(1234.5, true));
    }
}
