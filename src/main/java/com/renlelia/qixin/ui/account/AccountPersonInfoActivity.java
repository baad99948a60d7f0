/*
 * Collects a nickname and an optional avatar during registration, then hands the account, auth
 * code, nickname and cropped avatar path on to the password screen. Tapping the avatar opens a
 * bottom sheet whose camera or gallery choice starts an activity for a result. onActivityResult
 * sends the returned image URI to ClipImageViewActivity for cropping, and that crop's result path
 * is stored and shown as a thumbnail. mPhotoUri is written just before the camera starts and read
 * back when it returns. The back key and the cancel text both leave for the phone-input or the
 * direct-login screen, chosen by a version flag and the new-install state.
 */
package com.renlelia.qixin.ui.account;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.imageedit.BitmapUtil;
import com.renlelia.qixin.imageedit.ClipImageViewActivity;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.BaseMenuItem;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.BaseViewHolder;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.BottomSheetAdapter;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog.MenuFactory;
import com.renlelia.qixin.utils.FilenameUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 用户完善信息界面 -昵称 以及 头像
 * 
 */
public class AccountPersonInfoActivity extends JeActivity implements
		View.OnClickListener {
	private final String TAG = AccountPersonInfoActivity.class.getSimpleName();

	/**
	 * Request codes that onActivityResult switches on: gallery pick, camera capture, and the crop
	 * step that both of them feed into.
	 */
	private static final int PICTURE_WITH_DATA = 1;
	private static final int CAMERA_WITH_DATA = 2;
	private static final int IMAGE_EDIT = 3;


	private CircleImageView mPortraitView;
	private Button mNextStepBtn;

	private EditText mNickNameEdit;

	/**
	 * Built lazily on the first avatar tap and then reused for every later tap.
	 */
	private JeRecyclerBottomSheetDialog mModifyDialog;
	// 获取到的图片
	private Bitmap mAvatarBmp = null;

	private View mHeadView;
	private TextView mHeadTitleText;
	private TextView mHeadCancelText;
	
	// 账号
	private String mAccount = "";
	/**
	 * Account and auth code come from the launching intent and are only forwarded to the password
	 * screen, never read here.
	 */
	private String mAuthCode = "";
	// 昵称
	private String mNickName ="";
	// 头像
	private String mFinalPhotoPath = "";
	// 照相时头像存放的路径
	private Uri mPhotoUri = null;
	
	/*************************************************
	 * about life cycle start
	 *************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_person_info);
		
		// Extras are read before initViews, because initViews pre-fills the nickname field from
		// mNickName.
		Intent intent = getIntent();
		mAccount = intent.getStringExtra("account");
		mAuthCode = intent.getStringExtra("authCode");
		mNickName = intent.getStringExtra("nickName");
		
		initActionBar();
		initViews();
		setListeners();
	}

	
	/*************************************************
	 * about current activity start
	 *************************************************/
	// ActionBar
	@Override
	protected void initActionBar() {
		mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout1,
				null);
		mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
		mHeadTitleText.setText(R.string.title_register);
		mHeadCancelText = (TextView) mHeadView.findViewById(R.id.cancel_text);
		mHeadCancelText.setVisibility(View.VISIBLE);
		mHeadCancelText.setOnClickListener(this);
		mHeadView.findViewById(R.id.register_text).setVisibility(View.GONE);
		
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(mHeadView);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		// Called after setCustomView, which has already attached mHeadView to the action bar.
		enforceCustomViewMatchActionbar(mHeadView);
	}

	@Override
	protected void initOnService() {

	}
	
	// init the views
	@Override
	protected void initViews() {
		mPortraitView = (CircleImageView) getViewById(R.id.portrait_view);
		mNickNameEdit = (EditText) getViewById(R.id.input_nickname);
		// Skips the pre-fill when the intent gave no nickname, whether it is null or empty, so the
		// field keeps its layout default.
		if(!TextUtils.isEmpty(mNickName)){
			mNickNameEdit.setText(mNickName);
		}
		mNextStepBtn = (Button) getViewById(R.id.next_step);
	}
	
	// 设置监听器
	@Override
	protected void setListeners() {
		mPortraitView.setOnClickListener(this);
		mNextStepBtn.setOnClickListener(this);
		
		// Both the portrait view and the R.id.portrait view lead to the same onClick branch, so
		// either one opens the avatar sheet.
		getViewById(R.id.portrait).setOnClickListener(this);
	}

	/** select and handle image file */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PICTURE_WITH_DATA:
			// The gallery branch checks only that data and its URI are present, not resultCode; a
			// cancelled pick normally returns no data and so goes no further.
			if (data != null && data.getData() != null) {
				// 这里是获取到头像的URI
				Uri uri = data.getData();
				Intent i = new Intent(AccountPersonInfoActivity.this, ClipImageViewActivity.class);
				i.putExtra("image_source", uri.toString());
				// The gallery path adds this extra, while the camera path below sends only the
				// image source.
				i.putExtra("upload_time", 2);
				startActivityForResult(i, IMAGE_EDIT);
			}
			break;
		case CAMERA_WITH_DATA:
			// The camera returns its image through the file set as EXTRA_OUTPUT, so only RESULT_OK
			// and the saved mPhotoUri matter here, not data.
			if (resultCode == Activity.RESULT_OK) {
				 // mPhotoUri lives only in this field, so it is null if the activity was recreated
				 // between launching the camera and getting the result.
				 if (mPhotoUri == null) {
					 JeLog.w(TAG, "OMG, uri is null!");
					break;
				 }
				 JeLog.d(TAG, mPhotoUri.toString());
				 Intent i = new Intent(AccountPersonInfoActivity.this, ClipImageViewActivity.class);
				 i.putExtra("image_source", mPhotoUri.toString());
				 startActivityForResult(i, IMAGE_EDIT);

			}
			break;
		case IMAGE_EDIT:
			// The cropped file path becomes mFinalPhotoPath, which is later sent as avatarPath; if
			// the crop is cancelled without data, the earlier path stays.
			if (data != null) {
				// ClipImageViewActivity 返回的裁剪结果，显示到界面上
				mFinalPhotoPath = data.getStringExtra("image_ret");
				// 头像缩略图
				mAvatarBmp = BitmapUtil.getThumbnailBitmapFromSDCard(this, mFinalPhotoPath,
					FilenameUtils.getName(mFinalPhotoPath));
				if(mAvatarBmp != null){
					mPortraitView.setImageBitmap(mAvatarBmp);
				}else{
					// When no thumbnail could be decoded, the circle view switches to character
					// mode and shows the nickname as it was last stored, not the text being typed
					// in the field.
					mPortraitView.setCharacterview(true);
					mPortraitView.setTitleText(mNickName);
				}
			}
			break;
		default:
			break;
		}
	}

	// 返回键回到输入手机号或登录界面
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The same routing as the cancel text in onClick: a new install of the IS_DYQX_VERSION
			// build goes back to phone input, and every other case goes to direct login.
			if (JeApplication.IS_DYQX_VERSION && SharePrefUtils.IsNewInstalled(this)) {
				startActivity(new Intent(this, AccountInputPhoneActivity.class));
			} else {
				startActivity(new Intent(this, AccountDirectLoginActivity.class));
			}
		
			// Returning true consumes the back key, so the default finish is replaced by the
			// explicit navigation above.
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	};

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/*************************************************
	 * about current activity end
	 *************************************************/

	// 监听器
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_text:
			if (JeApplication.IS_DYQX_VERSION && SharePrefUtils.IsNewInstalled(this)) {
				startActivity(new Intent(this, AccountInputPhoneActivity.class));
			} else {
				startActivity(new Intent(this, AccountDirectLoginActivity.class));
			}
			finish();
			break;
		case R.id.portrait_view:
		case R.id.portrait:
			MobclickAgent.onEvent(AccountPersonInfoActivity.this, "avatarView");
			if (mModifyDialog == null) {
				initModifyDialog();
			}
			mModifyDialog.show();
			break;
		// 下一步按钮点击监听 - 跳转到设置密码界面
		case R.id.next_step:
			// The field is read again on every click, so edits made after the pre-fill are what
			// get validated and sent.
			mNickName = mNickNameEdit.getText().toString();
			
			MobclickAgent.onEvent(AccountPersonInfoActivity.this, "do_verify");
			// 用户名不能为空
			if(TextUtils.isEmpty(mNickName)){
				Toast toast = Toast.makeText(AccountPersonInfoActivity.this, getResources().getString(R.string.str_editregistnameempty), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}else{
				// 是否有效昵称进行检查
				String usernameError = Utils.isUsernameEligibility(this, mNickName, 20);
				if(!TextUtils.isEmpty(usernameError)){
					Toast toast = Toast.makeText(AccountPersonInfoActivity.this, usernameError, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					// mFinalPhotoPath may still be "" when no avatar was chosen, and it is
					// forwarded as it is.
					Intent intent = new Intent(AccountPersonInfoActivity.this, AccountSetPasswordActivity.class);
					intent.putExtra("account", mAccount);
					intent.putExtra("authCode", mAuthCode);
					intent.putExtra("nickName", mNickName);
					intent.putExtra("avatarPath", mFinalPhotoPath);
					intent.putExtra("type", "userRegister");
					intent.putExtra("title",
							getResources().getString(R.string.title_register));
					startActivity(intent);
					finish();
				}
				
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The menu has five rows, and the click positions follow the list order: 0 take photo, 1
	 * separator, 2 gallery, 3 wide separator, 4 cancel.
	 */
	private void initModifyDialog() {
		mModifyDialog = new JeRecyclerBottomSheetDialog(this);

		List<BaseMenuItem> menuList = new ArrayList<>();
		menuList.add(MenuFactory.createTextMenuItem(R.string.take_photo,
				R.color.signature_color));
		menuList.add(MenuFactory.createSeparateMenuItem());
		menuList.add(MenuFactory.createTextMenuItem(
				R.string.modify_img_choose_from_albums,
				R.color.signature_color));
		menuList.add(MenuFactory.createWideSeparateMenuItem());
		menuList.add(MenuFactory.createTextMenuItem(R.string.cancel,
				R.color.tips_red));
		BaseViewHolder.OnItemClickListener clickListener = new BaseViewHolder.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				switch (position) {
				case 0:
					MobclickAgent.onEvent(AccountPersonInfoActivity.this, "take_photo");
					if (mModifyDialog != null && mModifyDialog.isShowing()) {
						mModifyDialog.dismiss();
					}
					// When external storage is not mounted, the dialog is already dismissed and
					// the camera is not started, so mPhotoUri keeps its previous value.
					if (!Environment.MEDIA_MOUNTED.equals(Environment
							.getExternalStorageState())) {
						Toast toast = Toast.makeText(AccountPersonInfoActivity.this, R.string.no_sdcard_no_capture, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					}
					doTakePhoto();
					break;
				case 2:
					MobclickAgent.onEvent(AccountPersonInfoActivity.this, "choose_from_albums");
					if (mModifyDialog != null && mModifyDialog.isShowing()) {
						mModifyDialog.dismiss();
					}
					doPickPicture();
					break;

				case 4:
					if (mModifyDialog != null && mModifyDialog.isShowing()) {
						mModifyDialog.dismiss();
					}
					break;

				default:
					// Reached only if a separator row at position 1 or 3 reports a click.
					throw new IllegalArgumentException("no such type");
				}
			}
		};
		BottomSheetAdapter<BaseMenuItem> adapter = new BottomSheetAdapter<>(
				this, menuList, clickListener);
		mModifyDialog.setAdapter(adapter);
	}

	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted 'PHOTO' is literal text; for example, 2:05:09 PM gives
		// PHOTO_20240102_140509.jpg. Locale.US keeps the digits ASCII, and names only differ at
		// one-second resolution.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'PHOTO'_yyyyMMdd_HHmmss", Locale.US);
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * Builds a timestamped file under PathUtils.PHOTO_DIR on external storage and asks the camera
	 * app to write the full-size image there.
	 */
	private void doTakePhoto() {
		File extDir = Environment.getExternalStorageDirectory();
		File dir = new File(extDir, PathUtils.PHOTO_DIR);
		if (!dir.exists()) {
			// The mkdirs result is ignored, so if the directory cannot be made, the failure only
			// shows up when the camera tries to write.
			dir.mkdirs();
		}
		File photoFile = new File(dir, getPhotoFileName());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Stored before launch because the camera result carries no usable URI, and
		// onActivityResult reads it back from this field.
		mPhotoUri = Uri.fromFile(photoFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
		startActivityForResult(intent, CAMERA_WITH_DATA);
	}

	private void doPickPicture() {
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, PICTURE_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
