/*
 * Lets the signed-in user edit their own profile card: display name, English name, signature and
 * avatar. No views are filled until the core service connects, because onServiceConnected first
 * loads the user's Vcard through initOnService, and initViews reads every field from it. The
 * avatar goes through a chain of activity results: the camera or gallery, then
 * ClipImageViewActivity, which returns the cropped file. The signature is edited in
 * EditSignatureActivity and held in mSignatureText. The save button runs AsyncModifyVcardTask,
 * which sends only the fields that differ from the stored Vcard.
 */
package com.renlelia.qixin.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.imageedit.BitmapUtil;
import com.renlelia.qixin.imageedit.ClipImageViewActivity;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.VCardItem;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.BaseMenuItem;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.BottomSheetAdapter;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.MenuFactory;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.FilenameUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class EditMyProfileActivity extends JeActivity implements
		View.OnClickListener {

	private static final String TAG = EditMyProfileActivity.class
			.getSimpleName();

	/**
	 * Explicit component intent used to bind to the core service. onCreate binds with it, and
	 * onDestroy unbinds only if that bind succeeded.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
				"com.renlelia.qixin.CoreService"));
	}

	/**
	 * Request codes for onActivityResult. The gallery pick, camera capture, cropping and signature
	 * editing each return under their own code.
	 */
	private static final int PICTURE_WITH_DATA = 1;
	private static final int CAMERA_WITH_DATA = 2;
	private static final int IMAGE_EDIT = 3;
	
	/** The Constant EDIT_SIGNATURE. */
	private static final int EDIT_SIGNATURE = 4;

	/**
	 * Does the whole screen setup once the binder arrives. The order matters: initOnService must
	 * fill mVcard before initViews reads it, so the screen stays unfilled until the bind
	 * completes.
	 */
	private final class MyServiceConnection implements ServiceConnection {
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.content.ServiceConnection#onServiceConnected(android.content
		 * .ComponentName, android.os.IBinder)
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			initOnService();
			initActionBar();
			initViews();
			setListeners();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.content.ServiceConnection#onServiceDisconnected(android.content
		 * .ComponentName)
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

	}

	/**
	 * Thumbnail of the cropped avatar, loaded from the path that ClipImageViewActivity returns; it
	 * is null when loading fails.
	 */
	private Bitmap mAvatarBmp = null;
	private CircleImageView mAvatarView;
	private EditText mNameEdit;
	private EditText mEnglishNameEdit;
	private TextView mAuthPhoneText;
	private TextView mSignatureTextView;
	private JeRecyclerBottomSheetDialog mModifyDialog;

	/** The core service. */
	private ICoreService mCoreService;

	/**
	 * Both are fetched from mCoreService in initOnService. mVcardManager is later called from the
	 * background thread of AsyncModifyVcardTask.
	 */
	private IVcardManager mVcardManager;
	private IXmppConnection mXmppConnection;

	/** The service connection. */
	private final ServiceConnection mServConn = new MyServiceConnection();

	/** whether has binded to server. */
	private boolean mBinded = false;

	/**
	 * The user's own card as read from the database. The save task compares the edited fields
	 * against it and updates it after a successful save.
	 */
	private Vcard mVcard;

    /**
     * Progress dialog shown in the task's onPreExecute and dismissed in its onPostExecute.
     */
    Dialog mSumbitVcardDialog;

	/**
	 * mFinalPhotoPath is the cropped avatar file from IMAGE_EDIT. mPhotoUri is the camera output
	 * file set by doTakePhoto and read back on CAMERA_WITH_DATA. mSignatureText holds the current
	 * signature and is not null after initViews.
	 */
	private String mFinalPhotoPath = "";
	private Uri mPhotoUri = null;
	private String mSignatureText = "";

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_edit_myprofile);
		
		// Without BIND_AUTO_CREATE, this bind does not create the service, so onServiceConnected
		// runs only while the service exists. mBinded keeps the result so that onDestroy unbinds
		// only a successful bind.
		mBinded = bindService(CORE_SERVICE_INTENT, mServConn,
				Context.BIND_ADJUST_WITH_ACTIVITY);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBinded) {
			unbindService(mServConn);
			mBinded = false;
		}
	}

	/**
	 * Custom action bar with a back button and a right-hand save label. Both are routed to onClick
	 * by their ids, tab_back and tab_more.
	 */
	@Override
	protected void initActionBar() {
		View headView = LayoutInflater.from(this).inflate(
				R.layout.actionbar_layout6, null);
		((TextView) headView.findViewById(R.id.titleText))
				.setText(R.string.namecard_edit_profile);
		((View) headView.findViewById(R.id.tab_back)).setOnClickListener(this);
		((TextView) headView.findViewById(R.id.tab_more_text))
				.setText(R.string.save);
		((View) headView.findViewById(R.id.tab_more)).setOnClickListener(this);

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(headView);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		enforceCustomViewMatchActionbar(headView);
	}

	@Override
	protected void initViews() {
		mAvatarView = (CircleImageView) getViewById(R.id.avatarView);
		// Built from the jid and nickname and passed to the image loader together with the avatar
		// URL.
		Drawable defAvaterDrawable = DefaultResourceFactorys
				.getDefaultAvaterDrawable(this, mVcard.getJid(),
						mVcard.getNickName());
		GlideImageLoader.loadAvaterImage(this, mAvatarView, defAvaterDrawable, mVcard.getAvatarUrl());
		
		mNameEdit = (EditText) getViewById(R.id.name_edit);
		String nickname = mVcard.getNickName();
		// The caret is placed at the end so that typing appends to the existing name.
		if (!TextUtils.isEmpty(nickname)) {
			mNameEdit.setText(nickname);
			mNameEdit.setSelection(nickname.length());
		}
		// Caps the display name at 20 characters, the same limit passed to
		// Utils.isUsernameEligibility on save.
		mNameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });

		// The name row is hidden unless IS_DYQX_VERSION is set. The hidden field still holds the
		// Vcard nickname, so onPreExecute sees no name change.
		if (!JeApplication.IS_DYQX_VERSION) {
			getViewById(R.id.layout_name).setVisibility(View.GONE);
		}

		mEnglishNameEdit = (EditText) getViewById(R.id.englishname_edit);
		mEnglishNameEdit.setText(mVcard.getEngName());
		// The second filter only warns. When typed or pasted text contains Chinese characters it
		// shows a centered toast, but returning null accepts the input as entered.
		mEnglishNameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20),
				new InputFilter() {

					@Override
					public CharSequence filter(CharSequence source,
							int start, int end, Spanned dest, int dstart, int dend) {
						if (source != null
								&& Utils.containHanzi(source.toString())) {
							Toast toast = Toast
									.makeText(
											EditMyProfileActivity.this,
											R.string.edit_engname_contain_chinese,
											Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
						return null;
					}
				} });

		mAuthPhoneText = (TextView) getViewById(R.id.authphone_text);
		// Read-only here. Tapping it opens ReBindAuthPhoneActivity with this number.
		mAuthPhoneText.setText(mVcard.getWorkCell().getPhoneNum());
		
		mSignatureTextView = (TextView) getViewById(R.id.signature_text);
		mSignatureText = mVcard.getSignatrue();
		// An empty signature shows the hint string in gray while mSignatureText becomes the empty
		// string, so later equals and length calls get a non-null string.
		if (TextUtils.isEmpty(mSignatureText)) {
			mSignatureText = "";
			mSignatureTextView.setText(getResources().getString(R.string.edit_signature));
			mSignatureTextView.setTextColor(getResources().getColor(R.color.main_gray));
		} else {
			mSignatureTextView.setText(mSignatureText);
			mSignatureTextView.setTextColor(getResources().getColor(R.color.main_black));
		}		
	}

	@Override
	protected void setListeners() {
		mAvatarView.setOnClickListener(this);
		mAuthPhoneText.setOnClickListener(this);
		mSignatureTextView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_back:
			finish();
			break;

		// Save validates before starting the task. Each failed check shows a toast and returns
		// without saving.
		case R.id.tab_more:
			MobclickAgent.onEvent(EditMyProfileActivity.this, "finish");
			
			String name = mNameEdit.getText().toString();
			if (TextUtils.isEmpty(name)) {
				Toast.makeText(
						this,
						getResources().getString(R.string.name_empty),
						Toast.LENGTH_SHORT).show();
				return;
			}
			
			// A non-empty result is taken as the error message to show.
			String result = Utils.isUsernameEligibility(this, name, 20);
			if (!TextUtils.isEmpty(result)) {
				Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The signature is measured with Utils.countStringLength against 64, the same cap sent
			// to EditSignatureActivity as maxlength.
			if (Utils.countStringLength(mSignatureText) > 64) {
				Toast.makeText(
						this,
						getResources().getString(R.string.edit_signature_too_long),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The task reads the fields itself in onPreExecute, so it is given no parameters.
			new AsyncModifyVcardTask().execute(null, null, null);
			break;
			
		case R.id.avatarView:
			MobclickAgent.onEvent(EditMyProfileActivity.this, "avatarView");
			
			// The bottom sheet is built on the first tap and reused afterwards.
			if (mModifyDialog == null) {
				initModifyDialog();
			}
			mModifyDialog.show();
			break;
			
		case R.id.signature_text:
			Intent sigEditIntent = new Intent(this, EditSignatureActivity.class);
			sigEditIntent.putExtra("title", getResources().getString(R.string.chatroom_desc));
			if (Utils.countStringLength(mSignatureText) > 64) {
				sigEditIntent.putExtra("content", mSignatureText.substring(0, 32));
			} else {
				sigEditIntent.putExtra("content", mSignatureText);
			}

			sigEditIntent.putExtra("hitContent", getResources().getString(R.string.edit_signature));
			// EditSignatureActivity trims any text beyond maxlength, measured with the same
			// Utils.countStringLength, and returns it as the "content" extra.
			sigEditIntent.putExtra("maxlength", 64);
			startActivityForResult(sigEditIntent, EDIT_SIGNATURE);
			break;
			
		case R.id.authphone_text:
			Intent rebind = new Intent(this, ReBindAuthPhoneActivity.class);
			rebind.putExtra("oldAuthPhone", mVcard.getWorkCell().getPhoneNum());
			startActivity(rebind);
			break;
			
		default:
			break;
		}

	}
	
	
	/**
	 * Menu positions include the separators: 0 is take photo, 1 a separator, 2 choose from album,
	 * 3 a wide separator and 4 cancel. The click switch uses these indices, so reordering menuList
	 * means updating its cases.
	 */
	private void initModifyDialog() {
		mModifyDialog = new JeRecyclerBottomSheetDialog(this);
		List<BaseMenuItem> menuList = new ArrayList<JeRecyclerBottomSheetDialog.BaseMenuItem>();

		menuList.add(MenuFactory.createTextMenuItem(
				R.string.take_photo, R.color.signature_color));
		menuList.add(MenuFactory.createSeparateMenuItem());
		menuList.add(MenuFactory.createTextMenuItem(
				R.string.modify_img_choose_from_albums,
				R.color.signature_color));
		menuList.add(MenuFactory.createWideSeparateMenuItem());
		menuList.add(MenuFactory.createTextMenuItem(R.string.cancel,
				R.color.tips_red));

		OnItemClickListener clickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				switch (position) {
				case 0: {
					// 拍照
					MobclickAgent.onEvent(EditMyProfileActivity.this, "take_photo");
					
					// The sheet is closed before any action so that it does not stay over the
					// camera or picker.
					if (mModifyDialog != null && mModifyDialog.isShowing()) {
						mModifyDialog.dismiss();
					}
					// Capture writes its file to external storage, so it starts only while that
					// storage is mounted.
					if (Environment.MEDIA_MOUNTED.equals(Environment
							.getExternalStorageState())) {
						doTakePhoto();
					} else {
						Toast toast = Toast.makeText(
								EditMyProfileActivity.this,
								R.string.no_sdcard_no_capture,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
					break;
				case 2: {
					// 选择图库或者
					MobclickAgent.onEvent(EditMyProfileActivity.this, "choose_from_albums");
					
					if (mModifyDialog != null && mModifyDialog.isShowing()) {
						mModifyDialog.dismiss();
					}
					doPickPicture();
				}
					break;
				case 4: {
					// 取消
					if (mModifyDialog != null && mModifyDialog.isShowing()) {
						mModifyDialog.dismiss();
					}
				}
					break;
				default: {
					// Any other position, such as a separator if one reports a click, throws.
					throw new IllegalArgumentException("no such type");
				}

				}
			}
		};
		BottomSheetAdapter<BaseMenuItem> adapter = new BottomSheetAdapter<JeRecyclerBottomSheetDialog.BaseMenuItem>(
				this, menuList, clickListener);
		mModifyDialog.setAdapter(adapter);
	}
	
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'PHOTO'_yyyyMMdd_HHmmss", Locale.US);// 由于拍照的照片，名称相同，如果不用当时的时间保存，会导致同一张照片
		// The quoted PHOTO is kept as literal text and the rest is the local time to the second,
		// so two shots within the same second get the same name.
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * Creates the photo directory if needed and asks the camera app to write the full image to a
	 * timestamped file. With EXTRA_OUTPUT the result intent may carry no data, so onActivityResult
	 * uses the stored mPhotoUri.
	 */
	private void doTakePhoto() {
		File extDir = Environment.getExternalStorageDirectory();
		File file = new File(extDir, PathUtils.PHOTO_DIR);
		if (!file.exists()) {
			file.mkdirs();
		}
		File photoFile = new File(file, getPhotoFileName());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		mPhotoUri = Uri.fromFile(photoFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
		startActivityForResult(intent, CAMERA_WITH_DATA);
	}

	/**
	 * ActivityNotFoundException means no app can pick images. It is only printed, and nothing else
	 * happens.
	 */
	private void doPickPicture() {
		try {
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("image/*");
			startActivityForResult(i, PICTURE_WITH_DATA);

		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Intent i;
		switch (requestCode) {
		case PICTURE_WITH_DATA:
			// Gallery result. resultCode is not checked, but a cancelled pick normally has no
			// data, so the null checks skip it. Only this path passes upload_time.
			if (null != data && data.getData() != null) {
				Uri uri = data.getData();
				i = new Intent(this, ClipImageViewActivity.class);
				i.putExtra("image_source", uri.toString());
				i.putExtra("upload_time", 1);
				startActivityForResult(i, IMAGE_EDIT);
			}
			break;
		case CAMERA_WITH_DATA:
			// The captured image is in mPhotoUri's file, not in data.
			if (resultCode == RESULT_OK) {
				if (mPhotoUri == null) {
					JeLog.w(TAG, "OMG, uri is null!");
					break;
				}
				JeLog.d(TAG, mPhotoUri.toString());
				i = new Intent(this, ClipImageViewActivity.class);
				i.putExtra("image_source", mPhotoUri.toString());
				startActivityForResult(i, IMAGE_EDIT);
			}
			break;
		case IMAGE_EDIT:
			if (null != data) {
				String tmpUrl = data.getStringExtra("image_url");
				// An empty image_url shows the network error toast and changes nothing. Otherwise
				// image_ret is the local file whose thumbnail is shown.
				if (TextUtils.isEmpty(tmpUrl)) {
					Toast.makeText(this, R.string.network_wrong,
							Toast.LENGTH_SHORT).show();
					return;
				}
				mFinalPhotoPath = data.getStringExtra("image_ret");
				mAvatarBmp = BitmapUtil.getThumbnailBitmapFromSDCard(this,
						mFinalPhotoPath, FilenameUtils.getName(mFinalPhotoPath));
				if (mAvatarBmp != null) {
					mAvatarView.setImageBitmap(mAvatarBmp);
				} else {
					mAvatarView.setBackgroundColor(mVcard.getJid());
					mAvatarView.setCharacterview(true);
					mAvatarView.setTitleText(mVcard.getNickName());
				}
				// RESULT_OK is set for the caller as soon as an avatar change comes back, whether
				// or not save is pressed.
				setResult(RESULT_OK);
			}
			break;
		case EDIT_SIGNATURE:
			// A cancelled edit keeps the previous signature.
			if (resultCode != RESULT_OK || data == null) {
				return;
			}
			mSignatureText = data.getStringExtra("content");
			mSignatureTextView.setText(mSignatureText);
			mSignatureTextView.setTextColor(getResources().getColor(R.color.main_black));
			break;
		default:
			break;
			
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renlelia.qixin.JeActivity#initOnService()
	 */
	@Override
	protected void initOnService() {
		try {
			mVcardManager = mCoreService.getVcardManager();
			mXmppConnection = mCoreService.getXmppConnection();
			// The Vcard is keyed by the bare address of the XMPP user, with the resource part
			// removed. A RemoteException is only printed and leaves these fields unset.
			mVcard = mVcardManager.getVcardFromDB(StringUtils
					.parseBareAddress(mXmppConnection.getXmppUser()));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects the changed fields on the UI thread and sends them in one updateVcard call on a
	 * background thread. It then updates mVcard and the views on the UI thread.
	 */
	class AsyncModifyVcardTask extends AsyncTask<String, Integer, Integer> {
		static final int TASK_RESULT_NO_CHANGE = 0;
		static final int TASK_RESULT_SUCCEED = 1;
		static final int TASK_RESULT_FAILED = 2;

		List<VCardItem> mItemList = new ArrayList<VCardItem>();
		
		private String mName;
		private String mEnglishName;
		
		public AsyncModifyVcardTask() {
			mItemList.clear();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Each field that differs from mVcard becomes a VCardItem keyed "name", "englishName"
			// or "signature", and a null stored value counts as changed. For example, changing
			// only the signature gives a one-item list.
			mName = mNameEdit.getText().toString();
			if (!mName.equals(mVcard.getNickName())) {
				mItemList.add(new VCardItem("", "name", mName));
			}
			
			mEnglishName = mEnglishNameEdit.getText().toString();
			if (!mEnglishName.equals(mVcard.getEngName())) {
				mItemList.add(new VCardItem("", "englishName", mEnglishName));
			}
			
			if (!mSignatureText.equals(mVcard.getSignatrue())) {
				mItemList.add(new VCardItem("", "signature", mSignatureText));
			}
			
			// The dialog is shown even when nothing changed, and onPostExecute dismisses it in
			// every case.
			mSumbitVcardDialog = DialogUtils.showDoingDialog(
					EditMyProfileActivity.this,
					getResources()
							.getString(R.string.modify_vcard),
					getResources().getString(
							R.string.submitting));
		}

		@Override
		protected Integer doInBackground(String... params) {
			// An empty list skips the remote call. A false return and a RemoteException both give
			// TASK_RESULT_FAILED.
			if (mItemList.isEmpty()) {
				return TASK_RESULT_NO_CHANGE;
			} else {
				int ret = TASK_RESULT_FAILED;
				try {
					if (mVcardManager.updateVcard(mItemList)) {
						ret = TASK_RESULT_SUCCEED;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return ret;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (mSumbitVcardDialog != null && mSumbitVcardDialog.isShowing()) {
				mSumbitVcardDialog.dismiss();
			}
			// TASK_RESULT_NO_CHANGE falls to default: the dialog closes with no message, and
			// RESULT_OK is not set here.
			switch (result) {
			case TASK_RESULT_SUCCEED: {
				setResult(RESULT_OK);
				// The local copy takes the sent values only after success, so the next save
				// compares against them.
				mVcard.setNickName(mName);
				mVcard.setEngName(mEnglishName);
				mVcard.setSignatrue(mSignatureText);
				
				// The avatar is reloaded because the default drawable depends on the nickname just
				// saved.
				Drawable defAvaterDrawable = DefaultResourceFactorys
						.getDefaultAvaterDrawable(EditMyProfileActivity.this,
								mVcard.getJid(), mVcard.getNickName());
				GlideImageLoader.loadAvaterImage(EditMyProfileActivity.this, mAvatarView, defAvaterDrawable, mVcard.getAvatarUrl());
				
				Toast.makeText(
						EditMyProfileActivity.this,
						getResources().getString(R.string.save_succ),
						Toast.LENGTH_SHORT).show();
			}
				break;
			case TASK_RESULT_FAILED: {
				DialogUtils.showCommonDialog(
						EditMyProfileActivity.this,
						getResources().getString(R.string.network_wrong),
						null);
			}
				break;
			default:
				break;
			}
		}
	}
}
