/*
 * Searches discussion groups for a keyword string by querying the group table with substring LIKE
 * matches on subject, full pinyin and short pinyin. For each returned row, find decides which
 * field produced the match. Short pinyin is preferred, then full pinyin, and SearchMatcher
 * supplies the highlighted string and score. If neither pinyin matches, it falls back to the plain
 * subject. An optional limit set at construction caps the rows the provider returns.
 */
package com.renlelia.qixin.search;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.renlelia.qixin.providers.UserDataMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DiscussGroupSearch implements ISearchStrategy
{
	private static final String[] PROJECTION = {
            "jid",
            "subject",
            "pinyin",
            "short_pinyin"
    };
	
	/**
	 * -1 means no row limit; any other value is sent to the provider as a limit query parameter.
	 */
	private int mUpshotsLimit = -1;
	private final ContentResolver mResolver;
	public DiscussGroupSearch(ContentResolver resolver)
	{
		mResolver = resolver;
	}
	
	public DiscussGroupSearch(ContentResolver resolver, int limit)
	{
		mResolver = resolver;
		mUpshotsLimit = limit;
	}
	
	@Override
	public List<SearchUpshot> find(String keyWords)
	{
		if(mResolver == null)
		{
			return null;
		}
		// Surrounds the keywords with % so each column is matched on a substring.
		String fuzzyWords = '%' + keyWords + '%';
		List<SearchUpshot> upshots = new ArrayList<SearchUpshot>();
		Uri uri = null;
		if(-1 == mUpshotsLimit)
		{
			uri = UserDataMeta.DiscussGroupTable.CONTENT_URI;
		}
		else
		{
			// The parameter takes the form 0,N, so a limit of 20 is sent as limit=0,20.
			uri = UserDataMeta.DiscussGroupTable.CONTENT_URI.buildUpon()
					.appendQueryParameter("limit", "0," + mUpshotsLimit)
					.build();
		}
		Cursor cursor = mResolver.query(uri, PROJECTION,
				"subject" + " like ? or " + 
				"pinyin" + " like ? or " +
				"short_pinyin" + " like ? ", 
				new String[] {
					fuzzyWords, 
					fuzzyWords, 
					fuzzyWords
				}, 
				null
				);
		// A null or closed cursor yields an empty list; null is returned only when there is no
		// resolver.
		if (cursor == null || cursor.isClosed())
		{
			return upshots;
		}
		// Lower-cased with a fixed English locale so the device locale cannot change the contains
		// checks; the pinyin columns are lower-cased the same way.
		String alphaWords = keyWords.toLowerCase(Locale.ENGLISH);
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			String jid = cursor.getString(cursor.getColumnIndex("jid"));
			String name = cursor.getString(cursor.getColumnIndex("subject"));
			String jianpin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
			jianpin = jianpin.toLowerCase(Locale.ENGLISH);
			SearchUpshot temp = null;
			SearchMatcher matcher = null;
			// Short pinyin is tried first, then full pinyin. The first one containing the keywords
			// supplies the match string and match value, and calcMatch receives the original
			// keywords rather than the lower-cased copy.
			if(jianpin.contains(alphaWords))
			{
				matcher = SearchMatcher.calcMatch(jianpin, keyWords,
						false, null);
				temp = new SearchUpshot(4,
						matcher.matchString, jid);
				temp.setMatchValue(matcher.matchValue);
				matcher.recycle();
			}
			else
			{
				String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
				pinyin = pinyin.toLowerCase(Locale.ENGLISH);
				if(pinyin.contains(alphaWords))
				{
					matcher = SearchMatcher.calcMatch(pinyin, keyWords,
							false, null);
					temp = new SearchUpshot(4,
							matcher.matchString, jid);
					temp.setMatchValue(matcher.matchValue);
					matcher.recycle();
				}
				else
				{
					// matched by subject only
					temp = new SearchUpshot(4, name, jid);
				}
			}
			// Every result carries the group subject as its name, whichever field matched.
			temp.setName(name);
			upshots.add(temp);
			cursor.moveToNext();
		}
		cursor.close();
		return upshots;
	}
}
