/*
 * Read-only app entry holding a row id, type code, name, unread message count and the new and
 * notify flags. The create factory fixes the type at TYPE_BASE_APP (0), while the protected
 * constructor lets subclasses pass their own type.
 */
package com.renlelia.qixin.model.entity.apps;

public class BaseApp {

    private String mName;
    private int mType;
    private long mRowId;
    private int mMsgCount;
    // 应用消息是否是新消息
    private boolean mIsNew;
    // 应用消息是否需要提示
    private boolean mIsNotify;

    public static final int TYPE_BASE_APP = 0;

    protected BaseApp(long rowId, int type, String name, boolean isNew, boolean isNotify, int msgCount) {
        this.mRowId = rowId;
        this.mType = type;
        this.mName = name;
        this.mIsNew = isNew;
        this.mIsNotify = isNotify;
        this.mMsgCount = msgCount;
    }

    public static BaseApp create(long rowId, String name, boolean isNew, boolean isNotify, int msgCount) {
        return new BaseApp(rowId, TYPE_BASE_APP, name, isNew, isNotify, msgCount);
    }

    /**
     * Uses the runtime class's simple name, so a subclass instance reports the subclass name
     * rather than BaseApp.
     */
    public String getTag() {
        return String.valueOf(getClass().getSimpleName());
    }

    /**
     * @return 索引id
     */
    public long getRowId() {
        return mRowId;
    }

    public int getType() {
        return mType;
    }

    /**
     * @return 期望返回非null值
     */
    public String getName() {
        // A null name comes back as the four-character text "null", so callers never get null from
        // here.
        return String.valueOf(mName);
    }

    public boolean isNew() {
        return mIsNew;
    }

    public boolean isNotify() {
        return mIsNotify;
    }

    public int getMsgCount() {
        return mMsgCount;
    }

}
