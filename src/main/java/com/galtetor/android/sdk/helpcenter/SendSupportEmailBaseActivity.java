/*
 * Base screen for a support-request form that sends through ZendeskSupport. When the send handler
 * runs, it reads the form fields into static strings, derives a subject, loads them into zendesk,
 * adds the default tags and validates, coloring the labels of empty fields. Valid input starts an
 * AsyncTask that posts the request off the main thread and locks the back and send buttons until
 * it finishes. The view fields must be bound by initDefaultFields and zendesk must be assigned
 * before sendSupportRequest runs, because both are used there without null checks.
 */
package com.galtetor.android.sdk.helpcenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galtetor.android.sdk.R;

public class SendSupportEmailBaseActivity extends Activity {
    protected ZendeskSupport zendesk;
    protected boolean isSending;

    private static String TAG = "SendSupportEmailActivity";

    /**
     * Cleared while a request is in flight so that onBackPressed ignores the press, and set again
     * in onPostExecute.
     */
    protected boolean isBackButtonActive = true;

    protected EditText fromInputField;
    protected EditText textInputField;
    protected TextView fromInputLabel;
    protected TextView textInputLabel;
    protected Button sendButton;
    /**
     * Static, so these values are shared by all instances and last for the life of the process;
     * fillEmailInoutField shows the FROM_EMAIL from an earlier send.
     */
    protected static String DESCRIPTION;
    protected static String FROM_EMAIL;
    protected static String SUBJECT;

    protected static boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        if (this.isBackButtonActive) {
            super.onBackPressed();
        }
    }

    public void sendSupportRequest(View v) {
        getFormFields();
        // The subject is the first 50 characters of the description: a 120-character description
        // gives characters 0 to 49, and a 30-character one is used whole.
        int MAX_SUBJECT_LENGTH = 50;
        if (DESCRIPTION != null) {
            if (DESCRIPTION.length() > MAX_SUBJECT_LENGTH) {
                SUBJECT = DESCRIPTION.substring(0, MAX_SUBJECT_LENGTH);
            } else {
                SUBJECT = DESCRIPTION;
            }
        } else {
            // Fallback subject used only when no description was read.
            SUBJECT = "Lockbox support request";
        }
        zendesk.initSupportRequest(FROM_EMAIL, SUBJECT, DESCRIPTION);
        // setTags appends to the tag string and the footer on every call, so repeated sends
        // through the same zendesk object add the device tags again.
        zendesk.setTags();

        // Colors the labels and shows a toast when input is invalid; its return value is ignored
        // here, and validity is checked again on the next line.
        highlightInutFields();
        if (zendesk.isInputValid()) {
            // The network call runs in doInBackground on a worker thread, while onPreExecute and
            // onPostExecute run on the UI thread.
            new SendSupportRequest(sendButton).execute();
        }
    }

    public void hideKeyboard(View v) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the problem text field's window token, so that view must be in the current layout
        // or findViewById returns null.
        imm.hideSoftInputFromWindow(findViewById(R.id.help_problem_text).getWindowToken(), 0);
    }

    protected void getFormFields() {
        FROM_EMAIL = getTextInput(R.id.help_from_field);
        DESCRIPTION = getTextInput(R.id.help_problem_text);
    }

    protected View getDefaultBody() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout params of the XML root are not applied until the
        // caller adds the view to a container.
        return inflater.inflate(R.layout.helpcenter_send_support_body, null);
    }

    protected void initDefaultFields() {
        this.fromInputField = (EditText) findViewById(R.id.help_from_field);
        this.textInputField = (EditText) findViewById(R.id.help_problem_text);
        this.fromInputLabel = (TextView) findViewById(R.id.help_from_label);
        this.textInputLabel = (TextView) findViewById(R.id.help_problem_label);
        this.sendButton = (Button) findViewById(R.id.help_send_button);
    }

    /**
     * Fills the field from static FROM_EMAIL, or from an empty string if that is null; an existing
     * address is shown gray and turns black only while the field has focus.
     */
    protected void fillEmailInoutField(String str_email) {
        if (FROM_EMAIL == null) {
            FROM_EMAIL = "";
        } else {
            this.fromInputField.setTextColor(getResources().getColor(R.color.gray_dark));
        }
        this.fromInputField.setText(FROM_EMAIL);
        this.fromInputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    SendSupportEmailBaseActivity.this.fromInputField.setTextColor(Color.BLACK);
                } else {
                    SendSupportEmailBaseActivity.this.fromInputField.setTextColor(getResources().getColor(R.color.gray_dark));
                }
            }
        });

    }

    /**
     * Returns true and resets both labels to gray when input is valid; otherwise it marks each
     * empty field's label red on its own and shows a toast asking the user to fill the fields.
     */
    protected boolean highlightInutFields() {
        boolean isValid = false;
        if (zendesk.isInputValid()) {
            this.fromInputLabel.setTextColor(getResources().getColor(R.color.gray_dark));
            this.textInputLabel.setTextColor(getResources().getColor(R.color.gray_dark));
            isValid = true;
        } else {
            // Text input
            if (zendesk.description.length() == 0) {
                this.textInputLabel.setTextColor(Color.RED);
            } else {
                this.textInputLabel.setTextColor(getResources().getColor(R.color.gray_dark));
            }
            // Email
            if (zendesk.fromEmail.length() == 0) {
                this.fromInputLabel.setTextColor(Color.RED);
            } else {
                this.fromInputLabel.setTextColor(getResources().getColor(R.color.gray_dark));
            }
            Toast.makeText(this, this.getString(R.string.support_input_fillout_fields), Toast.LENGTH_SHORT).show();
        }
        return isValid;
    }

    private String getTextInput(int inputFieldId) {
        EditText inputField = (EditText) findViewById(inputFieldId);
        return inputField.getText().toString();
    }

    /**
     * Declared as an inner class so it can reach the activity's fields and methods; it keeps its
     * own reference to the button that was passed in.
     */
    protected class SendSupportRequest extends AsyncTask<Void, Void, Boolean> {
        Button sendButton;

        public SendSupportRequest(Button sendButton) {
            this.sendButton = sendButton;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks back navigation so the user cannot leave the screen while the request is
            // being sent.
            isBackButtonActive = false;

            textInputField.setTextColor(getResources().getColor(R.color.gray_light));
            fromInputField.setTextColor(getResources().getColor(R.color.gray_light));

            isSending = true;
            sendButton.setText(R.string.button_sending);
            // Stops a second submission while this one is running.
            sendButton.setClickable(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return zendesk.sendSupportRequest();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            isBackButtonActive = true;
            if (success) {
                // Doesn't actualy confirm that mail was sent but just that successfuly connected to the Server
                Toast.makeText(getApplicationContext(), getString(R.string.help_support_send_success), Toast.LENGTH_LONG).show();
                // Closes the form only after a successful send.
                finish();
            } else {
                // connection fail here
                Toast.makeText(getApplicationContext(), getString(R.string.help_support_send_fail), Toast.LENGTH_LONG).show();
                // Re-enables the button and relabels it so the user can retry with the text still
                // in the fields.
                isSending = false;
                sendButton.setClickable(true);
                sendButton.setText(getString(R.string.button_send_again));
                textInputField.setTextColor(Color.BLACK);
                fromInputField.setTextColor(getResources().getColor(R.color.gray_light));
            }

        }
    }

}
