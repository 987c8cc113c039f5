/*
 * Unchecked exception for NP packet errors. Its constructors are protected, so code outside this
 * package builds it through NpExceptionFactory or a subclass.
 */
package ca.syberia.packet.np.exception;

public class NPException extends RuntimeException {
   protected NPException() {
      super();
   }

   protected NPException(String message) {
      super(message);
   }

   protected NPException(Throwable cause) {
      super(cause);
   }

   protected NPException(String message, Throwable cause) {
      super(message, cause);
   }

}
