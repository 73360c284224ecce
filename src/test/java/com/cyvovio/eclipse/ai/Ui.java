package com.cyvovio.eclipse.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/** Test helper for pages and dialogs on a shell: a private field, a button by its text, waiting while the display runs. */
public final class Ui {

	private Ui() {
	}

	public static Object field(Object o, String name) throws ReflectiveOperationException {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The first button with this text in c or under it; null if there is none. */
	public static Button button(Control c, String text) {
		if (c instanceof Button b && text.equals(b.getText())) return b;
		if (c instanceof Composite p) {
			for (Control k : p.getChildren()) {
				Button b = button(k, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	public static void waitFor(String what, BooleanSupplier done) {
		Display d = Display.getDefault();
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			if (!d.readAndDispatch()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
