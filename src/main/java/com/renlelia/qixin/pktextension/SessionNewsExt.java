/*
 * Holds the articles of a news rich-message item and writes them back out as XML.
 * RichMessageProvider fills it through setType and addArticle. toXML wraps each article's title,
 * desc, url and picUrl in an x element of the je:x:richMsg namespace, containing a news item and
 * an articles list. With no articles, toXML returns an empty string.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Article;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class SessionNewsExt implements PacketExtension {

    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "je:x:richMsg";
    private String type;


    /**
     * setArticles can replace this list or set it to null. getArticles and addArticle both handle
     * null: the first returns an empty list and the second creates a new one.
     */
    List<Article> articles = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    public List<Article> getArticles() {
        // When the list is non-null, the held list itself is returned, so changes callers make to
        // it show up in toXML.
        return articles != null ? articles : Collections.<Article>emptyList();
    }

    public void setArticles(List<Article> articles) {
        this.articles = articles;
    }

    public void addArticle(Article article) {
        if (articles == null) {
            articles = new ArrayList<>();
        }
        articles.add(article);
    }


    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        if (null != articles && !articles.isEmpty()) {
            buf.append("<x xmlns=\"").append(getNamespace()).append("\">");
            // The item type is always written as news, whatever the type field holds.
            buf.append("<item type=\"news\">");
            buf.append("<articles>");
            for (Article article : articles) {
                buf.append("<article>");
                buf.append("<title>").append(StringUtils.escapeForXML(article.getTitle())).append("</title>");
                buf.append("<desc>").append(StringUtils.escapeForXML(article.getDesc())).append("</desc>");
                buf.append("<url>").append(StringUtils.escapeForXML(article.getUrl())).append("</url>");
                buf.append("<picUrl>").append(StringUtils.escapeForXML(article.getPicUrl())).append("</picUrl>");
                buf.append("</article>");
            }
            buf.append("</articles>");
            buf.append("</item>");
            buf.append("</x>");
            return buf.toString();
        } else {
            return "";
        }
    }
}
