/*
 * Searches an in-memory list of LocalVcard contacts and turns each hit into PERSONAL SearchUpshot
 * entries, one per matching phone number. find and shareFind pick the query by keyword shape:
 * keywords that Utils.isNumeric accepts go to the phone search, text with Chinese characters to a
 * nickname match, and anything else to a pinyin match scored by SearchMatcher. Every query appends
 * to the list it is given and counts its hits against mUpshotsLimit. The share variants add an
 * explicit phone-list size check, but a card with no numbers gives no entry in either variant,
 * because entries are made per number.
 */
package com.renlelia.qixin.search;

import android.text.TextUtils;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.service.LocalVcard;
import com.renlelia.qixin.utils.ChineseHelper;
import com.renlelia.qixin.utils.T9Search;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PersonalSearch implements ISearchStrategy {
    
    /**
     * Contacts to scan; when null, find and shareFind return null instead of a list.
     */
    private List<LocalVcard> mCheckVcards = null;
    /**
     * Compared with 67 in queryPhone to turn on the keypad-digit pinyin match; the one-argument
     * constructor leaves it 0, so that match stays off.
     */
    private int mToken;
    
    /**
     * Taken from JeApplication when the object is built and never changed here; a value of 0 or
     * less turns result counting off.
     */
    private int mUpshotsLimit = JeApplication.SEARCH_RESULT_LIMIT_COUNT;
    
    public PersonalSearch(List<LocalVcard> localVcards) {
        mCheckVcards = localVcards;
    }
    public PersonalSearch(List<LocalVcard> localVcards, int token) {
        mCheckVcards = localVcards;
        this.mToken = token;
    }

    @Override
    public List<SearchUpshot> find(String keyWords) {
        
        if(mCheckVcards == null) {
          return null;
        }
        
        List<SearchUpshot> upshotList = new ArrayList<SearchUpshot>();
        
        // Numeric keywords never reach the name or pinyin match; they go only to queryPhone, which
        // also runs the keypad-digit match when mToken is 67.
        if (!Utils.isNumeric(keyWords)) {
            if (ChineseHelper.containsChinese(keyWords)) {
                queryName(keyWords, upshotList);
            } else {
                queryPinyin(keyWords, upshotList);
            }
        } else {
            queryPhone(keyWords, upshotList);
        }
        
        return upshotList;
    }
    
    
    /**
     * Same dispatch as find, but name and pinyin hits go through the share variants; numeric
     * keywords use the same queryPhone.
     */
    public List<SearchUpshot> shareFind(String keyWords) {
        
        if(mCheckVcards == null) {
          return null;
        }
        
        List<SearchUpshot> upshotList = new ArrayList<SearchUpshot>();
        
        if (!Utils.isNumeric(keyWords)) {
            if (ChineseHelper.containsChinese(keyWords)) {
                queryShareName(keyWords, upshotList);
            } else {
                querySharePinyin(keyWords, upshotList);
            }
        } else {
            queryPhone(keyWords, upshotList);
        }
        
        return upshotList;
    }

    /**
     * Adds an entry for every phone number of each card whose nickname contains keyWords as a
     * plain, case-sensitive substring, so a card with three numbers gives three entries with the
     * same name.
     */
    private void queryName(String keyWords, List<SearchUpshot> upshotList) {
       
        boolean isLimit = (mUpshotsLimit>0);
        int count = 0;

        for (LocalVcard localVcard : mCheckVcards) {
           
            String name = localVcard.getNickName();
            List<String> phoneNums = localVcard.getPhoneNumList();
            // A card with an empty phone list adds nothing, since entries are built per number.
            for (String phoneNum : phoneNums) {

                if (!TextUtils.isEmpty(name) && name.contains(keyWords)) {
                    SearchUpshot searchUpshot = new SearchUpshot(SearchUpshot.UpshotType.PERSONAL, phoneNum,  localVcard.getJid());
                    searchUpshot.setName(name);
                    upshotList.add(searchUpshot);
                    // Counting example with a limit of 5: the first six matches raise count to 6,
                    // the seventh is still added and then the break ends this card's number loop;
                    // count is not reset and the outer loop goes on to later cards.
                    if (isLimit) {
                        if (count <= mUpshotsLimit) {
                            ++count;
                        } else {
                            break;
                        }
                    }
                }
            }
        }
    }
    
   
    /**
     * Nickname match reached from shareFind, with the same per-number entries and counting as
     * queryName.
     */
    private void queryShareName(String keyWords, List<SearchUpshot> upshotList) {
       
        boolean isLimit = (mUpshotsLimit>0);
        int count = 0;

        for (LocalVcard localVcard : mCheckVcards) {
           
            String name = localVcard.getNickName();
            List<String> phoneNums = localVcard.getPhoneNumList();
                       
            for (String phoneNum : phoneNums) {
                
                if (!TextUtils.isEmpty(name) && name.contains(keyWords) && localVcard.getPhoneNumList().size()!=0) {
                    SearchUpshot searchUpshot = new SearchUpshot(SearchUpshot.UpshotType.PERSONAL, phoneNum,  localVcard.getJid());
                    searchUpshot.setName(name);
                    upshotList.add(searchUpshot);
                    if (isLimit) {
                        if (count <= mUpshotsLimit) {
                            ++count;
                        } else {
                            break;
                        }
                    }
                }
            }
            
           
        }
    }
    
    
    /**
     * Matches keyWords against the contact's full pinyin or short pinyin; the score comes from
     * SearchMatcher run on the full pinyin split at commas, so it reflects the best-fitting piece
     * even when only the short form matched.
     */
    private void queryPinyin(String keyWords, List<SearchUpshot> upshotList) {
        
        boolean isLimit = (mUpshotsLimit>0);
        int count = 0;
        String lowercaseStr = keyWords.toLowerCase(Locale.ENGLISH);

        for (LocalVcard localVcard : mCheckVcards) {

            String pinyin = localVcard.getPinyin();
            String jianpin = localVcard.getShortPinyin();
            List<String> phoneNums = localVcard.getPhoneNumList();
                   
            for (String phoneNum : phoneNums) {
                
                // A card with an empty pinyin gives no entries and, through the continue, does not
                // touch the counter.
                if (!TextUtils.isEmpty(pinyin)) {
                    pinyin = pinyin.toLowerCase(Locale.ENGLISH);
                    // Only the full pinyin is lowercased here; the short pinyin is compared as
                    // stored against the lowercased keyword.
                    if (pinyin.contains(lowercaseStr)||jianpin.contains(lowercaseStr)) {
                      
                        // calcMatch splits the pinyin at commas and keeps the lowest score over
                        // the pieces, 0 for a piece equal to the keyword.
                        SearchMatcher matcher = SearchMatcher.calcMatch(pinyin, keyWords, true,",");
                                                
                        SearchUpshot searchUpshot = new SearchUpshot(SearchUpshot.UpshotType.PERSONAL, phoneNum,  localVcard.getJid());
                        
                        searchUpshot.setName(localVcard.getNickName());
                        searchUpshot.setMatchValue(matcher.matchValue);
                        // The score is copied out before recycle, because recycle resets the
                        // matcher to -1 and puts it back in a shared pool.
                        matcher.recycle();
                        
                        upshotList.add(searchUpshot);
                    }
                    else{
                        continue;
                    }
                } else {
                    continue;
                }

                // Reached only after an entry was added; non-matches leave through the continue
                // statements above.
                if (isLimit) {
                    if (count <= mUpshotsLimit) {
                        ++count;
                    } else {
                        break;
                    }
                }
            }
        }
        
    }
    
       
    /**
     * Pinyin match for shareFind; scoring is the same as in queryPinyin, with cards lacking phone
     * numbers skipped before any pinyin is read.
     */
    private void querySharePinyin(String keyWords, List<SearchUpshot> upshotList) {
        
        boolean isLimit = (mUpshotsLimit>0);
        int count = 0;
        String lowercaseStr = keyWords.toLowerCase(Locale.ENGLISH);

        for (LocalVcard localVcard : mCheckVcards) {
            if(localVcard.getPhoneNumList().size()==0){
                continue;
            }
            
            String jianpin = localVcard.getShortPinyin();
            String pinyin = localVcard.getPinyin();
            List<String> phoneNums = localVcard.getPhoneNumList();
            
            
            for (String phoneNum : phoneNums) {
                
                if (!TextUtils.isEmpty(pinyin)) {
                    pinyin = pinyin.toLowerCase(Locale.ENGLISH);
                    if (pinyin.contains(lowercaseStr)||jianpin.contains(lowercaseStr)) {
                        SearchMatcher matcher = SearchMatcher.calcMatch(pinyin, keyWords, true,",");
                         
                        SearchUpshot searchUpshot = new SearchUpshot(SearchUpshot.UpshotType.PERSONAL, phoneNum,  localVcard.getJid());
                        
                        searchUpshot.setName(localVcard.getNickName());
                        searchUpshot.setMatchValue(matcher.matchValue);
                        matcher.recycle();
                        upshotList.add(searchUpshot);
                    }
                    else{
                        continue;
                    }
                } else {
                    continue;
                }

                if (isLimit) {
                    if (count <= mUpshotsLimit) {
                        ++count;
                    } else {
                        break;
                    }
                }
            }

        }
        
    }
    
    /**
     * Adds one entry per card for the first phone number that contains the digits, scored by
     * SearchMatcher without splitting. When mToken is 67, each card is also tried against the
     * keypad-digit form of its pinyin, so a card can appear twice. Going past the limit in the
     * number match returns at once and ends the whole search, unlike the other queries.
     */
    private void queryPhone(String keyWords, List<SearchUpshot> upshotList) {
        
        boolean isLimit = (mUpshotsLimit>0);
        int count = 0;
        
        for (LocalVcard localVcard : mCheckVcards) {
            List<String> phoneNums = localVcard.getPhoneNumList();
            for (String phoneNum : phoneNums) {
                if (!TextUtils.isEmpty(phoneNum) && phoneNum.contains(keyWords)) {
                    
                    // With shouldSplit false the whole number is one piece: an exact match scores
                    // 0, a match at the start is scored by the digits after it, and one further in
                    // also weights the digits before it by powers of ten.
                    SearchMatcher matcher = SearchMatcher.calcMatch(phoneNum, keyWords, false,null);
                                        
                    
                    SearchUpshot searchUpshot = new SearchUpshot(SearchUpshot.UpshotType.PERSONAL, phoneNum,matcher.matchValue, localVcard.getNickName(), localVcard.getJid());
                    
                    matcher.recycle();
                    
                    upshotList.add(searchUpshot);
                    if (isLimit) {
                        if (count <= mUpshotsLimit) {
                            ++count;
                        } else {
                            return;
                        }
                    }
                    
                    // Stops after the first matching number, so this loop gives each card at most
                    // one entry.
                    break;
                }
                
            }
            if(mToken==67){
                
                // Match the digits against the T9 keypad form of the pinyin
                String  mShortNumber,mNumber;
                mNumber = T9Search.nameToNumber(localVcard.getPinyin());
                mShortNumber = T9Search.nameToNumber(localVcard.getShortPinyin());
                
                
                // Adds one entry per phone number, all with the same sign and score since neither
                // depends on the number; the full pinyin is tried first and the short pinyin only
                // when its digits hold no match.
                for(String phoneNum : phoneNums){
                    
                    if (mNumber.contains(keyWords)) {
                        
                        // The index found in the digit string is reused as a pinyin index, so this
                        // relies on nameToNumber giving one digit per pinyin character; for
                        // example, if keyWords "94" is found at index 3, sign is
                        // pinyin.substring(3, 5).
                        String sign = localVcard.getPinyin().substring(mNumber.indexOf(keyWords),mNumber.indexOf(keyWords)+keyWords.length());
                        // The matched pinyin slice, not the digits, is what gets scored and stored
                        // as the sign.
                        SearchMatcher matcher = SearchMatcher.calcMatch(localVcard.getPinyin(), sign, true,",");
                        
                        SearchUpshot searchUpshot = new SearchUpshot(SearchUpshot.UpshotType.PERSONAL, phoneNum,  localVcard.getJid());
                        
                        searchUpshot.setName(localVcard.getNickName());
                        searchUpshot.setMatchValue(matcher.matchValue);
                        searchUpshot.setSign(sign);
                        
                        matcher.recycle();
                        
                        upshotList.add(searchUpshot);
                        if (isLimit) {
                            if (count <= mUpshotsLimit) {
                                ++count;
                            } else {
                                // This break ends only the keypad loop for this card; later cards
                                // are still checked.
                                break;
                            }
                        }
                    }else if(mShortNumber.contains(keyWords)){
                        
                        // Same slice-and-score step on the short pinyin, used when the full-pinyin
                        // digits hold no match.
                        String sign = localVcard.getShortPinyin().substring(mShortNumber.indexOf(keyWords),mShortNumber.indexOf(keyWords)+keyWords.length());
                        SearchMatcher matcher = SearchMatcher.calcMatch(localVcard.getShortPinyin(), sign, true,",");
                        SearchUpshot searchUpshot = new SearchUpshot(SearchUpshot.UpshotType.PERSONAL, phoneNum,  localVcard.getJid());
                        
                        searchUpshot.setName(localVcard.getNickName());
                        searchUpshot.setMatchValue(matcher.matchValue);
                        searchUpshot.setSign(sign);
                        
                        matcher.recycle();
                        
                        upshotList.add(searchUpshot);
                        if (isLimit) {
                            if (count <= mUpshotsLimit) {
                                ++count;
                            } else {
                                break;
                            }
                        }
                    }
                }
                
            }
        }
        
    }
}
