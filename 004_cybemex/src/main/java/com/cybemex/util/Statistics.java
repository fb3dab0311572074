package com.cybemex.util;

import java.util.ArrayList;

/**
 * Class to accumulate statistics on a set of double values.
 * The input is stored (by value) and the deviation is computed in
 * two passes through it.
 */
public final class Statistics
{
    private double input[];
    private double sampleSize;

    // The arrayList contains the data

    public Statistics(ArrayList data)
    {
        this.input = new double[data.size()];
        for (int i = 0; i < data.size(); i++)
        {
            if (data.get(i) instanceof Float)
            {
                this.input[i] = (Float)data.get(i);
            }
            else
            {
                this.input[i] = (Double)data.get(i);
            }
        }
        // The count is stored as a double so the divisions below are floating point.
        this.sampleSize = this.input.length;
    }

    public final double mean()
    {
        // Return the arithmetic average of the input
        double sum = 0.0;
        for (double value : this.input)
        {
            sum += value;
        }
        // Returns NaN for empty input (0.0 / 0).
        return sum / this.sampleSize;
    }

    public final double standardDeviation()
    {
        // Return the root-mean-square deviation of the input, using the mean()
        // value to compute deviations.
        double ave = mean();
        double sumFormats = 0.0, delta;
        for (double value : this.input)
        {
            delta = ave - value;
            sumFormats += delta * delta;
        }
        // Population deviation, dividing by n rather than n - 1. For example, {1, 3} has mean 2
        // and deviation 1.
        return Math.sqrt(sumFormats / (double)this.sampleSize);
    }

}
