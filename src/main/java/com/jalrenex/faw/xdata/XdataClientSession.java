/*
 * Holds a request status flag and a Hashtable of session parameters keyed by arbitrary objects.
 */
package com.jalrenex.faw.xdata;

import java.io.Serializable;
import java.util.Hashtable;

public class XdataClientSession implements Serializable{
    private boolean __returnStatus= false; //request return status
    private Hashtable __sessionParams= null;

    public XdataClientSession(){
        super();
    }
    public XdataClientSession(boolean returnStatus, boolean doCreate){
        super();
        this.__returnStatus= returnStatus;
        // Without doCreate the table stays null, and getSessionParam or setSessionParam then throw
        // NullPointerException.
        if(doCreate==true) this.__sessionParams= new Hashtable();
    }
    public void setStatus(boolean returnstatus){
        this.__returnStatus= returnstatus;
    }
    public boolean getStatus(){
        return this.__returnStatus;
    }

    public Object getSessionParam(Object key) {
        return this.__sessionParams.get(key);
    }
    /**
     * Returns the value stored before under that key, or null; Hashtable rejects null keys and
     * values.
     */
    public Object setSessionParam(Object key, Object obj) {
        return this.__sessionParams.put(key, obj);
    }
}
