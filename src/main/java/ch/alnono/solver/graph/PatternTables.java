/*
 * Constant lookup tables of block sizes and pattern numbers, with no state and no methods.
 */
package ch.alnono.solver.graph;

public final class PatternTables {

  public static final int[] blockSizes={1,2,4,16,32,64,256,512,1024};
  public static final int blockSizeCount=PatternTables.blockSizes.length;
  /**
   * Last valid index into blockSizes, which is 8 for its nine entries.
   */
  public static final int maxBlockIndex=PatternTables.blockSizeCount-1;

  public static final int[][] patternWeights=new int[][] {

    {7,119,1911},
    {273,819,1911}};

  public static final int[][] patternSteps=new int[][] {

    {1,3,7},
    {17,51,119},
    {273,819,1911}};

    }
