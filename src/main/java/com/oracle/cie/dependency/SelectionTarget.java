package com.oracle.cie.dependency;

import com.oracle.cie.dependency.dao.ConditionalOp;
import com.oracle.cie.dependency.dao.ConditionalOr;
import com.oracle.cie.dependency.dao.Dependency;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.dependency.graph.DirectedGraph;
import com.oracle.cie.dependency.graph.DirectedGraphHelper;
import com.oracle.cie.dependency.graph.VisitorAdaptor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements part of an extended Directed graph representing the item
 * selection target and its dependencies.
 */
public abstract class SelectionTarget<T extends DependencyHolder> {

    private static Logger _log = Logger.getLogger(SelectionTarget.class.getName());
    protected DirectedGraph<VKey, TVertex, EKey, TEdge> _depGraph;
    protected Map<T, TVertex> _vertexMap;

    public static enum ErrorType {
        NOT_SELECTABLE,
        NOT_PRESENT,
        ALREADY_INSTALLED,
        ALREADY_SELECTED,
        NOT_SELECTED,
        CONFLICTS,
        UNDETERMINISTIC,
        UNKNOWN}

    protected void init() {
        _depGraph = new DirectedGraph(TVertex.getFactory(), TEdge.getFactory());
        populateGraph();
        markExistingItems();
    }

    public DirectedGraph<VKey, TVertex, EKey, TEdge> getGraph() {
        return _depGraph;
    }

    /**
     * <P>SOME API METHODS TO IMPLEMENT:</P>
     * 
     * Following methods must be implemented to provide custom implementations:
     */

    /**
     * Returns the list of items that are contained in this selection target.
     * 
     * @return list of item descriptors
     */
    protected abstract List<T> getItems();

    /**
     * Returns all the items that match the specified dependency reference. The parent
     * item is optionally provided in case the item search algorithm has to 
     * limit the matches to only a subset of the matches.
     * 
     * @param parentItem optional parent item
     * @param req dependency reference
     * @return list of item descriptors that match the specified dependency reference.
     */
    protected abstract List<T> getItems(T parentItem, DependencyRef req);

    /**
     * Returns all the items that would conflict with the specified item descriptor.
     * @param item the item to match
     * @return  list of item descriptors that conflict with the specified item descriptor.
     */
    protected abstract List<T> getImplicitConflicts(T item);

    /**
     * Returns a list of items in this selection target that are already installed. This
     * method is called before the selection operation begins to identify the initial set
     * of installed items.
     * 
     * @return list of installed item descriptors.
     */
    protected abstract List<T> getExistingItems();

    /**
     * Returns item comparator.
     * The method is used by conditional dependencies resolver as the default
     * comparator.
     *
     * @return item comparator instance
     */
    protected abstract Comparator<T> getItemComparator();

    /**
     * Creates a default option of a conditional dependency.
     * If user does not have preference for an <OR> select, the default method
     * implementation will be called when selecting item hierarchy.
     *<P>
     * @return default resolver instance
     */
    protected abstract OrResolver getDefaultOrResolver(T item, DependencyRef req);

    /**
     * Creates a default option of a conditional dependency.
     * The conditional dependency record has more information from the descriptor
     * which may be used to create the default resolver.
     *
     * @return default resolver instance
     */
    protected  OrResolver getDefaultOrResolver(T item, DependencyRef req, ConditionalOr or) {
        return getDefaultOrResolver(item, req);
    }

    /**
     * Utility method for throwing exceptions with errors during <Selection>.
     * 
     * @param unresolvedPrereqsErr list of vertices with unresolved prerequisite conditions
     * @param selfConflictsErr list of newly selected vertices that conflict with the immediate prereqs
     * @param prereqsConflictingWithInstalledErr list of vertices whose prereqs conflict with the installed items
     * @param installedConflictsErr list of vertices that conflict with the installed items
     * 
     * @throws DepedencyException always
     */
    protected abstract void throwSelectionConflictException(Collection<TVertex> unresolvedPrereqsErr,
                                                            Collection<TVertex> selfConflictsErr,
                                                            Collection<TVertex> prereqsConflictingWithInstalledErr,
                                                            Collection<TVertex> installedConflictsErr)
        throws DependencyException;
    /**
     * Utility method for throwing exceptions with undeterministic errors during <Selection>.
     *
     * @param unresolvedOrs list of vertices which can not be resolved
     * @param graph the entire state of the dependency graph
     *
     * @throws DepedencyException always
     */
    protected abstract void throwUndeterministicSelectionException(Collection<TVertex> unresolvedOrs,
                                                                   DirectedGraph<VKey, TVertex, EKey, TEdge> graph)
        throws DependencyException;
    /**
     * Utility method for throwing exceptions. The exception is thrown due to unexpected runtime
     * exceptions during selection or if the target item is not present in the graph or if the target
     * item is not selectable.
     * 
     *@throws DependencyException always
     */
    protected void throwDependencyException(ErrorType errorType) throws DependencyException {
        throwDependencyException(errorType, null);
    }

    /**
     * Utility method for throwing exceptions.
     *
     *@throws DependencyException always
     */
    protected abstract void throwDependencyException(ErrorType errorType, Throwable t) throws DependencyException;

    /**
     * Set selectable items.
     * 
     */
    public void setSelectableItems(Collection<T> selectable_c) {
        List<T> selectable = new ArrayList<T>(selectable_c);
        
        for (T v: _vertexMap.keySet()) {
            _vertexMap.get(v).getKey().setExtSelectable(selectable.remove(v));
        }
        // now selectable only contains the items whose vertices are missing:
        if (!selectable.isEmpty()) {
            for (T v: selectable) {
                _log.warning("The selectable item is not in the graph: "+v);
            }
        }
    }
    
    /**
     * Set selectable item.
     * 
     */
    public void setSelectable(T item, boolean selectable) {
        TVertex v = _vertexMap.get(item);

        if (v == null) {
            _log.warning("The selectable item is not in the graph: "+item);
            return;
        }
        _vertexMap.get(item).getKey().setExtSelectable(selectable);
    }

    /**
     * 
     * Set required items.
     */
    public void setRequiredItems(Collection<T> required_c) {
        List<T> required = new ArrayList<T>(required_c);
        
        for (T v: _vertexMap.keySet()) {
            _vertexMap.get(v).getKey().setRequired(required.remove(v));
        }
        // now required only contains the items whose vertices are missing:
        if (!required.isEmpty()) {
            for (T v: required) {
                _log.warning("The required item is not in the graph: "+v);
            }
        }
    }
    
    /**
     * Set required item.
     * 
     */
    public void setRequired(T item, boolean required) {
        TVertex v = _vertexMap.get(item);

        if (v == null) {
            _log.warning("The required item is not in the graph: "+item);
            return;
        }
        _vertexMap.get(item).getKey().setRequired(required);
    }
        
    /**
     * Returns selectable items.
     **/
    public List<T> getSelectableItems() {
        List<T> items = new ArrayList<T>();
        for (T item: _vertexMap.keySet()) {
            if (isSelectable(item)) {
                items.add(item);
            }
        }
        return orderItems(items,true);
    }

    /**
     * Returns required items.
     **/
    public List<T> getRequiredItems() {
        List<T> items = new ArrayList<T>();
        for (T item: _vertexMap.keySet()) {
            if (isRequired(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Returns installed items.
     **/
    public List<T> getInstalledItems() {
        List<T> items = new ArrayList<T>();
        for (T item: _vertexMap.keySet()) {
            if (isInstalled(item)) {
                items.add(item);
            }
        }
        return items;
    }
    
    /**
     * Returns a list of item info objects that are marked as selected.
     **/
    public List<T> getSelectedItems() {
        List<T> items = new ArrayList<T>();
        for (T item: _vertexMap.keySet()) {
            if (isSelected(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Returns a list of item info objects that are marked as unselected.
     **/
    public List<T> getUnSelectedItems() {
        List<T> items = new ArrayList<T>();
        for (T item: _vertexMap.keySet()) {
            if (!isSelected(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Returns a list of selected selectable item info objects.
     **/
    public List<T> getSelectedSelectableItems() {
        List<T> items = new ArrayList<T>();
        for (T item: _vertexMap.keySet()) {
            if (isSelectable(item) &&
                isSelected(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Returns all the unresolved items
     */
    public Map<T, List<DependencyRef>> getUnresolvedItems() {
        Map<T, List<DependencyRef>> items = new HashMap<T, List<DependencyRef>>();
        for (TVertex v: _depGraph.getVertices()) {
            if (isUnresolved(v)) {
                T parent = (T)v.getKey().getParent();
                List<DependencyRef> refs = items.get(parent);
                
                if (refs == null) {
                    refs = new ArrayList<DependencyRef>();
                    items.put(parent, refs);
                }
                refs.add(v.getKey().getUnresolvedDep());
            }
        }
        return items;
    }

    public boolean isSelectable(T item) {
        TVertex v = _vertexMap.get(item);
        return v != null && v.getKey().isExtSelectable();
    }

    public boolean isRequired(T item) {
        TVertex v = _vertexMap.get(item);
        return v != null && v.getKey().isRequired();
    }

    public boolean isInstalled(T item) {
        TVertex v = _vertexMap.get(item);
        return v != null && v.getKey().getInstalledState() == VKey.InstalledState.INSTALLED;
    }

    public boolean isConflict(T item) {
        TVertex v = _vertexMap.get(item);
        return v != null && v.getKey().getInstalledState() == VKey.InstalledState.CONFLICTS_WITH_INSTALLED;
    }

    public boolean isSelected(T item) {
        TVertex v = _vertexMap.get(item);
        return v != null && v.getKey().getSelectedState() == VKey.SelectedState.SELECTED;
    }

    public boolean isUnresolved(TVertex v) {
        return v != null && v.getKey().getType() == VKey.VType.UNRESOLVED;
    }
    
    /**
     * Enables additional item selection without prior unselection of the
     * existing selection.
     *<P>
     * Prerequisites with conditional dependencies are selected if only one
     * condition can be resolved. If the conditions can not be resolved
     * conclusively, a DependencyException is thrown.
     *<P>
     *@param item item to select with prerequisites
     *@return list of the selected selectable items
     *@throws DependencyException in case of dependency resolution failure
     */
    public List<T> selectWithPrerequisites(T item) 
        throws DependencyException {
        return selectWithPrerequisites(item,false);
    }

    /**
     * Enables additional item selection without prior unselection of the
     * existing selection. It allows user to control the non-selectable item
     * selection. It is intended to be used only in few high-level cases.
     *<P>
     * Prerequisites with conditional dependencies are selected if only one
     * condition can be resolved. If the conditions can not be resolved
     * conclusively, a DependencyException is thrown.
     *<P>
     *@param item item to select with prerequisites
     *@param forceSelectable may be used to user control the selectable item selection
     *@return list of the selected selectable items
     *@throws DependencyException in case of dependency resolution failure
     */
    public List<T> selectWithPrerequisites(T item, boolean forceSelectable)
        throws DependencyException {

        TVertex start = _vertexMap.get(item);

        // check if we can use the item for an o/p selection:
        if (!forceSelectable && start != null && !start.getKey().isExtSelectable()) {
            throwDependencyException(ErrorType.NOT_SELECTABLE);
        }

        // user input validation:
        TVertex v = _vertexMap.get(item);
        if (v == null) {
            throwDependencyException(ErrorType.NOT_PRESENT);
        }
        if ((v != null) && (v.getKey().getInstalledState() == VKey.InstalledState.INSTALLED)) {
            _log.warning("Item is already installed.");
            throwDependencyException(ErrorType.ALREADY_INSTALLED);
        }
        if ((v != null) && (v.getKey().getSelectedState() == VKey.SelectedState.SELECTED)) {
            _log.warning("Item is already selected.");
            throwDependencyException(ErrorType.ALREADY_SELECTED);
        }

        // save the current graph selection state:
        saveGraphState();

        // initial selection through prereq checking.
        ByteArrayOutputStream traceBuffer = 
            (_log.isLoggable(Level.FINEST) ? new ByteArrayOutputStream() : null);
        try {
            selectVertex(v, traceBuffer==null ? null : new PrintStream(traceBuffer));
            
            // accept the new graph state:
            acceptGraphState();
        }
        catch (DependencyException ex) {
            // restore the entire graph state:
            restoreGraphState();
            throw ex;
        }
        catch (Throwable ex) {
            // restore the entire graph state:
            restoreGraphState();
            throwDependencyException(ErrorType.UNKNOWN, ex);
        }
        finally {
            if (traceBuffer != null) {
                _log.finest( "\n"+traceBuffer.toString());
            }
        }

        dumpSelection();
        return getSelectedSelectableItems();
    }

    /**
     * Enables additional unselection of an already selected item.
     *<p>All dependents of the selected vertex are unselected first, 
     * if any dependent belongs to the prior non-selectable selection,
     * the operation fails. The succesful operation ends up with
     * the item unselected along with its dependents.
     *
     * @param item item to unselect
     * @return list of remaining selected selectable items after unselection
     * @throws DependencyException in case of api failure
     */
    public List<T> unselectWithDependents(T item) 
        throws DependencyException {
        return unselectWithDependents(item, false);
    }

    /**
     * Enables additional unselection of an already selected item.
     * It allows user to control the non-selectable item selection.
     * It is intended to be used only in few high-level cases.
     *<p>All dependents of the selected vertex are unselected first,
     * if any dependent belongs to the prior non-selectable selection,
     * the operation fails. The succesful operation ends up with
     * the item unselected along with its dependents.
     *
     * @param item item to unselect
     * @param forceUnselect may be used to user control the non-selectable item selection
     * @return list of remaining selected selectable items after unselection
     * @throws DependencyException in case of api failure
     */
    public List<T> unselectWithDependents(T item, boolean forceUnselect) 
        throws DependencyException {

        TVertex start = _vertexMap.get(item);

        // check if we can use the item for an o/p selection:
        if (!forceUnselect && start != null && !start.getKey().isExtSelectable()) {
            throwDependencyException(ErrorType.NOT_SELECTABLE);
        }

        // user input validation:
        TVertex v = _vertexMap.get(item);
        if (v == null) {
            throwDependencyException(ErrorType.NOT_PRESENT);
        }
        if ((v != null) && (v.getKey().getInstalledState() == VKey.InstalledState.INSTALLED)) {
            _log.warning("Item is installed and can not be unselected.");
            throwDependencyException(ErrorType.ALREADY_INSTALLED);
        }
        if (((v != null) && (v.getKey().getSelectedState() != VKey.SelectedState.SELECTED))) {
            _log.warning("Item is not selected.");
            throwDependencyException(ErrorType.NOT_SELECTED);
        }
        ByteArrayOutputStream traceOut = null;
        if (_log.isLoggable(Level.FINEST)) {
            traceOut = new ByteArrayOutputStream();
        }

        // save the current graph selection state:
        saveGraphState();

        // unselection of the vertex and its dependencies and dependents:
        try {
            unselectVertex(v, traceOut==null ? null : new PrintStream(traceOut));
            
            // accept the new graph state:
            acceptGraphState();
        }
        catch (DependencyException ex) {
            // restore the entire graph state:
            restoreGraphState();
            throw ex;
        }
        catch (Throwable ex) {
            // restore the entire graph state:
            restoreGraphState();
            throwDependencyException(ErrorType.UNKNOWN, ex);
        }
        finally {
            if (traceOut != null) {
                _log.finest( "\n"+traceOut.toString());
            }
        }

        dumpSelection();
        return getSelectedSelectableItems();
    }


    /**
     * Returns a list of item info objects marked as selected, ordered based on the dependency graph.
     **/
    public List<T> getOrderedSelection() {
        return orderItems(getSelectedItems(), false);
    }

    /**
     * Returns a list of item info objects marked as unselected, ordered based on the dependency graph.
     **/
    public List<T> getOrderedUnSelection() {
        return orderItems(getUnSelectedItems(), false);
    }

    /**
     * Returns an odered list of the selectable items.
     */
    public List<T> getOrderedSelectableItems() {
        List<T> items = new ArrayList<T>();
        for (T item: _vertexMap.keySet()) {
            if (isSelectable(item)) {
                items.add(item);
            }
        }
        return orderItems(items, false);
    }

    /**
     * Returns all items in the selection target.
     */
    public List<T> getOrderedItems() {
        return orderItems(new ArrayList(_vertexMap.keySet()), false);
    }

    /**
     * Resets the selection state of all items managed by this class.
     * After this method has been called, all items contained in this target
     * will have a selection state of NOT_SELECTED.
     */
    public void clearSelection() {
        for (TVertex v : _depGraph.getVertices()) {
            if (v.getKey().getSelectedState() != VKey.SelectedState.NOTSELECTED) {
                v.getKey().setSelectedState(VKey.SelectedState.NOTSELECTED);
            }
        }
        dumpSelection();
    }

    /**
     * Setup resolveable vertex.
     */
    public void resolveVertex(T item, TVertex vertex) {
        if (isUnresolved(vertex)) {
            _vertexMap.put(item, vertex);
            VKey<T> key = VKey.newKey(item);
            getGraph().replaceVertexKey(vertex.getKey(), key);
            vertex.setKey(key);
            
            addDependencies(item, vertex);
            addImplicitConflicts(item, vertex);
        }
    }

    /**
     * Unselects all selected items.
     */
    public void unselectAll() {
        for (TVertex vertex: _vertexMap.values()) {
            if (vertex.getKey().getSelectedState() == VKey.SelectedState.SELECTED) {
                vertex.getKey().setSelectedState(VKey.SelectedState.NOTSELECTED);
            }
        }
    }

    // POPULATE GRAPH HELPER METHODS:
    
    /**
     * Create all vertices and perform the depednency processing for this class
     */
    protected void populateGraph() {
        List<T> items = getItems();
        _vertexMap = new LinkedHashMap<T, TVertex>();
        for (T item: items) {
            _vertexMap.put(item, _depGraph.insertVertex(VKey.newKey(item)));
        }
        for (TVertex v : _vertexMap.values()) {
            T item = (T)v.getKey().getItem();

            // process the direct dependencies:
            addDependencies(item, v);
            // process the implicit conflicts:
            addImplicitConflicts(item, v);
        }
    }

    /**
     * Add dependency based on the descriptor
     */
    protected void addDependencies(T parentItem, TVertex parent) {
        if (parentItem==null || parent==null) {
            return;
        }
        Dependency dep = parentItem.getDependency();
        if (dep == null) {
            return;
        }
        if (dep.isSetAnd()) {
            addAndDependency(parentItem, parent, dep.getAnd());
        }
        if (dep.isSetOr()) {
            addOrDependency(parentItem, parent, dep.getConditionalOr());
        }
        if (dep.isSetRequires()) {
            addRequiresDep(parentItem, parent, dep.getRequires());
        }
        if (dep.isSetConflicts()) {
            addConflictsDep(parentItem, parent, dep.getConflicts());
        }
    }

    /** 
     * Add dependency node based on conditional AE. This method will iterate
     * recursively if necessary.
     */
    protected void addAndDependency(T parentItem, TVertex parent, ConditionalOp and) {

        // 1. Add And vertex:
        TVertex parentV = (parent.getKey().getType() != VKey.VType.OR_COND) ? parent :
	    _depGraph.attachVertexFrom(parent, VKey.newAndKey(parentItem, and.toString(), and), EKey.newKey());
        parentV.getKey().setId(and.getId());
        
        // 2. Recurse:
        for (ConditionalOp childAnd: and.getAnd()) {
            addAndDependency(parentItem, parentV, childAnd);
        }
        for (ConditionalOp childOr: and.getConditionalOr()) {
            addOrDependency(parentItem, parentV, childOr);
        }

        // 3. Add simple requires and conflicts:
        for (DependencyRef childReq : and.getRequires()) {
            addRequiresDep(parentItem, parentV, childReq);
        }
        for (DependencyRef childConfl : and.getConflicts()) {
            addConflictsDep(parentItem, parentV, childConfl);
        }
    }

    /**
     * Add dependency node based on conditional OR. This method will iterate
     * recursively if necessary.
     */
    protected void addOrDependency(T parentItem, TVertex parent, ConditionalOp or) {

        // 1. Add Or vertex:
        TVertex parentV = null;
        if (parent.getKey().getType() == VKey.VType.OR_COND) {
            parentV = parent;
        }
	else if ((or instanceof ConditionalOr) && (((ConditionalOr)or).getDefaultChoiceString() != null)) {
	    parentV = _depGraph.attachVertexFrom(parent, 
                VKey.newResolvableOrKey(parentItem, or.toString(), getDefaultOrResolver(parentItem, null, (ConditionalOr)or)), 
		    EKey.newKey());
	}
	else {
            parentV = _depGraph.attachVertexFrom(parent, VKey.newOrKey(parentItem, or.toString()), EKey.newKey());
        }
        parentV.getKey().setId(or.getId());
       
        //  2. Recurse:
        for (ConditionalOp childAnd: or.getAnd()) {
            addAndDependency(parentItem, parentV, childAnd);
        }
        for (ConditionalOp childOr: or.getConditionalOr()) {
            addOrDependency(parentItem, parentV, childOr);
        }

        // 3. Add simple requires and conflicts:
        for (DependencyRef childReq : or.getRequires()) {
            addRequiresDep(parentItem, parentV, childReq);
        }
        for (DependencyRef childConfl : or.getConflicts()) {
            addConflictsDep(parentItem, parentV, childConfl);
        }
    }

    /**
     * Add vertex that represents simple dependency reference
     */
    protected void addRequiresDep(T parentItem, TVertex parent, DependencyRef req) {

        // 1. Find out if it matches any item:
        List<T> matches = getItems(parentItem, req);
        String id = req.getId();

        switch (matches.size()) {
        case 0: // add unresolved node and attach to it:
            VKey newkey = VKey.newUnresolvedKey(parentItem, req);
            newkey.setId(id);
            _depGraph.attachVertexFrom(parent, newkey, EKey.newKey());
            break;
        case 1: // add an edge:
	    _vertexMap.get(matches.get(0)).getKey().setId(id);
            _depGraph.insertDirectedEdge(parent, _vertexMap.get(matches.get(0)), EKey.newKey());
            break;
        default:  // add an OR vertex and attach normal edges to multiple options:
            StringBuilder sb = new StringBuilder("Multiple dependency matches: ");
            for (T match: matches) {
                sb.append(match).append(" ");
            }
            TVertex orV = (parent.getKey().getType() == VKey.VType.OR_COND) ? parent :
		_depGraph.attachVertexFrom(
					   parent, VKey.newResolvableOrKey(parentItem, sb.toString(), getDefaultOrResolver(parentItem, req)), EKey.newKey());
            // attach vertices representing all the good matches:
            for (T match: matches) {
                _depGraph.insertDirectedEdge(orV, _vertexMap.get(match), EKey.newKey());
		_vertexMap.get(match).getKey().setId(id);
            }
            break;
        }
    }

    /**
     * Add a vertex that represents simple conflict
     */
    protected void addConflictsDep(T parentItem, TVertex parent, DependencyRef confl) {

        // 1. Find out if it matches any item (UNCONDITIONAL):
        List<T> matches = getItems(parentItem, confl);
        switch (matches.size()) {
        case 0: // of the conflcit does not match any item create an unresolved vertex
            _depGraph.attachVertexFrom(
				       parent, VKey.newUnresolvedKey(parentItem, confl), EKey.newConflictKey());
            break;
        default:  // add normal conflict edge(s):
            for (T match: matches) {
                _depGraph.insertDirectedEdge(parent, _vertexMap.get(match), EKey.newConflictKey());
            }
            break;
        }
    }

    /**
     * Add conflict edges to the items that implicitly conflict with the parent item.
     */
    protected void addImplicitConflicts(T parentItem, TVertex parent) {

        List<T> matches = getImplicitConflicts(parentItem);
        for (T match: matches) {
            _depGraph.insertDirectedEdge(parent, _vertexMap.get(match), EKey.newConflictKey());
        }
    }
    
    // ************************************************************************
    // Graph visitor helper methods. These methods provide high-level selection
    // operation without the need to know the complete implementation of the graph.
    //
    // **************************************************************************

    /**
     * Create a snapshot of the current selection state of all nodes.
     */
    protected void saveGraphState() {
        // save: save the state of all nodes.
        // commit: indicates the user is done with the transaction and there is no more ned to keep the old state.
        // rollback: tells all node to reset the state to the previous one.
        //
        for (TVertex v : _depGraph.getVertices()) {
             v.getKey().startSelectionOperation();
        }
    }

    /**
     * Restore the last save state from all nodes.
     */
    protected void restoreGraphState() {
        for (TVertex v : _depGraph.getVertices()) {
            v.getKey().rollbackSelectionOperation();
        }
    }

    /**
     *  Accept the current selection state on the nodes.
     */
    protected void acceptGraphState() {
        for (TVertex v : _depGraph.getVertices()) {
             v.getKey().commitSelectionOperation();
        }
    }

    /** 
     * Initialize the state of the previously installed items:
     */
    protected void markExistingItems() {
        markExistingItems(getExistingItems());
    }

    /**
     * Initializes the state of the selection target as if it has the specified list of items installed.
     */
    protected void markExistingItems(List<T> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        List<TVertex> vertices = new ArrayList<TVertex>();
        for (T th: items) {
            // items whose vertex is not in the graph are skipped:
            TVertex v = _vertexMap.get(th);
            if (v == null) {
                _log.info("Item is not present in the graph: "+th);
            }
            else {
                vertices.add(v);
            }
        }
        markInstalledVertices(vertices); 
    }

    protected void markInstalledVertices(List<TVertex> vertices) {

        ByteArrayOutputStream traceBuffer = 
            (_log.isLoggable(Level.FINEST) ? new ByteArrayOutputStream() : null);
        PrintStream traceOut = traceBuffer==null ? null : new PrintStream(traceBuffer);

        // Set the installed state to INSTALLED:
        for (TVertex v: vertices) {
            VKey vKey = v.getKey();
            if (vKey.getInstalledState() == VKey.InstalledState.INSTALLED) {
                _log.warning("Duplicate entry in the installed items list: "+vKey);
            }
            else {
                vKey.setInstalledState(VKey.InstalledState.INSTALLED);
            }
        }
        List<TVertex> verticesWithCondConflicts = new ArrayList<TVertex>();
        // Mark the graph from each installed vertex and remember the vertices with conditional conflicts:
        InstalledItemsMarker selMarker = new InstalledItemsMarker(_depGraph,traceOut);
        for (TVertex v: vertices) {
            DirectedGraphHelper.depthFirstEdgeTraversal(_depGraph,selMarker,v, true);
            if (selMarker.hasConditionalConflicts()) {
                verticesWithCondConflicts.add(v);
            }
        }

        // Navigate conflict graphs from each vertex and evaluate the conditions
        // for removal. In case the conditional conflict resolves to true, mark
        // as installed conflict and recurse repeatedly until there are no more
        // changes in the vertices.
        if (!verticesWithCondConflicts.isEmpty()) {	
            InstalledConditionResolver condResolver = new InstalledConditionResolver(_depGraph,traceOut);
            boolean anyConditionsResolved;
            do {
                anyConditionsResolved = false;
                for (TVertex v : verticesWithCondConflicts) {
                    DirectedGraphHelper.depthFirstEdgeTraversal(_depGraph,condResolver,v, true);
                    anyConditionsResolved = anyConditionsResolved ||
                                            condResolver.wasAbleToResolveCondition();
                }
            } while (anyConditionsResolved);
        }

        // Mark all possible conflict and prereq implied vertices. This is used for 
        // report generation only. It includes the possible prereq implied dependencies
        // as well as possible conflicts and is the best that can be done without
        // user input (e.g. removing one of the possibly conflicting items).
        // Note: this method call must be last since it may change the vertices states.
        InstalledCondCandMarker condMarker = new InstalledCondCandMarker(_depGraph,traceOut);
        for (TVertex v: vertices) {
            DirectedGraphHelper.depthFirstEdgeTraversal(_depGraph,condMarker,v, true);
        }
        // We don't want the possible state in this implementation, set it back to 
        // not installed. 
        for (TVertex v : _depGraph.getVertices()) {
            VKey key = v.getKey();
            if (key.getInstalledState()==VKey.InstalledState.COND_PREREQ_CANDIDATE ||
                key.getInstalledState()==VKey.InstalledState.COND_CONFL_CANDIDATE) {

                key.setInstalledState(VKey.InstalledState.NOTINSTALLED);
            }
        }
        
        if (traceBuffer != null) {
            _log.finest( "\n"+traceBuffer.toString());
        }
    }
    
    /**
     * This method initiates the item selection operation given a vertex with
     * all prerequisites being resolved and conflicts removed.
     *<P>
     * Note of caution: the graph does not adjust itself if this method fails
     * due to exception. Use a wrapper to adjust and only call if the entire
     * operation succeeds. See example of the selectWithPrerequisites method
     * as reference.
     *
     *@param vertex vertex to select
     *@param traceOut optional parameter to dump detailed trace info
     *@throws DependencyException if one of the <or> vertices can not be
     *                            resolved conclusively.
     */
    protected void selectVertex(TVertex vertex, PrintStream traceOut) 
        throws DependencyException {

        // 0. Create an instance of the selector and <or> marker:
        UncondPrereqsSelector sel = new UncondPrereqsSelector(_depGraph, traceOut);
        ConditionMarker orMarker = new ConditionMarker(_depGraph, traceOut);
        ConditionFinalizer orFinalizer = 
            new ConditionFinalizer(_depGraph, traceOut);
        ConflictSourceFinder conflSourceFinder = 
            new ConflictSourceFinder(_depGraph, traceOut);

        // 1. Initial conditions: start with the selection vertex:
        LinkedList<TVertex> verticesToSelect = new LinkedList<TVertex>();
        Set<TVertex> verticesToUnselect = new LinkedHashSet<TVertex>();
        Set<TVertex> orsToResolve = new LinkedHashSet<TVertex>();
        verticesToSelect.add(vertex);

        if (traceOut != null) {
            traceOut.println( "SELECTING "+vertex.getKey());
        }
        
        // This is the initial prequisites navigation/selection step.
        // After this operation, the graph may contain <or>s that
        // needs resolution in order to continue the selection.
        while(!verticesToSelect.isEmpty() ||
              !verticesToUnselect.isEmpty()) {

            // Navigate all edges from the initial vertex:
            while(!verticesToSelect.isEmpty()) {

                TVertex toSelect = verticesToSelect.removeFirst();

                DirectedGraphHelper.depthFirstEdgeTraversal(_depGraph, sel, toSelect, true);
                // Validate unresolved/self conflicts errors:
                if (sel.hasErrors()) {
                    // we should find out what is the cause of it:
                    if (traceOut != null) {
                        traceOut.println( "ERROR: couldn't select "+
                                          toSelect);
                    }
                    throwSelectionConflictException(sel.getUnresolvedPrereqsErr(),
                                                    sel.getSelfConflictsErr(),
                                                    sel.getPrereqsConflictingWithInstalledErr(),
                                                    sel.getInstalledConflictsErr());
                }
                // Save vertices whose prereqs conflict with other selected vertices.
                // We must unselect them in this operation.
                verticesToUnselect.addAll(sel.getConflictsWhichWerePrevioslySelected());
                for (TVertex priorConfl : sel.getSelectionsWhichWerePrevioslyConflicts()) {
                    // This code runs in the rare case when the vertices being selected
                    // conflict with an already selected vertex. We need to find the
                    // source of conflicts and unselect them as well.
                    DirectedGraphHelper.depthFirstEdgeTraversal(
                        _depGraph,conflSourceFinder,priorConfl,false);
                    verticesToUnselect.addAll(conflSourceFinder.getConflictSourceItems());
                }

                // Save <or> vertices for later handling:
                orsToResolve.addAll(sel.getUnresolvedOrs());
            }
            // *** Unselect the current set of vertices that need to be
            //     unselected. Then continue to the condition resolution step
            //     for the orsToResolve:

            // Unselect the vertices which conflict with the selection:
            for (TVertex vtxToUnselect : verticesToUnselect) {
                _log.finer("Unselecting "+vtxToUnselect.getKey().getItem()+
                           " since it conflicts with "+vertex.getKey().getItem());
                unselectVertex(vtxToUnselect, traceOut);
            }
            verticesToUnselect.clear();  // clear the already processed vertices.

            // ** RESOLVE CONDITIONAL ORs:
            // The conditions evaluation step is done in three steps as below:
            //
            //  1. Evaluate the marking (orMarker) for all unresolved ORs. Keep a
            //     list of all unresolvable ORs. If present throw execption & undo
            //     the selection.
            //  2. Finalize all RESOLVED_SELECTION_CANDIDATEs (IFF the previous step).
            //  3. Finalize all possibly resolvable ORs...

            // initial conditions: try to resolve all the deefered ORs:
            List<TVertex> resolvedOrs = new ArrayList<TVertex>();
            List<TVertex> resolvableOrs = new ArrayList<TVertex>();
            List<TVertex> possiblyResolvableOrs = new ArrayList<TVertex>();
            List<TVertex> unresolvableOrs = new ArrayList<TVertex>();

            for (TVertex or : orsToResolve) {
                DirectedGraphHelper.depthFirstEdgeTraversal(_depGraph, orMarker, or, true);

                switch (or.getKey().getSelectedState()) {
                case NOTSELECTED:  // wasn't resolved.
                    unresolvableOrs.add(or);
                    break;
                case RESOLVED_SELECTION_CANDIDATE:
                    resolvedOrs.add(or);
                    break;
                case RESOLVABLE_SELECTION_CANDIDATE:
                    resolvableOrs.add(or);
                    break;
                case POSSIBLE_SELECTION_CANDIDATE:
                    possiblyResolvableOrs.add(or);
                    break;
                }
            }
            orsToResolve.clear(); // reused for the deferred ORs

            if (!unresolvableOrs.isEmpty()) {
                if (traceOut != null) {
                    traceOut.println( "ERROR: found unresolvable <ORs> "+
                                      unresolvableOrs);
                }
                throwUndeterministicSelectionException(unresolvableOrs, _depGraph);
            }
            // DEFERED <or> ELEMENTS unresolvable known at this point. Process
            // the final selection of the unresolved list:
            orsToResolve.addAll(possiblyResolvableOrs);
            
            // Handle resolved elements - just finalize. There should be no errors!
            // No need to check for errors here:
            for (TVertex resolvedOr : resolvedOrs) {
                DirectedGraphHelper.depthFirstEdgeTraversal(_depGraph, orFinalizer, resolvedOr, true);
                // Do not expect self conflict or unresolved items here
                // there is something really wrong if the prereqs changed
                // selection state or there are unresolved dependencies.
                // We expect to have all the options resolved at this point.                        
                assert !orFinalizer.hasErrors(); 
            }
            
            // Resolvable is messy. Handle with care.
            boolean selectionChanged = false;
            for (TVertex resolvableOr : resolvableOrs) {
                
                if (!selectionChanged) {
                    DirectedGraphHelper.depthFirstEdgeTraversal(_depGraph, orFinalizer, resolvableOr, true);
                    // Selecting for the first time. Check and verify the prereq
                    // chain for unresolveable prereqs and conflicts. If present,
                    // rollback all selection and defer the resolution.
                    if (orFinalizer.hasErrors()) {
                        // If we have a conflict in the prereq chain, we can enable
                        // more options e.g. A fatal error occurs if the prereq 
                        // is unresolved or if self conflict exists.
                        if (!orFinalizer.getUnresolvedPrereqsErr().isEmpty() || 
                            !orFinalizer.getSelfConflictsErr().isEmpty() )  {
                            if (traceOut != null) {
                                traceOut.println( "ERROR: couldn't resolve "+
                                                  resolvableOr);
                            }
                            throwSelectionConflictException(orFinalizer.getUnresolvedPrereqsErr(),
                                                            orFinalizer.getSelfConflictsErr(),
                                                            null,
                                                            null);
                            continue;
                        }
                        // In all other cases we need to rollback the prereq modifications
                        // and defer the prereq to a later stage:
                        for (TVertex rollbackVtx :orFinalizer.getModifiedVertices()) {
                            rollbackVtx.getKey().resetSelectionOperation();
                        }
                        orsToResolve.add(resolvableOr);
                        continue;
                    }
                    // Boolean flag flips to true if last resolved or moved something around:
                    // If it is true then we must perform selection.
                    selectionChanged = !orFinalizer.getSelectedItemVertices().isEmpty() ||
                        !orFinalizer.getPriorSelectedConflicts().isEmpty();
                    // If we called the resolve (for the first time) then the prereqs
                    // must be finalized since we know for sure this is what we want.
                    verticesToSelect.addAll(orFinalizer.getSelectedItemVertices());
                    verticesToUnselect.addAll(orFinalizer.getPriorSelectedConflicts());
                    continue;
                }
                // Selection state changed as the result of last operation. That means we
                // have a potentially invalid <or> -> stack it for needs the
                // rerun through marking step
                orsToResolve.add(resolvableOr);
            }
        }
        // ORs that are still unresolved can not be resolved conclusively:
        if (!orsToResolve.isEmpty()) {
            throwUndeterministicSelectionException(orsToResolve, _depGraph);
        }
    }
    
    /**
     * This method recursively unselects the dependents of the specified vertex.
     *<P>
     * Note of caution: the graph does not adjust itself if this method fails
     * due to exception. Use a wrapper to adjust and only call if the entire
     * operation succeeds. See example of the selectWithPrerequisites method
     * as reference.
     *
     *@param vertex vertext to unselect
     *@param traceOut optional parameter to write additional trace info
     */
    protected void unselectVertex(TVertex vertex, PrintStream traceOut)
        throws DependencyException{

        // 0. Create an instance of the unselector and helper traversers:
        DepUnselector depUnselector = new DepUnselector(_depGraph, traceOut);
        PrereqsUnselector prereqsUnselector = new PrereqsUnselector(_depGraph, traceOut);
        ExtSelectabilityDetector reachDetector = new ExtSelectabilityDetector(traceOut);

        // 1. Initial conditions: start with the unselection vertex:
        LinkedList<TVertex> verticesToUnselect = new LinkedList<TVertex>();
        verticesToUnselect.add(vertex);
        if (traceOut != null) {
            traceOut.println("UNSELECTING "+vertex.getKey());
        }

        // The algorithm is straight-forward:
        // Use flags to fail if non-selectable vertex is a dependent of one of the vertices.
        while(!verticesToUnselect.isEmpty()) {
            TVertex currVtx = verticesToUnselect.removeFirst();

            // Step 1: unselect all dependents:
            DirectedGraphHelper.depthFirstEdgeTraversal(_depGraph, depUnselector, currVtx, false);

            // error handling here if we can not unselect item.
            if (depUnselector.hasErrors()) {
                // we should find out what is the cause of it:
                if (traceOut != null) {
                    traceOut.println( "ERROR: unable to unselect vertex: "+currVtx);
                }
                throwSelectionConflictException(null,
                                                depUnselector.getConflictsErr(),
                                                null,
                                                null);
            }
            // Step 2: unselect all prereqs:
            List<TVertex> unselectionCandidates = new ArrayList<TVertex>();
            for (TVertex unselVtx : depUnselector.getUnselectedItems()) {

                DirectedGraphHelper.depthFirstEdgeTraversal(_depGraph, prereqsUnselector, unselVtx, true);

                unselectionCandidates.addAll(prereqsUnselector.getUnselectionCandidates());
            }
            // Step 3: decide which vertices stay or go:
            for (TVertex candVtx : unselectionCandidates) {
                DirectedGraphHelper.depthFirstEdgeTraversal(_depGraph, reachDetector, candVtx, false);
                if (!reachDetector.isReachableFromExtSelectable()) {
                    if (traceOut != null) {
                        traceOut.println( "ORPHAN_VERTEX: vertex needs to be unselected: "+candVtx);
                    }
                    verticesToUnselect.add(candVtx);
                }
            }
        }
    }

    /**
     * @param items
     * @param isSelectable reverses the order of the vertices within each group
     * @return an ordered list of the provided items, ordered by dependency. 
     *         Items that are not in the graph are added at the end of the list.
     */
    protected List<T> orderItems(List<T> items, boolean isSelectable) {
        if (items == null || items.isEmpty()) {
            return items;
        }

        ByteArrayOutputStream traceBuffer = 
            (_log.isLoggable(Level.FINEST) ? new ByteArrayOutputStream() : null);
        PrintStream traceOut = traceBuffer==null ? null : new PrintStream(traceBuffer);
        // We will split all vertices into independent groups such that each
        // vertex will have at least one common prereq chain. We will then
        // sort the list of prereq chains.
        Set<TVertex> vertices = new HashSet<TVertex>();
        Set<T> foreignItems = new HashSet<T>();

        // Find all the vertices corresponding to the input list:
        for (T item: items) {
            TVertex v = _vertexMap.get(item);
            if (v == null) {
                _log.warning("Item is not in the graph: "+item);
                // for some reason the item is not in the graph - add it
                // to the end of the list.
                if (!foreignItems.add(item)) {
                    _log.warning("Found duplicate item: "+item);
                }
                continue;
            }
            if (!vertices.add(v)) {
                _log.warning("Found duplicate item: "+item);
            }
        }
        // We have a set of all possible vertices in the graph here.
        // Let's walk down each of their dependencies
        List<List<TVertex>> reversePreqsChains = new ArrayList<List<TVertex>>();
        PrerequisitesSorter sorter = new PrerequisitesSorter(traceOut);

        for (TVertex v : vertices) {
            DirectedGraphHelper.depthFirstEdgeTraversal(_depGraph, sorter, v, true, sorter);
            reversePreqsChains.add(sorter.getReversePrereqsList());
        }

        // Now we have a list of all prereq chains (reversed).
        // Let's bundle them up in groups based on their common prereqs.
        List<PrereqsChainGroup> groups = new ArrayList<PrereqsChainGroup>();

        for (List<TVertex> chain : reversePreqsChains) {
            PrereqsChainGroup primary = null;
            List<PrereqsChainGroup> secondaryList = new ArrayList<PrereqsChainGroup>();

            for (PrereqsChainGroup group : groups) {
                if (group.hasCommonVertices(chain)) {
                    if (primary == null) {
                        primary = group;
                        primary.addChain(chain);
                    }
                    else {
                        secondaryList.add(group);
                    }
                }
            }
            // Check and see if we found anything that looks like this new
            // chain. If not, create new group.
            if (primary == null) {
                PrereqsChainGroup group = createPrereqsChainGroup(chain);
                groups.add(group);
            }
            else {
                // We found a secondary group whose common vertices match this
                // group. If that's the case add all other chains to this group
                // and remove them from the list of groups.
                for (PrereqsChainGroup group : secondaryList) {
                    primary.addGroup(group);
                    groups.remove(group);
                }
            }
        }
        
        // Group sorting time!      
        PrereqsChainGroupComparator comp = new PrereqsChainGroupComparator();
        Collections.sort(groups, comp);

        // Let's now walk down the groups and add all vertices to the final list:
        LinkedHashSet<TVertex> combinedSet = new LinkedHashSet<TVertex>();
        for (PrereqsChainGroup group : groups) {
            List<TVertex> groupVertices = new ArrayList(group.getSortedVertices());
            if (isSelectable) {
                Collections.reverse(groupVertices);
            }
            combinedSet.addAll(groupVertices);
        }
        // The final stage - keep only the vertices of the input items:
        combinedSet.retainAll(vertices);
    
        List<T> finalList = new ArrayList<T>();
        for (TVertex v : combinedSet) {
            finalList.add((T)v.getKey().getItem());
        }
        // extras go at the end of the list:
        finalList.addAll(foreignItems);
        assert finalList.containsAll(items);

        if (traceBuffer != null) {
            _log.finest( "\n"+traceBuffer.toString());
        }
        return finalList;
    }

    // ******************************************************************************
    // GRAPH DEPENDENCY NAVIGATION METHODS
    // ******************************************************************************

    /**
     * Returns a list of dependencies for a given package.
     */
    public List<T> getDirectDependencies(T item) {
        final List<T> items = new ArrayList<T>();
        TVertex vertex = _vertexMap.get(item);

        if (vertex!=null) {
            VisitorAdaptor visitor = new VisitorAdaptor<VKey, TVertex, EKey, TEdge, DirectedGraph<VKey, TVertex, EKey, TEdge>>(System.out) {
                    @Override
                    public boolean preVisit(TEdge edge, TVertex vertex) {
                        super.preVisit(edge,vertex);
                        // Process root vertex first:
                        if (edge == null) {
                            return true;
                        }
                        EKey eKey = edge.getKey();
                        VKey vKey = vertex.getKey();
                        // add item vertices reached through non-conflict edges:
                        if ((eKey.getType() != EKey.EType.CONFLICTS) &&
                            (vKey.getType() == VKey.VType.TINFO)) {
                            items.add((T)vertex.getKey().getItem());
                        }
                        // traverse only through condition vertices:
                        return ((vKey.getType() != VKey.VType.TINFO) &&
                                (vKey.getType() != VKey.VType.UNRESOLVED));
                    }
                };
            DirectedGraphHelper.depthFirstEdgeTraversal(_depGraph, visitor, vertex, true);
        }
        return items;
    }

    /** 
     * Returns list of all selected dependencies for the item, ordered based on install order.
     */
    public List<T> getSelectedDirectDependencies(T item) {
        List<T> items = new ArrayList<T>();
        List<T> directDependencies = getDirectDependencies(item);
        List<T> orderedSelection = getOrderedSelection();
        for (T orderedItem : orderedSelection) {
            if (directDependencies.contains(orderedItem)) {
                items.add(orderedItem);
            }
        }
        return items;
    }

    /**
     * Get items that this item depends on. This is includes the direct
     * dependencies of the specified item, the dependencies of the direct
     * dependencies, and so on. Returns a list in the order of the graph traversal.
     */
    public List<T> getAllDependencies(T item) {
        final Collection<T> items = new LinkedHashSet<T>();
        TVertex vertex = _vertexMap.get(item);
        if (vertex!=null) {
            VisitorAdaptor visitor = new VisitorAdaptor<VKey, TVertex, EKey, TEdge, DirectedGraph<VKey, TVertex, EKey, TEdge>>(System.out) {
                    @Override
                    public boolean preVisit(TEdge edge, TVertex vertex) {
                        super.preVisit(edge,vertex);
                        if (edge == null) {
                            return true;
                        }
                        EKey eKey = edge.getKey();
                        VKey vKey = vertex.getKey();
                        // add vertex if it is not an unresolved dependency:
                        if ((eKey.getType() == EKey.EType.CONFLICTS) ||
                            (vKey.getType() == VKey.VType.UNRESOLVED)) {
                            return false;
                        }
                        else if (vKey.getType() == VKey.VType.TINFO) {
                            items.add((T)vertex.getKey().getItem());
                        }
                        return true;
                    }
                };
            DirectedGraphHelper.depthFirstEdgeTraversal(_depGraph, visitor, vertex, true);
        }
        return new ArrayList<T>(items);
    }

    /**
     * Get the items that depends on this item. This is includes the direct
     * dependents of the specified item, the dependents of the direct
     * dependents, and so on. Returns a list in the order of the graph traversal.
     */
    public List<T> getAllDependents(T item) {
        final Collection<T> items = new LinkedHashSet<T>();
        TVertex vertex = _vertexMap.get(item);
	if (vertex!=null) {
            VisitorAdaptor visitor = new VisitorAdaptor<VKey, TVertex, EKey, TEdge, DirectedGraph<VKey, TVertex, EKey, TEdge>>(System.out) {
                    @Override
                    public boolean preVisit(TEdge edge, TVertex vertex) {
                        super.preVisit(edge,vertex);
                        if (edge == null) {
                            return true;
                        }
                        EKey eKey = edge.getKey();
                        VKey vKey = vertex.getKey();
                        // add vertex if it is not an unresolved dependency:
                        if ((eKey.getType() == EKey.EType.CONFLICTS) ||
                            (vKey.getType() == VKey.VType.UNRESOLVED)) {
                            return false;
                        }
                        else if (vKey.getType() == VKey.VType.TINFO) {
                            items.add((T)vertex.getKey().getItem());
                        }
                        return true;
                    }
                };
            DirectedGraphHelper.depthFirstEdgeTraversal(_depGraph, visitor, vertex, false);
        }
        return new ArrayList<T>(items);
    }

    /**
     * Returns a list of direct conflicts for an item.
     */
    public List<T> getAllDirectConflicts(T item) {
        final Collection<T> items = new LinkedHashSet<T>();
        TVertex vertex = _vertexMap.get(item);
        if (vertex!=null) {
            VisitorAdaptor visitor = new VisitorAdaptor<VKey, TVertex, EKey, TEdge, DirectedGraph<VKey, TVertex, EKey, TEdge>>(System.out) {
                    @Override
                    public boolean preVisit(TEdge edge, TVertex vertex) {
                        super.preVisit(edge,vertex);
                        if (edge == null) {
                            return true;
                        }
                        EKey eKey = edge.getKey();
                        VKey vKey = vertex.getKey();
                        // add vertex if it is not an unresolved conflict:
                        if (vKey.getType() == VKey.VType.UNRESOLVED) {
                            return false;
                        }
                        else if ((eKey.getType() == EKey.EType.CONFLICTS) &&
                                 (vKey.getType() == VKey.VType.TINFO)) {
                            items.add((T)vertex.getKey().getItem());
                        }
                        return false;
                    }
                };
            DirectedGraphHelper.depthFirstEdgeTraversal(_depGraph, visitor, vertex, true);
            DirectedGraphHelper.depthFirstEdgeTraversal(_depGraph, visitor, vertex, false);
        }
        return new ArrayList<T>(items);
    }
    
    // ******************************************************************************
    // => THE DUMP/PRINT DEBUG METHODS
    // ******************************************************************************
    
    public void dumpInstalled() {

        if (_log.isLoggable(Level.FINER)) {
            StringBuilder instSb = new StringBuilder("\n");
            instSb.append("INSTALLED ITEMS\n");
            instSb.append("---------------------------------------------------------------\n");

            StringBuilder conflSb = new StringBuilder();
            conflSb.append("---------------------------------------------------------------\n");
            conflSb.append("CONFLICTS\n");
            conflSb.append("---------------------------------------------------------------\n");

            StringBuilder posConflSb = new StringBuilder();
            posConflSb.append("---------------------------------------------------------------\n");
            posConflSb.append("POSSIBLE CONFLICTS\n");
            posConflSb.append("---------------------------------------------------------------\n");
            
            for (T item: _vertexMap.keySet()) {
                TVertex v = _vertexMap.get(item);
                switch (v.getKey().getInstalledState()) {
                case INSTALLED: 
                    instSb.append(item).append('\n');
                    break;
                case CONFLICTS_WITH_INSTALLED:
                    conflSb.append(item).append('\n');
                    break;
                case COND_CONFL:
                    posConflSb.append(item).append('\n');
                    break;
                default:
                    break;
                }
            }

            _log.finer(instSb
                       .append(conflSb)
                       .append(posConflSb)
                       .toString());
        }
    }
    
    public void dumpSelection() {
        
        if (_log.isLoggable(Level.FINE)) {
            
            StringBuilder selSb = new StringBuilder("\n");

            selSb.append("SELECTED SELECTABLE ITEMS\n");
            selSb.append("---------------------------------------------------------------\n");

            StringBuilder nonSelSb = new StringBuilder();

            nonSelSb.append("---------------------------------------------------------------\n");
            nonSelSb.append("SELECTED NON-SElECTABLE ITEMS\n");
            nonSelSb.append("---------------------------------------------------------------\n");
            
            for (T selItem : getSelectedItems()) {
                if (isSelectable(selItem)) {
                    selSb.append(selItem).append('\n');
                }
                else {
                    nonSelSb.append(selItem).append('\n');
                }
            }
            _log.fine(selSb
                      .append(nonSelSb)
                      .toString());
        }
    }

    public void dumpGraph() {

        if (_log.isLoggable(Level.FINER)) {
            StringBuilder sb = new StringBuilder("\n");
            sb.append("---------------------------------------------------------------\n");
            sb.append("ALL VERTICES\n");
            sb.append("---------------------------------------------------------------\n");
            for (TVertex vertex : _depGraph.getVertices()) {
                sb.append(vertex).append('\n');
            }
            sb.append("---------------------------------------------------------------\n");
            _log.finer(sb.toString());
        }

        dumpInstalled();
        dumpSelection();
    }
        
    // ******************************************************************************
    // => PRIVATE HELPER CLASSES
    // ******************************************************************************
   
    //
    // This class is used for comparing PrereqsChainGroups.
    // The prereqs chain groups are ordered based on the number of required items
    // in the prereqs chain groups. The group that contains the most reqiored items
    // will be at the beginning of the list.
    //
    private class PrereqsChainGroupComparator implements Comparator<PrereqsChainGroup> {

        private Comparator<T> _itemComp;

        PrereqsChainGroupComparator() {
            _itemComp = getItemComparator();
        }

        @Override
        public int compare(PrereqsChainGroup group1, PrereqsChainGroup group2) {

            if (group1.getNumRequiredVertices() != group2.getNumRequiredVertices()) {
                return group2.getNumRequiredVertices() - group1.getNumRequiredVertices();
            }
            if (group1.getSize() != group2.getSize()) {
                return group2.getSize() - group1.getSize();
            }
            List<TVertex> chain1 = group1.getPrereqsChains().first();
            List<TVertex> chain2 = group2.getPrereqsChains().first();

            T info1 = (T)chain1.get(chain1.size()-1).getKey().getItem();
            T info2 = (T)chain2.get(chain2.size()-1).getKey().getItem();
            return _itemComp.compare(info1,info2);
        }
    }

    //
    // This class is used for comparing two prereq chains with their vertices reversed.
    // The comparator orders the prerequisite chains based on containment and size,
    // with the item comparator on the last items used as a fallback.
    //
    private class ReversePrereqsChainComparator implements Comparator<List<TVertex>> {

        private Comparator<T> _itemComp ;

        ReversePrereqsChainComparator() {
            _itemComp = getItemComparator();
        }

        @Override
        public int compare(List<TVertex> list1, List<TVertex> list2) {
            // Everything in list1 is in list2 - then list1 comes first:
            if (list2.containsAll(list1)) {
                return -1;
            }
            // The vice-versa is as above then list2 above list1:
            if (list1.containsAll(list2)) {
                return 1;
            }
            // If two lists have completely different items, 
            // order them based on the size of the lists:
            if (list2.size() != list1.size()) {
                return list1.size() - list2.size();
            }
            // Having the same size then must compare the last items:
            T info1 = (T)list1.get(list1.size()-1).getKey().getItem();
            T info2 = (T)list2.get(list2.size()-1).getKey().getItem();
            return _itemComp.compare(info1,info2);
        }
    }

    /**
     * A number of prereqs chains are grouped into a single group if they share
     * a common vertex.
     */
    protected class PrereqsChainGroup {
        private final ReversePrereqsChainComparator _comp = new ReversePrereqsChainComparator();
        private Set<TVertex> _vertices = new HashSet<TVertex>();
        private SortedSet<List<TVertex>> _prereqsChains = new TreeSet<List<TVertex>>(_comp);
        private Integer _numReqItems;

        /*
         * Creates a new instance of this class to contain the specified prereqs chain.
         *
         *@param depChain the prereqs chain to add to this group
         */
        protected PrereqsChainGroup(List<TVertex> depChain) {
            addChain(depChain);
        }

        public SortedSet<List<TVertex>> getPrereqsChains() {
            return _prereqsChains;
        }

        /**
         * Returns a linked set of all vertices in the prereqs chains managed
         * by this group. The vertices are ordered based on the prereqs chains.
         */
        public LinkedHashSet<TVertex> getSortedVertices() {

            boolean dropEmptyChains = (_prereqsChains.size() > 1);
            LinkedHashSet<TVertex> vertexList = new LinkedHashSet<TVertex>();

            for (List<TVertex> chain : _prereqsChains) {
                // Do not add empty chains to a result. We store them as a backup
                // for ordering in groups with more then one (dep) chain.
                if (dropEmptyChains && 
                    (chain.size() == 1)) {
                    continue;
                }
                vertexList.addAll(chain);
            }
            return vertexList;
        }

        /**
         * Determines whether this prereqs chain group contains vertices from the
         * specified prereqs chain.
         */
        public boolean hasCommonVertices(List<TVertex> depChain) {
            for (TVertex v : depChain) {
                if (_vertices.contains(v)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Adds a new chain of vertices to this prereuqs chain group.
         *
         * @param chain list of vertices of which to add to this group
         */
        public void addChain(List<TVertex> chain) {
            _prereqsChains.add(chain);
            _vertices.addAll(chain);
            _numReqItems = null;
        }

        /**
         * Adds a new prereqs chain group to this group.
         */
        public void addGroup(PrereqsChainGroup g) {
            _prereqsChains.addAll(g._prereqsChains);
            _vertices.addAll(g._vertices);
            _numReqItems = null;
        }

        /**
         * Computes the number of required vertices in the prereqs chain.
         */
        public int getNumRequiredVertices() {
            if (_numReqItems == null) {
                int num = 0;
                for (TVertex v : _vertices) {
                    if (v.getKey().isRequired()) {
                        num++;
                    }
                }
                _numReqItems = num;
            }
            return _numReqItems;
        }

        public int getSize() {
            return _prereqsChains.size();
        }
    }

    protected PrereqsChainGroup createPrereqsChainGroup(List<TVertex> chain) {
        return new PrereqsChainGroup(chain);
    }
}
