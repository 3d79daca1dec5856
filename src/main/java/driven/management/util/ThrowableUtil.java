package driven.management.util;

public class ThrowableUtil
  {
  /**
   * Rethrows VirtualMachineErrors (e.g. OutOfMemoryError); other throwables are left to the caller.
   */
  public static void propagateIfVME( Throwable throwable )
    {
    // Any other throwable, including null, falls through with no effect.
    if( throwable instanceof VirtualMachineError )
      throw (VirtualMachineError) throwable;
    }
  }
