/*
 * Keeps the player's progress, meaning the highest completed level and each level's best raw
 * score, in the first record of an RMS store. The constructor loads it, and save writes it back.
 * The record is the highest level followed by PuzzleScreen.LEVELS ints, in the same order both
 * ways, so for 10 levels it is 44 bytes.
 */
package mivevan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The progress store, kept in one record of an RMS RecordStore and loaded when it is created.
 */
public final class Helper
{
   private static final String STORE = "progress";
   // the highest level completed, 0 before the first
   int highestLevel;
   // the best raw score of each level
   int[] bestScores = new int[PuzzleScreen.LEVELS];

   public Helper()
   {
      RecordStore rs = null;
      try
      {
         rs = RecordStore.openRecordStore(STORE, true);
         // An empty store, as on first run, leaves every field at 0. A failed or short read is
         // swallowed, so the fields read before the failure keep their values.
         if (rs.getNumRecords() > 0)
         {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            highestLevel = in.readInt();
            for (int i = 0; i < bestScores.length; i++)
            {
               bestScores[i] = in.readInt();
            }
         }
      }
      catch (Exception e)
      {
      }
      // Runs after the try, so the store is closed whether the read succeeded or not.
      close(rs);
   }

   // Writes the progress; LevelScreen passes true.
   public final void save(boolean force)
   {
      RecordStore rs = null;
      try
      {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(highestLevel);
         for (int i = 0; i < bestScores.length; i++)
         {
            out.writeInt(bestScores[i]);
         }
         byte[] data = bytes.toByteArray();
         rs = RecordStore.openRecordStore(STORE, true);
         // Record 1 exists once the first save has added it, so later saves overwrite it rather
         // than adding more records.
         if (rs.getNumRecords() > 0)
         {
            rs.setRecord(1, data, 0, data.length);
         }
         else
         {
            rs.addRecord(data, 0, data.length);
         }
      }
      catch (Exception e)
      {
      }
      close(rs);
   }

   private static void close(RecordStore rs)
   {
      try
      {
         if (rs != null)
         {
            rs.closeRecordStore();
         }
      }
      catch (Exception e)
      {
      }
   }
}
