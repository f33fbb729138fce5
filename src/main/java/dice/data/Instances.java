package dice.data;

import java.io.Serializable;
import java.util.Iterator;

/**
 * A data set: rows over attrSize attributes. Nominal values are stored as the index of their
 * value.
 */
public interface Instances extends Iterable<Instance>, Serializable {
	/**
	 * @return per attribute its count of nominal values, 0 for a numeric one
	 */
	public int[] getAttributes();
	public String getRelation();
	public int getAttrSize();
	public int size();
	public Instance get(int index);
	/**
	 * @return true when the rows hold attribute indices (getIds() is not null)
	 */
	public boolean isSparse();
	public int[][] getIds();
	public double[][] getMat();
	/**
	 * @param miss the value read for a numeric attribute that a sparse row does not hold
	 */
	public void setMiss(double miss);
	public void setData(int[][] ids, double[][] mat);
	public Iterator<Instance> iterator();
}
