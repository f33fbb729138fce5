package dice.tree.structure;

/**
 * The end of a path in a tree. dist counts, per class, the rows of the leaf that have it (once
 * cleared, dist[i] belongs to class distIndex[i]); size is the leaf's row count and v the sum of
 * its rows' values.
 */
public abstract class Leaf extends Node {
	private static final long serialVersionUID = -6529378914522402741L;
	public double[] dist;
	public int[] distIndex;
	public double v;
	public int size;

	public abstract void clear();
	public abstract void addDists(int classSize);
	public abstract void incDist(int c);
	public abstract double getDist(int c);
	public abstract void addValue(double v);
	public abstract double getValue();
}
