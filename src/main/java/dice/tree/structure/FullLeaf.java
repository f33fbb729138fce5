/*
 * Leaf that keeps a per-class count array during training, a running sum of values and a
 * normalizer. clear compacts the array to its nonzero entries and stores their class ids in
 * distIndex. After that, dist can no longer be indexed directly by class.
 */
package dice.tree.structure;

import java.util.ArrayList;

public class FullLeaf extends Leaf {
	private static final long serialVersionUID = -4275978923452813810L;
	public double normalizer;
	@Override
	public void clear() {
		// keep only the non-zero entries of the distribution, with their class indices
		ArrayList<Double> newDist = new ArrayList<Double>();
		ArrayList<Integer> newDistIndex = new ArrayList<Integer>();
		
		// For example, dist {0,3,0,1} becomes dist {3,1} with distIndex {1,3}.
		for(int i = 0; i < dist.length; i ++){
			double value = dist[i];
			if(value != 0){
				newDist.add(value);
				newDistIndex.add(i);
			}
		}
		
		dist = new double[newDist.size()];
		distIndex = new int[newDist.size()];
		for(int i = 0; i < newDist.size(); i ++){
			dist[i] = newDist.get(i);
			distIndex[i] = newDistIndex.get(i);
		}
	}
	@Override
	public void addDists(int classSize) {
		// Must be called before incDist, setDist or getDist, which index this array by class.
		dist = new double[classSize];
	}
	@Override
	public void incDist(int c) {
		dist[c] ++;
	}
	public void setDist(int c, double value){
		dist[c] = value;
	}
	@Override
	public double getDist(int c) {
		return dist[c];
	}
	@Override
	public void addValue(double v) {
		this.v += v;
	}
	public void setValueSum(double v){
		this.v = v;
	}
	@Override
	public double getValue() {
		// Mean of the added values over size, and zero when size is not positive, which avoids
		// dividing by zero.
		if(size > 0) return this.v / this.size;
		return 0;
	}
	public double getValueSum() {
		return this.v;
	}
	public void setNormalizer(double n){
		normalizer = n;
	}
	public double getNormalizer(){
		return normalizer;
	}
}
