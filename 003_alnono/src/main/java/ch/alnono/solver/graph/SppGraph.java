package ch.alnono.solver.graph;

import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.flow.graph.Vertex;

public final class SppGraph {

  private final int level;
  public final SppNode[] nodes;
  private Vertex[] linksByIndex;
  public int nodeCount;
  private long upMask;
  private long downMask;

  /**
   * nodeCount starts at -1 so the first linked node gets index 0.
   */
  public SppGraph(final int level) {
    this.level=level;
    this.nodes=new SppNode[64];
    // Indices are level*128 plus 0..63 for incoming vertices or 64..127 for outgoing ones, so
    // level must be 0 or 1 to stay within 256.
    this.linksByIndex=new Vertex[128*2];
    this.nodeCount=-1;
    }

  /**
   * Chains the nodes in list order into one vertex path and gives each an index that continues
   * from earlier links. More than 64 nodes overflow nodes and the masks.
   */
  public final void link(final ProbabilityState list) {

    Node node;
    Vertex previousVertex=null;
    SppNode currentNode;

    long prefixMask=0l;

    for(node=list.head;node!=null;node=node.getNext()){
      currentNode=(SppNode)node.value;

      currentNode.index=++this.nodeCount;

      final boolean isTail=(node==list.tail);

      // the first node has no incoming vertex, the last one no outgoing vertex
      if(previousVertex==null){
        currentNode.forwardEdges.index=-1;
        currentNode.forwardEdges.predecessor=null;
        currentNode.backwardEdges.predecessor=null;
        }
      else{
        // For example a node at level 1 with index 5 gets 128+5 = 133.
        currentNode.forwardEdges.index=(currentNode.level<<7)+currentNode.index;
        previousVertex.next=currentNode.forwardEdges;
        currentNode.forwardEdges.predecessor=previousVertex;
        }

      if(isTail){
        currentNode.backwardEdges.index=-1;
        currentNode.forwardEdges.next=null;
        currentNode.backwardEdges.next=null;
        }
      else{
        // The +64 keeps outgoing slots apart from incoming ones; level 1, index 5 gives 197.
        currentNode.backwardEdges.index=(currentNode.level<<7)+64+currentNode.index;
        currentNode.forwardEdges.next=currentNode.backwardEdges;
        currentNode.backwardEdges.predecessor=currentNode.forwardEdges;
        }

      // lowMask holds only earlier nodes; prefixMask below also includes this node. For index 2
      // these are 3 and 7.
      currentNode.lowMask=prefixMask;

      if(node!=list.head){
        // upMask marks nodes with a predecessor and downMask nodes with a successor; the masks are
        // never cleared here, so they build up across calls.
        this.upMask|=1l<<this.nodeCount;
        this.linksByIndex[currentNode.forwardEdges.index]=currentNode.forwardEdges;
        }
      if(node!=list.tail){
        this.downMask|=1l<<this.nodeCount;
        this.linksByIndex[currentNode.backwardEdges.index]=currentNode.backwardEdges;
        }

      prefixMask=prefixMask|(1l<<this.nodeCount);
      currentNode.prefixMask=prefixMask;

      this.nodes[this.nodeCount]=currentNode;
      // The next node's incoming vertex is attached after this node's outgoing vertex.
      previousVertex=currentNode.backwardEdges;
      }
    }

  /**
   * Reuses a pooled node, so every field that could hold stale values is reset. A hostFlag of -3
   * means no captured piece.
   */
  public final Node createNode(final int piece,final int square,final int hostFlag,final int promotionFlag,final ProbabilityState target) {
    Node node;
    ((SppNode)(node=target.acquire()).value).level=this.level;
    ((SppNode)node.value).typeIndex=Symbol.levels[piece];
    ((SppNode)node.value).variant=square;
    ((SppNode)node.value).promotion=promotionFlag;
    ((SppNode)node.value).xIndex=((hostFlag==-3)?(-1):(hostFlag));
    ((SppNode)node.value).iffMax=Integer.MAX_VALUE;
    ((SppNode)node.value).clearEdges();
    ((SppNode)node.value).upperBound=0;
    ((SppNode)node.value).extra=0;
    ((SppNode)node.value).flags=0;

    ((SppNode)node.value).stateA.resetNodes();
    ((SppNode)node.value).stateB.resetNodes();
    ((SppNode)node.value).stateC.resetNodes();

    ((SppNode)node.value).counter=0;
    ((SppNode)node.value).cookingState=null;
    return node;
    }

  /**
   * Same reset as createNode, with square, promotion and capture taken from a PssNode; a vMt of -3
   * maps to -1.
   */
  public final Node createNodeFrom(final int piece,final Node source,final ProbabilityState target) {
    Node node;
    ((SppNode)(node=target.acquire()).value).level=this.level;
    ((SppNode)node.value).typeIndex=Symbol.levels[piece];
    ((SppNode)node.value).variant=((PssNode)source.value).square;
    ((SppNode)node.value).promotion=((PssNode)source.value).sign;
    ((SppNode)node.value).xIndex=((((PssNode)source.value).vMt==-3)?(-1):(((PssNode)source.value).vMt));
    ((SppNode)node.value).iffMax=Integer.MAX_VALUE;
    ((SppNode)node.value).clearEdges();
    ((SppNode)node.value).upperBound=0;
    ((SppNode)node.value).extra=0;
    ((SppNode)node.value).flags=0;

    ((SppNode)node.value).stateA.resetNodes();
    ((SppNode)node.value).stateB.resetNodes();
    ((SppNode)node.value).stateC.resetNodes();

    ((SppNode)node.value).counter=0;
    ((SppNode)node.value).cookingState=null;
    return node;
    }

  /**
   * Inserts right after target in the same list, always with no captured piece.
   */
  public final Node createNodeAfter(final int piece,final int square,final int hostFlag,final int promotionFlag,final Node target) {
    Node node;
    ((SppNode)(node=target.getOwner().insertAfter(target)).value).level=this.level;
    ((SppNode)node.value).typeIndex=Symbol.levels[piece];
    ((SppNode)node.value).variant=square;
    ((SppNode)node.value).promotion=promotionFlag;
    ((SppNode)node.value).xIndex=-1;
    ((SppNode)node.value).iffMax=Integer.MAX_VALUE;
    ((SppNode)node.value).clearEdges();
    ((SppNode)node.value).upperBound=0;
    ((SppNode)node.value).extra=0;
    ((SppNode)node.value).flags=0;

    ((SppNode)node.value).stateA.resetNodes();
    ((SppNode)node.value).stateB.resetNodes();
    ((SppNode)node.value).stateC.resetNodes();

    ((SppNode)node.value).counter=0;
    ((SppNode)node.value).cookingState=null;
    return node;
    }
  }
