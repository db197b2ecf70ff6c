package com.ibm.rational.cm.rest.session;

import com.ibm.rational.wvcm.stp.cq.CqUserDb;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.wvcm.PropertyRequestItem;
import javax.wvcm.WvcmException;

public class LoginDispatcher {

    static private LoginDispatcher      INSTANCE = null;
    /**
     * Copied on each add and remove, so a login event may be dispatched while other threads add or
     * remove listeners.
     */
    private List<ILoginListener>        listeners = new CopyOnWriteArrayList<ILoginListener>();

    private LoginDispatcher() {
        // singleton: restrict access
    }
    
    /**
     * Lazy creation is synchronized, so two first calls at once get the same instance.
     */
    static synchronized public LoginDispatcher getInstance() {
        if (INSTANCE == null)
            INSTANCE = new LoginDispatcher();

        return INSTANCE;
    }
    
    public void addLoginListener(ILoginListener listener) {
        listeners.add(listener);
    }

    public void removeLoginListener(ILoginListener listener) {
        listeners.remove(listener);
    }

    private static final PropertyRequestItem.PropertyRequest CQUSERDB_REQ =
        new PropertyRequestItem.PropertyRequest(new PropertyRequestItem[]{
                CqUserDb.DISPLAY_NAME,
                CqUserDb.SCHEMA_REV,
                CqUserDb.USER_FRIENDLY_LOCATION,
                CqUserDb.STABLE_LOCATION});
    
    public void fireLoginEvent(CqUserDb dbUser) throws WvcmException {
        // With no listeners, nothing is read from the server.
        if (listeners.size() > 0) {
            // Properties are read only when missing; all listeners then get the same proxy,
            // holding at least these four properties.
            if (!dbUser.hasProperties(CQUSERDB_REQ))
                dbUser = (CqUserDb) dbUser.doReadProperties(CQUSERDB_REQ);

            for (ILoginListener listener : listeners) {
                listener.loginPerformed(dbUser);
            }
        }
    }

}
