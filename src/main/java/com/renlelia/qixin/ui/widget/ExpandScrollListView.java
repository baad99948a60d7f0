/*
 * ExpandableListView subclass that offers only the XML-inflation constructor and adds no
 * behaviour.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class ExpandScrollListView extends ExpandableListView{
    public ExpandScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
