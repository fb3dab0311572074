package com.cybemex.util;

import org.joda.time.LocalDate;

/// A pair containing an amount and a date
public final class DatedAmount
{
    /**
     * Package-private so that Xirr reads the fields directly.
     */
    double amount;
    LocalDate date;

    // the owning calculator is passed in but not used
    public DatedAmount(Xirr xirr, double amount, LocalDate date)
    {
        this.amount = amount;
        this.date = date;
    }

    @Override
    public final String toString()
    {
        // The "##0.00" pattern has no grouping, so 1234.5 prints as "1234.50".
        return Xirr.format.format(amount) + " on " + date.toString();
    }

}
