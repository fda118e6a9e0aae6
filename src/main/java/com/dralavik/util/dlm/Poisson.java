/*
 * Produces Poisson-distributed integers by multiplying uniform draws until the product drops below
 * e^-lambda; the result is one less than the number of draws used.
 */
package com.dralavik.util.dlm;

import java.util.Random;

public class Poisson extends Random {

    double elambda;

    public Poisson (double lambda) {
        elambda = Math.exp (-1.0 * lambda);
    }

    public int nextPoisson () {
        double prod = 1;
        int n = 0;
        int n1 = 0;
        while (prod >= elambda) {
            double r = nextDouble ();
            if (0 == r) { continue; }
            prod *= r;
            n1 = n ++;
        }
        return n1;
    }
}
