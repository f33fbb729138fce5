package dice.tree.builder;

import dice.data.Instance;
import dice.data.Instances;
import dice.tree.structure.FullLeaf;
import dice.tree.structure.Node;

import java.util.Arrays;
import java.util.Random;

/**
 * Grows random decision trees for multi-label data: the last clsSize attributes are the labels
 * (label c is present in a row when its value is 1), the others are the features. An inner node
 * splits on a feature drawn at random, a numeric one at a random threshold within the node's
 * values, a nominal one by the value of a random row. A node at depth maxDeep, or with at most
 * maxS rows, becomes a FullLeaf.
 */
public class TreeBuilder {
	private Random rnd;
	private Instances instances;
	private int[] attributes;
	private int maxDeep, maxS, clsSize;
	private int featureSize;
	// the features, in the order of the last draw
	private int[] features;
	// per row the labels it has
	private int[][] labels;

	/**
	 * @param seed seeds every random choice
	 * @param modus the kind of trees: 2, multi-label trees with FullLeaf leaves, is the one built
	 */
	public TreeBuilder(long seed, byte modus) {
		rnd = new Random(seed);
	}

	public void setInstances(Instances instances) {
		this.instances = instances;
	}

	public void setMaxDeep(int maxDeep) {
		this.maxDeep = maxDeep;
	}

	public void setMaxS(int maxS) {
		this.maxS = maxS;
	}

	public void setClsSize(int clsSize) {
		this.clsSize = clsSize;
	}

	/**
	 * Reads the labels of every row; runs after the setters and before buildTrees.
	 */
	public void init() {
		attributes = instances.getAttributes();
		featureSize = instances.getAttrSize() - clsSize;
		features = new int[featureSize];
		for(int a = 0; a < featureSize; a ++)
			features[a] = a;
		labels = new int[instances.size()][];
		int[] present = new int[clsSize];
		for(int r = 0; r < labels.length; r ++){
			Instance inst = instances.get(r);
			int n = 0;
			for(int c = 0; c < clsSize; c ++)
				if(inst.getValue(featureSize + c) == 1)
					present[n ++] = c;
			labels[r] = Arrays.copyOf(present, n);
		}
	}

	public Node[] buildTrees(int treeNum) {
		int[] rows = new int[labels.length];
		for(int r = 0; r < rows.length; r ++)
			rows[r] = r;
		Node[] trees = new Node[treeNum];
		for(int t = 0; t < treeNum; t ++)
			trees[t] = build(rows, 0);
		return trees;
	}

	private Node build(int[] rows, int depth) {
		if(depth < maxDeep && rows.length > maxS){
			double[] values = new double[rows.length];
			// draw features, each once, until one splits the rows in two; if none does, the node
			// is a leaf
			for(int t = 0; t < featureSize; t ++){
				int drawn = t + rnd.nextInt(featureSize - t);
				Node node = new Node();
				node.attr = features[drawn];
				features[drawn] = features[t];
				features[t] = node.attr;
				boolean nominal = attributes[node.attr] > 0;
				double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
				for(int i = 0; i < rows.length; i ++){
					values[i] = instances.get(rows[i]).getValue(node.attr);
					if(values[i] < min) min = values[i];
					if(values[i] > max) max = values[i];
				}
				node.split = nominal ? values[rnd.nextInt(rows.length)] : min + rnd.nextDouble() * (max - min);
				int[] left = new int[rows.length], right = new int[rows.length];
				int l = 0, r = 0;
				for(int i = 0; i < rows.length; i ++){
					if(node.goesLeft(values[i], nominal)) left[l ++] = rows[i];
					else right[r ++] = rows[i];
				}
				if(l > 0 && r > 0){
					node.left = build(Arrays.copyOf(left, l), depth + 1);
					node.right = build(Arrays.copyOf(right, r), depth + 1);
					return node;
				}
			}
		}
		FullLeaf leaf = new FullLeaf();
		leaf.addDists(clsSize);
		for(int row : rows){
			for(int c : labels[row])
				leaf.incDist(c);
			leaf.addValue(labels[row].length);
		}
		leaf.size = rows.length;
		leaf.clear();
		return leaf;
	}

	/**
	 * Drops the data; the built trees stay usable.
	 */
	public void clear() {
		instances = null;
		attributes = null;
		features = null;
		labels = null;
	}
}
