/*
 * Shows the signed-in user's name, photo and email as rows and sends each row tap to the matching
 * edit screen on the hosting settings activity. Views are looked up and filled in onViewCreated,
 * and onResume fills them again from MyUser. Because of that refill, values changed on an edit
 * screen appear when this screen comes back into view. Unlike the editing screens, it extends
 * SettingsFragment and has no action button or error handling.
 */
package com.calnorio.mobileapp.fragments.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnorio.asset.controls.NucleusCircleImageView;
import com.calnorio.data.MyUser;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;

public class SettingsYourAccountFragment
    extends SettingsFragment
    implements View.OnClickListener
{
    private final static String ANALYTICS_SCREEN_NAME  = "settings_your_account";

    private RelativeLayout nameRow;
    private TextView nameTextView;
    private RelativeLayout photoRow;
    private NucleusCircleImageView photoView;
    private RelativeLayout emailRow;
    private TextView emailTextView;
    private RelativeLayout passwordRow;
    private FrameLayout backButton;

	public SettingsYourAccountFragment ()
    {
	}

	@Override
	public void onCreate(@Nullable Bundle b)
	{
        super.onCreate(b);
	}

    @Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		// This method only inflates the layout; lookups wait for onViewCreated, so the view fields
		// stay null until then.
		return inflater.inflate(R.layout.settings_your_account, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// initViews runs before registerListeners, since the listeners are attached to the fields
		// it assigns.
		initViews(view);
		registerListeners();
	}

    @Override
    public void onResume()
    {
        super.onResume();

        // Re-reads MyUser on every resume; on first display this repeats what initViews has just
        // set.
        refreshUserInfo();
    }

    private void refreshUserInfo()
    {
        // First and last name are joined with one space; for example, "Ann" and "Lee" give "Ann
        // Lee".
        String userName = MyUser.getGlobal().getFirstName() + " " + MyUser.getGlobal().getLastName();
        nameTextView.setText(userName);

        // The photo is loaded from the user's thumb URL.
        photoView.setImageUrl(MyUser.getGlobal().getThumb());

        String email = MyUser.getGlobal().getEmail();
        emailTextView.setText(email);
    }

    private void initViews(View view)
    {
        backButton        = (FrameLayout) view.findViewById(R.id.account_fragment_back_button_container);
        nameRow           = (RelativeLayout) view.findViewById(R.id.settingsYourAccountNameRow);
        photoRow          = (RelativeLayout) view.findViewById(R.id.settingsYourAccountPhotoRow);
        emailRow          = (RelativeLayout) view.findViewById(R.id.settingsYourAccountEmailRow);
        passwordRow       = (RelativeLayout) view.findViewById(R.id.settingsYourAccountPasswordRow);
        nameTextView      = (TextView) view.findViewById(R.id.settingsYourAccountNameTextview);

        String userName = MyUser.getGlobal().getFirstName() + " " + MyUser.getGlobal().getLastName();
        nameTextView.setText(userName);

        photoView = (NucleusCircleImageView) view.findViewById(R.id.imgPhotoYourAccount);
        photoView.setImageUrl(MyUser.getGlobal().getThumb());

        emailTextView     = (TextView) view.findViewById(R.id.settingsYourAccountEmailTextview);

        String email = MyUser.getGlobal().getEmail();
        emailTextView.setText(email);
    }

    private void registerListeners()
    {
        // Each tappable view gets one of the shared ViewUtil touch listeners plus this fragment as
        // its click listener.
        backButton.setOnTouchListener(ViewUtil.navButtonTouchListener);
        backButton.setOnClickListener(this);
        nameRow.setOnTouchListener(ViewUtil.listItemTouchListener);
        nameRow.setOnClickListener(this);
        photoRow.setOnTouchListener(ViewUtil.listItemTouchListener);
        photoRow.setOnClickListener(this);
        emailRow.setOnTouchListener(ViewUtil.listItemTouchListener);
        emailRow.setOnClickListener(this);
        passwordRow.setOnTouchListener(ViewUtil.listItemTouchListener);
        passwordRow.setOnClickListener(this);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Click Handlers /////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v)
    {
        // Routes by view id to the settings activity's edit methods; unknown ids are ignored
        // rather than passed to a base class.
        switch(v.getId())
        {
            case R.id.account_fragment_back_button_container:
                back();
                break;
            case R.id.settingsYourAccountNameRow:
                getSettingsActivity().editName();
                break;
            case R.id.settingsYourAccountPhotoRow:
                getSettingsActivity().editPhoto();
                break;
            case R.id.settingsYourAccountEmailRow:
                getSettingsActivity().editEmail();
                break;
            case R.id.settingsYourAccountPasswordRow:
                getSettingsActivity().editPassword();
                break;
            default:
                // DO NOTHING
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overrides //////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String getScreenName()
    {
        return ANALYTICS_SCREEN_NAME;
    }
}
