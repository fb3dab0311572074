/*
 * Finds the annual rate that makes the discounted sum of dated cash flows zero by Newton
 * iteration, and main runs a three-flow example. Each flow is discounted by (1+z) raised to the
 * years since the earliest date, at 365 days per year. Flows smaller than 0.009 in magnitude are
 * ignored both in the sign check and in the sums.
 */
package com.cybemex.util;

import java.text.DecimalFormat;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class Xirr
{
    public static void main(String[] args)
    {
        Xirr xi = new Xirr();
        double answer;
        java.util.ArrayList<DatedAmount> I = new java.util.ArrayList<DatedAmount>();
        I.add(new DatedAmount(xi, -100, new LocalDate(2010, 1, 1)));
        I.add(new DatedAmount(xi, 40, new LocalDate(2011, 1, 1)));
        I.add(new DatedAmount(xi, 70, new LocalDate(2012, 1, 1)));
        // The rate is negated before printing; the starting guess is 0.07, the step tolerance
        // 0.000001, and at most 20 iterations are run.
        answer = -computeXirr(I, 0.07, 0.000001, 20);
        System.out.println("Answer is " + answer);
    }


    static final DecimalFormat format = new DecimalFormat("##0.00");

    // Newton iteration; returns NaN if there are no positive or no negative amounts,
    // or if there is no convergence within maxIterations
    private static double computeXirr(java.util.ArrayList<DatedAmount> transactions,
            double zStart, double zAccuracy,
            int maxIterations)
    {
        final int THRESH = 0;
        double z = zStart;
        double F, dF, zNew;
        int i;
        java.util.ArrayList<DatedAmount> negValues = new java.util.ArrayList<DatedAmount>();
        java.util.ArrayList<DatedAmount> posValues = new java.util.ArrayList<DatedAmount>();

        if (transactions.size() <= 0)
        {
            return Double.NaN;
        }
        // The earliest date found in the loop becomes the base, so the flows need not be sorted.
        LocalDate startDate = transactions.get(0).date;
        for (final DatedAmount da : transactions)
        {
            if (da.date.compareTo(startDate) < 0)
            {
                startDate = da.date;
            }
            if (da.amount >= THRESH + 0.009)
            {
                posValues.add(da);
            }
            else if (da.amount <= -THRESH - 0.009)
            {
                negValues.add(da);
            }
        }
        // A root needs a sign change, so all-positive or all-negative flows give NaN.
        if (posValues.size() == 0 || negValues.size() == 0)
        {
            return Double.NaN;
        }
        for (i = maxIterations; i > 0; i--)
        {
            F = dF = 0.0;
            for (final DatedAmount v : transactions)
            {
                if (Math.abs(v.amount) < THRESH + 0.009)
                {
                    continue;
                }
                // Years since the base date, for example 365 days gives 1.0; F is the discounted
                // sum and dF its derivative with respect to z.
                final double factor = (double)Days.daysBetween(startDate, v.date).getDays() / 365.0;
                F += v.amount / Math.pow(z + 1, factor);
                dF += -factor * v.amount / Math.pow(z + 1, factor + 1);
            }
            // Newton step -F/dF; iteration stops once the step is smaller than zAccuracy, and z
            // keeps its value from before that small step.
            zNew = -F / dF;
            if (Math.abs(zNew) < zAccuracy)
            {
                break;
            }
            z += zNew;
        }

        // i reaches 0 only when all maxIterations passes ran without a small enough step, since a
        // break always leaves i at 1 or more.
        return i == 0 ? Double.NaN : z;
    }


}
