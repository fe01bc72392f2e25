package ch.alnono.solver;

import ch.alnono.commons.moves2.Move;
import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.chess.analysis.query.condition.AndNode;
import ch.alnono.chess.analysis.query.condition.LeafNode;
import ch.alnono.chess.analysis.query.condition.Node;
import ch.alnono.chess.analysis.query.condition.OrNode;
import ch.alnono.chess.analysis.query.condition.StrategyConditions;
import ch.alnono.chess.analysis.query.condition.Token;
import ch.alnono.chess.analysis.query.condition.TokenType;
import ch.alnono.path.condition.NegatedCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Parses conditions into nodes.
 */
public final class ConditionParser {

  /**
   * Parses the given rule string into a {@link StrategyConditions} object.
   * 
   * @param line a single line of conditions containing token characters.
   * @param plan the strategy graph passed to the conditions
   * @param plannedMove the move passed to the conditions
   * @return a {@link StrategyConditions} object built from the parsed conditions
   */
  public final StrategyConditions parse(String line, Graph plan, Move plannedMove) {
    // A null line yields conditions with a null root node.
    Node result = null;
    if (line != null) {
      // first we pre-process the line so that we can tokenise by whitespace
      String str = line.trim();
      str = str.replace("\n", " ").replace("\t", " ");
      // Wrapping the whole line in brackets ensures the reduction loop always has a pair to
      // collapse, also for a line such as "(a) AND (b)" that starts with "(".
      str = "(" + str + ")";
      // now we crate tokens by splitting at whitespace and brackets
      List<String> tokenStrings = new ArrayList<>();
      int tokenStart = 0;
      for (int i = 0; i < str.length(); i++) {
        char c = str.charAt(i);
        // Brackets become separate tokens. A space ends the pending token, so "(a b)" gives "(",
        // "a", "b", ")".
        if (c == '(' || c == ')' || c == ' ') {
          String sub = "";
          if (c == '(' || c == ')') {
            sub = str.substring(tokenStart, i).trim();
            if (sub.length() > 0) {
              tokenStrings.add(sub);
            }
            tokenStrings.add(String.valueOf(c));
          } else {
            sub = str.substring(tokenStart, i + 1).trim();
            if (sub.length() > 0) {
              tokenStrings.add(sub);
            }
          }
          tokenStart = i + 1;
        }
      }
      if (tokenStart < str.length()) {
        String sub = str.substring(tokenStart).trim();
        if (sub.length() > 0) {
          tokenStrings.add(sub);
        }
      }
      // map the token strings into a list of tokens
      List<Token> tokens = tokenStrings.stream().map(t -> {
        if (t.equalsIgnoreCase("AND")) {
          return new Token(TokenType.And, null);
        } else if (t.equalsIgnoreCase("OR")) {
          return new Token(TokenType.Or, null);
        } else if (t.equalsIgnoreCase("NOT")) {
          return new Token(TokenType.Not, null);
        } else if (t.equals("(")) {
          return new Token(TokenType.InBracket, null);
        } else if (t.equals(")")) {
          return new Token(TokenType.OutBracket, null);
        } else {
          return new Token(TokenType.Leaf, t);
        }
      }).collect(Collectors.toList());
      // map the token lists to nodes
      List<Node> nodes = tokens.stream().map(t -> {
        if (t.type == TokenType.Leaf) {
          // Operands become conditions, while operators and brackets are kept as LeafNode
          // placeholders.
          return (Node) new NegatedCondition(t.text);
        } else {
          return (Node) new LeafNode(t);
        }
      }).collect(Collectors.toList());
      // now we process the negations
      for (int i = 0; i < nodes.size(); i++) {
        Node n = nodes.get(i);
        // NOT negates the node that follows it, which may be an operand or an opening bracket; a
        // trailing NOT, one followed by a closing bracket, is rejected.
        if (n instanceof LeafNode && ((LeafNode) n).token.type == TokenType.Not) {
          if (i < nodes.size() - 1 && !(nodes.get(i + 1) instanceof LeafNode && ((LeafNode) nodes.get(i + 1)).token.type == TokenType.OutBracket)) {
            n = nodes.get(i + 1);
            n.negate();
            i++;
            continue;
          } else {
            throw new RuntimeException("Unexpected node when parsing user conditions");
          }
        }
      }
      nodes.removeIf(x -> x instanceof LeafNode && ((LeafNode) x).token.type == TokenType.Not);
      // parse bracketed expressions until a single node remains
      int whileloop = 0;
      while (true) {
        if (whileloop++ > 100) {
          throw new RuntimeException("Loop detected while parsing user conditions: " + str);
        }
        final var nodes2 = nodes;
        int bracketStart = -1;
        Node bracketStartNode = null;
        // Each pass finds the first closing bracket and pairs it with the nearest opening bracket
        // before it, so the innermost group is reduced first.
        for (int i = 0; i < nodes2.size(); i++) {
          Node node = nodes2.get(i);
          // kind 5 marks token nodes
          if (node.getKind() == 5 && ((LeafNode) node).token.type == TokenType.InBracket) {
            bracketStartNode = node;
            bracketStart = i;
          } else if (node.getKind() == 5 && ((LeafNode) node).token.type == TokenType.OutBracket) {
            if (bracketStart < 0) {
              continue;
            }
            final var innerValues = nodes2.subList(bracketStart + 1, i);
            boolean hasAnd = false;
            boolean hasOr = false;
            final var nodes3 = new ArrayList<Node>();
            for (int j = 0; j < innerValues.size(); j++) {
              var thisNode = innerValues.get(j);
              // Inside a group, even positions must be operands and odd positions AND or OR.
              // Mixing AND and OR in one group is rejected, so precedence must be made explicit
              // with brackets.
              if (j % 2 == 0) {
                if (!(thisNode instanceof LeafNode)) {
                  nodes3.add(thisNode);
                } else {
                  throw new RuntimeException("Unexpected node when parsing user conditions");
                }
              } else if (thisNode instanceof LeafNode) {
                var v = (LeafNode) thisNode;
                hasOr = hasOr || v.token.type == TokenType.Or;
                hasAnd = hasAnd || v.token.type == TokenType.And;
                if (v.token.type != TokenType.Or && v.token.type != TokenType.And) {
                  throw new RuntimeException("Unexpected node when parsing user conditions");
                }
              } else {
                throw new RuntimeException("Unexpected node when parsing user conditions");
              }
            }
            Node outNode = null;
            if (!hasOr && !hasAnd) {
              // A group with one operand collapses to that operand; an empty group "()" makes
              // nodes3 empty and fails here.
              outNode = nodes3.get(0);
            } else if (hasAnd && !hasOr) {
              outNode = new AndNode(nodes3);
            } else if (hasOr && !hasAnd) {
              outNode = new OrNode(nodes3);
            } else {
              throw new RuntimeException("Unexpected node when parsing user conditions");
            }
            // A NOT placed before the opening bracket is carried over to the reduced group.
            if (bracketStartNode.isNegated()) {
              outNode.negate();
            }
            var list = new ArrayList<Node>(nodes2.subList(0, bracketStart));
            list.add(outNode);
            list.addAll(nodes2.subList(i + 1, nodes2.size()));
            nodes = list;
            break;
          }
        }
        // The loop ends once one node is left. The pass limit of 100 catches input that cannot be
        // reduced, such as unbalanced brackets.
        if (nodes.size() <= 1) {
          result = nodes.get(0);
          break;
        }
      }
    }
    return new StrategyConditions(result, plan, plannedMove);
  }
}
