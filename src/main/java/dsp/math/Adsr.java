/*
 * Generates an exponential attack-decay-sustain-release envelope, one sample per process() call,
 * using the recursion output = base + output * coef in each moving stage. keyStateChange moves the
 * state machine into attack or release. process then advances it, clamping and changing stage when
 * output crosses 1.0, the sustain level or 0.0. The setters turn stage times into the coefficient
 * and base pairs that process reads, and each setter recomputes every pair that depends on the
 * value it changes.
 */
package dsp.math;

public class Adsr {
	enum envState {
        env_idle,
        env_attack,
        env_decay,
        env_sustain,
        env_release
    }
	
	envState state;
    double output;
    /**
     * Stage lengths in samples, kept so the ratio setters can recompute coefficients without the
     * original times.
     */
    double attackRate;
    double decayRate;
    double releaseRate;
    double attackCoef;
    double decayCoef;
    double releaseCoef;
    double sustainLevel;
    double targetRatioA;
    double targetRatioDR;
    double attackBase;
    double decayBase;
    double releaseBase;

    /**
     * Stage times as passed to the setters, reapplied by setSampleRate.
     */
    double originalAttack;
    double originalDecay;
    double originalRelease;
    
    double sampleRate=44100;

    public Adsr()
    {
    	// reset gives state a value before process switches on it. The three time setters run
    	// while both target ratios are still 0, which makes calcCoef return 0; the ratio setters
    	// below then recompute every coefficient from the stored rates.
    	reset();
        setAttack(0.1);
        setDecay(0.1);
        setRelease(0.1);
        setSustainLevel(1.0);
        setTargetRatioA(0.3);
        setTargetRatioDR(0.1);
    }

    public void setSampleRate(double sampleRate)
    {
    	// Re-running the setters rescales the sample counts to the new rate, and reset drops any
    	// envelope in progress.
    	this.sampleRate=sampleRate;
    	setAttack(originalAttack);
    	setDecay(originalDecay);
    	setRelease(originalRelease);
    	reset();
    }

    //-------------------------------------------------------------------------------------------------------------------
    public final double process()
    {
        switch(state)
        {
        	case env_idle:
        	{
        		break;
        	}
	        case env_attack:
	        {
	            // Example with the defaults (4410 samples, ratio 0.3): coef ≈ 0.99967 and base ≈
	            // 0.00043, so starting from 0, output reaches 1.0 after about 4410 samples.
	            output = attackBase + output * attackCoef;
	            if(output >= 1.0) {
	                output = 1.0;
	                state = envState.env_decay;
	            }
	            break;
	        }
	        case env_decay:
	        {
	            output = decayBase + output * decayCoef;
	            // Decay aims targetRatioDR below sustainLevel, so it crosses the level in finite
	            // time and is clamped there; with sustainLevel 1.0 this happens on the first decay
	            // sample.
	            if(output <= sustainLevel) {
	                output = sustainLevel;
	                state = envState.env_sustain;
	            }
	            break;
	        }
	        case env_sustain:
	        {
	        	//s(t) = S
	        	break;
	        }
	        case env_release:
	        {
	            // Release aims at -targetRatioDR, so output passes 0 and the envelope returns to
	            // idle.
	            output = releaseBase + output * releaseCoef;
	            if(output <= 0.0) {
	                output = 0.0;
	                state = envState.env_idle;
	            }
	            break;
	        }
        }
        return output;
    }

    public void keyStateChange(boolean down)
    {
        // Key down restarts attack from the current output, not from 0. Key up while idle leaves
        // the state unchanged.
        if(down)
            state = envState.env_attack;
        else if(state != envState.env_idle)
            state = envState.env_release;
    }

    envState getState()
    {
    	return state;
    }
    
    public void reset(){
    	state=envState.env_idle;
    	output=0;
    }

    double getOutput(){ return output; }

    public void setAttack(double rate)
    {
    	originalAttack=rate;
    	// Converts the time to samples. A time of 0 or less gives coef 0, so the stage reaches its
    	// clamp point in one sample.
    	rate*=sampleRate;
        attackRate = rate;
        attackCoef = calcCoef(rate, targetRatioA);
        attackBase = (1.0 + targetRatioA) * (1.0 - attackCoef);
    }

    public void setDecay(double rate)
    {
    	originalDecay=rate;
    	rate*=sampleRate;
        decayRate = rate;
        decayCoef = calcCoef(rate, targetRatioDR);
        decayBase = (sustainLevel - targetRatioDR) * (1.0 - decayCoef);
    }

    public void setRelease(double rate)
    {
    	originalRelease=rate;
    	rate*=sampleRate;
        releaseRate = rate;
        releaseCoef = calcCoef(rate, targetRatioDR);
        releaseBase = -targetRatioDR * (1.0 - releaseCoef);
    }

    double calcCoef(double rate, double targetRatio)
    {
        // Solves coef^rate = targetRatio / (1 + targetRatio), the fraction of the remaining
        // distance to the target left after rate samples.
        return (rate <= 0.0) ? 0.0 : Math.exp(-Math.log((1.0 + targetRatio) / targetRatio) / rate);
    }

    public void setSustainLevel(double level)
    {
        sustainLevel = level;
        // Only the decay base depends on the sustain level; the decay coefficient is unchanged.
        decayBase = (sustainLevel - targetRatioDR) * (1.0 - decayCoef);
    }

    void setTargetRatioA(double targetRatio)
    {
        // Keeps the ratio positive so the division inside calcCoef stays finite.
        if(targetRatio < 0.000000001)
            targetRatio = 0.000000001;  // -180 dB
        targetRatioA = targetRatio;
        attackCoef = calcCoef(attackRate, targetRatioA);
        attackBase = (1.0 + targetRatioA) * (1.0 - attackCoef);
    }

    void setTargetRatioDR(double targetRatio)
    {
        if(targetRatio < 0.000000001)
            targetRatio = 0.000000001;  // -180 dB
        targetRatioDR = targetRatio;
        decayCoef = calcCoef(decayRate, targetRatioDR);
        releaseCoef = calcCoef(releaseRate, targetRatioDR);
        decayBase = (sustainLevel - targetRatioDR) * (1.0 - decayCoef);
        releaseBase = -targetRatioDR * (1.0 - releaseCoef);
    }
}
//-------------------------------------------------------------------------------------------------------------------
