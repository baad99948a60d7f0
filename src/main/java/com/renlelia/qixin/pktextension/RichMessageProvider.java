/*
 * Parses a rich-message extension into a RichMessageExt that holds one session extension per item
 * child, in document order. parseExtension remembers the root element's name and advances through
 * the events. At each item start tag it picks the extension class from the type attribute and
 * hands the parser to the matching process method. Each process method reads that item's children
 * up to </item>, appends the filled extension to the shared RichMessageExt and returns with the
 * parser on that end tag, so parseExtension resumes right after the item. Parsing ends at the
 * first event whose name equals the root's name.
 */
package com.renlelia.qixin.pktextension;

import android.util.Log;

import com.renlelia.qixin.service.Article;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RichMessageProvider implements PacketExtensionProvider {

    /**
     * These are the values of the item type attribute; each selects one session extension class
     * and its process method. An item whose type matches none of them is passed over.
     */
    private static final String SESSION_TEXT = "text";
    private static final String SESSION_FILE = "sessionFile";
    private static final String SESSION_IMAGE = "image";
    private static final String SESSION_VOICE = "voice";
    private static final String SESSION_NEWS = "news";

    private static final String TAG = RichMessageProvider.class
            .getSimpleName();

    private String mReturnResult = "";

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {

        // The parser is on the extension's own start tag here. Its name marks where parsing stops
        // and is checked after each pass through the loop.
        String root = parser.getName();

        Map<String, String> attMap = new HashMap<String, String>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        RichMessageExt richMessageExt = new RichMessageExt();
        Log.d(TAG, "parseExtension called");
        richMessageExt.getRichMsgs().clear();

        //开始解析子节点
        do {
            // Only item start tags are handled here. For an item of unknown type, its children are
            // stepped over by this loop one event at a time, because none of them is named item.
            if (parser.next() == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                // An empty namespace argument makes getAttributeValue read the unprefixed type
                // attribute.
                String type = parser.getAttributeValue("", "type");
                // Each process method consumes events up to the item's end tag, so when it returns
                // the parser sits on </item>, and the next() call above moves past it.
                if (type.equals(SESSION_FILE)) {
                    SessionFileExt sessionFileExt = new SessionFileExt();
                    mReturnResult = SESSION_FILE;
                    sessionFileExt.setType(type);
                    processSessionFile(parser, sessionFileExt, richMessageExt);
                } else if (type.equals(SESSION_TEXT)) {
                    SessionTextExt sessionTextExt = new SessionTextExt();
                    mReturnResult = SESSION_TEXT;
                    sessionTextExt.setType(type);
                    processSessionText(parser, sessionTextExt, richMessageExt);

                } else if (type.equals(SESSION_IMAGE)) {
                    SessionImageExt sessionImageExt = new SessionImageExt();
                    mReturnResult = SESSION_IMAGE;
                    sessionImageExt.setType(type);
                    processSessionImage(parser, sessionImageExt, richMessageExt);
                } else if (type.equals(SESSION_VOICE)) {
                    SessionVoiceExt sessionVoiceExt = new SessionVoiceExt();
                    mReturnResult = SESSION_VOICE;
                    sessionVoiceExt.setType(type);
                    processSessionVoice(parser, sessionVoiceExt, richMessageExt);
                } else if (type.equals(SESSION_NEWS)) {
                    SessionNewsExt sessionNewsExt = new SessionNewsExt();
                    mReturnResult = SESSION_NEWS;
                    sessionNewsExt.setType(type);
                    processSessionNews(parser, sessionNewsExt, richMessageExt);
                }
            }
        }
        while (!root.equals(parser.getName()));


        // Text events have a null name and never match the root, so the loop normally ends on the
        // root's end tag. For example, <x><item type="text"><content>hi</content></item></x>
        // yields one SessionTextExt with content hi, and the loop ends on </x>.
        return richMessageExt;
    }


    /**
     * Walks the events after an item start tag, storing the text of the id, name, size,
     * downloadURL and digest children on sessionFileExt. On the item's end tag it adds the
     * extension to richMessageExt and returns with the parser on that tag. If the document ends
     * first, the loop stops without adding anything.
     */
    public void processSessionFile(XmlPullParser parser, SessionFileExt sessionFileExt, RichMessageExt richMessageExt) throws Exception {
        int ntype = parser.next();
        do {
            if (ntype == XmlPullParser.START_TAG) {

                //含有附件
                if (parser.getName().equals("id")) {
                    // A child's text is read only if the very next event is text. An empty element
                    // such as <id/> yields an end tag instead and leaves the field unset.
                    if (parser.next() == XmlPullParser.TEXT) {
                        sessionFileExt.setId(parser.getText());
                    }

                } else if (parser.getName().equals("name")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        sessionFileExt.setName(parser.getText());
                    }

                } else if (parser.getName().equals("mimeType")) {
                    // The mimeType text is stepped past without being stored.
                    if (parser.next() == XmlPullParser.TEXT) {

                    }

                } else if (parser.getName().equals("size")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        // Long.valueOf parses the size text, so "2048" becomes 2048. Text that is
                        // not a decimal long throws NumberFormatException, which propagates out of
                        // parseExtension.
                        sessionFileExt.setFileSize(Long.valueOf(parser.getText()));
                    }

                } else if (parser.getName().equals("downloadURL")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        sessionFileExt.setDownloadURL(parser.getText());
                    }

                } else if (parser.getName().equals("digest")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        sessionFileExt.setDigest(parser.getText());
                    }

                }

            } else if (ntype == XmlPullParser.END_TAG) {
                if (parser.getName().equals("item")) {
                    richMessageExt.addRichMsgs(sessionFileExt);
                    return;
                }

            }
            // After a text read, this next() reaches the child's end tag, which matches neither
            // branch.
            ntype = parser.next();
        } while (ntype != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Uses the same event walk as processSessionFile, but stores only the content child; the text
     * extension is added when </item> is reached.
     */
    public void processSessionText(XmlPullParser parser, SessionTextExt sessionTextExt, RichMessageExt richMessageExt) throws Exception {
        int ntype = parser.next();
        do {
            if (ntype == XmlPullParser.START_TAG) {
                if (parser.getName().equals("content")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        sessionTextExt.setContent(parser.getText());
                    }
                }
            } else if (ntype == XmlPullParser.END_TAG) {
                if (parser.getName().equals("item")) {
                    //添加富消息到目标扩展
                    richMessageExt.addRichMsgs(sessionTextExt);
                    return;
                }

            }

            ntype = parser.next();
        } while (ntype != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Uses the same walk as processSessionFile, storing id, name, size, downloadURL and digest on
     * the image extension before adding it at </item>.
     */
    public void processSessionImage(XmlPullParser parser, SessionImageExt sessionImageExt, RichMessageExt richMessageExt) throws Exception {
        int ntype = parser.next();
        do {
            if (ntype == XmlPullParser.START_TAG) {

                //含有附件
                if (parser.getName().equals("id")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        sessionImageExt.setId(parser.getText());
                    }

                } else if (parser.getName().equals("name")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        sessionImageExt.setName(parser.getText());
                    }

                } else if (parser.getName().equals("mimeType")) {
                    if (parser.next() == XmlPullParser.TEXT) {

                    }

                } else if (parser.getName().equals("size")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        sessionImageExt.setFileSize(Long.valueOf(parser.getText()));
                    }

                } else if (parser.getName().equals("downloadURL")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        sessionImageExt.setDownloadURL(parser.getText());
                    }

                } else if (parser.getName().equals("digest")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        sessionImageExt.setDigest(parser.getText());
                    }

                }

            } else if (ntype == XmlPullParser.END_TAG) {
                if (parser.getName().equals("item")) {
                    richMessageExt.addRichMsgs(sessionImageExt);
                    return;
                }

            }
            ntype = parser.next();
        } while (ntype != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Uses the same walk as processSessionFile, except that the numeric child is length rather
     * than size and is stored with setLength. A non-numeric length also throws
     * NumberFormatException.
     */
    public void processSessionVoice(XmlPullParser parser, SessionVoiceExt sessionVoiceExt, RichMessageExt richMessageExt) throws Exception {
        int nType = parser.next();
        do {
            if (nType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("id")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        sessionVoiceExt.setId(parser.getText());
                    }

                } else if (parser.getName().equals("name")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        sessionVoiceExt.setName(parser.getText());
                    }

                } else if (parser.getName().equals("mimeType")) {
                    if (parser.next() == XmlPullParser.TEXT) {

                    }

                } else if (parser.getName().equals("length")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        sessionVoiceExt.setLength(Long.valueOf(parser.getText()));
                    }

                } else if (parser.getName().equals("downloadURL")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        sessionVoiceExt.setDownloadURL(parser.getText());
                    }

                } else if (parser.getName().equals("digest")) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        sessionVoiceExt.setDigest(parser.getText());
                    }

                }

            } else if (nType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("item")) {
                    richMessageExt.addRichMsgs(sessionVoiceExt);
                    return;
                }

            }
            nType = parser.next();
        } while (nType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Collects the article children of a news item. count numbers this item's articles from 0 in
     * document order, so the third article gets id "2". Because count is local, the numbering
     * restarts for each item.
     */
    private void processSessionNews(XmlPullParser parser, SessionNewsExt sessionNewsExt, RichMessageExt richMessageExt) throws IOException, XmlPullParserException {
        int eventType = parser.next();
        int count = 0;
        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("article")) {
                    Article myTestDataBean = new Article();
                    myTestDataBean.setArticleId(String.valueOf(count++));
                    // This inner loop fills one Article from its title, desc, url and picUrl
                    // children and adds it at </article>; any other children inside the article
                    // are passed over.
                    eventType = parser.next();
                    while (true) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("title")) {
                                // nextText returns the element's text and leaves the parser on its
                                // end tag. It throws XmlPullParserException if the element holds
                                // child elements.
                                myTestDataBean.setTitle(parser.nextText());
                            } else if (parser.getName().equals("desc")) {
                                myTestDataBean.setDesc(parser.nextText());
                            } else if (parser.getName().equals("url")) {
                                myTestDataBean.setUrl(parser.nextText());
                            } else if (parser.getName().equals("picUrl")) {
                                myTestDataBean.setPicUrl(parser.nextText());
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            if (parser.getName().equals("article")) {
                                sessionNewsExt.addArticle(myTestDataBean);
                                break;
                            }
                        }
                        eventType = parser.next();
                        // Without this check the loop would spin forever at the end of a truncated
                        // document, because next() keeps returning END_DOCUMENT. Such an
                        // unfinished article is not added.
                        if (eventType == XmlPullParser.END_DOCUMENT) break;
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Articles are found at any depth inside the item, so the enclosing articles
                // element that SessionNewsExt.toXML writes is simply stepped over.
                if (parser.getName().equals("item")) {
                    richMessageExt.addRichMsgs(sessionNewsExt);
                    break;
                }
            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) break;
        }
    }
}
