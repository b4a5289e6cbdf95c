/*
 * Gives plain JUnit the environment that lcdui and record-store calls need. It builds a context
 * with a no-UI display and J2SE device display, input method and fonts, then passes it to Common
 * with the default device description. Each test class calls start in its BeforeClass method.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.DisplayComponent;

/** Sets up MicroEmulator's device (fonts, images) and in-memory record stores once per test JVM. */
final class Host
{
	private static boolean started;

	static synchronized void start()
	{
		// Later calls return at once, and synchronized keeps two threads from initialising at the
		// same time.
		if (started)
		{
			return;
		}
		EmulatorContext context = new EmulatorContext()
		{
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			// Resources come from the class path, and platform requests are always refused.
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		// The memory option means saved records last only for this JVM.
		new Common(context).initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		// Set only after initialisation returns, so a failure lets the next call try again.
		started = true;
	}
}
