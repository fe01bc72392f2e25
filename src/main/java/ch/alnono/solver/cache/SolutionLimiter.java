/*
 * Predicate that collects the variations it is tested with into a list, until a count taken from
 * the parameters is reached. clearSolutions empties the list so it can be used again, and
 * getSolutions returns the live list.
 */
package ch.alnono.solver.cache;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.notation.moves.Variation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class SolutionLimiter implements Predicate {
  
  private final List solutions;
  private final AlnonoParameters parameters;
  
  public SolutionLimiter(final AlnonoParameters parameters) {
    this.parameters=parameters;
    solutions=new ArrayList();
    }
  
  public final void clearSolutions() {
    solutions.clear();
    }
  
  public final List getSolutions() {return solutions;}
  
  @Override public final boolean test(final Object object) {
    final Variation v=(Variation)object;
    // Stores the variation while the count already held is at most maxSolutionsPerCook. With a
    // limit of 2, calls made with 0, 1 or 2 stored succeed, and after that false is returned and
    // nothing is added.
    if(this.solutions.size()<=parameters.maxSolutionsPerCook){
      solutions.add(v);
          
      return true;
      }
    else return false;
    }
  
  }
