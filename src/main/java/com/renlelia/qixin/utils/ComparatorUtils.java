/*
 * Holds comparators for sorting lists: messages by timestamp, contacts and local contacts by
 * pinyin, files with directories first, and vCards and conference members by a numeric score, each
 * ascending. The generic ones cast their arguments to one model class, so they only work on lists
 * of that class.
 */
package com.renlelia.qixin.utils;

import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.LocalContact;
import com.renlelia.qixin.service.TextMessage;
import com.renlelia.qixin.service.Vcard;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

//basic comparator utils for compare
public class ComparatorUtils
{
    public static class ComparatorSessionListByTimestamp<T> implements
            Comparator<T>
    {
        @Override
        public int compare(T s1, T s2)
        {
            return ((TextMessage) s1).getTimeStamp().compareTo(
                    ((TextMessage) s2).getTimeStamp());
        }

    }
    public static class  ComparatorContactListByStatusAndName<T>  implements
    Comparator<T>
    {
        @Override
        public int compare(T c1, T c2)
        {
            
            // A null contact or pinyin leaves -1, so the first argument is ordered before the
            // second in that case.
            int i = -1; 
            try
            {
                i =  ((Contact) c1).getPinYin().compareTo(((Contact) c2).getPinYin()) ;
            }
            catch (NullPointerException e)
            {
            }            
           return i;
        }
    }
    public static class  ComparatorLocalContactListByStatusAndName<T>  implements
    Comparator<T>
    {
        @Override
        public int compare(T c1, T c2)
        {
            
            int i = 0; 
            try
            {
            	// An English Collator compares pinyin by locale rules rather than raw char codes;
            	// any exception, such as a null or a wrong type, yields -1.
            	Comparator cmp = Collator.getInstance(Locale.ENGLISH);
                i = cmp.compare(((LocalContact)c1).getPinYin(), ((LocalContact) c2).getPinYin());
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            	i = -1;
            }            
           return i;
        }
    }
    public static class ComparatorFileByType implements Comparator<File> {
    	int LESS=-1;
		int GREATER=1;
		@Override
		public int compare(File lhs, File rhs)
		{
			// 若有一个是目录则直接返回
            if (lhs.isDirectory() && !rhs.isDirectory()) {
                return LESS;
            } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                return GREATER;
            } else {
                // 若同为文件或者目录则按照文件名排序 
                return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
            }
		}
    	
    }
    public static class ComparatorVcardListBySimilarity<T>  implements
    Comparator<T>
    {
        @Override
        public int compare(T c1, T c2)
        {
            
            int i = -1; 
            try
            {
            	Collator.getInstance(Locale.ENGLISH);
                // Lower similarity sorts first, so sorting with this comparator puts the best
                // match last.
                i =  Double.compare(((Vcard) c1).getSimilarity(),(((Vcard) c2).getSimilarity()));
            }
            catch (NullPointerException e)
            {
            	e.printStackTrace();
            }            
           return i;
        }
    }
    public static class ComparatorConfMembersByMatchValue<T> implements Comparator<T> {
        int GREATER=1;
        int LESS=-1;
        public int compare(T c1, T c2) {
            int i = -1;
            try
            {
                // As above, this sorts ascending by match value, and a null argument leaves -1.
                i =  Double.compare(((ConfMemberInfo) c1).getMatchValue(),(((ConfMemberInfo) c2).getMatchValue()));
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
            return i;

            }
        }
}
