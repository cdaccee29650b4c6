/*
 * Limits how many classes are processed at runtime. getInstanceAccordingTo returns a counting
 * limiter when the LimitedVersion enforces the limit, and a do-nothing instance otherwise. Once
 * register() adds the counter as a class-initialization listener, it counts initializations seen
 * only in the statically-instrumented test state and throws past MAX_COUNT.
 */
package com.ibm.contest.config;

import com.ibm.contest.ListenerType;
import com.ibm.contest.runtime.ClassInitializationListener;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ClassNumLimit
{
  static final int MAX_COUNT = 10;
  static final String STARTUP_MSG = "trial version, activating ConTest on at most "+MAX_COUNT+" classes";
  public static final String HIT_MSG = "class number limit (trial version) hit";
  
  @SuppressWarnings("serial")
  public static class ExceededException extends Exception {}
  
  public abstract void reportNewClass() throws ExceededException;
  
  public abstract void register();
  
  private ClassNumLimit() {}
  
  private static class EnforcingClassNumLimit extends ClassNumLimit implements ClassInitializationListener 
  {
    final AtomicInteger count = new AtomicInteger(); 
    
    public void reportNewClass() throws ExceededException
    {
      // The atomic increment gives concurrent callers distinct counts; with MAX_COUNT 10, the
      // eleventh call gets 11 and throws, as does every later call.
      final int classesSoFar = count.incrementAndGet();
      if (classesSoFar > MAX_COUNT) throw new ExceededException();
    }

    public void register() 
    {
      Registrar.addListener(EnforcingClassNumLimit.this, ListenerType.CLASS_INITIALIZATION, false);
    }

    public void classInitalizationEvent(String classname)
    {
      if (StateHolder.getState() == State.TEST_STATICALLY_INSTRUMENTED_CLASSES)
      {
        try
        {
          reportNewClass();
        }
        catch (ExceededException e)
        {
          // The listener method declares no checked exception, so hitting the limit surfaces as an
          // Error.
          throw new Error (HIT_MSG);
        }
      }
    }
  }

private static final ClassNumLimit noLimit = new ClassNumLimit() 
{
  public void reportNewClass() {}

  public void register() {}
};
  
  static ClassNumLimit getInstanceAccordingTo(LimitedVersion lv)
  {
    return lv.classNumLimitInForce() ? (new EnforcingClassNumLimit()) : noLimit;
  }
}
