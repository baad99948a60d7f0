/*
 * Parses one server reply from a pull parser into one of several results: a department list, an
 * organisation download URL, vCards grouped by user, head images, an organisation version, or
 * tenement details. parseIQ reads events until the closing jeExtension element or the end of the
 * document. Each recognised start tag fills its own result object and sets retType, and the last
 * such tag decides which object is returned. The helper methods read events from the same parser
 * and stop on the closing tag of their section, so parseIQ carries on from there. Head images are
 * also stored through the core service's vCard manager, and image text is saved to external
 * storage when it is mounted.
 */
package com.renlelia.qixin.pktextension;

import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.imageedit.BitmapUtil;
import com.renlelia.qixin.service.Avatar;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.utils.PrefUtils;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DepartmentProvider implements IQProvider 
{
	private final static String TAG = "DepartmentProvider";
	/**
	 * Codes for the result parseIQ returns; each recognised start tag sets retType to one of them.
	 */
	static final int RET_ORG = 1;
	static final int RET_VCARD = 2;
	private static final int RET_DEPART = 0;
	static final int RET_SUBSCRIBE = 3;
	static final int RET_GETHEAD = 4;
	static final int RET_ORG_VERSION = 5;
	static final int RET_TENEMENT = 6;
	/**
	 * Supplies the stored company name for unnamed departments and the vCard manager that head
	 * images are added to.
	 */
	private CoreService mCoreService;
	
	public DepartmentProvider(CoreService coreService) {
		this.mCoreService = coreService;
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception
	{
		// Every possible result object is created up front and filled as its tags appear; only the
		// one chosen by retType is returned and the rest are dropped.
		DepartmentQuery departIQ = new DepartmentQuery();
		IQ returnIQ = departIQ;
		OrgDigestIQ orgIQ = new OrgDigestIQ();
		VcardQueryByTimeExtension getVcardExtension =  new VcardQueryByTimeExtension();
		HeadImgQuery getHeadExtension  = new HeadImgQuery();
		OrgVersionQuery getOrgExtension = new OrgVersionQuery();
		TenementGet tenementGet = new TenementGet();
		// Because it starts as RET_DEPART, a payload with no recognised tag still returns the
		// empty department query.
		int retType = RET_DEPART;
		// Starts from the current event rather than calling next, so a start tag the parser
		// already sits on is examined too.
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) 
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				if(parser.getName().equals("department"))
				{
					retType = RET_DEPART;
					
					String ID = parser.getAttributeValue("", "id");
					
					String name = null;
					// An empty or missing name falls back to the company name saved in
					// preferences, for example for a department sent without a name.
					if(TextUtils.isEmpty(parser.getAttributeValue("", "name"))){
						name = PrefUtils.getCompanyNameToPreferece(mCoreService);
						
					}else{
						name = parser.getAttributeValue("", "name");
					}
					String parentID = parser.getAttributeValue("", "parentId");
					String version = parser.getAttributeValue("","orgVersion");
					boolean visable = true;
					// Only the exact text false hides members; a missing attribute or any other
					// value leaves them visible.
					if("false".equals(parser.getAttributeValue("", "memberVisible")))
					{
						visable = false;
					}
					String count = parser.getAttributeValue("", "memberCount");
					
					JeLog.v("DepartmentProvider","parseIQ :"+parser.getName() + " name:" + name + " parentID:"+parentID+" version:"+version+" visiable:"+visable);
					// Departments without orgVersion are not added at all. A missing or empty
					// memberCount counts as 0, and a non-numeric count makes Integer.parseInt
					// throw, which ends parsing with that exception.
					if(!TextUtils.isEmpty(version))
					{
						if(count == null || count.equals(""))
						{
							count = "0";
						}
						
						
						departIQ.addDepartment(parentID,ID, name, version, Integer.parseInt(count), visable);
					}
				}
				else if(parser.getName().equals("downloadURL"))
				{
					retType = RET_ORG;
					
					// Steps onto the element's content. If that content is not text, for example
					// because the element is empty, no URL is set but the result is still the org
					// digest.
					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) 
					{
						String url = parser.getText();
						JeLog.v("DepartmentProvider", "url:" + url);
						orgIQ.setDownloadUrl(url);
					}
				}
				else if(parser.getName().equals("getVCard"))
				{
					retType = RET_VCARD;
					
					// The helper reads up to the closing getVCard, so the next call to next in
					// this loop moves past it.
					processGetVcardByTime(parser,getVcardExtension);		
				}
				else if(parser.getName().equals("getHeadImg"))
				{
					retType = RET_GETHEAD;
					
					processGetHead(parser, getHeadExtension);		
				}
				else if (parser.getName().equals("version")) {
					// The version text is read the same way as downloadURL: only when the event
					// right after the start tag is text.
					retType = RET_ORG_VERSION;
					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						getOrgExtension.setVersion(parser.getText());
					}
					
				}
				else if (parser.getName().equals("getTenement")) {
					retType = RET_TENEMENT;
					// The helper returns on the closing getTenement, and parsing continues after
					// it.
					processtTenement(parser, tenementGet);
				}
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				if(parser.getName().equals("jeExtension"))
				{
					// Stops at the closing wrapper element so that nothing after it is read.
					Log.d(TAG, "end ");
					break;
				}
			}
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) 
			{
				break;
			}
		}
		
		// The last recognised tag wins. For example, a payload with department tags followed by a
		// version tag returns only the version query, and the departments are lost.
		if(retType ==RET_DEPART)
		{
			Log.d(TAG, "return departIQ");
			returnIQ = departIQ;
		}
		else if(retType == RET_ORG)
		{
			Log.d(TAG, "return orgIQ");
			returnIQ = orgIQ;
		}
		else if(retType == RET_VCARD)
		{
			returnIQ = getVcardExtension;
		}
		else if(retType == RET_GETHEAD)
		{
			returnIQ = getHeadExtension;
		}
		else if (retType == RET_ORG_VERSION) {
			returnIQ = getOrgExtension;
		}else if (retType == RET_TENEMENT) {
			Log.d(TAG, "tenementGet return");
			returnIQ = tenementGet;
		}
		else
		{
			returnIQ = null;
		}
	
		return returnIQ;
	}

	public void parseKey(String key, String value) 
	{
	}

	/**
	 * Reads the users inside getVCard. Each closing user adds that user's vCard and avatar pair, and
	 * it returns at the closing getVCard.
	 */
	void processGetVcardByTime(XmlPullParser parser,VcardQueryByTimeExtension getVcardExtension) throws Exception
	{
		int eventType;
		Vcard vcard = null;
		Avatar avatar = null;
		// Holds the jid of the enclosing user; a vCard that appears before any user gets the empty
		// name.
		String imName = "";
		while (true) 
		{
			eventType = parser.next();
			if(eventType == XmlPullParser.START_TAG)
			{
				if(parser.getName().equals("vCard"))
				{
					// Each vCard gets a fresh vCard and avatar pair, which processVcard fills
					// until the closing vCard.
					vcard = new Vcard(imName);
					avatar = new Avatar(imName);
					processVcard(parser, vcard,avatar);
				}
				else if(parser.getName().equals("user"))
				{
					imName = parser.getAttributeValue("", "jid");
				}
			}
			else if(eventType == XmlPullParser.END_TAG)
			{
				if(parser.getName().equals("user"))
				{
					// A user without a vCard adds nothing. Resetting both fields stops a pair from
					// being added twice or carried over to the next user.
					if(vcard!=null)
					{
						getVcardExtension.addResumeVcardList(vcard);
						getVcardExtension.addResumeAvatarList(avatar);
					}
					vcard = null;
					avatar = null;
				}
				else if(parser.getName().equals("getVCard"))
				{
					// Adds a pair that is still pending when getVCard closes without a closing
					// user after the vCard.
					if(vcard!=null)
					{
						getVcardExtension.addResumeVcardList(vcard);
						getVcardExtension.addResumeAvatarList(avatar);
					}
					return;
				}
			}
			// At the end of the document the method returns with what it has collected, and a
			// pending pair is not added.
			if (eventType == XmlPullParser.END_DOCUMENT) 
			{
				break;
			}
		}		
	}
	
	/**
	 * Fills the vCard and avatar from child elements until the closing vCard. Each field's value
	 * is taken from the event right after its start tag, and elements not listed here are skipped.
	 */
	void processVcard(XmlPullParser parser,Vcard vcard,Avatar avatar) throws XmlPullParserException, IOException
	{
		int eventType;
		while (true) 
		{
			eventType = parser.next();
			if(eventType == XmlPullParser.START_TAG&&parser.getName().equals("ORGNAME"))
			{
				eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) 
				{
					vcard.setOrgName(parser.getText());
				}
			}
			else if(eventType == XmlPullParser.START_TAG&&parser.getName().equals("BINVAL"))
			{
				eventType = parser.next();
				if (eventType == XmlPullParser.TEXT)
				{
					// The image is written to the SD card only when storage is mounted, but the
					// avatar always gets the text, and its id is generated from that text.
					if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
					{
						BitmapUtil.saveBitmapToSDCard(parser.getText());
					}
					avatar.setBinval(parser.getText());
					avatar.setAvatarId(avatar.generateAvatarId());
				}
			}
			else if(eventType == XmlPullParser.START_TAG&&parser.getName().equals("ORGUNIT"))
			{
				eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) 
				{
					vcard.setOrgUnit(parser.getText());
				}
			}
			else if(eventType == XmlPullParser.START_TAG&&parser.getName().equals("ROLE"))
			{
				eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) 
				{
					vcard.setSex(parser.getText());
				}
			}
			else if(eventType == XmlPullParser.START_TAG&&parser.getName().equals("TITLE"))
			{
				eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) 
				{
					vcard.setTitle(parser.getText());
				}
			}
			else if(eventType == XmlPullParser.START_TAG&&parser.getName().equals("NICKNAME"))
			{
				eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) 
				{
					vcard.setNickName(parser.getText());
				}
			}
			else if(eventType == XmlPullParser.START_TAG&&parser.getName().equals("NOTE"))
			{
				eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) 
				{
					vcard.setSignatrue(parser.getText());
				}
			}
			else if(eventType == XmlPullParser.START_TAG&&parser.getName().equals("ENGLISHNAME"))
			{
				eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) 
				{
					vcard.setEngName(parser.getText());
				}
			}
			else if(eventType == XmlPullParser.START_TAG&&parser.getName().equals("EMAIL"))
			{
				// nextStartTag returns the path of tags inside EMAIL up to USERID, such as
				// WORK->INTERNET->PREF->USERID. The flags in that path pick the company or home
				// address, and a path with neither set of flags drops the text.
				String emailTag = nextStartTag(parser,"USERID");
				if(emailTag != "")
				{
					eventType = parser.next();
					if(eventType == XmlPullParser.TEXT)
					{
						if(emailTag.contains("WORK")&&emailTag.contains("INTERNET")&&emailTag.contains("PREF")&&emailTag.contains("USERID"))
						{
							vcard.setCompanyEmail(parser.getText()== null?"":parser.getText());
						}
						else if(emailTag.contains("HOME")&&emailTag.contains("INTERNET")&&emailTag.contains("PREF")&&emailTag.contains("USERID"))
						{
							vcard.setHomeEmail(parser.getText()== null?"":parser.getText());
						}
					}
				}
			}
			else if(eventType == XmlPullParser.START_TAG&&parser.getName().equals("TEL"))
			{
				// TEL is read the same way: a path such as WORK->CELL->NUMBER stores a work cell
				// number, and each combination passes its own type number to PhoneNum.
				String phoneTag = nextStartTag(parser,"NUMBER");
				if(phoneTag != "")
				{
					eventType = parser.next();
					if(eventType == XmlPullParser.TEXT)
					{	
						PhoneNum phoneNum = null;
						
						// The checks run in this order, so a path that holds both WORK and HOME
						// flags is treated as a work number.
						if(phoneTag.contains("WORK")&&phoneTag.contains("CELL")&&phoneTag.contains("NUMBER"))
						{
							phoneNum = new PhoneNum(parser.getText()== null?"":parser.getText(),1);
							vcard.setWorkCell(phoneNum);
						}
						else if(phoneTag.contains("WORK")&&phoneTag.contains("VOICE")&&phoneTag.contains("NUMBER"))
						{
							phoneNum = new PhoneNum(parser.getText()== null?"":parser.getText(),3);
							vcard.setWorkVoice(phoneNum);
						}
						else if(phoneTag.contains("WORK")&&phoneTag.contains("PAGER")&&phoneTag.contains("NUMBER"))
						{
							phoneNum = new PhoneNum(parser.getText()== null?"":parser.getText(),0);
							vcard.setWorkPager(phoneNum);
						}
						else if(phoneTag.contains("WORK")&&phoneTag.contains("FAX")&&phoneTag.contains("NUMBER"))
						{
							phoneNum = new PhoneNum(parser.getText()== null?"":parser.getText(),4);
							vcard.setWorkFax(phoneNum);
						}
						else if(phoneTag.contains("HOME")&&phoneTag.contains("CELL")&&phoneTag.contains("NUMBER"))
						{
							phoneNum = new PhoneNum(parser.getText()== null?"":parser.getText(),5);
							vcard.setHomeCell(phoneNum);
						}
						else if(phoneTag.contains("HOME")&&phoneTag.contains("VOICE")&&phoneTag.contains("NUMBER"))
						{
							phoneNum = new PhoneNum(parser.getText()== null?"":parser.getText(),6);
							vcard.setHomeVoice(phoneNum);
						}
						
						// Besides the typed field, each number also goes into the phone list. A
						// value such as 123;456 adds two entries of the same type, and empty
						// pieces between separators are skipped.
						if(phoneNum != null)
						{
							String phoneNumStr = phoneNum.getPhoneNum();
							if(!phoneNumStr.equals(""))
							{
								if(!phoneNumStr.contains(";"))
									vcard.addPhoneList(phoneNum);
								else
								{
									// several numbers separated by ';'
									String[] phoneArr = phoneNumStr.split(";");
									for(String numberStr:phoneArr)
									{
										if(!numberStr .equals(""))
											vcard.addPhoneList(new PhoneNum(numberStr,phoneNum.getType()));
									}
								}
							}
						}
					}	
				}
			}
			else if(eventType == XmlPullParser.END_TAG&&parser.getName().equals("vCard"))
			{
				return;
			}
			
			if (eventType == XmlPullParser.END_DOCUMENT) 
			{
				break;
			}
		}
	}
	
	// Advances to the start tag with the given name and returns the path of start tags passed on the way
	String nextStartTag(XmlPullParser parser,String tagName) throws XmlPullParserException, IOException
	{
		int eventType;
		// Stays empty only if the document ends before any start tag. If it ends before the target
		// tag, the path returned ends with ->.
		String returnTag = "";
		
		while (true) 
		{
			eventType = parser.next();
			if(eventType == XmlPullParser.START_TAG&&parser.getName()!=null)
			{
				// For example, with USERID as the target after WORK and INTERNET, the result is
				// WORK->INTERNET->USERID.
				returnTag += parser.getName();
				if(parser.getName().equals(tagName))
				{
					return returnTag;
				}
				else
				{
					returnTag += "->";
				}			
			}
			
			if (eventType == XmlPullParser.END_DOCUMENT) 
			{
				break;
			}
		}
		return returnTag;
	}
	
	/**
	 * Hands each user inside getHeadImg to processImg, which reads only that user's image, and
	 * returns on the closing getHeadImg. setAvatar on the query is called once for each user whose
	 * avatar is stored.
	 */
	public void processGetHead(XmlPullParser parser, HeadImgQuery getHeadImgExtension) throws XmlPullParserException, IOException
	{
		int eventType = parser.next();
		String imName = null;
		while (true) 
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				if(parser.getName().equals("user"))
				{
					imName = parser.getAttributeValue(null, "jid");
					processImg(parser, getHeadImgExtension, imName);
				}
			}
			else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("getHeadImg")) {
				return;
			}
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) 
			{
				break;
			}
		}
	}
	
	/**
	 * Reads one user's image. A BINVAL with text builds an avatar that is stored when BINVAL
	 * closes, and a user that closes before any BINVAL gets an avatar marked NO_IMAGE. Both cases
	 * return right after storing, so processGetHead resumes from that point.
	 */
	public void processImg(XmlPullParser parser, HeadImgQuery getHeadImgExtension, String id) throws XmlPullParserException,
			IOException {
		Avatar avatar = null;
		int eventType = parser.next();
		while (true) {
			if (eventType == XmlPullParser.START_TAG && parser.getName().equals("BINVAL")) {
				eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
						BitmapUtil.saveBitmapToSDCard(parser.getText());
					}
					avatar = new Avatar(id);
					avatar.setBinval(parser.getText());
					avatar.setAvatarId(avatar.generateAvatarId());
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("BINVAL")) {
					// A BINVAL without text leaves the avatar null, so nothing is stored, but the
					// method still returns.
					if (avatar != null) {
						try {
							mCoreService.mVcardManager.addAvatar(avatar);
							getHeadImgExtension.setAvatar(avatar);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					return;
				} else if (parser.getName().equals("user")) {
					// user without an image
					avatar = new Avatar(id);
					avatar.setAvatarId("NO_IMAGE");  
					try {
						mCoreService.mVcardManager.addAvatar(avatar);
						getHeadImgExtension.setAvatar(avatar);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					return;
				}
			}
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
	}

	/**
	 * Copies the id, sipCode, name, shortName and superAdmin text into the result until the
	 * closing getTenement. nextText leaves the parser on each field's end tag, and the loop's next
	 * call moves past it.
	 */
	public void processtTenement(XmlPullParser parser, TenementGet tenementGet) throws Exception{
		int eventType = parser.next();
		while (true) {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("id")) {
					String tenementId = parser.nextText();
					tenementGet.setId(tenementId);
				} else if (parser.getName().equals("sipCode")) {
					String sipCode = parser.nextText();
					tenementGet.setSipCode(sipCode);
				} else if (parser.getName().equals("name")) {
					String name = parser.nextText();
					tenementGet.setName(name);
				} else if (parser.getName().equals("shortName")) {
					String shortName = parser.nextText();
					tenementGet.setShortName(shortName);
				} else if (parser.getName().equals("superAdmin")) {
					String superAdmin = parser.nextText();
					tenementGet.setSuperAdmin(superAdmin);
				} 
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("getTenement")) {
					Log.d(TAG, "getTenement end");
					return;
				}
			}
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
	}
}
