/*
 * Test helpers that run work on the Swing event thread and wait for a showing component that
 * matches a type and a predicate in some window. onEdt carries a result or exception back to the
 * caller. find polls through await, and each poll runs a fresh window search on the event thread
 * through onEdt. search walks each component tree depth first. button and answer build on find,
 * and disposeAll closes every window so one test's frames are not found by the next.
 */
package com.solvora.boxer2;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives Swing windows from a test: work on the event thread, and finding what a window shows.
 */
class Gui {
	/**
	 * The Runnable given to invokeAndWait cannot throw checked exceptions, so one-element arrays
	 * carry the value or the caught exception out of the lambda, and the exception is rethrown in
	 * the calling thread. Calling this from the event thread itself makes invokeAndWait throw.
	 */
	static <T> T onEdt(final Callable<T> work) throws Exception {
		final Object[] result = new Object[1];
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = work.call();
			} catch (final Exception x) {
				failure[0] = x;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		// The value came from work.call(), which returns T, so this unchecked cast matches it.
		@SuppressWarnings("unchecked")
		final T t = (T) result[0];
		return t;
	}

	/** For a click that opens a modal dialog, which would block the caller. */
	static void later(final Runnable work) {
		SwingUtilities.invokeLater(work);
	}

	/**
	 * Checks up to 200 times, 50 ms apart, which is about 10 seconds plus the time the checks
	 * take, then fails the test naming what it waited for. The condition runs on the calling
	 * thread.
	 */
	static void await(final String what, final BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("Timed out waiting for " + what);
	}

	/** Waits for a showing component of the type in any window. */
	static <T extends Component> T find(final Class<T> type, final Predicate<T> test) throws Exception {
		final Object[] found = new Object[1];
		// The simple class name only labels a timeout.
		await(type.getSimpleName(), () -> {
			try {
				found[0] = onEdt(() -> {
					for (final Window w : Window.getWindows()) {
						final T t = search(w, type, test);
						if (t != null) {
							return t;
						}
					}
					return null;
				});
			} catch (final Exception x) {
				// BooleanSupplier cannot throw checked exceptions, so a failure on the event
				// thread is rethrown unchecked and ends the wait at once.
				throw new IllegalStateException(x);
			}
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	/**
	 * Pre-order: the component is checked before its children, and the first match in child order
	 * wins. The predicate only runs on showing instances of the type.
	 */
	static <T extends Component> T search(final Component c, final Class<T> type, final Predicate<T> test) {
		if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (final Component child : ((Container) c).getComponents()) {
				final T t = search(child, type, test);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	static AbstractButton button(final String text) throws Exception {
		return find(AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** Types the text into the showing option pane's field and presses its button. */
	static void answer(final String text, final String buttonText) throws Exception {
		// Takes the first showing option pane, then finds its field and its button inside one
		// event-thread task.
		final JOptionPane pane = find(JOptionPane.class, p -> true);
		onEdt(() -> {
			search(pane, JTextField.class, t -> true).setText(text);
			search(pane, AbstractButton.class, b -> buttonText.equals(b.getText())).doClick();
			return null;
		});
	}

	/**
	 * Window.getWindows also lists hidden windows, so windows a test only hid are disposed too.
	 */
	static void disposeAll() throws Exception {
		onEdt(() -> {
			for (final Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
	}
}
