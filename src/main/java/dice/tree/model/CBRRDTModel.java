package dice.tree.model;

import dice.data.Instance;
import dice.tree.structure.Leaf;
import dice.tree.structure.Node;

import java.util.HashMap;
import java.util.Map;

/**
 * Estimates the labels of a row from the trees of a TreeBuilder: the row goes down every tree to
 * its leaf, and the leaves' label shares and label counts are averaged.
 */
public class CBRRDTModel {
	private Node[] trees;
	private int[] attributes;

	public static class Prediction {
		/** per label the mean over the trees of the leaf's share of rows that have it; a label left out reads as 0 */
		public Map<Integer, Double> dist = new HashMap<Integer, Double>();
		/** the mean over the trees of the leaf's mean label count */
		public double labelNum;
	}

	/**
	 * @param trees the trees to use
	 * @param attributes the attribute kinds of the training data, as Instances.getAttributes()
	 * @param treeNum not needed: every tree of trees counts once
	 * @param maxS not needed: the leaves are already built
	 */
	public void init(Node[] trees, int[] attributes, int treeNum, int maxS) {
		this.trees = trees;
		this.attributes = attributes;
	}

	public Prediction estimate(Instance inst) {
		Prediction pred = new Prediction();
		for(Node node : trees){
			while(!(node instanceof Leaf))
				node = node.goesLeft(inst.getValue(node.attr), attributes[node.attr] > 0) ? node.left : node.right;
			Leaf leaf = (Leaf) node;
			// the leaf is cleared: dist[i] counts the rows that have label distIndex[i]
			for(int i = 0; i < leaf.dist.length; i ++){
				Double sum = pred.dist.get(leaf.distIndex[i]);
				pred.dist.put(leaf.distIndex[i], (sum == null ? 0 : sum) + leaf.dist[i] / leaf.size / trees.length);
			}
			pred.labelNum += leaf.getValue() / trees.length;
		}
		return pred;
	}

	public void clear() {
		trees = null;
		attributes = null;
	}
}
