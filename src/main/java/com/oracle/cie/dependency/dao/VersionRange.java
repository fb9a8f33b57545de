/*
 * Holds one version interval as string "min" and "max" attributes, each with its own inclusive
 * flag. VersionHelper reads these and parses a bound only when it is set, passing null for an open
 * side.
 */
package com.oracle.cie.dependency.dao;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

public class VersionRange extends AbstractDataHandlerWrapper {
    public VersionRange(IDataHandler dataHandler) {
        super(dataHandler);
    }
    
    public String getMin() {
        return getStringAttribute("min");
    }
    
    public void setMin(String min) {
        setAttribute("min", min);
    }

       public boolean isMinInclusive() {
        return getBooleanAttribute("min-inclusive");
    }
    
    /**
     * Takes a boxed Boolean, while isMinInclusive returns a primitive read back through
     * getBooleanAttribute.
     */
    public void setMinInclusive(Boolean minIncl) {
        setAttribute("min-inclusive", minIncl);
    }
    
    public String getMax() {
        return getStringAttribute("max");
    }
    
    public void setMax(String max) {
        setAttribute("max", max);
    }
    
    public boolean isMaxInclusive() {
        return getBooleanAttribute("max-inclusive");
    }
    
    public void setMaxInclusive(Boolean maxIncl) {
        setAttribute("max-inclusive", maxIncl);
    }
    
    public boolean isSetMin() {
        // Only a null check, so an empty min string still counts as set and is handed to new
        // Version.
        return getMin()!=null;
    }
    
    public boolean isSetMax() {
        return getMax()!=null;
    }
  
}
