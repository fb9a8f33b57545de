/*
 * A graph vertex keyed by a VKey, plus a single shared factory that turns keys into TVertex
 * instances for the graph library.
 */
package com.oracle.cie.dependency;

import com.oracle.cie.dependency.graph.DefaultVertex;
import com.oracle.cie.dependency.graph.VertexFactory;

public class TVertex extends DefaultVertex<VKey>
{           
    public TVertex(VKey data)
    {
        super(data);
    } 

    private static class TVertexFactory implements VertexFactory<VKey,TVertex>
    {
        @Override
        public TVertex createVertex(VKey data)
        {
            return new TVertex(data);
        }
    }

    /**
     * The class argument only fixes the generic type of the result; the key is returned with no
     * check or conversion.
     */
    public <T> VKey<T> getKey(Class<T> clz)
    {
    	return super.getKey();
    }
    
    private static VertexFactory<VKey,TVertex> factory = new TVertexFactory();
    
    public static VertexFactory<VKey,TVertex> getFactory()
    {        
        return factory;
    }
}
