/*
 * Models one vertex of a dependency graph, which is a plain item, an OR condition, an AND
 * condition or an unresolved dependency, created only through the static factories because the
 * constructor is private. Each vertex holds an installed state and a selected state, and every
 * change to either is pushed to the registered listeners as a VertexStateChangeEvent. Selection
 * changes can be grouped: startSelectionOperation snapshots the selected state, setSelectedState
 * records that it changed, and commit, rollback or reset then closes or undoes the group.
 */
package com.oracle.cie.dependency;

import com.oracle.cie.dependency.dao.ConditionalOp;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.dependency.dao.VersionRange;
import com.oracle.cie.dependency.event.VertexListener;
import com.oracle.cie.dependency.event.VertexStateChangeEvent;

import java.util.ArrayList;
import java.util.List;

public class VKey<T> {

    /**
     * Set once by the factory that built the key: TINFO keys carry _item, while OR_COND, AND_COND
     * and UNRESOLVED keys carry _parent instead.
     */
    public enum VType {
        TINFO, OR_COND, AND_COND, UNRESOLVED
    };

    public enum InstalledState {
        INSTALLED, CONFLICTS_WITH_INSTALLED, COND_PREREQ, COND_CONFL, COND_PREREQ_CANDIDATE, COND_CONFL_CANDIDATE, NOTINSTALLED
    }
    public enum SelectedState {
        SELECTED, /* selected as part of the final solution set */
        CONFLICTS, /* conflicts with a container of the specified dependencies */
        NOTSELECTED, /* not selected */
        PENDING_AND_COND, /* temporary state for 'and' condition is unknown yet */
        RESOLVED_SELECTION_CANDIDATE, /* this or condition has only one candidate to choose*/
        RESOLVABLE_SELECTION_CANDIDATE, /*this or condition is resolvable using the deps info available*/
        POSSIBLE_SELECTION_CANDIDATE /*this or condition has many candidates to choose */
    }

    protected VType _type;
    protected InstalledState _installedState;
    protected SelectedState _selectedState;
    /**
     * Snapshot taken by startSelectionOperation and restored by rollback or reset; it stays null
     * until the first operation starts.
     */
    protected SelectedState _savedState;
	protected OrResolver _resolver;
    protected T _item;
    protected boolean _extSelectable;
    protected boolean _required;
    protected T _parent;
    protected DependencyRef _unresolvedDep;
    /**
     * _inOperation is true between start and commit or rollback; _stateSetInOp records whether
     * setSelectedState ran during that span.
     */
    protected boolean _inOperation;
    protected boolean _stateSetInOp;
    protected String _descr;
    protected ConditionalOp _andCond;
    
    protected boolean _hasConflicts;
    protected String _id = null;
    protected boolean _skipNotDefaultNode = false;
    
    /**
     * Listeners are called synchronously in the order they were added, on the thread that changes
     * the state.
     */
    protected List<VertexListener> _listeners = new ArrayList<VertexListener>();

    public static <T>  VKey<T> newAndKey(T parent, String descr, ConditionalOp andCond) {
        VKey<T> ret = new VKey<T>();
        ret._type = VType.AND_COND;
        ret._parent = parent;
        ret._descr = descr;
        ret._andCond = andCond;
        return ret;
    }

    public static <T> VKey<T> newOrKey(T parent, String descr) {
        VKey<T> ret = new VKey<T>();
        ret._type = VType.OR_COND;
        ret._parent = parent;
        ret._descr = descr;
        return ret;
    }

	public static <T> VKey<T> newResolvableOrKey(T parent, String descr, OrResolver resolver) {
        VKey<T> ret = new VKey<T>();
        ret._type = VType.OR_COND;
        ret._parent = parent;
        ret._descr = descr;
        ret._resolver = resolver;
        return ret;
    }
    
    /**
     * Only _item is set, so getParent, getDescr and getUnresolvedDep return null for item keys.
     */
    public static <T> VKey<T> newKey(T tInfo) {
        VKey<T> ret = new VKey<T>();
        ret._type = VType.TINFO;
        ret._item = tInfo;
        return ret;
    }

    /**
     * The description comes from dep.toString(), so dep must not be null.
     */
    public static <T> VKey<T> newUnresolvedKey(T parent, DependencyRef dep) {
        VKey<T> ret = new VKey<T>();
        ret._type = VType.UNRESOLVED;
        ret._unresolvedDep = dep;
        ret._parent = parent;
        ret._descr = dep.toString();
        return ret;
    }

    /**
     * Every key starts as NOTINSTALLED and NOTSELECTED whichever factory builds it.
     */
    private VKey() {
        _installedState = InstalledState.NOTINSTALLED;
        _selectedState = SelectedState.NOTSELECTED;
    }

    public VType getType() {
        return _type;
    }

    public boolean isExtSelectable() {
        return _extSelectable;
    }

    public void setExtSelectable(boolean extSelectable) {
        this._extSelectable = extSelectable;
    }

    public boolean isRequired() {
        return _required;
    }

    public void setRequired(boolean required) {
        this._required = required;
    }

	public OrResolver getResolver() { return _resolver; }
        
    public T getItem() {
        return _item;
    }

    public T getParent() {
        return _parent;
    }

    public DependencyRef getUnresolvedDep() {
        return _unresolvedDep;
    }

    public ConditionalOp getAndCond() {
        return _andCond;
    }

    public InstalledState getInstalledState() {
        return _installedState;
    }

    public void setInstalledState(InstalledState st) {
        assert (st!=null);
        _installedState = st;
        // The event carries a null selected state so listeners can tell that only the installed
        // state changed.
        for (VertexListener vl : _listeners)
            vl.stateChanged(new VertexStateChangeEvent(this, st, null));
    }

    public SelectedState getSelectedState() {
        return _selectedState;
    }

    public void setSelectedState(SelectedState st) {
        assert(st!=null);
        // Keys that are installed, or that conflict with installed ones, must not have their
        // selected state changed; this is checked only when assertions are enabled.
        assert(_installedState!= InstalledState.INSTALLED && _installedState!= InstalledState.CONFLICTS_WITH_INSTALLED);
        // Outside an operation the change is not recorded, so wasStateSetInOp keeps its last
        // value.
        if (_inOperation) {
            _stateSetInOp = true;
        }
        _selectedState = st;
        for (VertexListener vl : _listeners)
            vl.stateChanged(new VertexStateChangeEvent(this, null, st));
    }

    public boolean wasStateSetInOp() {
        return _stateSetInOp;
    }

    public SelectedState getSavedState() {
        return _savedState;
    }

    public void startSelectionOperation() {
        _savedState = _selectedState;
        _inOperation = true;
        _stateSetInOp = false;
    }

    /**
     * Restores the snapshot and ends the operation but leaves _stateSetInOp untouched, so
     * wasStateSetInOp still reports whether a change was attempted.
     */
    public void rollbackSelectionOperation() {
        _selectedState = _savedState;
        _inOperation = false;
        for (VertexListener vl : _listeners)
            vl.stateChanged(new VertexStateChangeEvent(this, null, _selectedState));
    }

    /**
     * Unlike rollback, this keeps the operation open and clears the change flag, so a later
     * setSelectedState in the same operation sets it again.
     */
    public void resetSelectionOperation() {
        _selectedState = _savedState;
        _stateSetInOp = false;
        for (VertexListener vl : _listeners)
            vl.stateChanged(new VertexStateChangeEvent(this,null, _selectedState));
    }

    public void commitSelectionOperation() {
        // The three candidate states are temporary and fall back to NOTSELECTED; SELECTED,
        // CONFLICTS, NOTSELECTED and PENDING_AND_COND are kept, and listeners are told only when a
        // reset happens.
        switch (_selectedState) {
            case RESOLVABLE_SELECTION_CANDIDATE:
            case RESOLVED_SELECTION_CANDIDATE:
            case POSSIBLE_SELECTION_CANDIDATE:
                _selectedState = SelectedState.NOTSELECTED;
                for (VertexListener vl : _listeners)
                    vl.stateChanged(new VertexStateChangeEvent(this, null, _selectedState));
                break;
        }
        _inOperation = false;
    }


    public String getDescr() {
        return _descr;
    }

    public boolean getHasConflicts() { return _hasConflicts; }

    public void setHasConflicts(boolean b) {  _hasConflicts = b; }

    /**
     * For example, an UNRESOLVED key with parent P and dependency name lib at fixed version 2.0
     * gives "DEP for P (lib - 2.0)", and an OR key gives "OR for P " followed by its description.
     */
    public String getDetails() {
        StringBuilder sb = new StringBuilder();
        switch (getType()) {
        case TINFO:
            sb.append(getItem());
            break;
        case OR_COND:
            sb.append("OR for ").append(getParent())
                    .append(" ").append(_descr);
            break;
        case AND_COND:
            sb.append("AND for ").append(getParent())
                    .append(" ").append(_descr);
            break;
        case UNRESOLVED:
            sb.append("DEP for ").append(getParent());
            sb.append(" (").append(getUnresolvedDep().getName());
            sb.append(getVersionDetails(getUnresolvedDep()));
            sb.append(")");
            break;
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getDetails());
        sb.append("[").append(getType());
        sb.append("|").append(getInstalledState());
        sb.append("|").append(getSelectedState());
		// Only OR keys show their resolver, which prints null for keys built by newOrKey.
		if (getType() == VKey.VType.OR_COND) {
			sb.append("|").append(_resolver);
		}
        sb.append("]");
        return sb.toString();
    }

    /**
     * A fixed version takes precedence and any ranges are ignored; otherwise each range is
     * rendered in interval notation, so an inclusive minimum of 1.0 with no maximum and an
     * exclusive upper bound becomes " [1.0-_)".
     */
    public String getVersionDetails(DependencyRef dep) {
        StringBuilder sb = new StringBuilder();
        if (dep.isSetVersion()){
            sb.append(" - ").append(dep.getVersion());
        }
        else {
            for (VersionRange vr : dep.getVersionRanges()) {
                sb.append(" ").append(vr.isMinInclusive()?"[":"(");
                sb.append(vr.isSetMin()?vr.getMin():"_");
                sb.append("-").append(vr.isSetMax()?vr.getMax():"_");
                sb.append(vr.isMaxInclusive()?"]":")");
            }

        }
        return sb.toString();
    }

    public void addListener(VertexListener vl) {
        _listeners.add(vl);
    }

    /**
     * Removes only the first equal entry, so a listener added twice still receives events once
     * after one removal.
     */
    public void removeListener(VertexListener vl) {
        _listeners.remove(vl);
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
         _id = id;
    }

    public boolean isSkipNotDefaultNode() {
         return _skipNotDefaultNode;
    }

    public void setSkipNotDefaultNode(boolean b) {
        _skipNotDefaultNode  = b;
    }
}
