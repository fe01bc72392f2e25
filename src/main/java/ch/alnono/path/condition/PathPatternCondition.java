/*
 * Parses a path pattern: a leading name, which gives side, square and piece kind; a token
 * sequence; and an optional suffix. It then tests whether the linked path steps of the matching
 * cell fit that sequence. The constructor splits the text at move symbols into PathToken parts.
 * matches first filters on the cell's piece and sign, then matchFrom walks the parts with
 * depth-first backtracking. matchStep and matchMultiple propose candidate links, and findNode
 * checks one link.
 */
package ch.alnono.path.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.util.sync.BoardHelper;
import ch.alnono.pss.query.filter.MatchContext;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PathStep;

public final class PathPatternCondition implements Condition
{
  /**
   * Two-character symbols are listed first, so the regex alternation reads "__" and "_x" as one
   * symbol rather than as two single ones.
   */
  private static final Pattern tokenPattern = Pattern.compile("__|_x|[-_x]");

  private int side;

  private int square;
  // -1: ".a" suffix, -2: ".d" suffix, -3: no suffix, otherwise an index parsed from the ":" suffix
  private int suffixKind;
  private int pieceKind;

  private final List parts;

  public PathPatternCondition(String text)
  {
    side = text.charAt(2) == '1' || text.charAt(2) == '2' ? 0 : 1;
    square = BoardHelper.squareIndex(side, text);

    // pieceKind is 2 or 4 only for these two-letter starts, and 1 otherwise. It narrows the piece
    // checks in matches and the name chosen in toString.
    if (text.startsWith("Kg") || text.startsWith("Rf"))
    {
      pieceKind = 2;
    }
    else if (text.startsWith("Kc") || text.startsWith("Rd"))
    {
      pieceKind = 4;
    }
    else
    {
      pieceKind = 1;
    }

    if (text.endsWith(".a"))
    {
      text = text.substring(0, text.length() - 2);
      suffixKind = -1;
    }
    else if (text.endsWith(".d"))
    {
      text = text.substring(0, text.length() - 2);
      suffixKind = -2;
    }
    else if (text.endsWith(":"))
    {
      // The last four characters, the name and the ':', are parsed. Five are removed, one more for
      // the '.' that toString writes before the name.
      suffixKind = BoardHelper.squareIndex(Indexes.forSide(side), text.substring(text.length() - 4));
      text = text.substring(0, text.length() - 5);
    }
    else
    {
      suffixKind = -3;
    }

    // Tokens start at index 3. The leading characters only fed side, square and pieceKind.
    String pathText = text.substring(3);

    List result = new ArrayList<>();

    // Each token takes the kind of the symbol before it, and text before the first symbol gets a
    // null kind. With nothing between two symbols, only the later one is kept.
    TokenKind prevKind = null;

    Matcher matcher = tokenPattern.matcher(pathText);

    int next = 0;
    // For pathText "-e4xd5", this yields (oneMove, "e4") and then (oneCapture, "d5").
    while (matcher.find(next))
    {
      String sign = matcher.group();

      if (next < matcher.start())
      {
        result.add(new PathToken(side, prevKind, pathText.substring(next, matcher.start())));
      }

      prevKind = TokenKind.fromSymbol(sign);

      next = matcher.start() + sign.length();
    }

    if (pathText.length() > next)
    {
      result.add(new PathToken(side, prevKind, pathText.substring(next)));
    }

    parts = result;
  }

  @Override
  public final boolean matches(MatchContext condition)
  {
    Cell cell = condition.getInput().getCell(side, square);
    // When square differs from the pieceSquares entry for the cell's piece, the pattern does not
    // constrain this cell and counts as matching.
    if (square != Encoding.pieceSquares[cell.getPiece()])
    {
      return true;
    }

    // For squares 0, 2 and 3, the cell's piece must also agree with pieceKind.
    if (square == 0 && Encoding.pieceIndexes[pieceKind] != cell.getPiece())
    {
      return false;
    }

    if (square == 3 && pieceKind == 2 && 31 != cell.getPiece())
    {
      return false;
    }

    if (square == 2 && pieceKind == 4 && 30 != cell.getPiece())
    {
      return false;
    }

    if (suffixKind != -3)
    {
      // ".a" needs a negative sign, ".d" needs any sign but -1, and an index suffix needs the sign
      // to equal that index.
      if (suffixKind == -1 && cell.getSign() >= 0 || suffixKind == -2 && cell.getSign() == -1 || suffixKind >= 0 && cell.getSign() != suffixKind)
      {
        return false;
      }
    }

    return matchFrom(cell, cell.getLink(), 0);
  }

  @Override
  public final String toString()
  {
    // The square is remapped for pieceKind 2 and 4, so the rebuilt name reflects the two letters
    // the constructor read.
    int capturedSequence = square;
    if (pieceKind == 2 && square == 3)
    {
      capturedSequence = 31;
    }
    if (pieceKind == 2 && square == 0)
    {
      capturedSequence = 25;
    }
    if (pieceKind == 4 && square == 2)
    {
      capturedSequence = 30;
    }
    if (pieceKind == 4 && square == 0)
    {
      capturedSequence = 24;
    }

    StringBuilder result = new StringBuilder(NameTable.names[side][capturedSequence].text());

    parts.forEach(result::append);

    if (suffixKind == -2)
    {
      result.append(".d");
    }
    else if (suffixKind == -1)
    {
      result.append(".a");
    }
    else if (suffixKind >= 0)
    {
      result.append(".").append(NameTable.names[Indexes.forSide(side)][suffixKind].text()).append(":");
    }

    return result.toString();
  }

  private boolean matchFrom(Cell cell, Link link, int partIndex)
  {
    // Every part has matched, so the whole pattern holds.
    if (partIndex == parts.size())
    {
      return true;
    }

    // Each candidate link is a position from which the next part is tried. The first full success
    // ends the search.
    Object[] result = matchStep(cell, link, (PathToken) parts.get(partIndex));
    if (result.length == 0)
    {
      return false;
    }

    for (Object next : result)
    {
      if (matchFrom(cell, (Link) next, partIndex + 1))
      {
        return true;
      }
    }

    return false;
  }

  private Object[] matchStep(Cell cell, Link link, PathToken token)
  {
    Object foundObject = null;

    // A null-kind token is the text before the first symbol. It matches either as an optional end
    // or as a promotion rank, and promotion walks forward to the first step whose sign is 2.
    if (token.kind == null)
    {
      if (token.optional && link.next() == null)
      {
        return new Object[]{link};
      }

      if (token.rank >= 2 && Encoding.promotionCodes[cell.getPiece()] == token.rank)
      {
        Link promoted = link;
        while (((PathStep) promoted.value).sign != 2)
        {
          promoted = promoted.next();
        }
        return new Object[]{promoted};
      }
      else
      {
        return new Object[0];
      }
    }

    switch (token.kind)
    {
      // Single-step kinds test only the link right after the current one.
      case oneCapture:
      case oneMove:
      case oneMoveOrCapture:
        foundObject = findNode(cell, link.next(), token);
        return foundObject != null ? new Object[]{foundObject} : new Object[0];

      case multipleMovesOrCaptures:
      case multipleMovesOrCapturesThenCapture:
        return matchMultiple(cell, link, token);
    }

    return new Object[0];
  }

  /**
   * Scans every link after the given one and collects each link that findNode accepts, earliest
   * first. For links L1 to L4 with L2 and L4 accepted, it returns [L2, L4]. The list is created
   * only once a second link is found.
   */
  private Object[] matchMultiple(Cell cell, Link link, PathToken token)
  {
    Object firstFoundObject = null;
    List additionalFoundObjects = null;

    Object foundObject = null;

    Link next = link.next();

    while (next != null)
    {
      foundObject = findNode(cell, next, token);
      if (foundObject != null)
      {
        // Scanning resumes after the node returned, which for a rank token may lie beyond the
        // examined one.
        next = (Link) foundObject;
        if (firstFoundObject == null)
        {
          firstFoundObject = foundObject;
        }
        else
        {
          if (additionalFoundObjects == null)
          {
            additionalFoundObjects = new ArrayList();
            additionalFoundObjects.add(firstFoundObject);
          }
          additionalFoundObjects.add(foundObject);
        }
      }

      next = next.next();
    }

    if (additionalFoundObjects != null)
    {
      return additionalFoundObjects.toArray();
    }
    if (firstFoundObject != null)
    {
      return new Object[]{firstFoundObject};
    }
    return new Object[0];
  }

  /**
   * Returns null on the first failed check, in this order: rank against the piece's promotion
   * code, then capture piece or non-capture, then optional end, then square. Otherwise it returns
   * the node itself, or for a rank token the first node from here whose step sign is 2.
   */
  private static Link findNode(Cell cell, Link node, PathToken token)
  {
    Link promotedNode;

    if (node == null)
    {
      return null;
    }

    if (token.rank >= 2 && Encoding.promotionCodes[cell.getPiece()] != token.rank)
    {
      return null;
    }

    if (token.kind.capturing)
    {
      // Piece -3 accepts any step whose vMt is non-negative, and a piece index must equal vMt
      // exactly.
      if (token.piece == -3 && ((PathStep) node.value).vMt < 0)
      {
        return null;
      }

      if (token.piece >= 0 && ((PathStep) node.value).vMt != token.piece)
      {
        return null;
      }
    }
    else if (token.kind == TokenKind.oneMove && ((PathStep) node.value).vMt >= 0)
    {
      return null;
    }

    // An optional token may match only the last step of the path.
    if (token.optional && node.next() != null)
    {
      return null;
    }

    if (token.square != -1 && token.square != ((PathStep) node.value).sequence)
    {
      return null;
    }

    if (token.rank >= 2)
    {
      promotedNode = node;
      while (promotedNode != null && ((PathStep) promotedNode.value).sign != 2)
      {
        promotedNode = promotedNode.next();
      }
      return promotedNode;
    }
    else
    {
      return node;
    }
  }
}
