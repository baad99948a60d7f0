/*
 * Shows a sectioned list of local contacts backed by a list of SectionListItem objects, each
 * wrapping a LocalContact and a section title. Section titles and per-section item counts are
 * computed from consecutive runs of equal titles and fed to a MySectionIndexer, which the
 * pinned-header callbacks query. The adapter registers its own DataSetObserver, so every
 * notifyDataSetChanged or notifyDataSetInvalidated rebuilds the indexer. getView reuses rows
 * through a ViewHolder, shows the phone number and a marker for flagged contacts, and wires the
 * call icon to either a call menu or a direct phone call.
 */
package com.renlelia.qixin.ui.adapter;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.LocalContact;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.MySectionIndexer;
import com.renlelia.qixin.ui.widget.PinnedHeaderListView;
import com.renlelia.qixin.ui.widget.SectionListItem;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonalListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,PinnedHeaderListView.PinnedHeaderAdapter {
	
    private String TAG = "SectionListAdapter";
    
    /**
     * Chooses the call icon behaviour in getView: true opens the call menu, false dials directly.
     */
    private boolean isNTXUser=false;
    
    private ICoreService mCoreService;
    
    /**
     * Stays null if fetching the connection throws RemoteException in the constructor.
     */
    private IXmppConnection mXmppConnection;
    
    private final AbsListView.OnScrollListener externalListener;
    
    private final boolean pauseOnScroll;
    
    private final boolean pauseOnFling;
    
    
    /**
     * Our list , the data of which we will display.
     */
    private List<SectionListItem> mSectionList;

    private AdapterView.OnItemClickListener mLinkedListener;

    /**
     * Use the specified {@link LayoutInflater layoutInflater}.
     */
    protected Activity mContext;
    protected final LayoutInflater mInflater;
    
    /** The section titles, one per section. */
    private String[] mSections;
    
    /** The item counts of each section. */
    private int[] mCounts;

    /**
     * The indexer manages all available sections/fast scroll/get section based
     * on a postion, etc.
     */
    protected SectionIndexer mIndexer = null;
    
    /**
     * Number of consecutive title runs; updateIndexer sets it and fillSections uses it to size
     * mSections and mCounts.
     */
    private int mSectionCounts =0;
    
    /**
     * Keep every inflated item view.
     */
    protected List<View> mReusedListItemViews = new ArrayList<View>();
    
    /**
     * Section header views, keyed by section.
     */
    private final Map<String, View> mCurrentViewSections = new HashMap<String, View>();

    public class ViewHolder {
        public TextView header,name,mark;
        public ImageView qixinImg,callImg;
        public CircleImageView aview;
        public int imageId;
        public int status;
        public View view;
        public RelativeLayout headerParent;
        public String jid;
    }
    
    /**
     * Registered on the adapter itself in the constructor, so the indexer is rebuilt on every
     * change notification.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateIndexer();
        }
        @Override
        public void onInvalidated() {
            super.onInvalidated();
            updateIndexer();
        }
      };
    
	/**
	 * Create a SectionListAdapter, that displays the provided section items.
	 * 
	 * @param inflater
	 *            - {@link LayoutInflater} , for xml inflating
	 * @param iList
	 *            - {@link List} of {@code SectionListItem}, containing data for row and section. New instance will
	 *            not be created.
	 */
    public PersonalListAdapter(LayoutInflater inflater, List<SectionListItem> iList,Activity context,ICoreService coreService,
    		boolean bNtxUser) {
		// Registering triggers no callback, so the explicit updateIndexer at the end of the
		// constructor is what builds the first index.
		registerDataSetObserver(dataSetObserver);
        pauseOnScroll=false;
        pauseOnFling=true;
        externalListener=null;
		// The caller's list is kept, not copied, so later changes to it must be followed by
		// notifyDataSetChanged to refresh the sections.
		this.mSectionList= iList;
		this.mInflater = inflater;
		this.mContext =context;
		this.mCoreService=coreService;
		// If the remote call fails, the exception is only printed and construction continues.
		try {
			this.mXmppConnection=coreService.getXmppConnection();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		this.isNTXUser=bNtxUser;
        updateIndexer();
	}
    
    /**
     * Callers must not request items afterwards, because getItem and getView read the list
     * directly; getCount alone handles the null.
     */
    public void clearList(){
    	mSectionList.clear();
    	mSectionList=null;
    }
	
	/**
     * Uses the section indexer, to set the new items.
     */
    private void updateIndexer() {
    	// Counts runs, not distinct titles: a title that reappears after a different one opens a
    	// new section. For titles A, A, B the count is 2.
    	String section=null;
        mSectionCounts = 0;
        // Count of sections.
    	for (int i = 0; i < getCount(); i++) {
    		SectionListItem item = this.mSectionList.get(i);
            if (isTheSame(section, item.getSection())==false) {
            	section =item.getSection();
                this.mSectionCounts++;
            } 
        }
        // fillSections needs mSectionCounts from the loop above to size its arrays, so this order
        // must be kept.
        fillSections();
        this.mIndexer = new MySectionIndexer(this.mSections, this.mCounts);
    }
	
    /**
     * Walks the list once, and the item that opens a section closes the count of the previous one.
     * For A, A, B: at i=2 itemCount is 3, the sectionIndex==1 rule stores 3-1=2 for A, and B is
     * set to 1 after the loop, giving counts [2, 1]. For A, B, B, C, C the result is [1, 2, 2].
     */
    private void fillSections() {
    	this.mSections = new String[mSectionCounts];
        this.mCounts = new int[mSectionCounts];
        
        String section=null;
        int sectionIndex=0,itemCount=0;
        for (int i=0;i<getCount();i++ ){
        	itemCount++;
            String name = this.mSectionList.get(i).getSection();
            // Test if section already present, or its a new one.
            if (isTheSame(section, name)==false) {
                this.mSections[sectionIndex] = name;
                section=name;
                //数据从1开始，缓存从0开始；
                //如果有2个section，则第二个section的值等于item-1，因为第一个section占用了1项，如果item没有-1，则重复1项；
                //如果是第2个，缓存位置为1（sectionIndex=1）则从第一个section的值获取
                if (sectionIndex==1)
                    this.mCounts[sectionIndex - 1] = itemCount-1;
                else if (sectionIndex!=0)
                	this.mCounts[sectionIndex - 1] = itemCount;
                
                //因为sectionIndex=0：A 1 ,则重置itemCount为0;
                if (i!=0)
                itemCount=0;
                // Advanced only when a new title starts, matching the run count that sized the
                // arrays.
                sectionIndex++;
            } else if (i == this.mSectionList.size() - 1) { // For the last
                // A final item that continues the open section stores that section's count here.
                this.mCounts[sectionIndex - 1] = itemCount+1;
            }
        }
        // A last section opened by the final item holds just that item.
        if (sectionIndex > 0 && this.mCounts[sectionIndex - 1] == 0) {
            this.mCounts[sectionIndex - 1] = 1;
        }
    }
    
    /**
     * Null-safe title comparison in which two nulls count as the same; because the running title
     * starts as null, a first item with a null title does not open a section.
     */
    private boolean isTheSame(String a, String b){
      if (a == null)
        return b == null;
      return a.equals(b);
    }
    
    @Override
    public int getCount() {
        // A null list, as left by clearList, counts as empty.
        return this.mSectionList == null ? 0 : this.mSectionList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mSectionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0.
        return 0;
    }
    
    /**
     * Sets a title text of the section header.
     * @param section
     * @param currentView
     */
    protected void setSectionText(String section, View currentView) {
        final TextView headerView = (TextView) currentView.findViewById(R.id.header);
        headerView.setText(section);
    }
    
    /**
     * When making a section header view, we make sure to have constant instances, and adding views.
     */
    protected void replaceSectionViewsInMaps(String section, View theView) {
        // Need to remove the section first, then add it.
        if (this.mCurrentViewSections.containsKey(theView)) {
            this.mCurrentViewSections.remove(theView);
        }
        this.mCurrentViewSections.put(section, theView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only newly inflated rows get a new holder; recycled rows reuse the one stored in their
        // tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.mInflater.inflate(R.layout.personal_list_item, null);

            //keep track of the inflated view.
            this.mReusedListItemViews.add(convertView);

            final TextView header = (TextView) convertView.findViewById(R.id.header);
            final TextView name = (TextView) convertView.findViewById(R.id.nameText);
            CircleImageView aview = (CircleImageView) convertView.findViewById(R.id.headImage);
            RelativeLayout headerParent =(RelativeLayout) convertView.findViewById(R.id.header_parent);
            
            ImageView qixinImg =(ImageView) convertView.findViewById(R.id.qixinImg);
            ImageView callImg =(ImageView) convertView.findViewById(R.id.callImg);
            
            holder.view = convertView;
            holder.header = header;
            holder.name =name;
            holder.headerParent =headerParent;
            holder.aview = aview;
            holder.mark = (TextView) convertView.findViewById(R.id.markText);
            holder.qixinImg =qixinImg;
            holder.callImg =callImg;
            
            holder.aview =aview;
            convertView.setTag(holder);
        }else{
        	holder = (ViewHolder) convertView.getTag();
        }
        

    	holder.aview.setVisibility(View.VISIBLE);
        //Element, used to update the UI. It should be fast.
        final SectionListItem currentItem = this.mSectionList.get(position);
        
        // A null item leaves a recycled row showing whatever it held before.
        if (currentItem != null) {
        	// The cast requires every item to wrap a LocalContact.
        	final LocalContact lc =(LocalContact) currentItem.getItem();
        	holder.jid =lc.getJid();
        	holder.name.setText(lc.getName());
        	holder.header.setText(currentItem.getSection());
        	holder.aview.setTag(lc);
        	//设置手机号
        	holder.mark.setText(lc.getPhoneNum());
        	// The header text is set above, but both header views are hidden on every row.
        	holder.headerParent.setVisibility(View.GONE);//隐藏用例
        	holder.header.setVisibility(View.GONE);
        	holder.qixinImg.setVisibility(lc.isCheck()?View.VISIBLE:View.GONE);//是否是齐信的用户，通过此标示进行页面的显示隐藏；
        	// A new listener is created on every bind, so the call targets this row's contact and
        	// not one left from a recycled row.
        	if (isNTXUser) {
        		holder.callImg.setOnClickListener(CallMenuUtils.showCallMenuListener(this.mContext, this.mCoreService,lc.getPhoneNum(),lc.getJid(),lc.getName()));
			}else {
				holder.callImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PhoneUtils.callPhone(mContext, lc.getPhoneNum());
					}
				});
			}
        	// The default avatar depends only on the displayed name, read back from the TextView,
        	// and no remote image is loaded here.
        	Drawable drawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, 
    				holder.name.getText().toString());	
    	    
    	   //设置头像
    		holder.aview.setImageDrawable(drawable);
        }
        return convertView;
	} 

    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        if(mLinkedListener!=null){
        	mLinkedListener.onItemClick(parent, view, position, id);
        }		
	}

	@Override
	public int getPinnedHeaderState(int position) {
        // Returns 0 before any index exists or for a negative position.
        if (this.mIndexer == null || position < 0) {
            return 0;
        }
        // The header should get pushed up if the top item shown is the last
        // item in a section for a particular letter.
        int section = this.mIndexer.getSectionForPosition(position);
        int nextSectionPosition = this.mIndexer.getPositionForSection(section + 1);
        if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
            return 2;
        }
        return 1;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
       // Looks up the title of the section for this position only after checking that the section
       // index lies inside the section array.
       int section = this.mIndexer.getSectionForPosition(position);
        if (this.mIndexer.getSections().length != 0 && (section <= this.mIndexer.getSections().length - 1)) {
            String title = (String) this.mIndexer.getSections()[section];
        }
	}
}
