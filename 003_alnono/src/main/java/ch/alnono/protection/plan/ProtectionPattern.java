/*
 * Holds a code for each path index, where equality and hashing use the whole array and printing
 * uses indices 8 to 15. It also offers static lookups between path nodes and position nodes, which
 * the planner and expander use.
 */
package ch.alnono.protection.plan;

import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.geometry.Geometry;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.search.Position;
import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.baseline.collision.search.RouteNode;
import ch.alnono.engine.strategy.path.board.BoardView;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssNode;

import java.util.Arrays;

public class ProtectionPattern {
	public final int[] codes;
	public final int[] checkCages;

	/**
	 * Scans the path at squares[level][type] from its first node for the node whose cookingState
	 * is position, and throws once the end passes without a match.
	 */
	public static SppNode findSpp(int level, int type, PssNode position, Position position1) {
		RouteNode pathHead;
		Node spp;
		pathHead = position1.squares[level][type];
		for (spp = pathHead.firstNode(); ; spp = spp.next()) {
			if (((SppNode)spp.value).cookingState == position) {
				return (SppNode)spp.value;
			}
			if (spp.next() == null) {
				break;
			}
		}
		throw new IllegalStateException("Could not find spp: " + position + ". strategy: " + position1.info);
	}

	/**
	 * Walks the route backwards from its last node, and once pss is passed returns the first
	 * earlier node that has a cookingState. For example, A with a position, then B without one,
	 * then pss returns A's position. Throws if pss is absent or nothing before it has a position.
	 */
	public static PssNode findSppOnPath(RouteNode route, SppNode pss, BoardView pathStructure) {
		Node spp;
		boolean sign = false;
		for (spp = route.lastNode(); spp != null; spp = spp.previous()) {
			if (sign && ((SppNode)spp.value).cookingState != null) {
				return ((SppNode)spp.value).cookingState;
			}
			if (spp.value == pss) {
				sign = true;
			}
		}
		throw new IllegalStateException("Did not find spp: " + pss + " in path: " + route + ". strategy: " + pathStructure);
	}

	/**
	 * Finds offsetPss in the path given by file and rank and returns the node right after it,
	 * where an addition placed after the offset sits. Throws when offsetPss is not on the path.
	 */
	public static PssNode findAddPss(AdditionalLandmarkSquareRequest request, BoardView strategy) {
		PathState path = strategy.pathOf(request.file, request.rank);
		PssNode realPss = null;
		for (Node spp = path.getFirst(); spp != null; spp = spp.next()) {
			if (request.offsetPss == spp.value) {
				realPss = (PssNode)spp.next().value;
				break;
			}
		}
		if (realPss != null) {
			return realPss;
		} else {
			throw new IllegalStateException("Did not find add pss for request: " + request + " in path: " + path + ". strategy: " + strategy);
		}
	}

	/**
	 * Keeps the indices from 8 to 15 whose code is neither -1 nor 5, so codes needs at least 16
	 * entries. For example, codes[8]=3 and codes[9]=5 with the rest -1 give checkCages {8}.
	 */
	public ProtectionPattern(int[] codes) {
		this.codes = codes;
		IntList checkCages = new IntList(8);
		for (int i = 8; i <= 15; i++) {
			if (this.codes[i] != -1 && this.codes[i] != 5) {
				checkCages.push(i);
			}
		}
		this.checkCages = checkCages.toArray();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(this.codes);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProtectionPattern other = (ProtectionPattern)obj;
		if (!Arrays.equals(codes, other.codes))
			return false;
		return true;
	}

	public String toShortString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (int i = 8; i <= 15; i++) {
			int code = codes[i];
			if (i != 8) {
				sb.append(",");
			}
			if (code == -1) {
				sb.append("-");
			} else {
				sb.append(Geometry.shortNames[code]);
			}
		}
		sb.append("}");
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (int i = 8; i <= 15; i++) {
			int code = codes[i];
			if (i != 8) {
				sb.append(",");
			}
			if (code == -1) {
				sb.append("-");
			} else {
				sb.append(Geometry.names[code]);
			}
		}
		sb.append("}");
		return sb.toString();
	}
}
