/*
 * Selects the prerequisites reachable from a starting vertex and marks the targets of conflict
 * edges, recording each notable outcome in lists. preVisit sorts every visited vertex by cases. A
 * conflict-edge target goes to markConflict. An OR condition is parked by depth without
 * descending. Any other vertex goes through selectPrerequisite, and the traversal then descends
 * unless it is a terminal item that is installed or was already selected. Four error lists feed
 * hasErrors. Separate lists record state overrides of earlier operations and conditional installed
 * conflicts. preOp must run with the same graph before visiting, and it clears every list.
 */
package com.oracle.cie.dependency;

import com.oracle.cie.dependency.graph.DirectedGraph;
import com.oracle.cie.dependency.graph.VisitorAdaptor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

class UncondPrereqsSelector extends VisitorAdaptor<VKey,TVertex,EKey,TEdge,DirectedGraph<VKey,TVertex,EKey,TEdge>>
{
    private DirectedGraph<VKey,TVertex, EKey,TEdge> _graph;
    /**
     * Keyed by traversal depth; the TreeMap keeps keys ascending, so getUnresolvedOrs yields
     * shallower ORs first.
     */
    private SortedMap<Integer,List<TVertex>> _unresolvedOrs;
    /**
     * Vertices that were CONFLICTS from an earlier operation and are now SELECTED because
     * something requires them.
     */
    private List<TVertex> _selectionsWhichWerePrevioslyConflicts;
    /**
     * Vertices that were SELECTED in an earlier operation and are now marked CONFLICTS.
     */
    private List<TVertex> _conflictsWhichWerePrevioslySelected;
    /**
     * Selected prerequisites whose installed state is COND_CONFL.
     */
    private List<TVertex> _selCondInstConflicts;
    /**
     * Conflict targets whose installed state is COND_CONFL; they are still marked CONFLICTS.
     */
    private List<TVertex> _conflCondInstConflicts;
    /**
     * These and the next three lists are the only ones hasErrors consults.
     */
    private List<TVertex> _unresolvedPrereqsErr;
    private List<TVertex> _selfConflictsErr;
    private List<TVertex> _prereqsConflictingWithInstalledErr;
    private List<TVertex> _installedConflictsErr;
    
    public UncondPrereqsSelector(DirectedGraph<VKey,TVertex, EKey,TEdge> graph, PrintStream traceOut)
    {
        super(traceOut);
        _graph = graph;
        _unresolvedOrs = new TreeMap<Integer, List<TVertex>>();
        _selectionsWhichWerePrevioslyConflicts = new ArrayList<TVertex>();
        _conflictsWhichWerePrevioslySelected = new ArrayList<TVertex>();
        _selCondInstConflicts = new ArrayList<TVertex>();
        _conflCondInstConflicts = new ArrayList<TVertex>();
        _unresolvedPrereqsErr = new ArrayList<TVertex>();
        _selfConflictsErr = new ArrayList<TVertex>();
        _prereqsConflictingWithInstalledErr = new ArrayList<TVertex>(); 
        _installedConflictsErr = new ArrayList<TVertex>();
    }
    
    /**
     * Builds a new flat list on each call: ascending depth, then visit order within a depth. For
     * example, ORs met at depths 3, 1 and 3 come back as the depth-1 OR, then both depth-3 ORs.
     */
    public List<TVertex> getUnresolvedOrs()
    {
        List<TVertex> list = new ArrayList<TVertex>();
        for(List<TVertex> l : _unresolvedOrs.values())
        {
            list.addAll(l);
        }
        return list;
    }
    
    /**
     * This getter and the ones below return the live lists, which preOp empties at the start of
     * the next traversal.
     */
    public List<TVertex> getSelectionsWhichWerePrevioslyConflicts()
    {
        return _selectionsWhichWerePrevioslyConflicts;
    }
    
    public List<TVertex> getConflictsWhichWerePrevioslySelected()
    {
        return _conflictsWhichWerePrevioslySelected;
    }
    
    public List<TVertex> getSelCondInstConflicts()
    {
        return _selCondInstConflicts;
    }
    
    public List<TVertex> getConflCondInstConflicts()
    {
        return _conflCondInstConflicts;
    }
    
    public List<TVertex> getUnresolvedPrereqsErr()
    {
        return _unresolvedPrereqsErr;
    }
    
    public List<TVertex> getSelfConflictsErr()
    {
        return _selfConflictsErr;
    }

    public List<TVertex> getPrereqsConflictingWithInstalledErr()
    {
        return _prereqsConflictingWithInstalledErr;
    }

    public List<TVertex> getInstalledConflictsErr()
    {
        return _installedConflictsErr;
    }
    
    
    /**
     * True when any of the four error lists is non-empty; overrides, conditional conflicts and
     * unresolved ORs do not count as errors.
     */
    public boolean hasErrors()
    {
        return !(_unresolvedPrereqsErr.isEmpty() && _selfConflictsErr.isEmpty() && 
                _prereqsConflictingWithInstalledErr.isEmpty() && _installedConflictsErr.isEmpty());
    }
    
    @Override
    public void preOp(DirectedGraph<VKey, TVertex, EKey, TEdge> graph)
    {
        if(_graph != graph)
            throw new IllegalArgumentException("Graph is not the one this visitor was created with!!!");
        _unresolvedOrs.clear();
        _selectionsWhichWerePrevioslyConflicts.clear();
        _conflictsWhichWerePrevioslySelected.clear();
        _selCondInstConflicts.clear();
        _conflCondInstConflicts.clear();
        _unresolvedPrereqsErr.clear();
        _selfConflictsErr.clear();
        _prereqsConflictingWithInstalledErr.clear();
        _installedConflictsErr.clear();
    }
    
    @Override
    public boolean preVisit(TEdge edge, TVertex vertex)
    {
        super.preVisit(edge, vertex);
        
        VKey vKey = vertex.getKey();
        
        boolean traverseChildren = false;
        
        // The conflict edge is tested before the vertex type, so a conflict target is never
        // selected; traverseChildren stays false, so its subtree is not visited.
        if(edge != null && edge.getKey().getType() == EKey.EType.CONFLICTS )
        {
            trace("PROCESSING CONFLICT <",vertex, "> which conflicts with <",edge.getSource(), ">");
            markConflict(vertex);            
        }
        else
        if(vKey.getType() == VKey.VType.OR_COND)
        {            
            // Groups ORs by the depth at which they are met; the list for a depth is created on
            // first use.
            List<TVertex> orList = _unresolvedOrs.get(getDepth()); 
            if(orList == null)
            {
                orList = new ArrayList<TVertex>();
                _unresolvedOrs.put(getDepth(), orList);
            }
            orList.add(vertex);
            trace("KEEPING unresolved OR <", vertex ,">");
            // do not traverse children
        }
        else
        {
            // select the prerequisite; children of terminal items are traversed
            // only if the item is neither installed nor already selected
            
            if(edge == null)
                trace("SELECTING PREREQUISITES FOR <",vertex, ">");
            else
                trace("PROCESSING PREREQUISITE <",vertex, "> which is required by <" + edge.getSource(),">");

            // Captured before selectPrerequisite, which may set the state to SELECTED. Testing
            // afterwards would treat every newly selected terminal item as already selected and
            // never descend into it.
            boolean wasSelected = (vKey.getSelectedState() == VKey.SelectedState.SELECTED);
            
            selectPrerequisite(vertex);
            
            // Any non-TINFO vertex is descended into, including an UNRESOLVED one that was just
            // recorded as an error. A terminal item is descended into only when it is not
            // installed and was not SELECTED on arrival. For example, a NOTSELECTED, NOTINSTALLED
            // item is selected and its prerequisites are visited, while an item selected earlier
            // is re-selected but not descended into.
            if(vKey.getType() != VKey.VType.TINFO ||
                    (vKey.getInstalledState() != VKey.InstalledState.INSTALLED && 
                     !wasSelected ) ) 
            {
                traverseChildren = true;
            }
        }
        return traverseChildren;
    }
    
    private void selectPrerequisite(TVertex vertex)
    {    	
        VKey vKey = vertex.getKey();
        
        // An unresolved prerequisite is only recorded; its state is not changed.
        if(vKey.getType() == VKey.VType.UNRESOLVED)
        {
            traceAction("ERROR: found unresolved prerequisite ", vKey);
            _unresolvedPrereqsErr.add(vertex);
            return;
        }
                
        // Selected states other than these three cases leave the vertex unchanged.
        switch(vKey.getSelectedState())
        {
            case SELECTED :
                // A selection already made in this operation is left as is; one from an earlier
                // operation has SELECTED set again.
                if(vKey.wasStateSetInOp())
                {
                    traceAction("NOACTION: already selected in this session ",vKey);
                }
                else
                {
                    traceAction("SELECT: prerequisite selected in prior operation ",vKey);
                    vKey.setSelectedState(VKey.SelectedState.SELECTED);
                }
                break;
            case CONFLICTS :
                // Both required and marked as a conflict in this operation is a self-conflict.
                // contains stops duplicates when the vertex is reached along several paths.
                if(vKey.wasStateSetInOp())
                {                    
                    traceAction("ERROR: invalid dependency; vertex is required by and conflicts with the selection ",vKey);
                    if(!_selfConflictsErr.contains(vertex))
                        _selfConflictsErr.add(vertex);
                }
                else
                {
                    // A conflict mark from an earlier operation gives way to the new requirement,
                    // and the flip is recorded.
                    traceAction("SELECT-OVERRIDE: selecting previously marked conflict ", vKey);
                    _selectionsWhichWerePrevioslyConflicts.add(vertex);                    
                    vKey.setSelectedState(VKey.SelectedState.SELECTED);
                }
                break;
            case NOTSELECTED :
                switch(vKey.getInstalledState())
                {                
                    // Installed prerequisites need no selection; their state stays NOTSELECTED.
                    case INSTALLED:
                        traceAction("NOACTION: prerequisite is already installed ", vKey);                   
                        return;
                    case CONFLICTS_WITH_INSTALLED:
                        traceAction("ERROR: vertex conflicts with installed items ", vKey);
                        _prereqsConflictingWithInstalledErr.add(vertex);                      
                        return;
                    // No break: COND_CONFL is recorded and then falls into NOTINSTALLED, so the
                    // vertex is also selected.
                    case COND_CONFL:
                        // the installed state is conditional; record it and select the prereq
                        _selCondInstConflicts.add(vertex);                        
                    case NOTINSTALLED:
                        // fall through to SELECT the prereq
                        break;
                    // Any other installed state leaves the vertex unselected.
                    default:
                        return;
                }
                traceAction("SELECT: ", vKey);
                vKey.setSelectedState(VKey.SelectedState.SELECTED);
                break;             
        }                
    }

    /**
     * Marks a conflict-edge target as CONFLICTS unless that contradicts this operation or an
     * installed item. Contradictions go to the error lists, and a state from an earlier operation
     * is overridden.
     */
    private void markConflict(TVertex vertex)
    {
        VKey vKey = vertex.getKey();
        
        // Checked only when assertions are enabled; otherwise other vertex types fall through to
        // the switch.
        assert( vKey.getType() == VKey.VType.TINFO || vKey.getType() == VKey.VType.UNRESOLVED );        
        // An unresolved target is marked with no state or installed checks.
        if(vKey.getType() == VKey.VType.UNRESOLVED)
        {
            traceAction("MARK_CONFLICT: marking unresolved vertex ", vKey);
            vKey.setSelectedState(VKey.SelectedState.CONFLICTS);
            return;
        }
        
        switch(vKey.getSelectedState())
        {
            case CONFLICTS :
                // A conflict marked earlier is marked again, the same pattern as for prior
                // selections.
                if( vKey.wasStateSetInOp())
                {
                    traceAction("NOACTION: vertex already marked as conflict in this session ",vKey);                    
                }
                else
                {
                    traceAction("MARK_CONFLICT: marking vertex conflicting with the existing selection as conflict ",vKey);
                    vKey.setSelectedState(VKey.SelectedState.CONFLICTS);
                }                     
                break;
            case SELECTED :
                // Already selected in this operation, so the vertex is both required and
                // conflicting; it is recorded once as a self-conflict.
                if( vKey.wasStateSetInOp())
                {
                    traceAction("ERROR: invalid dependency. Vertex is required and conflicts with the selection ",vKey );
                    if(!_selfConflictsErr.contains(vertex))
                        _selfConflictsErr.add(vertex);                    
                }
                else
                {
                    // A selection from an earlier operation is overridden by the conflict, and the
                    // flip is recorded.
                    traceAction("MARK_CONFLICT-OVERRIDE: Marking previously selected vertex as conflict ", vKey);
                    _conflictsWhichWerePrevioslySelected.add(vertex);
                    vKey.setSelectedState(VKey.SelectedState.CONFLICTS);
                }
                break;
            case NOTSELECTED:
                switch(vKey.getInstalledState())
                {
                    // A conflict target that is already installed cannot be excluded, so it is
                    // reported as an error and left NOTSELECTED.
                    case INSTALLED :
                        traceAction("ERROR: a conflicting vertex is already installed ", vKey);
                        _installedConflictsErr.add(vertex);                        
                        return;
                    case CONFLICTS_WITH_INSTALLED:
                        traceAction("NOACTION: vertex already conflicts with some of the installed vertices ", vKey);
                        return;
                    // No break: the vertex is recorded and then falls into NOTINSTALLED, so it is
                    // still marked CONFLICTS.
                    case COND_CONFL:
                        // the installed state is conditional; record it and mark the conflict
                        _conflCondInstConflicts.add(vertex);
                    case NOTINSTALLED:
                        // fall through
                        break;
                    // Any other installed state leaves the vertex unmarked.
                    default:
                        return;
                }                
                traceAction("MARK_CONFLICT: marking not selected vertex as conflict ", vKey);
                vKey.setSelectedState(VKey.SelectedState.CONFLICTS);                      
                break;
        }
    }
}
