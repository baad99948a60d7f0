/*
 * Downloads a contact's small avatar on a background thread and, when the download reports
 * success, has the shared image loader show it in the given view. The constructor fetches the
 * vcard manager from the core service once. doInBackground then uses that manager, and
 * onPostExecute acts on its result on the UI thread.
 */
package com.renlelia.qixin.ui.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.widget.ImageView;

import com.renlelia.qixin.enhancedimageloader.ImageLoader;
import com.renlelia.qixin.servercachetransfer.CacheFile;
import com.renlelia.qixin.service.AvatarBitmap;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;

public class DownLoadAvatarTask extends AsyncTask<Void, Void, Boolean>{

	private static final String TAG = DownLoadAvatarTask.class.getSimpleName();
	private ICoreService mCoreService = null;
	private Context mContext;
	private IVcardManager mVcardManager = null;
	private AvatarBitmap mAvatarBitmap;
	private String mUrl;
    protected ImageLoader mImageLoader = ImageLoader.getInstance();
    private ImageView avatarView;
	
	public DownLoadAvatarTask(Context context, ICoreService coreService, ImageView avatarView,
			AvatarBitmap avatarBitmap, String url) {
		this.mContext = context;
		this.mCoreService = coreService;
		try {
			mVcardManager = mCoreService.getVcardManager();
		} catch (RemoteException e) {
			e.printStackTrace();
		} 
		this.mAvatarBitmap = avatarBitmap;
		this.mUrl = url;
		this.avatarView = avatarView;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		boolean finished = false;
		try {
			// The jid comes from the avatar bitmap and the size flag asks for the small image. A
			// RemoteException leaves finished false, so no display is attempted.
			finished= mVcardManager.asynDownAvatar(mAvatarBitmap.getJid(), mUrl, CacheFile.DOWN_SMALL_IMAGE);
		} catch (RemoteException e) {
			e.printStackTrace();
		} 
	
		return finished;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Only a true result from doInBackground loads the image into the view, using the same
		// context, bitmap and service given to the constructor.
		if(result){
			mImageLoader.loadAndDisplayImage(mContext, avatarView, mAvatarBitmap, mCoreService);
		}
		
	}
	
	
}
