package com.ibm.contest.config;

/**
 * Lists six kinds of noise. Each kind supplies a default strength, an iteration count used when
 * one thread is halted, and whether it can be interrupted. mixed must stay the last constant,
 * because NUM_OF_TYPES_IN_MIXED is taken from its ordinal.
 */
public enum NoiseType {
	
	yields {	
		@Override
		public int getDefaultStrength() {
			return 10;
		}


		@Override
		public int getHaltOneThreadIterations() {
			return 80;
		}

		@Override
		public boolean takesInterrupt() {
			return false;
		}
	},
	
	synchYields {	
		@Override
		public int getDefaultStrength() {
			return 5;
		}


		@Override
		public int getHaltOneThreadIterations() {
			return 50;
		}

		@Override
		public boolean takesInterrupt() {
			return false;
		}
	},
	
	sleeps {	
		@Override
		public int getDefaultStrength() {
			return 3;
		}

		@Override
		public int getHaltOneThreadIterations() {
			return 8;
		}

		@Override
		public boolean takesInterrupt() {
			return true;
		}
	},
	
	waits {		
		@Override
		public int getDefaultStrength() {
			return 4;
		}

		@Override
		public int getHaltOneThreadIterations() {
			return 15;
		}

		@Override
		public boolean takesInterrupt() {
			return true;
		}
	},
	
	busyWait {	
		@Override
		public int getDefaultStrength() {
			return 30;
		}

		@Override
		public int getHaltOneThreadIterations() {
			return 15;
		}

		@Override
		public boolean takesInterrupt() {
			return false;
		}
	},
	
	mixed {
		@Override
		public int getDefaultStrength() {
			return 5;
		}

		@Override
		public int getHaltOneThreadIterations() {
			return 35;
		}

		@Override
		public boolean takesInterrupt() {
			return true;
		}
	};
	
	/**
	 * With the constants above, mixed.ordinal() is 5, which is the count of kinds declared before
	 * it. When assertions are enabled, the assert fails class initialization if a constant is ever
	 * added after mixed.
	 */
	public static final int NUM_OF_TYPES_IN_MIXED;
	static {
		NUM_OF_TYPES_IN_MIXED = mixed.ordinal();
		assert NUM_OF_TYPES_IN_MIXED == NoiseType.values().length -1;   
	}

	//define the strength if no strength is specified
	public abstract int getDefaultStrength();

	public abstract int getHaltOneThreadIterations();

	public abstract boolean takesInterrupt();
}
