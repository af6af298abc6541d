/*
 * Checks three dialog classes under Robolectric by showing each on a freshly set up Activity,
 * reading its texts back through view ids and clicking its buttons. The shared listener appends
 * one word per callback to heard, so the tests can assert both which callbacks fired and in what
 * order. The show helper fills a ChoiceDialog's arguments, shows it and drains the fragment
 * transaction and the main looper before checking the texts. The confirmation test then advances
 * the looper clock so its animations and delayed close can run. MessageDialog is built directly on
 * the activity instead.
 */
package com.calnorio.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.calnorio.asset.dialogs.ChoiceDialog;
import com.calnorio.asset.dialogs.ConfirmationLoadingDialog;
import com.calnorio.asset.dialogs.MessageDialog;
import com.calnorio.asset.listeners.ConfirmationDialogListener;
import com.calnorio.testsupport.AppTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class AssetDialogsTest {

    private Activity activity;
    /**
     * Each listener callback appends its word here; JUnit 4 makes a new test instance per test, so
     * the list starts empty in every test.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * The same object is handed to both ChoiceDialog and ConfirmationLoadingDialog below, so one
     * expected list covers button presses and the end of loading.
     */
    private final ConfirmationDialogListener listener = new ConfirmationDialogListener() {
        @Override public void onPrimaryButtonPressed(ChoiceDialog dialog) { heard.add("primary"); }
        @Override public void onSecondaryButtonPressed(ChoiceDialog dialog) { heard.add("secondary"); }
        @Override public void onLoadingFinished() { heard.add("finished"); }
    };

    @Before
    public void setUp() {
        // setup() drives the activity to the resumed state, so its fragment manager can show
        // dialogs right away.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Sets only title, subtitle and primary label and leaves the secondary label unset; being
     * generic lets both ChoiceDialog tests reuse it.
     */
    private <T extends ChoiceDialog> Dialog show(T fragment) {
        Bundle args = new Bundle();
        args.putString(ChoiceDialog.ARGUMENTS_EXTRA_TITLE, "Remove Grandpa?");
        args.putString(ChoiceDialog.ARGUMENTS_EXTRA_SUBTITLE, "He will no longer see your calls.");
        args.putString(ChoiceDialog.ARGUMENTS_EXTRA_PRIMARY_BUTTON, "Remove");
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), "dialog");
        // Commits the show() transaction at once so getDialog() returns the created dialog, and
        // idling the looper runs any posted view setup before the texts are read.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Remove Grandpa?", text(dialog, R.id.choice_dialog_title));
        assertEquals("He will no longer see your calls.", text(dialog, R.id.choice_dialog_subtitle));
        assertEquals("Remove", text(dialog, R.id.choice_dialog_accept_button));
        // No secondary title given: the layout's own label stays.
        assertEquals(activity.getString(R.string.choice_dialog_cancel), text(dialog, R.id.choice_dialog_cancel_button));
        return dialog;
    }

    /**
     * A button id works here too, since Button extends TextView.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void choiceDialogShowsItsTextsAndReportsEachButton() {
        ChoiceDialog fragment = new ChoiceDialog();
        fragment.setChoiceDialogListener(listener);
        Dialog dialog = show(fragment);

        // Clicking cancel before accept makes the expected list check both the mapping of each
        // button and the order of reports.
        dialog.findViewById(R.id.choice_dialog_cancel_button).performClick();
        dialog.findViewById(R.id.choice_dialog_accept_button).performClick();
        assertEquals(List.of("secondary", "primary"), heard);
    }

    @Test
    public void confirmationDialogLoadsAfterAcceptAndClosesWhenDone() {
        ConfirmationLoadingDialog fragment = new ConfirmationLoadingDialog();
        fragment.setConfirmationDialogListener(listener);
        Dialog dialog = show(fragment);

        dialog.findViewById(R.id.choice_dialog_accept_button).performClick();
        assertEquals(List.of("primary"), heard);
        // Advances the main looper clock by 300 ms so the fade-out and the spinner's rotation have
        // visibly progressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The buttons faded out and the spinner turns in their place.
        assertEquals(0f, dialog.findViewById(R.id.choice_dialog_buttons_container).getAlpha(), 0f);
        assertTrue(dialog.findViewById(R.id.validation_view_spinner).getRotation() > 0f);

        // Reports success; the 1100 ms of looper time that follow must cover the closing delay,
        // after which the dialog is gone and onLoadingFinished has fired.
        fragment.onOperationPerformed(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(dialog.isShowing());
        assertEquals(List.of("primary", "finished"), heard);
    }

    @Test
    public void messageDialogShowsItsTextsAndClosesOnItsButton() {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(R.string.confirmation_dialog_not_sent);
        dialog.setSubtitle(R.string.confirmation_dialog_sent);
        dialog.setButtonText(R.string.choice_dialog_cancel);
        // The dismiss listener is how the test proves the close button dismisses the dialog.
        dialog.setOnDismissListener(d -> heard.add("dismissed"));
        dialog.show();

        assertEquals(activity.getString(R.string.confirmation_dialog_not_sent), text(dialog, R.id.message_dialog_view_title));
        assertEquals(activity.getString(R.string.confirmation_dialog_sent), text(dialog, R.id.message_dialog_view_subtitle));
        assertEquals(activity.getString(R.string.choice_dialog_cancel), text(dialog, R.id.message_dialog_view_close_button));

        dialog.findViewById(R.id.message_dialog_view_close_button).performClick();
        // Dialog delivers its dismiss listener through a posted message, so the looper must run
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("dismissed"), heard);
    }

    @Test
    public void messageDialogMadeWithAThemeShowsItsTexts() {
        // The themed constructor must inflate the same layout, so the title is found under the
        // same id.
        MessageDialog dialog = new MessageDialog(activity, android.R.style.Theme_Dialog);
        dialog.setTitle(R.string.confirmation_dialog_not_sent);
        dialog.show();
        assertEquals(activity.getString(R.string.confirmation_dialog_not_sent), text(dialog, R.id.message_dialog_view_title));
    }
}
