/*
 * Holds one row's four VAT figures as display strings.
 */
package com.alteza.vatcalculator;

public class VatInformation {
    public String ex_vat;
    public String in_vat;
    public String rate;
    public String vat;
}
