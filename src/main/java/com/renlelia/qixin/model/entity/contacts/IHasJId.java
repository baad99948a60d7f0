/*
 * Lets contact types be handled alike by the jid they return.
 */
package com.renlelia.qixin.model.entity.contacts;

/**
 * A contact entry that is addressed by an XMPP jid.
 */
public interface IHasJId {

    String getJid();
}
