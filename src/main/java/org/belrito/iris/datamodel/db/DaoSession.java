/*
 * Holds one instance of every DAO of the per-user database for the life of the session. Each DAO
 * is built from its own copy of the master's DaoConfig, so the identity scope chosen for this
 * session belongs to these DAOs alone. The constructor first builds the DAOs, then registers each
 * one against its entity class, which lets the inherited AbstractDaoSession methods that take an
 * entity find the right DAO. The getters return the same instances each time, and clear() detaches
 * the entities of every registered DAO.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.FavoriteRecord;
import com.belrito.android.umslibrary.model.VCardBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * greenDAO session of the per-user database: one DAO per table, sharing one identity scope of
 * loaded entities, which clear() empties.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * These fields are final and set once in the constructor. Each DAO also receives this session,
     * which entity DAOs such as GroupDao pass on to the objects they load.
     */
    private final MessageDao messageDao;
    private final MUCInfoDao mucInfoDao;
    private final ContactDao contactDao;
    private final ContactNumberDao contactNumberDao;
    private final ContactDetailsDao contactDetailsDao;
    private final ContactAddressDao contactAddressDao;
    private final GroupDao groupDao;
    private final GroupMemberDao groupMemberDao;
    private final GroupMember2Dao groupMember2Dao;
    private final FavoriteDao favoriteDao;
    private final VCardDao vCardDao;
    private final CallLogDao callLogDao;
    private final AvatarDao avatarDao;
    private final LocationDao locationDao;
    private final AttachmentDao attachmentDao;
    private final AttachmentRecordDao attachmentRecordDao;
    private final LocationRecordDao locationRecordDao;
    private final UCaaSSubscriberDetailsDao uCaaSSubscriberDetailsDao;
    private final SpstnAccessNumberDao spstnAccessNumberDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Each DAO class must be registered in DaoMaster first; otherwise config finds no entry
        // for it and the constructor fails.
        messageDao = new MessageDao(config(daoConfigMap, MessageDao.class, type), this);
        mucInfoDao = new MUCInfoDao(config(daoConfigMap, MUCInfoDao.class, type), this);
        contactDao = new ContactDao(config(daoConfigMap, ContactDao.class, type), this);
        contactNumberDao = new ContactNumberDao(config(daoConfigMap, ContactNumberDao.class, type), this);
        contactDetailsDao = new ContactDetailsDao(config(daoConfigMap, ContactDetailsDao.class, type), this);
        contactAddressDao = new ContactAddressDao(config(daoConfigMap, ContactAddressDao.class, type), this);
        groupDao = new GroupDao(config(daoConfigMap, GroupDao.class, type), this);
        groupMemberDao = new GroupMemberDao(config(daoConfigMap, GroupMemberDao.class, type), this);
        groupMember2Dao = new GroupMember2Dao(config(daoConfigMap, GroupMember2Dao.class, type), this);
        favoriteDao = new FavoriteDao(config(daoConfigMap, FavoriteDao.class, type), this);
        vCardDao = new VCardDao(config(daoConfigMap, VCardDao.class, type), this);
        callLogDao = new CallLogDao(config(daoConfigMap, CallLogDao.class, type), this);
        avatarDao = new AvatarDao(config(daoConfigMap, AvatarDao.class, type), this);
        locationDao = new LocationDao(config(daoConfigMap, LocationDao.class, type), this);
        attachmentDao = new AttachmentDao(config(daoConfigMap, AttachmentDao.class, type), this);
        attachmentRecordDao = new AttachmentRecordDao(config(daoConfigMap, AttachmentRecordDao.class, type), this);
        locationRecordDao = new LocationRecordDao(config(daoConfigMap, LocationRecordDao.class, type), this);
        uCaaSSubscriberDetailsDao = new UCaaSSubscriberDetailsDao(
                config(daoConfigMap, UCaaSSubscriberDetailsDao.class, type), this);
        spstnAccessNumberDao = new SpstnAccessNumberDao(config(daoConfigMap, SpstnAccessNumberDao.class, type), this);

        // Entity names differ from DAO names in places: ContactRecord is stored by ContactDao, and
        // ContactInfo is stored by LocationDao.
        registerDao(MessageBean.class, messageDao);
        registerDao(MUCInfo.class, mucInfoDao);
        registerDao(ContactRecord.class, contactDao);
        registerDao(ContactNumber.class, contactNumberDao);
        registerDao(ContactDetails.class, contactDetailsDao);
        registerDao(ContactAddress.class, contactAddressDao);
        registerDao(Group.class, groupDao);
        registerDao(GroupMember.class, groupMemberDao);
        registerDao(GroupMember2.class, groupMember2Dao);
        registerDao(FavoriteRecord.class, favoriteDao);
        registerDao(VCardBean.class, vCardDao);
        registerDao(CallLog.class, callLogDao);
        registerDao(Avatar.class, avatarDao);
        registerDao(ContactInfo.class, locationDao);
        registerDao(AttachmentBean.class, attachmentDao);
        registerDao(AttachmentRecord.class, attachmentRecordDao);
        registerDao(LocationRecord.class, locationRecordDao);
        registerDao(UCaaSSubscriberDetails.class, uCaaSSubscriberDetailsDao);
        registerDao(SpstnAccessNumber.class, spstnAccessNumberDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
                                    Class<?> daoClass, IdentityScopeType type) {
        // Cloning leaves the master's config untouched, so sessions made with different identity
        // scope types do not share one. If daoClass was never registered with the master, get
        // returns null and the clone call throws a NullPointerException.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        // initIdentityScope sets up this copy's cache of loaded entities for the given type. With
        // IdentityScopeType.None there is no cache.
        config.initIdentityScope(type);
        return config;
    }

    /** Forgets every loaded entity, so later queries read the rows again. */
    public void clear() {
        // getAllDaos returns the DAOs registered in the constructor, so a DAO left out of
        // registerDao would keep its entities. Objects that callers still hold are not reset: a
        // ContactRecord or a Group keeps any numbers or members list it has already cached.
        for (AbstractDao<?, ?> dao : getAllDaos()) {
            dao.detachAll();
        }
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public MUCInfoDao getMUCInfoDao() {
        return mucInfoDao;
    }

    public ContactDao getContactDao() {
        return contactDao;
    }

    public ContactNumberDao getContactNumberDao() {
        return contactNumberDao;
    }

    public ContactDetailsDao getContactDetailsDao() {
        return contactDetailsDao;
    }

    public ContactAddressDao getContactAddressDao() {
        return contactAddressDao;
    }

    /**
     * Groups loaded through this DAO receive this session, so their members can load lazily.
     */
    public GroupDao getGroupDao() {
        return groupDao;
    }

    public GroupMemberDao getGroupMemberDao() {
        return groupMemberDao;
    }

    public GroupMember2Dao getGroupMember2Dao() {
        return groupMember2Dao;
    }

    /**
     * FavoriteRecord, a library class, is stored here keyed by its contact-storage id.
     */
    public FavoriteDao getFavoriteDao() {
        return favoriteDao;
    }

    /**
     * VCardBean, a library class, is stored through this DAO.
     */
    public VCardDao getVCardDao() {
        return vCardDao;
    }

    public CallLogDao getCallLogDao() {
        return callLogDao;
    }

    public AvatarDao getAvatarDao() {
        return avatarDao;
    }

    /**
     * This DAO stores ContactInfo entities, which are the recent locations, not contact data.
     */
    public LocationDao getLocationDao() {
        return locationDao;
    }

    public AttachmentDao getAttachmentDao() {
        return attachmentDao;
    }

    public AttachmentRecordDao getAttachmentRecordDao() {
        return attachmentRecordDao;
    }

    public LocationRecordDao getLocationRecordDao() {
        return locationRecordDao;
    }

    public UCaaSSubscriberDetailsDao getUCaaSSubscriberDetailsDao() {
        return uCaaSSubscriberDetailsDao;
    }

    public SpstnAccessNumberDao getSpstnAccessNumberDao() {
        return spstnAccessNumberDao;
    }
}
