/*
 * Base class for connectivity monitors. create chooses the implementation by SDK level: 21 and up
 * gets NetworkCallbackMonitor, 3 to 20 gets BroadcastNetworkMonitor, and anything lower gets null.
 * Subclasses pass mode 0, which makes finalize stop monitoring. The class also carries
 * signal-processing helpers that never touch monitor state: adding a codebook row read from a bit
 * stream, a dot product, nearest-codeword searches that leave the residual in place, and a ranked
 * pitch-candidate search.
 */
package app.calsaren.netmon;

import android.content.Context;

import app.compat.LocaleCompat;
import app.calsaren.core.ConnectionTarget;
import app.speex.BitBuffer;
import speex.Releasable;

public abstract class NetworkMonitor implements Releasable {
    public final int mode;

    public NetworkMonitor(final int mode) {
        this.mode = mode;
    }

    @Override
    public void finalize() throws Throwable {
        // Mode 0 only stops monitoring; other modes go to Object.finalize.
        switch (mode) {
            case 0:
                this.stopMonitoring();
                break;
            default:
                super.finalize();
        }
    }


    /**
     * Reads a 6-bit index (0..63) and adds that row of the k-column codebook, times scale, into
     * lspQ3[offset..offset+k-1]. For example, k = 10 and index 5 read codebook[50..59].
     */
    public void addQuantizedVector(float[] lspQ3, int[] codebook, BitBuffer bits, float scale,
        int k, int offset) {
        int index = bits.unpack(6);
        for (int i = 0; i < k; i++) {
            lspQ3[i + offset] += codebook[index * k + i] * scale;
        }
    }


    /**
     * Unrolled by four and reads whole groups of four, so n should be a multiple of 4; n = 6 reads
     * 8 elements from each array.
     */
    public static float dotProduct(float[] x, int xs, float[] y, int ys, int n) {
        float s0, s1, s2, s3;
        int i;

        s0 = s1 = s2 = s3 = 0;

        for (i = 0; i < n; i += 4) {
            s0 = s0 + x[xs + i] * y[ys + i];
            s1 = s1 + x[xs + i + 1] * y[ys + i + 1];
            s2 = s2 + x[xs + i + 2] * y[ys + i + 2];
            s3 = s3 + x[xs + i + 3] * y[ys + i + 3];
        }

        return s0 + s1 + s2 + s3;
    }

    /**
     * ctx is a flat codebook of codebookSize rows of eL values. Picks the row with the smallest
     * squared distance to x[xs..xs+eL-1], keeping the earlier row on a tie. It then subtracts that
     * row from x in place, so x holds the residual.
     */
    public static int findNearestCodeword(float[] x, int xs, int[] ctx, int codebookSize, int eL) {
        float dist, bestDist;
        int i, j, k, best;


        best = 0;
        bestDist = 0;
        k = 0;

        for (i = 0; i < codebookSize; i++) {
            dist = 0;
            for (j = 0; j < eL; j++) {
                float tmp = (x[xs + j] - ctx[k]);
                dist += tmp * tmp;
                k++;
            }
            // i == 0 seeds bestDist from the first row, so no sentinel distance is needed.
            if (dist < bestDist || i == 0) {
                bestDist = dist;
                best = i;
            }
        }

        for (i = 0; i < eL; i++) {
            x[i + xs] -= ctx[best * eL + i];
        }

        return best;
    }

    /**
     * Same search, with each squared difference scaled by w[ws+j]. x is again left holding the
     * residual.
     */
    public static int findWeightedNearestCodeword(float[] x, int xs, float[] w, int ws, int[] ctx,
        int codebookSize, int eL) {
        float dist, bestDist;
        int i, j, k, best;


        best = 0;
        bestDist = 0;
        k = 0;

        for (i = 0; i < codebookSize; i++) {
            dist = 0;
            for (j = 0; j < eL; j++) {
                float tmp = (x[xs + j] - ctx[k]);
                dist += w[ws + j] * tmp * tmp;
                k++;
            }
            if (dist < bestDist || i == 0) {
                bestDist = dist;
                best = i;
            }
        }

        for (i = 0; i < eL; i++) {
            x[i + xs] -= ctx[best * eL + i];
        }

        return best;

    }



    /**
     * Ranks pitch lags start..end by corr^2 / (1 + E). corr correlates the len samples at tStart
     * with the samples that many steps earlier, and E is that lagged window's energy. The best N
     * lags, in descending score order, go into pitch with their gains in gain0. target needs at
     * least end+1 samples before tStart.
     */
    public static void updateBestCandidates(
        float[] target,
        int tStart, int start,
        int end, int len,
        int[] pitch, float[] gain0, int N) {
        float energy;
        float[] score = new float[N];
        int i, j;
        float corr[];
        float E[];
        float combScore[];
        float eEnergy = 0;


        corr = new float[end - start + 1];
        E = new float[end - start + 2];
        combScore = new float[end - start + 1];

        // Scores start at -1 and every lag scores at least 0, so the first N lags always fill the
        // list. Slots left unfilled keep pitch start and gain 0.
        for (i = 0; i < N; i++) {
            score[i] = -1;
            gain0[i] = 0;
            pitch[i] = start;
        }

        j = tStart - start;
        E[0] = dotProduct(target, j, target, j, len);
        eEnergy = dotProduct(target, tStart, target, tStart, len);

        for (i = start; i <= end; i++) {
            int di = i - start;
            int ott = tStart - i;
            // Moves the energy window one sample further back by adding the square of the sample
            // that enters and subtracting the square of the one that leaves.
            E[di + 1] = E[di] + target[ott - 1] * target[ott - 1] - target[ott + len - 1] * target[ott + len - 1];
            if (E[di + 1] < 1) {
                E[di + 1] = 1;
            }
        }

        for (i = start; i <= end; i++) {
            int di = i - start;

            corr[di] = 0;
            combScore[di] = 0;
        }


        for (i = start; i <= end; i++) {
            int di = i - start;
            corr[di] = dotProduct(target, tStart, target, tStart - i, len);
            combScore[di] = corr[di] * corr[di] / (1.f + E[di]);
        }

        for (i = start; i <= end; i++) {
            int di = i - start;

            if (combScore[di] > score[N - 1]) {
                // The gain is the smaller of corr/(10+E) and sqrt(corr times that value / (10 +
                // energy of the current window)), floored at 0.
                float gt = corr[di] / (10 + E[di]);

                energy = (float) Math.sqrt(corr[di] * gt / (10 + eEnergy));

                // keep the smaller of the two gain estimates
                if (!(energy > gt)) {
                    gt = energy;
                }
                if (gt < 0) {
                    gt = 0;
                }
                // Sorted insertion: with scores [5, 3, 1], a score of 4 stops at j = 1, shifts the
                // tail to give [5, 4, 3] and drops the 1.
                for (j = 0; j < N; j++) {
                    if (combScore[di] > score[j]) {
                        int k;
                        for (k = N - 1; k > j; k--) {
                            score[k] = score[k - 1];
                            pitch[k] = pitch[k - 1];
                            gain0[k] = gain0[k - 1];
                        }
                        score[j] = combScore[di];
                        pitch[j] = i;
                        gain0[j] = gt;
                        break;
                    }
                }
            }
        }
    }





    public abstract void startMonitoring(Runnable callback, ConnectionTarget ct);

    public abstract void stopMonitoring();

    public static NetworkMonitor create(Context context) {

        if (LocaleCompat.SDK_INT >= 21) {
            return new NetworkCallbackMonitor(context);
        } else if (LocaleCompat.SDK_INT >= 3) {
            return new BroadcastNetworkMonitor(context);
        } else {
            return null;
        }

    }
}
