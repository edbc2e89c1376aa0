/*
 * An exception that holds the Context it was created with; chooseCause returns its first argument.
 */
package unnamed;

public class GameException extends Exception {
   private final Context context;

   public GameException(Context context) {
      this.context = context;
   }

   public GameException(Context context, String message, Throwable cause) {
      super(message);
      this.context = context;
   }

   public Throwable chooseCause(Throwable first, Throwable second) {
      return first;
   }
}
