/*
 * Defines the dependency graph's edge type, which joins a source and destination TVertex under an
 * EKey. It also exposes one shared factory that builds these edges for graph code needing an
 * EdgeFactory.
 */
package com.oracle.cie.dependency;

import com.oracle.cie.dependency.graph.DefaultEdge;
import com.oracle.cie.dependency.graph.EdgeFactory;

public class TEdge extends DefaultEdge<TVertex, EKey>
{  
	public TEdge(TVertex source, 
                         TVertex destination, 
                         EKey key)
    {
        super(source, destination, key);
    }
    
    private static class TEdgeFactory implements EdgeFactory<EKey,TVertex, TEdge>
    {
    	public TEdgeFactory()
    	{    		
    	}
    	
        @Override
        public TEdge createEdge(TVertex source, TVertex destination, EKey key) 
        {
            return new TEdge(source, destination, key);
        }
    }
        
    /**
     * One stateless factory instance is shared by every caller of getFactory.
     */
    private static EdgeFactory<EKey,TVertex, TEdge> factory = new TEdgeFactory();
    
    public static EdgeFactory<EKey,TVertex, TEdge> getFactory()
    {        
        return factory;
    }   
}
