/*
 * Holds one session's pair of providers and terminates both when the servlet container unbinds the
 * object from its HTTP session. The container calls valueBound and valueUnbound, which set the
 * bound flag. Unbinding also calls terminate, which can be called directly too. terminate ends the
 * Stp provider first and then the Cq provider. Each failure is caught separately, so a failure on
 * the first does not stop the second.
 */
package com.ibm.rational.cm.rest.session;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.SessionManager;
import com.ibm.rational.wvcm.stp.StpProvider;
import com.ibm.rational.wvcm.stp.cq.CqProvider;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.wvcm.WvcmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClearQuestSession implements HttpSessionBindingListener {

    private StpProvider    fStpProvider;
    private CqProvider     fCqProvider;
    private boolean        fBound;
    private Log            log = LogFactory.getLog( ClearQuestSession.class);
    
    public ClearQuestSession( StpProvider stpProvider, CqProvider cqProvider) {
        fStpProvider = stpProvider;
        fCqProvider = cqProvider;
        fBound = false;
    }
    
    public void valueBound(HttpSessionBindingEvent event) {
        fBound = true;
    }

    /**
     * The container calls this when the attribute is removed, replaced, or when the session is
     * invalidated or times out.
     */
    public void valueUnbound(HttpSessionBindingEvent event) {
        fBound = false;

        if( log.isDebugEnabled()) {
            String msg = MessageFormat.format( SessionManager.getInstance().serverMessages().getString("SessionManager.terminatingProvider"), new String[] {fCqProvider.toString()}); //$NON-NLS-1$
            log.debug( msg);
        }
                
        terminate();
    }
    
 
    public void terminate() {
        terminate( fStpProvider);
        terminate( fCqProvider);
    }
    
    /**
     * Failures never propagate. NOT_FOUND is logged only at debug level; every other reason code
     * is logged as a warning.
     */
    private void terminate( StpProvider p) {
        try {
            p.terminate();
        } catch (WvcmException e) {
            switch( e.getReasonCode()) {
            case NOT_FOUND:
                log.debug( e.getLocalizedMessage(), e);
                break;
            default:
                log.warn( e.getLocalizedMessage(), e);
                break;
            }
        }
    }
    
    public CqProvider cqProvider() {
        return fCqProvider;
    }

    public StpProvider stpProvider() {
        return fStpProvider;
    }


    public boolean isBound() {
        return fBound;
    }


    /**
     * Any non-null authentication for this repository in the ClearQuest domain counts as
     * authenticated.
     */
    public boolean isAuthenticated( String schemaRepo) {
        if ( fCqProvider.getAuthentication( StpProvider.Domain.CLEAR_QUEST, schemaRepo) != null)
                return true;
        else
                return false;
    }
}
