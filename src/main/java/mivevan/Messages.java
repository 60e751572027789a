/*
 * Holds the game's fixed texts in one public string array: two yes/no prompts, an about text, and
 * two help texts that give the same rules, one with keypad controls and one with touch gestures.
 */
package mivevan;

public final class Messages
{
   /**
    * The array has no keys, so each entry can be reached only by its index, and reordering entries
    * changes what every index returns. Within an entry, lines are separated by carriage return
    * characters, and two in a row split paragraphs. The final modifier fixes only the array
    * reference, so its elements can still be replaced.
    */
   public static final String[] messages = new String[]
                {
                        "Do You want to\rEnable Sound?",
                        "Do you really want\rto exit?",
                        "Developed By:\rExample Studio, Sampletown\rApplication Name:\rBheem World\rVersion No.: 1.0",
                        "Bheem World is an adventurous game with many exciting and challenging levels. There are many hidden powers in the bricks. Break the bricks with the head of Bheem. Collect as many Coins as you can, on Collection of 100 coins Life is increased by One.\r\rKey Controls:\r\rPress Key Left or Num Key 4 to Run in Backward Direction.\r\rPress Key Right or Num Key 6 to Run in Forward Direction.\r\rPress Key Up or Num Key 2 to Jump Up.\r\rPress Key Down or Num Key 8 to Jump Down.\r\rJump Up and then Press Key Left or Num Key 4 to Jump in Backward Direction.\r\rJump Up and then Press Key Right or Num Key 6 to Jump in Forward Direction.\r\rPress Select Key or Num Key 5 to shoot the enemies when you have ball power.",
                        "Bheem World is an adventurous game with many exciting and challenging levels. There are many hidden powers in the bricks. Break the bricks with the head of Bheem. Collect as many Coins as you can, on Collection of 100 coins Life is increased by One.\r\rControls:\r\rTap on screen and then slide in right direction to Run in Forward Direction.\r\rTap on screen and then slide in left direction to Run in Backward Direction.\r\rTap on screen and then slide in Upward direction to Jump Up.\r\rTap on screen and then slide in Down direction to Jump Down.\r\rJump Up and then slide in left direction to Jump in Backward Direction.\r\rJump Up and then slide in right direction to Jump in Forward Direction.\r\rTap on screen to shoot the enemies when you have ball power."
                };
    
    
}
