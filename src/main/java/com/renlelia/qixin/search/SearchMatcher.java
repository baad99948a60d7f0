/*
 * Scores how well a keyword fits a string and hands out pooled SearchMatcher instances that carry
 * the score and the best-fitting piece. calcMatch takes a matcher from obtain, fills matchValue
 * and matchString, and returns it; callers read both fields and then call recycle, after which the
 * instance may be handed to another caller. The pool is a linked list guarded by sPoolSync, so
 * obtain and recycle may run on different threads.
 */
package com.renlelia.qixin.search;

import java.util.Locale;

public class SearchMatcher {
    
    /**
     * Stays -1 when no piece was scored, as when the split yields no pieces for a string made only
     * of commas.
     */
    float matchValue = -1;
    
    String matchString = null;
    
    private SearchMatcher() {
        matchValue = -1;
        matchString = null;
    }
    
    // Lower values mean closer matches; an exact match scores 0.
    public static SearchMatcher calcMatch(String fullStr, String keyword, boolean shouldSplit, String splitRegx) {
        // Start time for the running total kept in time_count1.
        long startTime = System.currentTimeMillis();
    	SearchMatcher matchRecord = SearchMatcher.obtain();

    	fullStr = fullStr.toLowerCase(Locale.ENGLISH);
    	keyword = keyword.toLowerCase(Locale.ENGLISH);

        String[] splitArray ;
        if (shouldSplit) {
            // splitRegx is used as a regular expression, and String.split drops trailing empty
            // pieces.
            splitArray = fullStr.split(splitRegx);
        } else {
            splitArray = new String[1];
            splitArray[0] =  fullStr;
        }
        
        int keywordLength = keyword.length();
        for (int i=0; i<splitArray.length ; i++) {
            float currentValue = 0;
            String fullString = splitArray[i];
            // An exact piece wins outright and ends the loop, since no score can go below 0.
            if (fullString.equals(keyword)) {
                matchRecord.matchValue = 0;
                matchRecord.matchString = fullString;
                break;
                
            }
            else {
            	// Each character before the match adds its char code times 10, 100, and so on,
            	// counting back from the match, and each character after it adds its code times
            	// 0.1, 0.01, and so on; so "ba" with keyword "b" scores 9.7 while "ab" scores 970,
            	// and a prefix match beats an inner one.
            	int index = fullString.indexOf(keyword);
                if (index > 0) {
                    float effitiveRate = 1;
                    String extrandString = fullString.substring(0, index);
                    char[] caArray = extrandString.toCharArray();
                    for(int j=caArray.length - 1;j >= 0;j--) {
                        effitiveRate *= 10;
                        currentValue += Integer.valueOf(caArray[j]) * effitiveRate;
                    }
                    
                    fullString = fullString.substring(index + keywordLength);
                    caArray = fullString.toCharArray();
                    effitiveRate = 1;
                    for(int j=0;j < caArray.length;j++) {
                        effitiveRate /= 10;
                        currentValue += Integer.valueOf(caArray[j]) * effitiveRate;
                    }
                    
                } else if (index == 0) {
                	
                	fullString = fullString.substring(index + keywordLength);
                    char[] caArray = fullString.toCharArray();
                    float effitiveRate = 1;
                    for(int j=0;j < caArray.length;j++) {
                        effitiveRate /= 10;
                        currentValue += Integer.valueOf(caArray[j]) * effitiveRate;
                    }
                } else {
                    // A piece without the keyword gets Float.MAX_VALUE, so it is kept only if no
                    // earlier piece scored lower.
                    currentValue = Float.MAX_VALUE;
                }
                // Ties keep the earlier piece, since only a strictly lower score replaces it.
                if (matchRecord.matchValue == -1 || matchRecord.matchValue > currentValue) {
                    matchRecord.matchValue = currentValue;
                    matchRecord.matchString = splitArray[i];
                }
            }
        }
        // Running total of milliseconds spent in calcMatch across all calls; it is updated without
        // synchronization.
        time_count1 += (System.currentTimeMillis() - startTime);
        return matchRecord;
    }
    public static long time_count1 = 0;
    
    static private int sPoolSize = 0;
    
    /**
     * Link to the next free matcher while this one sits in the pool; null once handed out.
     */
    private SearchMatcher next;
    
    private static final int MAX_POOL_SIZE = 50;
    
    private static final Object sPoolSync = new Object();
    
    private static SearchMatcher sPool;
    
    /**
     * Pops the pool head if there is one, otherwise allocates; the private constructor makes this
     * the only way to get a matcher.
     */
    public static SearchMatcher obtain() {
        synchronized (sPoolSync) {
            if (sPool != null) {
                SearchMatcher m = sPool;
                sPool = m.next;
                m.next = null;
                sPoolSize--;
                return m;
            }
        }
        return new SearchMatcher();
    }
    
    /**
     * Clears the fields, then pushes this matcher onto the pool if the pool holds fewer than 50;
     * otherwise the instance is simply dropped. Callers must not read it afterwards.
     */
    public void recycle() {
        clearForRecycle();

        synchronized (sPoolSync) {
            if (sPoolSize < MAX_POOL_SIZE) {
                next = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }
    
    private void clearForRecycle() {
        matchValue = -1;
        matchString = null;
    }
    
}
