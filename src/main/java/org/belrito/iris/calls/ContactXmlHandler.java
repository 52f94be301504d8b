/*
 * SAX handler that copies the contact-storage XML element by element into an XmlSerializer backed
 * by a StringWriter, editing only the contact whose id attribute matches. Inside that contact, the
 * display_name text and the text of a home_phone element are replaced with the task's values, and
 * either one is appended if the contact lacked it. Every timestamp attribute is refreshed. In
 * endDocument the finished text is uploaded, and the parsing thread waits on the manager's
 * storageLock until UploadResponseCallback sets succeeded and notifies.
 */
package org.belrito.iris.calls;

import com.belrito.android.util.AppLog;

import java.io.StringWriter;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.DateFormatter;
import org.belrito.iris.util.Utils;
import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlSerializer;

class ContactXmlHandler extends DefaultHandler2 {
    final ContactStorageTask task;
    final XmlSerializer serializer;
    final String contactId;
    final StringWriter writer;

    /**
     * Holds the last refreshed timestamp value written anywhere in the document. It stays null if
     * no element carries one, and it is sent with the upload.
     */
    public String timestamp;
    boolean succeeded = false;
    /**
     * These flags track position inside the matched contact; the two Written flags are never
     * reset, so once set they stay set for the rest of the parse.
     */
    boolean inTargetContact = false;
    boolean inDisplayName = false;
    boolean inHomePhone = false;
    boolean displayNameWritten = false;
    boolean homePhoneWritten = false;
    String communicationType = null;

    ContactXmlHandler(
            ContactStorageTask task,
            XmlSerializer serializer,
            String contactId,
            StringWriter serializedContentWriter) {
        super();
        this.task = task;
        this.serializer = serializer;
        this.contactId = contactId;
        this.writer = serializedContentWriter;
    }

    @Override
    public void startDocument() {
        try {
            serializer.startDocument("UTF-8", true);
        } catch (Exception e) {
            AppLog.logException("ContactsManager", e.getMessage(), e);
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
        try {
            serializer.startTag("", qName);

            // Contact elements match case-insensitively, but the id must equal contactId exactly;
            // a contact without an id yields null, which never matches.
            if ("contact".equalsIgnoreCase(qName)) {
                String id = attributes.getValue("id");
                if (contactId.equals(id)) {
                    inTargetContact = true;
                }
            }
            if (inTargetContact && "display_name".equals(qName)) {
                inDisplayName = true;
            }

            for (int i = 0; i < attributes.getLength(); ++i) {
                String attributeName = attributes.getQName(i);
                String attributeValue = attributes.getValue(i);
                if ("timestamp".equalsIgnoreCase(attributeName)) {
                    // Example: any element carrying a timestamp attribute gets the current date, a
                    // space and the user agent, whatever its old value was.
                    attributeValue = DateFormatter.getCurrentDate() + " " + Utils.getUserAgent(); // refresh the timestamp
                    timestamp = attributeValue;
                }
                // Any element in the target contact with type home_phone arms inHomePhone so its
                // first text event is replaced; the type is also remembered for the end tag.
                if (inTargetContact && "type".equalsIgnoreCase(attributeName) &&
                        "home_phone".equalsIgnoreCase(attributeValue)) {
                    communicationType = "home_phone";
                    inHomePhone = true;
                }
                serializer.attribute("", attributeName, attributeValue);
            }
        } catch (Exception e) {
            AppLog.logException("ContactsManager", e.getMessage(), e);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        try {
            String newText = new String(ch, start, length);
            // Only the first text event after an armed start tag is replaced, because the flag is
            // cleared here; the original text is dropped.
            if (inDisplayName) {
                newText = task.record.getDisplayName();
                inDisplayName = false;
                displayNameWritten = true;
            }
            if (inHomePhone) {
                newText = task.phoneNumber;
                inHomePhone = false;
                homePhoneWritten = true;
            }
            serializer.text(newText);
        } catch (Exception e) {
            AppLog.logException("ContactsManager", e.getMessage(), e);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        try {
            if ("contact".equalsIgnoreCase(qName)) {
                // Example: a matched contact with no display_name and only a mobile communication
                // reaches here with both Written flags false, so a display_name and a home_phone
                // communication element are appended before the contact's end tag.
                if (inTargetContact) {
                    inTargetContact = false;
                    // An empty display_name element is filled at its end tag. This check keeps the
                    // name from being added a second time;
                    // the same applies to the home phone below.
                    if (!inDisplayName && !displayNameWritten) {
                        serializer.startTag("", "display_name");
                        serializer.text(task.record.getDisplayName());
                        serializer.endTag("", "display_name");
                    }
                    if (!inHomePhone && !homePhoneWritten) {
                        serializer.startTag("", "communication");
                        serializer.attribute("", "type", "home_phone");
                        serializer.text(task.phoneNumber);
                        serializer.endTag("", "communication");
                    }
                }
            } else if (inTargetContact && "display_name".equalsIgnoreCase(qName)) {
                // Covers an empty display_name, which produces no characters event, so the name is
                // written just before its end tag.
                if (!displayNameWritten) {
                    serializer.text(task.record.getDisplayName());
                    displayNameWritten = true;
                }
                inDisplayName = false;
            } else if (inTargetContact && "communication".equalsIgnoreCase(qName)) {
                // communicationType is set only for home_phone, so other communication elements
                // close unchanged; clearing it lets the next one start fresh.
                if (!homePhoneWritten && "home_phone".equalsIgnoreCase(communicationType)) {
                    serializer.text(task.phoneNumber);
                    homePhoneWritten = true;
                }
                inHomePhone = false;
                communicationType = null;
            } else if ("contacts".equals(qName) && task.trailer != null) {
                // Flushing first pushes the serializer's buffered output into the writer so the
                // trailer lands after it; the trailer goes straight into the writer and is not
                // escaped by the serializer.
                serializer.flush();
                writer.write(task.trailer); // append before the closing contacts tag
            }

            serializer.endTag("", qName);
        } catch (Exception e) {
            AppLog.logException("ContactsManager", e.getMessage(), e);
        }
    }

    @Override
    public void endDocument() {
        try {
            serializer.endDocument();
            serializer.flush();

            String content = writer.toString();
            final DatabaseManager dbManager = ((IrisApp) task.manager.context.getApplicationContext()).getDatabase();
            // setContactStorage is called while holding storageLock, so a callback on another
            // thread cannot notify until wait releases the lock; succeeded is read only after
            // waking.
            synchronized (task.manager.storageLock) {
                HttpManager.getInstance().setContactStorage(timestamp, content,
                        new UploadResponseCallback(this, dbManager, content));
                task.manager.storageLock.wait();
            }
            if (!succeeded) {
                task.manager.mainHandler.post(new StorageErrorToast(this));
            }

            // 200 reports a confirmed upload; 300 covers a server error, a transport failure, or
            // an exception in this method.
            task.listener.onStatusChanged(succeeded ? 200 : 300);
        } catch (Exception e) {
            AppLog.logException("ContactsManager", e.getMessage(), e);
            task.listener.onStatusChanged(300);
        }
    }
}
