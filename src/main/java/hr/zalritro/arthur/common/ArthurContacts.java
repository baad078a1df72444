/*
 * Gathers the device's contacts that have a home or work postal address and pairs each address
 * with a matching phone number, storing each address as a JSON string. collect() checks or
 * requests READ_CONTACTS, registers a contacts observer once, and starts a background task. That
 * task reads postal rows and then phone rows from the contacts provider, builds per-contact
 * records, and turns them into JSON. Back on the main thread it replaces the shared list that
 * getContacts() copies from. status() reports whether a run is in progress, finished or refused,
 * and changed() reports whether the observer has seen an edit since the last check.
 */
package hr.zalritro.arthur.common;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import hr.zalritro.arthur.common.utils.PermissionUtils;

/** Collects basic contacts providing address and originating phone number */
public class ArthurContacts {

    /**
     * Values returned by status(): IN_PROGRESS from collect() until the task posts its result,
     * IDLE before the first run and after each finished run, FORBIDDEN when the permission was
     * denied.
     */
    private final static int IN_PROGRESS = 0;
    private final static int IDLE = 1;
    private final static int FORBIDDEN = 2;

    /**
     * Internal address and phone kinds; OTHER marks rows that are dropped, so only home and work
     * entries reach the output.
     */
    private final static int HOME = 0;
    private final static int WORK = 1;
    private final static int OTHER = 2;

    private final Context mContext;
    /**
     * JSON strings from the last finished run, locked on itself because the task writes it in
     * onPostExecute while getContacts() may read it from another thread.
     */
    private final ArrayList<String> mContacts;
    /**
     * Set by the observer when the contacts provider reports a change; cleared on each read
     * through changed().
     */
    private boolean mChanged;

    private int mCollectingStatus = IDLE;
    /**
     * Created and registered on the first collection only, so repeated collect() calls do not add
     * more observers.
     */
    private ContactObserver mObserver;

    public ArthurContacts(Context context) {
        mContacts = new ArrayList<>();
        mContext = context;
    }

    private void doStartCollecting() {
        if (mObserver == null) {
            // The handler on the main looper makes onChange run on the main thread.
            mObserver = new ContactObserver(new Handler(Looper.getMainLooper()));
            mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
        }
        Logger.info(this, "Contacts collect started");
        // A new task is needed for each run, because an AsyncTask instance can be executed only
        // once.
        new CollectContactsTask(this).execute();
    }

    public boolean changed(int flags) {
        // The flag is read and then cleared, so two calls in a row after a single change return
        // true and then false.
        final boolean res = mChanged;
        mChanged = false;
        return res;
    }

    public void collect() {
        // A second request while a run is in progress is ignored; after IDLE or FORBIDDEN a new
        // request starts again.
        if (mCollectingStatus == IN_PROGRESS) {
            return;
        }
        Logger.info(this, "Contacts collect requested");
        // Status is set before the permission check, so a call made while the permission dialog is
        // still open is also ignored.
        mCollectingStatus = IN_PROGRESS;
        if (PermissionUtils.hasPermissions(mContext, new String[]{Manifest.permission.READ_CONTACTS})) {
            doStartCollecting();
        } else {
            PermissionUtils.requestPermissions(mContext, new String[]{Manifest.permission.READ_CONTACTS},
                    (permissions, grantResults) -> {
                        // Only the first result is checked, which matches the single READ_CONTACTS
                        // permission requested here.
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            doStartCollecting();
                        } else {
                            // On denial no task runs, so the previous contact list stays as it
                            // was.
                            mCollectingStatus = FORBIDDEN;
                        }
                    });
        }
    }

    public Object[] getContacts() {
        final Object[] ret;
        synchronized (mContacts) {
            // The copy is made under the lock, so callers get a snapshot that later runs cannot
            // change; its elements are Strings though the return type is Object[].
            ret = mContacts.toArray(new String[]{});
        }
        Logger.info(this, "*** returning " + ret.length + " raw contacts");
        return ret;
    }

    public int status() {
        return mCollectingStatus;
    }

    /**
     * Does the provider queries and JSON building in doInBackground, then hands the finished list
     * to the owner in onPostExecute.
     */
    private static class CollectContactsTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Held weakly so a pending task does not keep its owner alive; if the owner is gone, both
         * callbacks return early.
         */
        private final WeakReference<ArthurContacts> contactsRef;
        /**
         * Filled by buildJson on the background thread and copied into the owner's list on the
         * main thread only after doInBackground has returned.
         */
        private final ArrayList<String> contactJsons = new ArrayList<>();

        private CollectContactsTask(ArthurContacts contacts) {
            contactsRef = new WeakReference<>(contacts);
        }

        /**
         * Returns true for rows whose account-type-and-data-set column equals the sync account
         * string below; such a contact is then blocked for all of its later rows.
         */
        private boolean isSkypeContact(long contactId, Cursor cursor, Set<Long> skypeContacts, Map<Long, ContactRecord> contacts) {
            // The column read below is only queried on Lollipop and later; on older versions no
            // row is filtered out.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }
            boolean isSkype = "com.skype.contacts.sync".equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.ACCOUNT_TYPE_AND_DATA_SET)));
            if (isSkype) {
                skypeContacts.add(contactId);
                // Removing the id also drops any entries already collected for this contact from
                // earlier rows, so one matching row excludes the whole contact.
                contacts.remove(contactId);
            }
            return isSkype;
        }

        /**
         * Provider postal types other than home and work, including custom ones, map to OTHER and
         * are dropped by buildContactMap.
         */
        private int mapAddressType(int androidType) {
            switch (androidType) {
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                    return HOME;
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                    return WORK;
            }
            return OTHER;
        }

        /**
         * Marks the phone types that may replace a phone number that is already set, in
         * assignPhone.
         */
        private boolean isMobile(int androidType) {
            return androidType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                    || androidType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;
        }

        /**
         * Mobile numbers count as home and work mobile numbers count as work, so each phone can be
         * matched to an address of the same kind.
         */
        private int mapPhoneType(int androidType) {
            switch (androidType) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    return HOME;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                    return WORK;
            }
            return OTHER;
        }

        /**
         * One JSON string is made per address entry, not per contact, so a contact with a home and
         * a work address gives two strings with the same phone field shape.
         */
        private void buildJson(Map<Long, ContactRecord> contacts) {
            for (ContactRecord rec : contacts.values()) {
                for (ContactField addr : rec.entries) {
                    // The query only excludes null formatted addresses, so an empty string can
                    // still arrive here and is skipped.
                    if (addr.address.isEmpty()) {
                        continue;
                    }
                    try {
                        final JSONObject json = new JSONObject()
                                .put("name", labelWithType(rec.displayName, addr.kind))
                                .put("address", addr.address)
                                .put("addr_street", addr.street)
                                .put("addr_neighborhood", addr.neighborhood)
                                .put("addr_city", addr.city)
                                .put("addr_postcode", addr.postcode)
                                .put("addr_country", addr.country)
                                .put("addr_state", addr.state)
                                .put("phone", addr.phone);
                        contactJsons.add(json.toString());
                    } catch (JSONException e) {
                        // A failing entry is only printed and skipped; the other entries are still
                        // built.
                        e.printStackTrace();
                    }
                }

            }
        }

        /**
         * The cursor must already be on its first row, because the do-while reads the current row
         * before moving; doInBackground ensures this with moveToFirst.
         */
        private Map<Long, ContactRecord> buildContactMap(Cursor cursor) {
            final Map<Long, ContactRecord> contacts = new HashMap<>();
            final Set<Long> skypeContacts = new HashSet<>();
            do {
                final long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                // In a do-while, continue still runs moveToNext in the loop condition, so skipped
                // rows do not stop the loop.
                if (skypeContacts.contains(id) || isSkypeContact(id, cursor, skypeContacts, contacts)) {
                    continue;
                }
                final String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                final int addrType = mapAddressType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)));
                // OTHER is the highest kind, so this drops every address that is neither home nor
                // work.
                if (addrType >= OTHER) {
                    continue;
                }
                // Several postal rows share one contact id, so the first row creates the record
                // and later rows add entries to it.
                ContactRecord rec = contacts.get(id);
                if (rec == null) {
                    rec = new ContactRecord(name);
                    contacts.put(id, rec);
                }
                rec.addEntry(new ContactField(addrType, cursor));
            } while (cursor.moveToNext());
            return contacts;
        }

        private void addPhones(Map<Long, ContactRecord> contacts, Cursor cursor) {
            // Phone rows for contacts that have no record, because they had no home or work
            // address or were filtered out, are skipped.
            if (cursor.moveToFirst()) {
                do {
                    final long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    final ContactRecord rec = contacts.get(contactId);
                    if (rec != null) {
                        final int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        final int contactType = mapPhoneType(type);
                        final String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                        // The normalized number column can be null or empty for numbers the
                        // provider did not normalize; those rows are ignored.
                        if (phone != null && !phone.isEmpty()) {
                            rec.assignPhone(contactType, phone, isMobile(type));
                        }
                    }
                } while (cursor.moveToNext());
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // If the owner has already been collected there is nowhere to deliver results, so no
            // queries run.
            ArthurContacts instance = contactsRef.get();
            if (instance == null) {
                return 0;
            }
            Cursor cursor = null;
            Cursor phones = null;
            try {
                Logger.info("CollectContacts", "*** doInBackground started");
                final ContentResolver cr = instance.mContext.getContentResolver();
                // Selects only postal rows that have a formatted address; the projection is null,
                // so all columns are returned.
                cursor = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                        null, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS + " is not null", null, null);
                if (cursor == null) {
                    return 0;
                }

                // An empty result ends the run with no contacts; onPostExecute then replaces the
                // stored list with an empty one.
                if (!cursor.moveToFirst()) {
                    Logger.info("CollectContacts", "*** move to first failed");
                    return 0;
                }
                final Map<Long, ContactRecord> contacts = buildContactMap(cursor);
                // All phone rows are read in one query and matched to records by contact id in
                // memory.
                phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null, null, null, null);
                if (phones == null) {
                    return 0;
                }
                addPhones(contacts, phones);
                buildJson(contacts);
                Logger.info("CollectContacts", "*** doInBackground done, num contacts " + contactJsons.size());
                return contactJsons.size();
            } catch (Throwable t) {
                // Any failure is logged and the run ends with 0, but onPostExecute still stores
                // whatever strings buildJson had added before the failure.
                Logger.error("CollectContacts", t.toString(), t);
            } finally {
                // Both cursors are closed on every path, including early returns and exceptions.
                if (cursor != null)
                    cursor.close();
                if (phones != null)
                    phones.close();
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            final ArthurContacts parent = contactsRef.get();
            if (parent == null) {
                return;
            }
            // The stored list is replaced as a whole under its lock, so getContacts() sees either
            // the old or the new list, never a mix.
            synchronized (parent.mContacts) {
                parent.mContacts.clear();
                parent.mContacts.addAll(contactJsons);
            }
            // IDLE is set after every finished run, which lets the next collect() start a new
            // task.
            parent.mCollectingStatus = IDLE;
        }

        /**
         * Work addresses are told apart by a suffix on the name, for example "Ana" becomes "Ana
         * #contact-work"; home entries keep the plain name.
         */
        private String labelWithType(String name, int type) {
            if (type != WORK) {
                return name;
            }
            return name + " #contact-work";
        }

        private class ContactField {
            int kind;
            String phone;
            String address;
            String street;
            String neighborhood;
            String postcode;
            String city;
            String state;
            String country;

            /**
             * Reads the current row of the postal cursor, so it must be built while the cursor is
             * on the row being processed; the phone starts empty and is filled in later by
             * assignPhone.
             */
            ContactField(int type, Cursor cursor) {
                this.kind = type;
                this.phone = "";
                this.address = readColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
                this.street = readColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                this.neighborhood = readColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD);
                this.postcode = readColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                this.city = readColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                this.state = readColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.REGION);
                this.country = readColumn(cursor, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
            }


            private String readColumn(Cursor cursor, String columnName) {
                final String ret = cursor.getString(cursor.getColumnIndex(columnName));
                // Null columns become empty strings, so the JSON always holds string values and
                // buildJson's isEmpty check cannot hit null.
                return ret == null ? "" : ret;
            }
        }

        private class ContactRecord {
            final String displayName;
            final List<ContactField> entries;

            ContactRecord(String name) {
                this.displayName = name;
                this.entries = new ArrayList<>();
            }

            public void addEntry(ContactField entry) {
                entries.add(entry);
            }

            /**
             * A phone is written into every entry of the same kind; a mobile number replaces an
             * existing one while other numbers only fill an empty slot, so with a home landline
             * and a mobile the mobile wins whatever the row order.
             */
            void assignPhone(int contactType, String phone, boolean isMobile) {
                if (contactType == OTHER) {
                    return;
                }
                for (ContactField entry : entries) {
                    if (entry.kind != contactType) {
                        continue;
                    }
                    if (entry.phone.isEmpty() || isMobile) {
                        entry.phone = phone;
                    }
                }
            }
        }

    }

    /**
     * Registered on the contacts URI with descendants included, so edits anywhere under contacts
     * set the change flag.
     */
    private class ContactObserver extends ContentObserver {

        public ContactObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // flag is polled and reset through changed()
            Logger.info(ArthurContacts.this, "Contacts changed");
            super.onChange(selfChange);
            mChanged = true;
        }
    }
}
