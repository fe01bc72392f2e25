/*
 * Runs the partition search for one side, selected by index, over a range of configuration keys
 * taken from entry.keys. Each key that is still pending and accepted by the side's constraint is
 * stored as the side's current key. The side's remaining men are sorted into six type buckets, and
 * the state nodes of slots 8 to 15 are matched to the key's promotions. The key is then applied to
 * the six plans, which are combined and propagated, and context.generateNext is called if nothing
 * failed. The workspace and the template progress and step are restored after every key, and
 * slot.active is false for the whole run.
 */
package ch.alnono.b.c.b.a.partition;

import ch.alnono.solver.strategy.StrategyKey;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.men.ManTypeLookup;
import ch.alnono.cache.paging.SearchNode;
import ch.alnono.search.state.PathPlan;
import ch.alnono.engine.state.MoveContext;
import ch.alnono.pss.search.engine.state.Position;
import ch.alnono.pss.tasks.AbstractPssTask;

import java.util.Arrays;

/**
 * Looks into the design's partition key configurations in the selected range and 
 * validates if its pieces admit of enumeration,
 * ie. that the state machine supports the search. 
 * Then it enumerates the positions that are described by each accepted configuration.
 */
public final class PartitionSearch extends AbstractPssTask
{
  /*
   * I.
   * Internals
   */
  /** per configuration: still worth searching (only used when index != 0) */
  private boolean [] pending;
  
  /*
   * II.
   * Construction
   */
  public PartitionSearch(Position context, int index)
  {
    super(0, context, index);
    /* initialize the plans of this side */
    for (int i=0; i<6; i++)
    {
      // Each of the six plans of this side starts from the initial value the helper supplies for
      // its type number.
      context.planSets[index].plans[i]
                                .prepare(helper.initialFor(i));
    }
    this.buffer.init ();
  }
   
  
  /*
   * III.
   * Execution of the partition enumeration and search routine
   */
  @Override
  public final void run()
  {
    // the slot stays inactive while the partitions are searched
    slot.active = false;
    
    int configSize = entry.keys.size();
    // The pending flags are created on the first run only, and only for side 1, with every entry
    // set to true; they persist across runs, so a key marked false is skipped on every later run.
    if (pending == null && index != 0 )
    {
      pending = new boolean [configSize];
      Arrays.fill (pending, true);
    }

    // These are captured once before the loop, so every configuration starts from the entry
    // progress and step and is reset to them afterwards.
    final int templateSeed1;
    final int templateSeed2;
    {
      templateSeed1 = template.progress;
      templateSeed2 = template.step;
    }
    
    { /* determine the range of configurations to search */
      // The start and end parameters count from 1 and are turned into 0-based indexes; for
      // example, start 3 and end 5 with 10 keys give pass 2 and last 4, so keys 2, 3 and 4 are
      // searched, while a start of 1 or less and an end of Integer.MAX_VALUE leave the full range.
      int pass = 0;
      int last = configSize - 1;
      if (0 == index)
      {
          if (context.parameters.startAtWhitePawnPartitionMatchingNr > 1)
          {
            pass = context.parameters.startAtWhitePawnPartitionMatchingNr - 1;
          }
          if (context.parameters.endAtWhitePawnPartitionMatchingNr < Integer.MAX_VALUE)
          {
            last = Math.min(last, context.parameters.endAtWhitePawnPartitionMatchingNr - 1);
          }
      }
      else
      {
        if (context.parameters.startAtBlackPawnPartitionMatchingNr > 1)
        {
          pass = context.parameters.startAtBlackPawnPartitionMatchingNr - 1;
        }
        if (context.parameters.endAtBlackPawnPartitionMatchingNr < Integer.MAX_VALUE)
        {
          last = Math.min(last, context.parameters.endAtBlackPawnPartitionMatchingNr - 1);
        }
      }

      for (int partitionHypothesis = pass; partitionHypothesis <= last; partitionHypothesis++)
      {
        // For side 0 the pending array is null, and the short-circuit keeps it from being read.
        if (0 == index || pending[partitionHypothesis])
        {
          
          final StrategyKey key = (StrategyKey)entry.keys.get(partitionHypothesis);

          // A null constraint for the side accepts every key.
          if (context.constraints[index] == null || context.constraints[index].accepts(key))
          {
            {
              final Position e = context;
              final int side = index;

              final StrategyKey _key = key;
              final MoveContext _helper = helper;

              final PathPlan[] arr = e.planSets[side].plans;

              // The current key stays set even when the checks below reject this configuration.
              e.currentKeys[side]= key;

              /* free squares grouped by piece type */
              final IntStack[] freeSpacesBySize = new IntStack[6];
              {
                for (int z=0; z<freeSpacesBySize.length; z++)
                {
                  freeSpacesBySize[z] = new IntStack(11);
                }
              }

              // Only men whose bit in removedMask is clear are pushed, each into the bucket of its
              // type from the lookup table.
              for (int i=0; i<8; i++)
              { // iterate over the pawns
                if ((e.board.sideInfo[side].removedMask & (1<<i))==0)
                {
                  freeSpacesBySize[ManTypeLookup.typeOf[side][i]].push(i);
                }
              }

              for (int j=8; j<=15; j++)
              { // iterate over non-pawn pieces
                if ((e.board.sideInfo[side].removedMask & (1<<j))==0)
                {
                  // A promotion entry of -1 means no promotion, and the man is recorded and
                  // bucketed as type 5; a removed man also gets type 5 but goes into no bucket.
                  final int q = _key.promotions[j];
                  if(q==-1)
                  {
                    e.promotionTypes[side][j] = 5;
                    freeSpacesBySize[5].push(j);
                  }
                  else
                  {
                    e.promotionTypes[side][j] = q;
                    freeSpacesBySize[e.promotionTypes[side][j]].push(j);
                  }
                }
                else
                {
                  e.promotionTypes[side][j] = 5;
                }
              }

              boolean failUFKP = false;
              { /* Validate state machine compatibility */
 
                for (int stateIdx=8; stateIdx<=15; stateIdx++)
                {
                  final SearchNode nd = e.state.nodes[side][stateIdx];
                  final int outP = _key.promotions[stateIdx];

                  { // make the state machine compatible with our partition request
                    final SearchNode bit = e.constraints[side] == null ? null : e.constraints[side].bits[stateIdx];
                    // Nodes outside the kept range get a new state, either plain or promoted per
                    // the key, and merged with the constraint node's index when the constraint has
                    // one for this slot.
                    if (nd.index < 34 || nd.index > 289)
                    { /* indices 34..289 keep their state */
                      if (bit==null)
                      {
                        if (outP==-1)
                          nd.selectIndex(SymbolInfo.plainState[stateIdx]);
                        else
                          nd.selectIndex(SymbolInfo.promotedState[stateIdx][outP]);
                      }
                      else
                      {
                        if (outP==-1)
                          nd.selectIndex(SymbolInfo.mergedState[bit.index][SymbolInfo.plainState[stateIdx]]);
                        else
                          nd.selectIndex(SymbolInfo.mergedState[bit.index][SymbolInfo.promotedState[stateIdx][outP]]);
                      }
                    }
                  }

                  // Without a promotion, tag -1 rejects the key and any other negative tag is
                  // reset to -2 and passed to untag. With a promotion, tag -2 or a tag of 0 or
                  // more rejects it.
                  if (outP == -1)
                  {  
                    if (nd.tag == -1)
                    {
                      failUFKP = true;
                      break;
                    }
                    else if (nd.tag < 0)
                    { /* remove the tag from the state machine */
                      final int saved = nd.tag;
                      nd.tag = -2;
                      _helper.untag(stateIdx, saved);
                    }
                  }
                  else
                  {
                    if (nd.tag == -2 || nd.tag >= 0)
                    {
                      failUFKP = true;
                      break;
                    }
                  }
                }
              
                if (failUFKP == false)
                {
                  {
                    // Each plan applies the key, and an exact result of 2 rejects the
                    // configuration; otherwise the plan receives the free slots of its own type
                    // bucket and is attached to the side's state nodes.
                    for (int batchConn=0; batchConn<6; batchConn++)
                    {
                      final PathPlan g = arr[batchConn];
                      if (g.apply(_key, _helper)==2L)
                      {
                        failUFKP = true;
                        break;
                      }
                      g.freeSlots = freeSpacesBySize[batchConn].toArray();
  
                      g.attach(e.state.nodes[side]);
                    }
                  }

                  if (!failUFKP)
                  {
                    failUFKP = (e.planSets[side].combine() & 2L) != 0L;
                  }
                 
                  if (!failUFKP)
                  {
                    /* propagate until nothing changes any more or the template progress is back at its start */
                    final int _seed = template.progress;
                    long netGain;
                    // The loop goes on while some plan reports bit 4 or 8, no plan reports bit 2,
                    // and the template progress or step differs from its value at entry; bit 2
                    // also ends the inner pass early.
                    do 
                    {
                      netGain = 0L;
                      for (int batchConn=0; batchConn<6; batchConn++)
                      {
                        final PathPlan g = template.plans[batchConn];
                        netGain |= g.propagate(helper, false);

                        if ((netGain & 2L) != 0L)
                        {
                          break;
                        }
                      }
                    }
                    while (((netGain & 0xcL) != 0L) && ((netGain & 2L) == 0L) &&
                        (template.progress != templateSeed1 ||
                        template.step != templateSeed2));

                    // The cursor is renewed only when propagation changed the progress and the new
                    // value is below 2.
                    if (_seed != template.progress && template.progress < 2)
                    {
                      cursor.renew(_helper, pssSource, template.progress, template.root.head);
                    }
                    
                    // Only a configuration that propagated without bit 2 is enumerated further; on
                    // failure, side 1 marks it so later runs skip it.
                    if ((netGain & 2L) == 0L)
                    {
                      context.generateNext ();
                    }
                    else if (index!=0)
                    { /* do not try this configuration again */
                      pending[partitionHypothesis] = false;
                    }
                  }
                }
              }
              
              { /* clean the workspace */
                // Cleanup runs for every accepted key, including keys rejected before propagation,
                // so the next key starts from the restored plan snapshots.
                for (int batchConn=0; batchConn<6; batchConn++)
                {
                  template.plans[batchConn].restore(helper.snapshots()[batchConn]);
                }
                template.clearDirty(helper);
                helper.clear();
                buffer.clear();
              }
              
              { /* restore the template progress */
                template.progress = templateSeed1;
                template.step = templateSeed2;
              }
            }
          }
        }
      }
    }
    
    slot.active = true;
  }
}
