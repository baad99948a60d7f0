/*
 * Stores vcards in, and reads them back from, the external vcards table through the
 * ContentResolver of the Context given to the constructor. addVcard flattens a Vcard into one row
 * and merges its phone list into six columns by phone type. The lookup methods query that table by
 * jid or nickname and rebuild values from the matching rows. The helper holds no state besides
 * that Context.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;

public class ExternalVcardHelper
{

    /**
     * Supplies the ContentResolver for every insert and query.
     */
    private Context mContext;

    public ExternalVcardHelper(Context context)
    {
        mContext = context;
    }

    /**
     * Inserts a new row on each call; nothing here checks for an existing row with the same jid.
     * The column names must match the ones getVcardById reads, including signatrue as spelled.
     */
    public void addVcard(Vcard vcard)
    {
        ContentValues values = new ContentValues();
        values.put("jid", vcard.getJid());
        values.put("orgname", vcard.getOrgName());
        values.put("orgunit", vcard.getOrgUnit());
        values.put("title", vcard.getTitle());
        values.put("nickname", vcard.getNickName());
        values.put("sex", vcard.getSex());
        values.put("signatrue", vcard.getSignatrue());
        values.put("companyEmail", vcard.getCompanyEmail());
        values.put("homeEmail", vcard.getHomeEmail());

        String homeCell = "";
        String homeVoice = "";
        String workCell = "";
        String workVoice = "";
        String workFax = "";
        String workPager = "";

        // phone types: 0 = work pager, 1 = work cell, 3 = work voice,
        // 4 = work fax, 5 = home cell, 6 = home voice
        for (PhoneNum phoneNum : vcard.getPhoneList())
        {
            // Each number is appended to the string for its type, followed by ";". A type outside
            // the six handled codes, such as 2, matches no case and is dropped. Example: work
            // cells "111" and "222" build "111;222;".
            int type = phoneNum.getType();
            switch (type)
            {
                case 5:
                    homeCell = homeCell + phoneNum.getPhoneNum() + ";";
                    break;

                case 6:
                    homeVoice = homeVoice + phoneNum.getPhoneNum() + ";";
                    break;

                case 1:
                    workCell = workCell + phoneNum.getPhoneNum() + ";";
                    break;

                case 3:
                    workVoice = workVoice + phoneNum.getPhoneNum() + ";";
                    break;

                case 4:
                    workFax = workFax + phoneNum.getPhoneNum() + ";";
                    break;

                case 0:
                    workPager = workPager + phoneNum.getPhoneNum() + ";";
                    break;
            }
        }

        // The trailing separator is removed only when at least one number was added, so "111;222;"
        // becomes "111;222". An empty string stays empty, since substring(0, -1) would throw.
        if (homeCell.length() == 0)
        {
            homeCell = "";
        } else
        {
            homeCell = homeCell.substring(0, homeCell.length() - 1);
        }
        if (homeVoice.length() == 0)
        {
            homeVoice = "";
        } else
        {
            homeVoice = homeVoice.substring(0, homeVoice.length() - 1);
        }
        if (workCell.length() == 0)
        {
            workCell = "";
        } else
        {
            workCell = workCell.substring(0, workCell.length() - 1);
        }
        if (workVoice.length() == 0)
        {
            workVoice = "";
        } else
        {
            workVoice = workVoice.substring(0, workVoice.length() - 1);
        }
        if (workFax.length() == 0)
        {
            workFax = "";
        } else
        {
            workFax = workFax.substring(0, workFax.length() - 1);
        }
        if (workPager.length() == 0)
        {
            workPager = "";
        } else
        {
            workPager = workPager.substring(0, workPager.length() - 1);
        }
        // Every phone column is written, as an empty string when the vcard has no number of that
        // type.
        values.put("workCell", workCell);
        values.put("workVoice", workVoice);
        values.put("workPager", workPager);
        values.put("workFax", workFax);
        values.put("homeVoice", homeVoice);
        values.put("homeCell", homeCell);

        mContext.getContentResolver().insert(
                UserDataMeta.ExternalVcardsTable.CONTENT_URI, values);
    }

    /**
     * Returns null for a null or empty nickname, or when no row matches. If several rows share the
     * nickname, the loop keeps overwriting jid, so the last row the cursor returns wins.
     */
    public String getJidByNickName(String nickName)
    {
        String jid = null;
        if (!TextUtils.isEmpty(nickName))
        {
            final String[] projections = new String[]
            { "jid" };
            Cursor cursor = mContext.getContentResolver().query(
                    UserDataMeta.ExternalVcardsTable.CONTENT_URI, projections,
                    "nickname=?",
                    new String[]
                    { nickName }, null);
            while (cursor.moveToNext())
            {
                jid = cursor.getString(0);
            }
            cursor.close();
        }
        return jid;
    }

    /**
     * Works like getJidByNickName in the other direction: null for an empty jid or no match, and
     * the last matching row wins when there are several.
     */
    public String getNickNameByJid(String jid)
    {
        String nickName = null;
        if (!TextUtils.isEmpty(jid))
        {
            final String[] projections = new String[]
            { "nickname" };
            Cursor cursor = mContext.getContentResolver().query(
                    UserDataMeta.ExternalVcardsTable.CONTENT_URI, projections,
                    "jid=?", new String[]
                    { jid }, null);
            while (cursor.moveToNext())
            {
                nickName = cursor.getString(0);
            }
            cursor.close();
        }
        return nickName;
    }

    /**
     * Reads every column of the rows matching jid and replaces vcard on each row, so the last
     * match is returned. Returns null when jid is empty or nothing matches. The Vcard is created
     * with the jid passed in, not one read from the row.
     */
    public Vcard getVcardById(String jid)
    {
        Vcard vcard = null;
        if (!TextUtils.isEmpty(jid))
        {
            final String selection = "jid=?";
            final String[] selectionArgs = new String[]
            { jid };

            Cursor c = mContext.getContentResolver().query(
                    UserDataMeta.ExternalVcardsTable.CONTENT_URI, null,
                    selection, selectionArgs, null);
            while (c.moveToNext())
            {
                String orgName = c.getString(c
                        .getColumnIndex("orgname"));
                String orgUnit = c.getString(c
                        .getColumnIndex("orgunit"));
                String title = c.getString(c
                        .getColumnIndex("title"));
                String nickName = c.getString(c
                        .getColumnIndex("nickname"));
                String sex = c.getString(c
                        .getColumnIndex("sex"));
                String signatrue = c.getString(c
                        .getColumnIndex("signatrue"));

                String companyEmail = c.getString(c
                        .getColumnIndex("companyEmail"));
                String homeEmail = c.getString(c
                        .getColumnIndex("homeEmail"));

                String workCell = c.getString(c
                        .getColumnIndex("workCell"));
                String workVoice = c.getString(c
                        .getColumnIndex("workVoice"));
                String workPager = c.getString(c
                        .getColumnIndex("workPager"));
                String workFax = c.getString(c
                        .getColumnIndex("workFax"));
                String homeVoice = c.getString(c
                        .getColumnIndex("homeVoice"));
                String homeCell = c.getString(c
                        .getColumnIndex("homeCell"));

                vcard = new Vcard(jid);
                vcard.setOrgName(orgName);
                vcard.setOrgUnit(orgUnit);
                vcard.setTitle(title);
                vcard.setNickName(nickName);
                // An empty or missing sex column defaults to "0".
                if (TextUtils.isEmpty(sex))
                {
                    vcard.setSex("0");
                } else
                {
                    vcard.setSex(sex);
                }
                vcard.setSignatrue(signatrue);
                vcard.setCompanyEmail(companyEmail);
                vcard.setHomeEmail(homeEmail);

                // Null phone columns become "" so every PhoneNum gets a non-null string. Each
                // column becomes a single PhoneNum with the matching type code. A column stored by
                // addVcard as "111;222" therefore comes back as one PhoneNum holding "111;222",
                // not two.
                if (workCell == null)
                {
                    workCell = "";
                }
                PhoneNum workCellPhoneNum = new PhoneNum(workCell, 1);
                vcard.setWorkCell(workCellPhoneNum);

                if (workVoice == null)
                {
                    workVoice = "";
                }
                PhoneNum workVoicePhoneNum = new PhoneNum(workVoice, 3);
                vcard.setWorkVoice(workVoicePhoneNum);

                if (workPager == null)
                {
                    workPager = "";
                }
                PhoneNum workPagerPhoneNum = new PhoneNum(workPager, 0);
                vcard.setWorkPager(workPagerPhoneNum);

                if (workFax == null)
                {
                    workFax = "";
                }
                PhoneNum workFaxPhoneNum = new PhoneNum(workFax, 4);
                vcard.setWorkFax(workFaxPhoneNum);

                if (homeCell == null)
                {
                    homeCell = "";
                }
                PhoneNum homeCellPhoneNum = new PhoneNum(homeCell, 5);
                vcard.setHomeCell(homeCellPhoneNum);

                if (homeVoice == null)
                {
                    homeVoice = "";
                }
                PhoneNum homePhoneNum = new PhoneNum(homeVoice, 6);
                vcard.setHomeVoice(homePhoneNum);

            }
            c.close();
        }
        return vcard;
    }
}
