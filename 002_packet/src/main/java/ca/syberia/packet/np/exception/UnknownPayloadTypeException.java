package ca.syberia.packet.np.exception;

/**
 * Carries the unrecognized payload type in its message.
 */
public class UnknownPayloadTypeException extends NPException {
   /**
    * The payload type is not recognized.
    * @param type the unrecognized payload type
    */
   public UnknownPayloadTypeException(String type) {
      super("Recieved unknown payload type: " + type);
   }
}
