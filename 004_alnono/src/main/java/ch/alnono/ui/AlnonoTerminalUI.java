/*
 * Runs a chess-problem solver from a text terminal, using Lanterna for all drawing and key
 * handling. It loads parameters from an ini file and takes the first problem from the input file.
 * It draws the board and starts the Solver on its own thread, then polls keys and redraws every
 * 160 ms until the shared SolveState reports an end. On each pass, solutions and cooks not yet
 * saved are appended to the output file, which is recreated at start so that the later appends can
 * succeed. The UI thread reads the SolveState while the solver thread runs, and it locks
 * searchQueue while reading the line tables.
 */
package ch.alnono.ui;

import ch.alnono.commons.RowMap;
import ch.alnono.commons.board.Tables;
import ch.alnono.commons.lookup.SquareInfo;
import ch.alnono.commons.collections.Node;
import ch.alnono.commons.collections.NodeList;
import ch.alnono.commons.bitset.SearchUtils;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.result.Result;
import ch.alnono.commons.code.DirectionTable;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.game.state.SearchException;
import ch.alnono.chess.movelist.Pair;
import ch.alnono.solver.Solution;
import ch.alnono.solver.SolutionFormatter;
import ch.alnono.solver.SolveState;
import ch.alnono.solver.Solver;
import ch.alnono.solver.Status;
import ch.alnono.solver.strategy.Counts;
import ch.alnono.solver.strategy.StrategyKey;
import ch.alnono.pss.events.state.PssData;
import ch.alnono.search.pattern.core.shapes.Pattern;
import ch.alnono.search.queue.state.SearchQueue;
import ch.alnono.cache.CacheInfo;

import com.googlecode.lanterna.SGR;
import com.googlecode.lanterna.TextCharacter;
import com.googlecode.lanterna.TextColor;
import com.googlecode.lanterna.graphics.TextGraphics;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;
import com.googlecode.lanterna.screen.Screen;
import com.googlecode.lanterna.screen.TerminalScreen;
import com.googlecode.lanterna.terminal.DefaultTerminalFactory;
import com.googlecode.lanterna.terminal.Terminal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import org.eclipse.scout.rt.platform.holders.Holder;
import org.eclipse.scout.rt.platform.util.CollectionUtility;
import org.eclipse.scout.rt.platform.util.IOUtility;
import org.eclipse.scout.rt.platform.util.StringUtility;
import org.eclipse.scout.rt.platform.util.date.DateUtility;

/**
 * Console UI implementation.
 */
public class AlnonoTerminalUI extends Object {

	/**
	 * Padding cache: spaces[n] holds n blanks for n from 0 to 199, so every padding index must
	 * stay in that range or the lookup throws.
	 */
	private static final String[] spaces=new String[200];

	static {
		spaces[0]="";
		// Each entry extends the previous one by one blank, so spaces[3] is spaces[2] plus " ".
		for (int i=1; i<spaces.length; i++)
		 spaces[i]=spaces[i-1]+" ";
	}

	/**
	 * Board square colours: grey is used where (rank+file) is even and brown otherwise.
	 */
	private final static TextColor brownColor = TextColor.Factory.fromString("#A76B50");
	private final static TextColor greyColor = TextColor.Factory.fromString("#CCCCCC");
	private final static TextColor whiteColor = TextColor.Factory.fromString("#FFFFFF");
	private final static TextColor darkGreyColor = TextColor.Factory.fromString("#424242");

	private final static TextColor titleColor=TextColor.Factory.fromString("#FFFFFF");
	private final static TextColor headerColor=TextColor.Factory.fromString("#9D6C82");
	private final static TextColor statusColor=TextColor.Factory.fromString("#9D6C82");
	private final static TextColor solutionColor=TextColor.Factory.fromString("#7AA59E");
	private final static TextColor secondaryColor=TextColor.Factory.fromString("#4A756E");
	private final static TextColor solutionCountColor=TextColor.Factory.fromString("#BAD5CE");
	
	/**
	 * Final-status colours; the cook, no-solution, error and aborted colours share one value.
	 */
	private final static TextColor doneColor=TextColor.Factory.fromString("#8888E1");
	private final static TextColor cookColor=TextColor.Factory.fromString("#CD7574");
	private final static TextColor noSolutionColor=TextColor.Factory.fromString("#CD7574");     // red
	private final static TextColor errorColor=TextColor.Factory.fromString("#CD7574");          // red 
	private final static TextColor abortedColor=TextColor.Factory.fromString("#CD7574");          // red
	private final static TextColor highlightColor=TextColor.Factory.fromString("#D0C0FF");
	private final static TextColor altWhiteColor=TextColor.Factory.fromString("#FFFFFF");       // white
	private final static TextColor timeColor=TextColor.Factory.fromString("#DDACC2");
	private final static TextColor textColor=TextColor.Factory.fromString("#FFFFFF");
	private final static TextColor cellColor=TextColor.Factory.fromString("#9AC5BE");
	private final static TextColor sumColor=TextColor.Factory.fromString("#FFFFFF");       // white
	private final static TextColor moveColor=TextColor.Factory.fromString("#9D6C82");

	/**
	 * Helper to constrain column width to 199
	 */
	private static int columnWidth(TerminalScreen screen) {
		// The cap of 199 keeps spaces[columns] inside the 200-entry padding array on wide
		// terminals.
		return Math.min(199,screen.getTerminalSize().getColumns());
	}
	
	/**
	 * Parameters
	 */
	private final AlnonoParameters parameters;

	/**
	 * Screen notes to display histogram results in an additional column
	 */
	private final String[] notes;

	private AlnonoTerminalUI(AlnonoParameters parameters) {		
		this.parameters = parameters;
		// Holds 16 slots filled two per histogram entry (key, then count) and read by row index
		// beside the black-side lines, so at most eight entries fit.
		notes = new String[16];
	}

	/**
	 * Writes the white and black strategies at column 25 on rows 3 and 4 with a 1-based position,
	 * so index 0 of 12 moves shows "(1/12)". Each line is padded to 38 characters to erase longer
	 * text from an earlier call.
	 */
	private void drawCurrentMoves(TerminalScreen screen, StrategyKey whiteStrategy, StrategyKey blackStrategy, 
			int whiteMoveNumber,int whiteMoveCount, int blackMoveNumber, int blackMoveCount) {
		
		TextGraphics tg = screen.newTextGraphics();
		tg.setForegroundColor(solutionColor);

		// Truncating to 38 keeps the padding index 38-length at zero or above.
		String str = AlnonoTerminalUI.truncate(whiteStrategy.toShortString()+" ("+(whiteMoveNumber+1)+"/"+whiteMoveCount+")",38);
		tg.putString(25,3,str+  spaces[38-str.length()],SGR.BOLD);
		tg.setForegroundColor(secondaryColor);
		str = AlnonoTerminalUI.truncate(blackStrategy.toShortString()+" ("+(blackMoveNumber+1)+"/"+blackMoveCount+")",38);
		tg.putString(25,4,str+ spaces[38-str.length()],SGR.BOLD);
	}
	private static String truncate(String str, int length) {
		// Strings longer than 38 characters are cut to their first 38; the callers pass 38 and pad
		// to that width.
		if (str.length()>38)
			str = str.substring(0,38);
		return str;
	}

	/**
	 * Drawing main screen
	 */
	private	void drawScreen(TerminalScreen screen, SolveState state, StrategyKey[] currentMoves, long time1, boolean hideSolutions) throws IOException {

		// Draw current moves
		if (state.strategies!=null) {
			StrategyKey whiteStrategy=state.strategies[0];
			StrategyKey blackStrategy=state.strategies[1];

			// Redraws only when either strategy differs by reference from the pair in
			// currentMoves, an array the caller keeps across calls. Unchanged moves therefore skip
			// the two linear searches.
			if (whiteStrategy!=null && blackStrategy!=null && (whiteStrategy!=currentMoves[0] || blackStrategy!=currentMoves[1])) {
				currentMoves[0]=whiteStrategy;
				currentMoves[1]=blackStrategy;

				List<StrategyKey> whiteMoves = state.model.sides[0].moves;
				List<StrategyKey> blackMoves = state.model.sides[1].moves;

				// Get white move number
				int whiteMoveNumber=0;
				// Identity search; if the strategy is not in the list, the index ends at size and
				// is shown as size+1.
				while (whiteMoveNumber<whiteMoves.size() && whiteMoves.get(whiteMoveNumber)!=whiteStrategy) 
					whiteMoveNumber++;

				// Get black move number
				int blackMoveNumber=0;
				while (blackMoveNumber<blackMoves.size() && blackMoves.get(blackMoveNumber)!=blackStrategy) 
					blackMoveNumber++;

				drawCurrentMoves(screen,whiteStrategy,blackStrategy,
						whiteMoveNumber,whiteMoves.size(), blackMoveNumber, blackMoves.size());
			}
		}

		// Integer.MIN_VALUE in minima[0] marks that no minima exist yet, so moves ahead appear
		// only once the search has stopped and minima are set.
		if (state.stopped && state.searchQueue.minima[0]!=Integer.MIN_VALUE) {
			Pair[] pairs = state.strategyBuffer.pieces();
			StringBuilder strAhead = new StringBuilder(20);
			// Reads exactly the first six pairs, so pieces() must return at least six or this
			// throws.
			for (int i=0; i<6; i++) {	
				Pair p = pairs[i];
				// Each entry is a piece symbol, a square name and a trailing blank.
				strAhead.append(SquareInfo.PIECE_SYMBOLS[SymbolInfo.stateCount[p.piece]]).append(Tables.squareName(p.square)).append(" ");
			}
			{ // Draw moves ahead
				String strNew = strAhead.toString();
				TextGraphics tg = screen.newTextGraphics();
				tg.setForegroundColor(sumColor);
				// Right-aligned on row 4.
				tg.putString(columnWidth(screen)-strNew.length(), 4, strNew);
			}
		}
		else {
			{ // Clear moves ahead
				// Blanks the same 25 columns at the right of row 4 when there is nothing to show.
				String strNew = spaces[25];
				TextGraphics tg = screen.newTextGraphics();
				tg.setForegroundColor(sumColor);
				tg.putString(columnWidth(screen)-strNew.length(), 4, strNew);
			}
		}

		// Histogram mode replaces the solution list with a grid of free-move counts.
		if (parameters.histogramMode) {
			drawCacheStats(screen, state);
			
			// The grid is rebuilt only when the updated flag is set; the flag is cleared inside
			// the loop.
			if (state.result.freeMoves.updated==true) {
				TextGraphics tg = screen.newTextGraphics();

				final StringBuilder str=new StringBuilder(30).append(" ");
				final StringBuilder str2=new StringBuilder(30);

				// Mutable counter holders, because a lambda can only capture effectively final
				// locals and cannot increment plain ints.
				final SearchUtils row=new SearchUtils();
				final SearchUtils column=new SearchUtils();

				state.result.freeMoves.forEach((fmp, count) -> {
					state.result.freeMoves.updated=false;
					
					// Draw free move key
					if (fmp.whiteFreeMoves<10)
						str.append(" ");
					// Example: white 3, black 12 gives " " + " " + "3+12" + ": ", the 8-character
					// key "  3+12: ".
					str.append(fmp.whiteFreeMoves).append('+').append(fmp.blackFreeMoves);
					if (fmp.blackFreeMoves<10)
						str.append(" ");
					str.append(": ");

					// Draw counter
					str2.append(count);
					// Pads key plus count to a 20-character cell; with the 8-character key and
					// count 457 this adds 9 blanks. A key and count longer than 20 would make the
					// index negative and throw.
					str2.append(spaces[20 - str.length() - str2.length()]);

					// Draw key & counter on a fixed grid
					if (column.counter<=3) {
						tg.setForegroundColor(highlightColor);
						tg.putString(20*column.counter,9+row.counter, str.toString(), SGR.BOLD);
						tg.setForegroundColor(altWhiteColor);
						tg.putString(20*column.counter+str.length(),9+row.counter, str2.toString(), SGR.BOLD);

						row.counter++;
						if (row.counter==14) {
							row.counter=0;
							column.counter++;
						}	
					}
					
					// Resets the key buffer to its single leading blank for the next entry.
					str.setLength(1);
					str2.setLength(0);
				});
			}
		}
		
		else if (!hideSolutions && (state.result.solutionCount()!=0 || state.result.cookCount()!=0)) {
			// Solution list, shown only when not hidden and at least one solution or cook exists.
			TextGraphics tg = screen.newTextGraphics();
			tg.setForegroundColor(statusColor);

			int columns = columnWidth(screen);
			// Blanks the moves-ahead area at the right of row 4.
			tg.putString(columns-30,4, spaces[30]);
			
			// Line width used for padding every row, so text from longer earlier rows is
			// overwritten.
			final int slen = Math.min(199,columns);
			tg.putString(25, 7,  spaces[10], SGR.BOLD);
			tg.putString(0, 8,  spaces[slen], SGR.BOLD);
			
			final int solutionCount = state.result.solutionCount();
			Pattern lastPattern=null;
			final int maxy=screen.getTerminalSize().getRows();
			int y=9;

			// Write solutions
			for (int i=0; i<solutionCount; i++) {
				Solution s = state.result.solutions[i];

				// Stops three rows before the bottom and leaves a " ..." marker.
				if (y>maxy-3) {
					tg.putString(0, y++,  " ..."+ spaces[(slen-4)], SGR.BOLD);
					break;
				}

				// Write pattern
				if (s.pattern!=lastPattern) {
					lastPattern=s.pattern;
					tg.setForegroundColor(textColor);
					for (int side=0; side<=1; side++) {
						// The width columns-6 leaves room for the four-character side prefix.
						final List<String> states = lastPattern.getStates(side, columns-6);

						for (int j=0; j<states.size(); j++) {
							String str = states.get(j);

							// The first line gets " w: " or " b: "; continuation lines are
							// indented by four blanks to align.
							if (j==0)
								str=" "+(side==0 ? "w: " : "b: ")+str;
							else
								str=spaces[4]+str;

							tg.putString(0,y++,str+spaces[slen-str.length()],SGR.BOLD);
						}			
					}			

					// Empty line
					tg.putString(0,y++,  spaces[slen], SGR.BOLD);
				}
				
				// Write Strategy
				tg.setForegroundColor(moveColor);

				// Each line of the strategy text becomes its own screen row.
				String[] moves= s.strategy.toString().split("\n");

				for (int m=0; m<moves.length; m++) {
					String str = moves[m];
					tg.putString(1,y++, str+spaces[(slen)-str.length()], SGR.BOLD);
					// This break leaves only the move loop; the next solution then hits the check
					// at the top of the outer loop and stops there.
					if (y>=maxy-1) {
						tg.putString(1,y, " ..."+ spaces[(slen-4)], SGR.BOLD);
						break;
					}
				}
			}

			// Fill rest of window with empty space
			for (int i=y; i<maxy; i++)
				tg.putString(0,i,spaces[slen], SGR.BOLD);
		}

		else {
			// Histogram fill in millions, as size/capacity, on row 5, led by 15 blanks to erase
			// older, longer text.
			if (state.histogram!=null) {
				int columns = AlnonoTerminalUI.columnWidth(screen);

				TextGraphics tg = screen.newTextGraphics();			
				tg.setForegroundColor(timeColor);

				StringBuilder str = new StringBuilder(spaces[15]);
				str.append(state.histogram.size()/1000000L).append("m/");
				str.append(state.histogram.capacity()/1000000L).append("m");

				tg.putString(columns-str.length()-1, 5, str.toString(), SGR.BOLD);
			}

			// Write numbers and/or intermediate histogram result
			{
				final SearchQueue brd = state.searchQueue;

				drawCacheStats(screen, state);
				
				// Output
				int columns = columnWidth(screen);
				TextGraphics tg = screen.newTextGraphics();
				StringBuilder str = new StringBuilder(100);

				tg.setForegroundColor(textColor);

				// Display current histogram result
				if (state.result.freeMoves.updated) {
					// forEachLimited writes two notes per entry. The count is shortened, so 1500
					// shows as "1k" and 2,500,000 as "2m".
					final StringBuilder str2=new StringBuilder(15).append(" ");
					state.result.freeMoves.updated = false;
					final SearchUtils noteIndex=new SearchUtils();
					state.result.freeMoves.forEachLimited((fmp, count) -> {
						if (fmp.whiteFreeMoves<10)
							str2.append(" ");

						str2.append(fmp.whiteFreeMoves).append('+').append(fmp.blackFreeMoves);
						// Notes are right-aligned in 7 characters, so " 3+12" (5 characters) gets
						// 2 leading blanks.
						notes[noteIndex.counter++]=spaces[7-str2.length()]+str2;

						str2.setLength(1);

						if (count<1000)
							str2.append(count);
						else if (count<1000000)
							str2.append(count/1000).append("k");
						else if (count<1000000000) 
							str2.append(count/1000000).append("m");
						else 
							str2.append(count/1000000000).append("g");

						// str2 is reset to its leading blank after each note.
						notes[noteIndex.counter++]=spaces[7-str2.length()]+str2;
						str2.setLength(1);
					});
				}

				// Synchronized output
				synchronized (state.searchQueue) {		
					// Nothing in the line table is drawn until minima are set.
					if (brd.minima[0]!=Integer.MIN_VALUE) {
						// Minima are shown as "white+black" at column 25 on row 7.
						String totals = brd.minima[0]+"+"+brd.minima[1]+ spaces[2];

						{ // Show minima
							TextColor prevColor = tg.getForegroundColor();
							tg.setForegroundColor(highlightColor);
							tg.putString(25,7, totals, SGR.BOLD);
							tg.setForegroundColor(prevColor);
						}	

						TextColor curColor=textColor;

						for (int side=0; side<=1; side++) {
							TextColor altColor=highlightColor;

							// There are 16 lines per side on rows 8 to 23; white is drawn at
							// column 0 and black at column 37.
							for (int i=0; i<=15; i++) {
								int lineTotal = brd.lineTotals[side][i];
								int vmt = brd.lineMasks[side][i];

								// A mask of -1 uses the plain text colour, anything else the cell
								// colour; the colour is set only when it changes from the previous
								// line.
								final TextColor newColor = vmt==-1 ?  textColor : cellColor;

								if (newColor!=curColor) {
									tg.setForegroundColor(vmt==-1 ? textColor : cellColor);
									curColor=newColor;
								}

								str.setLength(0);

								NodeList moveTable = brd.moveTables[side][i];
								final int count = brd.lineCounts[side][i];
								// The count is right-aligned in two characters, and zero is shown
								// as a blank.
								if (count<10) str.append(" ");
								str.append(count==0 ? " " : count).append(" ");

								SymbolInfo d = DirectionTable.table[side][lineTotal];
								str.append(d.getPrefixedName());

								Node<PssData> move=moveTable.head;
								Node<PssData> lastMove=moveTable.tail;

								// For totals 24, 25, 30 and 31, lastVmt starts at -1 and is not
								// seeded with the direction code. In the other cases a first move
								// whose vmt equals that code is marked "-??-".
								int lastVmt=lineTotal==24 || lineTotal==25 || lineTotal==30 || lineTotal==31 ? -1 : d.code;

								// Walks from head to tail. A move with sq>=0 prints 'x', a
								// direction name and '|'. A move repeating the previous vmt prints
								// "-??-", and any other move prints '-'. The square name follows
								// in every case.
								while (move!=null) {
									if (move.item.sq>=0) {
										str.append('x');
										str.append(DirectionTable.table[RowMap.rowIndex[side]][move.item.sq].getPrefixedName());
										str.append('|');
									}
									
									else if (lastVmt==move.item.vmt)
										str.append("-??-");
									
									else	
										str.append('-');
									
									final String squareName=Tables.squareName(move.item.vmt);
									str.append(squareName);
									
									// Append block symbol for polarity 2
									if (move.item.polarity==2) {
										int size=SymbolInfo.blockSize[lineTotal];
										str.append('=').append(SquareInfo.SYMBOL_TABLE[0][size]);
									}

									// Stops at the tail even if the node still has a successor.
									if (move==lastMove)
										break;

									lastVmt=move.item.vmt;
									move=move.next();
								}

								// Append direction of the line mask
								if (vmt!=-1) {
									str.append(" (").append(DirectionTable.table[RowMap.rowIndex[side]][vmt].getPrefixedName()).append(")");
								}

								// Every line is forced to exactly 37 characters, so the white half
								// cannot overrun the black half.
								if (str.length()<37)
									str.append(spaces[37-str.length()]);
								else if (str.length()>37)
									str.setLength(37);

								String note=null;
								// Notes are shown only beside black-side rows, one per row index.
								if (side==1 && notes[i]!=null) {
									if (str.length()>37)
										str.setLength(37);

									note = notes[i];
								}

								final String strNew = str.toString();
								// Padding is min(100, columns-length-37); on an 80-column screen a
								// 37-character line gets 6 blanks. A terminal narrower than 74
								// columns makes this negative and throws.
								tg.putString(side==0 ? 0 : 37, i+8, strNew + spaces[Math.min(100,columns-strNew.length()-37)], SGR.BOLD);
								if (note!=null) {
									TextColor prevColor = tg.getForegroundColor();
									tg.setForegroundColor(altColor);
									// Notes go at column 72, and the colour alternates between
									// highlight and white for each drawn note.
									tg.putString(72, i+8, spaces[7-note.length()]+note, SGR.BOLD);
									tg.setForegroundColor(prevColor);
									altColor = altColor==altWhiteColor ? highlightColor : altWhiteColor;
								}
							}
						}
					}
				}
			}
		}

		// Write current solver score
		if (state.result.status==null || state.result.status==Status.Cooked) {
			// The score is shown while the solver runs (null status) or is Cooked.
			final int solutions = state.result.solutionCount(), cooks=state.result.cookCount();

			// Counts
			if (solutions>0 || cooks>0) {
				String solString="", cookString="";

				if (solutions>0) {
					// Example: 2 solutions and 1 cook give "2 solutions, " and "1 cook",
					// right-aligned together on row 3 in two colours.
					solString=solutions + " solution" + (solutions>1 ? "s":"");
					if (cooks>0) solString+=", ";
				}

				if (cooks>0) 
					cookString=cooks + " cook" + (cooks>1 ? "s":"");

				TextGraphics tg = screen.newTextGraphics();
				tg.setForegroundColor(solutionCountColor);
				tg.putString(columnWidth(screen)-(cookString.length()+solString.length())-1, 3, solString, SGR.BOLD);
				tg.setForegroundColor(cookColor);
				tg.putString(columnWidth(screen)-(cookString.length())-1, 3, cookString, SGR.BOLD);
			}
		}

		// Write running time
		{
			TextGraphics tg = screen.newTextGraphics();
			tg.setForegroundColor(statusColor);
			// Elapsed whole seconds; 3725 gives h=1, m=62-60=2, s=3725-3600-120=5, shown as
			// "01:02:05".
			int delta = (int)((System.nanoTime()-time1)/1000000000);
			int h = delta/60/60, m = delta/60-h*60, s = delta-h*3600-m*60;

			// Zero-padding covers single digits only, so hours above 99 make the string wider.
			String str = (h<=9 ? "0" : "") + h + (m<=9 ? ":0" : ":") + m + (s<=9 ? ":0" : ":") + s;
			tg.putString(columnWidth(screen)-str.length()-1, 1, str, SGR.BOLD);
		}
		
		// Refresh
		screen.refresh(Screen.RefreshType.DELTA);
	}
	
	// Draw Statistics
	private void drawCacheStats(TerminalScreen screen, SolveState state) {
		// Print Statistics
		int columns = columnWidth(screen);
		
		// Row 6 shows the analyzed count and the unfiltered count in thousands, plus histogram use
		// when present.
		TextGraphics tg = screen.newTextGraphics();

		tg.setForegroundColor(timeColor);

		final Counts stats=state.result.counts;
		final long cached = stats.unfilteredCount/1000, analyzed=stats.analyzedCount;

		String cacheUsed="";

		if (state.histogram!=null) {
			// Total memory in gigabytes to one decimal: 2,345,000,000 bytes /100,000,000 gives 23,
			// then /10.0 gives 2.3.
			double totalMemory=(state.histogram.used()+state.histogram.free())/100000000L/10.0;

			cacheUsed="/"+state.histogram.used()/1000000L+"m";
			cacheUsed=cacheUsed+"/"+totalMemory+"g";
		}

		String statString=AlnonoTerminalUI.spaces[12]
				+ analyzed +"/"+cached+"k"+cacheUsed;

		tg.putString(columns-statString.length()-1, 6, statString, SGR.BOLD);
	}
	
	/**
	 * Save all solutions not already saved to file
	 */
	private int saveSolutions(SolveState state, int lastCount, boolean commaNeeded) {
		// Appends only solutions with index from lastCount up to the current count and returns the
		// new count, which the caller passes back next time. commaNeeded tells the formatter that
		// entries already precede these.
		final int solutions = state.result.solutionCount();
		if (lastCount!=solutions)
			appendToFile(parameters.outputFileName,SolutionFormatter.formatSolutions(state.result, lastCount, solutions,commaNeeded));
		return solutions;
	}
	
	/**
	 * Save all cooks not already saved to file
	 */
	private int saveCooks(SolveState state, int lastCount, 
			boolean commaNeeded) {
		// Same scheme as saveSolutions, for cooks.
		final int cooks = state.result.cookCount();
		if (lastCount!=cooks)
			appendToFile(parameters.outputFileName,SolutionFormatter.formatCooks(state.result, lastCount, cooks,commaNeeded));
		return cooks;
	}
	
	/**
	 * Append text to file
	 */
	private static void appendToFile(String outputFileName, String str) {
		// A null text writes nothing.
		if (str==null) return;

		try {
			Path file = Paths.get(outputFileName);
			@SuppressWarnings("unused")
			Path path2=file.getFileName();
			// APPEND without CREATE needs an existing file, which is why main creates the output
			// file first. Failures are reported on stdout and are not thrown.
			Files.write(file, str.getBytes(), StandardOpenOption.APPEND);
		}
		catch (IOException e) {
			System.out.println("Error writing to file: "+outputFileName);
		}
	}

	/**
	 * Start solver 
	 */
	private SolveState startSolver(Result problem, final Holder<CacheInfo> cacheInfo) {
		SolveState result;

		try {
			// Construction errors are caught here, but solve() runs on a new thread, so its
			// failures are not. The returned SolveState is shared with that thread and read by the
			// UI loop while it changes.
			Solver solver = new Solver(problem,null,null,null,null,parameters);
			cacheInfo.setValue(solver.getStrategies());
			result=solver.state;

			Thread thread1 	= new Thread(() -> solver.solve());
			thread1.start();

		} catch (SearchException e) {
			// Without a solver thread, the state is only a status, so the main loop exits on its
			// first check.
			result=new SolveState();
			result.result.status = Status.NoSolution;
		} catch (Throwable t) {
			result=new SolveState();
			result.result.status = Status.Exception;
			result.result.message=SolutionFormatter.formatStackTrace(t);
		}

		return result;
	}
	
	/**
	 * Load parameters
	 */
	private static AlnonoParameters loadParameters() {

		// Looks in the working directory first, then in the directory of the code location; any
		// failure while finding that location is ignored.
		File iniFile = new File("AlnonoUI.ini");
		
		if (!iniFile.exists())
		try {
			String jar = new File(AlnonoTerminalUI.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
			iniFile = new File(jar+File.separator+"AlnonoUI.ini");
		} catch (Exception e) {}
		
		if (iniFile.exists()) {
			List<String> rows = IOUtility.readLines(iniFile, "UTF-8");

			Map<String,String> params = new HashMap<>();
			for (String row : rows) {
				// Comment lines are skipped. Only rows that split into exactly two parts are kept,
				// so "a=" or values containing '=' are dropped.
				if (row.startsWith("#")) continue;
				String[] cells = row.split("=");
				if (cells.length==2) {
					params.put(cells[0].trim(), cells[1].trim());
				}
			}
			
			return AlnonoParameters.fromMap(params);
		}
		else {
			// Without an ini file, parameters come from fromArgs.
			return AlnonoParameters.fromArgs();
		}
	}

	/**
	 * Main function
	 */
	public static void main(String[] args) {
		AlnonoParameters parameters = loadParameters();
		
		AlnonoTerminalUI tui = new AlnonoTerminalUI(parameters);

		System.out.println("Starting Alnono 1.0 Copyright 2023 Alex Miller with parameters:"+tui.parameters.describe()+
				"\n");

		// Init terminal
		DefaultTerminalFactory terminalFactory = new DefaultTerminalFactory().setTerminalEmulatorTitle("Alnono 1.0");
		Terminal terminal;
		try {
			// Without a terminal the program exits at once.
			terminal = terminalFactory.createTerminal();
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace();
			System.exit(0);
			return;
		}
		
		// Sets the window icon only when Lanterna returns a Swing terminal window.
		if (terminal instanceof JFrame) {
			ImageIcon icon = new ImageIcon(tui.getClass().getResource("/icons/icon.png"));
			((JFrame)terminal).setIconImage(icon.getImage());
		}
		
		// Load problem from input file
		Result problem=null;
		
		try {
			List<Result> problems = new ArrayList<>();
			// Each line containing '/' sets the current position, and each later number line
			// creates a Result with it. With "pos/…", "5", "7" both results share that position,
			// and only the first (5) is used. Any parse error leaves problem null.
			List<String> rows = IOUtility.readLines(new File(tui.parameters.inputFileName), "UTF-8");
			String positionLine = null;
			for (String row : rows) {
				if (StringUtility.hasText(row) && !row.startsWith("#")) {
					// Lines containing '/' describe the position, the others a number for it
					if (row.contains("/")) {
						positionLine = row.trim();
						continue;
					}
					int number = Integer.valueOf(row.trim());
					problems.add(new Result(positionLine, number));
				}
			}
			problem = CollectionUtility.firstElement(problems);
		} catch (Exception e) {}
		
		// Try-with-resources closes the screen on every exit path.
		try (final TerminalScreen screen = new TerminalScreen(terminal)) {
			screen.startScreen();
			// Hides the cursor.
			screen.setCursorPosition(null);

			{ // Write header
				String headerAndFooter="Alnono 1.0 Copyright 2023 Alex Miller";
				TextGraphics tg = screen.newTextGraphics();
				tg.setForegroundColor(headerColor);

				// Write copyright
				tg.putString(columnWidth(screen)-headerAndFooter.length()-1, 0, headerAndFooter, SGR.BOLD);
			}

			if (problem!=null) {
				final Result problem2=problem;
				{ // Draw chess board
					// Indexed [side][0 for dark, 1 for light]; both rows hold the same two plain
					// squares.
					TextCharacter[][] sq= {
							{TextCharacter.fromCharacter(' ', null, greyColor)[0],TextCharacter.fromCharacter(' ', null, brownColor)[0]},
							{TextCharacter.fromCharacter(' ', null, greyColor)[0],TextCharacter.fromCharacter(' ', null, brownColor)[0]}};

					final TextCharacter darkForeground=TextCharacter.fromCharacter(' ', null, greyColor)[0];
					final TextCharacter lightForeground=TextCharacter.fromCharacter(' ', null, brownColor)[0];

					for (int f=0; f<=7; f++) {
						for (int r=0; r<=7; r++) {
							// Screen row r shows rank 8-r, so rank 8 is at the top; each file is
							// three characters wide.
							final int sqi = Tables.squareIndex[7-r][f];
							final int p   = problem2.deal.pieceCodes[sqi];
							final int s   = problem2.deal.sides[sqi]; 

							char piece = p!=0 ? SquareInfo.SYMBOL_TABLE[s][p] : ' ';

							// Draw square
							if ((r+f)%2==0) {
								// Empty squares show only the background. Pieces sit in the middle
								// character, drawn white for side 0 and dark grey otherwise.
								final TextCharacter darkBackground=p==0 ? darkForeground : sq[s][0];
								final TextCharacter piece2 = p==0 ? darkForeground : TextCharacter.fromCharacter(piece, s==0 ? whiteColor : darkGreyColor, greyColor, SGR.BOLD)[0];
								screen.setCharacter( f*3, r, darkBackground );
								screen.setCharacter( f*3+1, r, piece2 );
								screen.setCharacter( f*3+2, r, darkForeground );
							} else {
								final TextCharacter lightBackground=p==0 ? lightForeground : sq[s][1];
								final TextCharacter piece3 = p==0 ? lightForeground : TextCharacter.fromCharacter(piece, s==0 ? whiteColor : darkGreyColor, brownColor, SGR.BOLD)[0];
								screen.setCharacter( f*3, r, lightBackground );
								screen.setCharacter( f*3+1, r, piece3 );
								screen.setCharacter( f*3+2, r, lightForeground );
							}
						}
					}
				}

				// Draw labels
				TextGraphics tg = screen.newTextGraphics();
				tg.setForegroundColor(titleColor);
				String title = problem2.deal.labels[0]+"+"+problem2.deal.labels[1];
				final int posx=25;
				tg.putString(posx,0,title, SGR.BOLD);

				// Half-units: 7 gives "3.5" and 8 gives "4.0".
				String pos=problem2.tricks/2+(problem2.tricks%2==1 ? ".5" : ".0");
				tg.putString(posx,1,pos, SGR.BOLD);

				tg.setForegroundColor(statusColor);
				tg.putString(columnWidth(screen)-9,1,"00:00:00", SGR.BOLD);

				// Show screen
				screen.refresh();

				// Keep track of running time
				final long time1 = System.nanoTime();

				// Start solver
				final Holder<CacheInfo> cacheInfo = new Holder<>();
				// cacheInfo is filled only when the solver starts; otherwise it stays null and the
				// cache lines below are skipped.
				SolveState state = tui.startSolver(problem,cacheInfo);
				
				// Draw moves
				final StrategyKey[] currentMoves = new StrategyKey[2];
				boolean hideSolutions = true;
				
				{ // Write header of the solution file
					final String outputFileName=tui.parameters.outputFileName;
					CacheInfo info = cacheInfo.getValue();
					// With -1 and null, the number and ID lines are always skipped.
					int totalAnalyzed = -1;
					String id = null;

					final Result problem3=problem2;

					// Init solution file
					File outputFile = new File(outputFileName);
					// The file is recreated empty, because appendToFile only appends and fails
					// when the file is missing.
					if (outputFile.exists()) 
						outputFile.delete();

					outputFile.createNewFile();	

					// Print header of solution file
					StringBuilder sb = new StringBuilder();
					sb.append("\n /* ****************************************************************************************** */");
					sb.append("\n ").append("/* ").append(StringUtility.rpad("Alnono 1.0 Copyright 2023 Alex Miller"," ",91)).append("*/");
					sb.append("\n ").append("/* ****************************************************************************************** */");
					sb.append("\n\n");
					if (totalAnalyzed>=0) sb.append("   Nr: ").append(totalAnalyzed).append("/").append(1).append("\n");
					if (StringUtility.hasText(id)) sb.append("   ID: ").append(id).append("\n");
					sb.append("\n   Starting at: ").append(DateUtility.format(new Date(), "HH:mm:ss; dd.MM.YYYY"));
					if (info!=null) {
						sb.append("\n   Cache capacity: ").append(info.capacity/1000000L).append("m");
						sb.append("\n   Cache splits  : ").append(info.splits);
						sb.append("\n   Cache name    : ").append(info.name).append("\n");
					}
					// The problem text is written with "//" removed and "Position" indented.
					sb.append(problem3.toString().replace("//","").replace("Position","   Position"));
					sb.append("\n\n");
					appendToFile(outputFileName, sb.toString());
				}

				// Solution counter/cook counter used to detect changes.
				int lastSolutionCount=0;
				// Last saved counts; only newer entries are appended on each pass.
				int lastCookCount=0;

				while (true) {
					// Non-blocking poll. Ctrl+C or EOF aborts, 's' sets the queue's finished flag,
					// and space toggles the solution list, which starts hidden.
					KeyStroke keyStroke = screen.pollInput();
					if (keyStroke!=null && 
							((keyStroke.isCtrlDown() && keyStroke.getCharacter()!=null && keyStroke.getCharacter().charValue()=='c') || 
									keyStroke.getKeyType()==KeyType.EOF)) {
						state.result.status=Status.Aborted;
						break;
					}
					else if (keyStroke!=null && keyStroke.getCharacter()!=null && keyStroke.getCharacter().charValue()=='s') 
						state.searchQueue.finished=true;

					boolean spacePressed = keyStroke!=null && keyStroke.getCharacter()!=null && keyStroke.getCharacter().charValue()==' ';
					if (spacePressed)
						hideSolutions = !hideSolutions;

					// Redraw comes first, then the saves, each pass.
					tui.drawScreen(screen, state, currentMoves, time1, hideSolutions);

					lastSolutionCount = tui.saveSolutions(state,lastSolutionCount,lastSolutionCount>0 || lastCookCount>0); 
					// commaNeeded for cooks already counts solutions saved in this same pass.
					lastCookCount = tui.saveCooks(state,lastCookCount,lastSolutionCount>0 || lastCookCount>0);

					// Exits when the status is set and the result is finished, when the status is
					// anything but Cooked, or when the cook limit is reached; otherwise a Cooked
					// run keeps searching.
					if (state.result!=null && state.result.status!=null && 
							(state.result.finished || 
									state.result.status!=Status.Cooked || 
									state.result.cookCount()>=tui.parameters.stopAfterXCooks)) 
						break;

					// About six redraws per second.
					Thread.sleep(160L);
				}
				
				// Clear status area and write final status
				{
					
					TextGraphics tg2=screen.newTextGraphics();
					// Blanks the score and moves-ahead areas before the final status.
					tg2.putString(columnWidth(screen)-20,3, spaces[20]);
					tg2.putString(columnWidth(screen)-30,4, spaces[30]);

					String statusString="";

					if (state!=null && state.result.status!=null) {

						// Set status string
						switch (state.result.status) {

						case Correct: 				int solutionCount=state.result.solutionCount();
						tg2.setForegroundColor(doneColor);
						statusString="Done. Found "+solutionCount+" solution"+(solutionCount>1?"s":"");
						break;
						case Cooked:				solutionCount=state.result.solutionCount();
						int cookCount = state.result.cookCount();
						tg2.setForegroundColor(cookColor);
						final String solutionString = solutionCount==0 ? "no solution" : solutionCount+" solution"+(solutionCount>1?"s":"");
						final String cookString = cookCount+" cook"+(cookCount>1?"s":"");
						statusString="Cooked. Found "+solutionString+" and "+cookString;
						break;
						// In histogram mode, NoSolution is the normal end and is shown as done.
						case NoSolution:			if (tui.parameters.histogramMode) {
							tg2.setForegroundColor(doneColor);
							statusString="Done. Histogram completed";
						}
						else {
							tg2.setForegroundColor(noSolutionColor);
							statusString="Done. No solutions found";
						}
						break;
						case Exception:				tg2.setForegroundColor(errorColor);
						// Exception status shows a fixed message on row 5 and "Internal failure"
						// on row 4.
						statusString="Please report to feedback@solver.example";
						break;
						case Aborted:				tg2.setForegroundColor(abortedColor);
						solutionCount=state.result.solutionCount();
						cookCount=state.result.cookCount();
						final String cookString2 = cookCount+" cook"+(cookCount>1?"s":"");
						final String solutionString2 = solutionCount+" solution"+(solutionCount>1?"s":"");
						if (tui.parameters.histogramMode) 
							statusString="Histogram not yet completed";
						else if (solutionCount>0 && cookCount>0)
							statusString=solutionString2+" and "+cookString2+" found so far";
						else if (solutionCount>0)
							statusString="No cook and "+solutionString2+" found so far";
						else if (cookCount>0)
							statusString="No solution and "+cookString2+" found so far";
						else
							statusString="No solution and no cook found so far";
						break;
						default: break;
						}

						// Draw current moves
						if (state.model!=null) {
							// Shows the last move of each side as n/n; an empty list would throw
							// here.
							List<StrategyKey> whiteMoves = state.model.sides[0].moves;
							List<StrategyKey> blackMoves = state.model.sides[1].moves;

							tui.drawCurrentMoves(screen,whiteMoves.get(whiteMoves.size()-1),blackMoves.get(blackMoves.size()-1),
									whiteMoves.size()-1,whiteMoves.size(),blackMoves.size()-1,blackMoves.size());
						}

						// Colorize & write status string
						if (state.result.status==Status.Exception) 
							tg2.putString(columnWidth(screen)-17,4, "Internal failure", SGR.BOLD);
						else if (state.result.status==Status.Aborted) 
							tg2.putString(columnWidth(screen)-10,4, "Cancelled", SGR.BOLD);

						tg2.putString(columnWidth(screen)-statusString.length()-1,5, statusString, SGR.BOLD);
					}
					else 
						tg2.setForegroundColor(abortedColor);

					screen.refresh();

					// A final save picks up anything added after the last loop pass.
					tui.saveSolutions(state,lastSolutionCount,lastSolutionCount>0 || lastCookCount>0); 
					tui.saveCooks(state,lastCookCount,lastSolutionCount>0 || lastCookCount>0);
					
					if (tui.parameters.histogramMode) 
						appendToFile(tui.parameters.outputFileName, SolutionFormatter.formatHistogram(state.result.freeMoves));

					appendToFile(tui.parameters.outputFileName, SolutionFormatter.formatSummary(state.result,tui.parameters.histogramMode));

					// Blocks for a key; any key but Ctrl+C or EOF redraws with solutions shown.
					// The readInput after the branch then waits again before exiting.
					KeyStroke keyStroke = screen.readInput();
					if (keyStroke!=null && !(keyStroke.isCtrlDown() && keyStroke.getCharacter()!=null && keyStroke.getCharacter().charValue()=='c') && keyStroke.getKeyType()!=KeyType.EOF) {
						// Show solutions again
						tui.drawScreen(screen, state, currentMoves, time1, false);
					}
				}
			}

			else {
				// Shown when the input file gave no problem.
				TextGraphics tg = screen.newTextGraphics();
				tg.setForegroundColor(cookColor);
				tg.putString(1, 2,"Invalid input. Problem could not be loaded.");
				screen.refresh();
			}
			
			// Wait for a key and shut down
			screen.readInput();
		}
		catch (Throwable t) {
			// Errors are printed to stdout, and the exit that follows also ends the solver thread.
			System.out.println(t);
			t.printStackTrace();
		}	
		
		// Force kill
		System.exit(0);
	}
}
