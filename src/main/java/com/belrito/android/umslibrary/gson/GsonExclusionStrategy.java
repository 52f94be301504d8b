package com.belrito.android.umslibrary.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;

/**
 * Keeps Gson off the database plumbing that greenDAO entities carry (their session and DAO), so
 * an entity such as a message bean is written and read with its data fields only.
 */
public class GsonExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return shouldSkipClass(f.getDeclaredClass());
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return AbstractDao.class.isAssignableFrom(clazz) || AbstractDaoSession.class.isAssignableFrom(clazz);
    }
}
