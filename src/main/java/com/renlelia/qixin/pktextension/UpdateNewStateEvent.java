/*
 * Incoming event listing, per app, whether it is marked new. A provider builds each entry with
 * newAppNewState, sets its flag, then adds it with addNewState. newAppNewState does not store the
 * entry, so an entry never passed to addNewState is not part of the event.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Apps whose "new" mark changed (updateNewState), from AppAgentEventProvider.
 */
public class UpdateNewStateEvent implements PacketExtension {

    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "je:eim:app";

    private final List<AppNewState> states = new ArrayList<AppNewState>();

    /** A state for the app with this jid, to be filled and then added. */
    public AppNewState newAppNewState(String agentId) {
        return new AppNewState(agentId);
    }

    public void addNewState(AppNewState state) {
        states.add(state);
    }

    public List<AppNewState> getStates() {
        return states;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Received only; nothing is written back.
     */
    @Override
    public String toXML() {
        return "";
    }

    /**
     * The agent id is fixed at construction and only the flag changes afterwards. The flag stays
     * false until setIsNew is called.
     */
    public static class AppNewState {
        private final String agentId;
        private boolean isNew;

        /**
         * Package-private, so code outside this package gets entries only through newAppNewState.
         */
        AppNewState(String agentId) {
            this.agentId = agentId;
        }

        public String getAgentId() {
            return agentId;
        }

        public boolean isNew() {
            return isNew;
        }

        public void setIsNew(boolean isNew) {
            this.isNew = isNew;
        }
    }
}
