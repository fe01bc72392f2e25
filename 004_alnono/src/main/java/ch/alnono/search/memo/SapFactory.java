/*
 * Supplies the move-filtered SapTables for a position. prepare sorts the supplier's moves into
 * four filtered Positions and installs, in tables[1] to tables[4], a SapTable built over the
 * matching graph in source.nodes. Each table is memoised per distinct filtered move set in its own
 * map, so a repeated position reuses a table instead of rerunning its per-square flood. tables[5]
 * and tables[6] are built once in the constructor over empty Positions, and tables[0] is never
 * set.
 */
package ch.alnono.search.memo;

import ch.alnono.app.pathing.PieceAttacks;
import ch.alnono.chess.moves.Move;
import ch.alnono.chess.moves.Position;
import ch.alnono.commons.code.SymbolInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SapFactory {
    private PieceAttacks source;
    /**
     * Piece index that each move's piece is compared with; it is taken from fm.square.
     */
    private int mode;     
    /**
     * Until prepare has run, tables[1] to tables[4] are null.
     */
    public final SapTable[] tables;
    private final Position allGen;
    private final Position captureGen;
    private final Position checkGen;
    private final Position promoGen;
    private final Map firstCache;    
    private final Map secondCache;
    private final Map thirdCache;
    private final Map fourthCache;
    
    public SapFactory(PieceAttacks fm) {
        this.source = fm;
        this.mode = fm.square;
        this.tables = new SapTable[7];
        this.tables[5] = new SapTable(fm.nodes[5], new Position());
        this.tables[6] = new SapTable(fm.nodes[6], new Position());
        this.allGen = new Position();
        this.captureGen = new Position();
        this.checkGen = new Position();
        this.promoGen = new Position();
        this.firstCache = new HashMap();        
        this.secondCache = new HashMap();        
        this.thirdCache = new HashMap();        
        this.fourthCache = new HashMap();
    }
    
    /**
     * Clears the four reusable generators, then adds each of supplier's moves to whichever of them
     * it qualifies for.
     */
    public final void prepare(Position supplier) {
        this.allGen.clear();
        this.captureGen.clear();
        this.checkGen.clear();
        this.promoGen.clear();
        List regola = supplier.getMoves();
        for (int i = 0; i < regola.size(); ++i) {
            Move prop = (Move)regola.get(i);
            boolean same = prop.piece == mode;
            // ssym is 0 for moves with directFlag and otherwise SymbolInfo.stateCount for the
            // move's variant; it only filters moves whose piece equals mode.
            int ssym = (prop.flags & Move.directFlag) != 0x0 ? 0 : SymbolInfo.stateCount[prop.variant];
            // allGen drops a move only when it belongs to mode's piece and has ssym 1, and
            // captureGen only when it has ssym 2; every other move goes into both.
            if (!same || ssym != 1) {
                this.allGen.addMove(prop);
            }
            if (!same || ssym != 2) {
                this.captureGen.addMove(prop);
            }
            // checkGen takes moves with immediateFlag or of kind 4, 0 or 1, and promoGen takes
            // moves with immediateFlag or of kind 4, 3 or 2; each excludes mode's piece with ssym
            // 3 or 4 respectively. Example: a kind 4 move of another piece lands in all four
            // generators.
            if (!(same && (ssym == 3)) && ((prop.flags & Move.immediateFlag) != 0x0 || prop.kind == 4 || (prop.kind == 0) || (prop.kind == 1))) {
                this.checkGen.addMove(prop);
            }
            if (!(same && (ssym == 4)) && ((prop.flags & Move.immediateFlag) != 0x0 || prop.kind == 4 || (prop.kind == 3) || (prop.kind == 2))) {
                this.promoGen.addMove(prop);
            }
        }
        SapTable s1;
        // The lookup uses the live generator, but a copy is stored as the key, because allGen is
        // cleared and refilled by the next prepare call.
        if ((s1 = (SapTable)this.firstCache.get(this.allGen)) == null) {
            final Position temp = this.allGen.copy();
            s1 = new SapTable(this.source.nodes[1], temp);
            this.firstCache.put(temp, s1);
        }
        this.tables[1] = s1;
        SapTable s2;
        if ((s2 = (SapTable)this.secondCache.get(this.captureGen)) == null) {
            final Position temp2 = this.captureGen.copy();
            s2 = new SapTable(this.source.nodes[2], temp2);
            this.secondCache.put(temp2, s2);
        }
        this.tables[2] = s2;
        SapTable s3;
        if ((s3 = (SapTable)this.thirdCache.get(this.checkGen)) == null) {
            final Position temp3 = this.checkGen.copy();
            s3 = new SapTable(this.source.nodes[3], temp3);
            this.thirdCache.put(temp3, s3);
        }
        this.tables[3] = s3;
        SapTable s4;
        if ((s4 = (SapTable)this.fourthCache.get(this.promoGen)) == null) {
            final Position temp4 = this.promoGen.copy();
            s4 = new SapTable(this.source.nodes[4], temp4);
            this.fourthCache.put(temp4, s4);
        }
        this.tables[4] = s4;
    }
}
