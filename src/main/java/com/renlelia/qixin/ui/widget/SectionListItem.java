/*
 * Pairs any data object with the name of the section it is grouped under; toString delegates to
 * the item, so the item must not be null when printed.
 */
package com.renlelia.qixin.ui.widget;

public class SectionListItem  {
	private Object mItem; //每个Item的数据, Object类型
	private String mSection; //该元素所属的section

	public SectionListItem(Object item, String section) 
	{ 
		this.mItem = item;
		this.mSection = section;
	} 

    public Object getItem() {
        return mItem;
    }

    public void setItem(Object Item) {
        this.mItem = Item;
    }

    public String getSection() {
        return mSection;
    }
    public void setSection(String Section) {
        this.mSection = Section;
    }

    @Override
    public String toString() {
        return mItem.toString();
    }
}
