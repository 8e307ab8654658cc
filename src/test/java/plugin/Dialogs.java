/*
 * Polls the AWT window list for a showing window that contains a button with a given label,
 * captures that window's visible text, then fires the button on the event dispatch thread. find
 * and text both walk the component tree depth-first. The text is read before the click, since the
 * click may close the window and take its labels with it.
 */
package plugin;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/**
 * Finds the showing window that holds a button and presses it, as a user would, from a test.
 */
public class Dialogs {

    /** Waits up to 20 s for a showing window with a button labelled label, presses it, answers the window's text. */
    public static String press(String label) throws Exception {
        // The deadline is 20 seconds from now; the loop rescans every 100 ms and throws
        // AssertionError once the deadline passes.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                // Window.getWindows also lists windows that are not showing, so those are skipped
                // and a hidden dialog with the same label never matches.
                final Component button = w.isShowing() ? find(w, label) : null;
                if (button != null) {
                    String text = text(w);
                    // invokeAndWait runs the click on the event dispatch thread, as Swing
                    // requires, and returns only after the listeners have run.
                    EventQueue.invokeAndWait(() -> click(button));
                    return text;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No window with the button " + label);
    }

    private static Component find(Container c, String label) {
        for (Component child : c.getComponents()) {
            // Labels must match exactly, for both AWT Button and Swing AbstractButton; the first
            // match in depth-first order wins, so a match nested in an earlier child beats a later
            // sibling.
            if (child instanceof Button && label.equals(((Button) child).getLabel())
                    || child instanceof AbstractButton && label.equals(((AbstractButton) child).getText()))
                return child;
            Component inner = (child instanceof Container) ? find((Container) child, label) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    private static void click(Component button) {
        if (button instanceof AbstractButton) {
            ((AbstractButton) button).doClick();
            return;
        }
        // Anything else that find returns is an AWT Button, whose listeners are called directly
        // with an ACTION_PERFORMED event carrying its action command.
        Button b = (Button) button;
        for (ActionListener l : b.getActionListeners())
            l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
    }

    /** The window's title and the text of its labels and text components. */
    public static String text(Container c) {
        StringBuilder s = new StringBuilder();
        // Titles come first; a null title is appended as "null".
        if (c instanceof Frame)
            s.append(((Frame) c).getTitle()).append('\n');
        if (c instanceof Dialog)
            s.append(((Dialog) c).getTitle()).append('\n');
        for (Component child : c.getComponents()) {
            if (child instanceof Label)
                s.append(((Label) child).getText()).append('\n');
            else if (child instanceof JLabel)
                s.append(((JLabel) child).getText()).append('\n');
            else if (child instanceof JTextComponent)
                s.append(((JTextComponent) child).getText()).append('\n');
            // Every container is searched recursively, including Swing labels and text components,
            // which are containers too; each piece of text ends with a newline.
            if (child instanceof Container)
                s.append(text((Container) child));
        }
        return s.toString();
    }
}
