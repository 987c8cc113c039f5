package ca.syberia.packet.np.exception;

/**
 * Thrown when a type is registered twice.
 */
public class TypeAlreadyRegisteredException extends NPException {
   /**
    * The type is already registered with the factory.
    * @param type the type that was registered again
    */
   public TypeAlreadyRegisteredException(String type) {
      super("Object type '" + type + "' already registered with factory!");
   }
}
