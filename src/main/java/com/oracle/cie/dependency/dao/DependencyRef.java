/*
 * Wraps a reference to a named item, which either carries an exact "version" attribute or a list
 * of "version-range" children. Equality, hashing and toString use only the name and the exact
 * version. The ranges, "colocated", "pom-gen" and "id" take no part in comparison, so two refs
 * that differ only in ranges are equal.
 */
package com.oracle.cie.dependency.dao;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.StringUtil;

import java.util.List;

public class DependencyRef extends AbstractDataHandlerWrapper {
    public DependencyRef(IDataHandler dataHandler) {
        super(dataHandler);
    }
   
    public String getName() {    
       return getStringAttribute("name");
    }
    public void setName(String name) {
        setAttribute("name", name);
    }
    
    public List<VersionRange> getVersionRanges() {
        // These ranges suit VersionHelper.isVersionWithinRanges, where an empty list lets any
        // version through.
        return getComplexValueWrappedList("version-range", VersionRange.class);
    }
    
    public void setVersionRanges(List<VersionRange> vranges) {
        setComplexValueWrappedList("version-range", vranges);
    }
        
    public String getVersion() {
        return getStringAttribute("version");
    }
    
    public void setVersion(String version) {
        setAttribute("version", version);
    }
    
    public boolean getColocated() {
       return this.getBooleanAttribute("colocated");
    }
    
    public boolean hasPomGen() {
       return this.getBooleanAttribute("pom-gen");
    }
    
     public void setPomGen(boolean pomGen) {
        this.setAttribute("pom-gen", pomGen);
    }
     

    public String getId() {
        String ret = null;
        // Any exception from the read is swallowed, so a missing or unreadable id comes back as
        // null.
        try { ret = getStringAttribute("id"); }  catch (Exception ex) { }
        return ret;
    }
  

   public boolean isSetVersion() {
        // True only when StringUtil.isNullOrEmpty, called with its flag set to true, rejects the
        // version string.
        return !StringUtil.isNullOrEmpty(getVersion(),true);
    } 
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals a plain DependencyRef.
        if (o == null || getClass() != o.getClass()) return false;

        DependencyRef reference = (DependencyRef) o;

        String name = getName();
        String version = getVersion();

        String tname = reference.getName();
        String tversion = reference.getVersion();

        // Null-safe comparison: two refs that both lack a name match on this field.
        if (name != null ? !name.equals(tname) : tname != null) return false;
        if (version != null ? !version.equals(tversion) : tversion != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        String name = getName();
        String version = getVersion();
        int result = name != null ? name.hashCode() : 0;
        // Standard 31-multiplier mix, consistent with equals; with both fields null the result is
        // 0.
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }
        
    public String toString() {
        // Missing parts print as "null", for example "foo null" when there is no version.
        return getName() + " " + getVersion();
    }
}
