/*
 * Collects the TINFO vertices reached through a graph traversal and gives them back in two orders.
 * The sorter acts both as visitor and as edge filter, so only REQUIRES edges are followed. preOp
 * resets the list at the start of each run, and postVisit appends each TINFO vertex as its visit
 * finishes. The getters return copies in that post-visit order or reversed.
 */
package com.oracle.cie.dependency;

import com.oracle.cie.dependency.graph.DirectedGraph;
import com.oracle.cie.dependency.graph.EdgeFilter;
import com.oracle.cie.dependency.graph.VisitorAdaptor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PrerequisitesSorter extends VisitorAdaptor<VKey,TVertex,EKey,TEdge,DirectedGraph<VKey,TVertex,EKey,TEdge>> 
                          implements EdgeFilter<VKey,TVertex,EKey,TEdge, DirectedGraph<VKey,TVertex,EKey,TEdge>>            
{
    private List<TVertex> _reversePrereqsList;
    
    PrerequisitesSorter(PrintStream traceOut)
    {
        super(traceOut);
        _reversePrereqsList = new ArrayList<TVertex>();
    }
    
    public List<TVertex> getReversePrereqsList()
    {
        // A copy is returned so callers can't alter the collected list, and so reversing it in
        // getDirectPrereqsList leaves the stored order intact.
        return new ArrayList<TVertex>(_reversePrereqsList);
    }

    public List<TVertex> getDirectPrereqsList()
    {
        List<TVertex> list = getReversePrereqsList(); 
        Collections.reverse(list);
        return list;
    }
    
    @Override
    public List<TEdge> filter(DirectedGraph<VKey,TVertex,EKey,TEdge> graph, TVertex source, List<TEdge> edges)
    {
        List<TEdge> filtered = new ArrayList<TEdge>();
        for(TEdge edge : edges)
        {
            // Edges of any other type are dropped from the returned list.
            if( EKey.EType.REQUIRES == edge.getKey().getType())
            {
                filtered.add(edge);
            }
        }
        
        return filtered;
    }
    
    @Override
    public void preOp(DirectedGraph<VKey, TVertex, EKey, TEdge> graph)
    {
        // Clearing here keeps vertices from an earlier traversal out of this run's result.
        _reversePrereqsList.clear();
    }
    
    @Override
    public void postVisit(TEdge edge, TVertex vertex)
    {
        super.postVisit(edge, vertex);
        assert(edge == null || edge.getKey().getType() == EKey.EType.REQUIRES );
        
        // Only TINFO vertices are recorded; vertices of other types still pass through
        // super.postVisit but are not added.
        if(vertex.getKey().getType() == VKey.VType.TINFO)
            // not a condition info
            _reversePrereqsList.add(vertex);        
    }
}
