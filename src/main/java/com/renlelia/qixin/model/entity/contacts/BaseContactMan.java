/*
 * Abstract base for contact entries, holding the row id, type code and display name; subclasses
 * supply a type constant through the protected constructor.
 */
package com.renlelia.qixin.model.entity.contacts;

public abstract class BaseContactMan {

    /**
     * The type codes are distinct powers of two (1, 2, 4, 8, 16), so each one sits on its own bit.
     */
    public static final int TYPE_SIMPLE_CONTACT_MAN = 1;
    public static final int TYPE_TENEMENT_CONTACT_MAN = 2;
    public static final int TYPE_FRIEND_CONTACT_MAN = 4;
    public static final int TYPE_LABLE_CONTACT_MAN = 8;
    public static final int TYPE_PUBLIC_ACCOUNT_CONTACT_MAN = 16;

    private long mRowId;
    private int mType;
    private String mName;

    protected BaseContactMan(long rowId, int type, String name){
        mRowId = rowId;
        mType = type;
        mName = name;
    }

    public String getTag(){
        return String.valueOf(getClass().getSimpleName());
    }

    /**
     * @return 索引id
     */
    public long getRowId(){
        return mRowId;
    }

    public int getType(){
        return mType;
    }

    /**
     * @return 期望返回非null值
     */
    public String getName(){
        return String.valueOf(mName);
    }

}
