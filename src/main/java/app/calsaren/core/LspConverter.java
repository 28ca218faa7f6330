/*
 * Linear-prediction helpers that evaluate a Chebyshev series, space out a set of frequencies,
 * locate roots of the sum and difference polynomials, and filter an impulse through second-order
 * sections. findRoots calls evaluateChebyshev for every probe. computeLineSpectrum keeps its
 * filter memory in state and casts it to float[], so it needs an instance built with the
 * no-argument constructor; the other constructors store non-array objects there.
 */
package app.calsaren.core;

import com.calnozo.calsaren.net.NetChoiceActivity;

import speex.SpeexState;

public class LspConverter {

    /**
     * Untyped slot holding a 42-float filter memory, an activity or a codec state, depending on
     * the constructor.
     */
    public Object state;

    public LspConverter() {
        // 42 floats fit computeLineSpectrum's n2*4+2 cells for nb up to 20 (n2 = 10 gives 42).
        this.state = new float[42];
    }

    public LspConverter(NetChoiceActivity experiment) {
        this.state = experiment;
    }

    public LspConverter(SpeexState state) {
        this.state = state;

    }

    /**
     * Sums coef[m-k]*T_k(x) for k = 0..m, with m = order/2, building the Chebyshev terms by T_k =
     * 2x*T_{k-1} - T_{k-2}. Order must be at least 2, since t[1] is always written. For order 10,
     * m = 5 and coef[0..5] are read, with coef[5] as the constant term.
     */
    public final static float evaluateChebyshev(float[] coef, float x, int order) {
        float sum;
        float[] t;
        int m;

        m = (order >> 1);

        t = new float[m + 1];

        t[0] = 1;
        t[1] = x;

        sum = coef[m] + coef[m - 1] * t[1];

        // Doubled once here so the loop's recurrence uses 2x, while t[1] already holds the
        // original x.
        x = 2 * x;

        for (int k = 2; k <= m; k++) {
            t[k] = x * t[k - 1] - t[k - 2];
            sum = sum + coef[m - k] * t[k];
        }

        return sum;
    }

    /**
     * Clamps freq[0] up to fmin and freq[order-1] down to pi - fmin, then walks the interior once,
     * left to right. Example with fmin 0.1: 1.05 between neighbours 1.0 and 1.15 is first raised
     * to 1.1. Being above 1.15 - 0.1, it then becomes (1.1 + 1.15 - 0.1) / 2 = 1.075.
     */
    public static void enforceLineSpacing(float[] freq, int order, float fmin) {
        float tmp;

        if (freq[0] < fmin) {
            freq[0] = fmin;
        }

        tmp = 3.1415927f - fmin;

        if (freq[order - 1] > tmp) {
            freq[order - 1] = tmp;
        }

        for (int i = 1; i < order - 1; i++) {
            if (freq[i] < freq[i - 1] + fmin) {
                freq[i] = freq[i - 1] + fmin;
            }

            if (freq[i] > freq[i + 1] - fmin) {
                freq[i] = (freq[i] + freq[i + 1] - fmin) * 0.5f;
            }
        }
    }

    /**
     * Builds the sum (f1) and difference (f2) polynomials from coefficients x[0..p], then searches
     * p roots in the cosine domain, scanning down from 1 toward -1 and using f1 for even j and f2
     * for odd j. Each root found goes into roots[j] after ms+1 bisection halvings, and the return
     * value counts roots found. xfold and xxfold carry over between j, so each search starts at
     * the previous root. Once the scan passes -1, no later root is searched and those roots[j]
     * stay untouched.
     */
    public static int findRoots(float[] x, int p, float[] roots, int ms, float dmDelta) {
        int m = p / 2;
        int k;
        int nroots;
        float[] f1, f2;
        float xfold;
        float yold;
        float xxfold, fjold;
        float xxdm;
        float lastRoot;

        int dm;


        float[] px;

        f1 = new float[m + 1];
        f2 = new float[m + 1];

        f1[0] = 1;
        f2[0] = 1;

        for (int i = 0; i < m; i++) {
            // Recursive split that removes the trivial root at z = -1 from the sum polynomial and
            // at z = 1 from the difference polynomial.
            f1[i + 1] = x[i + 1] + x[p - i] - f1[i];
            f2[i + 1] = x[i + 1] - x[p - i] + f2[i];

        }
        // Only indices below m are doubled, because f[m] is the constant term that
        // evaluateChebyshev adds unscaled.
        for (int i = 0; i < m; i++) {
            f1[i] = 2 * f1[i];
            f2[i] = 2 * f2[i];
        }

        nroots = 0;
        xxfold = 0;
        lastRoot = 0;
        xfold = 1;

        for (int j = 0; j < p; j++) {
            int check2 = j % 2;

            if (check2 != 0) {
                px = f2;
            } else {
                px = f1;
            }
            yold = evaluateChebyshev(px, xfold, p);

            dm = 1;

            // step down from xfold until the sign changes, then refine by bisection
            while (dm == 1 && xxfold >= -1.0) {
                // The step shrinks near the ends: with dmDelta 0.2, xfold = 1 gives 0.2*(1-0.9) =
                // 0.02, while xfold = 0 gives 0.2. It is halved again when |yold| < 0.2.
                xxdm = (float) (dmDelta * (1.0 - 0.9 * xfold * xfold));
                if (Math.abs(yold) < 0.2) {
                    xxdm = (float) (xxdm * 0.5);
                }
                xxfold = xfold - xxdm;

                fjold = evaluateChebyshev(px, xxfold, p);

                // A sign change brackets a root between xxfold and xfold. The bisection keeps
                // whichever half still has an end whose sign differs from yold.
                if (fjold * yold < 0.0) {
                    nroots++;

                    float xl = xfold;
                    // Overwritten by the first bisection step, since k runs from 0 to ms
                    // inclusive.
                    xfold = lastRoot;

                    for (k = 0; k <= ms; k++) {
                        xfold = (xl + xxfold) / 2.0f;
                        float ym = evaluateChebyshev(px, xfold, p);
                        if (ym * yold > 0.0) {
                            xl = xfold;
                            yold = ym;
                        } else {
                            xxfold = xfold;
                        }
                    }
                    roots[j] = xfold;
                    lastRoot = xfold;
                    dm = 0;
                } else {
                    xfold = xxfold;
                    yold = fjold;
                }
            }
        }


        return nroots;
    }

    /**
     * Runs a unit impulse through n2 second-order sections per branch and writes nb+1 output
     * samples to freq[0..nb]. The p branch uses a[k] and the q branch uses a[k+1]. Each section
     * keeps two delayed values in m, so there are four cells per section plus two cells after the
     * last section.
     */
    public void computeLineSpectrum(float[] a, float[] freq, int nb) {
        int k, j;
        float p, q, p1, q1, xf;
        int n2 = nb / 2;
        float[] m = (float[])this.state;

        // Clears n2*4+2 cells: nb = 10 gives n2 = 5 and cells 0..21, with the final pair at 20 and
        // 21. The array must hold at least that many.
        for (int i = 0; i < n2 * 4 + 2; i++) {
            m[i] = 0;
        }

        p = 1.0f;
        q = 1.0f;

        int last = 0;

        // The loop update zeroes p and q after the first sample, which makes the input a single
        // impulse.
        for (int i = 0; i <= nb; i++, p = 0.0f, q = 0.0f) {
            for (j = 0, k = 0; j < n2; j++, k += 2) {
                int n1 = j * 4;
                last = n1 + 3;

                xf = a[k] * 2.0f;
                // Each section applies 1 - 2*a*z^-1 + z^-2: the input, minus twice the coefficient
                // times the one-step delay, plus the two-step delay.
                p1 = p - xf * m[n1] + m[n1 + 1];
                q1 = q - a[k + 1] * 2.0f * m[n1 + 2] + m[last];


                // Shift the delay line before storing the new input; reversing these steps would
                // lose the older value.
                m[n1 + 1] = m[n1];
                m[last] = m[n1 + 2];


                m[n1] = p;
                m[n1 + 2] = q;

                p = p1;
                q = q1;

            }

            // last+1 and last+2 are the final pair. The output is the p output plus its delayed
            // value, plus the q output minus its delayed value, all halved.
            xf = (q - m[last + 2] + (m[last + 1] + p)) * 0.5f;
            freq[i] = xf;

            m[last + 1] = p;
            m[last + 2] = q;
        }
    }
}
