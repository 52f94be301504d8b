/*
 * Rewrites one contact inside the locally stored contact-storage XML and hands the result to the
 * server. run calls refreshContactStorage, loads the stored bytes, and streams them through a SAX
 * parser into a ContactXmlHandler. The handler re-serializes every element, swaps in this task's
 * display name and phone number, and uploads the result when the document ends. Failures before or
 * during parsing report status 300 and show a toast on the main thread.
 */
package org.belrito.iris.calls;

import android.util.Xml;

import com.belrito.android.util.AppLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HttpResponseListener;
import org.belrito.iris.util.Utils;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * The handler reads these through its task reference: the record supplies the id and display name,
 * phoneNumber is the home phone text, trailer is raw text placed before the closing contacts tag,
 * and listener receives the final 200 or 300 status.
 */
class ContactStorageTask implements Runnable {
    final ContactsManager manager;
    final ContactRecord record;
    final String phoneNumber;
    final String trailer;
    final HttpResponseListener listener;

    ContactStorageTask(
            ContactsManager manager,
            ContactRecord record,
            String phoneNumber,
            String trailer,
            HttpResponseListener listener) {
        this.manager = manager;
        this.record = record;
        this.phoneNumber = phoneNumber;
        this.trailer = trailer;
        this.listener = listener;
    }

    @Override
    public void run() {
        HttpManager.getInstance().refreshContactStorage();
        byte[] contactsStorage = Utils.loadContactStorage();
        SAXParserFactory spf;
        try {
            spf = SAXParserFactory.newInstance();
            // With namespace processing off, the handler sees element and attribute names exactly
            // as written in qName, and it matches on those names.
            spf.setFeature("http://xml.org/sax/features/namespaces", false); // Avoid namespace
            spf.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
            // Do not resolve external entities
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            SAXParser sp = spf.newSAXParser();
            String contactId = record.getContactId();

            // Write updated contact to XML
            StringWriter writer = new StringWriter();
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            ContactXmlHandler handler = new ContactXmlHandler(this, serializer, contactId, writer);
            // A null storage array makes this constructor throw, and the catch below then handles
            // it as a parse error.
            InputStream stream = new ByteArrayInputStream(contactsStorage);
            InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            InputSource source = new InputSource(reader);
            source.setEncoding("UTF-8");
            // Parsing blocks this thread through the handler's endDocument, which waits for the
            // upload callback before returning.
            sp.parse(source, handler);
        } catch (Exception e) {
            if (contactsStorage != null) {
                AppLog.logDebug("ContactsManager", "Unable to parse Contact Storage XML : " + new String(contactsStorage));
            }
            manager.mainHandler.post(new ParseErrorToast(this));
            listener.onStatusChanged(300);
            AppLog.logException("ContactsManager", e.getMessage(), e);
        }
    }
}
