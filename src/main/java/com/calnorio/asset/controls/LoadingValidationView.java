package com.calnorio.asset.controls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calnorio.asset.R;
import com.calnorio.asset.dialogs.ValidationViewListener;
import com.calnorio.asset.utils.ViewUtil;

/**
 * Loading view widget that shows a spinner and depending on the validation it will show a success
 * or failure view that will be dismissed automatically after certain time.
 */
public class LoadingValidationView extends RelativeLayout {

    private static final String TAG = LoadingValidationView.class.getSimpleName();

    // Time that the validation view will be shown after a successful operation
    private static final int SUCCESS_DISMISS_TIMER = 1000;

    // Time that the validation view will be shown after a failure operation
    private static final int FAILURE_DISMISS_TIMER = 3000;

    private View confirmationContainer;
    private SpinnerView spinnerView;
    private View confirmationView;
    private ImageView sentIcon;
    private NucleusTextView sentText;
    private ValidationViewListener listener;

    /**
     * Listener used to send an event after the dismiss timer runs out.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            // The listener may be unset; the delayed event still fires and is then dropped.
            if (listener != null) {
                listener.onValidationDismiss();
            }
        }
    };

    public LoadingValidationView(Context context) {
        super(context);
        init();
    }

    public LoadingValidationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingValidationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Initializes the view and the child components.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with attachToRoot true, so the children of validation_view become children of
        // this layout and the lookups below find them.
        View view = inflater.inflate(R.layout.validation_view, this, true);

        confirmationContainer = view.findViewById(R.id.validation_view_container);

        spinnerView = (SpinnerView) view.findViewById(R.id.validation_view_spinner);

        confirmationView = view.findViewById(R.id.validation_view_result_container);
        sentIcon = (ImageView) view.findViewById(R.id.validation_view_result_icon);
        sentText = (NucleusTextView) view.findViewById(R.id.validation_view_result_text);

        spinnerView.setImageResource(R.drawable.confirmation_dialog_spinner);
    }

    public void setValidationViewListener(ValidationViewListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the loading animation.
     */
    public void startLoading() {
        // Made visible here because the owner may add this view hidden until loading starts.
        setVisibility(View.VISIBLE);
        spinnerView.startAnimation();
    }

    /**
     * Stops the loading animation and shows a confirmation view.
     *
     * @param success True if the loading was successful, false in any other case.
     */
    public void loadingFinished(boolean success) {
        // Success keeps the icon and text from the layout and waits 1000 ms; failure swaps both
        // and waits 3000 ms.
        int dismissTimer = SUCCESS_DISMISS_TIMER;
        // Checks if the operation was successful.
        if (!success) {
            // Change the view in case of failure.
            dismissTimer = FAILURE_DISMISS_TIMER;
            String messageText = getContext().getResources().getString(R.string.confirmation_dialog_not_sent);
            sentIcon.setImageResource(R.drawable.confirmation_dialog_failure_icon);
            sentText.setText(messageText);
        }

        // Hides the loading view and shows the validation view.
        spinnerView.stopAnimation();
        ViewUtil.translationFadeAnimation(getContext(), spinnerView, false, null);
        ViewUtil.translationFadeAnimation(getContext(), confirmationView, true, null);

        // Sends an event to the listener after a certain time.
        Handler handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, normally the UI thread. The runnable is never removed, so each call posts
        // its own dismiss event.
        handler.postDelayed(dismissRunnable, dismissTimer);
    }

}
