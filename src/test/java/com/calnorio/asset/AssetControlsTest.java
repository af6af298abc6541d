/*
 * Robolectric tests of shared controls. They check that the loading validation view spins, then
 * shows a result and dismisses itself on time. They also check typefaces taken from XML, the
 * secondary button's fill colour, and the attribute positions of the NucleusButton styleable. Time
 * passes only by idling the main looper for set durations.
 */
package com.calnorio.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calnorio.asset.controls.LoadingValidationView;
import com.calnorio.asset.controls.NucleusCustomButton;
import com.calnorio.asset.utils.NucleusTypefaceManager;
import com.calnorio.testsupport.AppTestRunner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class AssetControlsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity and a dismissal
     * count of 0.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private int dismissals;

    /**
     * Builds a hidden view that counts dismissals, starts loading and runs 300 ms. By then
     * startLoading must have made the view visible and set the spinner turning.
     */
    private LoadingValidationView loadingView() {
        LoadingValidationView view = new LoadingValidationView(activity);
        view.setVisibility(View.INVISIBLE);
        view.setValidationViewListener(() -> dismissals++);
        activity.setContentView(view);
        view.startLoading();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.findViewById(R.id.validation_view_spinner).getRotation() > 0f);
        return view;
    }

    /**
     * After 300 ms the spinner must be back at rotation 0 and fully faded, and the result fully
     * shown with the expected text. Dismissal must not have come at dismissAfterMs - 100 ms after
     * loadingFinished, and must have come exactly once by dismissAfterMs + 100 ms.
     */
    private void finish(LoadingValidationView view, boolean success, int dismissAfterMs, String expectedText) {
        view.loadingFinished(success);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View spinner = view.findViewById(R.id.validation_view_spinner);
        assertEquals(0f, spinner.getRotation(), 0f);
        assertEquals(0f, spinner.getAlpha(), 0f);
        assertEquals(1f, view.findViewById(R.id.validation_view_result_container).getAlpha(), 0f);
        assertEquals(expectedText, ((TextView) view.findViewById(R.id.validation_view_result_text)).getText().toString());

        // 300 + (dismissAfterMs - 400) puts this check 100 ms before the dismissal time; the next
        // 200 ms puts the second check 100 ms after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(dismissAfterMs - 400));
        assertEquals(0, dismissals);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, dismissals);
    }

    @Test
    public void loadingValidationViewSpinsThenShowsSuccess() {
        // Success should dismiss about 1000 ms after finishing, checked at 900 and 1100 ms.
        finish(loadingView(), true, 1000, activity.getString(R.string.confirmation_dialog_sent));
    }

    @Test
    public void loadingValidationViewSpinsThenShowsFailure() {
        // Failure should wait about 3000 ms, checked at 2900 and 3100 ms.
        finish(loadingView(), false, 3000, activity.getString(R.string.confirmation_dialog_not_sent));
    }

    @Test
    public void textViewTakesTheFontStyleGivenInXml() {
        View dialog = LayoutInflater.from(activity).inflate(R.layout.choice_dialog, null);
        TextView title = dialog.findViewById(R.id.choice_dialog_title);        // app:fontStyle="medium"
        TextView subtitle = dialog.findViewById(R.id.choice_dialog_subtitle);  // none: Book
        // assertSame requires getTypeface to return one shared instance per font, not a new
        // Typeface on each call.
        assertSame(NucleusTypefaceManager.getTypeface(activity, NucleusTypefaceManager.MEDIUM_FONT), title.getTypeface());
        assertSame(NucleusTypefaceManager.getTypeface(activity, NucleusTypefaceManager.BOOK_FONT), subtitle.getTypeface());
        assertNotSame(title.getTypeface(), subtitle.getTypeface());
    }

    @Test
    public void secondaryCustomButtonIsFilledWithTheSecondaryColour() {
        NucleusCustomButton button = new NucleusCustomButton(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.style, "secondary").build());
        // Gives the button a 200 by 48 px size before its background is read as a
        // GradientDrawable.
        button.layout(0, 0, 200, 48);
        assertEquals(activity.getColor(R.color.nucleus_button_secondary_color),
                ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void nucleusButtonStyleableKeepsThePositionsTheAppButtonReads() {
        // The styleable views.NucleusButton (app) reads keeps these positions: 0 style, 1 font, 2 label
        // colour, 3 label size, 4 button colour, 5 label.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.buttonStyle, "clear").addAttribute(R.attr.fontStyle, "bold")
                .addAttribute(R.attr.labelColor, "#ff00ff00").addAttribute(R.attr.labelSize, "20px")
                .addAttribute(R.attr.tintColor, "#ffff0000").addAttribute(R.attr.title, "Call").build();
        // Reading by raw index rather than R.styleable constants makes the test fail if the
        // styleable's attributes are reordered.
        TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.NucleusButton);
        // The value "clear" is expected to map to enum value 1.
        assertEquals(1, a.getInt(0, -1));
        assertEquals(NucleusTypefaceManager.BOLD_FONT, a.getInt(1, -1));
        assertEquals(0xff00ff00, a.getColor(2, 0));
        // A size given in px resolves to 20 pixels at any density.
        assertEquals(20, a.getDimensionPixelSize(3, 0));
        assertEquals(0xffff0000, a.getColor(4, 0));
        assertEquals("Call", a.getString(5));
        a.recycle();
    }
}
