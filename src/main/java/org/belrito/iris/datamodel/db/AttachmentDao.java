/*
 * Maps AttachmentBean to the SQLite table "Attachment" through greenDAO. Properties, createTable,
 * both bindValues methods and both readEntity methods use the same nine-column order, with the
 * text attachment id as primary key. attachEntity hands each bean the session so its lazy relation
 * getters work, and upgradeTable migrates older schemas. findByMsgId keeps one compiled query and
 * gives each thread its own copy of it.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

public class AttachmentDao extends AbstractDao<AttachmentBean, String>
{
   public static final String TABLENAME = "Attachment";

   /**
    * Each Property's ordinal equals its column position in createTable and its cursor offset in
    * readEntity. bindValues binds it at ordinal plus one, because statement indexes start at 1. A
    * new column has to be added in all these places in step.
    */
   public static class Properties
   {
      public final static Property AttachmentId = new Property(0, String.class, "attachmentId",
            true, "ATTACHMENT_ID");
      public final static Property MsgId = new Property(1, String.class, "msgId",
            false,
            "MSG_ID");
      public final static Property Title = new Property(2, String.class, "title",
            false,
            "TITLE");
      public final static Property ThumbnailType = new Property(3, String.class, "thumbnail_type",
            false,
            "THUMBNAIL_TYPE");
      public final static Property Thumbnail = new Property(4, String
            .class, "thumbnail",
            false,
            "THUMBNAIL");
      public final static Property FileLocation = new Property(5, String.class, "fileLocation",
            false,
            "FILE_LOCATION");
      public final static Property Tags = new Property(6, String.class, "tags",
            false,
            "TAGS");
      public final static Property State = new Property(7, Integer.class, "state",
            false,
            "STATE");
      public final static Property ImageRatio = new Property(8, Float.class, "imageRatio",
            false,
            "IMAGE_RATIO");
   }

   /**
    * Kept for attachEntity, which passes it to each bean this DAO attaches.
    */
   private DaoSession session;

   public AttachmentDao(DaoConfig config, DaoSession daoSession)
   {
      super(config, daoSession);
      this.session = daoSession;
   }

   /** Creates the underlying database table. */
   public static void createTable(Database db, boolean ifNotExists)
   {
      // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
      // an existing table does nothing instead of failing.
      String constraint = ifNotExists ? "IF NOT EXISTS " : "";
      db.execSQL("CREATE TABLE " + constraint + "\"Attachment\" (" +
            "\"ATTACHMENT_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: attachmentId
            "\"MSG_ID\" TEXT," + // 1: msgId
            "\"TITLE\" TEXT," + // 2: title
            "\"THUMBNAIL_TYPE\" TEXT," + // 3: thumbnail_type
            "\"THUMBNAIL\" TEXT," + // 4: thumbnail
            "\"FILE_LOCATION\" TEXT," + // 5: fileLocation
            "\"TAGS\" TEXT," + // 6: tags
            "\"STATE\" INTEGER," + // 7: state
            "\"IMAGE_RATIO\" REAL);"); // 8: imageRatio
   }

   /**
    * Only an oldVersion of 3 gets the IMAGE_RATIO column added. Any other value leaves the table
    * as it is.
    */
   public static void upgradeTable(Database db, int oldVersion)
   {
      switch (oldVersion)
      {
      case 3:
         db.execSQL("ALTER TABLE \"Attachment\"  ADD COLUMN \"IMAGE_RATIO\" REAL");
      }
   }

   /**
    * clearBindings first resets every parameter, so a null field is simply skipped and its column
    * receives NULL rather than a value left from the previous entity. A null attachment id
    * therefore reaches the NOT NULL primary key as NULL, which SQLite rejects.
    */
   @Override
   protected final void bindValues(DatabaseStatement statement, AttachmentBean entity)
   {
      statement.clearBindings();

      String attachmentId = entity.getAttachmentId();
      if (attachmentId != null)
         statement.bindString(1, attachmentId);

      String msgId = entity.getMsgId();
      if (msgId != null)
         statement.bindString(2, msgId);

      String title = entity.getTitle();
      if (title != null)
         statement.bindString(3, title);

      String thumbnail_type = entity.getThumbnail_type();
      if (thumbnail_type != null)
         statement.bindString(4, thumbnail_type);

      String thumbnail = entity.getThumbnail();
      if (thumbnail != null)
         statement.bindString(5, thumbnail);

      String fileLocation = entity.getFileLocation();
      if (fileLocation != null)
         statement.bindString(6, fileLocation);

      String tags = entity.getTags();
      if (tags != null)
         statement.bindString(7, tags);

      // getState never returns null, so this branch always binds and writes 0 for an unset state.
      Integer state = entity.getState();
      if (state != null)
         statement.bindLong(8, state);

      Float imageRatio = entity.getImageRatio();
      if (imageRatio != null)
      {
         statement.bindDouble(9, imageRatio.doubleValue());
      }
   }

   /**
    * Makes the same bindings as the DatabaseStatement overload above, for the platform
    * SQLiteStatement. Both must keep the same indexes and order.
    */
   @Override
   protected final void bindValues(SQLiteStatement statement, AttachmentBean entity)
   {
      statement.clearBindings();

      String attachmentId = entity.getAttachmentId();
      if (attachmentId != null)
         statement.bindString(1, attachmentId);

      String msgId = entity.getMsgId();
      if (msgId != null)
         statement.bindString(2, msgId);

      String title = entity.getTitle();
      if (title != null)
         statement.bindString(3, title);

      String thumbnail_type = entity.getThumbnail_type();
      if (thumbnail_type != null)
         statement.bindString(4, thumbnail_type);

      String thumbnail = entity.getThumbnail();
      if (thumbnail != null)
         statement.bindString(5, thumbnail);

      String fileLocation = entity.getFileLocation();
      if (fileLocation != null)
         statement.bindString(6, fileLocation);

      String tags = entity.getTags();
      if (tags != null)
         statement.bindString(7, tags);

      Integer state = entity.getState();
      if (state != null)
         statement.bindLong(8, state);

      Float imageRatio = entity.getImageRatio();
      if (imageRatio != null)
      {
         statement.bindDouble(9, imageRatio);
      }
   }

   /**
    * super runs first. Then the session is set so getLoc, getLowRes and getOriginal can load
    * related records.
    */
   @Override
   protected final void attachEntity(AttachmentBean entity)
   {
      super.attachEntity(entity);
      entity.__setDaoSession(session);
   }

   /** @inheritdoc */
   @Override
   public String readKey(Cursor cursor, int offset)
   {
      // Only column 0, the attachment id, forms the key. offset lets greenDAO read this entity
      // from a row where its columns start later.
      return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
   }

   /** @inheritdoc */
   @Override
   public AttachmentBean readEntity(Cursor cursor, int offset)
   {
      // Columns go into the constructor in table order, and a SQL NULL becomes a Java null. state
      // and imageRatio stay boxed so their nulls survive.
      AttachmentBean entity = new AttachmentBean( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // attachmentId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // msgId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // thumbnail_type
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // thumbnail
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // fileLocation
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // tags
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // state
            cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8)
      );
      return entity;
   }

   /** @inheritdoc */
   @Override
   public void readEntity(Cursor cursor, AttachmentBean entity, int offset)
   {
      // Overwrites every field of an existing bean in place, including the key, with the same null
      // handling as the constructor form.
      entity.setAttachmentId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
      entity.setMsgId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
      entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
      entity.setThumbnail_type(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
      entity.setThumbnail(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
      entity.setFileLocation(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
      entity.setTags(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
      entity.setState(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
      entity.setImageRatio(cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8));
   }

   /** @inheritdoc */
   @Override
   protected final String updateKeyAfterInsert(AttachmentBean entity, long rowId)
   {
      // The key is the text attachment id, not SQLite's row id, so rowId is ignored and the id
      // already on the entity is returned.
      return entity.getAttachmentId();
   }

   /** @inheritdoc */
   @Override
   public String getKey(AttachmentBean entity)
   {
      if (entity != null)
      {
         return entity.getAttachmentId();
      }
      else
      {
         return null;
      }
   }

   /** @inheritdoc */
   @Override
   protected final boolean isEntityUpdateable()
   {
      // Returning true lets greenDAO run update and refresh on this entity type.
      return true;
   }

   @Override
   protected boolean hasKey(AttachmentBean entity)
   {
      // A bean with a null attachment id counts as having no key.
      return getKey(entity) != null;
   }

   /** Lists the attachments that belong to the given message id. */
   public List<AttachmentBean> findByMsgId(String msgId)
   {
      // The query is built once under the DAO's lock, with a placeholder value for MSG_ID, and is
      // then reused.
      synchronized (this)
      {
         if (msgIdQuery == null)
         {
            QueryBuilder<AttachmentBean> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.MsgId.eq(null));
            msgIdQuery = queryBuilder.build();
         }
      }
      // forCurrentThread hands each thread its own query instance, so setting parameter 0 here
      // does not disturb another thread running the same shared query.
      Query<AttachmentBean> query = msgIdQuery.forCurrentThread();
      query.setParameter(0, msgId);
      return query.list();
   }

   private Query<AttachmentBean> msgIdQuery;

}
