package ch.alnono.search.graph;

import ch.alnono.commons.lists.Link;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.pss.state.PssState;
import ch.alnono.solver.core.model.graph.arcs.Arc2;

/**
 * Makes the SPP nodes of one side (color) and numbers them: index is the number of the last node
 * (Spp.cost), sppArray the nodes by number, arcArray the vertices by key, mask0/mask1 the numbers
 * that have an arrival/leaving vertex; sppCount counts the nodes made since the last reset.
 */
public final class SppPool {

  public final int color;
  public final Spp[] sppArray;
  public final Arc2[] arcArray;
  public int index;
  public long mask0;
  public long mask1;
  public int sppCount;
  /** Shared by the two pools of an engine; queue is its name in ChannelRouter. */
  public final HurdlePool chainCache;
  public final HurdlePool queue;

  /**
   * index starts at -1 so the first linked node gets number 0.
   */
  public SppPool(final int color,final HurdlePool pool) {
    this.color=color;
    this.sppArray=new Spp[128];
    // Keys are level*128 plus 0..63 for incoming vertices or 64..127 for outgoing ones, so
    // level must be 0 or 1 to stay within 256.
    this.arcArray=new Arc2[128*2];
    this.chainCache=pool;
    this.queue=pool;
    // Registers this pool in the shared HurdlePool's pools array under its color; a later pool of
    // the same color takes its place there.
    pool.pools[color]=this;
    this.reset();
    }

  /**
   * Numbering restarts at 0 and both lookup tables empty; queued belongs to the shared HurdlePool,
   * so resetting either pool clears it for the other as well.
   */
  public final void reset() {
    this.index=-1;
    this.sppCount=0;
    this.mask0=0L;
    this.mask1=0L;
    // Otherwise lookups by number or key would find nodes not linked since this reset.
    java.util.Arrays.fill(this.sppArray,null);
    java.util.Arrays.fill(this.arcArray,null);
    this.chainCache.queued.clear();
    }

  /**
   * Chains the nodes in list order into one vertex path and gives each a number that continues
   * from earlier links. More than 64 nodes overflow the masks.
   */
  public final void link(final SppList list) {

    Link node;
    Arc2 previousVertex=null;
    Spp currentNode;

    // Local to one call: blockingMask and blockedMask cover only nodes of this list, though their
    // bits use the pool-wide numbers.
    long prefixMask=0l;

    for(node=list.head;node!=null;node=node.getNext()){
      currentNode=(Spp)node.value;

      currentNode.cost=++this.index;

      // On a one-node list the node is both head and tail, so both keys are -1, nothing goes into
      // arcArray and neither mask gets its bit.
      final boolean isTail=(node==list.tail);

      // the first node has no incoming vertex, the last one no outgoing vertex
      if(previousVertex==null){
        currentNode.forwardArcs.node=-1;
        currentNode.forwardArcs.prev=null;
        currentNode.backwardArcs.prev=null;
        }
      else{
        // For example a node at level 1 with number 5 gets 128+5 = 133.
        currentNode.forwardArcs.node=(currentNode.level<<7)+currentNode.cost;
        previousVertex.next=currentNode.forwardArcs;
        currentNode.forwardArcs.prev=previousVertex;
        }

      if(isTail){
        currentNode.backwardArcs.node=-1;
        currentNode.forwardArcs.next=null;
        currentNode.backwardArcs.next=null;
        }
      else{
        // The +64 keeps outgoing slots apart from incoming ones; level 1, number 5 gives 197.
        currentNode.backwardArcs.node=(currentNode.level<<7)+64+currentNode.cost;
        currentNode.forwardArcs.next=currentNode.backwardArcs;
        currentNode.backwardArcs.prev=currentNode.forwardArcs;
        }

      // blockingMask holds only earlier nodes; blockedMask below also includes this node. For
      // number 2 these are 3 and 7.
      currentNode.blockingMask=prefixMask;

      if(node!=list.head){
        // mask0 marks nodes with a predecessor and mask1 nodes with a successor; the masks are
        // never cleared here, so they build up across calls.
        this.mask0|=1l<<this.index;
        this.arcArray[currentNode.forwardArcs.node]=currentNode.forwardArcs;
        }
      if(node!=list.tail){
        this.mask1|=1l<<this.index;
        this.arcArray[currentNode.backwardArcs.node]=currentNode.backwardArcs;
        }

      prefixMask=prefixMask|(1l<<this.index);
      currentNode.blockedMask=prefixMask;

      // Numbers index sppArray directly, so they must stay below its length of 128.
      this.sppArray[this.index]=currentNode;
      // The next node's incoming vertex is attached after this node's outgoing vertex.
      previousVertex=currentNode.backwardArcs;
      }
    }

  /**
   * A new node at the end of the list, for a piece code (its slot is Symbol.levels[piece]). A
   * hostFlag of -3 means no captured piece; promotionFlag is the node's kind.
   */
  public final Link newSpp(final int piece,final int square,final int hostFlag,final int promotionFlag,final SppList target) {
    Link node=target.acquire();
    ((Spp)node.value).init(this.color,Symbol.levels[piece],square,((hostFlag==-3)?(-1):(hostFlag)),promotionFlag);
    // Counts nodes made here, whether or not link later numbers them.
    this.sppCount++;
    return node;
    }

  /**
   * Same as newSpp, with square, promotion and capture taken from a path state, which the node
   * keeps as its chain; a vMt of -3 maps to -1.
   */
  public final Link newSppFromChain(final int piece,final Link source,final SppList target) {
    // The source link's value must be a PssState; its sequence, vMt and sign fill square, hostFlag
    // and promotionFlag.
    final PssState state=(PssState)source.value;
    Link node=this.newSpp(piece,state.sequence,state.vMt,state.sign,target);
    ((Spp)node.value).chain=state;
    return node;
    }

  /**
   * Inserts right after target in the same list, always with no captured piece.
   */
  public final Link insertSpp(final int piece,final int square,final int hostFlag,final int promotionFlag,final Link target) {
    // The new node goes into target's own list, not one chosen by the caller.
    Link node=target.getOwner().insertAfter(target);
    ((Spp)node.value).init(this.color,Symbol.levels[piece],square,-1,promotionFlag);
    this.sppCount++;
    return node;
    }
  }
