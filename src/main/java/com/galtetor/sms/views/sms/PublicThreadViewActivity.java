/*
 * Lists the device's SMS conversations from the public provider, one row per thread built from its
 * newest message, and lets the user move a chosen thread into the app's own Database. onResume
 * rebuilds the list only when the screen stayed on; otherwise it shows the password screen
 * instead. A confirmed list click starts a HideSmsTask. The task copies every message of the
 * thread into Database, deletes the thread from the provider, then refreshes the list and finishes
 * the activity. The running task is passed to the next instance through
 * onRetainNonConfigurationInstance, and mIsHiding blocks back presses and further clicks while it
 * runs.
 */
package com.galtetor.sms.views.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.galtetor.sms.GalteTorApplication;
import com.galtetor.sms.R;
import com.galtetor.android.sdk.broadcastreceiver.ScreenReceiver;
import com.galtetor.sms.utilities.Database;
import com.galtetor.sms.utilities.Preferences;
import com.galtetor.sms.utilities.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Here we load all the SMS from the public provider into the activity. 
 * The user can select the thread he wants to hide. HideSmsTask does
 * the work to hide the SMS.
 */
public class PublicThreadViewActivity extends ListActivity {
	private static String TAG = "PublicThreadViewActivity";
	private static boolean DEBUG = false;
	GalteTorApplication mSharedDelegate;
	ListAdapter mInboxAdapter = null;
	/**
	 * Holds the id passed to onListItemClick, which getItemId makes the provider thread_id rather
	 * than a list position.
	 */
	long mSelectedThread;
	HideSmsTask mHideTask;
	/**
	 * Set by the task's onPreExecute, or by onCreate when a running task is reattached, and
	 * cleared in onPostExecute; while true, back presses and list clicks do nothing.
	 */
	boolean mIsHiding = false;
	/**
	 * Becomes true once the stored first-hidden counter is above zero; while it is false, onCreate
	 * launches the tutorial.
	 */
	boolean mFirstSmsHidden = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mSharedDelegate = null;
        // content view must exist before the progress bar can be looked up
        setContentView(R.layout.sms_public_thread_view);
        
        // After a rotation, the previous instance's task comes back here and is rebound to this
        // instance and its new progress bar, so progress and completion reach the visible screen.
        mHideTask = (HideSmsTask) getLastNonConfigurationInstance();

        if(mHideTask != null) {
        	mHideTask.mActivity = this;
        	mHideTask.mProgressBar = (ProgressBar) findViewById(R.id.sms_public_progress_bar);
        	this.mIsHiding = true;
        	mHideTask.mProgressBar.setVisibility(View.VISIBLE);
        }
        
        this.mSharedDelegate = (GalteTorApplication) getApplicationContext();
        
        // The counter is 0 before anything happens. The tutorial writes 2, and a finished hide
        // writes 1 if it is still 0 or less, so either event makes this true on later launches.
        if(Preferences.getFirstSmsHiddenCtr(this) > 0) {
			this.mFirstSmsHidden = true;
		}       
        // Until the first hide, the tutorial explains hiding first.
        if(!this.mFirstSmsHidden) {
        	startActivity(new Intent(this, PublicTutorialViewActivity.class));
        }
    }
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns the task, or null if no hide was started, so the next instance can pick it up in
		// onCreate.
		return mHideTask;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mHideTask != null) { 
			// Clearing the reference makes onProgressUpdate and onPostExecute skip their work
			// until a new instance rebinds itself in onCreate.
			mHideTask.mActivity = null;
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// When the screen went off in the meantime, the list is not built and the password screen
		// is shown.
		if(ScreenReceiver.wasScreenOn() == false) {
			// the screen was off, so ask for the password again
			Utilities.showPasswordActivity(this);
		} else {			
			// Rebuilt on each resume so threads hidden or received in the meantime are reflected.
			updateInboxAdapter();  
		
			setListAdapter(mInboxAdapter);
		}
		
		Crittercism.leaveBreadcrumb("PublicthreadViewActivty - onResume()");
	}

	/**
	 * Builds mInboxAdapter in two passes. getConversations gives one SmsThread per thread, keyed
	 * by its newest message id. A second provider query then fetches the address of exactly those
	 * messages, and a contacts lookup turns each address into a display name. The map keeps
	 * date-descending order, so the most recent conversation is listed first.
	 */
	private void updateInboxAdapter() {
		if(DEBUG) { Log.d(TAG, "updateInboxAdapter()"); }
		
		LinkedHashMap<String, SmsThread> conversations = getConversations();		
		String[] msgIds = conversations.keySet().toArray(new String[conversations.size()]);
		Uri lastMsgs = Uri.parse("content://sms/");	
		String[] msgsProjections = {"_id", "address"};
		StringBuilder whereSb = new StringBuilder();
		// Writes one placeholder per key so the arguments in msgIds line up one to one; for
		// example, three threads give "_id=? OR _id=? OR _id=?".
		for(int i=0; i < conversations.size(); i++) {
			int lastElement = conversations.size() - 1;
			if(i != lastElement) {
				whereSb.append("_id=? OR ");				
			} else {
				whereSb.append("_id=?");
			}
		}
		String where = whereSb.toString();		
		Cursor msgCursor = managedQuery(lastMsgs, msgsProjections, where, msgIds, null);
		startManagingCursor(msgCursor);
        
		while(msgCursor.moveToNext()) {
			
			String id = msgCursor.getString(msgCursor.getColumnIndex("_id"));
			String address = msgCursor.getString(msgCursor.getColumnIndex("address"));
			
			// Result rows are matched back to their thread by message id; a row whose id is not in
			// the map is skipped.
			SmsThread t = conversations.get(id);
            if(t != null) {
                t.address = address;

                // The address is URI-encoded because it becomes a path segment of the phone-lookup
                // filter URI.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(t.address));

                String[] phonebookProjection = {
                        ContactsContract.PhoneLookup.DISPLAY_NAME
                };

                Cursor c = getContentResolver().query(uri, phonebookProjection, null, null, null);

                if(c != null) {
                    // Falls back to the raw address when no contact matches or the query returns
                    // null, and to the literal "none" when there is no address either.
                    if(c.moveToNext())
                        t.person = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    else {
                        if(t.address == null)
                            t.person = "none";
                        else
                            t.person = t.address;
                    }
                } else {
                    if(t.address == null)
                        t.person = "none";
                    else
                        t.person = t.address;
                }
                
                // Closed here because this cursor comes from getContentResolver().query and is not
                // managed by the activity, unlike the managedQuery cursors.
                if(c != null) {
                    c.close();
                }
			}
		}
		
		// Array order matches the map's insertion order, and both getView and getItemId index it
		// by list position.
		SmsThread[] threadArray = conversations.values().toArray(new SmsThread[conversations.size()]);
		mInboxAdapter = new ArrayAdapter<SmsThread>(this, R.layout.sms_conversation_item, threadArray) {
	         @Override
	         public View getView(int position, View convertRow, ViewGroup parent) {
	        	 View row = convertRow;
	        	 ViewHolder holder;
	        	 
	             // Recycled rows already carry a ViewHolder in their tag, so inflation and
	             // findViewById run only for new rows.
	             if(row == null) {
	            	 LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            	 row = inflater.inflate(R.layout.sms_public_conversation_item, parent, false);
	            	 
	            	 holder = new ViewHolder();
	            	 holder.from = (TextView) row.findViewById(R.id.thread_from);
	            	 holder.body = (TextView) row.findViewById(R.id.thread_body);
	            	 holder.date = (TextView) row.findViewById(R.id.thread_date);
	            	 
	            	 row.setTag(holder);
	             }
	             holder = (ViewHolder) row.getTag();	             
	             
	             TextView from = holder.from;
	             from.setText(threadArray[position].person);
	             
	             TextView body = holder.body;
	             body.setText(threadArray[position].snippet);
	             
	             TextView date = holder.date;
	             // date holds epoch milliseconds as read from the provider's date column as a
	             // string, so it is parsed back to a long here.
	             Date d = new Date(Long.parseLong(threadArray[position].date));
	             date.setText(d.toLocaleString());
	             
	             return row;
	         }
	         
	         @Override
	         public long getItemId(int position) {
	        	 // Returning the thread id means onListItemClick receives it as id, which is the
	        	 // value the hide task needs.
	        	 return threadArray[position].id;
	         }
		 };
		 
		 GoogleAnalyticsTracker.getInstance().trackPageView("/PublicThreadViewActivity");
	}
	
	
	/**
	 * Caches a row's three text views in its tag so getView avoids repeated lookups.
	 */
	static class ViewHolder {
        public TextView from;
        public TextView body;
        public TextView date;
	}
	
	/**
	 * Walks all provider messages newest first and keeps only the first row seen for each
	 * thread_id, which is that thread's latest message. For example, rows (thread 7, id 40),
	 * (thread 3, id 39), (thread 7, id 35) give entries 40→thread 7 and 39→thread 3. Keys are the
	 * message _id as a string because updateInboxAdapter passes them straight in as query
	 * arguments.
	 */
	private LinkedHashMap<String, SmsThread> getConversations() {
		Uri threadsSMS = Uri.parse("content://sms/");
		
		String[] projection = {"_id", "thread_id", 
				"body", "date"};
		
		// Get cursor of all Messages in Public Provider		
		Cursor publicThreadCursor = managedQuery(threadsSMS, projection, null, null, "date DESC"); 
	
		startManagingCursor(publicThreadCursor);

		if(DEBUG) { Log.d(TAG, "publicThreadCursor lengt: " + publicThreadCursor.getCount()); }
		
		LinkedHashMap<String, SmsThread> conversations = new LinkedHashMap<String, SmsThread>();
		// Needed because the map is keyed by message id, not thread id, so the map alone cannot
		// tell that a thread was already added.
		Set<Long> storedThreads = new HashSet<Long>(); // Contains all the Thread IDs which we already hold in the list
		while(publicThreadCursor.moveToNext() == true) {
			long threadId = publicThreadCursor.getLong(publicThreadCursor.getColumnIndex("thread_id"));

			// Check if threadId is already stored in HashSet
			if(!storedThreads.contains(threadId)) {
				SmsThread thread = new SmsThread();
				// fetch the id of the message
				thread.lastMessageId = publicThreadCursor.getLong(publicThreadCursor.getColumnIndex("_id"));
				thread.id = threadId;
				thread.snippet = publicThreadCursor.getString(publicThreadCursor.getColumnIndex("body"));
				thread.date = publicThreadCursor.getString(publicThreadCursor.getColumnIndex("date"));			
				
				storedThreads.add(threadId);
				conversations.put(Long.toString(thread.lastMessageId), thread);
			}
		}		
		return conversations;
	}
	
	@Override
    public void onBackPressed() {
		Crittercism.leaveBreadcrumb("PublicThreadViewActivity - onBackPressed()");
		
		// While a hide runs, back is swallowed so the activity stays open as the task's UI target.
		if(!this.mIsHiding) {
			finish();
		}
	}

	/**
	 * Called when the user selects a thread in the list.
	 * We create the AlertDialog that tells the user that we will hide all SMS from this thread.
	 */
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		// Clicks are ignored during a hide, so only one task runs at a time.
		if(!mIsHiding) {
			super.onListItemClick(l, v, position, id);
			this.mSelectedThread = id;	        	        
	    
			// Captured for the dialog callback, which hands it to the task as the activity to
			// report to.
			final PublicThreadViewActivity activity = this;
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Hide this conversation?");
			alert.setMessage("Would you like to hide the entire conversation with the selected person?\nYou can always unhide it.");		
		
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					GoogleAnalyticsTracker.getInstance().trackEvent("Process SMS", "hide", "click", 0);
					// A new task is created on every confirmation because an AsyncTask executes
					// only once. It is also stored in mHideTask so a rotation can retain it.
					mHideTask = new HideSmsTask((GalteTorApplication) GalteTorApplication.getContext(), activity);
					mHideTask.execute(mSelectedThread);
					Crittercism.leaveBreadcrumb("PublicthreadViewActivty - confirm unhide sms dialoge");
				}
			});
		
			alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					Crittercism.leaveBreadcrumb("PublicthreadViewActivty - deny unhide sms dialoge");
				}
			});    
			alert.show();
		}
    }
	
    private int hideSMS(long threadId) {
    	Uri hideThread = Uri.parse("content://sms/conversations/" + threadId);
		Cursor c = managedQuery(hideThread, null, null, null, null);
		startManagingCursor(c);
		
		Database db = this.mSharedDelegate.mDatabase;
		
		ArrayList<Long> messageIds = new ArrayList<Long>();
		
		while(c.moveToNext() == true) {
			messageIds.add(c.getLong(c.getColumnIndex("_id")));
			
			ContentValues cv = new ContentValues();
			// original_id stores the original message _id of the message (for deletion)
			cv.put("original_id", c.getLong(c.getColumnIndex("_id")));
			cv.put("thread_id", threadId);
			String address = c.getString(c.getColumnIndex("address"));
			cv.put("address", address);
			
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
			
			if(c.getColumnIndex("error_code") > -1) cv.put("error_code", c.getInt(c.getColumnIndex("error_code")));
			if(c.getColumnIndex("seen") > -1) cv.put("seen", c.getInt(c.getColumnIndex("seen")));
						
			db.writeSMStoDB(cv);			
		}	
				
		Uri CONVERSATION_URI = Uri.parse("content://sms/conversations/");
		
		//	delete thread in public SMS db
		int numDeleted = getContentResolver().delete(ContentUris.withAppendedId(CONVERSATION_URI, threadId), null, null);
		
		if(!this.isThreadDeleted(threadId)) {
			Toast.makeText(this, "thread is not deleted from public SMS", Toast.LENGTH_LONG).show();
		}
		
		if(!this.isSmsDeleted(messageIds.toArray(new Long[] {}))) {
			Toast.makeText(this, "SMS is not deleted from public SMS", Toast.LENGTH_LONG).show();
		}
		
		updateInboxAdapter();
		setListAdapter(mInboxAdapter);
		
		return numDeleted;
	}
    
    /**
     * Here we check all messageId and see if this messages still exist in the public database.
     * @param messageIds
     * @return Returns true if this messageIds are not in the public database.
     */
    private boolean isSmsDeleted(Long[] messageIds) {
    	
    	boolean isSmsDeleted = true;
    	for(Long messageId : messageIds) {
			Uri hiddenSms = Uri.parse("content://sms/" + messageId);
			
			Cursor c = managedQuery(hiddenSms, null, null, null, null);
			startManagingCursor(c);
			while(c.moveToNext()) {
				isSmsDeleted = false;
			}			
		}
    	
    	return isSmsDeleted;
    }
    
    /**
     * Here we check if threadId still exist in the public database, if yes the method will return false.
     * @param threadId
     * @return Returns true if thread does not exist in public database.
     */
    private boolean isThreadDeleted(long threadId) {
    	// Queries all conversations and returns false if any row's thread_id equals threadId. It
    	// returns true otherwise, including when the provider has no conversations.
    	boolean hasThreads = true;    	
    	
    	Uri hiddenThread = Uri.parse("content://sms/conversations/");
		Cursor c = managedQuery(hiddenThread, new String[]{"thread_id AS _id",
				"thread_id", "snippet", 
				"msg_count"}, null, null, null);
		startManagingCursor(c);

		while(c.moveToNext()) {
			long t = c.getLong(c.getColumnIndex("thread_id"));
			if(t == threadId) {
				hasThreads = false;				
			}
		}
		return hasThreads;
    }
    
    /**
     * One list row, taken from a thread's newest message. id is the thread_id, lastMessageId is
     * the message _id used as the map key, and person is the display text derived from address.
     */
    protected class SmsThread {
		long id;
		String date;
		int msgCount;
		String address;
		String snippet;
		String person;
		boolean read;
		Uri picture;
		long lastMessageId;
		
		@Override
        public String toString() {
	         return 
	         "thread: " + id + ", " +
	         "date: " + date + ", " +
	         "addess: " + address + ", " +
	         "snippet: " + snippet + ", " +
	         "person: " + person;
        }
	}
    
    /**
     * Takes a View so it can be bound as a click handler. Delegating to onBackPressed means it
     * also does nothing during a hide.
     */
    public void finishThis(View v) {
    	this.onBackPressed();
    }
    
    public void openThreadView(View v) {
    	Intent i = new Intent(this, ThreadViewActivity.class);
    	startActivity(i);    	
    }    
    
    private void printThreadToDebugLog(long id) {
    	Uri threadsSMS = Uri.parse("content://sms/conversations/" + id);
		Cursor c = managedQuery(threadsSMS, null, null, null, null);
		
		startManagingCursor(c);
    }
    
    private void printSMStoDebugLog(long messageId) {
    	Uri threadsSMS = Uri.parse("content://sms/" + messageId);
		Cursor c = managedQuery(threadsSMS, null, null, null, null);
		startManagingCursor(c);
		
		c.moveToFirst();
    }
    
    /**
     * Copies every message of one public thread into Database and then deletes the thread from the
     * provider, reporting progress to whichever activity is bound in mActivity. The progress
     * maximum is the message count plus 3: each copied message adds 1 and the deletion adds 3, so
     * 5 messages end at 8 of 8.
     */
    private class HideSmsTask extends AsyncTask<Long, Integer, Integer> {
    	Activity mActivity;
    	/**
    	 * Initialised from the enclosing instance that created the task; onCreate replaces it
    	 * after a rotation.
    	 */
    	ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.sms_public_progress_bar);
    	/**
    	 * Application context used for provider access and preferences in doInBackground.
    	 */
    	GalteTorApplication mContext;
    	
    	public HideSmsTask(GalteTorApplication application, Activity activity) {
    		mActivity = activity;
    		mContext = application;
    	}
    
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		mIsHiding = true;
    		mProgressBar.setVisibility(View.VISIBLE);
    		Crittercism.leaveBreadcrumb("HideSmsTask - onPreExecute()");
    	}
    	
    	@Override
    	protected Integer doInBackground(Long... params) {
    		
    		// Only params[0] is used; when no argument is passed, nothing is hidden and -1 is
    		// returned.
    		if(params.length > 0) {
    			long threadId = params[0];
    			Crittercism.leaveBreadcrumb("HideSmsTask - doInBackGround: start");
    			Uri hideThread = Uri.parse("content://sms/conversations/" + threadId);
    			Utilities.log("PublicThreadViewActivity.java", "hide Thread " + hideThread);
    			
    			
    			Utilities.log("PublicThreadViewActivity.java", "mContext " + this.mContext);
    			Cursor c = mContext.getContentResolver().query(hideThread, null, null, null, null);
    			
    			Database db = mSharedDelegate.mDatabase;
    			
    			// Resolved from the first message's address and reused for every later message, so
    			// the whole conversation ends up under one private thread id.
    			long internalThreadId = -1;

    			this.mProgressBar.setMax(c.getCount() + 3);
    			
    			while(c.moveToNext() == true) {
    				String address = c.getString(c.getColumnIndex("address"));
    				if(internalThreadId == -1) { internalThreadId = db.getPrivateThreadId(address); }
    				
    				ContentValues cv = new ContentValues();
    				
    				// original_id stores the original message _id of the message (for deletion)
    				cv.put("original_id", c.getLong(c.getColumnIndex("_id")));
    				cv.put("thread_id", internalThreadId);
    				cv.put("address", address);
    				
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
    				
    				if(c.getColumnIndex("error_code") > -1) cv.put("error_code", c.getInt(c.getColumnIndex("error_code")));
    				if(c.getColumnIndex("seen") > -1) cv.put("seen", c.getInt(c.getColumnIndex("seen")));
    							
    				db.writeSMStoDB(cv);
    				
    				this.publishProgress(1);
    			}
    			// Close cursor, because now we will delete all messages of this thread from the public
    			// content://sms ContentProvider
    			c.close();
    					
    			Uri CONVERSATION_URI = Uri.parse("content://sms/conversations/");

    			// delete thread in public SMS db
    			int numDeleted = mContext.getContentResolver().delete(ContentUris.withAppendedId(CONVERSATION_URI, threadId), null, null);
    			// Adds the last 3 units that setMax reserved beyond the message count.
    			this.publishProgress(3);

    			if(!isThreadDeleted(threadId)) {
    			}

    			// Set Preference key if this is the first hidden SMS
    			if(Preferences.getFirstSmsHiddenCtr(mContext) <= 0) {
    				Preferences.setFirstSmsHiddenCtr(mContext, 1);
    			}
    			
    			GoogleAnalyticsTracker.getInstance().trackEvent("Process SMS", "hide", "success", numDeleted);
    			Crittercism.leaveBreadcrumb("HideSmsTask - doInBackground: end");
    			// Returns the provider's delete count, which is passed on to onPostExecute.
    			return numDeleted;
    		}
    		
    		return -1;
    	}
    	
    	@Override
    	protected void onProgressUpdate(Integer... values) {
    		// mActivity is null between onDestroy and the next onCreate; updates published in that
    		// gap are dropped, not queued.
    		if(mActivity != null) {
    			super.onProgressUpdate(values);
    			
    			// Each published value is added to the current progress rather than set, so the
    			// values act as increments.
    			this.mProgressBar.setProgress(this.mProgressBar.getProgress() + values[0]);
    		}
    	}
    	
        @Override
        protected void onPostExecute(Integer result) {
        	if(mActivity != null) {
    	        super.onPostExecute(result);
    	        // mActivity is the screen shown now, which after a rotation is not the one that
    	        // started this task.
    	        PublicThreadViewActivity activity = (PublicThreadViewActivity) mActivity;
    	        // Cleared on the current activity so its back button and list respond again.
    	        activity.mIsHiding = false;
        		this.mProgressBar.setVisibility(View.GONE);
    			
    	        // Refreshed on the current activity, which after a rotation is a different
    	        // instance than the one that started the task.
    	        activity.updateInboxAdapter();
    	        
    	        activity.setListAdapter(activity.mInboxAdapter);   
    	        Crittercism.leaveBreadcrumb("HideSmsTask - onPostExecute");
    	        // The list screen closes after each hide that completes while an activity is
    	        // bound.
    	        mActivity.finish();
        	}
        }
    }
}
