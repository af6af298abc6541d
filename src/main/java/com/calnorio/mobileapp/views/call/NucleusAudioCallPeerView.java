/*
 * Shows one audio-call participant as a tile of fixed size, with a round avatar and the name under
 * it. onMeasure sets the tile's size from dimension resources whatever the parent asks for.
 * onLayout places the children by hand: in single-peer mode the name is hidden and the avatar is
 * centred; otherwise the avatar sits near the top and the name is centred along the bottom edge.
 * setSinglePeer and populate both ask for a new layout.
 */
package com.calnorio.mobileapp.views.call;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.calnorio.asset.controls.NucleusCircleImageView;
import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.asset.utils.NucleusTypefaceManager;
import com.calnorio.data.DeviceBase;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;

public class NucleusAudioCallPeerView extends FrameLayout {
	/**
	 * Only onLayout reads this, to choose between the centred avatar and the avatar with the name
	 * under it.
	 */
	private boolean isSingleContact = false;
	private NucleusCircleImageView peerAvatarView;
	private NucleusTextView peerNameView;
	
	public NucleusAudioCallPeerView(Context context,
			@Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	public NucleusAudioCallPeerView(Context context) {
		this(context, null);
	}

	public NucleusAudioCallPeerView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	private void initViews(Context context) {
		peerAvatarView = new NucleusCircleImageView(context);
		int peerAvatarViewDiameter =  getResources().getDimensionPixelSize(R.dimen.in_call_profile_view_avatar_diameter);
		// The avatar is a square with the diameter from resources, which onLayout then uses for
		// centring.
		peerAvatarView.setLayoutParams(new FrameLayout.LayoutParams(peerAvatarViewDiameter, peerAvatarViewDiameter));
		addView(peerAvatarView);
		
		peerNameView = new NucleusTextView(context);
		peerNameView.setFont(NucleusTypefaceManager.MEDIUM_FONT);
		peerNameView.setTextColor(getResources().getColor(R.color.white));
		peerNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		peerNameView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
		ViewUtil.wrapContentFL(peerNameView);
		addView(peerNameView);
	}
	
	public void setSinglePeer(boolean isSingleContact) {
		this.isSingleContact = isSingleContact;
		if(isSingleContact) {
			peerNameView.setVisibility(GONE);
		} else {
			peerNameView.setVisibility(VISIBLE);
		}
		requestLayout();
	}
	
	public void populate(DeviceBase peer) {
		// The avatar's layout params are set again to the same diameter each time, and then the
		// new name is set and measured.
		peerAvatarView.setImageUrl(peer.getThumb()); peerAvatarView.setLayoutParams(new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.in_call_profile_view_avatar_diameter), getResources().getDimensionPixelSize(R.dimen.in_call_profile_view_avatar_diameter)));
		peerNameView.setText(peer.getName());
		ViewUtil.wrapContentFL(peerNameView);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both sizes are EXACTLY the resource values, so the tile never takes size hints from the
		// parent.
		super.onMeasure(MeasureSpec.makeMeasureSpec(getResources().getDimensionPixelSize(R.dimen.in_call_peer_view_width) , MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getResources().getDimensionPixelSize(R.dimen.in_call_peer_view_height), MeasureSpec.EXACTLY));
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int peerAvatarViewLeftMargin = (getWidth() - peerAvatarView.getMeasuredWidth()) /2;
		// In the two-child case the avatar sits one sixteenth of its own height below the top: a
		// 160 px avatar gets a 10 px gap.
		int peerAvatarViewTopMargin = (peerAvatarView.getMeasuredHeight())/16;
		if(isSingleContact) {
			// For a single peer the avatar is centred vertically: a 400 px tall tile with a 160 px
			// avatar gives a top of 120.
			peerAvatarViewTopMargin = (getHeight() - peerAvatarView.getMeasuredHeight())/2;
			ViewUtil.defaultLayout(peerAvatarView, peerAvatarViewLeftMargin, peerAvatarViewTopMargin);
		} else {
			ViewUtil.defaultLayout(peerAvatarView, peerAvatarViewLeftMargin, peerAvatarViewTopMargin);
			peerAvatarViewLeftMargin = (getWidth() - peerNameView.getMeasuredWidth()) /2;
			// The name is placed against the bottom edge: a 400 px tile and a 50 px tall name give
			// a top of 350.
			peerAvatarViewTopMargin = getHeight() - peerNameView.getMeasuredHeight();
			ViewUtil.defaultLayout(peerNameView, peerAvatarViewLeftMargin, peerAvatarViewTopMargin);
		}
	}
}
