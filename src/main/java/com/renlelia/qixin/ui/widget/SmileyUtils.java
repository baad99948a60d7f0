/*
 * Resource-driven smiley lookup shared by the picker and message display. getFileId reflects over
 * the app's generated R classes and collects the ids of fields named with a prefix plus a number.
 * It interleaves a delete entry after every 14 and caches string and drawable results in static
 * lists. initSmileyMap pairs those lists into a text-to-drawable map once, and buildPattern turns
 * the map's keys into one alternation regex. parseSmileySpans uses both to replace smiley text
 * with image spans sized by convertDipToPx, and deleteChar sends a backspace key pair to an
 * EditText.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情解析类
 */
public class SmileyUtils {

    private static final String TAG = SmileyUtils.class.getSimpleName();

	
	public static List<Integer> getFileId(String path, String str){
		List<Integer> list = new ArrayList<Integer>();
		// Only two caches exist: any path other than the R$string name uses the drawable cache. A
		// non-empty cache is returned directly, so reflection runs once per kind.
		if(path.equals("com.renlelia.qixin.R$string")){
			if(strs != null && strs.size() > 0){
				list = strs;
				return list;
			}
		}else{
			if(drawables != null && drawables.size() > 0){
				list = drawables;
				return list;
			}
		}
		
		List<HashMap<String,  Object>> nameList= new ArrayList<HashMap<String,Object>>();
		try {
			Class<?> classDrawable = Class.forName(path);
			Field[] drawableFields = classDrawable.getFields();
			for (Field field : drawableFields) {
			     String fullName =  field.getName();
			     // Matches the prefix followed by one or two digits, so numbers 0 to 99. The
			     // drawable prefix smiley_ does not match smiley_str_ names, because the digits
			     // must follow the prefix directly.
			     Pattern p = Pattern.compile(str+"[0-9]{1,2}");
					Matcher m = p.matcher(fullName);

					// 如果包含 smiley_,说明是表情小图片的String key 或者 图片的id
					// 所有的表情必须以 smiley_ 开头 后续跟一个涵数值 范围在0 - 99
					if(m.matches())
					{
						int Index = fullName.indexOf(str);

						if (Index != -1) {
							// The suffix is digits only, so name is the text up to the prefix's
							// trailing underscore, which equals str. nameList therefore ends with
							// at most one entry, holding the match count.
							String name = fullName.substring(0,fullName.lastIndexOf('_')+1);
							boolean flat = false;
							int count = 1;
							for(int i=0;i<nameList.size();i++)
							{
								HashMap<String,Object> hm = nameList.get(i);
								String s = (String)hm.get("name");
                                if(name.equals(s))
                                {
                                	count=(Integer) hm.get("count")+1;
                                	hm.put("count", count);
                                	flat = true;
                                	break;
                                }
							}
							if(flat == false)
							{
								HashMap<String,Object> hm = new HashMap<String,Object>();
								hm.put("name", name);
								hm.put("count", count);
								nameList.add(hm);	
							}
						}
					}
			  }
			
			// 每页14个表情加一个删除键
	        for(int i=0;i<nameList.size();i++)
	        {
	        	HashMap<String,Object> Hm = nameList.get(i);
	        	int count = (Integer)Hm.get("count");
	        	String name = (String)Hm.get("name");
	        	// One delete cell per 14 smileys, rounded up. With 20 smileys delCount is 2, and
	        	// the loop adds 21 entries with a delete at j = 14. The line after the loop
	        	// appends the last delete, for 22 in total.
	        	int delCount=((count-1)/14)+1;
	        	int index = 0;
	        	for(int j=0;j<count+delCount-1;j++)
	        	{
	        		if((j+1)%15==0)
	        		{
	        			list.add(classDrawable.getField(name+"delete").getInt(classDrawable));
	        		}else{
	        			// Fields are fetched by number from 0 to count - 1, so the numbering must
	        			// run without gaps. A missing number throws NoSuchFieldException, which is
	        			// caught below, and the list keeps only the entries added so far.
	        			list.add(classDrawable.getField(name+index).getInt(classDrawable));
	        			index++;
	        		}
	        		
	        	}
	        	list.add(classDrawable.getField(name+"delete").getInt(classDrawable));
	        }
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		
		// Saves the result in the matching static cache. After an exception, whatever was added
		// before it is what gets saved.
		if(path.equals("com.renlelia.qixin.R$string")){
			strs.addAll(list);
		}else{
			drawables.addAll(list);
		}
		return list;
	}
	
	/**
	 * Emulates a DEL key press and release so the EditText removes text the same way a keyboard
	 * backspace would.
	 */
	public static void deleteChar(EditText mEditText) {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);  
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
		mEditText.onKeyDown(KeyEvent.KEYCODE_DEL, down);
		mEditText.onKeyUp(KeyEvent.KEYCODE_DEL, up);
	}

	private static final String QiXin_R = "com.renlelia.qixin.R";
    private static List<String> smileyString = null;
    /**
     * Caches filled by the first getFileId call for each kind and returned to later callers.
     */
    private static List<Integer> strs = new ArrayList<Integer>();
	private static List<Integer> drawables = new ArrayList<Integer>();

    private static HashMap<String,Integer> mSmileyMap;
    private static Pattern mPattern;

    /**
     * Builds one regex group from every key, each quoted so its characters match literally, and
     * the trailing '|' becomes ')'. The map needs at least one key for the group to enclose an
     * alternative.
     */
    private static Pattern buildPattern(HashMap<String,Integer> smileyToRes) {
		StringBuilder patternString = new StringBuilder();
		Set<String> mSmileyTexts = smileyToRes.keySet();
		patternString.append('(');
		for(String s:mSmileyTexts){
		    patternString.append(Pattern.quote(s));
		    patternString.append('|');
		}
		patternString.replace(patternString.length() - 1, patternString.length(), ")");
		return Pattern.compile(patternString.toString());
	}
	
    public static CharSequence parseSmileySpans(Context context , CharSequence charSequence , int scale){
    	CharSequence text = charSequence;
        // Text without '/' is returned unchanged, and the map and pattern are not built.
        if(!TextUtils.isEmpty(text) && text.toString().contains("/")){
            // The map and pattern are built lazily on first use and kept in static fields for
            // later calls.
            if(null == mSmileyMap){
                initSmileyMap(context);
            }
            if(null == mPattern){
                mPattern = buildPattern(mSmileyMap);
            }
    		try{
    		    SpannableStringBuilder builder = new SpannableStringBuilder(text);
    		    Matcher matcher = mPattern.matcher(text);
    		    while(matcher.find()){
    		    	int resId = mSmileyMap.get(matcher.group());
                    Drawable drawable = context.getResources().getDrawable(resId);
                    // scale is a size in dp; after conversion, the span drawable becomes a square
                    // of that many pixels.
                    int dlenth = convertDipToPx(context,scale);
                    drawable.setBounds(0,0, dlenth,dlenth);

                    builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(),
                            matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		    }
                // Reached only when every match succeeded; any exception leaves the original text
                // as the result.
                text = builder;
    		}catch(Exception e){
    		    
    		}
    	}
        return text;
    }
    
    

  public static List<String> initSmileyMap(Context context){
    	
    	// smileyString doubles as the built-once flag, and the map and list are filled together on
    	// the first call.
    	if(null == smileyString){
    		mSmileyMap = new HashMap<String,Integer>();
    		smileyString = new ArrayList<String>();
    	
    		List<Integer> Strs = getFileId(QiXin_R + "$string", "smiley_str_");
    		List<Integer> Drawables = getFileId(QiXin_R + "$drawable", "smiley_");
    		// Pairs index i of the string ids with index i of the drawable ids. This relies on
    		// both lists following the same numbering and delete layout.
    		for (int i = 0; i < Strs.size(); i++) {
    			String tmp = context.getResources().getString(Strs.get(i));
    			mSmileyMap.put(tmp, Drawables.get(i));
    			smileyString.add(tmp);
			}
    		// The returned text list is reversed from resource order; the map is not affected.
    		Collections.reverse(smileyString);
    	}
    	return smileyString;
    }


    public static int convertDipToPx(Context context, int dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds half away from zero. For example, 20 dp at density 1.5 gives 30.5, which
        // truncates to 30, and at density 2 it gives 40.
        return (int)(dip * scale + (dip >= 0 ? 0.5f : -0.5f));
    }

}
