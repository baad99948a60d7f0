/*
 * Wraps a String-to-String HashMap keyed by jid, with a version or time string as the value, and
 * makes it Parcelable with writeMap/readMap. The constructors that take no version store "0" for
 * each jid.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JeMap结构
 */
public class JeMap implements Parcelable{
	private Map<String, String> map = new HashMap<String, String>();
	
	public JeMap(){

    }
	
	/**
	 * {@link Parcelable#writeToParcel(Parcel, int)}
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(map);
	}
	
	public JeMap(Parcel in) {
		// readMap fills the map already created by the field initializer, using HashMap's class
		// loader for the values.
		in.readMap(map, HashMap.class.getClassLoader());
	}
	
	/**
	 * {@link Parcelable#describeContents()}
	 */
	public int describeContents() {
		return 0;
	}

	public JeMap(String jid){
		map.put(jid, "0");
	}

    public JeMap(String jid, String version){
        map.put(jid, version);
    }
	
	public JeMap(List<String> jids){
		// A jid repeated in the list collapses to a single entry with value "0".
		for(String str:jids){
			map.put(str, "0");
		}
	}
	
	public void put(String jid, String time){
		map.put(jid, time);
	}
	
	public String get(String jid){
		return map.get(jid);
	}
	public Set<String> keySet(){
		// Returns the map's live key view, so removing a key through it also removes the entry
		// from this JeMap.
		return map.keySet();
	}
	public boolean isEmpty(){
		return map.isEmpty();
	}
	public static final Parcelable.Creator<JeMap> CREATOR = new Parcelable.Creator<JeMap>() {
		public JeMap createFromParcel(Parcel source) {
			return new JeMap(source);
		}

		public JeMap[] newArray(int size) {
			return new JeMap[size];
		}
	};
}
