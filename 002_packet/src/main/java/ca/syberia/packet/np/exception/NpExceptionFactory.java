/*
 * Creates NPException instances through a shared, replaceable factory; NPException's own
 * constructors are protected. instance lazily creates a default factory on first use and otherwise
 * returns whatever setInstance last stored. setInstance is package-private, so only this package
 * can swap in another factory.
 */
package ca.syberia.packet.np.exception;

public class NpExceptionFactory {
   /**
    * Marked volatile so that a factory stored by setInstance is visible to every thread calling
    * instance.
    */
   private static volatile NpExceptionFactory s_instance;

   protected NpExceptionFactory() {
   }

   public static NpExceptionFactory instance() {
      if(s_instance == null) {
         s_instance = new NpExceptionFactory();
      }
      return s_instance;
   }
   
   /**
    * Replaces the shared factory instance.
    * @param factoryInstance the factory to use
    */
   static void setInstance(NpExceptionFactory factoryInstance) {
      s_instance = factoryInstance;
   }
   
   public NPException create() {
      return new NPException();
   }

   public NPException create(final String message) {
      return new NPException(message);
   }
   
   public NPException create(final Throwable cause) {
      return new NPException(cause);
   }
   
   public NPException create(final String message, final Throwable cause) {
      return new NPException(message, cause);
   }
}
