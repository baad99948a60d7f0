package com.renlelia.qixin.conference;

/**
 * Holds one conference participant's contact numbers, mail and selection state. Nothing is
 * validated: strings start null and the int fields start at 0 until set.
 */
public class ConferenceMember {

    /**
     * 用户姓名
     */
    private String mName;
    /**
     * 昵称
     */
    private String mNickName;
    /**
     * jid
     */
    private String mJid;
    /**
     * 手机号
     */
    private String mHomeCell;
    /**
     * 短号
     */
    private String mExtNum;
    /**
     * 工作固话
     */
    private String mWorkCell;
    /**
     * 邮件
     */
    private String mMail;

    /**
     * 成员下标
     */
    private int mPos;

    /**
     * 该成员被选的号码类型
     */
    private int mSelectOption;
    /**
     * 选择类型
     */
    private int mType;

    /**
     * @return the name
     */
    public String getName() {
        return mName;
    }

    /**
     * @param nickName
     *            the name to set
     */
    public void setName(String nickName) {
        // Despite the parameter name, this writes mName, not mNickName.
        this.mName = nickName;
    }

    /**
     * set Nick Name
     */
    public void setNickName(String nickName) {
        this.mNickName = nickName;
    }

    /**
     * get Nick Name
     */
    public String getNickName() {
        return mNickName;
    }

    /**
     * @return the jid
     */
    public String getJid() {
        return mJid;
    }

    /**
     * @param jid
     *            the jid to set
     */
    public void setJid(String jid) {
        this.mJid = jid;
    }

    /**
     * @return the cell
     */
    public String getHomeCell() {
        return mHomeCell;
    }

    /**
     * @param cell
     *            the cell to set
     */
    public void setHomeCell(String cell) {
        this.mHomeCell = cell;
    }

    /**
     * @return the pager
     */
    public String getWorkPager() {
        // Reads mExtNum, the short number field; there is no separate pager field.
        return mExtNum;
    }

    /**
     * @param pager
     *            the pager to set
     */
    public void setWorkPager(String pager) {
        // Writes mExtNum, the same field getWorkPager returns.
        this.mExtNum = pager;
    }

    /**
     * @return the work cell
     */
    public String getWorkCell() {
        return mWorkCell;
    }

    /**
     * @param phone
     *            the work cell to set
     */
    public void setWorkCell(String phone) {
        this.mWorkCell = phone;
    }

    /**
     * @return the mail
     */
    public String getMail() {
        return mMail;
    }

    /**
     * @param mail
     *            the mail to set
     */
    public void setMail(String mail) {
        this.mMail = mail;
    }

    public int getPos() {
        return mPos;
    }

    public void setPos(int pos) {
        this.mPos = pos;
    }

    public int getSelectOption() {
        return mSelectOption;
    }

    /**
     * The parameter has the same name as the field, so the this prefix is what makes the
     * assignment reach the field.
     */
    public void setSelectOption(int mSelectOption) {
        this.mSelectOption = mSelectOption;
    }

    public int getType() {
        return mType;
    }

    /**
     * As above, this.mType is needed because the parameter shadows the field.
     */
    public void setType(int mType) {
        this.mType = mType;
    }
}
