package dsp.math;

/**
 * Stateless ADSR envelope, evaluated from sample counts.
 * 
 * The sample rate is not adjusted here; callers pass it in.
 */
public class LADSR {

	public static float adsr(
			final int tt, 
			int tr,
			final float pa, 
			final float pd, 
			final float pst, 
			final float psl, 
			final float pr, 
			final int	samplerate)
	{

		// tt counts samples since note on. A negative count is silent.
		if (tt < 0){
			return 0f;
		}
		
		/**
		 * assume 0-1 on params 
		 */
		float pa_,pd_,pr_;
		
		pa_=0.3f*pa;
		pd_=0.3f*pd;
		pr_=0.3f*pr;
		
		if(pa_<0.001) pa_=0.001f;
		if(pd_<0.001) pd_=0.001f;
		if(pr_<0.001) pr_=0.001f;
		
		// A release count beyond tt is treated as no release. A count of zero is treated the same
		// way.
		if (tr > tt) {
			tr = -1;
		}

		if (tr > 0) { 
			// The level at the moment of release is scaled down by e once every pr_ seconds.
			float torv= adsr(tt - tr, -1, pa,pd, pst, psl,pr, samplerate);
			if (torv < 0.001f) {
				return 0f;
			} else {
				//exponential decay for relase time
				return (float) (torv * Math.exp(-(tr / (pr_ * samplerate))));
			}
		}
		//time to reach attack peak
		int attackEnd = (int) (pa_ * samplerate);

		//linear ramp up to the attack peak
		if (tt < attackEnd) {
			// Example: pa 0.5 gives 0.15 s, which is 6615 samples at 44100 Hz. A tt of 3307 then
			// gives about 0.5.
			float ret = (1.0f / pa_)*tt/samplerate;
			if(ret>1.0f){
				ret=1.0f;
			}
			return ret;
		}

		//exponential decay toward the sustain level
		float ret=(float) (psl + ((1.0 - psl) * Math.exp(-(tt - attackEnd) / ((pd_ * samplerate)))));
		if (ret > psl) { 
			return ret;
		}
		return psl;
	}

}
