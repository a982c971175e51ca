/*
 * Shows one phonebook contact's name, photo, favourite star and a list of its phone numbers. The
 * contact comes from the fragment arguments, or else from the bundle saved under "dataKey". A
 * later showDetails call replaces it and reloads every view. Each number row shows SMS, IMS and
 * video buttons depending on SIP registration, configuration and on-net status. The option buttons
 * strip non-digits from the number field and broadcast a start request through
 * LocalBroadcastManager, while a dialpad receiver listens only between onResume and onPause.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.ParallaxScrollView;
import com.elvalio.itelmobiledialer.data.CallLogDatabase;
import com.elvalio.itelmobiledialer.data.PhoneNumberItem;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppSession;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.video.VideoSupport;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The static flags below are shared by every instance of this fragment, not kept per screen.
 */
public class ShowDetailsFragment extends Fragment implements View.OnClickListener {
    /**
     * True when no contact data was supplied to this screen.
     */
    public static boolean isContactMissing;
    /**
     * Tells whether the information for this screen changed or not.
     */
    public static boolean wasUpdated;
    ListView numberList;
    private ImageView contactImage;
    private View rootView;
    private TextView displayName;
    private ImageButton favButton = null;
    private ImageButton editButton = null;
    private String contactName = null;
    /**
     * Holds -1 when the bundle has no "_id" entry; lookups receive it as text, so id 42 is passed
     * as "42" and a missing id as "-1".
     */
    Long contactId = null;
    /**
     * Digits of the number the option buttons act on.
     */
    String number = "";
    /**
     * Holds the call, SMS and IMS buttons; it is hidden at creation and again after every click
     * handled by onClick.
     */
    LinearLayout optionsLayout = null;
    private ImageButton callButton = null;
    private ImageButton smsButton = null;
    private ImageButton imsButton = null;
    private Bundle arguments;
    private Bitmap contactPhoto = null;
    private Handler mainHandler;
    /**
     * Scroll view which will have the parallax effect on the contact image.
     */
    ParallaxScrollView scrollView;

    /**
     * Receives broadcasts sent to the dialpad intent filter.
     */
    private BroadcastReceiver dialpadReceiver = new DialpadReceiver(this);

    @Override
    public final void onStart() {
        super.onStart();
    }

    @SuppressLint("NewApi")
    @Override
    public final View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.phonebook_show_details, container, false);

        // Arguments take priority over saved state, so a recreated fragment that still has its
        // arguments ignores "dataKey"; with neither source, data is null.
        final Bundle data;
        if (getArguments() != null) {
            data = getArguments();
        } else if (savedInstanceState != null) {
            data = savedInstanceState.getBundle("dataKey");
        } else {
            data = null;
        }

        // Later steps check this flag, so with no data the views are found and wired but left
        // empty.
        isContactMissing = data == null;

        if (!isContactMissing) {
            arguments = data;
            contactName = arguments.getString("name");
            contactId = arguments.getLong("_id", -1);
        }

        // Needs an attached activity, since getActivity() is dereferenced here.
        mainHandler = new Handler(getActivity().getMainLooper());

        optionsLayout = (LinearLayout) rootView
                .findViewById(R.id.show_options_layout);

        callButton = (ImageButton) optionsLayout.findViewById(R.id.call_button);
        callButton.setOnClickListener(this);
        smsButton = (ImageButton) optionsLayout.findViewById(R.id.sms_button);
        smsButton.setOnClickListener(this);
        imsButton = (ImageButton) optionsLayout.findViewById(R.id.ims_button);
        imsButton.setOnClickListener(this);

        optionsLayout.setVisibility(View.GONE);

        displayName = (TextView) rootView.findViewById(R.id.display_name);
        numberList = (ListView) rootView.findViewById(R.id.phoneno);
        favButton = (ImageButton) rootView.findViewById(R.id.fav);
        editButton = (ImageButton) rootView.findViewById(R.id.edit);

        favButton.setOnClickListener(new FavouriteClickListener(this));
        editButton.setOnClickListener(new EditClickListener(this));
        contactImage = (ImageView) rootView.findViewById(R.id.contact_image);

        // The scroll view is only looked up here when a contact exists; loadPhoto finds it itself
        // if showDetails runs first.
        if (!isContactMissing) {
            scrollView = (ParallaxScrollView) rootView.findViewById(R.id.scrollView);
            loadPhoto();
        }

        if (!isContactMissing) {
            updateFavouriteState();
            final ArrayList<PhoneNumberItem> phoneList =
                    ContactLookup.getPhoneNumbers(getActivity(), contactId + "");

            displayName.setText(contactName);
            final NumberAdapter adapter = new NumberAdapter(getActivity(), phoneList);
            numberList.setAdapter(adapter);

        }
        return rootView;
    }

    /**
     * Any exception from the favourite lookup is logged and treated as "not favourite", so the
     * star always ends in a defined on or off state.
     */
    final void updateFavouriteState() {
        boolean fav;
        try {
            fav = ContactLookup.isFavourite(getActivity(), contactId + "");
        } catch (final Exception e) {
            fav = false;
            Log.e("ShowDetailsActivity",
                    "Could not load favourite data. cause (" + e.getMessage() + ")");
        }

        if (fav) {
            favButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
        } else {
            favButton.setBackgroundResource(android.R.drawable.btn_star_big_off);
        }
    }

    @Override
    public final void onPause() {
        // Unregistering before super.onPause pairs with the registration in onResume, so the
        // receiver never stays registered twice across pause and resume cycles.
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(dialpadReceiver);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registered on each resume and unregistered in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dialpadReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // Runs after the receiver is registered, on every resume.
        AppSession.notifyResumed();
    }

    @Override
    public void onClick(View v) {
        // The field itself is overwritten with the digits-only form, e.g. "+1 (555) 010-2000"
        // becomes "15550102000", and that cleaned value stays for later clicks.
        number = number.replaceAll("\\D", "");

        // The view id chooses the extra key; any other id sends nothing but still reaches the hide
        // step below.
        switch (v.getId()) {
        case R.id.call_button: {
            sendIntent("startcall", number);
            Log.d("Call", number);
            break;
        }

        case R.id.sms_button: {
            sendIntent("startsms", number);
            Log.d("Call", number);
            break;
        }

        case R.id.ims_button: {
            sendIntent("startims", number);
            Log.d("Call", number);
            break;
        }

        default: {
            break;
        }
        }

        // Runs for every click, including the default case, so the options layout closes after
        // each choice.
        optionsLayout.setVisibility(View.GONE);
    }

    /**
     * Sends one broadcast whose extra key ("startcall", "startsms" or "startims") names the action
     * and whose value is the number.
     */
    void sendIntent(String callKey, String dial) {
        final Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(callKey, dial);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    public void onCall(View view) {

    }

    public void onSMS(View view) {

    }

    public void onChat(View view) {

    }

    private void loadPhoto() {
        // Devices above API level 14 use the current photo loader; older ones use the legacy one.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            contactPhoto = ContactLookup.loadContactPhoto(getActivity(), contactId);
        } else {
            contactPhoto = ContactLookup.loadContactPhotoLegacy(getActivity(), contactId);
        }

        // A null photo leaves the ImageView with whatever image it already showed.
        if (contactPhoto != null) {
            contactImage.setImageBitmap(contactPhoto);
        }

        // This is null when the screen was first created without contact data and showDetails
        // supplied one later.
        if (scrollView == null) {
            scrollView = (ParallaxScrollView) rootView.findViewById(R.id.scrollView);
        }
        scrollView.setParallaxImage(contactImage);
    }

    /**
     * Displays photo,name and phone numbers of input ID.
     * 
     * @param contactData
     *            data of the contact which will be displayed.
     */
    public final void showDetails(final Bundle contactData) {
        // Views must already exist, so this may only be called after onCreateView; storing the
        // bundle in arguments lets onSaveInstanceState keep the newly shown contact.
        wasUpdated = true;
        arguments = contactData;
        contactName = contactData.getString("name");
        contactId = contactData.getLong("_id", -1);

        updateFavouriteState();
        final ArrayList<PhoneNumberItem> phoneList =
                ContactLookup.getPhoneNumbers(getActivity(), contactId + "");

        displayName.setText(contactName);

        final NumberAdapter adapter = new NumberAdapter(getActivity(), phoneList);
        numberList.setAdapter(adapter);
        loadPhoto();
    }

    /**
     * Builds one row per PhoneNumberItem and decides per row which action buttons are visible.
     */
    final class NumberAdapter extends ArrayAdapter<PhoneNumberItem> {
        final ShowDetailsFragment fragment = ShowDetailsFragment.this;

        public NumberAdapter(final Context context, final List<PhoneNumberItem> objects) {
            super(context, R.layout.phonebook_number_row, objects);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // A recycled row already carries its ViewHolder as its tag, which skips the
            // findViewById calls.
            if (convertView == null) {

                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.phonebook_number_row, parent, false);

                holder = new ViewHolder();
                holder.numberText = (TextView) convertView.findViewById(R.id.number);
                holder.typeText = (TextView) convertView.findViewById(R.id.type);
                holder.callFreeIcon = (ImageView) convertView.findViewById(R.id.callfree);
                holder.smsButton = (ImageButton) convertView.findViewById(
                        R.id.sms_button);
                holder.imsButton = (ImageButton) convertView.findViewById(
                        R.id.ims_button);
                holder.videoCallButton = (ImageButton) convertView.findViewById(
                        R.id.video_call_button);

                holder.dividerOne = convertView.findViewById(R.id.divider_one);
                holder.dividerTwo = convertView.findViewById(R.id.divider_two);
                holder.dividerThree = convertView.findViewById(R.id.divider_three);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The number and its type are kept on the holder for the row bound now, replacing any
            // values from a previous binding.
            holder.number = getItem(position).number;
            holder.numberText.setText(getItem(position).number);
            holder.typeText.setText(getItem(position).type);
            holder.numberType = getItem(position).numberType;

            // On-net needs both a SIP registration and a call log database match on the
            // digits-only number, e.g. "555-0100" is checked as "5550100".
            if (SIPProvider.isRegistered && CallLogDatabase.getInstance(getActivity())
                    .isOnNet(holder.number.replaceAll("\\D", ""))) {
                holder.callFreeIcon.setImageResource(
                        R.drawable.ic_phonebook_inaani);

                // Every branch sets each button and divider both ways, because a recycled row may
                // still have visibility settings from another number.
                holder.imsButton.setVisibility(View.VISIBLE);
                holder.dividerTwo.setVisibility(View.VISIBLE);
                // Video also needs device support and the VIDEO flag in the SIP configuration;
                // otherwise it stays hidden even for on-net numbers.
                if (VideoSupport.isSupported()
                        && SIPProvider.getConfig().VIDEO) {
                    holder.videoCallButton.setVisibility(View.VISIBLE);
                    holder.dividerThree.setVisibility(View.VISIBLE);
                } else {
                    holder.videoCallButton.setVisibility(View.GONE);
                    holder.dividerThree.setVisibility(View.GONE);
                }
            } else {
                holder.callFreeIcon.setImageResource(
                        R.drawable.ic_phonebook_transparent);
                holder.imsButton.setVisibility(View.GONE);
                holder.dividerTwo.setVisibility(View.GONE);
                holder.videoCallButton.setVisibility(View.GONE);
                holder.dividerThree.setVisibility(View.GONE);
            }

            // SMS visibility depends only on registration and the SMS config flag, not on whether
            // the number is on-net.
            if (SIPProvider.isRegistered
                    && SIPProvider.getConfig().SMS) {

                holder.smsButton.setVisibility(View.VISIBLE);
                holder.dividerOne.setVisibility(View.VISIBLE);
            } else {
                holder.smsButton.setVisibility(View.GONE);
                holder.dividerOne.setVisibility(View.GONE);
            }

            // New listeners are attached on every bind and receive this adapter rather than the
            // holder.
            holder.imsButton
                    .setOnClickListener(new ImsClickListener(this));
            holder.videoCallButton
                    .setOnClickListener(new VideoCallClickListener(this));
            holder.smsButton
                    .setOnClickListener(new SmsClickListener(this));

            // A tap on the row itself is handled separately from the three buttons.
            convertView.setOnClickListener(new RowClickListener(this));
            return convertView;
        }

    }

    /**
     * Saves the current contact bundle under the key that onCreateView reads back when the
     * fragment has no arguments.
     */
    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (arguments != null) {
            outState.putBundle("dataKey", arguments);
        }
    }

    /**
     * Caches a row's child views and the bound number's data so recycled rows skip the lookups.
     */
    static final class ViewHolder {
        TextView numberText;
        TextView typeText;
        ImageView callFreeIcon;
        View dividerOne, dividerTwo, dividerThree;
        ImageButton smsButton, imsButton, videoCallButton;
        String number;
        int numberType;
    }

}
