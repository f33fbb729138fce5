package dice.tree.structure;

import java.io.Serializable;

/**
 * An inner node of a random decision tree: it splits on feature attr. A numeric feature sends
 * the values up to split to the left, a nominal one sends the value split to the left; all else,
 * a missing value too, goes to the right.
 */
public class Node implements Serializable {
	private static final long serialVersionUID = 3790482219127043547L;
	public int attr;
	public double split;
	public Node left, right;

	/**
	 * @param nominal whether attr is nominal
	 * @return whether a row with this value of attr goes to the left
	 */
	public boolean goesLeft(double value, boolean nominal) {
		return nominal ? value == split : value <= split;
	}
}
