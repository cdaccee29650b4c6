/*
 * Reads the noise frequency and strength properties, clamps them or falls back to defaults, and
 * publishes the result as a static singleton for other runtime code. For the waits and mixed noise
 * types, init also registers a basic-block listener that wakes wait noise at a paced rate.
 * randomizeProperties writes a new random noise type, frequency, strength and halt setting back
 * into the properties. It reuses the same clamping helpers, with around providing the random
 * spread.
 */
package com.ibm.contest.runtimecore;

import com.ibm.contest.config.ContestProperties;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.config.NoiseType;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.runtime.BasicBlockEntryListener;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.shared.PropertiesWriter;
import com.ibm.contest.utils.Noise;
import com.ibm.contest.utils.QuickRandom;

import java.util.Random;

/**
 * Holds the NoiseType, strength and frequency, as well as a QuickRandom instance.
 * 
 * instance is filled by the init() method; until then getInstance() returns null.
 */
public class NoiseConfig {

    public final NoiseType noiseType;
    public final int     strength;
    public final QuickRandom random;
    private static NoiseConfig instance = null;
    
    /**
     * True only for a frequency above 0. NoiseAndSharedVarsHandler.init reads it to decide whether
     * noise listeners are needed.
     */
    final boolean doesNormalNoise;
    public final boolean countNoise;

    /** 
     * can return null (before init() was called)
     */
    public static NoiseConfig getInstance() {
        return instance;
    }
    
    private NoiseConfig(int strength, NoiseType noiseType, int frequency,
                        boolean doesNormalNoise) {
        this.strength = strength;
        this.noiseType = noiseType;
        // Each config gets its own QuickRandom, paced by the promil frequency.
        // NoiseAndSharedVarsHandler uses this one for its noise and halt draws.
        this.random = QuickRandom.newInstance(frequency);
        this.doesNormalNoise = doesNormalNoise;

        // Only the property's presence is tested, so any value turns counting on.
        this.countNoise = System.getProperty("com.ibm.contest.countNoise") != null;
    }
    
    /**
     * instance is assigned before the wait waker is registered, so getInstance already returns the
     * new config while registration runs.
     */
    static NoiseConfig init(ContestPropertiesHolder props) {
        int frequency = getFrequencyByProp(props);
        
        VerbosePrinter.verbosePrint("noise frequency (promil) is set to " + frequency, VerbosePrinter.INFORMATORY);
        
        boolean doesNormalNoise = (frequency > 0);
        if (!doesNormalNoise) {
            VerbosePrinter.verbosePrint("zero frequency: not doing \"small\" noise", VerbosePrinter.INFORMATORY);
        }

		NoiseType noiseType = props.getEnumProperty("noiseType", NoiseType.class,
                                                     ContestProperties.DEFAULT_NOISE_TYPE);
        VerbosePrinter.verbosePrint("noise type is " + noiseType.name(), VerbosePrinter.INFORMATORY);
        
		int strength = getStrengthByProp(props, noiseType);
        VerbosePrinter.verbosePrint("noise unit strength is " + strength, VerbosePrinter.INFORMATORY);
        
        NoiseConfig.instance = new NoiseConfig(strength, noiseType, frequency, doesNormalNoise);
        
        // Example: type waits with frequency 300 gives 300. Mixed divides by the number of types
        // in mixed using integer division, so a small frequency can round to 0 and no waker is
        // registered. Every other type gets 0.
        int waitNoiseFrequency = 0;
        if (noiseType == NoiseType.waits) {
        	waitNoiseFrequency = frequency;
        } else if (noiseType == NoiseType.mixed) {
        	waitNoiseFrequency = frequency / NoiseType.NUM_OF_TYPES_IN_MIXED;
        }
        if (waitNoiseFrequency != 0) {
        	Registrar.addAsAllTypes(new WaitNoiseWaker(strength, waitNoiseFrequency));
        }
        
        return instance;
    }
    
	private static final class WaitNoiseWaker implements BasicBlockEntryListener {

		QuickRandom rand;
		
		WaitNoiseWaker(int strength, int frequency) {
			// Pace for waking wait noise, capped by ten times the frequency. Example: strength 50,
			// frequency 70 gives min 20, max 700, pace 20. Strength 1, frequency 10 gives min
			// 1000, capped to 100. Strength 0 counts as 1, as in wait noise itself.
			int minInterval = 1000 / Math.max(strength, 1);
			int maxInterval = 10 * frequency;
			if (minInterval > maxInterval) {
				minInterval = maxInterval;
			}
			rand = QuickRandom.newInstance(minInterval);
		}

		@Override
		public void basicBlockEntryEvent(String filenameAndLocationString) {
        	// Each instrumented basic-block entry is one draw of this waker's own random, which is
        	// independent of the main noise random.
        	if (rand.nextPace()) {
        		Noise.wakeWaitNoise();
        	}
		}
	}
    
	/** 
	 * reads the "strength" property, whose default depends on noiseType (see noiseType.getDefaultStrength). 
	 *  
	 */
    private static int getStrengthByProp(ContestPropertiesHolder props, NoiseType type) {
        int strength = props.getIntProperty
        ("strength", ContestProperties.P_DEFAULT_STRENGTH);
    
        // An unset property yields P_DEFAULT_STRENGTH. If that constant is negative, it lands here
        // without an error message and takes the type's default.
        if (strength < 0) {
            if (strength != ContestProperties.P_DEFAULT_STRENGTH) {
                VerbosePrinter.verbosePrint("negative strength illegal: " + strength + ", using default", VerbosePrinter.USER_ERROR);
            }
            strength = type.getDefaultStrength();
        }

        return strength;
    }
    
    private static int getFrequencyByProp(ContestPropertiesHolder props) {
        int frequency = props.getIntProperty
        ("noiseFrequency", ContestProperties.P_DEFAULT_NOISE_FREQ);
    
        // Clamped to the promil range 0..1000, with a user-error message. For example, -5 becomes
        // 0 and 1500 becomes 1000.
        if (frequency < 0) {
            VerbosePrinter.verbosePrint("negative frequency illegal: " + frequency + ", using 0", VerbosePrinter.USER_ERROR);
            frequency = 0;
        } else if (frequency > 1000) {
            VerbosePrinter.verbosePrint("frequency greater than 1000 illegal: " + frequency + ", using 1000", VerbosePrinter.USER_ERROR);
            frequency = 1000;
        }
        
        return frequency;
    }
    
    
    
    /**
     * Reads the current frequency through getFrequencyByProp, so around never sees a negative
     * frequency here. The new values are written into the holder's properties writer.
     */
    public static void randomizeProperties(ContestPropertiesHolder props, Random r) {
        PropertiesWriter prop = props.getPropsHolder();
        
        // randomly choose noiseType to be "yields" or "synchYields"
        NoiseType type = (r.nextBoolean() ?
                          NoiseType.yields :
                          NoiseType.synchYields);
        prop.setStringProperty("noiseType", type.name());

        // Frequency should not be greater than 1000
        int f = getFrequencyByProp(props);
        f = around (f, r);
        if (f > 1000) {
        	f = 1000;
        }
        prop.setProperty("noiseFrequency", f);

        // The default strength comes from the newly chosen type, not from the earlier noiseType
        // setting.
        int strength = getStrengthByProp(props, type);
        int newStrength = around(strength, r);
        if (strength > 0 && newStrength == 0) {
            newStrength = 1;
        }
        prop.setProperty("strength", newStrength);
        
        prop.setProperty("haltOneThread", r.nextBoolean());
    }

    /**
     * Randomly keeps the value or scales it up or down (possibly repeatedly)
     * by a random factor in [1,4). Zero stays zero, a positive value stays
     * positive, and a negative value is an error, so exception.
     */
    private static int around(int value, Random rand) {
        // Each call stops with probability 1/3 (case 0); otherwise it scales and recurses.
        // Example: 10 with factor 2.5 in case 2 becomes 4, which is then passed to around again.
        if (value < 0) {
            throw new RuntimeException("Trying to apply around() to the negative number: [" + value + "]");
        }
        if (value == 0) {
            return 0;
        }
        float factor = 1 + 3 * rand.nextFloat();
        switch (rand.nextInt(3)) {
        case 0:
            return value;
        case 1:
            // A float cast above Integer.MAX_VALUE clamps to that maximum, so repeated scaling up
            // cannot wrap to a negative number.
            return around((int)(value * factor), rand);
        case 2:
            // Division can truncate to 0, for example 1 / 3.2, and that result is bumped to 1 to
            // keep a positive input positive.
            int tmpValue = (int)(value / factor);
            if (tmpValue == 0) {
                return 1;
            } else {
                return around(tmpValue, rand);    
            }
        default:
            // will never happen
            throw new RuntimeException("bug in switch");
        }
    }
}
