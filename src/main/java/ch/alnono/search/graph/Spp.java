package ch.alnono.search.graph;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.bits.mutable.MutableLong;
import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.indexed.bits.BitMask;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.board.Squares;
import ch.alnono.flow.cooking.search.pss.PromotionNames;
import ch.alnono.pss.state.PssState;
import ch.alnono.solver.core.model.graph.arcs.Arc2;

/**
 * A node of a line (SPP): the square gIndex a piece (slot fIndex of side level) stands on, with its
 * arrival vertex forwardArcs and its leaving vertex backwardArcs (see CONVENTIONS.md). The callers
 * name some fields otherwise: init sets square, side/layer, pieceIndex/originIndex/slot, piece,
 * reach and leave together with gIndex, level, fIndex, hIndex, forwardArcs and backwardArcs.
 */
public final class Spp implements Copyable {

  /**
   * Side, slot of the piece (0 to 15), square, sign of the step (PssState.sign: 0 none, 1 possibly
   * promoting, 2 promoting), captured piece (-1 none).
   */
  public int level;
  public int fIndex;
  public int gIndex;
  public int kind;
  public int hIndex;
  /** Free moves of the side up to which the node must be passed; 2147483547 or more: always. */
  public int iffMax;

  /** Arrival and leaving vertices (leave and reach are other names of them, in that order). */
  public final Arc2 forwardArcs;
  public final Arc2 backwardArcs;

  /** Lower and upper bound of the moves of the step to this node, and the slack between them. */
  public int sppCount;
  public int nCount;
  public int oCount;

  /** Number of the node in its SppPool. */
  public int cost;
  public Link nextSpp;
  public int flags;
  public long blockedMask;
  public long blockingMask;
  public int depth;
  public int rank;

  public int vCount;
  public final SquareSets ats0;
  public final SquareSets ats1;
  public final SquareSets ats2;
  public PssState chain;

  public int square, side, pieceIndex, originIndex, slot, piece, layer;
  public final Arc2 reach;
  public final Arc2 leave;
  public int pCount, rCount, linkedIndex, blockerIndex, nodeIndex, targetSlot, partnerPiece, pendingCount;
  public int skipCount, stepCount, distance, status, phase, minBucket, captureState, bound, slack, span;
  public long mask0, mask1;
  /**
   * Hurdles (HurdlePool numbers): blockers those that hold back the arrival at this node, mask0 those
   * the arrival here clears; achSq the squares past a hurdle's square on a mover's way here.
   */
  public final BitMask blockers=new BitMask(0L);
  public final SquareMask achSq=new SquareMask();

  /**
   * Each node owns an incoming and an outgoing vertex joined by a fixed connection, so a path
   * through the node runs forward then backward.
   */
  public Spp() {
    this.forwardArcs=new Arc2(this,false);
    this.backwardArcs=new Arc2(this,true);
    this.forwardArcs.connectFixed(this.backwardArcs);
    // reach is the same object as backwardArcs, and leave is the same object as forwardArcs.
    this.reach=this.backwardArcs;
    this.leave=this.forwardArcs;

    this.ats0=new SquareSets();
    this.ats1=new SquareSets();
    this.ats2=new SquareSets();
    }

  /**
   * Sets the identity of the node (a captured piece of -1 for none, kind the sign: 2 a promotion)
   * and clears the rest.
   */
  public final void init(int side, int slot, int square, int captured, int kind) {
    // The alias fields are plain int copies, not views. Writing one later does not change its
    // partners.
    this.level=this.side=this.layer=side;
    this.fIndex=this.pieceIndex=this.originIndex=this.slot=slot;
    this.gIndex=this.square=square;
    this.hIndex=this.piece=captured;
    this.kind=kind;
    // Integer.MAX_VALUE is above 2147483547, so a fresh node is unbounded unless flag bit 4 is set
    // later.
    this.iffMax=Integer.MAX_VALUE;
    this.clearEdges();
    // Zeroing flags also clears the junction bit (2) and the bound override (4).
    this.sppCount=this.nCount=this.oCount=this.flags=this.cost=this.vCount=0;
    this.chain=null;
    this.nextSpp=null;
    this.pCount=this.rCount=this.pendingCount=this.skipCount=this.stepCount=this.distance=this.status=this.phase=0;
    // These start at -1 rather than 0, unlike the counters around them.
    this.linkedIndex=this.blockerIndex=this.nodeIndex=this.targetSlot=this.partnerPiece=-1;
    this.minBucket=this.captureState=this.bound=this.slack=this.span=0;
    this.mask0=this.mask1=this.blockedMask=this.blockingMask=0L;
    this.blockers.bits=this.achSq.squares=0L;
    this.ats0.clear();
    this.ats1.clear();
    this.ats2.clear();
    }

  /**
   * The +1 counts both ends, so equal markers give a distance of 1.
   */
  public final int distanceTo(final Spp target) {
    // Example: backwardArcs.count 7 and target.forwardArcs.count 5 give 3.
    return this.backwardArcs.count-target.forwardArcs.count+1;
    }

  public final void clearEdges() {
    this.forwardArcs.reset();
    this.backwardArcs.reset();
    }

  /**
   * Values at or above 2147483547 count as no limit; init sets Integer.MAX_VALUE. Flag bit 4
   * overrides this.
   */
  public final boolean isUnbounded() {
    // Example: iffMax 2147483547 is unbounded with flags 0, but bounded once flag bit 4 is set.
    return(this.iffMax>=2147483547&&(this.flags&4)==0);
    }

  /** A node where the path was extended (flag 2). */
  public final boolean isJunction() {
    return (this.flags&2)!=0;
    }

  public final String describe() {

    // Any kind other than 0 or 1 prints as .promoting.
    return(
      "["+PieceTable.pieces[this.level][this.fIndex].plain()+"]"
      +((this.hIndex>=0)
        ?("x["+PieceTable.pieces[BoardConstants.opposite[this.level]][this.hIndex].plain()+"]")
        :("-"))
      +Squares.squareName(this.gIndex)
      +((this.kind==0)
        ?("")
        :((this.kind==1)
          ?(".possiblyPromoting")
          :(".promoting"))));
    }

  @Override public final String toString() {

    // The iffMax part appears only below 2147483547, whatever flag bit 4 says. kind must be a
    // valid index into PromotionNames.names.
    return(
      BoardConstants.sideName(this.level)
      +"SPP ["
      +((this.iffMax<2147483547)?("iffM <= "+this.iffMax+", "):(""))
      +"["+PieceTable.pieces[this.level][this.fIndex].plain()+"]"
      +((this.hIndex>=0)
        ?("x["+PieceTable.pieces[BoardConstants.opposite[this.level]][this.hIndex].plain()+"]")
        :("-"))
      +Squares.squareName(this.gIndex)
      +" "
      +PromotionNames.names[this.kind]
      +". "
      +this.forwardArcs.describe()+", "+this.backwardArcs.describe()
      +"]");
    }

  /**
   * Uses only iffMax, kind, gIndex and hIndex, matching equals; level, fIndex and edges play no
   * part.
   */
  @Override public final int hashCode() {

    final int prime=31;
    int result=1;
    result=prime*result+this.iffMax;
    result=prime*result+this.kind;
    result=prime*result+this.gIndex;
    result=prime*result+this.hIndex;
    return result;
    }

  /**
   * Nodes of different sides or piece types still compare equal when these four fields match.
   */
  @Override public final boolean equals(final Object object) {

    if(this==object) return true;
    if(object==null) return false;
    // Spp is final, so this test rejects the same objects instanceof would.
    if (this.getClass()!=object.getClass()) return false;

    Spp t=(Spp)object;

    if (this.iffMax!=t.iffMax) return false;
    if (this.kind!=t.kind) return false;
    if (this.gIndex!=t.gIndex) return false;
    if (this.hIndex!=t.hIndex) return false;
    return true;
    }

  /**
   * Copying is not supported and always throws.
   */
  @Override public final void copyTo(final Copyable item){
    Spp copy=(Spp)item;
    // The cast runs first, so a non-Spp argument fails with ClassCastException rather than
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
    }

  public static final class SquareMask {
    public long squares;
    }

  /** Square sets of a node by bucket (values, entries, levels and bySide are one array). */
  public static final class SquareSets {
    /**
     * A single array of eight holders serves all four names, so a write through one name shows in
     * the other three.
     */
    public final MutableLong[] values=new MutableLong[8], entries=values, levels=values, bySide=values;

    SquareSets() {
      // Each slot gets its own holder so that clear can zero the values in place.
      for (int i=0;i<values.length;i++) values[i]=new MutableLong(0L);
      }

    final void clear() {
      for (MutableLong v:values) v.value=0L;
      }
    }
  }
