package dice.data;

/**
 * One row of an Instances. A sparse row holds its attribute indices in getIndexs() and their
 * values in getValues(); a dense row holds one value per attribute and no indices.
 */
public interface Instance {
	public double getValue(int attrId);
	public double[] getValues();
	public int[] getIndexs();
	public void setValue(int attrId, double value);
	public void setValues(double[] values);
	public void setIndexs(int[] indexs);
	/**
	 * @return the row's position in its Instances
	 */
	public int getIndex();
	public Instances getInstances();
}
