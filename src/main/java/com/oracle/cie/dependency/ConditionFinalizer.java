package com.oracle.cie.dependency;

import com.oracle.cie.dependency.graph.DirectedGraph;
import com.oracle.cie.dependency.graph.VisitorAdaptor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

class ConditionFinalizer extends VisitorAdaptor<VKey, TVertex, EKey, TEdge, DirectedGraph<VKey, TVertex, EKey, TEdge>>
{
  private DirectedGraph<VKey, TVertex, EKey, TEdge> _graph; 
  private List<TVertex> _selectedItemVertices;
  private List<TVertex> _priorSelectedConflicts;
  private List<TVertex> _modifiedVertices;
  private List<TVertex> _unresolvedPrereqsErr;
  private List<TVertex> _selfConflictsErr;
  private boolean _allOrsResolved;

  public ConditionFinalizer(DirectedGraph<VKey, TVertex, EKey, TEdge> graph, PrintStream traceOut)
  {
    super(traceOut);
    _graph = graph;
    _selectedItemVertices = new ArrayList<TVertex> ();
    _priorSelectedConflicts = new ArrayList<TVertex> ();
    _modifiedVertices = new ArrayList<TVertex> ();
    _unresolvedPrereqsErr = new ArrayList<TVertex> ();
    _selfConflictsErr = new ArrayList<TVertex> ();
  }

  public List<TVertex> getSelectedItemVertices()
  {
    return _selectedItemVertices;
  }

  public List<TVertex> getPriorSelectedConflicts()
  {
    return _priorSelectedConflicts;
  }

  public List<TVertex> getModifiedVertices()
  {
    return _modifiedVertices;
  }

  public List<TVertex> getUnresolvedPrereqsErr()
  {
    return _unresolvedPrereqsErr;
  }

  public List<TVertex> getSelfConflictsErr()
  {
    return _selfConflictsErr;
  }

  public boolean isAllOrsResolved()
  {
    return _allOrsResolved;
  }

  /** Indicates if there are errors.
   *  Returns true if not all ORs were resolved, or if there are
   *  unresolved prerequisites or self conflicts.
   */
  public boolean hasErrors()
  {
    return _allOrsResolved == false ||
           _unresolvedPrereqsErr.isEmpty() == false ||
           _selfConflictsErr.isEmpty() == false;
  }

  @Override
  public void preOp(DirectedGraph<VKey, TVertex, EKey, TEdge> graph)
  {
    if (_graph != graph)
      throw new IllegalArgumentException("Graph is not the one this visitor was created with!!!");
    _selectedItemVertices.clear();
    _priorSelectedConflicts.clear();
    _modifiedVertices.clear();
    _unresolvedPrereqsErr.clear();
    _selfConflictsErr.clear();
    _allOrsResolved = true;
  }
  
  @Override
  public boolean preVisit(TEdge edge, TVertex vertex)
  {
    // Nothing to do for skipped nodes
    if (vertex.getKey().isSkipNotDefaultNode())
      return false;
      
    super.preVisit(edge, vertex);
    if (edge == null)
      trace("FINALIZING RESOLVED OR <", vertex, ">");
    else
      trace("PROCESSING <", vertex, "> reached from <", edge.getSource(), ">");
    VKey vKey = vertex.getKey();
    // Process only selected OR and AND conditions
    if (((vKey.getType() != VKey.VType.OR_COND &&
          vKey.getType() != VKey.VType.AND_COND) ||
         vKey.getSelectedState() == VKey.SelectedState.NOTSELECTED))
    {
      traceAction("NOACTION: vertex is not selected or is not <OR> or <AND> vertex ", vKey);
      return false;
    }
    switch (vKey.getType())
    {
      case OR_COND:
        finalizeOrState(vertex);
        break;
      case AND_COND:
        finalizeAndState(vertex);
        break;
    }
    // No need to process descendants if no conditional prerequisites
    return ConditionHelper.hasCondPrereqs(_graph, vertex);
  }

  /** If the or state is one of the two candidate states, then the vertex
   *  on which this operation is invoked is selected.
   *  Two cases are possible:
   *  * There is exactly one satisfied option
   *  * There are multiple satisfied options and only one of them is selected
   *    Others need to be unselected
   * For other states there is nothing extra to process.
   * If none of the options are satisfied this is error!
   */
  private void finalizeOrState(TVertex vertex)
  {
    VKey vKey = vertex.getKey();
    VKey.SelectedState orState = vKey.getSelectedState();
    assert vKey.getType() == VKey.VType.OR_COND &&
           (orState == VKey.SelectedState.RESOLVED_SELECTION_CANDIDATE ||
            orState == VKey.SelectedState.RESOLVABLE_SELECTION_CANDIDATE);

    setVertexState(vertex, VKey.SelectedState.SELECTED);

    // Check if OR is satisfied, i.e. it's already processed!
    if (ConditionHelper.isOrSatisfied(_graph, vertex))
    {
      traceAction("STOP: OR is already satisfied ", vKey);
      return;
    }
    
    // OR has resolver which should be honored! Process this vertex
    // and quit - these is nothing else to process since resolver should
    // be honored even if options made available by resolver conflict with
    // something selected later in this session!
    OrResolver resolver = vertex.getKey().getResolver();
    TEdge resolvedEdge = resolver == null ? null : resolver.getResolved();
    if (resolvedEdge != null)
    {
      assert resolvedEdge.getSource() == vertex;
      boolean isResolved = true;
      TVertex outV = resolvedEdge.getDest();
      VKey outVKey = outV.getKey();
      // If resolver chose prerequisite to be conflict then ...
      if (resolvedEdge.getKey().getType() == EKey.EType.CONFLICTS)
      {
        // If vertex is already selected in this session then ERROR!
        if (outVKey.wasStateSetInOp() && outVKey.getSelectedState() == VKey.SelectedState.SELECTED)
        {
          traceAction("ERROR: Found selected conflict ", outVKey);
          _selfConflictsErr.add(outV);
          isResolved = false;
        }
        // Ok we can select this conflict if not previously selected
        else
        {
          setVertexState(outV, VKey.SelectedState.CONFLICTS);
          traceAction("...MARK_CONFLICT_CANDIDATE... Marked conflict provided by resolver ", outVKey );
          // Skip the other outgoing vertices
          for (TVertex v : _graph.getOutgoingVertices(vertex))
            if (v != outV)
              v.getKey().setSkipNotDefaultNode(true);
        }
      }
      // If resolver picked selected the prerequisites state ...
      else
      {
        // Was this marked as conflict in this session?
        if (outVKey.wasStateSetInOp() && outVKey.getSelectedState() == VKey.SelectedState.CONFLICTS)
        {
          traceAction("ERROR: Prerequisite was marked as conflict in this session ", outVKey);
          _selfConflictsErr.add(outV);
          isResolved = false;
        }
        else
        {
          setVertexState(outV, VKey.SelectedState.SELECTED);
          traceAction("...SELECTED_CANDIDATE... Selected prerequisite provided by resolver ", outVKey);
          // Skip the other outgoing vertices
          for (TVertex v : _graph.getOutgoingVertices(vertex))
            if (v != outV)
              v.getKey().setSkipNotDefaultNode(true);
        }
      }
      // Are we successful or error int resolving?
      if (!isResolved)
      {
        traceAction("ERROR: Resolver pick couldn't be processed ", vKey);
        _unresolvedPrereqsErr.add(vertex);
      }
      else
      {
        traceAction("RESOLVED: OR vertex was resolved ", vKey);
      }
      return;
    }
    
    // Now count all satisfied options. 
    // End result will be:
    //   0 for UNRESOLVED selection - there are no valid options!
    //   1 for RESOLVED_SELECTED
    //  >1 for RESOLVABLE_SELECTED - more than one option is selected!!!!
    int numSelectedOptions = 0;
    for (TEdge outEdge : _graph.getOutgoingEdges(vertex))
    {
      TVertex outV = outEdge.getDest();
      VKey outVKey = outV.getKey();
      // If edge is CONFLICT edge and conflict is satisfied vertex is found then
      // we should pass trough possible states of its destination vertex
      // since we might simply need to ignore it.
      if (outEdge.getKey().getType() == EKey.EType.CONFLICTS)
      {
        assert (outVKey.getType() == VKey.VType.TINFO ||
                outVKey.getType() == VKey.VType.UNRESOLVED);
        // First deal with UNRESOVLED vertex at the end of conflict edge 
        // which is ALWAYS a candidate for selection
        if (outVKey.getType() == VKey.VType.UNRESOLVED)
        {
          setVertexState(outV, VKey.SelectedState.CONFLICTS);
          traceAction("...MARK_CONFLICT_CANDIDATE... Marking UNRESOLVED vertex as conflict ", outVKey );
          // Vertex is counted
          numSelectedOptions++;
          // Don't process anything else even if OR is not resolvelbe!
          continue;
        }
        switch (outVKey.getSelectedState())
        {
          // If conflicts are selected in current session we should be 
          // thorough since they might come from an unselected OR tree
          case SELECTED:
            // Another selectedOptions was selected, and to remain coherent option
            // should be unselected since this is resolvelbe OR
            if (orState == VKey.SelectedState.RESOLVABLE_SELECTION_CANDIDATE &&
                outVKey.wasStateSetInOp() == false)
            {
              setVertexState(outV, VKey.SelectedState.CONFLICTS);
              traceAction("...MARK_CONFLICT_CANDIDATE... Marked conflict candidate which was previously seleted ", outVKey );
              // Vertex is counted
              numSelectedOptions++;
            }
            else
            {
              traceAction("...NOACTION... Selected conflict was marked in this session or wasn't unique choice ", outVKey);
            }
            break;
          // If conflicts were marked previously then they are satisfied.
          // There is something special about resolvable vertex.
          case CONFLICTS:
            // Re-mark conflict marked in prior sessions; counted either way
            if (outVKey.wasStateSetInOp() == false)
            {
              setVertexState(outV, VKey.SelectedState.CONFLICTS);
              traceAction("...MARK_CONFLICT_CANDIDATE... Re-marked conflict which was marked in previous sessions ", outVKey );
            }
            else
            {
              traceAction("...COUNT... Conflict is already marked in this session ", outVKey );
            }
            // Multi-resolvelbe can be counted right away since alone
            numSelectedOptions++;
            break;
          // If state is not selected check if this is conflict which is already 
          // installed or which conflicts with installed thing
          case NOTSELECTED:
            switch (outVKey.getInstalledState())
            {
              case CONFLICTS_WITH_INSTALLED:
                // Prereq conflicts with installed items, count without filtering
                traceAction("...COUNT... Conflict is already conflicts with installed vertices ", outVKey );
                numSelectedOptions++;
                break;
              // If vertex is installed then it's ready conflict do nothing!
              case INSTALLED:
                traceAction("...NOACTION... Conflict is installed ", outVKey);
                break;
              // If the conflict need to be installed
              case NOTINSTALLED:
              case COND_CONFL:
                // And if we are resolvelbe then we can mark resolvereble conflicts!!!
                if (orState == VKey.SelectedState.RESOLVABLE_SELECTION_CANDIDATE)
                {
                  setVertexState(outV, VKey.SelectedState.CONFLICTS);
                  traceAction("...MARK_CONFLICT_CANDIDATE...Marked not selected conflict candidate ", outVKey);
                  // Counted as selected option
                  numSelectedOptions++;
                }
                break;
            } // switch on installed state on conflict
            break;
        } // switch on outV selected state on conflict
      } // If conflict
      // If edge is not conflict
      else
      {
        switch (outVKey.getSelectedState())
        {
          // If vertex is selected and this is not OR creating selected state
          // then set it again. Vertex was selected but in previous sessions
          case SELECTED:
            // Reselect vertex
            if (outVKey.wasStateSetInOp() == false)
            {
              setVertexState(outV, VKey.SelectedState.SELECTED);
              traceAction("...SELECT_CANDIDATE... Re-selecting candidate selected in prior sessions ", outVKey);
            }
            else
            {
              traceAction("...COUNT... Prerequisite is already selected in this session ", outVKey );
            }
            // Multi-resolvelbe can be counted right away since alone
            numSelectedOptions++;
            break;
          // Prerequisite marked as conflict
          case CONFLICTS:
            // Select only if OR is resolvable and prereq was marked in prior sessions
            if (orState == VKey.SelectedState.RESOLVABLE_SELECTION_CANDIDATE &&
                outVKey.wasStateSetInOp() == false)
            {
              setVertexState(outV, VKey.SelectedState.SELECTED);
              traceAction("...SELECT_CANDIDATE... Selecting candidate which was marked as conflict in prior sessions " + outVKey );
              // Vertex is counted
              numSelectedOptions++;
            }
            else
            {
              traceAction("...NO_ACTION... Prerequisite was marked as conflict in this session or it's not unique choice ", outVKey);
            }
            break;
          // If not selected for TINFO type and we are unique resolvable 
          // then select it!!!
          case NOTSELECTED:
            // Only TINFO
            if (outVKey.getType() == VKey.VType.TINFO)
            {
              switch (outVKey.getInstalledState())
              {
                // Prereq is installed count without filtering
                case INSTALLED:
                  traceAction("...COUNT... Prerequisite is already installed ", outVKey );
                  numSelectedOptions++;
                  break;
                // Prereq conflicts with installed items, do nothing!
                case CONFLICTS_WITH_INSTALLED:
                  traceAction("...NOACTION... Prerequisite conflicts with installed vertices ", outVKey );
                  break;
                // If vertex is not installed
                case NOTINSTALLED:
                case COND_CONFL:
                  // Only resolvable OR can select vertex!
                  if (orState == VKey.SelectedState.RESOLVABLE_SELECTION_CANDIDATE)
                  {
                    setVertexState(outV, VKey.SelectedState.SELECTED);
                    traceAction("...SELECT_CANDIDATE... selected unselected prerequisite ", outVKey );
                    // Counted as selected
                    numSelectedOptions++;
                  }
                  else
                  {
                    traceAction("...NOACTION... selected unselected prerequisite ", outVKey );
                  }
                  break;
              }
            } // Only for TINFO
            else
            {
              // Since this is multi-resolvenle we can't do anything cause outVKey can help satisfy OR!
              traceAction("...NOACTION... prerequisite is AND, OR, or UNRESOLVED", outVKey );
            }
            break;
          case RESOLVED_SELECTION_CANDIDATE:
            // If prerequisite is marked as RESOLVED_CANDIDATE then
            // since the entire directed graph was reduced, only one
            // resolvelbe path is possible in directed graph, thus just 
            // increase the count! There there is nothing else to process
            numSelectedOptions++;
            break;
          case RESOLVABLE_SELECTION_CANDIDATE:
            // If OR is not explicitly resolved then we can't process this
            // as a given option since OR_RESOLVABLE can be satisfied with 
            // something else lower in the tree. For that processing would be done
            // in curve where these vertices are the target
            traceAction("...COUNT... selection candidate will be separately processed ", outVKey );
            // But we should unselect previous choice if made
            if (orState == VKey.SelectedState.RESOLVED_SELECTION_CANDIDATE)
            {
              // unselect vertex not needed
              traceAction("Unselecting resolvable vertex not needed for or " + outVKey);
              setVertexState(outV, VKey.SelectedState.NOTSELECTED);
            }
            else
            {
              numSelectedOptions++;
            }
            break;
          case POSSIBLE_SELECTION_CANDIDATE:
            // If prerequisite is possible selection candidate then it should be unselected
            setVertexState(outV, VKey.SelectedState.NOTSELECTED);
            traceAction("...UNSELECT... Unselecting not deterministically resolvable vertex ", outVKey);
            break;
        }
      } // if not conflict edge
    } // foreach outgoing edge
    
    // Now number of options should be:
    //   0 - no options selected ERROR!!!
    //   1 - for RESOLVED_CANDIDATE
    //   1 - for RESOVELABLE_CANDIDATE no other option was counted
    //  >1 - for RESOLVABLE_CANDIDATE, multiple options are selected which 
    //       breaks rule for RESOLVABLE it should be resolvelbe with only
    //       one option ERROR!!!
    if (numSelectedOptions == 0)
    {
      traceAction("ERROR: None of the OR options were selected ", vKey);
      _unresolvedPrereqsErr.add(vertex);
    }
    // If vertex is resolvelbe and multiple options are selected
    else if (orState == VKey.SelectedState.RESOLVABLE_SELECTION_CANDIDATE &&
             numSelectedOptions > 1)
    {
      traceAction("ERROR: More than one options was selected for RESOLVABLE OR ", vKey);
      _allOrsResolved = false;
    }
    else
    {
      traceAction("RESOLVED: OR vertex was resolved ", vKey);
    }
  }


  /** Basically if AND is selected then:
   *   - For UNRESOLVED - found unresolved prerequisites and report error
   *   - For SELECTED   - find if all prerequisites are selected leave
   *                      everything as is. If prerequisite is 
   *                      CONFLICTS then again error should be reported!
   *                      otherwise mark, report error for non-resolvable ones
                          and error for prolematic conflct!
   */
  private void finalizeAndState(TVertex vertex)
  {
    VKey vKey = vertex.getKey();
    assert vKey.getType() == VKey.VType.AND_COND &&
           (vKey.getSelectedState() == VKey.SelectedState.RESOLVED_SELECTION_CANDIDATE ||
            vKey.getSelectedState() == VKey.SelectedState.RESOLVABLE_SELECTION_CANDIDATE) ||
           vKey.getSelectedState() == VKey.SelectedState.SELECTED;
    
    setVertexState(vertex, VKey.SelectedState.SELECTED);
    // Go over all options and count the unresolved ones
    int numUnresolvedOptions = 0;
    for (TEdge outEdge : _graph.getOutgoingEdges(vertex))
    {
      TVertex outV = outEdge.getDest();
      VKey outVKey = outV.getKey();
      // If edge is CONFLICT edge and conflict is satisfied vertex is found then
      // we should pass trough possible states of its destination vertex
      // since we might simply need to ignore it.
      if (outEdge.getKey().getType() == EKey.EType.CONFLICTS)
      {
        assert (outVKey.getType() == VKey.VType.TINFO ||
                outVKey.getType() == VKey.VType.UNRESOLVED);
        // First deal with UNRESOVLED vertex at the end of conflict edge 
        // which is ALWAYS a candidate for selection
        if (outVKey.getType() == VKey.VType.UNRESOLVED)
        {
          setVertexState(outV, VKey.SelectedState.CONFLICTS);
          traceAction("...MARK_CONFLICT_CANDIDATE... Marked UNRESOLVED conflict ", outVKey );
          // Don't process anything else for this vertex
          continue;
        }
        switch (outVKey.getSelectedState())
        {
          // If conflicts are selected in current session we should be 
          // thorough since they might come from an unselected OR tree
          case SELECTED:
            // If prereq was selected in this same session we have conflict!
            // otherwise we can simply unselect
            if (outVKey.wasStateSetInOp())
            {
              // Prereq was marked in this session, thus count without filtering
              traceAction("...ERROR... Found selected conflict ", outVKey);
              numUnresolvedOptions++;
              _selfConflictsErr.add(outV);
            }
            else
            {
              setVertexState(outV, VKey.SelectedState.CONFLICTS);
              traceAction("...MARK_CONFLICT_CANDIDATE... Marked conflict which was selected in prior sessions ", outVKey );
            }
            break;
          // If conflicts were marked previously then they are satisfied.
          // There is something special about resolvable vertex.
          case CONFLICTS:
            // Re-mark conflict which was marked in prior sessions
            if (outVKey.wasStateSetInOp() == false)
            {
              setVertexState(outV, VKey.SelectedState.CONFLICTS);
              traceAction("...MARK_CONFLICT_CANDIDATE... Remarked conflict which was marked in previous sessions ", outVKey );
            }
            else
            {
              traceAction("...NOACTION... Conflict is already marked ", outVKey );
            }
            break;
          // If state is not selected check if this is conflict which is already 
          // installed or which conflicts with installed thing
          case NOTSELECTED:
            switch (outVKey.getInstalledState())
            {
              case CONFLICTS_WITH_INSTALLED:
                // Since installed vertex conflicts with this option we can do nothing!
                traceAction("...NOACTION... Found conflict which conflicts with installed ", outVKey );
                break;
              // Installed conflict can't be resolved, error!
              case INSTALLED:
                traceAction("...ERROR... Found installed conflict ", outVKey);
                numUnresolvedOptions++;
                break;
              // If the conflict need to be installed
              case NOTINSTALLED:
              case COND_CONFL:
                // We can mark it as conflict candidate
                setVertexState(outV, VKey.SelectedState.CONFLICTS);
                traceAction("...MARK_CONFLICT_CANDIDATE... Marked notselected conflict ", outVKey);
                break;
            } // switch on installed state on conflict
            break;
        } // switch on outV selected state on conflict
      } // If conflict
      // If edge is not conflict
      else
      {
        switch (outVKey.getSelectedState())
        {
          // If vertex is selected and this is not OR creating candidate state
          // then set it again. Vertex was selected but in previous sessions
          case SELECTED:
            // This has been selected in previous session reestablish!
            if (outVKey.wasStateSetInOp() == false)
            {
              traceAction("...SELECT_CANDIDATE... Reselecting vertex which was selected in prior sessions ", outVKey);
              setVertexState(outV, VKey.SelectedState.SELECTED);
            }
            else
            {
              traceAction("...NOACTION... Prerequisite is already selected ", outVKey );
            }
            break;
          // If vertex is marked as conflict then it's mandatory selection!
          case CONFLICTS:
            // If this was marked as conflicts in this session then error!
            if (outVKey.wasStateSetInOp())
            {
              traceAction("...ERROR... Found prerequisite which was marked as conflict in this session ", outVKey);
              numUnresolvedOptions++;
              _selfConflictsErr.add(outV);
            }
            else
            {
              setVertexState(outV, VKey.SelectedState.SELECTED);
              traceAction("...SELECT_CANDIDATE... selecting prerequisite which was marked as conflict in prior sessions ", outVKey);
            }
            break;
          // If not selected for TINFO type then select it!!!
          case NOTSELECTED:
            // Only TINFO
            if (outVKey.getType() == VKey.VType.TINFO)
            {
              switch (outVKey.getInstalledState())
              {
                // Prereq is installed, nothing to do
                case INSTALLED:
                  traceAction("...NOACTION... Prerequisite is installed ", outVKey);
                  break;
                // AND is unresolvable and this is not installed and conflicting thing
                case CONFLICTS_WITH_INSTALLED:
                  traceAction("...ERROR... Found prerequisite which conflicts with installed items ", outVKey );
                  numUnresolvedOptions++;
                  break;
                // If vertex is not installed
                case NOTINSTALLED:
                case COND_CONFL:
                  // We can select it and resolve AND!
                  setVertexState(outV, VKey.SelectedState.SELECTED);
                  traceAction("...SELECT_CANDIDATE... selected unselected prerequisite ", outVKey );
                  break;
              }
            } // Only for TINFO
            else
            {
              // Unselected AND, OR or UNRESOLVED prerequisite is an error
              traceAction("...ERROR... found unresolved prerequisite condition ", outVKey );
              numUnresolvedOptions++;
            }
            break;
          case RESOLVED_SELECTION_CANDIDATE:
          case RESOLVABLE_SELECTION_CANDIDATE:
            // Doesn't matter, this will be processed eventually during
            // resolvety graph based on processing of its descendance.
            traceAction("...NOACTION... selection candidate will be separately processed ", outVKey );
            break;
          // If prerequisite is marked as a possible selection candidate
          // then AND is unprocessed. If should be marked as unresolved
          // since all potentiall selection candidates were selected.
          case POSSIBLE_SELECTION_CANDIDATE:
            traceAction("...ERROR... Found not deterministically resolvable vertex ", outVKey);
            numUnresolvedOptions++;
            break;
        }
      } // if not conflict edge
    } // foreach outgoing edge
    
    // If there are unresolved options, mark AND as unresolved.
    if (numUnresolvedOptions > 0)
    {
      traceAction("ERROR: Found ", numUnresolvedOptions, " unresolved options for ", vKey);
      _unresolvedPrereqsErr.add(vertex);
    }
    else
    {
      traceAction("RESOLVED: AND vertex was resolved ", vKey);
    }
  }
  
  private void setVertexState(TVertex vertex, VKey.SelectedState state)
  {
    VKey vKey = vertex.getKey();
    boolean setVertexState = true;
    // If previous state was not SELECTED and we are selecting a prerequisite
    // then add it to the list of selected items. So it can be actually
    // selected in repository.
    if (vKey.getType() == VKey.VType.TINFO &&
        vKey.getSelectedState() != VKey.SelectedState.SELECTED &&
        state == VKey.SelectedState.SELECTED)
    {
      _selectedItemVertices.add(vertex);
      setVertexState = false;
    }
    // If previous state was SELECTED and we are marking it as conflict
    // then add it to the list of prior selected vertices.  So it can be 
    // actually unselected in repository.
    if (vKey.getType() == VKey.VType.TINFO &&
        vKey.getSelectedState() == VKey.SelectedState.SELECTED &&
        state == VKey.SelectedState.CONFLICTS)
    {
      _priorSelectedConflicts.add(vertex);
      setVertexState = false;
    }
    if (setVertexState)
      vKey.setSelectedState(state);
    // Mark vertex as modified for ordering code
    _modifiedVertices.add(vertex);
  }

}
