/*
 * Empty serializable class; the server answers getIDFData lookups with instances.
 */
package com.jalrenex.faw.intref2;

import java.io.Serializable;

public class IDF_Data implements Serializable{
}
