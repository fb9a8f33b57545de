/*
 * Provides a graph visitor that accepts every vertex and, when tracing is enabled, writes indented
 * before, visit and after lines to the given stream. preVisit and postVisit raise and lower a
 * shared depth counter that sets the indentation, so they must be called in matched pairs. preOp
 * resets the depth so each traversal starts fresh.
 */
package com.oracle.cie.dependency.graph;

import java.io.PrintStream;
import java.util.Arrays;

public class VisitorAdaptor<VK, V extends Vertex<VK>, EK, E extends DirectedEdge<V, EK>,
    G extends DirectedGraph<VK, V, EK, E>>
    implements GraphVisitor<VK, V, EK, E, G>, GraphPrePostVisitor<VK, V, EK, E, G>
{
  public static final String IDENT = "    ";
  public static final String ACTION_MARKER = " \\-> ";

  /**
   * Boolean.getBoolean is true only when the system property equals "true", ignoring case.
   */
  protected boolean _traceVisited = Boolean.getBoolean("com.oracle.cie.dependency.graph.tracevisited");
  private PrintStream _traceOut;
  private int _depth;

  public VisitorAdaptor(PrintStream traceOut) {
    _traceOut = traceOut;
    _depth = -1; // the first preVisit brings the depth to 0
  }

  @Override
  public void preOp(G graph) {
    _depth = -1;
  }

  @Override
  public boolean visit(E edge, V vertex) {
    if (_traceVisited) {
      trace(" --||| Visiting ", getVertexDescription(edge, vertex));
    }
    return true;
  }

  @Override
  public boolean preVisit(E edge, V vertex) {
    _depth++;
    if (_traceVisited) {
      trace(" -->>> Before visiting ", getVertexDescription(edge, vertex));
    }
    return true;
  }

  @Override
  public void postVisit(E edge, V vertex) {
    if (_traceVisited) {
      trace(" --<<< After visiting ", getVertexDescription(edge, vertex));
    }
    _depth--;
  }

  @Override
  public void postOp(G graph) {
  }

  public int getDepth() {
    return _depth;
  }

  protected void trace(Object...args) {
    if (_traceOut != null && args != null) {
      // At depth 2 two indents precede the text; a depth of 0 or -1 gives none.
      for (int i = 0; i < _depth; i++) {
        _traceOut.append(IDENT);
      }
      for (Object arg : args) {
        _traceOut.append(String.valueOf(arg));
      }
      _traceOut.println();
    }
  }

  protected void traceAction(Object...args) {
    if (_traceOut != null && args != null) {
      Object arr[] = Arrays.copyOf(args, args.length+1);
      // Shifts the arguments right one slot; arraycopy handles the overlapping ranges correctly.
      System.arraycopy(arr, 0, arr, 1, args.length);
      arr[0] = ACTION_MARKER; // prefix since this is an action trace

      trace(arr);
    }
  }

  protected String getVertexDescription(E edge, V vertex) {
    // A null edge marks the vertex where the traversal began.
    if (edge == null) {
      return "originating vertex ["+vertex+"]";
    }
    return "vertex ["+vertex+"] reached via edge ["+edge+"]";
  }
}
