/*
 * Carries a numeric error code, a message and an optional detail reason. It folds them into the
 * standard exception message as "num: msg" or "num: msg(reason)".
 */
package com.jalrenex.faw.util;

public class GenException extends Exception {
    private int errNum_;
    private String errMsg_=null;
    private String detailReason_=null;

    public GenException(int errNum, String errMsg){
        super("" +errNum+ ": " +errMsg);
        errNum_=errNum;
        errMsg_=errMsg;
    }

    public GenException(int errNum, String errMsg, String detailReason){
        super("" +errNum+ ": " +errMsg+ "(" +detailReason+ ")");
        errNum_=errNum;
        errMsg_=errMsg;
        detailReason_=detailReason;
    }

    public int getErrNum(){
        return(errNum_);
    }

    public String getErrMsg(){
        return(errMsg_);
    }

    public String getDetailReason(){
        return(detailReason_);
    }

    /**
     * Leaves out the detail reason, unlike the message built by the three-argument constructor.
     */
    public String toString(){
        return("com.jalrenex.faw.util.GenException => " +errNum_+ ": " +errMsg_);
    }
}
