package mivevan;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test support: a headless MicroEmulator host, and the game started as the MIDlet starts it.
 * The frame loop then runs on the emulator's event thread; onLoop runs test steps between frames.
 */
final class Emulator
{
   private static BheemWorld world;

   static synchronized void boot()
   {
      // The host is built once per JVM; a device that is already set means it exists.
      if (DeviceFactory.getDevice() != null)
      {
         return;
      }
      EmulatorContext ctx = new EmulatorContext()
      {
         private DisplayComponent component = new NoUiDisplayComponent();
         private InputMethod input = new J2SEInputMethod();
         private DeviceDisplay display = new J2SEDeviceDisplay(this);
         private FontManager fonts = new J2SEFontManager();

         public DisplayComponent getDisplayComponent()
         {
            return component;
         }

         public InputMethod getDeviceInputMethod()
         {
            return input;
         }

         public DeviceDisplay getDeviceDisplay()
         {
            return display;
         }

         public FontManager getDeviceFontManager()
         {
            return fonts;
         }

         public InputStream getResourceAsStream(String name)
         {
            return Emulator.class.getResourceAsStream(name);
         }

         public boolean platformRequest(String url)
         {
            return false;
         }
      };
      try
      {
         Common emu = new Common(ctx);
         // Record stores live in memory, so a new Helper in a test reads what the game saved in
         // the same run.
         emu.setRecordStoreManager(new MemoryRecordStoreManager());
         emu.setDevice(DeviceImpl.create(ctx, Emulator.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class));
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
      ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
   }

   /** A new MIDlet, started as the host starts it; its canvas is then current and running. */
   static BheemWorld startMidlet()
   {
      boot();
      BheemWorld midlet = new BheemWorld();
      // The MIDlet is registered with the host before startApp asks for its Display.
      MIDletBridge.setCurrentMIDlet(midlet);
      midlet.startApp();
      return midlet;
   }

   /** The game that most tests share, started once. */
   static synchronized GameCanvas game()
   {
      // a MIDlet that ends takes the host's other MIDlets with it
      if (world == null || MIDletBridge.getMIDletContext(world) == null
            || !(world.getDisplay().getCurrent() instanceof GameCanvas))
      {
         world = startMidlet();
         // The wait ends once the canvas has left state 0, which shows that its frames are
         // running.
         waitFor(() -> world.getDisplay().getCurrent() != null && ((GameCanvas) world.getDisplay().getCurrent()).state > 0, 5000);
      }
      return (GameCanvas) world.getDisplay().getCurrent();
   }

   interface Check
   {
      boolean ok();
   }

   static void waitFor(Check check, long millis)
   {
      long end = System.currentTimeMillis() + millis;
      // This polls every 20 ms and fails with an AssertionError once millis have passed.
      while (!check.ok())
      {
         if (System.currentTimeMillis() > end)
         {
            throw new AssertionError("timed out");
         }
         sleep(20);
      }
   }

   static void sleep(long millis)
   {
      try
      {
         Thread.sleep(millis);
      }
      catch (InterruptedException e)
      {
         throw new RuntimeException(e);
      }
   }

   /** Runs the step on the event thread, between two frames, and waits for it. */
   static void onLoop(GameCanvas canvas, final Runnable step)
   {
      final boolean[] done = new boolean[1];
      // callSerially runs the step on the event thread, so it never overlaps a frame.
      canvas.world.getDisplay().callSerially(() ->
      {
         step.run();
         done[0] = true;
      });
      waitFor(() -> done[0], 5000);
   }

   /** A key pressed and released, as the device sends it. */
   static void key(final GameCanvas canvas, final int code)
   {
      onLoop(canvas, () ->
      {
         // Press and release run in one step, so no frame sees the key only half sent.
         // PuzzleScreen acts on the release.
         canvas.keyPressed(code);
         canvas.keyReleased(code);
      });
   }
}
