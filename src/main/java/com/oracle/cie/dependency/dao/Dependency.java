/*
 * Wraps the top-level dependency node. Each of its "and", "or", "requires" and "conflicts"
 * children is read as a single wrapped element rather than as a list. The isSet checks call the
 * matching getter each time and test its result for null, so they hold no state of their own. A
 * boolean "pom-gen" attribute is kept next to the children.
 */
package com.oracle.cie.dependency.dao;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

public class Dependency extends AbstractDataHandlerWrapper {
    public Dependency(IDataHandler dataHandler) {
        super(dataHandler);
    }
    
    public ConditionalOp getAnd() {
        return (ConditionalOp)getSingleOccuranceComplexValueWrapped("and", ConditionalOp.class);
    }

    public void setAnd(ConditionalOp conditionalOp) {
        setSingleOccuranceComplexValueWrapped("and", conditionalOp);
    }
    
    public ConditionalOp getOr() {
        return (ConditionalOp)getSingleOccuranceComplexValueWrapped("or", ConditionalOp.class);
    }

    /**
     * Reads the same "or" child as getOr, but wraps it as ConditionalOr so that its default choice
     * can be reached.
     */
    public ConditionalOr getConditionalOr() {
        return (ConditionalOr)getSingleOccuranceComplexValueWrapped("or", ConditionalOr.class);
    }
 

    public DependencyRef getRequires() {
       return (DependencyRef)getSingleOccuranceComplexValueWrapped("requires", DependencyRef.class);
    }

    public void setRequires(DependencyRef mavenRef) {
        setSingleOccuranceComplexValueWrapped("requires", mavenRef);
    }

    public DependencyRef getConflicts() {
        return (DependencyRef)getSingleOccuranceComplexValueWrapped("conflicts", DependencyRef.class);
    }
    
    public boolean hasPomGen() {
       // Reads the "pom-gen" flag; the matching setter writes the same attribute name.
       return this.getBooleanAttribute("pom-gen");
    }
    
    public void setPomGen(boolean pomGen) {
        this.setAttribute("pom-gen", pomGen);
    }
 
    public boolean isSetAnd() {
        // Calls getAnd again, so the child is looked up afresh on every call.
        return getAnd()!=null;
    }
    
    public boolean isSetOr() {
        return getOr()!=null;
    }
    public boolean isSetRequires() {
        return getRequires()!=null;
    }
    
    public boolean isSetConflicts() {
        return getConflicts()!=null;
    }
}
