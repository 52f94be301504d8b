/*
 * Maps AttachmentRecord objects to and from ATTACHMENT_RECORD through greenDAO, with the BaseDao
 * helpers doing the null-aware binding and reading. The primary key is not a stored field: getKey
 * builds it from the attachment id and resolution type, bindValues writes it into ID, and
 * readEntity fills only the other seven columns, so the key is rebuilt from them. A record without
 * an attachment id has no key.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for AttachmentRecord rows in ATTACHMENT_RECORD: where an attachment's copy is downloaded
 * from, its size, type and expiry, and the local file. The original (or the uploaded file) is
 * keyed by the attachment id, the low-resolution copy by the attachment id with ":lowRes".
 */
public class AttachmentRecordDao extends BaseDao<AttachmentRecord, String> {

    public static final String TABLENAME = "ATTACHMENT_RECORD";

    public static class Properties {
        /**
         * ID holds the derived key, so the original and the low-resolution copy of one attachment
         * sit in two separate rows.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property AttachmentId = new Property(1, String.class, "attachmentId", false, "ATTACHMENT_ID");
        public final static Property ResolutionType = new Property(2, String.class, "resolutionType", false, "RESOLUTION_TYPE");
        public final static Property DownloadUrl = new Property(3, String.class, "downloadUrl", false, "DOWNLOAD_URL");
        /**
         * SIZE and EXPIRY are TEXT columns, and their values travel as strings both ways.
         */
        public final static Property Size = new Property(4, String.class, "size", false, "SIZE");
        public final static Property ContentType = new Property(5, String.class, "contentType", false, "CONTENT_TYPE");
        public final static Property Expiry = new Property(6, String.class, "expiry", false, "EXPIRY");
        public final static Property FileLocation = new Property(7, String.class, "fileLocation", false, "FILE_LOCATION");
    }

    public AttachmentRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"ATTACHMENT_RECORD\" (" +
                "\"ID\" TEXT PRIMARY KEY,\"ATTACHMENT_ID\" TEXT,\"RESOLUTION_TYPE\" TEXT,\"DOWNLOAD_URL\" TEXT,\"SIZE\" TEXT," +
                "\"CONTENT_TYPE\" TEXT,\"EXPIRY\" TEXT,\"FILE_LOCATION\" TEXT);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, AttachmentRecord e) {
        stmt.clearBindings();
        // Column 1 gets the derived key, not a stored id; a null key leaves ID as NULL.
        bind(stmt, 1, getKey(e));
        bind(stmt, 2, e.getAttachmentId());
        bind(stmt, 3, e.getResolutionType());
        bind(stmt, 4, e.getDownloadUrl());
        bind(stmt, 5, e.getSize());
        bind(stmt, 6, e.getContentType());
        bind(stmt, 7, e.getExpiry());
        bind(stmt, 8, e.getFileLocation());
    }

    @Override
    AttachmentRecord newEntity() {
        return new AttachmentRecord();
    }

    @Override
    public void readEntity(Cursor c, AttachmentRecord e, int offset) {
        // Starts at offset + 1 because the ID column at offset is not read back; getKey rebuilds
        // it from ATTACHMENT_ID and RESOLUTION_TYPE.
        e.setAttachmentId(getString(c, offset + 1));
        e.setResolutionType(getString(c, offset + 2));
        e.setUrl(getString(c, offset + 3));
        e.setContentLength(getString(c, offset + 4));
        e.setMimeType(getString(c, offset + 5));
        e.setExpiryTime(getString(c, offset + 6));
        e.setFileUri(getString(c, offset + 7));
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return getString(cursor, offset);
    }

    @Override
    public String getKey(AttachmentRecord entity) {
        if (entity == null || entity.getAttachmentId() == null) {
            return null;
        }
        // The match is exact and case-sensitive: attachment "a1" with resolution type "lowRes"
        // keys as "a1:lowRes", while "LowRes", null or any other type keys as plain "a1".
        return "lowRes".equals(entity.getResolutionType()) ? entity.getAttachmentId() + ":lowRes" : entity.getAttachmentId();
    }
}
