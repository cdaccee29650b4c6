package com.ibm.contest.runtimecore.udp;

import com.ibm.contest.ListenerType;
import com.ibm.contest.config.ContestProperties;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.utils.QuickRandom;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Static holder of the datagram fault-injection settings. Every setter notifies listeners before
 * it touches the socket pools or the field, so a listener still reads the old value through the
 * getter.
 */
public class UdpNoiseState
{
    // prevent instantiation
    private UdpNoiseState()
    {
    }

    private static UdpNoiseDirection direction = ContestProperties.DEFAULT_DFI_DIRECTION;
    private static UdpNoiseMode mode = ContestProperties.DEFAULT_DFI_MODE;
    private static int frequency = ContestProperties.DEFAULT_DFI_FREQ;
    static QuickRandom random = null;
    private static int delayRate, blockRate, recoverRate;

    //for synch only
    private final static Object synchronizer = new Object(); 

    final static int EXTRA_DUPLICATION_RATE = 500;
    final static int POOL_REMOVAL_RATE = 500;

/**
 * Acts only in radicalRandom mode and its temporary modes. Delay is drawn first with delayRate, and
 * block is tried only when that draw fails; both rates are per mille. A temporary mode ends with
 * recoverRate.
 */
static void randomRadicalSwitchModes() {
    
    if (mode==UdpNoiseMode.radicalRandom || mode==UdpNoiseMode.randomTmpBlock || mode==UdpNoiseMode.randomTmpDelay) {
        if (random.nextPromil(delayRate)) {
            internalSetMode(UdpNoiseMode.randomTmpDelay);
        } else if (random.nextPromil(blockRate)) {
            internalSetMode(UdpNoiseMode.randomTmpBlock);
        } else if ((mode == UdpNoiseMode.randomTmpBlock || mode == UdpNoiseMode.randomTmpDelay) && random.nextPromil(recoverRate)) {
            setMode(UdpNoiseMode.radicalRandom);
        }
    }
}



    static int dataLengthBound = ContestProperties.DEFAULT_DFI_LENGTH_BOUND;


    public static UdpNoiseDirection getDirection() {
        return direction;
    }

    /**
     * Set direction
     * <br>
     * If <code>UdpNoisedirection.incoming</code>, send pool gets flushed.
     * </br>
     * If <code>UdpNoisedirection.outgoing</code>, recv pool gets flushed.
     * @param direction
     */
    public static void setDirection(UdpNoiseDirection direction) {
        if (direction==UdpNoiseState.direction) {
            // no change
            return;
        }

        fireStateChange(new StateChangeEvent("direction",direction.name()));

            // Incoming noise releases held outgoing datagrams and outgoing noise releases held
            // incoming ones; the other pool keeps its contents.
            if (direction==UdpNoiseDirection.incoming) {
                DatagramSocketImpl.flushSendPools();
            }
            else if (direction==UdpNoiseDirection.outgoing) {
                DatagramSocketImpl.flushRecvPools();
            }

        synchronized(synchronizer) {
            UdpNoiseState.direction = direction;
        }
    }

    public static UdpNoiseMode getMode() {
        return mode;
    }

    /**
     * Set output mode, allowed values are:
     * <ul>
     * <li>{@link UdpNoiseMode#noNoise}</li>
     * <li>{@link UdpNoiseMode#block}</li>
     * <li>{@link UdpNoiseMode#delay}</li>
     * <li>{@link UdpNoiseMode#conservativeRandom}</li>
     * <li>{@link UdpNoiseMode#radicalRandom}</li>
     * </ul>
     * @param mode output mode
     * @throws IllegalArgumentException if illegal argument specified
     */
    public static void setMode(UdpNoiseMode mode) {
        // Public callers may pick only the five stable modes. The temporary random modes are
        // entered through randomRadicalSwitchModes, and disabled is handled only by
        // setInitialState.
        switch(mode) {
            case noNoise:
            case block:
            case delay:
            case conservativeRandom:
            case radicalRandom:
                internalSetMode(mode);
                return;
            case disabled:
            case randomTmpBlock:
            case randomTmpDelay:
                throw new IllegalArgumentException("illegal mode: " + mode);
            default:
                // Reached only if a constant is added to UdpNoiseMode without being listed here.
                throw new AssertionError();
        }
    }

    /**
     * Same as <code>setMode(UdpNoiseMode mode)</code> but also accepts the temporary modes:
     * <ul>
     * <li><code>UdpNoiseMode.randomTmpDelay</code></li>
     * <li><code>UdpNoiseMode.randomTmpBlock</code></li>
     * </ul>
     *
     * <br>
     *
     * Buffers got flushed or cleared if new mode relates so.
     *
     * @param mode
     * @throws IllegalArgumentException if mode is <code>UdpNoiseMode.disabled</code>
     */
    private static void internalSetMode(UdpNoiseMode mode) {
        if (mode==UdpNoiseState.mode) {
            // no change
            return;
        }

        String modeName;
        switch(mode) {
            case disabled:
                throw new IllegalArgumentException();
            case randomTmpBlock:
                modeName = "random-tmp-block"; break;
            case randomTmpDelay:
                modeName = "random-tmp-delay"; break;
            default:
                modeName = mode.name();
        }

        fireStateChange(new StateChangeEvent("mode",modeName));

        // Entering a blocking mode clears the pools. Otherwise pools are flushed when leaving
        // delay, when leaving randomTmpDelay for anything but delay, or when a random mode goes to
        // noNoise. These tests read the old mode, so the field must be written last.
        if (mode==UdpNoiseMode.block || mode==UdpNoiseMode.randomTmpBlock) {
            DatagramSocketImpl.clearPools();
        }
        else if (UdpNoiseState.mode==UdpNoiseMode.delay  ||
                    (UdpNoiseState.mode==UdpNoiseMode.randomTmpDelay  && mode!=UdpNoiseMode.delay) ||
                        ((UdpNoiseState.mode==UdpNoiseMode.conservativeRandom ||
                            UdpNoiseState.mode==UdpNoiseMode.radicalRandom) &&
                                mode==UdpNoiseMode.noNoise))
        {
            DatagramSocketImpl.flushSendPools();
            DatagramSocketImpl.flushRecvPools();
        }
        

        synchronized(synchronizer) {
            UdpNoiseState.mode = mode;
        }
    }

    public static int getFrequency() {
        return frequency;
    }

    /**
     * Sets noising frequency. The value is "per promil".
     *
     * @param newFrequency
     */
    public static void setFrequency(int newFrequency) {
        if (newFrequency==frequency) {
            // no change
            return;
        }

        fireStateChange(new StateChangeEvent("frequency", Integer.toString(newFrequency)));
        setFrequencyNoFire(newFrequency);
    }

    /**
     * random must already exist here, which is why setInitialState creates it first.
     */
    private static void setFrequencyNoFire(int frequency) {
        synchronized(synchronizer) {
            UdpNoiseState.frequency = frequency;
            random.setFrequency(frequency);
            // Example: frequency 100 gives blockRate 2 and delayRate 10. Frequency 30 gives 0 and
            // 3, then blockRate is raised to 1. Frequency 5 gives delayRate 1 and blockRate 0, and
            // 1 leaves both at 0.
            blockRate = UdpNoiseState.frequency / 50;
            delayRate = UdpNoiseState.frequency / 10;
            if (blockRate==0) {
                if (UdpNoiseState.frequency>10) {
                    blockRate=1;
                }
                if (delayRate==0 && UdpNoiseState.frequency>1) {
                    delayRate=1;
                }
            }
            recoverRate = getRecoverRate(frequency);
        }
    }

    /**
     * Falls as frequency rises and is clamped to 10..100: 40 gives 60, 100 gives 10, and any
     * negative frequency gives 100.
     */
    private static int getRecoverRate(int frequency) {
        int recoverRate =  100 - frequency;
        if (recoverRate<10)
            recoverRate=10;
        else if (recoverRate>100)
            recoverRate=100;
        return recoverRate;
    }

    /**
     * Sets state initially, based on the properties.
     * 
     * @param props
     */
    public static void setInitialState(ContestPropertiesHolder props)
    {
        final UdpNoiseMode mode = props.getEnumProperty("datagramFaultInjectionMode", UdpNoiseMode.class, ContestProperties.DEFAULT_DFI_MODE);
        // With disabled nothing else is set, so random stays null. Classes instrumented earlier
        // with fault injection on still make Ct_ sockets: noNoise passes their datagrams unchanged.
        if (mode==UdpNoiseMode.disabled) {
            VerbosePrinter.verbosePrint("no datagram fault injection", VerbosePrinter.INFORMATORY);
            setMode(UdpNoiseMode.noNoise);
            return;
        }

        setMode(mode);

        final UdpNoiseDirection direction = props.getEnumProperty("datagramFaultInjectionDirection", UdpNoiseDirection.class, ContestProperties.DEFAULT_DFI_DIRECTION);
        setDirection(direction);

        final int frequency = props.getIntProperty("datagramFaultInjectionFrequency", ContestProperties.DEFAULT_DFI_FREQ);
        // Must precede setFrequencyNoFire, which hands the frequency to random. setFrequency
        // would return early on the default 100 and leave the radicalRandom rates at 0.
        UdpNoiseState.random = QuickRandom.newInstance(frequency);
        setFrequencyNoFire(frequency);

        dataLengthBound = props.getIntProperty("datagramLengthBound", ContestProperties.DEFAULT_DFI_LENGTH_BOUND);

        VerbosePrinter.verbosePrint("datagram socket fault injection is initialized. Mode is: " +
            mode.name() +
            ", direction is: " + direction.name() +
            ", frequency (permil) is: " + UdpNoiseState.frequency + ", datagram length bound is: " +
            UdpNoiseState.dataLengthBound, VerbosePrinter.INFORMATORY
        );

        Registrar.addPseudoListener(ListenerType.UDP);
    }


    private static LinkedList<StateChangeListener> listeners = new LinkedList<StateChangeListener>();


    public static void addStateChangeListener(StateChangeListener listener) {
        // Rejecting null here keeps fireStateChange from reaching a null entry.
        if (listener==null) {
            throw new NullPointerException();
        }

        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    public static boolean removeStateChangeListener(StateChangeListener listener) {
        synchronized(listeners) {
            return listeners.remove(listener);
        }
    }

    private static void fireStateChange(StateChangeEvent e) {

        // Listeners run under the list lock, so add and remove from other threads wait until
        // firing ends. An exception from one listener is logged and the rest are still called.
        synchronized(listeners) {
            Iterator<StateChangeListener> itor = listeners.iterator();
            while (itor.hasNext()) {
                try {
                    itor.next().stateChanged(e);
                } catch(Exception ex) {
                    VerbosePrinter.printStackTrace("Exception thrown:", ex, VerbosePrinter.CONTEST_ERROR);
                    // this is a listener bug, but be business as usual
                }
            }
        }
    }
}
