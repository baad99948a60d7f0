parcelable android.os.Bundle;
parcelable android.content.Intent;
parcelable android.graphics.Bitmap;
parcelable android.net.Uri;
interface com.renlelia.qixin.service.aidl.IVcardManager;
interface com.renlelia.qixin.service.aidl.IConferenceManager;
interface com.renlelia.qixin.service.aidl.IScheduleListener;
