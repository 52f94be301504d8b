/*
 * A greenDAO entity for one message attachment. AttachmentDao stores its columns and calls
 * __setDaoSession when it attaches the bean. That lets the getters for loc, lowRes and original
 * load related records lazily by attachmentId. Each relation stays cached until the key it was
 * resolved for changes, and delete, update and refresh act through the same DAO. toAttachment
 * copies the title, thumbnail and the two resolution records into a library Attachment.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

import com.belrito.android.umslibrary.model.attachment.Attachment;
import com.belrito.android.umslibrary.model.attachment.BaseAttachment;

import org.greenrobot.greendao.DaoException;

public class AttachmentBean extends BaseAttachment implements Serializable
{
   private String attachmentId;
   private String msgId;
   /**
    * transient keeps the local file path out of Java serialization, yet AttachmentDao still writes
    * it to the FILE_LOCATION column.
    */
   private transient String fileLocation;
   private String tags;
   private Integer state;
   private Float imageRatio;

   /**
    * The argument order differs from the superclass: title, thumbnail_type and thumbnail here are
    * passed on as super(title, thumbnail, thumbnail_type).
    */
   public AttachmentBean(String attachmentId, String msgId, String title, String thumbnail_type, String thumbnail,
         String fileLocation, String tags, Integer state, Float imageRatio)
   {
      super(title, thumbnail, thumbnail_type);
      this.attachmentId = attachmentId;
      this.msgId = msgId;
      this.fileLocation = fileLocation;
      this.tags = tags;
      this.state = state;
      this.imageRatio = imageRatio;
   }

   public AttachmentBean()
   {
      super();
   }

   public AttachmentBean(String attachmentId)
   {
      super();
      this.attachmentId = attachmentId;
   }

   public AttachmentBean(BaseAttachment attachment)
   {
      super(attachment);
   }

   /** Used to resolve relations */
   public void __setDaoSession(DaoSession daoSession)
   {
      // Passing null detaches the bean: myDao becomes null, and the lazy getters, delete, update
      // and refresh then throw DaoException.
      this.daoSession = daoSession;
      myDao = daoSession != null ? daoSession.getAttachmentDao() : null;
   }

   public String getAttachmentId()
   {
      return attachmentId;
   }

   public void setAttachmentId(String attachmentId)
   {
      this.attachmentId = attachmentId;
   }

   public String getMsgId()
   {
      return msgId;
   }

   public void setMsgId(String msgId)
   {
      this.msgId = msgId;
   }

   public String getFileLocation()
   {
      return fileLocation;
   }

   public void setFileLocation(String fileLocation)
   {
      this.fileLocation = fileLocation;
   }

   public String getTags()
   {
      return tags;
   }

   public void setTags(String tags)
   {
      this.tags = tags;
   }

   public Integer getState()
   {
      // A null state reads as 0, so AttachmentDao writes 0 rather than NULL to STATE for beans
      // whose state was never set.
      return state == null ? 0 : state;
   }

   public void setState(Integer state)
   {
      this.state = state;
   }

   public Float getImageRatio()
   {
      return imageRatio;
   }

   public void setImageRatio(Float imageRatio)
   {
      this.imageRatio = imageRatio;
   }

   private transient DaoSession daoSession;
   private transient AttachmentDao myDao;

   private LocationRecord loc;
   private transient String loc__resolvedKey;

   private AttachmentRecord lowRes;
   private transient String lowRes__resolvedKey;

   private AttachmentRecord original;
   private transient String original__resolvedKey;

   /**
    * Loads the LocationRecord keyed by attachmentId on the first call or after attachmentId
    * changes. The key check is by reference, so an equal id held in a different String object also
    * causes a reload. The load runs outside the lock, and only storing the result and its key is
    * synchronized.
    */
   public LocationRecord getLoc()
   {
      String key = attachmentId;
      if (loc__resolvedKey == null || loc__resolvedKey != key)
      {
         if (myDao == null)
         {
            throw new DaoException("Entity is detached from DAO context");
         }
         LocationRecord locNew = daoSession.getLocationRecordDao().load(key);
         synchronized (this)
         {
            loc = locNew;
            loc__resolvedKey = key;
         }
      }
      return loc;
   }

   /**
    * Besides the relation, this overwrites attachmentId, the bean's own key, with the record's
    * label, or with null when null is passed. It also marks that id as resolved, so the next
    * getLoc returns this record without loading.
    */
   public void setLoc(LocationRecord loc)
   {
      synchronized (this)
      {
         this.loc = loc;
         attachmentId = loc == null ? null : loc.getLabel();
         loc__resolvedKey = attachmentId;
      }
   }

   /**
    * Works like getLoc, but the resolved key records the plain attachmentId even though the load
    * uses the suffixed key.
    */
   public AttachmentRecord getLowRes()
   {
      String key = attachmentId;
      if (lowRes__resolvedKey == null || lowRes__resolvedKey != key)
      {
         if (myDao == null)
         {
            throw new DaoException("Entity is detached from DAO context");
         }
         // The low-resolution copy is stored under the attachment id with ":lowRes" appended;
         // the original under the attachment id itself.
         AttachmentRecord lowResNew = daoSession.getAttachmentRecordDao().load(key + ":lowRes");
         synchronized (this)
         {
            lowRes = lowResNew;
            lowRes__resolvedKey = key;
         }
      }
      return lowRes;
   }

   /**
    * Like setLoc, this replaces attachmentId, here with the record's own attachment id.
    */
   public void setLowRes(AttachmentRecord lowRes)
   {
      synchronized (this)
      {
         this.lowRes = lowRes;
         attachmentId = lowRes == null ? null : lowRes.getAttachmentId();
         lowRes__resolvedKey = attachmentId;
      }
   }

   public AttachmentRecord getOriginal()
   {
      String key = attachmentId;
      if (original__resolvedKey == null || original__resolvedKey != key)
      {
         if (myDao == null)
         {
            throw new DaoException("Entity is detached from DAO context");
         }
         AttachmentRecord originalNew = daoSession.getAttachmentRecordDao().load(key);
         synchronized (this)
         {
            original = originalNew;
            original__resolvedKey = key;
         }
      }
      return original;
   }

   /**
    * Same pattern as setLowRes: attachmentId takes the original record's id, or null.
    */
   public void setOriginal(AttachmentRecord original)
   {
      synchronized (this)
      {
         this.original = original;
         attachmentId = original == null ? null : original.getAttachmentId();
         original__resolvedKey = attachmentId;
      }
   }

   /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
   public void delete()
   {
      if (myDao == null)
      {
         throw new DaoException("Entity is detached from DAO context");
      }
      myDao.delete(this);
   }

   /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
   public void update()
   {
      if (myDao == null)
      {
         throw new DaoException("Entity is detached from DAO context");
      }
      myDao.update(this);
   }

   /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
   public void refresh()
   {
      if (myDao == null)
      {
         throw new DaoException("Entity is detached from DAO context");
      }
      myDao.refresh(this);
   }

   /** The attachment as a sent message carries it: its copies on the attachment server. */
   public Attachment toAttachment()
   {
      Attachment attachment = new Attachment();
      attachment.setTitle(getTitle());
      attachment.setThumbnail(getThumbnail());
      attachment.setThumbnail_type(getThumbnail_type());
      // Reads the fields directly rather than through getLowRes and getOriginal, so records that
      // were neither set nor loaded before this call go out as null.
      attachment.setLowResolution(lowRes);
      attachment.setOriginalResolution(original);
      return attachment;
   }

}
