/*
 * Undoes selection below a vertex that has been unselected, by visiting the vertices the traversal
 * reaches from it. Selected or PENDING_AND_COND condition vertices are reset to NOTSELECTED and
 * descended into. Terminal (TINFO) prerequisites are never changed here: those selected in an
 * earlier operation and not externally selectable are only collected as unselection candidates.
 * Targets of CONFLICTS edges lose their conflict mark when no selected source still conflicts with
 * them. preOp must run first with the same graph, and it empties the candidates from any earlier
 * run.
 */
package com.oracle.cie.dependency;

import com.oracle.cie.dependency.graph.DirectedGraph;
import com.oracle.cie.dependency.graph.VisitorAdaptor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

class PrereqsUnselector extends VisitorAdaptor<VKey,TVertex,EKey,TEdge,DirectedGraph<VKey,TVertex,EKey,TEdge>>
{
    /**
     * Graph whose incoming edges unmarkConflict scans; preOp rejects any other graph instance.
     */
    private DirectedGraph<VKey,TVertex, EKey,TEdge> _graph;
    /**
     * Filled during one traversal and cleared by preOp; the getter hands out this same list, so a
     * later traversal empties what an earlier caller holds.
     */
    private List<TVertex> _unselectionCandidates;
    
    PrereqsUnselector(DirectedGraph<VKey,TVertex,EKey,TEdge> graph, PrintStream traceOut)
    {
        super(traceOut);
        _unselectionCandidates = new ArrayList<TVertex>();
        _graph = graph;
    }
    
    public List<TVertex> getUnselectionCandidates()
    {
        return _unselectionCandidates;
    }

    @Override
    public void preOp(DirectedGraph<VKey, TVertex, EKey, TEdge> graph)
    {
    	// Reference comparison, not equals: only the exact instance given to the constructor is
    	// accepted.
    	if(_graph != graph)
    		throw new IllegalArgumentException("Graph is not the one this visitor was created with!!!");
    	_unselectionCandidates.clear();    	
    }
    
    @Override
    public boolean preVisit(TEdge edge, TVertex vertex)
    {
        super.preVisit(edge, vertex);
        
    	// A null edge marks the traversal's starting vertex, the one being unselected.
    	if(edge == null)
    		trace("UNSELECTING IMMEDIATE PREREQUISITES FOR UNSELECTED VERTEX <", vertex, ">");
    	else if(edge.getKey().getType() == EKey.EType.CONFLICTS )
    		trace("PROCESSING CONFLICT <",vertex, "> which conflicts with <" + edge.getSource(),">");
    	else
    		trace("PROCESSING PREREQUISITE <",vertex, "> which depends on <" + edge.getSource(),">");
    		
    	VKey vKey = vertex.getKey();
    	
    	// Conflict targets are handled here and never descended into, so the conflicts and
    	// prerequisites of a conflicting vertex are left alone.
    	if(edge != null && edge.getKey().getType() == EKey.EType.CONFLICTS)
    	{
    		unmarkConflict(vertex);
    		return false;
    	}
    	
    	if (vKey.getType() == VKey.VType.TINFO)
    	{    		
    		// Terminal items are not unselected here; collect unselection candidates instead
    		
    		if(edge == null)
    			// no need to unselect top-level deps even if they are not externally selectable
    			return true;    		
    		
    		// Only a selection made in an earlier operation and not externally selectable
    		// qualifies. For example, a vertex that is SELECTED, was not set in this operation and
    		// is not externally selectable is added. One selected in this operation, or one the
    		// user may select directly, stays untouched.
    		if (vKey.getSelectedState() == VKey.SelectedState.SELECTED &&
    		    ! vKey.wasStateSetInOp() &&    		    
    			! vKey.isExtSelectable())
    		{
    			traceAction("UNSELECTION_CANDIDATE: adding not externally selectable prerequisite to unselection candidates ", vKey);
    			_unselectionCandidates.add(vertex);    		
    		}    		
    		// no need to go further    		
    		return false;    		    		
    	}
    	
    	// vKey is a condition vertex
    	if(vKey.getSelectedState() == VKey.SelectedState.SELECTED || 
    	   vKey.getSelectedState() == VKey.SelectedState.PENDING_AND_COND )
    	{
    	    vKey.setSelectedState(VKey.SelectedState.NOTSELECTED);
    	    traceAction("UNSELECT: unselecting intermediate vertex ",vKey);
    		
    		// Go down and unselect immediate children
    	    return true;
    	}
    	
    	// NOTSELECTED or CONFLICTS condition vertices reach here, and their subtree is skipped.
    	traceAction("NOACTION: Vertex is not selected ",vKey);    		
    		
		// children are not traversed for a vertex that is not selected
		return false;
    } 
    
    /**
     * Clears a CONFLICTS mark on a conflict-edge target, unless a selected source still conflicts
     * with it. Unresolved vertices are reset to NOTSELECTED without any check. Marks set in the
     * current operation are kept.
     */
    private void unmarkConflict(TVertex vertex)
    {
        VKey vKey = vertex.getKey();
        
        if(vKey.getType() == VKey.VType.UNRESOLVED)
        {
            traceAction("UNMARK_CONFLICT: reset the state for unresolved vertex ", vKey);
            vKey.setSelectedState(VKey.SelectedState.NOTSELECTED);
            return;
        }
        
        // Only a conflict marked in an earlier operation may be cleared; if any conflicting source
        // is still selected, the mark stays CONFLICTS.
        if(vKey.getSelectedState() == VKey.SelectedState.CONFLICTS && 
           !vKey.wasStateSetInOp() )
        {
            // reset the CONFLICTS state if this conflict is not with the currently selected items
            boolean hasConflicts = false;
			// Every incoming edge is checked, not just the edge the traversal arrived on, because
			// several selected vertices may conflict with the same target.
			for (TEdge inEdge : _graph.getIncomingEdges(vertex))
			{			
				TVertex inVtx = inEdge.getSource();
				VKey inKey = inVtx.getKey();
				if (inEdge.getKey().getType() == EKey.EType.CONFLICTS &&
					inKey.getSelectedState() == VKey.SelectedState.SELECTED)
				{
				    // A selected OR condition for which ConditionHelper.hasMultipleSelOptions
				    // reports true is skipped, so on its own it does not keep the mark.
				    if (inKey.getType() == VKey.VType.OR_COND && 
				        ConditionHelper.hasMultipleSelOptions(_graph, inVtx))
				    {
				        continue;
				    }
				    traceAction("NOACTION: can't unmark conflicing vertex ", vKey, " as it still conflicts with ", inKey);
					hasConflicts = true;
					break;
				}
			}    
			if(!hasConflicts)
			{
			    traceAction("UNMARK_CONFLICT: unmarking conflict which does not conflict with any other vertices ", vKey);
			    vKey.setSelectedState(VKey.SelectedState.NOTSELECTED);
			    return;
			}
        }
        else
        {
            // Both remaining cases leave the state unchanged and only trace why.
            if(vKey.getSelectedState() != VKey.SelectedState.CONFLICTS )
                traceAction("NOACTION: conflicting vertex is not marked as conflict ",vKey);
            else if( vKey.wasStateSetInOp())
                traceAction("NOACTION: can't unmark conflicting vertex marked in the current session ",vKey);
                
        }
    }
}
