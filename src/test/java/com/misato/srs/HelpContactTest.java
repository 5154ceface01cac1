/*
 * Tests the help screen and the support request form, starting from a dashboard that
 * SettingsTest.dashboard prepares. The form is submitted with a missing subject, a blank message
 * and a short message, each of which must be refused with its own error, before a complete request
 * is confirmed and sent.
 */
package com.misato.srs;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.kotcrab.vis.ui.widget.CollapsibleWidget;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTextField;
import org.junit.jupiter.api.Test;

import static com.misato.srs.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 50 and 51: the knowledge base and the support request form. */
class HelpContactTest {

    private static void openHelp() throws Exception {
        SettingsTest.dashboard(3);
        press(Keys.H);
        waitForScreen(HelpScreen.class);
    }

    /** Types into the focused message area, key by key. */
    private static void typeMessage(String text) throws Exception {
        run(() -> {
            Stage stage = Main.getCurrentStage();
            // The message area is the one VisTextField that is not the program's own TextField
            // subclass; keyTyped appends, so successive calls build up the message.
            stage.setKeyboardFocus(find(VisTextField.class, f -> f.getClass() != com.misato.srs.widget.TextField.class));
            for (char c : text.toCharArray()) stage.keyTyped(c);
        });
    }

    private static void submitExpecting(String error) throws Exception {
        click("Submit");
        waitForText(error);
        click("OK");
        waitFor(() -> !Main.getDialogStage().getRoot().hasChildren(), 10);
    }

    @Test
    void knowledgeBaseGroupOpensCollapsibleAnswersAndContactLink() throws Exception {
        openHelp();
        assertTrue(shows("KB last updated: 2025-11-20"));
        click("Account");
        waitForText("Q&A - Account");
        // The collapsible that encloses the contact link holds the answer; it starts collapsed and
        // must open when its question is clicked.
        CollapsibleWidget answer = onRender(() -> find(CollapsibleWidget.class, w -> w.isAscendantOf(find(com.badlogic.gdx.scenes.scene2d.Actor.class, a -> "Contact the Developer".equals(textOf(a))))));
        assertTrue(answer.isCollapsed());
        click("Something doesn't work.");
        waitFor(() -> !answer.isCollapsed(), 5);
        click("Contact the Developer");
        waitForScreen(ContactScreen.class);
        // BACK leaves the contact form for help, and Escape leaves help for the dashboard.
        press(Keys.BACK);
        waitForScreen(HelpScreen.class);
        press(Keys.ESCAPE);
        waitForScreen(Dashboard.class);
    }

    @Test
    void supportRequestIsCheckedThenSent() throws Exception {
        openHelp();
        click("Contact the Developer");
        waitForScreen(ContactScreen.class);
        submitExpecting("Please specify the subject.");
        run(() -> find(VisSelectBox.class, s -> true).setSelectedIndex(1));
        // Whitespace alone counts as an empty message.
        typeMessage("   ");
        submitExpecting("The message field appears to be empty.");
        // Appended to the three spaces this makes 44 characters, short of the 100 needed.
        typeMessage("The review screen froze after I answered.");
        submitExpecting("Message must be at least 100 characters.");
        // Adds 92 characters, for 136 in all, or 133 once trimmed, which passes the length check.
        typeMessage(" It happened twice today, both times right after the audio of the word had finished playing.");
        click("Submit");
        waitForText("Do you want to submit your request?");
        // The second Submit is the confirm dialog's button.
        click("Submit");
        waitForText("Your request has been sent.");
        click("OK");
        waitForScreen(Dashboard.class);
    }
}
