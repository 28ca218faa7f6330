/*
 * Block IIR and FIR filters over float arrays for Speex processing. The static filters take
 * coefficient arrays of M+1 entries and a caller-owned memory of M values updated per sample, so
 * consecutive calls continue where the last one left off. The two WithMemory methods instead chain
 * two filters over fresh zero memory. correlate fills an output array from a per-instance delay
 * line, and reset restores state, gain and position.
 */
package app.speex;

public class IirFilter {
	public float[] state;
	public float[] delayLine;
	public float gain;
	public int position;

	public IirFilter()
	{
		state = new float[3];
		delayLine = new float[1024];
	}

	/**
	 * Scales entry i by gamma to the power i for i from 0 to size: gamma 0.9 gives factors 1, 0.9
	 * and 0.81.
	 */
	public static final void bandwidthExpand(float gamma, float[] input, float[] output, int size)
	{
		float factor=1.f;
		for (int i=0;i<size+1;i++)
		{
			output[i]=input[i]*factor;
			factor *= gamma;
		}
	}

	// Runs the pole-zero filter with zeroed memory, then the FIR filter with
	// the temp coefficients over the result.
	public static final void synthesizeWithMemory(float[] input, int offs, float[] numerator, float[] denominator, float[] temp, float[] co, int N, int M)
	{
		float[] zeroInput = new float[M];
		analysisFilterBlock(input,offs,numerator,denominator,co,0,N,M,zeroInput,0);
		// The first pass changed this memory, so it is zeroed again before the second pass.
		for(int i=0; i<M; i++) zeroInput[i] = 0;
		// Works in place on co, which holds because each output index is written only after that
		// input has been read.
		residualBlock(co,0,temp,co,0,N,M,zeroInput);
		return;
	}

	// Runs the pole-zero filter with swapped coefficients and zeroed memory,
	// then the all-pole filter with the temp coefficients over the result.
	public static final void analyzeWithMemory(float[] input, int offs, float[] numerator, float[] denominator, float[] tempCoefs, float[] co, int N, int M)
	{
		float[] zeroInput = new float[M];
		analysisFilterBlock(input,offs,denominator,numerator,co,0,N,M,zeroInput,0);
		for(int i=0; i<M; i++) zeroInput[i] = 0;
		excitationBlock(co,0,tempCoefs,co,0,N,M,zeroInput);
		return;
	}

	// Pole-zero filter applied in place.
	public static final void synthesisFilterBlock(float[] input, int offs, float[] numerator, float[] denominator, int N, int M, float[] mem, int memOffs)
	{
		// denominator[0] is never read, and each output replaces its input sample.
		for (int i=0;i<N;i++)
		{
			float xi=input[offs+i];
			float yi=numerator[0]*xi+mem[memOffs+0];
			for (int j=0;j<M-1;j++)
			{
				mem[memOffs+j]=numerator[j+1]*xi + mem[memOffs+j+1] - denominator[j+1]*yi;
			}
			mem[memOffs+M-1] = numerator[M]*xi - denominator[M]*yi;
			input[offs+i]=yi;
		}
		return;
	}

	public static final void  analysisFilterBlock(float[] input, int inoffs, float[] numerator, float[] denominator, float[] output, int outoffs, int N, int M, float[] mem, int memOffs)
	{
		float xi;

		for (int i=0;i<N;i++)
		{
			xi=input[inoffs+i];
			output[outoffs+i]=numerator[0]*xi + mem[memOffs+0];
			for (int j=0;j<M-1;j++)
			{
				mem[memOffs+j]=numerator[j+1]*xi + mem[memOffs+j+1] - denominator[j+1]*output[outoffs+i];
			}
			mem[memOffs+M-1] = numerator[M]*xi - denominator[M]*output[outoffs+i];
		}
		return;
	}

	public static final void residualBlock(float[] input, int offs, float[] denominator, float[] output, int outOffs, int N, int M, float[] mem)
	{
		for (int i=0;i<N;i++)
		{
			float xi=input[offs+i];
			// Pure FIR: only inputs enter mem, with denominator[0] weighting the current sample.
			float yi=denominator[0]*xi+mem[0];

			for (int j=0;j<M-1;j++)
			{
				mem[j]=mem[j+1]+denominator[j+1]*xi;
			}
			mem[M-1] = denominator[M]*xi;
			output[outOffs+i]=yi;
		}		
		return;
	}

	public static final void excitationBlock(float[] input, int offs, float[] denominator, float[] output, int outOffs, int N, int M, float[] mem)
	{
		float yi;

		for (int i=0;i<N;i++)
		{
			// All-pole: outputs feed back through denominator[1..M], and denominator[0] is unused.
			yi=input[offs+i]+mem[0];		
			output[outOffs+i]=yi;
			for (int j=0;j<M-1;j++)
			{
				mem[j]=mem[j+1]-denominator[j+1]*output[outOffs+i];
			}
			mem[M-1] = -denominator[M]*output[outOffs+i];
		}		
		return;
	}


	/** Compute auto-correlation
	 */
	public void correlate(float[] x, float[] w, float[] r, int lag, int order, float[] nestr)
	{
		int i, j, n2=order-1;
		// Copies lag/2 samples of x in reverse into even slots: lag 8 fills slots 0, 2, 4 and 6
		// from x[3], x[2], x[1] and x[0]; odd nestr entries then go to even slots from lag.
		for (i=0;i<lag/2;i++)
		{
			int a=i*2, b=lag/2-1-i;
			delayLine[a]=x[b];
		}
		for (i=0;i<n2;i+=2)
		{
			delayLine[i+lag]=nestr[i+1];
		}
		// Makes four outputs per pass and reads w four at a time, so lag and order are taken as
		// multiples of 4.
		for (j=0;j<lag;j+=4)
		{
			float sum0=0,sum1=0,sum2=0,sum3=0, xLag = delayLine[lag-4-j];
			for(i=0; i<order; i+=4)
			{
				float _x = w[i],x_ = w[i+1];
				float y0 = delayLine[lag-2+i-j];
				float _y = w[i+2], y_ = w[i+3];
				float y1 = delayLine[lag+i-j];
				sum3 = (y_*y0) + ((x_*xLag) + sum3);
				sum2 = (_y*y0) + ((_x*xLag) + sum2);
				xLag = y1;
				sum1 = (x_*y0) + sum1 + (y_*y1);
				sum0 = (_y*y1) + ((_x*y0) + sum0);
			}
			r[j]=sum0;
			r[j+1]=sum1;
			r[j+2]=sum2;
			r[j+3]=sum3;
		}
		
		// Copies the first even delay-line slots back into the odd slots of nestr for the next
		// call.
		for (i=0;i<n2;i+=2)
		{
			nestr[i+1]=delayLine[i];
		}
	}

	
	/**
	 * delayLine is left unchanged.
	 */
	public void reset() {
		state[0] = 0;
		state[1] = 0;
		state[2] = 0;
		gain = 1.f;
		position = 0;

	}
}
