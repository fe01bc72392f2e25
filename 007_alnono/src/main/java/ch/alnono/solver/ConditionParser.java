/*
 * Turns a user condition string into a ParsedCondition tree in four stages. First it splits the
 * text into tokens at brackets and spaces, then it maps each token to a leaf or an operator
 * marker. Next it folds each "not" into the element after it. Finally it repeatedly replaces the
 * innermost bracket pair with one AND, OR or single node until one node remains. Operators are
 * case-insensitive, and a single bracket level cannot mix "and" with "or".
 */
package ch.alnono.solver;

import ch.alnono.engine.strategy.model.condition.AndNode;
import ch.alnono.engine.strategy.model.condition.ConditionBase;
import ch.alnono.engine.strategy.model.condition.ConditionNode;
import ch.alnono.engine.strategy.model.condition.NodeType;
import ch.alnono.engine.strategy.model.condition.NotNode;
import ch.alnono.engine.strategy.model.condition.OrNode;
import ch.alnono.engine.strategy.model.condition.ParsedCondition;
import ch.alnono.engine.strategy.model.condition.leaf.LeafNode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class ConditionParser {
    /**
     * Null input gives null, which callers treat as no filter; empty or blank input becomes "()"
     * and ends in an IndexOutOfBoundsException from the empty bracket.
     */
    public final ParsedCondition parse(String string) {
        if (string == null) {
            return null;
        }

        string = string.trim();
        string = string.replace("\n", " ");
        string = string.replace("\t", " ");
        // A whole expression is wrapped in one bracket pair so the merge loop always finishes on a
        // single node, also input such as "(a) and (b)" that starts with "(".
        string = "(" + string + ")";

        List<String> tokens = new ArrayList<>();
        int lastAddedIndex = 0;
        // A bracket ends the running token and becomes a token itself, while a space only ends it;
        // e.g. "a and (b or c)" becomes (, a, and, (, b, or, c, ), ).
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '(' || c == ')' || c == ' ') {
                if (c == '(' || c == ')') {
                    String part = string.substring(lastAddedIndex, i).trim();
                    if (part.length() > 0) {
                        tokens.add(part);
                    }
                    tokens.add(String.valueOf(c));
                } else {
                    String part = string.substring(lastAddedIndex, i + 1).trim();
                    if (part.length() > 0) {
                        tokens.add(part);
                    }
                }
                lastAddedIndex = i + 1;
            }
        }

        if (lastAddedIndex < string.length()) {
            String part = string.substring(lastAddedIndex).trim();
            if (part.length() > 0) {
                tokens.add(part);
            }
        }

        List<ConditionNode> nodes = tokens.stream().map(t -> {
            if (t.equalsIgnoreCase("and")) {
                return new ConditionNode(NodeType.And, null);
            } else if (t.equalsIgnoreCase("or")) {
                return new ConditionNode(NodeType.Or, null);
            } else if (t.equalsIgnoreCase("not")) {
                return new ConditionNode(NodeType.Not, null);
            } else if (t.equals("(")) {
                return new ConditionNode(NodeType.InBracket, null);
            } else if (t.equals(")")) {
                return new ConditionNode(NodeType.OutBracket, null);
            } else {
                return new ConditionNode(NodeType.Leaf, t);
            }
        }).collect(Collectors.toList());

        // Every non-leaf token, operators and brackets alike, is wrapped in a NotNode holding its
        // ConditionNode; later stages tell them apart by that node's type.
        List<ConditionBase> parts = nodes.stream().map(n -> {
            if (n.type == NodeType.Leaf) {
                return new LeafNode(n.value);
            }

            return new NotNode(n);
        }).collect(Collectors.toList());

        // Now that the parts are constructed, check for NOT parts and create NOT operations
        for (int i = 0; i < parts.size(); i++) {
            ConditionBase node = parts.get(i);

            if (node instanceof NotNode) {
                NotNode n = (NotNode)node;
                // A "not" token negates whatever follows it, a leaf or an opening bracket; a
                // trailing "not", one followed by a closing bracket, is rejected.
                if (n.node.type == NodeType.Not) {
                    if (i < parts.size() - 1 && !(parts.get(i + 1) instanceof NotNode && ((NotNode)parts.get(i + 1)).node.type == NodeType.OutBracket)) {
                        // Skipping past the negated element keeps the loop from examining it as
                        // the next candidate.
                        i++;
                        node = parts.get(i);
                        node.negate();
                    } else {
                        throw new RuntimeException("Unexpected node when parsing user conditions");
                    }
                }
            }
        }
        // With their targets negated, the "not" markers carry nothing more and are dropped.
        parts.removeIf((ConditionBase node) -> {
            if (node instanceof NotNode) {
                NotNode n = (NotNode)node;
                if (n.node.type == NodeType.Not) {
                    return true;
                }
            }
            return false;
        });

        // Merge parts in brackets, one innermost bracket pair per pass
        int loopCount = 0;
        do {
            // Each pass merges one pair, so the limit allows 101 passes before throwing.
            if (loopCount++ > 100) {
                throw new RuntimeException("Loop detected while parsing user conditions: " + string);
            }

            int inBracketIndex = -1;
            ConditionBase bracketNode = null;
            int loopIndex = 0;
            for (ConditionBase node : parts) {
                // bracketNode and inBracketIndex follow the latest opening bracket, so at the
                // first closing bracket they mark the innermost pair.
                if (node.getKind() == 5 && ((NotNode)node).node.type == NodeType.InBracket) {
                    bracketNode = node;
                    inBracketIndex = loopIndex;
                } else if (node.getKind() == 5 && ((NotNode)node).node.type == NodeType.OutBracket && inBracketIndex >= 0) {
                    List<ConditionBase> content = parts.subList(inBracketIndex + 1, loopIndex);
                    ConditionBase newNode = null;

                    // What kind of brackets?
                    boolean hasOr = false;
                    boolean hasAnd = false;
                    List<ConditionBase> andOrParts = new ArrayList<>();
                    for (int ai = 0; ai < content.size(); ai++) {
                        ConditionBase cb = content.get(ai);
                        // Content must alternate operand, operator, operand: even positions hold
                        // leaves or merged nodes, and odd positions hold And or Or markers.
                        if (ai % 2 == 0) {
                            if (cb instanceof NotNode) {
                                throw new RuntimeException("Unexpected node when parsing user conditions");
                            }
                            andOrParts.add(cb);
                        } else {
                            if (cb instanceof NotNode) {
                                NotNode no = (NotNode)cb;
                                hasOr |= no.node.type == NodeType.Or;
                                hasAnd |= no.node.type == NodeType.And;

                                if (no.node.type != NodeType.Or && no.node.type != NodeType.And) {
                                    throw new RuntimeException("Unexpected node when parsing user conditions");
                                }
                            } else {
                                throw new RuntimeException("Unexpected node when parsing user conditions");
                            }
                        }
                    }

                    // e.g. (b or c) gives andOrParts [b, c] and an OrNode, while (a and b or c)
                    // sets both flags and throws.
                    if (!hasAnd && !hasOr) {
                        newNode = andOrParts.get(0); // Only one node in there (no and/or so return first node)
                    } else if (hasAnd) {
                        if (hasOr) {
                            throw new RuntimeException("Unexpected node when parsing user conditions");
                        }
                        newNode = new AndNode(andOrParts);
                    } else {
                        newNode = new OrNode(andOrParts);
                    }

                    // A "not" before an opening bracket was stored on the bracket marker, so it
                    // moves onto the merged node here.
                    if (bracketNode.isNegated()) {
                        newNode.negate();
                    }

                    // The pair and its content are replaced by the one node, and the pass stops
                    // because the indexes no longer match the new list.
                    List<ConditionBase> newList = new ArrayList<>(parts.subList(0, inBracketIndex));
                    newList.add(newNode);
                    newList.addAll(parts.subList(loopIndex + 1, parts.size()));
                    parts = newList;
                    break;
                }
                loopIndex++;
            }
        } while (parts.size() > 1);

        // The last part is the whole tree, since the outer wrapping brackets are merged last.
        return new ParsedCondition(parts.get(0));
    }
}
