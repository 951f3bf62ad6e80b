/*
 * Builds an invitation from the app name, the current profile and the server host, shows it on
 * screen, and sends it in one of two ways. One is an SMS to the number in the mobile field. The
 * other is the system chooser for any app that takes plain text. Picking a contact returns through
 * onActivityResult, which reduces the number to digits and puts it in the field. The title bar's
 * left button goes back.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.views.TitleActionBar;

/**
 * Invites friends to the app: a text message to a number (typed or taken from the contacts), or
 * the invitation handed to any app that shares text.
 */
public class InviteActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Log tag for failures while reading a picked contact.
     */
    private static final String TAG = "InviteActivity";

    /**
     * Lets onActivityResult recognise the result of the contact pick.
     */
    private static final int REQUEST_PICK_CONTACT = 60;

    private EditText mMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        if (mInitViewFail) {
            return;
        }
        // curTitle is set before the title bar is filled, and it is reused later as the title of
        // the share chooser.
        curTitle = getString(R.string.invite_title);
        TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.invite_title);
        titleBar.setTitleActionBarListener(this);
        // The back label falls back to the common text when no previous title was passed in.
        titleBar.setTitleActionBar(3, preTitle != null ? preTitle : getString(R.string.common_back), preTitlePicId,
                curTitle, null);

        ((TextView) findViewById(R.id.invite_message)).setText(getInviteText());
        mMobile = (EditText) findViewById(R.id.invite_mobile);
        findViewById(R.id.invite_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks from phone rows rather than whole contacts, so the returned URI names one
                // number that onActivityResult can query for NUMBER.
                Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(pick, REQUEST_PICK_CONTACT);
            }
        });
        findViewById(R.id.invite_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent when isValid rejects the field as a mobile number.
                if (isValid(mMobile, TYPE_MOBILE, false, null)) {
                    Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mMobile.getText().toString()));
                    // The text goes in the "sms_body" extra, which messaging apps read as the
                    // prefilled message.
                    sms.putExtra("sms_body", getInviteText());
                    try {
                        startActivity(sms);
                    } catch (ActivityNotFoundException e) {
                        // With no app able to handle smsto, startActivity throws; a toast takes
                        // its place.
                        activityToast.show(getString(R.string.invite_no_sms_app), Toast.LENGTH_SHORT);
                    }
                }
            }
        });
        findViewById(R.id.invite_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, getInviteText());
                // The chooser lists every app that accepts plain text, titled with curTitle.
                startActivity(Intent.createChooser(send, curTitle));
            }
        });
    }

    /**
     * Names the inviter and the number to add them by.
     */
    private String getInviteText() {
        // With no current profile, the text holds only the app sentence and the link.
        Profile p = ProfileDao.getCurrent();
        // Parts are appended in a fixed order: the app sentence, the inviter's name, the number
        // when there is one, then the host link.
        StringBuilder text = new StringBuilder(getString(R.string.invite_text, getString(R.string.app_name)));
        if (p != null) {
            text.append(getString(R.string.invite_text_name, p.getFullName()));
            // A null or empty doudouNo skips the number sentence, so a blank number is never
            // shown.
            if (p.doudouNo != null && p.doudouNo.length() > 0) {
                text.append(getString(R.string.invite_text_number, p.doudouNo));
            }
        }
        text.append(getString(R.string.invite_text_link, XddApp.SYSTEM_HOST));
        return text.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancelled picks and results without a URI are ignored.
        if (requestCode == REQUEST_PICK_CONTACT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Cursor c = null;
            try {
                c = getContentResolver().query(data.getData(),
                        new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
                if (c != null && c.moveToFirst()) {
                    // Numbers come as "+86 138-0000-0000"; only the last 11 digits are a mobile.
                    String digits = c.getString(0).replaceAll("[^0-9]", "");
                    // E.g. "+86 138-0000-0000" gives 13 digits, "8613800000000", which are cut to
                    // the last 11, "13800000000". Numbers of 11 digits or fewer are kept as they
                    // are.
                    if (digits.length() > 11) {
                        digits = digits.substring(digits.length() - 11);
                    }
                    mMobile.setText(digits);
                    // Puts the cursor after the inserted number.
                    mMobile.setSelection(digits.length());
                }
            } catch (RuntimeException e) {
                // A failing query is logged and the field keeps its old text.
                LogUtils.e(TAG, "Cannot read the contact", e);
            } finally {
                if (c != null) {
                    // The cursor is closed on every path, including the exception path.
                    c.close();
                }
            }
        }
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // Only the left button does anything; here it goes back.
        if (clicked == TitleActionBar.TitleButton.LEFT) {
            onBackPressed();
        }
    }
}
