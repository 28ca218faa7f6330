/*
 * Stateless helpers for duration and time formatting, nearest-value and set-bit searches,
 * signal-processing routines, and Message and broadcast wrappers. autocorrelate produces lag sums
 * of the form solveLevinson takes as corr, while hammingWindow and gaussianKernel build weight
 * tables. The Message helpers store and read one value under a single shared Bundle key. The toast
 * helpers send broadcasts for a matching receiver to display.
 */
package app.signal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import app.compat.LocaleCompat;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class SignalHelper {
    /**
     * Takes milliseconds, rounds to the nearest second and shows hours only from one hour up.
     * 59,499 ms gives 59 s, shown as "0:59", and 3,599,600 ms rounds to 3600 s, shown as
     * "1:00:00".
     */
    public static String formatDuration(int duration) {
        StringBuffer stringBuffer = new StringBuffer();
        int seconds = (duration + 500)/1000;
        if(seconds >= 60*60) {
            stringBuffer.append(seconds/(60*60));
            stringBuffer.append(':');
            seconds %= 60*60;
            stringBuffer.append(String.format(Locale.getDefault(), "%02d:%02d", seconds/60, seconds%60));
        }
        else {
            stringBuffer.append(String.format(Locale.getDefault(), "%d:%02d", seconds/60, seconds%60));
        }
        return stringBuffer.toString();
    }

    /**
     * Falls back from the resources' locale to the default locale, then to the default style, if
     * creating a formatter throws.
     */
    public static String formatTime(Context context, long time) {
        DateFormat dateFormat;
        Locale locale = LocaleCompat.getResourcesLocale(context.getResources());
        try {
            dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        }
        catch(Exception exception) {
            try {
                dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            }
            catch(Exception exception2) {
                dateFormat = DateFormat.getTimeInstance();
            }
        }
        return dateFormat.format(new Date(time));
    }

    /**
     * Compares squared differences over the first count values and keeps the earliest index on
     * ties. With count 0 it returns 0.
     */
    public static final int findNearestIndex(float searchValue, float[] values, int count) {
        int index = 0;
        float minDifferenceSq = 0.f;
        for(int i = 0;i < count;i++) {
            float difference = searchValue - values[i];
            float differenceSq = difference*difference;
            if(i == 0 || differenceSq < minDifferenceSq) {
                minDifferenceSq = differenceSq;
                index = i;
            }
        }
        return index;
    }

    /**
     * Lists bit positions from least significant up, e.g. 10 gives [1, 3]. The unsigned shift lets
     * negative inputs finish, and -1 fills all 32 slots, so no trimming copy is made.
     */
    public static int[] setBitIndices(int value) {
        int[] result = new int[32];
        int cnt = 0;
        for(int i = 0;value != 0;i++,value >>>= 1) {
            if((value&1) != 0)
                result[cnt++] = i;
        }
        if(cnt < result.length) {
            int[] temp = new int[cnt];
            System.arraycopy(result, 0, temp, 0, cnt);
            result = temp;
        }
        return result;
    }

    /**
     * Levinson-Durbin recursion of order n: corr needs n+1 values, and lpcB and lpc need at least
     * n. Stage m stores its reflection coefficient in lpc[m] and updates lpcB in place, and the
     * return value is the remaining error. For n=1 and corr {1, 0.5}: sum=-0.5,
     * lpc[0]=lpcB[0]=-0.5, error=1*(1-0.25)=0.75.
     */
    public static float solveLevinson(float[] lpcB, float[] corr, float[] lpc, int n) {
        int i;
        int j;
        int k;
        float sum;
        float temp;
        float error = corr[0];
        // A zero energy term would be a divisor below, so lpc is zeroed and 0 returned; lpcB is
        // left as it was.
        if(corr[0] == 0.f) {
            for(i = 0;i < n;i++)
                lpc[i] = 0.f;
            return 0.f;
        }
        int m = 0;
        while(m < n) {
            sum = -corr[m+1];
            for(k = 0;k < m;k++)
                sum -= lpcB[k]*corr[m-k];
            sum /= error;
            lpc[m] = sum;
            lpcB[m] = sum;
            // Each pair i and m-1-i is updated from both old values, which is why temp saves
            // lpcB[i] first.
            for(i = 0;i < (m >> 1);i++) {
                j = m-1-i;
                temp = lpcB[i];
                lpcB[i] += sum*lpcB[j];
                lpcB[j] += sum*temp;
            }
            // With odd m the loop stops at the middle index, whose partner is itself, so it gets
            // one self-update.
            if((m&1) != 0)
                lpcB[i] += sum*lpcB[i];
            error *= (1.0 - sum*sum);
            m++;
        }
        return error;
    }

    /**
     * auto[k] becomes the sum of real[i]*real[i-k] for i from k to numPoints-1, for k from 0 to
     * n-1. real needs numPoints samples and auto needs n slots.
     */
    public static void autocorrelate(float[] real, float[] auto, int n, int numPoints) {
        for(int lag = n;lag > 0;lag--) {
            float acc = 0.f;
            for(int i = lag-1;i < numPoints;i++)
                acc += real[i]*real[i-lag+1];
            auto[lag-1] = acc;
        }
    }

    /**
     * Asymmetric window of 3.5*segment rising samples then 2.5*segment falling ones, both
     * truncated; segment 2 gives 7 and 5. numPoints must cover n1+n2, and any later entries stay
     * 0.
     */
    public static float[] hammingWindow(int numPoints, int segment) {
        int n1 = (segment*7)/2;
        int n2 = (segment*5)/2;
        float[] window = new float[numPoints];
        int i;
        for(i = 0;i < n1;i++) {
            // rising half of a raised cosine
            window[i] = (float)(0.54-0.46*Math.cos(Math.PI*i/n1));
        }
        for(i = 0;i < n2;i++) {
            // falling half of a raised cosine
            window[n1+i] = (float)(0.54+0.46*Math.cos(Math.PI*i/n2));
        }
        return window;
    }

    /**
     * Returns n+1 one-sided weights with kernel[0]=1; a larger spread makes them fall off faster.
     */
    public static float[] gaussianKernel(int n, float spread) {
        float[] kernel = new float[n+1];
        for(int i = 0;i <= n;i++) {
            double x = spread*2.0*Math.PI*i;
            kernel[i] = (float)Math.exp(-0.5*x*x);
        }
        return kernel;
    }

    /**
     * Reads back what setWrappedSerializable stored; a missing Bundle gives null.
     */
    public static Serializable getWrappedSerializable(Message msg) {
        Bundle bdl = msg.getData();
        return bdl == null ? null : bdl.getSerializable("com.calnozo.calsaren.Wrap");
    }

    public static String getWrappedString(Message msg) {
        Bundle bdl = msg.getData();
        return bdl == null ? null : bdl.getString("com.calnozo.calsaren.Wrap");
    }

    /**
     * Sends the text of resId and len as two extras; sendToastBroadcast sends the same action with
     * no extras.
     */
    public static void sendToast(Context context, int resId, int len) {
        Intent intent = new Intent("com.calnozo.calsaren.action.STRT_TOAST");
        intent.putExtra("com.calnozo.calsaren.common.StrtToastTxt", context.getResources().getString(resId));
        intent.putExtra("com.calnozo.calsaren.common.StrtToastLen", len);
        context.sendBroadcast(intent);
    }

    public static void sendToastBroadcast(Context context) {
        context.sendBroadcast(new Intent("com.calnozo.calsaren.action.STRT_TOAST"));
    }

    /**
     * Replaces the message's whole data Bundle, so entries set earlier are lost; setWrappedString
     * does the same.
     */
    public static void setWrappedSerializable(Message msg, Serializable value) {
        Bundle bdl = new Bundle();
        bdl.putSerializable("com.calnozo.calsaren.Wrap", value);
        msg.setData(bdl);
    }

    public static void setWrappedString(Message msg, String value) {
        Bundle bdl = new Bundle();
        bdl.putString("com.calnozo.calsaren.Wrap", value);
        msg.setData(bdl);
    }
}
