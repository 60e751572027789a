package mivevan;

import java.util.Random;

/**
 * The game's source of random numbers.
 */
public final class InputHandler
{
   private Random random = new Random();

   public InputHandler(GameCanvas canvas)
   {
   }

   // A random int from min to max, both included.
   public final int randomInt(int min, int max)
   {
      // max must be at least min, or nextInt throws. randomInt(2, 4) gives 2, 3 or 4.
      return min + random.nextInt(max - min + 1);
   }
}
