package org.belrito.iris.datamodel.db;

import java.io.Serializable;
import java.util.List;

/**
 * greenDAO entity for the "GROUP" table: a contact group of the contact storage, keyed by its id,
 * listed in its order. Its members (GROUP_MEMBER, by group id) load on first use while the group
 * is attached to a session.
 */
public class Group implements Serializable {

    private String id;
    private String name;
    private int order;

    private transient DaoSession daoSession;
    private List<GroupMember> members;

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<GroupMember> getMembers() {
        if (members == null && daoSession != null) {
            members = daoSession.getGroupMemberDao().queryBuilder()
                    .where(GroupMemberDao.Properties.GroupId.eq(id)).list();
        }
        return members;
    }

    public void setMembers(List<GroupMember> members) {
        this.members = members;
    }
}
