/*
 * Turns the payload of an organization IQ into one of several result packets. It scans for the
 * first recognised start tag and hands the parser to a matching process method. Each process
 * method advances with next() until the closing tag of its own element, so the outer loop resumes
 * after that element. Nested helpers such as processTenement, processDepartments, processVcard,
 * processTenementInfo and processMeta fill model objects the same way. The recognised tag is
 * recorded in mType, and a switch after the loop picks which built packet is returned.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import com.renlelia.qixin.service.Avatar;
import com.renlelia.qixin.service.Department;
import com.renlelia.qixin.service.ExtAttr;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Meta;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Tenement;
import com.renlelia.qixin.service.TenementInfo;
import com.renlelia.qixin.service.Vcard;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewOrgProvider implements IQProvider {
	private static final String TAG = NewOrgProvider.class.getSimpleName();
	private static final String ORGANALY_TAG = "OrgAnaly_" + TAG;

	/**
	 * Values stored in mType, one per recognised root element; parseIQ assigns the same numbers as
	 * literals, and its switch maps each back to the packet built for it.
	 */
	private static final int RS_IS_GETTENEMENT = 0;
	private static final int RS_IS_UPDATEVCARD = 1;
	private static final int RS_IS_DOWNLOAD_URL = 2;
	private static final int RS_IS_GET_VCARD = 3;
	private static final int RS_IS_GET_CHANGED_VCARDS = 4;
	private static final int RS_IS_CREATE_TENEMENT = 5;
	private static final int RS_IS_INVITE_MEMBER = 6;
	private static final int RS_IS_GET_FULL_DEPART = 7;

	/**
	 * Starts at -1, which the switch maps to a null result; as an instance field, a value set by
	 * one parseIQ call is still present when the next call on the same provider begins.
	 */
	private int mType = -1;
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IQ iq = null;
		OrgDownLoadUrl downLoadUrl = null;
		UpdateVcardRequest updateVcard = null;
		GetVcardsRequest getVcard = null;
		GetChangedVCardsRequest getChangedVCards = null;
		CreateTenementRequest createTenementRequest = null;
		OrgInviteMembersRequest inviteMember = null;
		FullDepartmentRequest fullDepartmentRequest = null;
		// Starts from the parser's current event rather than calling next(), so the element the
		// provider is positioned on is itself examined.
		int eventType = parser.getEventType();
		do {
			if(eventType == XmlPullParser.START_TAG) {
				// Both the plural and singular names are accepted, and the matched name is passed
				// on so processTenementGet stops at the closing tag of the same name.
				if(parser.getName().equals("getTenements") || parser.getName().equals("getTenement")) {
					mType = 0;
					TenementGet tenmentGet = new TenementGet();
					// iq is assigned here directly, which is why the RS_IS_GETTENEMENT case of the
					// switch leaves it unchanged.
					iq = tenmentGet;
					long t1 = System.currentTimeMillis();
					processTenementGet(parser, tenmentGet, parser.getName());
					long t2 = System.currentTimeMillis();
					JeLog.d(ORGANALY_TAG, "parser GetTenements, time exhaust: " + (t2 - t1) + "ms");
					// Leaving the loop here ends parsing straight after the tenement list; the
					// createTenement and updateVCard branches also stop at once, while the other
					// branches keep scanning until jeExtension closes or the document ends.
					break;
				} else if (parser.getName().equals("createTenement")) {
					mType = 5;
					createTenementRequest = new CreateTenementRequest();
					processCreateTenement(parser, createTenementRequest, parser.getName());
					break;
				} else if (parser.getName().equals("updateVCard")) {
					mType = 1;
					updateVcard = new UpdateVcardRequest();
					// Only the version attribute is read; the element's children are never parsed
					// because the loop is left immediately.
					updateVcard.setVersion(parser.getAttributeValue("", "version"));
					break;
				} else if (parser.getName().equals("downloadOrg3")) {
					mType = 2;
					downLoadUrl = new OrgDownLoadUrl();
					processParseDownloadUrl(parser, downLoadUrl);
				} else if (parser.getName().equals("getVCard")) {
					mType = 3;
					getVcard = new GetVcardsRequest();
					String attr = "";
					boolean withDN = false;
					try {
						// A missing withDn attribute yields null, which Boolean.parseBoolean
						// treats as false without throwing; the catch only logs the raw value.
						attr = parser.getAttributeValue("", "withDn");
						withDN = Boolean.parseBoolean(attr);
					} catch (Exception e) {
						JeLog.d(TAG, "withDn is : " + attr);
					}
					getVcard.setWithDN(withDN);
					processGetVcardRequest(parser, getVcard);
				} else if (parser.getName().equals("getVCards")) {
					mType = 4;
					getChangedVCards = new GetChangedVCardsRequest();
					processGetChangedVcardsRequest(parser, getChangedVCards);
				} else if (parser.getName().equals("invite")) {
					mType = 6;
					inviteMember = new OrgInviteMembersRequest();
					processInviteMembers(parser, inviteMember);
				} else if (parser.getName().equals("getFullDepartment")) {
					mType = 7;
					fullDepartmentRequest = new FullDepartmentRequest();
					processGetFullDepartment(parser, fullDepartmentRequest);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// The enclosing jeExtension end tag marks the end of this payload, so parsing
				// stops there even when no known element was found.
				if(parser.getName().equals("jeExtension")) {
					break;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

		// Example: a payload containing getVCard sets mType to 3, so the getVcard request built
		// inside the loop is returned.
		switch (mType) {
		case RS_IS_GETTENEMENT:
			break;
		case RS_IS_UPDATEVCARD:
			iq = updateVcard;
			break;
		case RS_IS_DOWNLOAD_URL:
			iq = downLoadUrl;
			break;
		case RS_IS_CREATE_TENEMENT:
			iq = createTenementRequest;
			break;
		case RS_IS_GET_VCARD:
			iq = getVcard;
			break;
		case RS_IS_GET_CHANGED_VCARDS:
			iq = getChangedVCards;
			break;
		case RS_IS_INVITE_MEMBER:
			iq = inviteMember;
			break;
		case RS_IS_GET_FULL_DEPART:
			iq = fullDepartmentRequest;
			break;
		default:
			iq = null;
			break;
		}
		return iq;
	}
	
	/**
	 * Maps null text to an empty string, so values passed through it are never null.
	 */
	private String parseText(String text) {
		return text == null ? "" : text;
	}

	/**
	 * Collects every tenement child into tenmentGet until the closing tag named end_tag; each
	 * tenement's id attribute is read before processTenement moves the parser past its start tag.
	 */
	public void processTenementGet(XmlPullParser parser, TenementGet tenmentGet, String end_tag) throws Exception {
		int tag = parser.next();
		Tenement tenement;
		do {
			if(tag == XmlPullParser.START_TAG) {
				if(parser.getName().equals("tenement")) {
					tenement = new Tenement(parser.getAttributeValue(null, "id"));
					processTenement(parser, tenement);
					tenmentGet.addTenement(tenement);
				}
			} else if (tag == XmlPullParser.END_TAG) {
				if(parser.getName().equals(end_tag)) {
					break;
				}
			}
			tag = parser.next();
		} while (tag != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Reads only the first tenement element: the loop is left as soon as it is stored, so later
	 * tenement siblings are not parsed here.
	 */
	private void processCreateTenement(XmlPullParser parser, CreateTenementRequest createTenementRequest, String end_tag) throws Exception {
		int tag = parser.next();
		Tenement tenement;
		do {
			if(tag == XmlPullParser.START_TAG) {
				if(parser.getName().equals("tenement")) {
					tenement = new Tenement(parser.getAttributeValue(null, "id"));
					processTenement(parser, tenement);
					createTenementRequest.setTenement(tenement);
					break;
				}
			} else if (tag == XmlPullParser.END_TAG) {
				if(parser.getName().equals(end_tag)) {
					break;
				}
			}
			tag = parser.next();
		} while (tag != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Fills tenement from its child elements until the closing tenement tag. Text fields go
	 * through parseText, so an empty element gives an empty string. superAdmin and admin come from
	 * the jid attribute rather than from text.
	 */
	public void processTenement(XmlPullParser parser, Tenement tenement) throws Exception {
		
		int tag = parser.next();
		do {
			if(tag == XmlPullParser.START_TAG) {
				if(parser.getName().equals("sipCode")) {
					tenement.setSipCode(parseText(parser.nextText()));
				} else if (parser.getName().equals("name")) {
					tenement.setName(parseText(parser.nextText()));
				} else if (parser.getName().equals("shortName")) {
					tenement.setShortName(parseText(parser.nextText()));
				} else if (parser.getName().equals("isVoiceGatawayEnabled")) {
					// Boolean.valueOf gives true only for "true", ignoring case, so an empty
					// element becomes false.
					tenement.setVoiceGatewayEnable(Boolean.valueOf(parseText(parser.nextText())));
				} else if (parser.getName().equals("creationDate")) {
					tenement.setCreationDate(parseText(parser.nextText()));
				} else if (parser.getName().equals("userCount")) {
					// Empty or non-numeric text makes parseInt throw, which leaves userCount at 0;
					// for example, "" yields 0 plus a log entry.
					int userCount = 0;
					try {
						userCount = Integer.parseInt(parseText(parser.nextText()));
					} catch (NumberFormatException e) {
						JeLog.e(TAG, e.getMessage());
					}
					tenement.setUserCount(userCount);
				} else if (parser.getName().equals("status")) {
					// Read without parseText because an empty or null status is replaced by the
					// default "active" below.
					String status = parser.nextText();
					if(TextUtils.isEmpty(status)) {
						status = "active";
					}
					tenement.setStatus(status);
				} else if (parser.getName().equals("icon")) {
					tenement.setIcon(parseText(parser.nextText()));
				} else if (parser.getName().equals("superAdmin")) {
					String superAdmin = parser.getAttributeValue("", "jid");
					if(TextUtils.isEmpty(superAdmin)) {
						superAdmin = "";
					}
					tenement.setSuperAdmin(superAdmin);
				} else if (parser.getName().equals("admin")) {
					String admin = parser.getAttributeValue("", "jid");
					if(TextUtils.isEmpty(admin)) {
						admin = "";
					}
					// Each admin element calls addAdmin once, and a missing jid is passed as an
					// empty string.
					tenement.addAdmin(admin);
				} else if (parser.getName().equals("departments")) {
					// processDepartments consumes everything up to the departments end tag, so
					// department elements never reach this loop.
					processDepartments(parser, tenement);
				}
			} else if (tag == XmlPullParser.END_TAG) {
				if(parser.getName().equals("tenement")) {
					break;
				}
			}
			tag = parser.next();
		} while (tag != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Builds one Department per department element from its attributes alone, tagging each with
	 * the owning tenement's id, until the departments end tag.
	 */
	public void processDepartments(XmlPullParser parser, Tenement tenement) throws Exception {
		int tag = parser.next();
		do {
			if(tag == XmlPullParser.START_TAG) {
				if(parser.getName().equals("department")) {
					String gid = parser.getAttributeValue("", "id");
					String pid = parser.getAttributeValue("", "parentId");
					String name = parser.getAttributeValue("", "name");
					String version = parser.getAttributeValue("", "version");
					int count = 0;
					try {
						String countStr = parser.getAttributeValue("", "memberCount");
						// A missing memberCount attribute passes null to parseInt, which throws
						// NumberFormatException, so the count stays 0; the same fallback applies
						// to order below.
						count = Integer.parseInt(countStr);
					} catch (NumberFormatException e) {
						JeLog.e(TAG, e.getMessage());
					}
					int sortnum = 0;
					try {
						String sortnumStr = parser.getAttributeValue("", "order");
						sortnum = Integer.parseInt(sortnumStr);
					} catch (NumberFormatException e) {
						JeLog.e(TAG, e.getMessage());
					}
					Department depart = new Department(tenement.getTid(), gid, pid, name, version, count, sortnum);
					tenement.addDepartment(depart);
				}
			} else if (tag == XmlPullParser.END_TAG) {
				if(parser.getName().equals("departments")) {
					break;
				}
			}
			tag = parser.next();
		} while(tag != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Takes the text that follows the downloadURL start tag; if the next event is not text, as
	 * with an empty element, the URL is left unset.
	 */
	void processParseDownloadUrl(XmlPullParser parser, OrgDownLoadUrl downLoadUrl) throws Exception {
		int eventType = parser.next();
		do {
			if(eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("downloadURL")) {
					if (parser.next() == XmlPullParser.TEXT) {
						downLoadUrl.setDownloadUrl(parseText(parser.getText()));
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("downloadOrg3")) {
					break;
				}
			} 

			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Pairs each vCard element with the jid and version of the most recent user element before it.
	 * A vCard with no preceding user gets jid "" and version "0".
	 */
	void processGetVcardRequest(XmlPullParser parser, GetVcardsRequest getVcardRequest) throws Exception {
		String jid = "";
		String version = "0";
		int eventType;
		do {
			// next() runs at the start of each pass, so the getVCard start tag the parser sits on
			// is skipped rather than examined again.
			eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("user")) {
					jid = parser.getAttributeValue("", "jid");
					version = parser.getAttributeValue("", "version");
				} else if (parser.getName().equals("vCard")) {
					Vcard vcard = new Vcard(jid);
					Avatar avatar = new Avatar(jid);
					vcard.setVersion(version);
					processVcard(parser, vcard, avatar);
					getVcardRequest.addVcard(vcard);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("getVCard")) {
					break;
				}
			}
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Uses the same user/vCard pairing as processGetVcardRequest, adding mainVersion, plus a count
	 * element whose text is stored as the request count.
	 */
	void processGetChangedVcardsRequest(XmlPullParser parser, GetChangedVCardsRequest getVcardRequest) throws Exception {
		String jid = "";
		String version = "0";
		String mainVersion = "0";
		int eventType;
		do {
			eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("count")) {
					int count = 0;
					try {
						// Empty or non-numeric text leaves count at 0 because the exception is
						// swallowed.
						count = Integer.parseInt(parseText(parser.nextText()));
					} catch (NumberFormatException e) {
					}
					getVcardRequest.setCount(count);
				} else if (parser.getName().equals("user")) {
					jid = parser.getAttributeValue("", "jid");
					version = parser.getAttributeValue("", "version");
					mainVersion = parser.getAttributeValue("", "mainVersion");
					
				} else if (parser.getName().equals("vCard")) {
					Vcard vcard = new Vcard(jid);
					Avatar avatar = new Avatar(jid);
					vcard.setVersion(version);
					vcard.setMainVersion(mainVersion);
					processVcard(parser, vcard, avatar);
					getVcardRequest.addVcard(vcard);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("getVCards")) {
					break;
				}
			}
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Each recognised child first records a Meta built from the element's attributes and then
	 * reads its text. processMeta must run before nextText, because nextText moves the parser to
	 * the end tag, where the start tag's attributes are no longer available.
	 */
	void processVcard(XmlPullParser parser, Vcard vcard, Avatar avatar) throws XmlPullParserException, IOException {
		int tag = parser.next();
		do {
			if(tag == XmlPullParser.START_TAG) {
				if (parser.getName().equals("name")) {
					vcard.addMeta(parser.getName(), processMeta(parser));
					vcard.setNickName(parseText(parser.nextText()));
				} else if (parser.getName().equals("englishName")) {
					vcard.addMeta(parser.getName(), processMeta(parser));
					vcard.setEngName(parseText(parser.nextText()));
				} else if (parser.getName().equals("avatar")) {
					vcard.addMeta(parser.getName(), processMeta(parser));
					vcard.setAvatarUrl(parseText(parser.nextText()));
				} else if (parser.getName().equals("gender")) {
					vcard.addMeta(parser.getName(), processMeta(parser));
					// Only "0", "1" and "2" are kept; null or any other value, for example "3",
					// becomes "1".
					String gender = parser.nextText();
					if (gender == null) {
						gender = "1";
					} else if(!(gender.equals("0") || gender.equals("1") || gender.equals("2"))) {
						gender = "1";
					}
					vcard.setSex(gender);
				} else if (parser.getName().equals("signature")) {
					vcard.addMeta(parser.getName(), processMeta(parser));
					vcard.setSignatrue(parseText(parser.nextText()));
				} else if (parser.getName().equals("full_py")) {
					vcard.addMeta(parser.getName(), processMeta(parser));
					vcard.setPinyin(parseText(parser.nextText()));
				} else if (parser.getName().equals("short_py")) {
					vcard.addMeta(parser.getName(), processMeta(parser));
					vcard.setShortPinyin(parseText(parser.nextText()));
				} else if (parser.getName().equals("sipAccount")) {
					vcard.addMeta(parser.getName(), processMeta(parser));
					vcard.setSipAccount(new PhoneNum(parseText(parser.nextText()), 0));
				} else if (parser.getName().equals("mobile")) {
					vcard.addMeta(parser.getName(), processMeta(parser));
					vcard.setWorkCell(new PhoneNum(parseText(parser.nextText()), 1));
				} else if (parser.getName().equals("email")) {
					vcard.addMeta(parser.getName(), processMeta(parser));
					vcard.setCompanyEmail(parseText(parser.nextText()));
				} else if (parser.getName().equals("tenement")) {
					// A vCard can hold several tenement entries, one per tenement element, each
					// parsed by processTenementInfo up to its closing tag.
					String tid = parser.getAttributeValue("", "id");
					TenementInfo tenementInfo = new TenementInfo(tid);
					processTenementInfo(parser, tenementInfo);
					vcard.addTenement(tenementInfo);
				}

			} else if (tag == XmlPullParser.END_TAG) {
				if (parser.getName().equals("vCard")) {
					break;
				}
			}
			tag = parser.next();
		} while (tag != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Fills tenementInfo from fixed child elements, recording a Meta for each one, and turns every
	 * child of ext into an ExtAttr, stopping at the tenement end tag.
	 */
	private void processTenementInfo(XmlPullParser parser, TenementInfo tenementInfo) throws XmlPullParserException, IOException {
		int tag = parser.next();
		do {
			if (tag == XmlPullParser.START_TAG) {
				if (parser.getName().equals("org")) {
					tenementInfo.addMeta(parser.getName(), processMeta(parser));
					tenementInfo.setCompanyName(parseText(parser.nextText()));
				} else if (parser.getName().equals("orgunit")) {
					tenementInfo.addMeta(parser.getName(), processMeta(parser));
					tenementInfo.setDepartment(parseText(parser.nextText()));
				} else if (parser.getName().equals("position")) {
					tenementInfo.addMeta(parser.getName(), processMeta(parser));
					tenementInfo.setPosition(parseText(parser.nextText()));
				} else if (parser.getName().equals("telephone")) {
					tenementInfo.addMeta(parser.getName(), processMeta(parser));
					tenementInfo.setTelePhone(parseText(parser.nextText()));
				} else if (parser.getName().equals("workEmail")) {
					tenementInfo.addMeta(parser.getName(), processMeta(parser));
					tenementInfo.setWorkEmail(parseText(parser.nextText()));
				} else if (parser.getName().equals("extTelephone")) {
					tenementInfo.addMeta(parser.getName(), processMeta(parser));
					tenementInfo.setExtPhone(parseText(parser.nextText()));
				} else if (parser.getName().equals("jobNumber")) {
					tenementInfo.addMeta(parser.getName(), processMeta(parser));
					tenementInfo.setJobNumber(parseText(parser.nextText()));
				} else if (parser.getName().equals("memberStatus")) {
					tenementInfo.addMeta(parser.getName(), processMeta(parser));
					tenementInfo.setStatus(parseText(parser.nextText()));
				} else if (parser.getName().equals("icon")) {
					tenementInfo.addMeta(parser.getName(), processMeta(parser));
					tenementInfo.setIcon(parseText(parser.nextText()));
				} else if (parser.getName().equals("ext")) {
					ExtAttr extAttr = null;
					// The inner loop advances the shared tag variable and ends on the ext end tag;
					// the outer loop's next() then moves past it.
					tag = parser.next();
					do {
						if (tag == XmlPullParser.START_TAG) {
							// Any start tag inside ext becomes an attribute whose id is the
							// element name; a missing showMode or category defaults to "show" or
							// "normal".
							extAttr = new ExtAttr();
							extAttr.setId(parser.getName());
							extAttr.setDn(parser.getAttributeValue("", "dn"));

							String showMode = parser.getAttributeValue("", "showMode");
							if (TextUtils.isEmpty(showMode)) {
								showMode = "show";
							}
							extAttr.setShowMode(showMode);
							String category = parser.getAttributeValue("", "category");
							if (TextUtils.isEmpty(category)) {
								category = "normal";
							}
							extAttr.setCategory(category);
							// nextText ends on this child's end tag, which does not match "ext",
							// so the loop moves on to the next sibling.
							extAttr.setValue(parseText(parser.nextText()));
							tenementInfo.addExtAttr(extAttr);
						} else if (tag == XmlPullParser.END_TAG) {
							if (parser.getName().equals("ext")) {
								break;
							}
						} 
						
						tag = parser.next();
					} while (tag != XmlPullParser.END_DOCUMENT);
				}
			} else if (tag == XmlPullParser.END_TAG) {
				if(parser.getName().equals("tenement")) {
					break;
				}
			}
			
			tag = parser.next();
		} while (tag != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Reads only the attributes of the current start tag and does not move the parser. Unlike
	 * ExtAttr, category has no default here, so an absent attribute is stored as the null that
	 * XmlPullParser returns.
	 */
	private Meta processMeta(XmlPullParser parser) {
		Meta meta = new Meta(parser.getName());
		meta.setDn(parser.getAttributeValue("", "dn"));
		String showMode = parser.getAttributeValue("", "showMode");
		if (TextUtils.isEmpty(showMode)) {
			showMode = "show";
		}
		meta.setShowMode(showMode);
		meta.setCategory(parser.getAttributeValue("", "category"));
		return meta;
	}

	/**
	 * Adds the jid of each user element, in document order, until the invite end tag.
	 */
	private void processInviteMembers(XmlPullParser parser, OrgInviteMembersRequest inviteMember) throws IOException, XmlPullParserException {
		int eventType;
		do {
			eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("user")) {
					String jid = parser.getAttributeValue("", "jid");
					inviteMember.addInviteMember(jid);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if(parser.getName().equals("invite")) {
					break;
				}
			}
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Collects the text of each department element as a plain string, stopping at the
	 * getFullDepartment end tag.
	 */
	private void processGetFullDepartment(XmlPullParser parser, FullDepartmentRequest fullDepart) throws IOException, XmlPullParserException {
		int eventType;
		do {
			eventType = parser.next();
			if(eventType == XmlPullParser.START_TAG) {
				if(parser.getName().equals("department")) {
					fullDepart.addDeparts(parseText(parser.nextText()));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if(parser.getName().equals("getFullDepartment")) {
					break;
				}
			}
		} while(eventType != XmlPullParser.END_DOCUMENT);
	}
}
