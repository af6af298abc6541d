/*
 * A white bar with one centred line of text that briefly shows call messages: mute, speaker and a
 * participant joining or leaving. Every message goes through show, which slides the bar back to
 * its place and schedules hide for two seconds later. hide, or a tap on the bar, slides it down by
 * its own height. The message strings are read as HTML.
 */
package com.calnorio.mobileapp.views.call;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.asset.utils.NucleusTypefaceManager;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;

public class CallActionMessageBarView extends FrameLayout{
	private NucleusTextView callActionMessageTextView;
	
	public CallActionMessageBarView(Context context,
			@Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
		// The handler is created after initView, which only sets up the view and a click listener;
		// show is the first to use it.
		handler = new Handler();
	}

	public CallActionMessageBarView(Context context) {
		this(context, null);
	}

	public CallActionMessageBarView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	private void initView() {
		setBackgroundColor(Color.WHITE);
		callActionMessageTextView = new NucleusTextView(getContext());
        callActionMessageTextView.setFont(NucleusTypefaceManager.MEDIUM_FONT);
        callActionMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        callActionMessageTextView.setTextColor(getResources().getColor(R.color.nucleus_text_dark_grey));
        ViewUtil.wrapContentFL(callActionMessageTextView);
        callActionMessageTextView.setVisibility(VISIBLE);
        addView(callActionMessageTextView);
        setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap slides the bar away at once and leaves the timed hide pending, which then
				// just repeats the same slide.
				animate().translationY(getHeight()).setDuration(450).start();
			}
		});
	}
	
	public void showMuteStatus(boolean isMuted) {
		String statusText  = isMuted ? getResources().getString(R.string.call_action_message_mute_on) : 
			getResources().getString(R.string.call_action_message_mute_off);
		callActionMessageTextView.setText(Html.fromHtml(statusText));
		show();
	}
	
	public void showSpeakerStatus(boolean isSpeakerOn) {
		String statusText  = isSpeakerOn ? getResources().getString(R.string.call_action_message_speaker_on) : 
			getResources().getString(R.string.call_action_message_speaker_off);
		callActionMessageTextView.setText(Html.fromHtml(statusText));
		show();
	}
	
	public void showAdditionalPeerMessage(String peername, boolean peerJoined) {
		// The peer name goes into the resource's format string, and the result is parsed as HTML,
		// so markup in the string is rendered.
		String formattedStatusText = String.format(peerJoined? getResources().getString(R.string.xyz_joined_the_call) : getResources().getString(R.string.xyz_left_the_call), peername);
		callActionMessageTextView.setText(Html.fromHtml(formattedStatusText));
		show();
	}
	
	private Handler handler;
	
	/**
	 * One shared instance, so removeCallbacks in show can find and cancel the hide it scheduled
	 * before.
	 */
	private Runnable hideRunnable = new Runnable() {
		
		@Override
		public void run() {
			hide();
		}
	};
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The text is centred in both directions: a 1080 px wide bar with 400 px of text gives a
		// left offset of (1080-400)/2 = 340.
		int callActionMessageTextLeftMargin = (getWidth() - callActionMessageTextView.getMeasuredWidth()) /2;
		int callActionMessageTextTopMargin = (getHeight() - callActionMessageTextView.getMeasuredHeight()) /2;
		ViewUtil.defaultLayout(callActionMessageTextView, callActionMessageTextLeftMargin, callActionMessageTextTopMargin);
	}
	
	public void show() {
		// Each call restarts the two-second timer, so quick messages in a row keep the bar up
		// until 2000 ms after the last one.
		clearAnimation();
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, 2000);
		// If the bar is already in place, only the text and the timer change and no slide-in is
		// started.
		if(getTranslationY()!=0) {
			animate().translationY(0).setDuration(450).setInterpolator(new AccelerateDecelerateInterpolator()).start();
		}
	}
	
	public void hide() {
		// Moving down by its own height puts the bar fully below where it was laid out.
		animate().translationY(getHeight()).setDuration(450).start();
	}
}
