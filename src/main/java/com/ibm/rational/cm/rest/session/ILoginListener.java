package com.ibm.rational.cm.rest.session;

import com.ibm.rational.wvcm.stp.cq.CqUserDb;

public interface ILoginListener {
    /**
     * Called (synchronously) when an login occurs.
     * 
     * @param dbUser
     */
    public void loginPerformed( CqUserDb dbUser);
}
