/*
 * Bundles a request's outcome: a success flag, a numeric response id, the column descriptions and
 * the rows as a two-dimensional array of values.
 */
package com.jalrenex.faw.xdata;

import java.io.Serializable;

public class XdataClientResponse implements Serializable{
    private boolean __returnStatus= false; //request return status
    private Object[][] __resultSet= null; //through the client, the result data
    private XdataClientOutputColumn[] __outputColumns= null;
    private int __responseID;

    /**
     * Leaves the status false, the columns and rows null and the id 0 until the setters fill them.
     */
    public XdataClientResponse(){
        super();
    }

    public XdataClientResponse(boolean returnStatus, int responseID, XdataClientOutputColumn[] outputColumns, Object[][] resultSet){
        this.__returnStatus= returnStatus;
        this.__responseID= responseID;
        // The arrays are kept by reference, so later changes by the caller show through the
        // getters.
        this.__outputColumns= outputColumns;
        this.__resultSet= resultSet;
    }

    public void setStatus(boolean returnstatus){
        __returnStatus= returnstatus;
    }
    public boolean getStatus(){
        return __returnStatus;
    }

    public void setResultSet(Object[][] resultset){
        __resultSet= resultset;
    }
    public Object[][] getResultSet(){
        return __resultSet;
    }

    public void setResponseID(int responseID){
        this.__responseID= responseID;
    }
    public int getResponseID(){
        return this.__responseID;
    }

    public void setOutputColumns(XdataClientOutputColumn[] columns){
        this.__outputColumns= columns;
    }
    public XdataClientOutputColumn[] getOutputColumns(){
        return __outputColumns;
    }
}
