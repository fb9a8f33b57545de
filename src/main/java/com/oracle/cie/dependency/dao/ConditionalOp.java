/*
 * Wraps a data-handler node as one level of a condition tree. Nested "and" and "or" children are
 * read back as more ConditionalOp wrappers, so the tree can be walked to any depth. The "requires"
 * and "conflicts" children are read as DependencyRef lists.
 */
package com.oracle.cie.dependency.dao;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

public class ConditionalOp extends AbstractDataHandlerWrapper {
    public ConditionalOp(IDataHandler dataHandler) {
        super(dataHandler);
    }

    public List<ConditionalOp> getAnd() {
        return getComplexValueWrappedList("and", ConditionalOp.class);
    }

    public List<ConditionalOp> getOr() {
        return getComplexValueWrappedList("or", ConditionalOp.class);
    }
    
    /**
     * Reads the same "or" children as getOr, but wrapped as ConditionalOr so that their "default"
     * attribute can be read.
     */
    public List<ConditionalOr> getConditionalOr() {
        return getComplexValueWrappedList("or", ConditionalOr.class);
    }

    public List<DependencyRef> getRequires() {
        return getComplexValueWrappedList("requires", DependencyRef.class);
    }
    public void setRequires(List<DependencyRef> requires) {
        setComplexValueWrappedList("requires", requires);
    }
    public List<DependencyRef> getConflicts() {
        return getComplexValueWrappedList("conflicts", DependencyRef.class);
    }

    public String getId() {
        String ret = null;
        // Any exception while reading the attribute is swallowed, so a caller gets null instead.
        try { ret = getStringAttribute("id"); }  catch (Exception ex) { }
        return ret;
    }
}
