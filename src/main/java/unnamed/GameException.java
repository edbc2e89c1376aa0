package unnamed;

public class GameException extends Exception {
   private final Context context;

   public GameException(Context var1) {
      this.context = var1;
   }

   public GameException(Context var1, String var2, Throwable var3) {
      super(var2);
      this.context = var1;
   }

   /**
    * Always returns the first argument and ignores the second.
    */
   public Throwable chooseCause(Throwable var1, Throwable var2) {
      return var1;
   }
}
