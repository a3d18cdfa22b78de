/*
 * Shows one SMS conversation and lets the user delete messages, reply, send an invite and move a
 * thread back to the phone. A thread comes either from the app's own hidden message store
 * (private) or from the phone's SMS provider (public), chosen by the isPublic extra. onCreate
 * reads the thread id and wires input handlers. onResume either sends the user to the password
 * screen or binds the application's database and calls updateListView, which picks
 * readPrivateThread or readPublicThread and scrolls to the last row. A reply is first written to
 * the hidden store, then sent through SmsManager tagged with that row id.
 */
package com.galtetor.sms.views.sms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.galtetor.sms.GalteTorApplication;
import com.galtetor.sms.R;
import com.galtetor.android.sdk.broadcastreceiver.ScreenReceiver;
import com.galtetor.sms.utilities.DynamicConfigManager;
import com.galtetor.sms.utilities.Preferences;
import com.galtetor.sms.utilities.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list screen whose rows are the thread's messages; the fields below are state shared between
 * the lifecycle methods, click handlers and dialogs.
 */
public class ConversationViewActivity extends ListActivity {
    private static final String TAG = "ConversationViewActivity";

    private static final boolean DEBUG = false;

    /**
     * Holds either typed text or the placeholder string; the code compares against the placeholder
     * to tell "nothing typed" apart from a real message.
     */
    EditText mMsgTextField;

    /**
     * Rebuilt on each refresh: an ArrayAdapter of SmsMessage in private mode, a
     * SimpleCursorAdapter in public mode.
     */
    private ListAdapter mSmsAdapter;
    /**
     * Assigned only in onResume when the screen check passes, and every hidden-store call goes
     * through it, so those paths need that branch to have run first.
     */
    GalteTorApplication mSharedDelegate = null;

    /**
     * In private mode this is the hidden store's thread key; in public mode it is appended to the
     * provider's conversations URI.
     */
    long mThreadId;
    /**
     * Reply target, taken from the address of the thread's first row; stays unset when the thread
     * has no rows.
     */
    String mNumber;

    private Cursor mSmsCursor = null;

    /**
     * Written by the long-click handler and read later by the delete dialog's yes button.
     */
    long mSelectedMsgId;

    /**
     * Cached display name. Once filled from the first incoming message, it is reused for every
     * later row and refresh and is never cleared.
     */
    String mName = null;

    /**
     * Shared across one unhideThread run. Once an id clash with a different message is found, it
     * turns true, and every later message in that run skips the clash check and gets a new
     * provider id.
     */
    boolean mIsMessageInPhone = false;

    boolean mIsPublic;

    /**
     * The reply and invite bars are looked up only in showInvitePrompt, so doInvite relies on that
     * prompt having been shown first.
     */
    LinearLayout mReplyBar;
    LinearLayout mInviteBar;
    LinearLayout mSendingBar;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_conversation_view);

        // getLong and getBoolean fall back to 0 and false when the keys are absent, which would
        // open thread 0 in private mode.
        Bundle extras = getIntent().getExtras();
        mThreadId = extras.getLong("thread_id");
        mIsPublic = extras.getBoolean("isPublic");

        mMsgTextField = (EditText)findViewById(R.id.msgTextField);
        // Swaps the placeholder in and out. With the placeholder showing, focusing gives an empty
        // field. Leaving focus with nothing typed puts the placeholder back in the inactive color.
        mMsgTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @SuppressLint("ResourceAsColor")
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // Exact string equality, so typed text identical to the placeholder is cleared
                    // as well.
                    if(mMsgTextField.getText().toString().compareTo(getString(R.string.sms_default_prefill)) == 0) {
                        mMsgTextField.setText("");
                    }
                    mMsgTextField.setTextColor(getResources().getColor(R.color.sms_text));
                } else {
                    if(mMsgTextField.getText().length() < 1) {
                        mMsgTextField.setText(getString(R.string.sms_default_prefill));
                    }
                    mMsgTextField.setTextColor(getResources().getColor(R.color.sms_sendbox_inactive));
                }
                Crittercism.leaveBreadcrumb("conversationView - click in text box");
            }
        });

        //Hide keyboard when using scroll view
        getListView().setOnScrollListener(new AbsListView.OnScrollListener(){
            // Any change of scroll state, including the scroll ending, hides the keyboard.
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mMsgTextField.getWindowToken(), 0);
                // reset to default message in editText and remove focus if user hasnt typed a msg
                if(mMsgTextField.getText().length() < 1) {
                    mMsgTextField.setText(getString(R.string.sms_default_prefill));
                    mMsgTextField.setTextColor(getResources().getColor(R.color.sms_sendbox_inactive));
                }
                // The empty-field reset above runs before focus is dropped, so the placeholder and
                // its inactive color are already in place.
                mMsgTextField.clearFocus();
            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // The id passed in is the adapter's getItemId value, not the row position.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long id) {
                // The id comes from the adapter's getItemId: the hidden-store row _id in a private
                // thread, the phone's message _id in a public one.
                mSelectedMsgId = id;
                showDeleteAlert();
                // Returning false reports the long press as not handled to the list.
                return false;
            }
        });
    }

    /**
     * Asks before deleting the message in mSelectedMsgId. A yes removes it from the phone's
     * provider or the hidden store, depending on the thread type, then reloads. In private mode,
     * deleting the last message makes updateSmsAdapter find no rows and finish the screen.
     */
    private void showDeleteAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.alert_delete_message_titel));
        alert.setMessage(getString(R.string.alert_delete_message_message));

        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                        GoogleAnalyticsTracker.getInstance().trackEvent("Process SMS", "click", "delete single message", 0);
                        if(mIsPublic) {
                            getContentResolver().delete(Uri.parse("content://sms/" + mSelectedMsgId), null, null);
                        } else {
                            mSharedDelegate.mDatabase.deleteSMS(mSelectedMsgId);
                        }
                        updateListView();
                    }
                });

        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the screen check fails, nothing is loaded and mSharedDelegate stays as it was;
        // only the password screen is launched.
        if (!ScreenReceiver.wasScreenOn()) {
            Utilities.showPasswordActivity(this);
        } else {
            mSharedDelegate = ((GalteTorApplication)this.getApplicationContext());
            updateListView();
        }
        GoogleAnalyticsTracker.getInstance().trackPageView("/ConversationViewActivity");
        Crittercism.leaveBreadcrumb("ConversationViewActivity - onResume()");
    }

    /**
     * Reloads from whichever store the thread lives in, then jumps to the newest message.
     */
    private void updateListView() {
        if(!mIsPublic) {
            readPrivateThread();
        } else {
            readPublicThread();
        }

        //Set the focus to the last item in the list
        final ListView lv = (ListView) findViewById(android.R.id.list);
        // Posting defers the jump until the list has taken the new adapter; with 5 rows it selects
        // index 4.
        lv.post(new Runnable() {
            @Override
            public void run() {
                lv.setSelection(lv.getCount() - 1);
            }
        });
    }

    /**
     * Loads the thread from the hidden store, takes the reply number from its first row, builds
     * the adapter and marks the thread read.
     */
    private void readPrivateThread() {
        mSmsCursor = mSharedDelegate.mDatabase.getThread(mThreadId);
        startManagingCursor(mSmsCursor);
        if(mSmsCursor.getCount() > 0) {
            mSmsCursor.moveToFirst();
            mNumber = mSmsCursor.getString(mSmsCursor.getColumnIndex("address"));
            assert(mNumber.length() > 0);
        }
        // When the cursor is empty, updateSmsAdapter finishes and returns without building a new
        // adapter, so the previous adapter is set again.
        updateSmsAdapter(mSmsCursor);
        setListAdapter(mSmsAdapter);

        // The header is set after updateSmsAdapter because that call is what fills mName from the
        // contact lookup.
        TextView title = (TextView)findViewById(R.id.sms_thread_view_header);
        if(mName != null) {
            title.setText(mName);
        }
        mSharedDelegate.mDatabase.markThreadRead(mThreadId);
    }


    /**
     * Loads a conversation from the phone's SMS provider. Unlike the private path, it sets no
     * header and marks nothing read.
     */
    private void readPublicThread() {
        Uri threadsSMS = Uri.parse("content://sms/conversations/"+mThreadId);
        // managedQuery already ties the cursor to the activity lifecycle.
        mSmsCursor = managedQuery(threadsSMS, null, null, null, null);
        startManagingCursor(mSmsCursor);
        // The reply target is the first message's address, as in a private thread.
        if(mSmsCursor.moveToFirst()) {
            mNumber = mSmsCursor.getString(mSmsCursor.getColumnIndex("address"));
        }
        // Each row shows the _id column on its first line and the body on its second.
        String[] fields = new String[] {"_id", "body"};
        mSmsAdapter = new SimpleCursorAdapter(this,
                                              android.R.layout.two_line_list_item,
                                              mSmsCursor,
                                              fields,
                                              new int[] { android.R.id.text1, android.R.id.text2 });
        setListAdapter(mSmsAdapter);
    }

    /**
     * One message prepared for display from a hidden-store row; person is the label shown as the
     * sender.
     */
    private class SmsMessage {
        long id;
        long originalId;
        String address;
        Date date;
        String body;
        int type;
        int status;
        String person;
    }


    /**
     * Turns the cursor into SmsMessage rows and wraps them in an adapter. Type 2 rows are labelled
     * "Me". Other rows use the cached mName, or else a contacts lookup on the address, falling
     * back to the address itself or "none". The result is cached, so for three incoming rows from
     * a number not in contacts, the first row queries and sets mName to the number, and the other
     * two reuse it.
     */
    private void updateSmsAdapter(Cursor cursor) {
        ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>();
        // moveToFirst is false for an empty cursor, so an empty thread goes to the else branch and
        // closes the screen.
        if(cursor.moveToFirst() && cursor.getCount() > 0) {
	    do {
		SmsMessage msg = new SmsMessage();
		msg.id = cursor.getLong(cursor.getColumnIndex("_id"));
		msg.address = cursor.getString(cursor.getColumnIndex("address"));
		// Dates are stored as text holding epoch milliseconds; a missing or non-numeric value
		// makes parseLong throw.
		msg.date = new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("date"))));
		msg.body = cursor.getString(cursor.getColumnIndex("body"));
		msg.type = cursor.getInt(cursor.getColumnIndex("type"));
		msg.status = cursor.getInt(cursor.getColumnIndex("status"));
		// Type 2 is the Android SMS convention for a sent message.
		if(msg.type == 2) {
		    msg.person = "Me";
		} else {
		    if(mName != null) {
			msg.person = mName;
		    } else {
			// Encoding keeps characters such as + and spaces in the number intact inside the
			// lookup path.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(msg.address));
			Cursor c = getContentResolver().query(uri, null, null, null, null);
			// A fresh cursor sits before its first row, so moveToNext reads the first match.
			if (c.moveToNext()) {
			    String name = c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			    mName = name;
			    msg.person = name;
			} else {
			    // With no contact match and no address, the row is labelled "none", and that label
			    // is cached too.
			    if(msg.address == null) {
				msg.person = "none";
				mName = msg.person;
			    } else {
				msg.person = msg.address;
				mName = msg.person;
			    }
			}
			c.close();
		    }
		}
		messages.add(msg);
	    } while(cursor.moveToNext());

	} else {
	    // this thread has no messages, finish
	    finish();
	    return;
	}

        // The adapter reads this fixed array, so it reflects the cursor only as of this refresh.
        final SmsMessage[] content = messages.toArray(new SmsMessage[messages.size()]);
        mSmsAdapter = new ArrayAdapter<SmsMessage>(this, R.layout.sms_thread_message_item, content) {

                @Override
                public View getView(final int position, View convertRow, ViewGroup parent) {
                    // Rows are recycled: a new row is inflated only when convertRow is null, and
                    // its child views are stored in the tag for reuse.
                    ViewHolder viewHolder;
                    //view being used to render
                    if (convertRow == null) {
                        //Inflate the layout
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertRow = inflater.inflate(R.layout.sms_thread_message_item, parent, false);

                        //get the ViewHolder
                        viewHolder = new ViewHolder();
                        //set the children as instance variables of ViewHolder
                        viewHolder.from = (TextView) convertRow.findViewById(R.id.msg_from);
                        viewHolder.body = (TextView) convertRow.findViewById(R.id.msg_body);
                        viewHolder.date = (TextView) convertRow.findViewById(R.id.msg_date);
                        viewHolder.holder = (LinearLayout) convertRow.findViewById(R.id.sms_msg_holder);
                        convertRow.setTag(viewHolder);
                    }

                    //get the ViewHolder;
                    viewHolder = (ViewHolder) convertRow.getTag();
                    //update the views

                    TextView from = viewHolder.from;
                    from.setText(content[position].person);
                    // Position right or left depending on message author
                    if(content[position].person.compareTo("Me") == 0) {
                        viewHolder.holder.setGravity(Gravity.RIGHT);
                    } else {
                        viewHolder.holder.setGravity(Gravity.LEFT);
                    }

                    TextView msgBody = viewHolder.body;
                    msgBody.setText(content[position].body);
                    if(content[position].person.compareTo("Me") == 0) {
                        msgBody.setGravity(Gravity.RIGHT);
                    } else {
                        msgBody.setGravity(Gravity.LEFT);
                    }

                    TextView date = viewHolder.date;
                    // Formatted with the device's default locale.
                    date.setText(content[position].date.toLocaleString());

                    return convertRow;
                }

                @Override
                public long getItemId(int position) {
                    // Gives the hidden-store _id, which the long-click handler stores and the
                    // delete dialog passes to deleteSMS.
                    return content[position].id;
                }

                @Override
                public SmsMessage getItem(int position) {
                    return content[position];
                }
            };
    }

    /**
     * Replaces the invite bar with the reply bar and fills the text field with the invite text,
     * which the user then sends through doReply. It also records the thread as invited so doReply
     * stops showing the prompt.
     */
    public void doInvite(View v) {
        mInviteBar.setVisibility(View.GONE);
        mReplyBar.setVisibility(View.VISIBLE);

        String message = getString(R.string.sms_invite_msg_body);
        String trackingLabel = "";

        // An enrolled user with experiment values gets the text and label from JSON. If
        // inviteMessage is present but tracking-label is missing, the message is still replaced
        // and the label stays empty.
        if(DynamicConfigManager.isInExperiment(this, "invite-body")) {
            if(DynamicConfigManager.hasExperimentValues(this, "invite-body")) {
                JSONObject experimentValues = DynamicConfigManager.getExperimentValueFromJson(this, "invite-body");
                try {
                    message = experimentValues.getString("inviteMessage");
                    trackingLabel = experimentValues.getString("tracking-label");
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs for every enrolled user, even without values, in which case the label sent is
            // empty.
            mSharedDelegate.mTracker.setCustomVar(4, "invite-body", trackingLabel, 3);
        }

        // The field now holds text other than the placeholder, so a later doReply sends it.
        mMsgTextField.setText(message);

        Button inviteButton = (Button)findViewById(R.id.invite);
        inviteButton.setClickable(false);

        Preferences.setInvitedThread(this, mThreadId);
        
        GoogleAnalyticsTracker.getInstance().trackEvent("Invitation", "send", "conversation invite", 0);

        updateListView();
    }

    /**
     * Fills the prompt text and plays the invite bar's animation. The invite bar replaces the
     * reply bar when the animation starts, and they swap back when it ends.
     */
    private void showInvitePrompt() {
        setInvitationPrompt();
        mInviteBar = (LinearLayout)findViewById(R.id.invite_bar);
        mReplyBar = (LinearLayout)findViewById(R.id.conversation_reply_bar);

        //setup animation
        Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.invite_bar_animate_in_out);
        slideInAnimation.setFillEnabled(false);
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                    mReplyBar.setVisibility(View.GONE);
                    mInviteBar.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationRepeat(Animation anim) {}
                @Override
                public void onAnimationEnd(Animation anim) {
                    mInviteBar.setVisibility(View.GONE);
                    mReplyBar.setVisibility(View.VISIBLE);
                }
            });
        mInviteBar.startAnimation(slideInAnimation);
    }

    /**
     * Copies the thread's messages back to the phone, deletes the hidden thread and closes the
     * screen.
     */
    public void onUnhideThreadClick(View v) {
        unhideThread(mThreadId);
        finish();

    }

    //sets the text in the textview thats next to the invite button
    private void setInvitationPrompt() {
        String message = new StringBuilder(getString(R.string.sms_invite_prompt_prefix)).append(" ").append(mName).append(" ").append(getString(R.string.sms_invite_prompt_suffix)).toString();
        TextView tv = (TextView)findViewById(R.id.invite_prompt_text);
        tv.setText(message);
    }

    /* unhideThread(..)
     * Move all the messages from the hidden thread into the phones MMS+SMS database,
     * then delete the hidden thread.
     */
    private int unhideThread(long threadId) {
        // Cleared first so a clash found in an earlier run does not carry over.
        mIsMessageInPhone = false;
        Cursor msgs = mSharedDelegate.mDatabase.getThread(threadId);
        startManagingCursor(msgs);

        // The cursor starts before its first row, so the loop visits each message once.
        while(msgs.moveToNext()) {
            int msgId = msgs.getInt(msgs.getColumnIndex("_id"));
            unhideSMS(msgId);
        }

        // Passes on the hidden store's deleteThread result once every message has been copied.
        return mSharedDelegate.mDatabase.deleteThread(threadId);
    }

    /*
     * get the msg through its ID and insert it into the phone's database
     */
    private Uri unhideSMS(long messageId) {
        Cursor c = mSharedDelegate.mDatabase.getSMS(messageId);
        c.moveToFirst();
        ContentValues cv = new ContentValues();

        // original_id is kept only for the clash checks below and is removed before the insert.
        cv.put("original_id", c.getLong(c.getColumnIndex("original_id")));
        // No thread_id: the app's thread ids are its own, and the phone files the message by address.
        cv.put("address", c.getString(c.getColumnIndex("address")));
        cv.put("person", c.getString(c.getColumnIndex("person")));
        cv.put("date", c.getLong(c.getColumnIndex("date")));
        cv.put("protocol", c.getInt(c.getColumnIndex("protocol")));
        cv.put("read", c.getInt(c.getColumnIndex("read")));
        cv.put("status", c.getInt(c.getColumnIndex("status")));
        cv.put("type", c.getInt(c.getColumnIndex("type")));
        cv.put("reply_path_present", c.getInt(c.getColumnIndex("reply_path_present")));
        cv.put("subject", c.getString(c.getColumnIndex("subject")));
        cv.put("body", c.getString(c.getColumnIndex("body")));
        cv.put("service_center", c.getString(c.getColumnIndex("service_center")));
        cv.put("locked", c.getInt(c.getColumnIndex("locked")));
        cv.put("error_code", c.getInt(c.getColumnIndex("error_code")));
        cv.put("seen", c.getInt(c.getColumnIndex("seen")));

        Uri insertedUri;
        if(isOriginalSmsIdUsed(cv) && !mIsMessageInPhone) {
            if(isSmsSameOnPhone(cv)) {
                insertedUri =  Uri.parse("content://sms/"+c.getLong(c.getColumnIndex("original_id")));
                // The hidden-store cursor is closed here because this early return skips the close
                // further down.
                c.close();
                return insertedUri;
            } else {
                // We now know the OriginalId is used, but not by an identical message
                // Dont test for it again
                mIsMessageInPhone = true;
            }
        }

        //Now we know that the message didnt exist and need to put it into the phones database
        // When no clash was found, the message goes back under its original row id. Otherwise the
        // provider assigns a new one. original_id is removed in both cases before the insert.
        if(!mIsMessageInPhone) {
            cv.put("_id", c.getLong(c.getColumnIndex("original_id")));
            cv.remove("original_id");
        } else {
            cv.remove("original_id");
        }
        c.close();
        // The phone's SMS store takes the insert; its combined mms-sms view refuses inserts.
        insertedUri =  getContentResolver().insert(Uri.parse("content://sms/"), cv);

        return insertedUri;
    }

    /**
     * True only when the phone has a row at the original id whose body and address both match
     * exactly; no row at that id gives false.
     */
    private boolean isSmsSameOnPhone(ContentValues cv) {
        long originalId = cv.getAsLong("original_id");
        Uri message = Uri.parse("content://sms/"+originalId);
        Cursor c = managedQuery(message, null, null, null, null);
        startManagingCursor(c);
        if(c.getCount() < 1) {
            return false;
        }
        c.moveToFirst();
        String phoneBody = c.getString(c.getColumnIndex("body"));
        String phoneAddress = c.getString(c.getColumnIndex("address"));

        String body = cv.getAsString("body");
        String address = cv.getAsString("address");
        if((body.compareTo(phoneBody) == 0) && (address.compareTo(phoneAddress) == 0)) {
            return true;
        }
        return false;
    }

    /**
     * True when any row exists at the original id, whatever its content.
     */
    private boolean isOriginalSmsIdUsed(ContentValues msg) {
        long originalId = msg.getAsLong("original_id");
        Uri message = Uri.parse("content://sms/"+originalId);
        Cursor c = managedQuery(message, null, null, null, null);
        startManagingCursor(c);

        if(c.getCount() > 0) {
            //Something with that ID exists
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles three cases. Placeholder text sends nothing. An empty number or message shows a
     * toast. Otherwise it sends, resets the field, reloads and, for a thread not yet invited,
     * shows the invite prompt.
     */
    public void doReply(View v) {
        String msg = mMsgTextField.getText().toString();
        if(msg.compareTo(getString(R.string.sms_default_prefill)) == 0) {
            // Send nothing
        } else if(mNumber.length() < 1 || msg.length() < 1) {
            // Sending null-number or null-msg
            Toast.makeText(getBaseContext(), getString(R.string.reply_send_all_field_required), Toast.LENGTH_SHORT).show();
        } else {
            sendSms(msg);

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mMsgTextField.getWindowToken(), 0);

            mMsgTextField.setText(getString(R.string.sms_default_prefill));
            mMsgTextField.clearFocus();

            GoogleAnalyticsTracker.getInstance().trackEvent("Process SMS", "send", "click", 0);

            updateListView();

            //Thread hasn't been invited yet, give invitation prompt
            if (!Preferences.hasInvitedThread(this, mThreadId)) {
            	 showInvitePrompt();
            }
        }
    }

    /**
     * Stores the outgoing message as type 2 with the current time, so it shows as "Me". It reloads
     * the list so the message appears before sending, and returns the new row id.
     */
    private long writeSMSToHiddenThread(String msg) {
        ContentValues cv=new ContentValues();
        cv.put("thread_id", mThreadId);
        cv.put("address", mNumber);
        cv.put("date", Calendar.getInstance().getTimeInMillis());
        cv.put("protocol", "0");
        cv.put("read", "0");
        cv.put("type", "2");
        cv.put("reply_path_present", "0");
        cv.put("body", msg);

        long rowId = mSharedDelegate.mDatabase.writeSMStoDB(cv);
        updateListView();
        return rowId;
    }

    /**
     * Writes the message to the hidden store first, because its row id goes into the broadcast
     * that reports the send result.
     */
    private void sendSms(String message) {
        String SENT_SMS_ACTION = "com.galtetor.sms.views.sms.conversationviewactivity.SENT_SMS_ACTION";
        long rowId = writeSMSToHiddenThread(message);
        Intent sentIntent = new Intent(SENT_SMS_ACTION);
        sentIntent.putExtra("_id", rowId);
        SmsManager sms = SmsManager.getDefault();

        // Splits text too long for one SMS; with the standard 7-bit alphabet, a 200-character
        // message gives 2 parts and so 2 PendingIntents.
        ArrayList<String> dividedMessages = SmsManager.getDefault().divideMessage(message);
        int numParts = dividedMessages.size();


        // The list holds one sent PendingIntent per part.
        ArrayList<PendingIntent> sentPis = new ArrayList<PendingIntent>(numParts);

        // one sent intent per message part
        for(int i = 0; i < numParts; i++) {
            // The row id as request code gives each message its own PendingIntent; its parts
            // share it, so every part reports with the same broadcast and row id.
            sentPis.add(PendingIntent.getBroadcast(this, (int) rowId,
                                                   sentIntent,
                                                   PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // A null service center uses the default one, and null delivery intents mean no delivery
        // reports are requested.
        sms.sendMultipartTextMessage(mNumber, null, dividedMessages, sentPis, null);
    }

    /**
     * Closes the conversation; the View parameter lets a layout click attribute call it.
     */
    public void finishThis(View v) {
        finish();
    }

    /**
     * Caches a recycled row's child views so getView need not look them up again.
     */
    static class ViewHolder {
        public TextView from;
        public TextView date;
        public TextView body;
        public LinearLayout holder;
    }
}
