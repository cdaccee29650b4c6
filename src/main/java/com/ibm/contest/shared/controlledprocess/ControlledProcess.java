package com.ibm.contest.shared.controlledprocess;

import com.ibm.contest.shared.ThreadUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class controls the running of a process, and provides tighter control over its behavior.
 *
 */
class ControlledProcess 
{
	private final Process proc;
	private final long maxDelayBetweenOutputs;
	private final long maxExecutionTime;

        private boolean done=false; // subject to LOCK
        private boolean timeouted=false; // subject to LOCK
	private final Object LOCK = new Object();
	private final Logger logger;
	private  Terminator curDelayTerminator;

	/**
	 * C'tor
	 * @param proc - theProcess to be run
         * @param maxDelayBetweenOutputs - the maximal tolerable delay between the outputs of the process.
         *                 If this limit is passed, the process is terminated
         * @param maxExecutionTime - the maximal total execution time
	 * @param input - the program input that should be fed to the process' standard input
	 */
	ControlledProcess(Process proc, long maxDelayBetweenOutputs, long maxExecutionTime, String input, Logger logger) throws IOException {
		this.proc = proc;
                this.maxDelayBetweenOutputs = maxDelayBetweenOutputs;
                this.maxExecutionTime = maxExecutionTime;
		this.logger = logger;
				
		logParameters();
		
		if (input != null) {
			feedInput(input);
		} else {
			proc.getOutputStream().close(); // a process that reads its input gets its end at once
		}
	}

	private void logParameters()
	{
		logTimeLimit(maxExecutionTime, "total execution time limit");
		logTimeLimit(maxDelayBetweenOutputs, "maximal delay between outputs");
	}

	private void logTimeLimit(long timeLimit, String description)
	{
		logger.fine(timeLimit==ControlledProcessBuilder.NO_TIME_LIMIT ? ("no "+description) : (description+": "+timeLimit));
	}


	private void feedInput(String input) throws IOException
	{
		OutputStream stdin = new BufferedOutputStream(proc.getOutputStream());
		try
		{
			stdin.write(input.getBytes());
			stdin.flush();
		}
		finally
		{
			stdin.close();
		}
		logger.fine("fed the process with input: "+input);
	}


        private class Terminator extends TimerTask {
            @Override
            @edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"UW_UNCOND_WAIT","WA_NOT_IN_LOOP"}, justification="knowingly problematic, see comment at wait")
            public void run() 
            {
                    synchronized(LOCK)
                    {
                            timeouted=true;
                            proc.destroy();
                            // at this point, we still have to wait for the process to die.
                            // waiting here is problematic, though. we cannot wait for any
                            // predicate on the proc's life  - we depend on  another object's state 
                            // (instances of InputStream2Buffer) which depend on this very 
                            // object's state. all other methods of waiting are polling 
                            // and they tax significantly.
                            // so, we solve this issue by waiting for a bit, and then just 
                            // change status.
                            // remark: in the current implementation, only one thread is entering 
                            // the synchronized block. thus our spurious wakeups will not spook 
                            // any other threads.
                            try { LOCK.wait(100); } catch (InterruptedException ie) {throw new AssertionError();} 
                            done = true;
                    }
            }
        }
        
        private final Object delayLock = new Object();
        
        private class InputStream2buffer extends Thread
	{
		static final int BUFFER_SIZE = 100;
		private final ReadableByteChannel input;
		private final Charset charset;
                private InputStream is;
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                private final Timer timeoutTimer;

                InputStream2buffer(InputStream is, Timer timeoutTimer) {
                    this.is = is;
                    charset = Charset.forName(new InputStreamReader(is).getEncoding());
                    this.input = Channels.newChannel(is);
                    this.timeoutTimer = timeoutTimer;
		}
		

		@Override
		public void run()
		{
			try
			{
				ByteBuffer bb = ByteBuffer.allocate(BUFFER_SIZE);
				while (true)
                                {
					if(is.available() > 0) {
                                            if (input.read(bb)==-1)//means end of file was reached
                                            {
                                                input.close();
                                                break; // happy ending
                                            }
                                            if(maxDelayBetweenOutputs != ControlledProcessBuilder.NO_TIME_LIMIT) 
                                            { // terminate-if-stuck policy is turned on

                                              synchronized(delayLock) {
                                                curDelayTerminator.cancel();
                                                curDelayTerminator = new Terminator(); // timer re-assignment
                                                timeoutTimer.schedule(curDelayTerminator, maxDelayBetweenOutputs);
                                              }
                                            }
                                            // the bytes are decoded at the end, so that a character
                                            // split between two reads stays whole
                                            buffer.write(bb.array(), 0, bb.position());
                                            bb.clear();
					} else { // we must watch whether proc has finished, 
                                                 // not to thrash CPU
                                                 synchronized(LOCK) {
                                                                      if(done) {
                                                                        break; // stop spinning
                                                                      }
                                                                    }
                                                 ThreadUtils.uninterruptibleSleep(10);
					}
				}
				input.close(); // also when the loop ends through the done flag
			}
			catch (IOException ex)
			{
				assert timeouted || !proc.isAlive(); // i.e., only expected when proc. 
                                                  // has been killed (on timeout or interrupt)

				// we want to log the problem
				logger.log(Level.FINE,"exception taken after timeout (probably OK):", ex);
				
			}
		}
		
		String getContent()
		{
			assert getState()==State.TERMINATED;
			return new String(buffer.toByteArray(), charset);
		}
	}
	
        ProcessEndData run()
	{
		logger.fine("starting running at "+new Date());
		long timeStart = System.currentTimeMillis();

                final InputStream stdout = proc.getInputStream(); 
		final InputStream stderr = proc.getErrorStream();

                final Timer timeoutTimer = new Timer();
                InputStream2buffer outBuffer = new InputStream2buffer(stdout, timeoutTimer);
		InputStream2buffer errBuffer = new InputStream2buffer(stderr, timeoutTimer);
		
                if(maxExecutionTime != ControlledProcessBuilder.NO_TIME_LIMIT) {
                  Terminator termWhole = new Terminator();
                  timeoutTimer.schedule(termWhole, maxExecutionTime);
                }
                if(maxDelayBetweenOutputs != ControlledProcessBuilder.NO_TIME_LIMIT) {
                  curDelayTerminator = new Terminator(); // initial timer assignment, started before any output
                  timeoutTimer.schedule(curDelayTerminator, maxDelayBetweenOutputs);
                }
            
                outBuffer.start();
		errBuffer.start();

		
		try
		{
			proc.waitFor();
		}
		catch (InterruptedException e)
		{
			logger.warning("ControlledProcess.run() interrupted - results may be partial");
			proc.destroy();
		}
		final long timeElapsedMillis = System.currentTimeMillis()-timeStart;

                // process has finished.
                // by this point, we may still have some
                // outputs in, that are coming to us from another thread 
                // (see 'Terminator'). we yield until they are gone.
                ThreadUtils.uninterruptibleSleep(100);
                final boolean wasTimeouted;
                synchronized(LOCK) {
                  done = true; 
                  wasTimeouted = timeouted;
                }
                while(true) {
                  try {
                    outBuffer.join();
                    errBuffer.join();
                    proc.waitFor(); // returns at once, unless an interrupt ended the wait above
                    timeoutTimer.cancel();
                    break;
                  } catch (InterruptedException ie) {}
                }

		return new ProcessEndData(proc.exitValue(), timeElapsedMillis, wasTimeouted, outBuffer.getContent(), errBuffer.getContent());
	}

}
