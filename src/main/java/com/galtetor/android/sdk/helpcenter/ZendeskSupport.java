/*
 * Builds a support request and submits it as a form-encoded HTTPS POST. Callers set the email,
 * subject and description with initSupportRequest, then call setTags to add device tags and a
 * device-information footer, and may add more tags or footer sections. sendSupportRequest then
 * encodes everything and blocks on network I/O, so it has to run off the main thread. Tags are
 * kept as one space-separated string of key:value tokens, and the footer is added after the
 * description at send time.
 */
package com.galtetor.android.sdk.helpcenter;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.galtetor.android.sdk.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class ZendeskSupport {

    public String subject;
    public String fromEmail;
    public String description;

    /**
     * Space-separated tokens; it starts empty and is only ever appended to.
     */
    private String tags = "";
    private String descriptionFooter = "";
    private Context context;


    private boolean isPremium;
    private String uuid;
    private static String dir = "/requests/mobile_api/create.json";

    private final static boolean DEBUG = false;
    private final static String TAG = "ZendeskSupport";

    public ZendeskSupport(Context ctx, String uuid) {
        this(ctx, uuid, false);

    }

    public ZendeskSupport(Context ctx, String uuid, boolean isPremium) {
        this.context = ctx;
        this.uuid = uuid;
        this.isPremium = isPremium;
    }

    public void initSupportRequest(String fromEmail, String subject, String description) {
        this.fromEmail = fromEmail;
        this.subject = subject;
        this.description = description;
    }

    // Default tags
    public void setTags() {

        // A null version is replaced with "none" before replace is called on it below.
        String app_version = Util.getAppVersion(this.context);
        if (app_version == null) {
            app_version = "none";
        }

        String app_name = this.context.getPackageName();


            // Spaces become underscores because a space separates tags: a model "Pixel 7" becomes
            // model:Pixel_7. Each token ends with a trailing space.
            this.tags += "model:" + Build.MODEL.replace(' ', '_') + " ";
            this.tags += "device:" + Build.DEVICE.replace(' ', '_') + " ";
            this.tags += "firmware:" + Build.VERSION.RELEASE.replace(' ', '_') + " ";
            this.tags += "app_version:" + app_version.replace(' ', '_') + " ";
            // uuid must be non-null, because replace is called on it here and again in the footer.
            this.tags += "uuid:" + this.uuid.replace(' ', '_') + " ";
            if (this.isPremium) {
                this.tags += "support:premium ";
            }
        this.tags += "os:android ";
            this.tags += "app_name:" + app_name + " ";
        
           
        // Three-letter ISO 639-2 code, for example eng for English.
        String lang = Locale.getDefault().getISO3Language();
        this.tags += "device-language:" + lang + " ";


        // Appended rather than assigned, so calling setTags a second time adds a second footer as
        // well as repeated tags.
        this.descriptionFooter += createDescriptionFooter();
    }

    // Tags format: "tag_1 tag_2 tag_3:properties"
    public ZendeskSupport addTag(String tag) {
        if (tag != null) {
            tag = tag.trim().replace(' ', '_');
            extendTags(tag);
        }
        return this;
    }

    public void appendDescriptionFooter(String descFooter) {
        // Each section starts with a separator rule, and the sections follow the
        // general-information block only if setTags ran first.
        this.descriptionFooter += "\n\n================\n\n" + descFooter + "\n\n";
    }

    /**
     * Both parts are trimmed and their spaces turned into underscores, and a null key or property
     * adds nothing: (" plan ", "gold tier") gives plan:gold_tier.
     */
    public ZendeskSupport addTag(String key, String property) {
        if (key != null && property != null) {
            key = key.trim().replace(' ', '_');
            property = property.trim().replace(' ', '_');
            String tag = key + ":" + property;
            extendTags(tag);
        }
        return this;
    }

    private void extendTags(String tag) {
        tag = tag.trim();
        // The leading space keeps tokens apart; after setTags the string already ends in a space,
        // so two spaces come before the first added tag.
        this.tags += " ";
        this.tags += tag;
    }


    private String createDescriptionFooter() {

        String app_version = Util.getAppVersion(this.context);
        if (app_version == null) {
            app_version = "none";
        }

        String app_name = this.context.getPackageName();

        // Plain-text block that is appended to the user's description when the request is sent.
        String descFooter = "\n\nGeneral Information\n==============\n\n";
     
        if (this.isPremium) {
            descFooter += "Lockbox Plus \n";
        }

        descFooter += "model: " + Build.MODEL + " \n";
        descFooter += "device: " + Build.DEVICE + " \n";

            descFooter += "firmware: " + Build.VERSION.RELEASE + " \n";
            descFooter += "app_version: " + app_version + " \n";
            descFooter += "uuid: " + this.uuid.replace(' ', '_') + " \n";
            descFooter += "os: android \n";
            descFooter += "app_name: " + app_name + " \n";

        String lang = Locale.getDefault().getISO3Language();
        descFooter += "device-language: " + lang + "\n";

        //Kernel info
        descFooter += "Kernel: " + System.getProperty("os.name") + " ~ " + System.getProperty("os.version");

        return descFooter;
    }

    public boolean isInputValid() {
        // Only the description has to be non-empty; an empty email or subject still passes as long
        // as it is not null.
        return this.fromEmail != null && this.subject != null && description != null && !this.description.equals("");
    }

    public boolean sendSupportRequest() {
        HttpURLConnection conn = null;
        try {
            String server = "helpdesk.example";

            // The footer is joined to the user's text before URL-encoding, so both travel as one
            // description parameter.
            String reqDesc = "description=" + URLEncoder.encode(description + this.descriptionFooter, "UTF-8");
            String reqEmail = "email=" + URLEncoder.encode(fromEmail, "UTF-8");
            String reqSubject = "subject=" + URLEncoder.encode(subject, "UTF-8");
            String reqTag = "set_tags=" + URLEncoder.encode(tags, "UTF-8");

            String data = reqDesc + "&" + reqEmail + "&" + reqSubject + "&" + reqTag;

            String urlString = "https://" + server + dir;
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // getBytes uses the default charset, but data is all URL-encoded ASCII, so the count
            // matches the bytes that writeBytes sends.
            conn.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
            conn.addRequestProperty("X-Zendesk-Mobile-API", "1.0");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(data);
            wr.flush();
            wr.close();

            //Get Response	
            InputStreamReader isr = new InputStreamReader(conn.getInputStream());
            BufferedReader rd = new BufferedReader(isr, 8192);
            // The body is read and discarded. getInputStream throws on HTTP error statuses, so
            // reaching this point means the server accepted the request.
            while (rd.readLine() != null) {
            }
            rd.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error while, submit request", e);

            // Any failure, whether in encoding, connecting or an HTTP error, is logged and
            // reported as false.
            return false;
        } finally {
            if (conn != null) {
                // Runs on both success and failure to release the connection.
                conn.disconnect();
            }
        }
    }
}
