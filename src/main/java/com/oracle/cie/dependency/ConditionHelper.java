package com.oracle.cie.dependency;

import com.oracle.cie.dependency.graph.DirectedGraph;

import java.util.logging.Level;
import java.util.logging.Logger;

class ConditionHelper
{
    private static Logger _log =
    Logger.getLogger(ConditionHelper.class.getName());


  /** Return true if vertex that host condition has conditonal prerequisites.
   *  For example OR or AND prerequisites.
   *  @param vertex The vertex to query
   *  @param graph The graph that hosts the vertex
   * */
  public static boolean hasCondPrereqs(DirectedGraph<VKey, TVertex, EKey,
                                                     TEdge> graph,
                                       TVertex vertex)
  {
    VKey vKey = vertex.getKey();
    for (TEdge outE : graph.getOutgoingEdges(vertex))
    {
      VKey outKey = outE.getDest().getKey();
      VKey.VType prereqType = outKey.getType();
      if (outE.getKey().getType() != EKey.EType.CONFLICTS &&
          (prereqType == VKey.VType.OR_COND ||
           prereqType == VKey.VType.AND_COND))
      {
        if ( _log.isLoggable(Level.FINER))
          _log.finer("Found conditinal prerequisite " + outKey +
                                     " for vertex " + vKey);
        return true;
      }
    }

    if ( _log.isLoggable(Level.FINER))
      _log.finer("Found no conditinal prerequisites for vertex " +
                                     vKey);
    return false;
  }


    /** Return true if OR can be satisfied with multiple choices, Otherwise
     *  return false which means that either there are no possible selection
     *  or there is just one option.
     */
    public static boolean isMultipleInstChoiceOr(DirectedGraph<VKey, TVertex, EKey,
                                                          TEdge> graph,
                                                TVertex vertex)
    {
        VKey vKey = vertex.getKey();
        assert vKey.getType() == VKey.VType.OR_COND;
        int choiceCount = 0;
        for (TEdge outEdge : graph.getOutgoingEdges(vertex))
        {
            TVertex outV = outEdge.getDest();
            VKey outVKey = outV.getKey();
            // A CONFLICT edge to a vertex which is not installed is a possible option
            if ((outEdge.getKey().getType() == EKey.EType.CONFLICTS &&
                 outVKey.getInstalledState() != VKey.InstalledState.INSTALLED) ||
                (// For not-conflicting edges we should test if vertex is installed
                 outEdge.getKey().getType() != EKey.EType.CONFLICTS &&
                 (outVKey.getInstalledState() == VKey.InstalledState.INSTALLED ||
                  // Or it can be installed later!
                  outVKey.getInstalledState() == VKey.InstalledState.COND_PREREQ_CANDIDATE)))
             {
               if (_log.isLoggable(Level.FINER))
                   _log.finer("Found OR option " + outVKey);
               choiceCount++;
             }
       } // foreach outgoing edge
       if (_log.isLoggable(Level.FINER))
           _log.finer("Found " + choiceCount + " possible option(s) for " +
                      vKey);
       return choiceCount > 1;
    }

  
  /** Return true if vertex has non-conflict prerequisites which are
   *  conditional install candidates.
   *  @param vertex The vertex to query
   *  @param graph The graph that hosts the vertex
   * */
  public static boolean hasCandidateInstPrereqs(DirectedGraph<VKey, TVertex, EKey,
                                                     TEdge> graph,
                                             TVertex vertex)
  {
    VKey vKey = vertex.getKey();
    for (TEdge outE : graph.getOutgoingEdges(vertex))
    {
      VKey outKey = outE.getDest().getKey();
      if (outE.getKey().getType() != EKey.EType.CONFLICTS &&
          outKey.getInstalledState() == VKey.InstalledState.COND_PREREQ_CANDIDATE)
      {
        if ( _log.isLoggable(Level.FINER))
          _log.finer("Found conditinal prerequisite " + outKey +
                                     " for vertex " + vKey);
        return true;
      }
    }
    if ( _log.isLoggable(Level.FINER))
      _log.finer("Found no conditinal prerequisites for vertex " +
                                     vKey);
    return false;
  }

  /** Return true if OR is satisfied, i.e. it has at least one selected
   *  option as counted by getNumSelOrOptions.
   */
  public static boolean isOrSatisfied(DirectedGraph<VKey, TVertex, EKey, TEdge> graph, TVertex vertex)
  {
    return getNumSelOrOptions(graph, vertex) > 0;
  }

  /** Return true if OR is satisfied by more than one option, as counted
   *  by getNumSelOrOptions.
   */
  public static boolean hasMultipleSelOptions(DirectedGraph<VKey, TVertex, EKey, TEdge> graph, TVertex vertex)
  {
    return getNumSelOrOptions(graph, vertex) > 1;
  }
  
  /** Return the number of selected options for the OR.
  */
  public static int getNumSelOrOptions(DirectedGraph<VKey, TVertex, EKey, TEdge> graph, TVertex vertex)
  {
    VKey vKey = vertex.getKey();
    assert vKey.getType() == VKey.VType.OR_COND;

    int selOptions = 0;
    for (TEdge outEdge : graph.getOutgoingEdges(vertex))
    {
      TVertex outV = outEdge.getDest();
      VKey outVKey = outV.getKey();
      // A CONFLICT edge counts if its destination conflicts with installed
      // items, is marked as conflict, or is neither selected nor installed
      if ((outEdge.getKey().getType() == EKey.EType.CONFLICTS &&
           (outVKey.getInstalledState() == VKey.InstalledState.CONFLICTS_WITH_INSTALLED ||
            outVKey.getSelectedState() == VKey.SelectedState.CONFLICTS ||
            (outVKey.getSelectedState() == VKey.SelectedState.NOTSELECTED &&
             outVKey.getInstalledState() != VKey.InstalledState.INSTALLED))) ||
          (// For REQUIRES edges we should test if vertex is installed or selected
           outEdge.getKey().getType() == EKey.EType.REQUIRES &&
           (outVKey.getInstalledState() == VKey.InstalledState.INSTALLED ||
            outVKey.getSelectedState() == VKey.SelectedState.SELECTED)))
      {
        if (_log.isLoggable(Level.FINER))
          _log.finer("Found selected option " + outVKey + " for " + vKey);
        selOptions++;
      }
    } // foreach outgoing edge
    if (_log.isLoggable(Level.FINER))
      _log.finer("Found " + selOptions + " selected options for " + vKey);
    return selOptions;
  }
}
