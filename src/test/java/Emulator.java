import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet in this JVM in MicroEmulator without a window (the setup of org.microemu.app.Headless, with the
 * resizable device), for tests. The MIDlet is loaded by MicroEmulator's own class loader (as in the Swing window),
 * so a test cannot cast to the MIDlet's classes: read them with get/set/call. Every wait has a time limit.
 */
public class Emulator {
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public static final long TIMEOUT = 10000;

	/** URLs the MIDlet passed to platformRequest, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** What platformRequest answers (MicroEmulator answers false). */
	public volatile boolean requestResult;
	/** Errors while this emulator ran: exceptions the MIDlet's threads or the event thread threw, emulator errors. */
	public final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

	private final String midletClass, jad;
	private final int width, height;
	private final Map<String, String> props = new HashMap<String, String>();
	private final RecordStoreManager store;
	private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
	private final J2SEInputMethod input = new J2SEInputMethod();
	private final Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
	private volatile boolean destroyed, closed;
	private MIDlet midlet;

	/**
	 * Starts midletClass (on the classpath) on a width x height screen with an empty record store.
	 * jad: a JAD file whose properties getAppProperty returns, or null; props: more "key", "value" pairs, read first.
	 */
	public Emulator(String midletClass, int width, int height, String jad, String... props) throws Exception {
		this(midletClass, width, height, jad, new MemoryRecordStoreManager(), props);
	}

	private Emulator(String midletClass, int width, int height, String jad, RecordStoreManager store, String... props)
			throws Exception {
		System.setProperty("java.awt.headless", "true");
		this.midletClass = midletClass;
		this.width = width;
		this.height = height;
		this.jad = jad;
		this.store = store;
		for (int i = 0; i + 1 < props.length; i += 2)
			this.props.put(props[i], props[i + 1]);
		EmulatorContext context = new EmulatorContext() {
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return screen; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) {
				requests.add(url);
				return requestResult;
			}
		};
		final Common common = new Common(context) {
			public String getAppProperty(String key) {
				String value = Emulator.this.props.get(key);
				return value != null ? value : super.getAppProperty(key);
			}
			public void notifyDestroyed(MIDletContext c) {
				if (c == null || !c.isLauncher())
					destroyed = true;
				super.notifyDestroyed(c);
			}
		};
		common.setRecordStoreManager(store);
		Logger.addAppender(new LoggerAppender() {
			public void append(LoggingEvent e) {
				if (!closed && (e.getLevel() == LoggingEvent.ERROR || e.getThrowable() != null))
					errors.add(e.getMessage() + (e.getThrowable() == null ? "" : ": " + e.getThrowable()));
			}
		});
		// the event thread is a plain thread: an exception in keyPressed or paint ends it (the MIDlet gets no events)
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				e.printStackTrace();
				if (!closed)
					errors.add(t.getName() + ": " + e);
			}
		});
		List<String> args = new ArrayList<String>(Arrays.asList("--logCallLocation", "false", "--resizableDevice", "" + width,
				"" + height, midletClass));
		if (jad != null) {
			if (!new File(jad).exists())
				throw new FileNotFoundException(jad);
			args.addAll(Arrays.asList("--propertiesjad", jad));
		}
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
				false), J2SEDevice.class);
		MIDletBridge.setCurrentMIDlet(null);
		// startApp runs in this call: keep it off the test thread so that a hang fails the test instead
		Thread start = new Thread("Emulator start") {
			public void run() { common.initMIDlet(true); }
		};
		start.setDaemon(true);
		start.start();
		start.join(TIMEOUT);
		if (start.isAlive())
			throw new AssertionError("startApp of " + midletClass + " did not return in " + TIMEOUT + " ms");
		midlet = MIDletBridge.getCurrentMIDlet();
		// MicroEmulator drops the MIDlet's context when its constructor or startApp throws
		if (midlet == null || !midlet.getClass().getName().equals(midletClass)
				|| MIDletBridge.getMIDletContext(midlet) == null)
			throw new AssertionError("MIDlet " + midletClass + " did not start: " + errors);
		sync();
	}

	/** Destroys this MIDlet (as closing the emulator does) and starts the same one again on the same record store. */
	public Emulator restart() throws Exception {
		close();
		String[] p = new String[props.size() * 2];
		int i = 0;
		for (Map.Entry<String, String> e : props.entrySet()) {
			p[i++] = e.getKey();
			p[i++] = e.getValue();
		}
		return new Emulator(midletClass, width, height, jad, store, p);
	}

	public MIDlet midlet() { return midlet; }

	/** True once the MIDlet called notifyDestroyed. */
	public boolean destroyed() { return destroyed; }

	/** The MIDlet's current Displayable, or null (none yet, or destroyed). */
	public Displayable current() {
		DisplayAccess d = display();
		return d == null ? null : d.getCurrent();
	}

	private DisplayAccess display() {
		MIDletContext c = MIDletBridge.getMIDletContext(midlet);
		MIDletAccess a = c == null ? null : c.getMIDletAccess();
		return a == null ? null : a.getDisplayAccess();
	}

	/**
	 * Waits until the Display's event queue has handled everything put in it so far, and the events those put in
	 * (Display.setCurrent takes effect through two queued events); true at once with no Display, false on time-out.
	 */
	public boolean flush() throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			DisplayAccess d = display();
			if (d == null)
				return true;
			final CountDownLatch done = new CountDownLatch(1);
			d.getDisplay().callSerially(new Runnable() {
				public void run() { done.countDown(); }
			});
			// the MIDlet may end meanwhile: its queue is then dropped
			for (long end = System.currentTimeMillis() + TIMEOUT; !done.await(10, TimeUnit.MILLISECONDS);)
				if (display() != d)
					return true;
				else if (System.currentTimeMillis() > end)
					return false;
		}
		return true;
	}

	private void sync() throws InterruptedException {
		if (!flush())
			throw new AssertionError("the event queue did not get through in " + TIMEOUT + " ms: " + errors);
	}

	private J2SEButton button(int key) {
		for (Object b : DeviceFactory.getDevice().getButtons())
			if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == key)
				return (J2SEButton) b;
		return null;
	}

	/** Presses a key as the emulator's keyboard does (a device button; a soft key runs a Command when not full screen). */
	public void press(int key) throws InterruptedException {
		DisplayAccess d = display();
		J2SEButton b = button(key);
		if (d != null && b != null)
			input.buttonPressed(b, '\0');
		else if (d != null)
			d.keyPressed(key);
		sync();
	}

	/** Releases a key; the emulator delivers keyReleased 50 ms later (it tells key repeat from release so). */
	public void release(int key) throws InterruptedException {
		DisplayAccess d = display();
		J2SEButton b = button(key);
		if (d != null && b != null) {
			input.buttonReleased(b, '\0');
			Thread.sleep(100);
		} else if (d != null)
			d.keyReleased(key);
		sync();
	}

	/** Sends keyRepeated, as the emulator does while a key is held. */
	public void repeat(int key) throws InterruptedException {
		DisplayAccess d = display();
		if (d != null)
			d.keyRepeated(key);
		sync();
	}

	/** press then release. */
	public void key(int key) throws InterruptedException {
		press(key);
		release(key);
	}

	public void pointerPress(int x, int y) throws InterruptedException {
		if (display() != null)
			input.pointerPressed(x, y);
		sync();
	}

	public void pointerDrag(int x, int y) throws InterruptedException {
		if (display() != null)
			input.pointerDragged(x, y);
		sync();
	}

	public void pointerRelease(int x, int y) throws InterruptedException {
		if (display() != null)
			input.pointerReleased(x, y);
		sync();
	}

	/** press and release at one point. */
	public void tap(int x, int y) throws InterruptedException {
		pointerPress(x, y);
		pointerRelease(x, y);
	}

	/** Resizes the screen as dragging the emulator window's edge does (Canvas.sizeChanged follows). */
	public void resize(int w, int h) throws InterruptedException {
		((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay())
				.setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, w, h));
		try {
			set(screen, "displayImage", null); // as the window's display component does, paint into a new image
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		DisplayAccess d = display();
		if (d != null)
			d.sizeChanged();
		sync();
	}

	public static void sleep(long ms) throws InterruptedException {
		Thread.sleep(ms);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Polls condition every 10 ms until it holds (true) or timeoutMs passed (false). */
	public static boolean waitUntil(Condition condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(10);
		}
		return true;
	}

	/** A copy of the screen as last painted (the whole device screen), or null before the first paint. */
	public BufferedImage screen() {
		MutableImage m = screen.getDisplayImage();
		if (m == null)
			return null;
		BufferedImage src = (BufferedImage) ((J2SEMutableImage) m).getImage();
		BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(src, 0, 0, null);
		return copy;
	}

	/** A class of the MIDlet's, as its class loader has it (for static members). */
	public Class<?> type(String name) throws ClassNotFoundException {
		return Class.forName(name, false, midlet.getClass().getClassLoader());
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}

	/** Reads a field of target (an object, or a Class for a static field), private ones too. */
	public static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target instanceof Class ? null : target);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	/** Calls the method of target (an object, or a Class for a static method) with that name and argument count. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Destroys the MIDlet unless it destroyed itself (destroyApp(true), as closing the emulator does) and stops the
	 * threads it left running, so that the next Emulator in this JVM starts clean.
	 */
	@SuppressWarnings("deprecation")
	public void close() throws InterruptedException {
		Thread stop = new Thread("Emulator close") {
			public void run() {
				try {
					MIDletContext c = MIDletBridge.getMIDletContext(midlet);
					MIDletAccess a = c == null ? null : c.getMIDletAccess();
					if (a != null && !destroyed)
						a.destroyApp(true);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};
		stop.setDaemon(true);
		stop.start();
		stop.join(TIMEOUT);
		closed = true;
		input.dispose();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof MIDletThread && !threadsBefore.contains(t) && t.isAlive()) {
				t.interrupt();
				t.join(500);
				if (t.isAlive())
					try {
						t.stop();
					} catch (Throwable e) {
					}
			}
	}
}
