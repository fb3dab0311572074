package com.cybemex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class XirrTest
{
    @Test
    void selfTestPrintsTheRateOfItsCashFlows()
    {
        // Kept so the real standard output is put back even when main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            Xirr.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        String line = buf.toString().trim();
        // -100 on 2010-01-01, +40 a year later, +70 two years later: about 5.7 % a year
        double rate = -Double.parseDouble(line.substring("Answer is ".length()));
        // Discounted by days over 365, with the printed figure negated to give the rate; at the
        // right rate this sum is near zero.
        double npv = -100 + 40 / Math.pow(1 + rate, 365.0 / 365) + 70 / Math.pow(1 + rate, 730.0 / 365);
        assertEquals(0.0, npv, 1e-4, line);
    }
}
