/*
 * Prepares Robolectric's phone services for the app. It registers a binder for the "isms" service
 * and the SMS and contacts content providers under their authorities, and offers helpers that
 * insert rows through the ContentResolver. install must run before addContact or addSms, because
 * those inserts go to the providers it registers.
 */
package com.galtetor.sms;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Binder;

import com.galtetor.stubs.phone.ContactsProvider;
import com.galtetor.stubs.phone.SmsProvider;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registers the phone's SMS store and contacts stand-ins as the phone would, and puts messages
 * and contacts into them.
 */
public class Phone {

    public static void install() {
        // The phone's SMS service, which SmsManager asks for the subscription to send on.
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
                (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                        : ReflectionHelpers.defaultValueForType(method.getReturnType().getName()));
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
        // The semicolon separates two authorities, so one SmsProvider instance serves both the sms
        // and mms-sms URIs.
        Robolectric.buildContentProvider(SmsProvider.class).create("sms;mms-sms");
        Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts");
    }

    public static void addContact(String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("number", number);
        // The contact goes in as a single row keyed by display_name and number through the
        // phone_lookup URI.
        context().getContentResolver().insert(Uri.parse("content://com.android.contacts/phone_lookup"), contact);
    }

    /** Puts a message into the phone's store: type 1 received, 2 sent. Returns its _id. */
    public static long addSms(String address, String body, long date, int type) {
        ContentValues sms = new ContentValues();
        sms.put("address", address);
        sms.put("body", body);
        sms.put("date", date);
        sms.put("type", type);
        return Long.parseLong(context().getContentResolver().insert(Uri.parse("content://sms/"), sms).getLastPathSegment());
    }

    /**
     * Every helper uses the application context of the current Robolectric sandbox.
     */
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
