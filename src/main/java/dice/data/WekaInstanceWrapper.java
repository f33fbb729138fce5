/*
 * Adapts one Weka instance to the library's Instance interface, keeping its row position and the
 * collection that owns it. When that collection is sparse, a dense input is turned into sparse
 * form at construction, so the index and value arrays match sparse storage.
 */
package dice.data;

import weka.core.DenseInstance;
import weka.core.SparseInstance;

public class WekaInstanceWrapper implements Instance{
	weka.core.Instance instance;
	private int index;
	protected Instances parent;
	
	public WekaInstanceWrapper(weka.core.Instance instance,
			int index, Instances parent) {
		super();
		this.instance = instance;
		this.index = index;
		this.parent = parent;
		// Sparseness comes from the parent, so all wrappers of one collection share a single
		// representation.
		if(parent.isSparse() && ! (instance instanceof SparseInstance))
			this.instance = new SparseInstance(instance);
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public int[] getIndexs() {
		// Gives the attribute ids of the stored entries, in the same order as getValues returns
		// their values.
		if(instance instanceof SparseInstance){
			int numIndeces = instance.numValues();
			int[] indexs = new int[numIndeces];
			for(int i = 0; i < numIndeces; i ++)
				indexs[i] = instance.index(i);
			return indexs;
		}
		return null;
	}

	@Override
	public Instances getInstances() {
		return parent;
	}

	@Override
	public double getValue(int attrId) {
		return instance.value(attrId);
	}

	@Override
	public double[] getValues() {
		double[] values;
		// Sparse rows return only their stored values, paired position by position with getIndexs;
		// dense rows return every attribute.
		if(instance instanceof SparseInstance){
			int numIndeces = instance.numValues();
			values = new double[numIndeces];
			for(int i = 0; i < numIndeces; i ++)
				values[i] = instance.valueSparse(i);
		}else
			values = instance.toDoubleArray();
		return values;
	}

	@Override
	public void setIndexs(int[] indexs) {
		
	}

	@Override
	public void setValue(int attrId, double value) {
		// Writes to a copy, so the Weka object passed in at construction is not altered.
		instance = (weka.core.Instance) instance.copy();
		instance.setValue(attrId, value);
	}

	@Override
	public void setValues(double[] values) {
		// Replaces the row with a dense instance of weight 1.0.
		instance = new DenseInstance(1.0, values);
	}

}
