/*
 * Parses an enterprise directory XML response read from a Reader into contact objects, subscriber
 * details and access numbers, and returns the total record count that the response reports. The
 * public parse method gets a namespace-aware pull parser from a private helper, then walks the
 * events in one loop. Start tags push the tracked container names onto a stack. Text events go to
 * the object that matches the stack top and the current tag. End tags pop the stack and attach
 * finished objects to their parent or to the caller's lists, and any exception in the loop is
 * logged and rethrown as NetworkProblemException.
 */
package org.belrito.iris.util;

import android.text.TextUtils;

import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.belrito.iris.datamodel.db.UCaaSSubscriberDetails;
import org.belrito.iris.datamodel.db.SpstnAccessNumber;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The utility class is design to provide xml parsing API to parse the xml stream received from
 * the server. it parses the xml stream by pulling from already loaded list of xml token by xml
 * pull parser.
 * This a singleton class, caller has to call
 * <code>XmlDirectoryParser.getInstance()</code> to get the instance of the class.
 */
public class XmlDirectoryParser
{

    /**
     * Log tag for the exceptions this parser logs; the canonical name includes the package.
     */
    private final static String TAG = XmlDirectoryParser.class.getCanonicalName();

    /**
     * Holds the single object that getInstance creates lazily; it stays null until the first call.
     */
    private static XmlDirectoryParser instance = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private XmlDirectoryParser()
    {

    }

    /**
     * This method will take instance of the {@link XmlDirectoryParser} class if it
     * is not initialized.
     * 
     * @return initialized instance of {@link XmlDirectoryParser} class.
     */
    public static XmlDirectoryParser getInstance()
    {

        if (instance == null)
        {
            instance = new XmlDirectoryParser();
        }

        return instance;

    }

    /**
     * This method parse the reader stream returned from the server to find the total records in
     * the enterprise directory.
     * 
     * @param reader stream reader to read the xml stream.
     * @param enterpriseContactList List to add the enterprise contacts.
     * @param dbEntList List to add the ucaas details of the contacts.
     * @return total available rows for contacts based on the filter set in client. 0 if
     *         it's not available.
     * @throws XsiException
     */
    public int parseDirectoryTotal(Reader reader, List<ChatContact> enterpriseContactList, List<UCaaSSubscriberDetails> dbEntList)
            throws XsiException
    {

        // A null reader throws NetworkProblemException here. If parser creation failed, the
        // returned null makes the first getEventType call throw inside the try below, which ends
        // as NetworkProblemException too.
        XmlPullParser parser = createXmlPullParser(reader);

        int totalRecords = 0;
        // Lets the catch only record the failure, so that the throw happens after the try block.
        boolean isException = false;
        // Set once the enterprise response tag opens and never reset; all text and end-tag
        // handling is skipped until then.
        boolean isInEnterprise = false;

        // Only tracked container tags are pushed, never leaf tags, so the top is always the
        // innermost tracked container, and it decides which object a leaf's text belongs to.
        Stack<String> stack = new Stack<String>();

        // Name of the most recent start tag. It is cleared at every end tag, so whitespace text
        // between a closing tag and the next opening tag matches no field.
        String currTag = null;

        // Contact being built for the current entry; after each entry closes it is added to the
        // caller's list and replaced with a fresh object.
        ChatContact ent = new ChatContact();

        // First and last names are held aside and set on the contact only when the entry closes.
        String entFirstName = null;

        String entLastName = null;

        // Kept as raw text and converted to an int only after the loop finishes.
        String totalRows = null;

        // Created at each ucaasDetails start and set back to null when an entry closes, so a
        // non-null value means this entry had ucaasDetails.
        UCaaSSubscriberDetails dbEnt = null;

        SpstnAccessNumber dbAccNum = null;

        List<SpstnAccessNumber> pstnAccessNumList = null;

        try
        {
            // createXmlPullParser already called next(), so the current event is the first token
            // after START_DOCUMENT, and the loop handles it before advancing.
            int eventType = parser.getEventType();

            while (true)
            {

                if (eventType == XmlPullParser.END_DOCUMENT)
                {
                    break;
                }

                if (eventType == XmlPullParser.START_TAG)
                {

                    // Set for every start tag, tracked or not, so that a leaf tag such as
                    // firstName names the field for the text event that follows it.
                    currTag = parser.getName();

                    // The response tag only turns on parsing; it is not pushed, so it never
                    // becomes the stack top.
                    if (DirectoryType.ENTERPRISE.getResponseTag().equals(currTag))
                    {
                        isInEnterprise = Boolean.TRUE;
                    }
                    else if ("enterpriseDirectory".equalsIgnoreCase(currTag))
                    {
                        // Pushed but popped by no end-tag branch, so it stays at the bottom of the
                        // stack for the rest of the parse.
                        stack.push(currTag);
                    }
                    else if (DirectoryType.ENTERPRISE.getEntryTag().equals(currTag))
                    {
                        stack.push(currTag);
                    }

                    else if ("ucaasDetails".equalsIgnoreCase(currTag))
                    {
                        // A fresh object for each ucaasDetails; a second ucaasDetails in the same
                        // entry replaces the first one.
                        dbEnt = new UCaaSSubscriberDetails();
                        stack.push(currTag);
                    }

                    else if ("pstnAccessNumber".equalsIgnoreCase(currTag))
                    {
                        dbAccNum = new SpstnAccessNumber();
                        stack.push(currTag);
                    }

                    else if ("pstnAccessNumberList".equalsIgnoreCase(currTag))
                    {
                        // A fresh list for each pstnAccessNumberList, filled as each
                        // pstnAccessNumber inside it closes.
                        pstnAccessNumList = new ArrayList<SpstnAccessNumber>();
                        stack.push(currTag);
                    }

                }

                else if (eventType == XmlPullParser.TEXT)
                {

                    // Text met before the enterprise response tag opens is ignored entirely.
                    if (isInEnterprise)
                    {

                        // Pick total provided in the response.
                        if ("totalAvailableRecords".equals(currTag))
                        {
                            // Captured whatever the stack top is; only the text of the last such
                            // tag is kept.
                            totalRows = parser.getText();
                        }

                        // Guards peek, which throws EmptyStackException on an empty stack.
                        if (!stack.empty())
                        {

                            // The same leaf name goes to different objects depending on the top.
                            // For example, number text lands on the contact under directoryDetails
                            // but on the access number under pstnAccessNumber.
                            if ("ucaasDetails".equalsIgnoreCase(stack.peek()))
                            {

                                String value = parser.getText();

                                // currTag is null after any end tag, and switching on a null
                                // String throws NullPointerException.
                                if (!TextUtils.isEmpty(currTag))
                                {

                                    switch (currTag)
                                    {

                                        case "impId":
                                            // Stored on the details object and copied onto the
                                            // contact when the entry closes.
                                            dbEnt.setImpId(value);
                                            break;

                                        case "bamUserId":
                                            // This value decides whether the details object is
                                            // added when ucaasDetails closes. The entry close
                                            // later overwrites it with the contact's userId.
                                            dbEnt.setContactId(value);
                                            break;

                                        case "conferenceId":
                                            dbEnt.setConferenceId(value);
                                            break;

                                        case "mucroomJid":
                                            dbEnt.setMucroomJid(value);
                                            break;

                                        case "joinUrl":
                                            dbEnt.setJoinUrl(value);
                                            break;

                                        default:
                                            // Unknown tag.
                                            break;

                                    }
                                }
                            }

                            else if ("directoryDetails".equalsIgnoreCase(stack.peek()))
                            {

                                if ("firstName".equals(currTag))
                                {
                                    entFirstName = parser.getText();
                                }
                                else if ("lastName".equals(currTag))
                                {
                                    entLastName = parser.getText();
                                }
                                else if ("number".equals(currTag))
                                {
                                    ent.setNumber(parser.getText());
                                }
                                else if ("extension".equals(currTag))
                                {
                                    ent.setExtension(parser.getText());

                                }
                                else if ("mobile".equals(currTag))
                                {
                                    ent.setMobile(parser.getText());
                                }
                                else if ("impId".equals(currTag))
                                {
                                    // Always replaced when the entry closes, by the ucaasDetails
                                    // impId or by null.
                                    ent.setImpId(parser.getText());

                                }
                                else if ("userId".equals(currTag))
                                {
                                    // Read by every access number that closes later in the entry,
                                    // and by the details object when the entry closes.
                                    ent.setUserId(parser.getText());
                                }
                                else if ("emailAddress".equals(currTag))
                                {
                                    ent.setEmailAddress(parser.getText());

                                }
                                else if ("addressLine1".equals(currTag))
                                {
                                    ent.setAddressLine1(parser.getText());
                                }
                                else if ("addressLine2".equals(currTag))
                                {
                                    ent.setAddressLine2(parser.getText());
                                }
                                else if ("city".equals(currTag))
                                {
                                    ent.setCity(parser.getText());
                                }
                                else if ("state".equals(currTag))
                                {
                                    ent.setState(parser.getText());
                                }
                                else if ("zip".equals(currTag))
                                {
                                    ent.setZip(parser.getText());
                                }
                                else if ("country".equals(currTag))
                                {
                                    ent.setCountry(parser.getText());
                                }

                                else if ("bridgeId".equals(currTag))
                                {
                                    ent.setBridgeId(parser.getText());
                                }

                                else if ("roomId".equals(currTag))
                                {
                                    ent.setRoomId(parser.getText());
                                }

                                else if ("groupId".equals(currTag))
                                {
                                    ent.setGroupId(parser.getText());
                                }

                                else if ("title".equals(currTag))
                                {
                                    ent.setTitle(parser.getText());
                                }
                                else if ("yahooId".equals(currTag))
                                {
                                    ent.setYahooId(parser.getText());
                                }
                                else if ("location".equals(currTag))
                                {
                                    ent.setLocation(parser.getText());
                                }
                                else if ("department".equals(currTag))
                                {
                                    ent.setDepartment(parser.getText());
                                }
                                else if ("pager".equals(currTag))
                                {
                                    ent.setPager(parser.getText());
                                }
                                else if ("hiranganaFirstName".equals(currTag))
                                {
                                    ent.setHiranganaFirstName(parser.getText());
                                }
                                else if ("hiranganaLastName".equals(currTag))
                                {
                                    ent.setHiranganaLastName(parser.getText());
                                }
                                else if ("personalPhone".equals(currTag))
                                {
                                    ent.setPersonalPhone(parser.getText());
                                }

                            }
                            else if ("pstnAccessNumber".equalsIgnoreCase(stack.peek()))
                            {

                                // Fills the access number opened by the latest pstnAccessNumber
                                // start tag.
                                if ("description".equals(currTag))
                                {
                                    dbAccNum.setDescription(parser.getText());
                                }
                                else if ("number".equals(currTag))
                                {
                                    dbAccNum.setNumber(parser.getText());
                                }
                                else if ("locale".equals(currTag))
                                {
                                    dbAccNum.setLocale(parser.getText());
                                }
                            }

                        }

                    }

                }

                else if (eventType == XmlPullParser.END_TAG)
                {

                    // End tags before the enterprise tag only clear currTag.
                    if (isInEnterprise)
                    {

                        if (DirectoryType.ENTERPRISE.getEntryTag().equals(parser.getName()))
                        {

                            // Finalizes only when the closing entry is the stack top; if a nested
                            // tracked tag is still open, the entry is neither added nor reset.
                            if (parser.getName().equalsIgnoreCase(stack.peek()))
                            {

                                stack.pop();

                                ent.setFirstName(entFirstName);
                                ent.setLastName(entLastName);

                                // The details object links the entry's userId as its contact id.
                                // The same object may already have been added to dbEntList at its
                                // own close, so that object is updated too.
                                if (dbEnt != null)
                                {
                                    dbEnt.setContactId(ent.getUserId());
                                    ent.setImpId(dbEnt.getImpId());
                                    // It is the contact's jid too, the IM address that the
                                    // favourites, chat and presence read.
                                    ent.setJid(dbEnt.getImpId());
                                }
                                else
                                {
                                    // Without ucaasDetails, any impId read from directoryDetails
                                    // is dropped, so the contact ends with a null impId.
                                    ent.setImpId(null);
                                }

                                // Add the ent
                                enterpriseContactList.add(ent);

                                // get the new object.
                                ent = new ChatContact();
                                // Names and details are cleared for the next entry. The access
                                // number and its list are reset at their own closes instead.
                                entFirstName = null;
                                entLastName = null;
                                dbEnt = null;

                            }

                        }

                        else if ("ucaasDetails".equalsIgnoreCase(parser.getName()))
                        {

                            if (parser.getName().equalsIgnoreCase(stack.peek()))
                            {

                                stack.pop();
                                // Added only if bamUserId gave a non-empty contact id by this
                                // point. For example, an empty bamUserId leaves the details out of
                                // the list, even though access numbers may later be attached to
                                // it.
                                if (dbEnt != null && !TextUtils.isEmpty(dbEnt.getContactId()))
                                {
                                    dbEntList.add(dbEnt);
                                }

                            }

                        }

                        else if ("pstnAccessNumber".equalsIgnoreCase(parser.getName()))
                        {

                            if (parser.getName().equalsIgnoreCase(stack.peek()))
                            {

                                stack.pop();
                                if (dbAccNum != null)
                                {
                                    // Uses the userId read so far in this entry, so a userId that
                                    // appears after the access numbers is not seen here.
                                    dbAccNum.setUserId(ent.getUserId());
                                    // The list exists only inside pstnAccessNumberList. An access
                                    // number outside one hits a null list and ends the whole parse
                                    // in NetworkProblemException.
                                    pstnAccessNumList.add(dbAccNum);
                                }

                                dbAccNum = null;

                            }

                        }

                        else if ("pstnAccessNumberList".equalsIgnoreCase(parser.getName()))
                        {

                            if (parser.getName().equalsIgnoreCase(stack.peek()))
                            {

                                stack.pop();
                                if (dbEnt != null)
                                {
                                    // Attached to the current entry's details object if one has
                                    // been opened. Otherwise the collected numbers are discarded.
                                    dbEnt.setAccessNumbers(pstnAccessNumList);
                                }
                                pstnAccessNumList = null;
                            }

                        }
                    }

                    // Cleared for every end tag, inside or outside the enterprise section.
                    currTag = null;

                }

                // get the next token.
                eventType = parser.next();

            }

        }
        catch (Exception exp)
        {
            // Catches parser errors as well as NullPointerException and EmptyStackException raised
            // by malformed nesting.
            isException = true;
            AppLog.logException(TAG, "parseDirTotalXmlResponse", exp);
        }

        if (isException)
        {
            // Contacts and details added before the failure remain in the caller's lists.
            throw new NetworkProblemException();
        }

        if (isInEnterprise)
        {
            if (!TextUtils.isEmpty(totalRows))
            {
                // For example, "25" returns 25, and missing or empty text returns 0. Text that is
                // not a decimal int, such as " 25", makes valueOf throw NumberFormatException
                // here, past the catch, so it is not turned into NetworkProblemException.
                totalRecords = Integer.valueOf(totalRows);
            }
        }

        return totalRecords;

    }

    /**
     * For any xml response is received, a xml parser needs to be created against the response
     * stream to read the details in it.
     * This method create xml parser against the stream returned by the server response
     * 
     * @param reader stream reader for the description.
     * @return initiated xml pull parser, or null if it could not be created.
     * @throws XsiException xsi base exception
     */
    private XmlPullParser createXmlPullParser(Reader reader) throws XsiException
    {

        // Fails before any parser is built.
        if (reader == null)
        {
            throw new NetworkProblemException();
        }

        XmlPullParser parser = null;

        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName returns the local name without a prefix, so the tag
            // comparisons in the caller match prefixed tags as well.
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            parser.setInput(reader);
            // Moves past START_DOCUMENT so that the caller's loop starts at the first token after
            // it.
            parser.next();
        }
        catch (Exception exp)
        {
            // The failure is only logged. The caller gets null, or a parser that was created but
            // not fully set up.
            AppLog.logException(TAG, "Cannot createXmlPullParser", exp);
        }

        return parser;

    }

}
