/*
 * Exercises the per-user database through DatabaseManager under Robolectric: each test writes
 * records through the manager's save methods and reads them back through its queries, asserting
 * ordering, counts, joins and case handling. The login is set on the XsiSessionManager singleton
 * before a manager is built, and the upgrade test relies on that order to open a database file
 * prepared under another user's name. Message inserts always go through the saveMessages helper so
 * that reads follow a finished write.
 */
package org.belrito.iris.datamodel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.xsilibrary.LoginCredentials;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.google.gson.Gson;

import org.belrito.iris.attachments.AttachmentManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The per-user database as the app uses it, through DatabaseManager. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /**
     * Robolectric's application, kept so that open() can build further managers against it after
     * the one made before each test.
     */
    private Application app;
    private DatabaseManager db;

    /**
     * Runs before every test, so each test starts with alice's manager already in db.
     */
    @Before
    public void openAlicesDatabase() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        db = open("alice@example.com");
    }

    /**
     * The credentials must be in place before the constructor runs, since the new manager is built
     * for whichever user the session holds; the upgrade test calls this a second time for carol
     * while db stays alice's.
     */
    private DatabaseManager open(String user) throws Exception {
        XsiSessionManager.getInstance().setLoginCredentials(
                new LoginCredentials(user, "secret", "http://127.0.0.1", "/xsi", false));
        return new DatabaseManager(app);
    }

    /**
     * The sender is the window id itself. Status and created time are what the tests vary: status
     * 4 counts as unread and 2 as read, as the unread test's totals show.
     */
    private static MessageBean message(String id, String window, int status, long time) {
        MessageBean message = new MessageBean();
        message.setMsgId(id);
        message.setWindowId(window);
        message.setType("chat");
        message.setFrom(window);
        message.setBody("text " + id);
        message.setMsgStatus(status);
        message.setCreatedTs(time);
        return message;
    }

    /**
     * Every message insert in these tests goes through here so that the assertions right after it
     * read a finished write.
     */
    private void saveMessages(MessageBean... messages) {
        db.saveMessages(Arrays.asList(messages), null);
        // The async session runs its operations in order: this one ends after the insert above.
        db.saveMessages(null, null);
    }

    /**
     * The IMP id doubles as the user id and is what address lookups use, while storageId becomes
     * the contact id that group members and getGroupsForContact refer to ("7" below).
     */
    private static ContactRecord contact(String impId, String storageId, String first, String last) {
        ContactRecord contact = new ContactRecord();
        contact.setImpId(impId);
        contact.setUserId(impId);
        contact.setContactId(storageId);
        contact.setFirstName(first);
        contact.setLastName(last);
        return contact;
    }

    @Test
    public void storesAndReadsTheMessagesOfAThread() {
        // m2 is inserted before m1 and carol's m3 is the newest, so the reads below check ordering
        // by created time rather than by insert order.
        saveMessages(message("m2", "bob@example.com", 4, 2000), message("m1", "bob@example.com", 4, 1000),
                message("m3", "carol@example.com", 2, 3000));

        // The window id is asked in upper case and still matches bob's messages, which come back
        // oldest first: m1 at 1000 before m2 at 2000.
        List<MessageBean> thread = db.getMessagesByWindowType("BOB@example.com", 50, null);
        assertEquals(Arrays.asList("m1", "m2"), Arrays.asList(thread.get(0).getMsgId(), thread.get(1).getMsgId()));
        assertEquals("text m2", db.findMessage("m2").getBody());
        // One entry per window, bob's and carol's, with the newest conversation first: carol's m3
        // at 3000 beats bob's m2 at 2000.
        List<MessageBean> conversations = db.getConversations();
        assertEquals(2, conversations.size());
        assertEquals("m3", conversations.get(0).getMsgId());

        // The bean passed in the second list carries status 4, yet the stored m1 is expected to
        // read back with status 2, so that list is not stored as given.
        db.saveMessages(null, Collections.singletonList(message("m1", "bob@example.com", 4, 1000)));
        assertEquals(2, db.findMessage("m1").getMsgStatus());
    }

    @Test
    public void countsUnreadMessagesUntilTheConversationIsRead() {
        // Three unread messages in two threads, bob's two and carol's one; dave's message has
        // status 2 and counts as read.
        saveMessages(message("m1", "bob@example.com", 4, 1000), message("m2", "bob@example.com", 4, 2000),
                message("m3", "carol@example.com", 4, 3000), message("m4", "dave@example.com", 2, 4000));

        // The total counts messages (3) while the thread count counts windows with any unread (bob
        // and carol, 2); the per-conversation count again ignores the case of the window id.
        assertEquals(3, db.getUnreadTotal());
        assertEquals(2, db.getUnreadThreadCount());
        assertEquals(2, db.getUnreadCountForConversation("Bob@example.com"));
        assertEquals(2, db.getMessageListRequest("bob@example.com").getMessages().size());

        // Marking one message read clears the whole conversation: bob's count drops from 2 to 0,
        // not 1, and the total falls from 3 to 1, leaving carol's.
        db.markMessageRead("m1");
        assertEquals(0, db.getUnreadCountForConversation("bob@example.com"));
        assertEquals(1, db.getUnreadTotal());
    }

    @Test
    public void findsContactsByNumberAndNameAndTheirGroups() {
        ContactRecord ann = contact("ann@example.com", "7", "Ann", "Lee");
        // The number names its contact by the IMP id, not by the storage id "7".
        ContactNumber work = new ContactNumber();
        work.setContactId("ann@example.com");
        work.setNumber("6135550100");
        work.setType(2);
        ann.setNumbers(new ArrayList<>(Collections.singletonList(work)));
        db.saveContacts(Collections.singletonList(ann), false);

        // The shorter number still finds Ann: 5550100 is the tail of the stored 6135550100.
        assertEquals("Ann", db.findContactByNumber("5550100", false).getFirstName());
        assertEquals("6135550100", db.findContact("ann@example.com").getNumbers().get(0).getNumber());
        // The lower-case query matches the last name "Lee".
        assertEquals(1, db.searchContacts("lee").size());

        // The member refers to Ann by her storage id "7", the same id getGroupsForContact is asked
        // with.
        Group team = new Group();
        team.setId("g1");
        team.setName("Team");
        GroupMember member = new GroupMember();
        member.setGroupId("g1");
        member.setContactId("7");
        team.setMembers(Collections.singletonList(member));
        db.saveFavorites(Collections.singletonList(team));

        assertEquals("Team", db.getGroupsForContact("7").get(0).getName());
        // Members read back from getGroups carry their joined contact record, so Ann's last name
        // comes through the member.
        assertEquals("Lee", db.getGroups().get(0).getMembers().get(0).getContact().getLastName());
    }

    @Test
    public void addsAndRemovesFavourites() {
        db.saveContact(contact("bob@example.com", "8", "Bob", "Day"));

        // Adding and removing are both expected to report true, and each is keyed by the same
        // address the contact was saved under.
        assertTrue(db.addFavorite("bob@example.com"));
        assertTrue(db.isFavoriteByJid("bob@example.com"));
        assertEquals("Bob", db.getFavorites().get(0).getFirstName());

        assertTrue(db.removeFavorite("bob@example.com"));
        assertFalse(db.isFavoriteByJid("bob@example.com"));
        assertTrue(db.getFavorites().isEmpty());
    }

    @Test
    public void keepsVCardsAndAsksForTheChangedOnes() {
        VCardBean vCard = new VCardBean();
        vCard.setJid("bob@example.com");
        vCard.setTs(42L);
        vCard.setConfCall("conf:123");
        // saveVCard returns a handle to wait on, so the reads below follow the write.
        db.saveVCard(vCard).waitForCompletion();

        assertEquals("conf:123", db.getVCard("Bob@example.com").getConfCall());
        // The Gson-serialized request carries one timestamp per asked jid, as a string: "42" for
        // the stored bob and "0" for eve, who has no stored vCard.
        String request = new Gson().toJson(db.getVCardsRequest(Arrays.asList("bob@example.com", "eve@example.com")));
        assertTrue(request, request.contains("\"ts\":\"42\"") && request.contains("\"ts\":\"0\""));

        db.deleteVCard("bob@example.com");
        assertNull(db.getVCard("bob@example.com"));
    }

    /**
     * The id is appended to 613555010, so id "1" gives 6135550101, the number the missed-call
     * check reads back.
     */
    private static CallLogInfo callLog(String id, int type) {
        Map<String, String> fields = new HashMap<>();
        fields.put("callLogId", id);
        fields.put("phoneNumber", "613555010" + id);
        return new CallLogInfo(fields, type, new Date());
    }

    @Test
    public void replacesTheCallLogsWithEachFetch() {
        // Type 2 is the log read back as missed; the two logs' order isn't assumed, so the missed
        // one is picked by id.
        db.saveCallLogs(Arrays.asList(callLog("1", 2), callLog("2", 0)));
        List<CallLog> logs = db.getCallLogs();
        assertEquals(2, logs.size());
        CallLog missed = "1".equals(logs.get(0).getCallLogId()) ? logs.get(0) : logs.get(1);
        assertTrue(missed.isMissed());
        assertEquals("6135550101", missed.getNumber());

        // A second save replaces rather than appends: one log remains, not three.
        db.saveCallLogs(Collections.singletonList(callLog("3", 1)));
        assertEquals(1, db.getCallLogs().size());
        db.deleteAllCallLogs();
        assertTrue(db.getCallLogs().isEmpty());
    }

    @Test
    public void keepsAttachmentRecordsOfAMessage() {
        AttachmentBean attachment = new AttachmentBean("a1");
        attachment.setMsgId("m1");
        attachment.setTitle("photo.jpg");
        db.saveAttachment(attachment);
        // Two resolution records of the same attachment, each keyed by its resolution type.
        AttachmentRecord original = new AttachmentRecord();
        original.setAttachmentId("a1");
        original.setResolutionType("original");
        original.setUrl("https://files.example.com/a1");
        db.saveAttachmentRecord(original);
        AttachmentRecord lowRes = new AttachmentRecord();
        lowRes.setAttachmentId("a1");
        lowRes.setResolutionType("lowRes");
        lowRes.setExpiryTime("1700000000");
        db.saveAttachmentRecord(lowRes);

        // The state is set by message id, not attachment id, and is stored as the enum's ordinal.
        db.updateAttachmentState("m1", AttachmentManager.TransferState.STATE_DOWNLOAD_COMPLETED);
        // Reading by key joins the resolution records: lowRes's expiry time comes back as
        // getLowRes().getExpiry() and original's url as getOriginal().getDownloadUrl().
        AttachmentBean stored = db.getAttachmentByKey("a1");
        assertEquals(AttachmentManager.TransferState.STATE_DOWNLOAD_COMPLETED.ordinal(), (int) stored.getState());
        assertEquals("1700000000", stored.getLowRes().getExpiry());
        assertEquals("https://files.example.com/a1", stored.getOriginal().getDownloadUrl());
        // The message is saved after its attachment and still picks it up by message id on read.
        saveMessages(message("m1", "bob@example.com", 2, 1000));
        assertEquals("photo.jpg", db.findMessage("m1").getAttachments().get(0).getTitle());
    }

    @Test
    public void upgradesAnOldDatabaseAndKeepsEachUsersOwn() throws Exception {
        // The user's address followed by "_iris_messenger", the file the manager opened for carol
        // is expected to use, laid out before it exists.
        File file = app.getDatabasePath("carol@example.com_iris_messenger");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Neither table has a column for an image ratio or a meetings URL, the two values the test
        // stores after the upgrade.
        old.execSQL("CREATE TABLE \"Attachment\" (\"ATTACHMENT_ID\" TEXT PRIMARY KEY NOT NULL,\"MSG_ID\" TEXT,"
                + "\"TITLE\" TEXT,\"THUMBNAIL_TYPE\" TEXT,\"THUMBNAIL\" TEXT,\"FILE_LOCATION\" TEXT,\"TAGS\" TEXT,\"STATE\" INTEGER)");
        old.execSQL("CREATE TABLE \"VCARD\" (\"SIP_URI\" TEXT,\"CONF_CALL\" TEXT,\"AVATAR\" TEXT,\"MIME_TYPE\" TEXT,"
                + "\"CHAT\" TEXT,\"TS\" INTEGER,\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL)");
        old.execSQL("INSERT INTO \"Attachment\" (\"ATTACHMENT_ID\",\"MSG_ID\",\"TITLE\") VALUES ('a0','m0','old.jpg')");
        // Marking the file as schema version 3 makes the manager's open take the upgrade path.
        old.setVersion(3);
        old.close();

        DatabaseManager carol = open("carol@example.com");
        AttachmentBean attachment = new AttachmentBean("a1");
        attachment.setImageRatio(1.5f);
        carol.saveAttachment(attachment);
        VCardBean vCard = new VCardBean();
        vCard.setJid("bob@example.com");
        vCard.setWebexMeetingsUrl("https://meet.example.com/bob");
        carol.saveVCard(vCard).waitForCompletion();

        // The row written before the upgrade survives it.
        assertEquals("old.jpg", carol.getAttachmentByKey("a0").getTitle());
        assertEquals(1.5f, carol.getAttachmentByKey("a1").getImageRatio(), 0);
        assertEquals("https://meet.example.com/bob", carol.getVCard("bob@example.com").getWebexMeetingsUrl());
        // alice's manager, opened before the test, does not see carol's a1.
        assertNull(db.getAttachmentByKey("a1"));
    }
}
