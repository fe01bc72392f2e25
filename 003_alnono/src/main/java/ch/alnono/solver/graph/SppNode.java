package ch.alnono.solver.graph;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.board.Squares;
import ch.alnono.flow.cooking.search.pss.PromotionNames;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.flow.graph.Vertex;

public final class SppNode implements Copyable {

  public int level;
  public int typeIndex;
  public int variant;
  public int promotion;
  public int xIndex;
  public int iffMax;

  public final Vertex forwardEdges;
  public final Vertex backwardEdges;

  public int lowerBound;
  public int upperBound;
  public int extra;

  public int index;
  public Node listLink;
  public int flags;
  public long prefixMask;
  public long lowMask;
  public int depth;
  public int rank;

  public int counter;
  public final StateTriple stateA;
  public final StateTriple stateB;
  public final StateTriple stateC;
  public PssNode cookingState;

  /**
   * Each node owns an incoming and an outgoing vertex joined by a fixed connection, so a path
   * through the node runs forward then backward.
   */
  public SppNode() {
    this.forwardEdges=new Vertex(this,true);
    this.backwardEdges=new Vertex(this,false);
    this.forwardEdges.connectFixed(this.backwardEdges);

    this.stateA=new StateTriple();
    this.stateB=new StateTriple();
    this.stateC=new StateTriple();
    }
  
  /**
   * The +1 counts both ends, so equal markers give a distance of 1.
   */
  public final int levelDistance(final SppNode target) {
    return this.backwardEdges.marker-target.forwardEdges.marker+1;
    }

  public final void clearEdges() {
    this.forwardEdges.reset();
    this.backwardEdges.reset();
    }

  /**
   * Values at or above 2147483547 count as no limit; createNode sets Integer.MAX_VALUE. Flag bit 4
   * overrides this.
   */
  public final boolean isUnbounded() {
    return(this.iffMax>=2147483547&&(this.flags&4)==0);
    }

  public final String describe() {

    return(
      "["+PieceTable.pieces[this.level][this.typeIndex].plain()+"]"
      +((this.xIndex>=0)
        ?("x["+PieceTable.pieces[BoardConstants.opposite[this.level]][this.xIndex].plain()+"]")
        :("-"))
      +Squares.squareName(this.variant)
      +((this.promotion==0)
        ?("")
        :((this.promotion==1)
          ?(".possiblyPromoting")
          :(".promoting"))));
    }

  @Override public final String toString() {

    return(
      BoardConstants.sideName(this.level)
      +"SPP ["
      +((this.iffMax<2147483547)?("iffM <= "+this.iffMax+", "):(""))
      +"["+PieceTable.pieces[this.level][this.typeIndex].plain()+"]"
      +((this.xIndex>=0)
        ?("x["+PieceTable.pieces[BoardConstants.opposite[this.level]][this.xIndex].plain()+"]")
        :("-"))
      +Squares.squareName(this.variant)
      +" "
      +PromotionNames.names[this.promotion]
      +". "
      +this.forwardEdges.describe()+", "+this.backwardEdges.describe()
      +"]");
    }

  /**
   * Uses only iffMax, promotion, variant and xIndex, matching equals; level, typeIndex and edges
   * play no part.
   */
  @Override public final int hashCode() {

    final int prime=31;
    int result=1;
    result=prime*result+this.iffMax;
    result=prime*result+this.promotion;
    result=prime*result+this.variant;
    result=prime*result+this.xIndex;
    return result;
    }

  /**
   * Nodes of different sides or piece types still compare equal when these four fields match.
   */
  @Override public final boolean equals(final Object object) {

    if(this==object) return true;
    if(object==null) return false;
    if (this.getClass()!=object.getClass()) return false;

    SppNode t=(SppNode)object;

    if (this.iffMax!=t.iffMax) return false;
    if (this.promotion!=t.promotion) return false;
    if (this.variant!=t.variant) return false;
    if (this.xIndex!=t.xIndex) return false;
    return true;
    }

  /**
   * Copying is not supported and always throws.
   */
  @Override public final void copyTo(final Copyable item){
    SppNode copy=(SppNode)item;
    throw new UnsupportedOperationException();
    }

  }
