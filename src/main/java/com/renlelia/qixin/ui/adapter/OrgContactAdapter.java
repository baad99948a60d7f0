/*
 * Binds contact rows from a database cursor into list items, either for public accounts or for
 * organization members, depending on the type string set through setAdapterType. newView inflates
 * the row layout and stores a ViewHolder in the view tag. bindView reads that holder back, picks
 * the cursor columns for the current type, sets the name and subtitle, and loads the avatar
 * through GlideImageLoader with a generated default drawable. Item clicks are passed on to a
 * linked listener when one is set.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.GlideImageLoader;

public class OrgContactAdapter extends CursorAdapter implements AdapterView.OnItemClickListener {
    private static final String TAG = OrgContactAdapter.class.getSimpleName();
	
    private AbsListView.OnScrollListener externalListener;
    private final boolean pauseOnScroll;
    private final boolean pauseOnFling;	
    
	private Context mContext;
    private AdapterView.OnItemClickListener mLinkedListener;
    /**
     * Shared holder that every bindView call overwrites; it points only at the row currently being
     * bound.
     */
    private ViewHolder mHolder;
    protected ICoreService mCoreService;
    /**
     * Empty by default, which selects the organization branch in bindView; only the exact value
     * "public_account" selects the other branch.
     */
    private String mAdapterType = "";
    
    public OrgContactAdapter(Context context,ICoreService coreService) {
     	// Starts with no cursor and flags 0, so no content observer is registered; rows appear
     	// only once a cursor is supplied through CursorAdapter.
     	super(context,null,0);
        mContext =context;
        mCoreService =coreService;
        
        pauseOnScroll=true;
        pauseOnFling=true;
	}

    
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
            // Depends on newView having stored a ViewHolder in the tag; a view from any other
            // source would fail this cast.
            mHolder = (ViewHolder)view.getTag();
            
            String name;
            String jid; 
            String position;
            String IconUrl ="";
            
            // A null type counts as empty for TextUtils.isEmpty, so it also falls through to the
            // organization branch.
            if((!TextUtils.isEmpty(mAdapterType)) && (mAdapterType.equals("public_account")))
            {
            	//公共号加载
            	name = cursor.getString(cursor.getColumnIndex("name"));
            	jid = cursor.getString(cursor.getColumnIndex("jid"));
            	position = cursor.getString(cursor.getColumnIndex("description"));
            	IconUrl = cursor.getString(cursor.getColumnIndex("icon_small_url"));
            	
            	// Public account rows start with the default bitmap. IconUrl takes the account's
            	// small icon URL in this branch.
            	mHolder.aview.setCharacterview(false);
            	mHolder.aview.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getDefaultDYQX(mHolder.aview.getContext()));
            }
            else
            {
            	//OA加载
            	jid = cursor.getString(cursor.getColumnIndex("jid"));            	
    			name = cursor.getString(cursor.getColumnIndex("name"));
    			// Members with an empty name show their workCell column instead, and that value
    			// also feeds the default avatar below.
    			if(TextUtils.isEmpty(name))
    			    name = cursor.getString(cursor.getColumnIndex("workCell"));
    			
    			position = cursor.getString(cursor.getColumnIndex("position"));
    			IconUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
            }
            
            mHolder.name.setText(name);
            mHolder.title.setText(position);

    		// The default avatar is built from jid and name and passed as the fallback drawable
    		// for the URL load; for public accounts the default bitmap set earlier shows first.
    		Drawable drawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, jid, name);    	 
    		GlideImageLoader.loadAvaterImage(mContext, mHolder.aview, drawable, IconUrl);	
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent, so layout params from the root element of the layout are not
        // applied.
        final View root = LayoutInflater.from(mContext).inflate(R.layout.org_contact_list_item, null);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) root.findViewById(R.id.name);
        holder.title = (TextView) root.findViewById(R.id.title);
        holder.aview = (CircleImageView) root.findViewById(R.id.avatar_view);
        holder.view = root.findViewById(R.id.contact_divider);
        // The divider is hidden when the row is created, and bindView never shows it again.
        holder.view.setVisibility(View.GONE);
        root.setTag(holder);
        return root;
    
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        // Clicks are dropped when no linked listener is present.
        if(mLinkedListener!=null)
        {
        	mLinkedListener.onItemClick(parent, view, position, id);
        }		
	}


    public class ViewHolder {
        public TextView name, title;
        public CircleImageView aview;
        public int imageId;
        public CheckBox check;
        public View view;
        public RelativeLayout headerParent;
        public String jid;
    }


	public void setAdapterType(String type)
	{
		mAdapterType = type;
	}
}
