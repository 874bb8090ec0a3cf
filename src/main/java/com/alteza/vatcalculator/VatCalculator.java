/*
 * Solves for the unknowns among the amount without VAT, the rate in percent, the VAT amount and
 * the amount with VAT. The caller passes all four with exactly two of them set to zero as the
 * unknowns. calculateVAT returns 0 on success or a string resource id for an error. It stores the
 * four values for the getters only on success, so the getters keep the last good result, or 0
 * before any.
 */
package com.alteza.vatcalculator;

import com.alteza.R;

public class VatCalculator {

    private double mExVatAmount = 0;
    private double mVatRate = 0;
    private double mVatAmount = 0;
    private double mInVatAmount = 0;

    public int calculateVAT(double fExVatValue, double fRateValue, double fVatValue, double fInVatValue) {
        // This rejects any call where the number of zero inputs is not exactly two.
        int result = validationBeforeCalculation (fExVatValue, fRateValue, fVatValue, fInVatValue);
        if (result != 0) {
            return result;
        }

        // Example: VAT 20 and total 120 give an amount without VAT of 100 and a rate of 20.
        if (fExVatValue == 0 && fRateValue == 0) {
            fExVatValue = fInVatValue - fVatValue;
            // If the VAT equals the total, the amount without VAT is 0, so the rate is set to 0
            // and the check after calculation rejects it.
            fRateValue = (fExVatValue == 0) ? 0 : (fVatValue / (fExVatValue) * 100);
        } else if (fExVatValue == 0 && fVatValue == 0) {
            // Example: total 120 at rate 20 gives 120 / 1.2 = 100, so the VAT is 20.
            fExVatValue = fInVatValue / (1 + (fRateValue / 100));
            fVatValue = (fExVatValue * (fRateValue) / 100);
        } else if (fExVatValue == 0 && fInVatValue == 0) {
            // The rate is nonzero here because the two zeros are the amount without VAT and the
            // total.
            fExVatValue = 100 * fVatValue / fRateValue;
            fInVatValue = fExVatValue + fVatValue;
        } else if (fVatValue == 0 && fRateValue == 0) {
            fVatValue = fInVatValue - fExVatValue;
            // The amount without VAT is nonzero here, so the division cannot be by zero.
            fRateValue = (fVatValue / fExVatValue) * 100;
        } else if (fInVatValue == 0 && fRateValue == 0) {
            fRateValue = (fVatValue / fExVatValue) * 100;
            fInVatValue = fExVatValue + fVatValue;
        } else if (fVatValue == 0 && fInVatValue == 0) {
            fVatValue = (fExVatValue * (fRateValue) / 100);
            fInVatValue = fVatValue + fExVatValue;
        }

        // Results must be consistent and positive: every figure above 0.01, VAT no more than the
        // amount without VAT, which is no more than the total, and a rate up to 100.
        result = validationAfterCalculation (fExVatValue, fRateValue, fVatValue, fInVatValue);
        if (result != 0) {
            return result;
        }

        mExVatAmount = fExVatValue;
        mVatRate = fRateValue;
        mVatAmount = fVatValue;
        mInVatAmount = fInVatValue;

        return result;
    }

    private int validationBeforeCalculation(double fExVatValue, double fRateValue, double fVatValue, double fInVatValue) {
        // This counts how many of the four inputs are exactly zero.
        int em = 0;
        em += checkForZeroValue (fExVatValue);
        em += checkForZeroValue (fRateValue);
        em += checkForZeroValue (fVatValue);
        em += checkForZeroValue (fInVatValue);
        if (em != 2) {
            return R.string.toast_invalid_number_inf;
        }

        // check rate limit
        if (fRateValue > 100) {
            return R.string.toast_invalid_rate;
        }

        return 0;
    }

    private int checkForZeroValue(double value) {
        // The comparison is exact, so any tiny nonzero value counts as given, not unknown.
        return (value == 0) ? 1 : 0;
    }

    private int validationAfterCalculation(double fExVatValue, double fRateValue, double fVatValue, double fInVatValue) {
        int em = 0;
        if (fExVatValue < fVatValue || fExVatValue <= 0.01
                || fExVatValue > fInVatValue ||
                fInVatValue <= 0.01
                || fVatValue > fInVatValue || fVatValue <= 0.01
                || fRateValue > 100 || fRateValue <= 0.01) {
            em = R.string.toast_invalid_input;
        }
        return em;
    }

    public double getExVatAmount() { return mExVatAmount; }
    public double getVatRate() { return mVatRate; }
    public double getVatAmount() { return mVatAmount; }
    public double getInVatAmount() { return mInVatAmount; }
}
