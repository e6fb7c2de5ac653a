package app.render;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a test class inside the host as its headless mode sets it up: a 240x320 device with record
 * stores in memory, and the game's and the test's classes loaded through MicroEmulator's MIDlet
 * class loader, which also serves resources the way the phone does.
 */
public final class InHost extends Runner {
   /**
    * Static so that every test class of a run shares one host and one loader, and with it the
    * game's statics, until restart replaces it.
    */
   private static MIDletClassLoader loader;
   private static Common common;
   private final Runner runner;

   public InHost(Class<?> testClass) throws Exception {
      // The host is set up once per JVM; later test classes reuse it.
      if (loader == null) {
         final EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
               return display;
            }

            public InputMethod getDeviceInputMethod() {
               return input;
            }

            public DeviceDisplay getDeviceDisplay() {
               return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
               return fonts;
            }

            public InputStream getResourceAsStream(String name) {
               // Reads the field at each call, so after restart the new loader serves the
               // resources.
               return loader.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
               return false;
            }
         };
         // Record stores in memory belong to the JVM, so they survive restart, which only replaces
         // the class loader.
         List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320"));
         common = new Common(context);
         common.initParams(params,
               new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
         loader = newLoader();
      }
      // Loading the test class through the MIDlet loader makes its references to the game's
      // classes resolve there, not in the test run's loader.
      runner = new BlockJUnit4ClassRunner(loader.loadClass(testClass.getName()));
   }

   /** The same loader that the host makes for a MIDlet given by its class name. */
   private static MIDletClassLoader newLoader() throws Exception {
      // Reached by reflection, with access forced.
      Method create = Common.class.getDeclaredMethod("createMIDletClassLoader", boolean.class);
      create.setAccessible(true);
      MIDletClassLoader fresh = (MIDletClassLoader) create.invoke(common, Boolean.FALSE);
      // The tests' JUnit classes and this runner stay those of the test run.
      String[] shared = { "org.junit.Test", "org.junit.Assert", "org.junit.Before", "org.junit.runner.RunWith", InHost.class.getName() };
      for (int i = 0; i < shared.length; i++) {
         // A second copy of Test, Before or RunWith would not match the annotations JUnit looks
         // for, and a second InHost would have its own loader field.
         fresh.disableClassPreporcessing(shared[i]);
      }
      // Relative to the working directory, so the run must start from the project root.
      fresh.addURL(new File("target/classes").toURI().toURL());
      fresh.addURL(new File("target/test-classes").toURI().toURL());
      // From here on, the game loads its resources through this loader.
      MIDletResourceLoader.classLoader = fresh;
      return fresh;
   }

   /**
    * Switches the phone off and on: the game's classes load anew, with their first values, while
    * the record stores stay. Then runs the test class's static method of that name there.
    */
   public static Object restart(Class<?> test, String method, Object argument) throws Throwable {
      // Class statics start anew with this loader, and the shared field now points to it, so tests
      // run after this see the restarted game.
      loader = newLoader();
      Method[] methods = loader.loadClass(test.getName()).getDeclaredMethods();
      for (int i = 0; i < methods.length; i++) {
         // The first method of that name is taken, whatever its parameters; it must be static and
         // take one argument.
         if (methods[i].getName().equals(method)) {
            try {
               methods[i].setAccessible(true);
               return methods[i].invoke(null, argument);
            } catch (InvocationTargetException e) {
               // Unwraps the method's own failure, so an assertion error shows as it was thrown.
               throw e.getCause();
            }
         }
      }
      throw new NoSuchMethodException(method);
   }

   public Description getDescription() {
      return runner.getDescription();
   }

   public void run(RunNotifier notifier) {
      runner.run(notifier);
   }
}
