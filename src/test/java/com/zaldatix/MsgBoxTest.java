package com.zaldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import plugin.Dialogs;

/** A message box answers the command of the button that was pressed. */
public class MsgBoxTest {

    @Test
    public void popupAnswersPressedButton() throws Exception {
        FutureTask<String> answer = new FutureTask<String>(() -> MsgBox.popup("First line\nSecond line"));
        new Thread(answer).start();
        for (boolean up = false; !up; Thread.sleep(50))
            for (Window w : Window.getWindows())
                up |= w instanceof Dialog && w.isShowing();
        Thread.sleep(300);
        assertFalse("answered before a button was pressed", answer.isDone());
        assertTrue(Dialogs.press("OK").contains("First line\nSecond line\n"));
        assertEquals("ok", answer.get(10, TimeUnit.SECONDS));
        // A code without a message shows no dialog, so there is no answer.
        assertNull(MsgBox.popup(MsgBox.MsgOK));
    }
}
