/*
 * Checks VatCalculator on one consistent set: ex-VAT 100, rate 20, VAT 20, in-VAT 120. A zero
 * marks an unknown; calculateVAT returns 0 on success or a toast string id on refusal, and the
 * getters hold the last accepted result.
 */
package com.alteza.vatcalculator;

import com.alteza.R;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class VatCalculatorTest {
    private static final double[] ALL = {100, 20, 20, 120};

    private static double[] result(VatCalculator vc) {
        return new double[] {vc.getExVatAmount(), vc.getVatRate(), vc.getVatAmount(), vc.getInVatAmount()};
    }

    @Test
    public void anyTwoValuesGiveTheOtherTwo() {
        // The nested loops cover all six pairs of unknowns among the four slots.
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                // Each pair is zeroed in a clone, so ALL stays intact for the comparison.
                double[] known = ALL.clone();
                known[i] = 0;
                known[j] = 0;
                VatCalculator vc = new VatCalculator();
                assertEquals(0, vc.calculateVAT(known[0], known[1], known[2], known[3]));
                // The 1e-9 tolerance absorbs floating-point rounding, such as when the rate is
                // derived as 20 / 100 × 100.
                assertArrayEquals("unknowns " + i + ", " + j, ALL, result(vc), 1e-9);
            }
        }
    }

    @Test
    public void invalidInputsAreRefusedAndKeepThePreviousResult() {
        VatCalculator vc = new VatCalculator();
        // This first call succeeds and sets the result every refused call below must leave alone.
        vc.calculateVAT(100, 20, 0, 0);
        assertEquals(R.string.toast_invalid_number_inf, vc.calculateVAT(100, 0, 0, 0));
        // Three non-zero values are refused, like one.
        assertEquals(R.string.toast_invalid_number_inf, vc.calculateVAT(100, 20, 20, 0));
        assertEquals(R.string.toast_invalid_rate, vc.calculateVAT(100, 150, 0, 0));
        // A VAT of 50 above an in-VAT of 40 is refused as invalid input.
        assertEquals(R.string.toast_invalid_input, vc.calculateVAT(0, 0, 50, 40));
        assertEquals(R.string.toast_invalid_input, vc.calculateVAT(10, 0, 0, 100));
        assertArrayEquals(ALL, result(vc), 1e-9);
    }
}
