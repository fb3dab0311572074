package com.cybemex.util;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class Xirr {

    public static void main(String[] args) {

        Xirr xirr =new Xirr();
        // Test
        ArrayList<CashFlow> data=new ArrayList<CashFlow>();
        data.add(xirr.new CashFlow(-100, new LocalDate(2010, 1, 1)));
        data.add(xirr.new CashFlow(40, new LocalDate(2011, 1, 1)));
        data.add(xirr.new CashFlow(70, new LocalDate(2012, 1, 1)));
        // The result is negated before printing, so the sign shown is the reverse of the solver's
        // rate.
        double answerRate = -computeXirr(data, .07, .000001, 20);
        System.out.println("Answer is "+ answerRate);

    }
    static final DecimalFormat ANSWER_FORMAT = new DecimalFormat("##0.00");

    /**
     * Newton-Raphson on NPV with time in years of 365 days from the earliest flow; NaN when there
     * are no flows, flows of only one sign, or no convergence within loopLimit steps.
     */
    private static double computeXirr(ArrayList<CashFlow> data, double rateGuess, double acceptableErrorLimit, int loopLimit) {
        double newRate;
        double npv;
        double dnpv;
        double relError;
        double dt;
        int loopCounter;  // Counts the trips through the loop
        int maxLoops ;
        // Amounts smaller than 0.009 in size count as zero for both the sign check and the sums.
        double threshold = 0.009;
        double resultRate = rateGuess;
        // must flow both ways
        int positives=0;
        int negatives=0;
        LocalDate firstDate;
        maxLoops = loopLimit;  // Maximum number of iterations
        // The Newton-Raphson Iteration loop

        // Iterate until converge or till maxLoop times.
        if(data.size() > 0){
            firstDate=data.get(0).date;
        }else{
            return Double.NaN;
        }
        // find earliest date
        for(CashFlow payment: data)
        {
            if (payment.date.compareTo(firstDate)<0){
                firstDate=payment.date;
            }
            // we are also counting sign, not just value
            if (payment.amount>=threshold){
                positives++;
            }
            else if(payment.amount<=-threshold){
                negatives++;
            }
        }
        if(positives == 0 || negatives ==0){
            return Double.NaN;
        }
        loopCounter = maxLoops; // Initialize the loop counter.
        while(loopCounter>0)
        {
            npv=0; // Initialize the NPV, DNPV
            dnpv=0;
            for(CashFlow payment:data) {
                double amount = payment.amount;
                if(Math.abs(amount)<threshold) {
                    continue;
                }
                dt=Days.daysBetween(firstDate, payment.date).getDays() / 365d;
                // *** Accumulate the NPV, DNPV ***
                npv=npv+(amount / Math.pow((1 + resultRate), dt));
                // dnpv is the derivative of npv with respect to the rate, -dt*amount/(1+r)^(1+dt).
                dnpv=dnpv + (-dt * amount) / Math.pow((1 + resultRate), (1 + dt));
            }
            // newRate is the Newton step to add to the rate, not the new rate itself.
            newRate=(-1 * npv/dnpv);   // This is the standard N-R

            relError=Math.abs(newRate);  // See if the threshold is met.
            // The size of the step, not a relative error, is tested against the limit.
            if (relError<acceptableErrorLimit) {
                // converged
                loopCounter=-1; // out of while
            } else {

                resultRate = resultRate + newRate;
                loopCounter=loopCounter-1;
            }
        }
        // the loop counter expired before a solution was reached
        if(loopCounter == 0) {
            return Double.NaN;
        }
        return resultRate;
    }

    // a class to hold a value and a date together
    private  class CashFlow {
        double amount;
        LocalDate date;

        public CashFlow(double amount, LocalDate date) {
            this.amount = amount;
            this.date = date;
        }
    }
}
