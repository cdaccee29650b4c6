/*
 * Turns the orange box on when the orange_box property is set. It then forwards every after-access
 * event for fields and array cells to the OrangeBox base class, passing true for reads and false
 * for writes. init reads the size and forgetting mode, falls back to the default size for values
 * below 1, and registers one instance with Registrar. A test-reset event calls clear on the base
 * class.
 */
package com.ibm.contest.runtimecore;

import com.ibm.contest.config.ContestProperties;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.config.Registrar;
import com.ibm.contest.runtime.AfterArrayCellReadListener;
import com.ibm.contest.runtime.AfterArrayCellWriteListener;
import com.ibm.contest.runtime.AfterVarReadListener;
import com.ibm.contest.runtime.AfterVarWriteListener;
import com.ibm.contest.runtime.TestResetListener;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.utils.OrangeBox;

/**
 * Implements five listener interfaces, and init checks the registrar's count against that number.
 */
public final class OrangeBoxImpl extends OrangeBox implements AfterArrayCellReadListener, AfterArrayCellWriteListener,
                                                 AfterVarReadListener, AfterVarWriteListener, TestResetListener {
		
    /**
     * Nothing is registered when orange_box is false or absent, and the size and forgetting
     * properties are read only in the on branch.
     */
    static void init(ContestPropertiesHolder props) {
    	boolean on = props.getBooleanProperty
    	("orange_box", false);
    	
    	if (on) {
			int size = props.getIntProperty
			("last_values_size", ContestProperties.P_DEFAULT_ORANGE_BOX_SIZE);
			boolean forgetting = props.getBooleanProperty
			("forgetting_orange_box", false);
	    	
	    	// Example: last_values_size 0 or -3 is reported and replaced by the default, while 1
	    	// and above is used as given.
	    	if (size < 1) {
				VerbosePrinter.verbosePrint("illegal orange-box size: " + size + ", using default", VerbosePrinter.USER_ERROR);
				size = ContestProperties.P_DEFAULT_ORANGE_BOX_SIZE;
	    	}
	    	
	    	VerbosePrinter.verbosePrint("Orange-box is turned on, " +
	    	                            (forgetting ? "" : "non-") + "forgetting mode, size is " + size, VerbosePrinter.INFORMATORY);
	
	    	// the return value is the number of listener types registered,
	    	// which must match the five listener interfaces implemented here.
	    	int numRegistered = Registrar.addAsAllTypes(new OrangeBoxImpl(size, forgetting));
	    	// This check runs only when the JVM has assertions enabled; otherwise a mismatch
	    	// passes silently.
	    	assert numRegistered == 5;
    	} else {
			VerbosePrinter.verbosePrint("orange-box is off", VerbosePrinter.INFORMATORY);
    	}
    }

    /**
     * forgetStampCount receives the forgetting_orange_box setting, and the base class handles it
     * from there.
     */
    private OrangeBoxImpl(int size, boolean forgetStampCount) {
        super(size, forgetStampCount);
    }

    @Override
    public void testResetEvent() {
        // Runs on each test-reset event and empties the base class's collected state through
        // clear().
        this.clear();
    }

    /* AFTER VAR READ */
    
    @Override
    public void afterBooleanVarReadEvent
    (String filenameAndLineString, String path, Object receiver, boolean value) {
        // Only after-events are handled, so the value passed is the one the read actually
        // returned. The final true marks the access as a read.
        varAccess(filenameAndLineString, receiver, path, value, true);
    }

    @Override
    public void afterDoubleVarReadEvent (String filenameAndLineString, String path, Object receiver, double value) {
        varAccess(filenameAndLineString, receiver, path, value, true);
    }

    @Override
    public void afterFloatVarReadEvent (String filenameAndLineString, String path, Object receiver, float value) {
        varAccess(filenameAndLineString, receiver, path, value, true);
    }
    
    @Override
    public void afterIntegralVarReadEvent (String filenameAndLineString, String path, Object receiver, long value, 
            int typeCode) {
        // The type code is not passed on; integral values reach the record widened to long.
        varAccess(filenameAndLineString, receiver, path, value, true);
    }

    @Override
    public void afterRefVarReadEvent(String filenameAndLineString, String path, Object receiver, Object value, String type) {
        varAccess(filenameAndLineString, receiver, path, value, true);
    }

    /* AFTER VAR WRITE */

    @Override
    public void afterBooleanVarWriteEvent(String filenameAndLineString, String path, Object receiver, boolean newVal) {
        // Write callbacks pass the value just stored, with false as the last argument, while the
        // read callbacks pass true.
        varAccess(filenameAndLineString, receiver, path, newVal, false);
    }

    @Override
    public void afterDoubleVarWriteEvent(String filenameAndLineString, String path, Object receiver, double newVal) {
        varAccess(filenameAndLineString, receiver, path, newVal, false);
    }

    @Override
    public void afterFloatVarWriteEvent(String filenameAndLineString, String path, Object receiver, float newVal) {
        varAccess(filenameAndLineString, receiver, path, newVal, false);
    }
    
    @Override
    public void afterIntegralVarWriteEvent(String filenameAndLineString, String path, Object receiver, long newVal,
            int typeCode) {
        varAccess(filenameAndLineString, receiver, path, newVal, false);
    }
    
    @Override
    public void afterRefVarWriteEvent(String filenameAndLineString, String path, Object receiver, Object newVal, String type) {
        varAccess(filenameAndLineString, receiver, path, newVal, false);
    }

    /* AFTER ARRAY CELL READ */
    
    @Override
    public void afterDoubleArrayCellReadEvent(String filenameAndLineString, Object arr, int index, double value) {
        // Array-cell events carry the array object and index in place of a receiver and field
        // path.
        arrayCellAccess(filenameAndLineString, arr, index, value, true);
    }

    @Override
    public void afterFloatArrayCellReadEvent(String filenameAndLineString, Object arr, int index, float value) {
        arrayCellAccess(filenameAndLineString, arr, index, value, true);
    }
    
    @Override
    public void afterIntegralArrayCellReadEvent(String filenameAndLineString, Object arr, int typeCode, int index, long value) {
        // typeCode is dropped here too, and only the array, index and value are forwarded.
        arrayCellAccess(filenameAndLineString, arr, index, value, true);
    }
    
    @Override
    public void afterRefArrayCellReadEvent(String filenameAndLineString, Object arr, int index, Object value) {
        arrayCellAccess(filenameAndLineString, arr, index, value, true);
    }

    /* AFTER ARRAY CELL WRITE */
    
    @Override
    public void afterDoubleArrayCellWriteEvent(String filenameAndLineString, Object arr, int index, double newVal) {
        arrayCellAccess(filenameAndLineString, arr, index, newVal, false);
    }

    @Override
    public void afterFloatArrayCellWriteEvent(String filenameAndLineString, Object arr, int index, float newVal) {
        arrayCellAccess(filenameAndLineString, arr, index, newVal, false);
    }

    @Override
    public void afterIntegralArrayCellWriteEvent(String filenameAndLineString, Object arr, int typeCode, int index, long newVal) {
        // The same argument order applies as for integral reads: typeCode comes before index in
        // the callback and is not passed on.
        arrayCellAccess(filenameAndLineString, arr, index, newVal, false);
    }

    @Override
    public void afterRefArrayCellWriteEvent(String filenameAndLineString, Object arr, int index, Object newVal) {
        arrayCellAccess(filenameAndLineString, arr, index, newVal, false);
    }
}
