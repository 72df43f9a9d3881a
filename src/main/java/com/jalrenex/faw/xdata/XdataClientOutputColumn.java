/*
 * Describes one result column by its name, a numeric type code and a format string, and turns the
 * code into a lowercase type name.
 */
package com.jalrenex.faw.xdata;

import java.io.Serializable;

public class XdataClientOutputColumn implements Serializable{
    /**
     * These type codes are stored in __type and mapped to names by getType.
     */
    public final static int IDF_UNKNOWN=0;
    public final static int IDF_INT=1;
    public final static int IDF_LONG=2;
    public final static int IDF_FLOAT=3;
    public final static int IDF_DOUBLE=4;
    public final static int IDF_STRING=5;
    public final static int IDF_DATE=6;
    public final static int IDF_DATETIME=7;
    public final static int IDF_BIGDECIMAL=8;

    private String __name;
    private int __type;
    private String __format;

    /**
     * The no-argument form leaves name and format null and the type 0, which getType reports as
     * "unknown".
     */
    public XdataClientOutputColumn(){
    }

    public XdataClientOutputColumn(String name, int type, String format) {
        this.__name= name;
        this.__type= type;
        this.__format= format;
    }

    public String getName() {
        return __name;
    }

    public String getFormat() {
        return __format;
    }

    /**
     * Returns a name rather than the stored code; IDF_UNKNOWN and any code outside 1..8 fall
     * through to "unknown".
     */
    public String getType() {
        switch(__type) {
            case IDF_INT: return "int";
            case IDF_LONG: return "long";
            case IDF_FLOAT: return "float";
            case IDF_DOUBLE: return "double";
            case IDF_STRING: return "string";
            case IDF_DATE: return "date";
            case IDF_DATETIME: return "datetime";
            case IDF_BIGDECIMAL: return "bigdecimal";
        }
        return "unknown";
    }
}
