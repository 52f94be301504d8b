package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for AttachmentRecord rows in ATTACHMENT_RECORD: where an attachment's copy is downloaded
 * from, its size, type and expiry, and the local file, keyed by the attachment id.
 */
public class AttachmentRecordDao extends BaseDao<AttachmentRecord, String> {

    public static final String TABLENAME = "ATTACHMENT_RECORD";

    public static class Properties {
        public final static Property AttachmentId = new Property(0, String.class, "attachmentId", true, "ATTACHMENT_ID");
        public final static Property ResolutionType = new Property(1, String.class, "resolutionType", false, "RESOLUTION_TYPE");
        public final static Property DownloadUrl = new Property(2, String.class, "downloadUrl", false, "DOWNLOAD_URL");
        public final static Property Size = new Property(3, String.class, "size", false, "SIZE");
        public final static Property ContentType = new Property(4, String.class, "contentType", false, "CONTENT_TYPE");
        public final static Property Expiry = new Property(5, String.class, "expiry", false, "EXPIRY");
        public final static Property FileLocation = new Property(6, String.class, "fileLocation", false, "FILE_LOCATION");
    }

    public AttachmentRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"ATTACHMENT_RECORD\" (" +
                "\"ATTACHMENT_ID\" TEXT PRIMARY KEY,\"RESOLUTION_TYPE\" TEXT,\"DOWNLOAD_URL\" TEXT,\"SIZE\" TEXT," +
                "\"CONTENT_TYPE\" TEXT,\"EXPIRY\" TEXT,\"FILE_LOCATION\" TEXT);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, AttachmentRecord e) {
        stmt.clearBindings();
        bind(stmt, 1, e.getAttachmentId());
        bind(stmt, 2, e.getResolutionType());
        bind(stmt, 3, e.getDownloadUrl());
        bind(stmt, 4, e.getSize());
        bind(stmt, 5, e.getContentType());
        bind(stmt, 6, e.getExpiry());
        bind(stmt, 7, e.getFileLocation());
    }

    @Override
    AttachmentRecord newEntity() {
        return new AttachmentRecord();
    }

    @Override
    public void readEntity(Cursor c, AttachmentRecord e, int offset) {
        e.setAttachmentId(getString(c, offset));
        e.setResolutionType(getString(c, offset + 1));
        e.setUrl(getString(c, offset + 2));
        e.setContentLength(getString(c, offset + 3));
        e.setMimeType(getString(c, offset + 4));
        e.setExpiryTime(getString(c, offset + 5));
        e.setFileUri(getString(c, offset + 6));
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return getString(cursor, offset);
    }

    @Override
    public String getKey(AttachmentRecord entity) {
        return entity != null ? entity.getAttachmentId() : null;
    }
}
