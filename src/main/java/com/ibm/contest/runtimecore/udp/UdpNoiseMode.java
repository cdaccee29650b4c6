package com.ibm.contest.runtimecore.udp;

/**
 * ct_send throws AssertionError in disabled; only ct_send checks this.
 */
public enum UdpNoiseMode {

    disabled, // noise is not active at all
    noNoise, // normal case, as if noise had not been introduced.
    delay,
    block,
    conservativeRandom,
    // by 'cR' we consistently mean randomly delay or withhold listening or sending.
    radicalRandom,    
    randomTmpDelay,
    randomTmpBlock, 
}
