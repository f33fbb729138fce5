/*
 * Exposes a Weka dataset through the library's Instances interface and builds a fresh
 * WekaInstanceWrapper on every get instead of caching one. Bulk views such as getMat and getIds
 * are put together row by row from those wrappers. For sparse data each row then holds only its
 * stored entries, and the two arrays line up. The iterator walks the rows with a cursor checked
 * against the live Weka row count.
 */
package dice.data;

import java.util.Iterator;
import java.util.function.Consumer;

import weka.core.Attribute;
import weka.core.SparseInstance;

public class WekaInstancesWrapper implements Instances {
	protected weka.core.Instances instances;
	public WekaInstancesWrapper(weka.core.Instances insts) {
		this.instances = insts;
	}
	
	@Override
	public Instance get(int index) {
		return wrap(instances.instance(index), index);
	}
	public WekaInstanceWrapper wrap(weka.core.Instance inst, int index){
		return new WekaInstanceWrapper(inst, index, this);
	}

	@Override
	public int getAttrSize() {
		return instances.numAttributes();
	}

	@Override
	public int[] getAttributes() {
		// Each slot holds the number of values Weka lists for that attribute, such as the label
		// count of a nominal attribute.
		int[] attsArray = new int[getAttrSize()];
		for(int i = 0; i < instances.numAttributes(); i ++){
			Attribute att = instances.attribute(i);
			attsArray[i] = att.numValues();
		}
		return attsArray;
	}

	@Override
	public int[][] getIds() {
		// Dense data has no per-row id lists, so null is returned.
		if(isSparse()){
			int[][] ids = new int[instances.numInstances()][];
			for(int i = 0; i < ids.length; i ++)
				ids[i] = get(i).getIndexs();
			return ids;
		}
		return null;
	}

	@Override
	public double[][] getMat() {
		double[][] mat = new double[instances.numInstances()][];
		for(int i = 0; i < mat.length; i ++)
			mat[i] = get(i).getValues();
		
		return mat;
	}

	@Override
	public String getRelation() {
		return instances.relationName();
	}

	@Override
	public boolean isSparse() {
		// Sparseness is judged from the first row only, and an empty dataset counts as dense.
		if(instances.numInstances() != 0)
			return instances.instance(0) instanceof SparseInstance;
		return false;
	}

	@Override
	public Iterator<Instance> iterator() {
		return new Iterator<Instance>() {
			int cursor = 0;
			@Override
			public boolean hasNext() {
				if(cursor < instances.numInstances())
					return true;
				else return false;
			}

			@Override
			public Instance next() {
				// Post-increment returns the row at the cursor and then advances, so the first two
				// calls give rows 0 and 1.
				return get(cursor ++);
			}

			@Override
			public void remove() {
				
			}

			@Override
			public void forEachRemaining(Consumer<? super Instance> action) {
				System.err.println("ERR foreach");
			}
		};
	}

	@Override
	public void setData(int[][] ids, double[][] mat) {
		// Replacing the whole data is not supported, so a new wrapper must be built from a Weka
		// dataset.
		throw new RuntimeException("The wrapper is not able to reset the whole data");
	}

	@Override
	public void setMiss(double miss) {

	}

	@Override
	public int size() {
		return instances.numInstances();
	}

}
