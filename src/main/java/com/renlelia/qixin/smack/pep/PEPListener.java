/*
 * Callback that receives the sender, an id and the pubsub items of an event.
 */
package com.renlelia.qixin.smack.pep;

import java.util.List;

import org.jivesoftware.smackx.pubsub.Item;

public interface PEPListener {
    void eventReceived(String from,String id, List<Item> items);
}
